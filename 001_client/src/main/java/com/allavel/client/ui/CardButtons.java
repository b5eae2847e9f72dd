/*
 * Lays out a row of hover-highlighted bordered buttons while rendering and answers clicks against
 * what was last drawn. Each frame calls begin to forget the previous layout, then button once per
 * label, which draws it and records its rectangle and action; click later tests those rectangles
 * in draw order.
 */
package com.allavel.client.ui;

import com.allavel.client.platform.Canvas;

import java.util.ArrayList;
import java.util.List;

/** A reusable bordered-button row for card/editor action strips. */
public final class CardButtons {
    public static final int H = 14;

    /**
     * Parallel lists: entry i of rects holds x, y and width of the button whose action is entry i
     * of actions; the height is always H.
     */
    private final List<int[]> rects = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    public void begin() {
        rects.clear();
        actions.clear();
    }

    public static int width(String label) {
        return Draw.textWidth(label) + 14;
    }

    public int button(Canvas c, int x, int y, String label, int mx, int my, Runnable action) {
        int w = width(label);
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + H;
        Draw.roundBox(c, x, y, x + w, y + H, 3, hover ? 0xFF1F1F1F : 0xFF161616, hover ? 0xFF15803D : 0xFF2A2A2A);
        c.text(label, x + 7, y + 3, hover ? 0xFFF5F5F5 : 0xFFA3A3A3, false);
        rects.add(new int[]{x, y, w});
        actions.add(action);
        // Returns the right edge so callers can chain buttons; a label 20 px wide yields w = 34.
        return x + w;
    }

    /** Dispatches to a button under the cursor, or returns false if none was hit. */
    public boolean click(double mx, double my) {
        for (int i = 0; i < rects.size(); i++) {
            int[] r = rects.get(i);
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + H) {
                actions.get(i).run();
                return true;
            }
        }
        return false;
    }
}
