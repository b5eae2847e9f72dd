package com.allavel.client.core.radio;

/**
 * Decides which track changes of the radio get announced - pure logic:
 *
 * <ul>
 *   <li><b>Change detection</b> via {@link RadioNowPlaying.Track#key()}: the
 *       same track twice in a row never triggers,</li>
 *   <li>a track with missing title/artist is not announced,</li>
 *   <li><b>Debounce</b>: no two announcements within {@link #DEBOUNCE_MS}.</li>
 * </ul>
 */
public final class RadioAnnouncer {
    /** Minimum distance between two announcements. */
    public static final long DEBOUNCE_MS = 3000L;

    private String lastKey;
    /**
     * Half of MIN_VALUE, so nowMs - lastAt cannot overflow and the first named track is never
     * debounced.
     */
    private long lastAt = Long.MIN_VALUE / 2;

    /** @return The track to announce, or null (no change / unnamed / debounced). */
    public RadioNowPlaying.Track check(RadioNowPlaying answer, long nowMs) {
        if (answer == null || answer.now == null || !answer.now.named()) {
            return null;
        }
        String key = answer.now.key();
        if (key.equals(lastKey)) {
            // Same track as last announced.
            return null;
        }
        // A debounced track is not remembered, so a later check announces it once the window has
        // passed.
        if (nowMs - lastAt < DEBOUNCE_MS) {
            return null;
        }
        lastKey = key;
        lastAt = nowMs;
        return answer.now;
    }

    /**
     * Forgets the last announced track, so the next named track is announced
     * even if it is the same one.
     */
    public void reset() {
        // lastAt is kept, so the debounce still applies right after a reset.
        lastKey = null;
    }
}
