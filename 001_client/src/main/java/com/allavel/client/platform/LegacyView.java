package com.allavel.client.platform;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.map.ViewProjection;
import com.allavel.client.feature.Benchmark;

import java.nio.FloatBuffer;

import net.minecraft.class_1600;
import net.minecraft.class_389;
import net.minecraft.class_864;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Live camera and matrices, read from GL: the scene's projection and model-view matrices plus the
 * camera entity's interpolated position, captured together so they always belong to the same frame.
 */
public final class LegacyView {
	/** One frame's coherent set — replaced wholesale, so a reader never sees a torn mix of two frames. */
	private static final class Snapshot {
		final float[] matrix; // projection * model-view
		final double ox, oy, oz; // the camera entity's interpolated position
		final double[] eye; // camera offset from that position, recovered from the model-view

		Snapshot(float[] matrix, double ox, double oy, double oz, double[] eye) {
			this.matrix = matrix; this.ox = ox; this.oy = oy; this.oz = oz; this.eye = eye;
		}
	}

	/**
	 * The one shared buffer means read must only run on the thread that renders, which is also
	 * where GL calls must run.
	 */
	private static final FloatBuffer BUF = BufferUtils.createFloatBuffer(16);

	/**
	 * Volatile so another thread sees a whole, newly published snapshot.
	 */
	private static volatile Snapshot last;
	private static boolean logged;

	private LegacyView() {}

	/** Captures the current GL matrices and camera position for the given tick fraction. */
	public static void capture(float tickDelta) {
		class_864 camera = class_1600.method_2965().method_9388();
		if (camera == null) return;

		float[] projection = read(GL11.GL_PROJECTION_MATRIX);
		float[] modelView = read(GL11.GL_MODELVIEW_MATRIX);
		// Interpolate with the same tick fraction the matrices were built with.
		double ox = camera.field_3211 + (camera.field_3252 - camera.field_3211) * tickDelta;
		double oy = camera.field_3212 + (camera.field_3253 - camera.field_3212) * tickDelta;
		double oz = camera.field_3213 + (camera.field_3254 - camera.field_3213) * tickDelta;

		// The combined matrix and the eye come from the same two reads, so they always match one
		// frame.
		last = new Snapshot(ViewProjection.mul(projection, modelView), ox, oy, oz, eye(modelView));

		if (!logged) {
			logged = true; // single-threaded render loop: no guard needed
			AllavelClient.LOGGER.info("Beacons project with the world's own GL projection and model-view matrices");
		}
		Benchmark.onFrame(); // one captured world frame
	}

	private static float[] read(int which) {
		// clear resets the position so each read fills and reads from index 0.
		BUF.clear();
		GL11.glGetFloat(which, BUF);
		float[] out = new float[16];
		BUF.get(out);
		return out;
	}

	/**
	 * The eye offset from the model-view: the translation column multiplied by the transposed
	 * rotation, negated.
	 */
	private static double[] eye(float[] m) {
		// column-major: the translation is in elements 12-14
		double tx = m[12], ty = m[13], tz = m[14];
		// For example, an identity rotation with translation (0, -1.62, 0) gives eye (0, 1.62, 0).
		return new double[] { -(m[0] * tx + m[1] * ty + m[2] * tz),
				-(m[4] * tx + m[5] * ty + m[6] * tz),
				-(m[8] * tx + m[9] * ty + m[10] * tz) };
	}

	/** The live projection view, or null when no frame has been captured, no world is loaded or the window has no size. */
	public static ViewProjection view(class_1600 mc) {
		Snapshot snapshot = last;
		if (snapshot == null || mc.field_3803 == null || mc.field_3801 <= 0 || mc.field_3802 <= 0) return null;
		// Convert the framebuffer size to scaled GUI pixels.
		double scale = new class_389(mc).method_1049();
		return new ViewProjection(snapshot.matrix, snapshot.ox, snapshot.oy, snapshot.oz,
				mc.field_3801 / scale, mc.field_3802 / scale);
	}

	/**
	 * The world-space camera position, or null when no frame has been captured.
	 */
	public static double[] cameraPosition() {
		Snapshot snapshot = last;
		// Returns a new array on each call.
		return snapshot == null ? null : new double[] {
				snapshot.ox + snapshot.eye[0], snapshot.oy + snapshot.eye[1], snapshot.oz + snapshot.eye[2] };
	}
}
