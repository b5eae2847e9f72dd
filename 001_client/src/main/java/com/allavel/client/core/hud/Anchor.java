package com.allavel.client.core.hud;

/**
 * The point of the screen a HUD widget is placed from: one of the nine cells of a 3x3 grid.
 * {@code fx} and {@code fy} are the fraction of the screen (and of the widget's own box) where
 * the anchor sits, exactly 0, 0.5 or 1. The constant names are what the config stores.
 */
public enum Anchor {
    TOP_LEFT(0, 0),
    TOP_CENTER(0.5, 0),
    TOP_RIGHT(1, 0),
    MIDDLE_LEFT(0, 0.5),
    MIDDLE_CENTER(0.5, 0.5),
    MIDDLE_RIGHT(1, 0.5),
    BOTTOM_LEFT(0, 1),
    BOTTOM_CENTER(0.5, 1),
    BOTTOM_RIGHT(1, 1);

    /** 0 left, 0.5 centre, 1 right. */
    public final double fx;
    /** 0 top, 0.5 middle, 1 bottom. */
    public final double fy;

    Anchor(double fx, double fy) {
        this.fx = fx;
        this.fy = fy;
    }

    /**
     * The anchor of a cell. Each fraction snaps to the nearest of 0, 0.5 and 1 (below 0.25 is
     * 0, above 0.75 is 1), so any input gives one of the nine, never null.
     */
    public static Anchor of(double fx, double fy) {
        int col = cell(fx);
        int row = cell(fy);
        // Declared row-major, so row 1, column 2 is MIDDLE_RIGHT.
        return values()[row * 3 + col];
    }

    private static int cell(double f) {
        // NaN fails both tests and lands in the centre cell.
        if (f < 0.25) return 0;
        if (f > 0.75) return 2;
        return 1;
    }
}
