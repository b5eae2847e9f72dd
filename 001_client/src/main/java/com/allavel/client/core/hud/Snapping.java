package com.allavel.client.core.hud;

import java.util.ArrayList;
import java.util.List;

/**
 * Aligns a HUD element against nearby anchors while it is dragged — other HUD edges/centers
 * and the screen edges/center. Pure math: informs the grid editor, alignment lines are drawn
 * for the snapped axes.
 */
public final class Snapping {
	/**
	 * Static helpers only; never instantiated.
	 */
	private Snapping() {}

	/**
	 * One snap alignment to draw. {@code vertical} = guides a vertical line at screen x;
	 * {@code !vertical} = a horizontal line at screen y.
	 */
	public static final class Guide {
		public final boolean vertical;
		public final double position;
		public Guide(boolean vertical, double position) { this.vertical = vertical; this.position = position; }
		@Override public boolean equals(Object o) {
			return o instanceof Guide && ((Guide) o).vertical == vertical && ((Guide) o).position == position;
		}
		@Override public int hashCode() { return Boolean.hashCode(vertical) * 31 + Double.hashCode(position); }
		@Override public String toString() { return (vertical ? "x=" : "y=") + position; }
	}

	/** Result of a {@link #snap}: the snapped top-left and the guides to draw. */
	public static final class Result {
		public final double x, y;
		public final List<Guide> guides;
		Result(double x, double y, List<Guide> guides) { this.x = x; this.y = y; this.guides = guides; }
	}

	/**
	 * Snap {@code moving} against {@code others} and the screen edges/center, each
	 * axis independently (an edge/center of {@code moving} to the nearest target within
	 * {@code threshold}). Returns the corrected top-left and one guide per snapped axis.
	 */
	public static Result snap(Rect moving, List<Rect> others, double screenW, double screenH, double threshold) {
		List<Double> xTargets = new ArrayList<>();
		List<Double> yTargets = new ArrayList<>();
		// Screen edges + center: a preset in a corner snaps onto the window edges.
		xTargets.add(0.0); xTargets.add(screenW / 2.0); xTargets.add(screenW);
		yTargets.add(0.0); yTargets.add(screenH / 2.0); yTargets.add(screenH);
		for (Rect r : others) {
			xTargets.add(r.x); xTargets.add(r.centerX()); xTargets.add(r.right());
			yTargets.add(r.y); yTargets.add(r.centerY()); yTargets.add(r.bottom());
		}

		// Alignment refs along the axis relative to the rect's top-left: edges t, center t+s/2, far side t+s.
		double x = moving.x, y = moving.y;
		List<Guide> guides = new ArrayList<>(2);

		// X axis: one target, pick the nearest edge/center offset against any x target.
		double[] sx = axis(moving.x, moving.w, xTargets, threshold);
		// Y axis.
		double[] sy = axis(moving.y, moving.h, yTargets, threshold);

		// Only snapped axes add a guide, so the list holds 0, 1 or 2 entries.
		if (sx != null) { x = sx[0]; guides.add(new Guide(true, sx[1])); }
		if (sy != null) { y = sy[0]; guides.add(new Guide(false, sy[1])); }
		return new Result(x, y, guides);
	}

	/** Result of a {@link #snapScale}: the snapped scale and its guide (null = no snap). */
	public static final class ScaleResult {
		public final double scale;
		public final Guide guide;
		ScaleResult(double scale, Guide guide) { this.scale = scale; this.guide = guide; }
	}

	/**
	 * Uniform-scale snap for a resize drag: the corner OPPOSITE the one being dragged stays fixed
	 * at ({@code fixedX},{@code fixedY}) and the moving corner follows {@code scale}.
	 * Note {@code dirX}/{@code dirY} are the corner SIGNS carrying the
	 * axis direction ({@code fixedX + dirX*base*scale} is the moving corner), NOT the resize
	 * horizontal/vertical edge flags. We test the moving corner against each snap target — screen
	 * edges/center and the other rects' edges/center — on whichever axes actually move (the fixed
	 * axis contributes no candidate), solve the uniform scale that lands it there, keep the closest
	 * target within {@code threshold} (scale never flipped), and report the single guide
	 * (null = no snap).
	 */
	public static ScaleResult snapScale(double fixedX, double fixedY, int dirX, int dirY,
			double baseW, double baseH, double scale, List<Rect> others,
			double screenW, double screenH, double threshold) {
		List<Double> xTargets = new ArrayList<>();
		List<Double> yTargets = new ArrayList<>();
		xTargets.add(0.0); xTargets.add(screenW / 2.0); xTargets.add(screenW);
		yTargets.add(0.0); yTargets.add(screenH / 2.0); yTargets.add(screenH);
		for (Rect r : others) {
			xTargets.add(r.x); xTargets.add(r.centerX()); xTargets.add(r.right());
			yTargets.add(r.y); yTargets.add(r.centerY()); yTargets.add(r.bottom());
		}
		double movingX = fixedX + dirX * baseW * scale; // the dragged (moving) corner
		double movingY = fixedY + dirY * baseH * scale;

		// Starting at threshold means a target exactly threshold away still snaps.
		double best = threshold;
		double bestScale = scale;
		Guide bestGuide = null;
		// A zero width would divide by zero below, so that axis offers no candidate.
		if (baseW > 0) {
			for (double t : xTargets) {
				double d = Math.abs(movingX - t);
				// Fixed-point solve for the uniform scale that lands the moving x on target t:
				// (fixedX + dirX*baseW*s - fixedX) == dirX*baseW*s == t - fixedX.
				double s = (t - fixedX) * dirX / baseW;
				// Shares best with the x loop, so only one guide is ever reported. A tie keeps the
				// earlier candidate, so x targets win over y. s > 0 rejects targets on or behind
				// the fixed corner. With dirX = 0, s is 0, so a non-moving axis is always
				// rejected. Example: fixedX 100, dirX 1, baseW 50, target 200 gives s = 2.
				if (s > 0 && d <= best && (bestGuide == null || d < best)) { best = d; bestScale = s; bestGuide = new Guide(true, t); }
			}
		}
		if (baseH > 0) {
			for (double t : yTargets) {
				double d = Math.abs(movingY - t);
				// (fixedY + dirY*baseH*s - fixedY) == dirY*baseH*s == t - fixedY.
				double s = (t - fixedY) * dirY / baseH;
				if (s > 0 && d <= best && (bestGuide == null || d < best)) { best = d; bestScale = s; bestGuide = new Guide(false, t); }
			}
		}
		return new ScaleResult(bestScale, bestGuide);
	}

	/** Best snap on one axis: returns {newStart, linePosition} or null. Smallest distance wins. */
	private static double[] axis(double start, double size, List<Double> targets, double threshold) {
		double[] offsets = { 0.0, size / 2.0, size };
		double best = threshold;
		double[] result = null;
		for (double target : targets)
			for (double offset : offsets) {
				double d = Math.abs((start + offset) - target);
				// On equal distance the first candidate found is kept. Screen targets come first,
				// then others in list order, and offsets go start, centre, far side.
				if (d <= best && (result == null || d < best)) {
					best = d;
					// The new start puts the matched offset on the target. Example: start 98, size
					// 40, target 100 with offset 0 gives distance 2 and a new start of 100.
					result = new double[] { target - offset, target };
				}
			}
		return result;
	}
}
