package com.allavel.client.core.util;

/**
 * Pure math behind the zoom feature: zoom-scaled mouse sensitivity, smoothed motion
 * toward a target and scroll steps. No game types.
 */
public final class ZoomMath {

    private ZoomMath() {
    }

    /**
     * Zoom-scaled sensitivity: above 1.0 the slider value is mapped through the
     * {@code 0.6 * s + 0.2} curve, scaled by the cube root of {@code 1 / zoom} and
     * mapped back. At or below 1.0 the slider value passes through unchanged.
     *
     * @param sensitivity the 0..1 slider fraction
     * @param zoom        above 1 to scale, anything else passes the slider through
     */
    public static double sensitivityForZoom(double sensitivity, double zoom) {
        // Also covers zero and negative zoom, where 1 / zoom would be infinite or negative.
        if (zoom <= 1.0) return sensitivity;
        double base = 0.6 * sensitivity + 0.2;
        // Sensitivity 0.5 and zoom 8 give base 0.5, times 0.5 is 0.25, then (0.25 - 0.2) / 0.6 ≈
        // 0.083. The result is not clamped: sensitivity 0 at zoom 8 gives about -0.167.
        return (base * Math.cbrt(1.0 / zoom) - 0.2) / 0.6;
    }

    /**
     * Exponential approach to a target, eased by {@code speed} and stepped by the
     * frame's delta; snaps to the target once within 0.001.
     *
     * @param deltaSeconds time since the last frame; 0 or negative returns
     *                     {@code current}
     */
    public static double approach(double current, double target, double deltaSeconds, double speed) {
        if (deltaSeconds <= 0) return current;
        // Frame-rate independent: two steps of dt/2 move as far as one of dt. Speed 10 and dt 0.1
        // give k = 1 - e^-1 ≈ 0.632.
        double k = 1.0 - Math.exp(-speed * deltaSeconds);
        double next = current + (target - current) * k;
        // The snap ends the otherwise endless ever-smaller approach.
        return Math.abs(target - next) < 1e-3 ? target : next;
    }

    /**
     * One scroll step: multiplicative (15% per notch), clamped to {@code [min, max]}.
     *
     * @param notches wheel notches
     */
    public static double scroll(double zoom, double notches, double min, double max) {
        // Two notches give ×1.3225 and negative notches zoom out; fractional notches scale
        // smoothly.
        double next = zoom * Math.pow(1.15, notches);
        // When min exceeds max the result is min.
        return Math.max(min, Math.min(max, next));
    }
}
