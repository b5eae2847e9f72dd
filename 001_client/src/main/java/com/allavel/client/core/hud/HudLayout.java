package com.allavel.client.core.hud;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout solver translating between screen and stored state. A widget stores
 * an anchored position plus pixel offset; rendering resolves it back to an
 * absolute rectangle. Everything is parameterised by screen size (no
 * Minecraft classes), so the resize behaviour is unit-testable.
 */
public final class HudLayout {

    private HudLayout() {}

    /** Resolved absolute rectangle for an anchored placement. */
    public static Rect toAbsolute(HudPlacement p, double w, double h, double screenW, double screenH) {
        Anchor a = p.anchor();
        // fx and fy are 0, 0.5 or 1, so the offset counts from the matching edge or centre. With
        // fx=1, screen 400, width 50 and offset -10, x is 340, 10 pixels in from the right edge.
        double x = a.fx * screenW + p.offsetX() - a.fx * w;
        double y = a.fy * screenH + p.offsetY() - a.fy * h;
        // Keep the box on-screen.
        x = clamp(x, 0, screenW - w);
        y = clamp(y, 0, screenH - h);
        return new Rect(x, y, w, h);
    }

    /**
     * Re-anchors an (x,y) top-left after a drag: pick the 3x3 anchor cell from
     * where the centre landed, then compute the offset so the box does not
     * jump.
     */
    public static HudPlacement fromAbsolute(double x, double y, double w, double h, double screenW, double screenH, double scale) {
        double cx = x + w / 2;
        double cy = y + h / 2;
        double fx = third(cx, screenW);
        double fy = third(cy, screenH);
        Anchor anchor = Anchor.of(fx, fy);
        // This inverts the formula in toAbsolute, so resolving the result gives x back unless
        // clamping moves it.
        double offsetX = x - fx * screenW + fx * w;
        double offsetY = y - fy * screenH + fy * h;
        return new HudPlacement(anchor, offsetX, offsetY, scale);
    }

    private static double third(double value, double extent) {
        // A centre lying exactly on a third boundary counts as the middle cell.
        if (value < extent / 3) return 0;
        if (value > extent * 2 / 3) return 1;
        return 0.5;
    }

    public static boolean overlaps(Rect a, Rect b) {
        // Comparisons are strict, so rectangles that share an edge do not overlap.
        return a.x < b.right() && b.x < a.right() && a.y < b.bottom() && b.y < a.bottom();
    }

    static double clamp(double v, double min, double max) {
        // When the box is larger than the screen, the range is empty and the box pins to min (0).
        if (max < min) return min;
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Moves auto-placed widgets so they do not overlap the fixed widgets or
     * each other, in screen space.
     *
     * Each auto widget is stacked vertically away from whatever it touches
     * (upward when bottom-anchored, downward otherwise). If the stack leaves
     * the screen, it slides sideways past the widgets in its column and tries
     * again, up to eight columns; without a free slot it keeps its original
     * rectangle.
     */
    public static Rect[] avoidOverlaps(Rect[] autoRects, Anchor[] anchors, boolean[] isAuto,
                                       double screenW, double screenH, double gap) {
        int n = autoRects.length;
        // autoRects, anchors and isAuto must share one length. Fixed entries keep their input
        // rectangle in the output.
        Rect[] out = autoRects.clone();
        List<Rect> placed = new ArrayList<>();
        // Fixed widgets stay where they are and constrain the auto ones.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) if (isAuto[i]) order.add(i); else placed.add(autoRects[i]);
        // Place larger auto widgets first so small ones flow around them.
        order.sort((a, b) -> Double.compare(autoRects[b].w * autoRects[b].h, autoRects[a].w * autoRects[a].h));
        for (Integer ii : order) {
            int i = ii;
            // Only bottom anchors stack upward; centre and top anchors stack downward. Any
            // non-left anchor slides left.
            boolean intoBottom = anchors[i].fy == 1.0;
            boolean intoRight = anchors[i].fx > 0;
            Rect r = out[i];
            // Slide sideways a column at a time until a stacked slot fits on screen.
            Rect free = null;
            double sx = r.x;
            for (int delta = 0; delta < 8; delta++) {
                Rect stratum = stack(r.moveTo(sx, r.y), intoBottom, placed, gap);
                if (stratum.y >= 0 && stratum.bottom() <= screenH) {
                    free = stratum;
                    break;
                }
                double next = sx;
                for (Rect p : placed) {
                    // Only horizontal overlap matters here: the widgets sharing the current
                    // column.
                    if (p.x < sx + r.w && sx < p.right()) {
                        next = intoRight ? Math.min(next, p.x - gap - r.w) : Math.max(next, p.right() + gap);
                    }
                }
                // Stops when no widget shares the column or the next column would leave the
                // screen. The original rectangle is then kept.
                if (next == sx || next < 0 || next + r.w > screenW) break;
                sx = next;
            }
            out[i] = free != null ? free : r;
            // Each placed auto widget constrains those placed after it.
            placed.add(out[i]);
        }
        return out;
    }

    /** Steps the rectangle vertically away from whatever it touches. */
    private static Rect stack(Rect r, boolean intoBottom, List<Rect> placed, double gap) {
        // At most 64 moves. The last position is returned as is.
        for (int step = 0; step < 64; step++) {
            Rect hit = null;
            for (Rect p : placed) if (overlaps(r, p)) { hit = p; break; }
            if (hit == null) return r;
            r = r.moveTo(r.x, intoBottom ? hit.y - gap - r.h : hit.bottom() + gap);
        }
        return r;
    }
}
