package com.allavel.client.core.map;

/**
 * Projects world positions to the screen with the matrix the world was drawn with
 * (projection times model-view, column-major) and the camera entity position that model-view is
 * relative to. Screen coordinates are GUI pixels, origin top-left, y down.
 *
 * <p>Immutable. The matrix is shared by every view of one captured frame and is only read.
 */
public final class ViewProjection {
    /** Points this close to the camera plane (or behind it) do not project. */
    private static final double EPS = 1e-6;

    private final float[] m;
    private final double ox, oy, oz;
    public final double screenW, screenH;

    public ViewProjection(float[] matrix, double ox, double oy, double oz, double screenW, double screenH) {
        this.m = matrix;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.screenW = screenW;
        this.screenH = screenH;
    }

    /**
     * Column-major 4x4 product {@code a * b} into a new array (element row r, column c sits at
     * c*4+r). Called as mul(projection, modelView), so a point goes through the model-view first.
     */
    public static float[] mul(float[] a, float[] b) {
        float[] out = new float[16];
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) sum += a[k * 4 + r] * b[c * 4 + k];
                out[c * 4 + r] = sum;
            }
        }
        return out;
    }

    /** Clip coordinates {x, y, z, w} of a world point. */
    private double[] clip(double x, double y, double z) {
        double vx = x - ox, vy = y - oy, vz = z - oz;
        double[] out = new double[4];
        for (int r = 0; r < 4; r++) {
            out[r] = m[r] * vx + m[4 + r] * vy + m[8 + r] * vz + m[12 + r];
        }
        return out;
    }

    /**
     * Screen {x, y} of a world point, or null when it lies behind the camera or before the near
     * plane. Points outside the view still get coordinates; callers clip with {@link #onScreen}.
     */
    public double[] project(double x, double y, double z) {
        double[] c = clip(x, y, z);
        if (c[3] <= EPS || c[2] < -c[3]) return null;
        return toScreen(c);
    }

    private double[] toScreen(double[] c) {
        // Normalised device coordinates run -1..1; y is flipped because the screen's y runs down.
        // For example ndc (0, 0) is the centre of the screen, ndc (1, 1) its top-right corner.
        return new double[] { (c[0] / c[3] + 1) / 2 * screenW, (1 - c[1] / c[3]) / 2 * screenH };
    }

    /**
     * A world segment as one straight screen line {ax, ay, bx, by}, the first point first. A part
     * behind the near plane is cut off there. Null when the whole segment is behind it, or lies
     * entirely beyond one side of the view.
     */
    public double[] projectSegment(double x1, double y1, double z1, double x2, double y2, double z2) {
        double[] a = clip(x1, y1, z1);
        double[] b = clip(x2, y2, z2);
        // Signed distance to the near plane in clip space: z + w, positive in front of it.
        double da = a[2] + a[3];
        double db = b[2] + b[3];
        if (da < 0 && db < 0) return null;
        if (da < 0) a = cut(a, b, da, db);
        else if (db < 0) b = cut(b, a, db, da);
        // Both ends beyond the same side plane: nothing of the segment can be seen.
        if ((a[0] < -a[3] && b[0] < -b[3]) || (a[0] > a[3] && b[0] > b[3])
                || (a[1] < -a[3] && b[1] < -b[3]) || (a[1] > a[3] && b[1] > b[3])) return null;
        if (a[3] <= EPS || b[3] <= EPS) return null;
        double[] sa = toScreen(a), sb = toScreen(b);
        return new double[] { sa[0], sa[1], sb[0], sb[1] };
    }

    /** The point where the segment from {@code behind} to {@code front} crosses the near plane. */
    private static double[] cut(double[] behind, double[] front, double dBehind, double dFront) {
        double t = dBehind / (dBehind - dFront);
        double[] out = new double[4];
        for (int i = 0; i < 4; i++) out[i] = behind[i] + (front[i] - behind[i]) * t;
        return out;
    }

    /** Whether a screen point lies on the screen, widened by {@code margin} on every side. */
    public boolean onScreen(double x, double y, double margin) {
        return x >= -margin && x <= screenW + margin && y >= -margin && y <= screenH + margin;
    }
}
