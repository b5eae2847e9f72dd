package com.allavel.client.core.anim;

/**
 * A value that eases from its current position to a target over a fixed duration.
 *
 * <p>It is evaluated against a caller-supplied timestamp rather than a stored per-tick delta, so
 * the motion does not depend on how often ticks arrive.
 *
 * <p>Retargeting mid-flight starts from wherever the value currently is, so the motion stays
 * continuous instead of restarting from the old endpoint.
 */
public final class Animation {
    private final long durationNanos;
    private double from;
    private double to;
    private long startNanos;

    public Animation(double initial, long durationMs) {
        // Floored at 1 ms so value() never divides by zero. For example, 160 ms becomes
        // 160,000,000 ns.
        this.durationNanos = Math.max(1L, durationMs) * 1_000_000L;
        this.from = initial;
        this.to = initial;
        // Long.MIN_VALUE means idle: value() returns the target without timing anything.
        this.startNanos = Long.MIN_VALUE;
    }

    /**
     * Moves toward {@code target}, restarting from the current value when the target changes.
     *
     * @param nowNanos {@link System#nanoTime()} sampled once by the caller per frame
     */
    public void animateTo(double target, long nowNanos) {
        // Sending the same target every frame must not restart the motion.
        if (target == to) {
            return;
        }
        // Sampled before the target changes, so the new leg starts where the old one currently is.
        from = value(nowNanos);
        to = target;
        startNanos = nowNanos;
    }

    /** Jumps to {@code value} with no motion. */
    public void snapTo(double value) {
        from = value;
        to = value;
        startNanos = Long.MIN_VALUE;
    }

    public double target() {
        return to;
    }

    /** The eased value at {@code nowNanos}, clamped to the endpoints outside the window. */
    public double value(long nowNanos) {
        if (startNanos == Long.MIN_VALUE) {
            return to;
        }
        double t = (double) (nowNanos - startNanos) / durationNanos;
        if (t >= 1.0) {
            // Settles to idle once the window has passed, so later calls skip the timing.
            startNanos = Long.MIN_VALUE;
            from = to;
            return to;
        }
        if (t <= 0.0) {
            return from;
        }
        // Halfway through, t = 0.5 eases to 0.875, so a move from 0 to 10 reads 8.75.
        return from + (to - from) * easeOutCubic(t);
    }

    /** {@code true} while a transition is still in flight at {@code nowNanos}. */
    public boolean running(long nowNanos) {
        return startNanos != Long.MIN_VALUE && nowNanos - startNanos < durationNanos;
    }

    /** Fast start, gentle landing — the right shape for feedback the player is watching. */
    public static double easeOutCubic(double t) {
        double u = 1.0 - t;
        return 1.0 - u * u * u;
    }
}
