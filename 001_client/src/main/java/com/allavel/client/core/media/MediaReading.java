package com.allavel.client.core.media;

/**
 * The loop's input vocabulary: one line or sample in, one reading out.
 * Unrecognized or malformed lines become {@link Kind#ERROR}.
 */
public final class MediaReading {

    public enum Kind {
        /** Something's playing: {@link #snapshot}. */
        SNAPSHOT,
        /** Provider up, nothing playing. */
        NONE,
        /** Terminal for the provider: the reason is shown and the session ends. */
        UNAVAILABLE,
        /** One bad line or sample; the session lives on. */
        ERROR
    }

    /**
     * Never null: every factory sets it.
     */
    public final Kind kind;
    /** Set for {@link Kind#SNAPSHOT} only. */
    public final MediaSnapshot snapshot;
    /** The message for UNAVAILABLE and ERROR. */
    public final String message;

    private MediaReading(Kind kind, MediaSnapshot snapshot, String message) {
        this.kind = kind;
        this.snapshot = snapshot;
        this.message = message;
    }

    public static MediaReading snapshot(MediaSnapshot s) {
        return new MediaReading(Kind.SNAPSHOT, s, null);
    }

    public static MediaReading none() {
        return new MediaReading(Kind.NONE, null, null);
    }

    /** Cleaned reason; empty collapses to a fixed fallback. */
    public static MediaReading unavailable(String reason) {
        String r = MediaText.clean(reason);
        return new MediaReading(Kind.UNAVAILABLE, null,
                r.isEmpty() ? "System media is unavailable" : r);
    }

    public static MediaReading error(String message) {
        String r = MediaText.clean(message);
        // Falls back to "error" so the message is never empty.
        return new MediaReading(Kind.ERROR, null, r.isEmpty() ? "error" : r);
    }

    /** True for a reading the loop treats as proof the helper works. */
    public boolean valid() {
        // ERROR and UNAVAILABLE never count, so a helper printing only errors is a failed run.
        return kind == Kind.SNAPSHOT || kind == Kind.NONE;
    }
}
