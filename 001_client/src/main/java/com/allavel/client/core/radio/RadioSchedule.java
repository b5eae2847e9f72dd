package com.allavel.client.core.radio;

/**
 * Timing of the radio poll loop: normally every {@link #REFRESH_MS}, but when
 * the current song's end ({@code endsAt}) is known and comes sooner, one
 * {@link #END_MARGIN_MS} after that end. On errors the delay backs off
 * exponentially from {@link #ERROR_BASE_MS} up to {@link #ERROR_MAX_MS}.
 * Never less than {@link #MIN_MS}.
 */
public final class RadioSchedule {
    /** Margin after the song end before fetching again. */
    public static final long END_MARGIN_MS = 1_000;
    /** Lower limit for any delay. */
    public static final long MIN_MS = 5_000;
    /** Regular refresh interval. */
    public static final long REFRESH_MS = 30_000;
    /** First delay after an error. */
    public static final long ERROR_BASE_MS = 15_000;
    /** Error backoff ceiling. */
    public static final long ERROR_MAX_MS = 300_000;
    /** Upper limit of the random jitter added to a delay. */
    public static final long MAX_JITTER_MS = 1_500;

    private RadioSchedule() {
    }

    /**
     * The delay until the next fetch.
     *
     * @param current   the last known answer (its endsAt anchors the song-end rule)
     * @param nowMs     the current local time
     * @param errors    consecutive errors since the last successful fetch
     * @param jitterMs  random component, clamped to 0..MAX_JITTER_MS
     * @return The delay in milliseconds (at least MIN_MS)
     */
    public static long nextDelayMs(RadioNowPlaying current, long nowMs,
                                   int errors, long jitterMs) {
        // Out-of-range jitter is clamped, not rejected.
        long jitter = Math.max(0, Math.min(MAX_JITTER_MS, jitterMs));
        if (errors > 0) {
            long d = ERROR_BASE_MS;
            // errors 1, 2, 3 give 15 s, 30 s, 60 s. The loop stops once d reaches 300 s, so a
            // large error count cannot overflow.
            for (int i = 1; i < errors && d < ERROR_MAX_MS; i++) {
                d *= 2;
            }
            // Jitter is added after the cap, so an error delay can reach 301.5 s.
            return Math.max(MIN_MS, Math.min(ERROR_MAX_MS, d) + jitter);
        }
        long delay = REFRESH_MS;
        if (current != null && current.now != null && current.now.endsAt >= 0) {
            // If the end has already passed (toEnd <= 0), the regular 30 s interval applies.
            long toEnd = current.now.endsAt - nowMs;
            if (toEnd > 0) {
                // fetch shortly after the current song ends
                delay = Math.min(delay, toEnd + END_MARGIN_MS + jitter);
            }
        }
        // An end 2 s away gives 2000 + 1000 + jitter, which is raised to 5000 here.
        return Math.max(MIN_MS, delay);
    }
}
