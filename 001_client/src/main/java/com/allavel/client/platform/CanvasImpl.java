/*
 * Draws the Canvas operations through the game's GL state wrapper and tessellator, using the GL
 * blend factors SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ZERO (770, 771, 1, 0) for translucent output.
 * Fills and gradients normally go out as one immediate quad each, but while batch runs, fill
 * writes its corners into one open QUADS stream that is drawn once at the end. Because that stream
 * is drawn later, push, pop, translate, scale and rotate also update a software 2×3 pose that
 * batched vertices pass through, as well as the GL matrix. Scissor rects live on a stack of
 * already-intersected rects, converted to framebuffer pixels when applied.
 */
package com.allavel.client.platform;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1071;
import net.minecraft.class_1600;
import net.minecraft.class_1653;
import net.minecraft.class_1982;
import net.minecraft.class_2403;
import net.minecraft.class_2520;
import net.minecraft.class_328;
import net.minecraft.class_372;
import net.minecraft.class_389;
import net.minecraft.class_520;
import net.minecraft.class_533;
import net.minecraft.class_860;
import net.minecraft.class_861;

import org.lwjgl.opengl.GL11;

/**
 * The legacy GL implementation of {@link Canvas}. Every coordinate is in GUI-scaled space; scissor
 * rects are converted to framebuffer pixels by the window's scale factor.
 */
public final class CanvasImpl implements Canvas {
    /**
     * Sheet that effectIcon cuts vanilla effect icons from.
     */
    private static final class_1653 INVENTORY = new class_1653("textures/gui/container/inventory.png");
    private final class_1600 mc = class_1600.method_2965();
    /**
     * Built once per canvas; the screen bridge and the HUD hook make a new canvas for each render,
     * so sizes and scale factor are those of that frame.
     */
    private final class_389 window;
    /**
     * Each entry is already intersected with the one below it, so the top is the full active clip.
     */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    /** True while {@link #batch(Runnable)} has the tessellator open. */
    private boolean batching;

    public CanvasImpl() {
        this.window = new class_389(mc);
    }

    @Override
    public int width() {
        return window.method_1045();
    }

    @Override
    public int height() {
        return window.method_1046();
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        // Zero-area, inverted and fully transparent rects draw nothing; for example, argb
        // 0x00FFFFFF has alpha 0 and is skipped.
        if (x2 > x1 && y2 > y1 && (argb >>> 24) != 0) {
            if (batching) {
                // inside a batch: emit into the open buffer
                batchVertex(x2, y1, argb);
                batchVertex(x1, y1, argb);
                batchVertex(x1, y2, argb);
                batchVertex(x2, y2, argb);
                return;
            }
            quad(x1, y1, x2, y2, argb, argb);
        }
    }

    /**
     * Maps (x, y) to (a·x + c·y + e, b·x + d·y + f); it is only read while batching.
     */
    private float[] pose = new float[6]; // [a,b,c,d] linear + [e,f] translation
    private final Deque<float[]> poses = new ArrayDeque<>();

    @Override
    public void batch(Runnable fillsOnly) {
        // A nested batch adds to the stream already open; only the outermost call draws it.
        if (batching) {
            fillsOnly.run();
            return;
        }
        class_2403.method_9856();
        class_2403.method_9843();
        class_2403.method_9822();
        class_2403.method_9805(770, 771, 1, 0);
        class_533 tessellator = class_533.method_9926();
        tessellator.method_9928().method_9737(7, class_2520.field_11207); // QUADS
        batching = true;
        // Starts at identity because the GL matrix in force at batch start still applies when the
        // stream is drawn; only transforms made inside the batch must be baked into vertices.
        pose = new float[]{1, 0, 0, 1, 0, 0};
        poses.clear();
        try {
            fillsOnly.run();
        } finally {
            batching = false;
            tessellator.method_9927();
            class_2403.method_9828();
            class_2403.method_9855();
            class_2403.method_9825(1, 1, 1, 1);
        }
    }

    /** One quad corner, pushed through the current transform: batched geometry cannot follow GL state
     *  the way {@link #quad}'s immediate calls do, so {@link #push}/{@link #pop} keep their own stack. */
    private void batchVertex(int x, int y, int argb) {
        // Example: after translate(10, 5) then scale(2) the pose is {2,0,0,2,10,5}, so corner (3,
        // 4) lands at (16, 13).
        float[] m = pose;
        double vx = m[0] * x + m[2] * y + m[4];
        double vy = m[1] * x + m[3] * y + m[5];
        class_533.method_9926().method_9928().method_9742(vx, vy, 0)
                .method_9747((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                .method_9750();
    }

    @Override
    public void gradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        // Unlike fill, a transparent colour is not skipped, since top and bottom may differ in
        // alpha.
        if (x2 > x1 && y2 > y1) {
            quad(x1, y1, x2, y2, top, bottom);
        }
    }

    private static void quad(int x1, int y1, int x2, int y2, int top, int bottom) {
        class_2403.method_9856();
        class_2403.method_9843();
        class_2403.method_9822();
        class_2403.method_9805(770, 771, 1, 0);
        class_2403.method_9841(7425); // ShadeModel.SMOOTH so the two colours interpolate
        class_533 tessellator = class_533.method_9926();
        class_520 buffer = tessellator.method_9928();
        buffer.method_9737(7, class_2520.field_11207); // QUADS
        // The top colour goes on the y1 corners and the bottom colour on the y2 corners.
        vertex(buffer, x2, y1, top);
        vertex(buffer, x1, y1, top);
        vertex(buffer, x1, y2, bottom);
        vertex(buffer, x2, y2, bottom);
        tessellator.method_9927();
        // 7424 is GL_FLAT, restoring the default shading.
        class_2403.method_9841(7424);
        class_2403.method_9828();
        class_2403.method_9855();
        class_2403.method_9825(1, 1, 1, 1);
    }

    private static void vertex(class_520 buffer, int x, int y, int argb) {
        // ARGB is unpacked into red, green, blue, alpha bytes; the unsigned shift keeps alpha in
        // 0..255.
        buffer.method_9742(x, y, 0)
                .method_9747((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                .method_9750();
    }

    @Override
    public void text(String text, int x, int y, int argb, boolean shadow) {
        class_2403.method_9843();
        class_2403.method_9805(770, 771, 1, 0);
        mc.field_3814.method_9417(text, x, y, argb, shadow);
        class_2403.method_9825(1, 1, 1, 1);
    }

    /**
     * Shared by every canvas instance, so each icon name builds its identifier only once.
     */
    private static final Map<String, class_1653> ICONS = new HashMap<>();

    @Override
    public void sprite(String name, int x, int y, int w, int h, int textureSize, int argb) {
        class_1653 id = ICONS.computeIfAbsent(name,
                n -> new class_1653("enzonicclient", "textures/gui/icons/" + n + ".png"));
        mc.method_5570().method_5847(id);
        class_2403.method_9843();
        class_2403.method_9822();
        class_2403.method_9805(770, 771, 1, 0);
        // The tint is the ARGB colour split into 0..1 floats, multiplied into the texture.
        class_2403.method_9825(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
        // The whole textureSize-square source file is drawn scaled to w×h.
        class_372.method_6675(x, y, 0, 0, textureSize, textureSize, w, h, textureSize, textureSize);
        class_2403.method_9828();
        class_2403.method_9825(1, 1, 1, 1);
    }

    @Override
    public void mapTexture(Object handle, int x1, int y1, int x2, int y2, int size) {
        // Empty or inverted rects return before any texture is bound.
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        mc.method_5570().method_5847(MapTexturesImpl.id(handle));
        class_2403.method_9843();
        class_2403.method_9822();
        class_2403.method_9805(770, 771, 1, 0);
        class_2403.method_9825(1, 1, 1, 1); // the map carries its own alpha
        class_372.method_6675(x1, y1, 0, 0, size, size, x2 - x1, y2 - y1, size, size);
        class_2403.method_9828();
    }

    @Override
    public void item(ItemView item, int x, int y) {
        // GUI item lighting is switched on only around the item render, inside saved state
        class_2403.method_9788();
        class_2403.method_9843();
        class_2403.method_9805(770, 771, 1, 0);
        class_328.method_847();
        // The stack must be this port's item stack type; any other handle fails the cast.
        mc.method_9391().method_10249((class_1071) item.stack, x, y);
        class_328.method_843();
        class_2403.method_9789();
        class_2403.method_9825(1, 1, 1, 1);
    }

    @Override
    public void itemOverlay(ItemView item, int x, int y) {
        mc.method_9391().method_1549(mc.field_3814, (class_1071) item.stack, x, y);
        class_2403.method_9825(1, 1, 1, 1);
    }

    @Override
    public void effectIcon(EffectView effect, int x, int y, int size) {
        // The handle must be this port's effect instance; its id indexes the effect table, and a
        // null entry or one that fails the icon check draws nothing.
        class_860 type = class_860.field_3164[((class_861) effect.handle).method_2450()];
        if (type == null || !type.method_2443()) {
            return;
        }
        int index = type.method_2444();
        mc.method_5570().method_5847(INVENTORY);
        class_2403.method_9843();
        class_2403.method_9825(1, 1, 1, 1);
        // Icons sit in an eight-column grid of 18-pixel cells starting at v = 198; index 10 reads
        // from u = 36, v = 216.
        class_372.method_6675(x, y, index % 8 * 18, 198 + index / 8 * 18, 18, 18, size, size, 256, 256);
    }

    @Override
    public void push() {
        class_2403.method_9791();
        // GL always saves its matrix; the pose is saved too only while batching.
        if (batching) {
            poses.push(pose.clone());
        }
    }

    @Override
    public void pop() {
        class_2403.method_9792();
        // An empty pose stack is tolerated, as when the push came before the batch opened.
        if (batching && !poses.isEmpty()) {
            pose = poses.pop();
        }
    }

    @Override
    public void translate(float x, float y) {
        class_2403.method_9816(x, y, 0);
        if (batching) {
            float[] m = pose;
            // Translation goes through the linear part, so under scale 2 a translate(3, 0) moves e
            // by 6, matching GL's post-multiplication.
            m[4] += m[0] * x + m[2] * y;
            m[5] += m[1] * x + m[3] * y;
        }
    }

    @Override
    public void scale(float s) {
        class_2403.method_9800(s, s, 1f);
        if (batching) {
            for (int i = 0; i < 4; i++) {
                // Only the linear entries scale; translation already applied stays put.
                pose[i] *= s;
            }
        }
    }

    @Override
    public void rotate(float degrees) {
        class_2403.method_9817(degrees, 0f, 0f, 1f);
        if (batching) {
            float[] m = pose;
            // Example: rotate(90) on identity gives a=0, b=1, c=−1, d=0, so (1, 0) maps to (0, 1).
            double r = Math.toRadians(degrees), cos = Math.cos(r), sin = Math.sin(r);
            float a = m[0], b = m[1], c = m[2], d = m[3];
            // post-multiply the rotation, as the GL call does to the render matrix
            m[0] = (float) (a * cos + c * sin);
            m[1] = (float) (b * cos + d * sin);
            m[2] = (float) (-a * sin + c * cos);
            m[3] = (float) (-b * sin + d * cos);
        }
    }

    @Override
    public void richText(Object text, int x, int y, int argb, boolean shadow) {
        // Text components draw by their string form; null draws nothing.
        if (text instanceof class_1982) {
            text(((class_1982) text).method_7472(), x, y, argb, shadow);
        } else if (text != null) {
            text(text.toString(), x, y, argb, shadow);
        }
    }

    @Override
    public void fills(int[] rects, int count) {
        // A zero or negative count returns without touching GL state.
        if (count <= 0) {
            return;
        }
        class_2403.method_9856();
        class_2403.method_9843();
        class_2403.method_9822();
        class_2403.method_9805(770, 771, 1, 0);
        // one begin/draw for all the rects instead of one per quad
        class_533 tessellator = class_533.method_9926();
        class_520 buffer = tessellator.method_9928();
        buffer.method_9737(7, class_2520.field_11207); // QUADS
        for (int i = 0; i < count; i++) {
            int o = i * 5;
            int x1 = rects[o], y1 = rects[o + 1], x2 = rects[o + 2], y2 = rects[o + 3], c = rects[o + 4];
            // The same skip rule as fill, applied per rect.
            if (x2 <= x1 || y2 <= y1 || (c >>> 24) == 0) {
                continue;
            }
            vertex(buffer, x2, y1, c);
            vertex(buffer, x1, y1, c);
            vertex(buffer, x1, y2, c);
            vertex(buffer, x2, y2, c);
        }
        tessellator.method_9927();
        class_2403.method_9828();
        class_2403.method_9855();
        class_2403.method_9825(1, 1, 1, 1);
    }

    @Override
    public void scissor(int x1, int y1, int x2, int y2) {
        // nest by intersection: a child clip inside a parent one can only ever SHRINK the region
        int[] top = scissors.peek();
        // Example: parent (0,0,100,100) and child (50,−10,150,40) give (50,0,100,40).
        int[] r = top == null ? new int[]{x1, y1, x2, y2}
                : new int[]{Math.max(x1, top[0]), Math.max(y1, top[1]), Math.min(x2, top[2]), Math.min(y2, top[3])};
        scissors.push(r);
        applyScissor(r);
    }

    @Override
    public void endScissor() {
        // Polling an empty stack returns null rather than throwing, so an extra endScissor is
        // harmless.
        scissors.poll();
        int[] top = scissors.peek();
        if (top == null) {
            // With no clip left, the scissor test is switched off entirely.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        } else {
            applyScissor(top);
        }
    }

    /** GUI-scaled rect to framebuffer pixels; {@code glScissor} is bottom-left-origin. A zero-area rect
     *  is safe to submit (it clips to nothing), so callers need no special case. */
    private void applyScissor(int[] r) {
        // f is the window's GUI scale factor.
        int f = window.method_1049();
        // Rects inverted by intersection clamp to zero size, clipping everything.
        int w = Math.max(0, r[2] - r[0]), h = Math.max(0, r[3] - r[1]);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // The y origin flips: with f = 2, a 480-pixel-high window and r[3] = 100, the bottom edge
        // is at 480 − 200 = 280.
        GL11.glScissor(r[0] * f, mc.field_3802 - r[3] * f, w * f, h * f);
    }

    @Override
    public void nextLayer() {
    }
}
