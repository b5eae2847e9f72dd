package com.allavel.client.core.hud;

/**
 * An immutable screen rectangle in (possibly fractional) GUI pixels: top-left {@code x, y},
 * size {@code w, h}.
 */
public final class Rect {
    public final double x, y, w, h;

    public Rect(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public double right() { return x + w; }

    public double bottom() { return y + h; }

    public double centerX() { return x + w / 2; }

    public double centerY() { return y + h / 2; }

    /** The same size at a new top-left; this rectangle is left as it is. */
    public Rect moveTo(double x, double y) {
        return new Rect(x, y, w, h);
    }

    /**
     * Half-open hit test: the left and top edges are inside, the right and bottom edges are not,
     * so two rectangles sharing an edge never both claim a point.
     */
    public boolean contains(double px, double py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
