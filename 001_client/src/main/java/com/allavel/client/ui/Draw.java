package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.platform.Canvas;

/** High-level drawing built on the {@link Canvas} primitives. */
public final class Draw {
    private Draw() {}

    /** Text width as measured by the platform. */
    public static int textWidth(String s) {
        return AllavelClient.platform().textWidth(s);
    }

    /** A rounded rectangle as stacked horizontal spans. */
    public static void roundRect(Canvas c, int x1, int y1, int x2, int y2, int r, int argb) {
        // The radius is capped at half the smaller side; r=0 falls back to a plain fill.
        int maxR = Math.min((x2 - x1) / 2, (y2 - y1) / 2);
        r = Math.max(0, Math.min(r, maxR));
        if (r == 0) {
            c.fill(x1, y1, x2, y2, argb);
            return;
        }
        // Draws r rows at the top and r at the bottom, and the middle block fills the rest.
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            c.fill(x1 + inset, y1 + i, x2 - inset, y1 + i + 1, argb);
            c.fill(x1 + inset, y2 - i - 1, x2 - inset, y2 - i, argb);
        }
        c.fill(x1, y1 + r, x2, y2 - r, argb);
    }

    /** A rounded rectangle with a 1px {@code border} around {@code fill}: one rounded fill nested
     *  inside another. */
    public static void roundBox(Canvas c, int x1, int y1, int x2, int y2, int r, int fill, int border) {
        // Border first, then the fill inset 1px with a radius one smaller.
        roundRect(c, x1, y1, x2, y2, r, border);
        roundRect(c, x1 + 1, y1 + 1, x2 - 1, y2 - 1, Math.max(0, r - 1), fill);
    }

    /** Integer inset of row {@code row} of a radius-{@code r} corner, sampled at the row's centre. */
    private static int cornerInset(int r, int row) {
        // For r=3: row 0 gives an inset of 1, and rows 1 and 2 give 0.
        double dy = r - row - 0.5;
        return (int) Math.round(r - Math.sqrt(Math.max(0.0, (double) r * r - dy * dy)));
    }

    /** A filled circle of stacked horizontal spans. */
    public static void circle(Canvas c, int cx, int cy, int r, int argb) {
        // Draws 2r rows with each width measured at the row centre. For r=2 the widths are 2, 4,
        // 4, 2, and rows of width 0 are skipped.
        for (int dy = -r; dy < r; dy++) {
            double yc = dy + 0.5;
            int half = (int) Math.round(Math.sqrt(Math.max(0.0, (double) r * r - yc * yc)));
            if (half > 0) c.fill(cx - half, cy + dy, cx + half, cy + dy + 1, argb);
        }
    }

    /** A 1px outline around a rectangle, as four spans. */
    public static void outline(Canvas c, int x1, int y1, int x2, int y2, int argb) {
        c.fill(x1, y1, x2, y1 + 1, argb);
        c.fill(x1, y2 - 1, x2, y2, argb);
        // The side spans skip the top and bottom rows, so corners are not painted twice;
        // overlapping would darken translucent colours.
        c.fill(x1, y1 + 1, x1 + 1, y2 - 1, argb);
        c.fill(x2 - 1, y1 + 1, x2, y2 - 1, argb);
    }

    /** Text centred horizontally on {@code cx}. */
    public static void centeredText(Canvas c, String s, int cx, int y, int argb, boolean shadow) {
        int width = textWidth(s);
        // Integer halving shifts text of odd width half a pixel left.
        c.text(s, cx - width / 2, y, argb, shadow);
    }

    /** Truncates to a pixel width with an ellipsis. */
    public static String ellipsize(String s, int maxWidth) {
        if (textWidth(s) <= maxWidth) return s;
        String dots = "...";
        int end = s.length();
        while (end > 0 && textWidth(s.substring(0, end) + dots) > maxWidth) end--;
        return s.substring(0, end).trim() + dots;
    }

    /** Lifts an alpha below 5 to 5, keeping the colour's RGB. */
    public static int textAlpha(int argb) {
        // The unsigned shift reads alpha as 0 to 255. For example, 0x00FF0000 becomes 0x05FF0000.
        return (argb >>> 24) < 5 ? (argb & 0x00FFFFFF) | 0x05000000 : argb;
    }
}
