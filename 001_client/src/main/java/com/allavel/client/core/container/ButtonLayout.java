package com.allavel.client.core.container;

import java.util.ArrayList;
import java.util.List;

/** Pure placement + collision maths for container buttons, unit-testable without the game. */
public final class ButtonLayout {

    public static final int BTN_W = 13;
    public static final int BTN_H = 11;
    public static final int GAP = 2;
    /** Keep at least this many pixels of clear ground around a button. */
    public static final int MARGIN = 1;

    private ButtonLayout() {}

    /** A resolved set of slot rectangles: {x,y,w,h}. */
    public static final class Placement {
        public final int x, y;
        public final boolean vertical;
        public final int count;
        /** Short readable name of where this landed, for the debug label. */
        public final String where;

        Placement(int x, int y, boolean vertical, int count, String where) {
            this.x = x; this.y = y; this.vertical = vertical; this.count = count; this.where = where;
        }

        /**
         * Returns {x, y, w, h}. Horizontally each button advances BTN_W + GAP, so button 2 starts
         * at x + 30.
         */
        public int[] button(int i) {
            return vertical
                    ? new int[] {x, y + i * (BTN_W), BTN_W, BTN_H}
                    : new int[] {x + i * (BTN_W + GAP), y, BTN_W, BTN_H};
        }

        /** The envelope of all buttons, for collision checks. */
        public int[] bounds() {
            // Three horizontal buttons give 3 * 13 + 2 * 2 = 43 pixels.
            int w = vertical ? BTN_W : (count * BTN_W + (count - 1) * GAP);
            int h = vertical ? (count * BTN_H + (count - 1) * GAP) : BTN_H;
            return new int[] {x, y, w, h};
        }

        /** Index of the button under the cursor, or -1. */
        public int hit(double mx, double my) {
            for (int i = 0; i < count; i++) {
                if (inside(button(i), mx, my)) return i;
            }
            return -1;
        }
    }

    /** True if the point is inside a rectangle. */
    public static boolean inside(int[] r, double mx, double my) {
        // Half-open: the right and bottom edges are outside, so adjacent rectangles never both
        // claim a point.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /** True if two rectangles overlap, with the margin applied to both. */
    public static boolean overlaps(int[] a, int[] b, int pad) {
        // With pad 1, rectangles whose edges touch still overlap; a one-pixel gap is needed to
        // clear.
        return a[0] < b[0] + b[2] + pad
                && b[0] < a[0] + a[2] + pad
                && a[1] < b[1] + b[3] + pad
                && b[1] < a[1] + a[3] + pad;
    }

    /** True if a rectangle fits the screen and touches nothing claimed. */
    private static boolean free(int[] r, List<int[]> avoid, int scrW, int scrH) {
        // Screen edges are checked exactly; the margin applies only against other rectangles.
        if (r[0] < 0 || r[1] < 0 || r[0] + r[2] > scrW || r[1] + r[3] > scrH) return false;
        for (int[] o : avoid) {
            // Null and zero-sized entries are skipped, so callers can pass placeholder rectangles.
            if (o != null && o[2] > 0 && o[3] > 0 && overlaps(r, o, MARGIN)) return false;
        }
        return true;
    }

    /**
     * Same as the horizontal bounds width: two buttons take 28 pixels.
     */
    private static int length(int n) { return n * BTN_W + (n - 1) * GAP; }

    /**
     * Title-row placement: {@code n} buttons laid across the image's top strip. Tries the
     * strip first, then thin bands directly above and below, then beyond each side.
     *
     * @param image   container bounds {x, y, w, h}
     * @param title   the title rectangle to keep clear
     * @param widgets every other rectangle already claimed on screen
     */
    public static Placement titleRow(int n, int[] image, int[] title, List<int[]> widgets, int scrW, int scrH) {
        // Zero or negative counts return null, the same result as no spot fitting.
        if (n <= 0) return null;
        // Copied so adding the title leaves the caller's list unchanged.
        List<int[]> avoid = new ArrayList<>(widgets);
        avoid.add(title);
        int len = length(n);
        int ix = image[0], iy = image[1], iw = image[2], ih = image[3];

        // Each row is x, y and 1 for a vertical column. Order is priority: the first free
        // candidate wins.
        int[][] candidates = {
            {ix + iw - 7 - len, iy + 4, 0},                 // the strip under the title
            {ix + iw - len, iy - BTN_H - GAP, 0},           // band above the image
            {ix + iw - len, iy + ih + GAP, 0},              // band below the image
            {ix + iw + GAP, iy + 4, 1},                     // beyond the right edge
            {ix - BTN_W - GAP, iy + 4, 1},                  // beyond the left edge
        };
        String[] names = {"title_row", "above", "below", "right", "left"};

        for (int c = 0; c < candidates.length; c++) {
            Placement p = new Placement(candidates[c][0], candidates[c][1], candidates[c][2] == 1, n, names[c]);
            if (free(p.bounds(), avoid, scrW, scrH)) return p;
        }
        // Null when every candidate is off screen or blocked; callers must handle it.
        return null;
    }

    /** Single-button placement at the container's label row, falling back to either side. */
    public static Placement single(int[] image, int labelRowY, List<int[]> avoid, int scrW, int scrH) {
        int ix = image[0], iw = image[2];
        // Every candidate here is a single horizontal button.
        int[][] candidates = {
            {ix + iw - 7 - BTN_W, labelRowY},
            {ix + iw + GAP, labelRowY},
            {ix - BTN_W - GAP, labelRowY},
        };
        String[] names = {"label_row", "right_of_image", "left_of_image"};
        for (int c = 0; c < candidates.length; c++) {
            Placement p = new Placement(candidates[c][0], candidates[c][1], false, 1, names[c]);
            if (free(p.bounds(), avoid, scrW, scrH)) return p;
        }
        return null;
    }
}
