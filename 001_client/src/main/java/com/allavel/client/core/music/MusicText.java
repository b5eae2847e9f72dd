package com.allavel.client.core.music;

/**
 * Pure text/format helpers for the music UI (elapsed time, volume percent, keyboard
 * volume steps), free of Minecraft classes.
 */
public final class MusicText {

    /** One keyboard "tick" of volume, in the 0..1 volume domain (10 per full range). */
    public static final double VOLUME_STEP = 0.1;

    private MusicText() {}

    /** Formats a duration in seconds as {@code m:ss} or {@code h:mm:ss}. Negative or NaN
     * input counts as 0. */
    public static String time(final double seconds) {
        // The NaN check is explicit because NaN < 0 is false. Fractions are dropped, so 59.9 shows
        // 0:59.
        long s = Double.isNaN(seconds) || seconds < 0 ? 0L : (long) Math.floor(seconds);
        final long h = s / 3600L;
        // 3725 seconds gives h 1, m 2, sec 5, which is "1:02:05". 65 seconds gives "1:05", with
        // minutes unpadded in the short form.
        final long m = s / 60L % 60L;
        final long sec = s % 60L;
        final String ss = (sec < 10L ? "0" : "") + sec;
        return h > 0 ? h + ":" + (m < 10L ? "0" : "") + m + ":" + ss : m + ":" + ss;
    }

    /** Volume (0..1) as a whole-number percent, 0..100. */
    public static int percent(final double volume) {
        // The volume is clamped before rounding, so 1.3 gives 100 and 0.456 gives 46.
        return (int) Math.round(Math.max(0.0, Math.min(1.0, volume)) * 100.0);
    }

    /**
     * Steps a volume (0..1) by whole keyboard ticks of {@link #VOLUME_STEP}. A positive
     * step moves up from the grid point at or below the volume, a negative step moves down
     * from the grid point at or above it, so 0.95 steps to 0.9 down and 1.0 up. The result
     * clamps to [0, 1].
     */
    public static double stepVolume(final double volume, final int steps) {
        // Rounding to three decimals absorbs floating error. 0.3 / 0.1 is 2.9999999999999996,
        // which becomes 3.0, so floor doesn't lose a tick.
        final double grid = Math.round(volume / VOLUME_STEP * 1000.0) / 1000.0;
        // Zero steps takes the ceil branch, so 0.95 snaps up to 1.0.
        final double tick = steps > 0 ? Math.floor(grid) + steps : Math.ceil(grid) + steps;
        return Math.max(0.0, Math.min(1.0, Math.round(tick) * VOLUME_STEP));
    }

    /**
     * Fraction of the track elapsed, clamped to [0, 1]. An unknown length
     * ({@code length <= 0} or NaN) returns -1.
     */
    public static double progress(final double elapsed, final double length) {
        // The negated test also rejects NaN, which fails every comparison.
        if (!(length > 0)) return -1.0;
        return Math.max(0.0, Math.min(1.0, elapsed / length));
    }
}
