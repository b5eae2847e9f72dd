package com.allavel.client.core.media;

/**
 * Decides when a track change is worth announcing: a dedup key plus a time
 * debounce.
 */
public final class TrackAnnouncer {

    /** Minimum time between two announcements. */
    public static final long DEBOUNCE_MS = 3_000L;

    private String lastKey;
    /**
     * Half of MIN_VALUE so nowMs - lastAt cannot overflow on the first check, e.g. now 0 gives
     * about 4.6e18. With MIN_VALUE that difference would wrap negative and block.
     */
    private long lastAt = Long.MIN_VALUE / 2;

    /**
     * Whether {@code title} (identified by {@code key}) should be announced now:
     * never for the same key as last time, never within the debounce window of
     * the last announcement, never for a null key or blank title; otherwise yes.
     */
    public boolean check(String key, String title, long nowMs) {
        if (key == null || title == null || title.trim().isEmpty()) {
            return false;
        }
        // Checked before the debounce, so a repeat of the same track never touches lastAt.
        if (key.equals(lastKey)) {
            return false;
        }
        // A new track inside the window is dropped without being remembered, so a later check can
        // still announce it.
        if (nowMs - lastAt < DEBOUNCE_MS) {
            return false;
        }
        lastKey = key;
        lastAt = nowMs;
        return true;
    }

    /** Forget the last track; the debounce time is kept. */
    public void reset() {
        // Because lastAt is kept, a new track right after a reset still waits out the debounce.
        lastKey = null;
    }

    /** The announced line: "Title – Artist", or just the title when artistless. */
    public static String text(String title, String artist) {
        return artist == null || artist.trim().isEmpty() ? title : title + " – " + artist;
    }
}
