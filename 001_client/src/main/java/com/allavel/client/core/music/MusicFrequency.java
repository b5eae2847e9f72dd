package com.allavel.client.core.music;

import java.util.Random;

/**
 * How often music may play during gameplay. DEFAULT keeps vanilla's gap between tracks;
 * FREQUENT caps the gap at 10 minutes; CONSTANT uses a fixed gap of 100 ticks.
 */
public enum MusicFrequency {
    /**
     * The second argument is the cap in minutes. DEFAULT is 20 minutes (24000 ticks) and FREQUENT
     * is 10 minutes (12000 ticks).
     */
    DEFAULT("default", 20),
    FREQUENT("frequent", 10),
    CONSTANT("constant", 0);

    /** The fixed gap used by CONSTANT, in ticks. */
    public static final int CONSTANT_DELAY = 100;

    public final String id;
    /** Longest gap between tracks, in ticks (0 for CONSTANT). */
    private final int maxTicks;

    MusicFrequency(final String id, final int maxMinutes) {
        this.id = id;
        // 1200 ticks per minute comes from 20 ticks per second times 60.
        this.maxTicks = maxMinutes * 1200;
    }

    /** Parses a persisted id; unknown values fall back to DEFAULT. */
    public static MusicFrequency of(final String id) {
        for (MusicFrequency f : values()) {
            // String.valueOf turns a null id into "null", which matches no constant, so null falls
            // back to DEFAULT. Matching ignores case.
            if (f.id.equalsIgnoreCase(String.valueOf(id))) return f;
        }
        return DEFAULT;
    }

    /** Ceiling for a freshly drawn gap: the cap, or the fixed gap for CONSTANT. */
    public int maxTicks() {
        return this == CONSTANT ? CONSTANT_DELAY : maxTicks;
    }

    /**
     * Draws the next gap in ticks between the given bounds, each first capped at this
     * frequency's maximum. CONSTANT always returns {@link #CONSTANT_DELAY}.
     */
    public int nextSongDelay(final int minDelay, final int maxDelay, final Random random) {
        if (this == CONSTANT) return CONSTANT_DELAY;
        final int lo = Math.min(minDelay, maxTicks);
        final int hi = Math.min(maxDelay, maxTicks);
        // Both bounds are inclusive. With min 6000 and max 24000 under FREQUENT the gap is drawn
        // from 6000..12000. When both bounds reach the cap, or min is at least max, lo is
        // returned.
        return lo >= hi ? lo : lo + random.nextInt(hi - lo + 1);
    }
}
