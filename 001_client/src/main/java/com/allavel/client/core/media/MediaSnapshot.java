package com.allavel.client.core.media;

/**
 * What is playing, as last heard from the provider. Immutable so the hub can
 * publish instances volatile.
 *
 * <p>Samples keep their sampling time so {@link #positionNow} can advance
 * while playing, capped at duration. Unknown positions are -1.
 */
public final class MediaSnapshot {

    /** Playback status; unknown values normalize to STOPPED. */
    public enum Status {
        PLAYING, PAUSED, STOPPED
    }

    public final String title;
    /** Artist name; "" when unknown. */
    public final String artist;
    /** Source player; shown in the status line when present. */
    public final String player;
    public final Status status;
    /** Position at {@link #sampledAtMs}, or -1 when unknown. */
    public final long positionMs;
    /** Track length, or -1 when unknown. */
    public final long durationMs;
    /** Clock time the snapshot was taken (interpolation anchor). */
    public final long sampledAtMs;
    public final boolean canPlayPause;
    public final boolean canNext;
    public final boolean canPrevious;

    public MediaSnapshot(String title, String artist, String player,
            Status status, long positionMs, long durationMs, long sampledAtMs,
            boolean canPlayPause, boolean canNext, boolean canPrevious) {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.player = player == null ? "" : player;
        this.status = status == null ? Status.STOPPED : status;
        // Any negative input is stored as exactly -1.
        this.positionMs = positionMs < 0 ? -1L : positionMs;
        this.durationMs = durationMs < 0 ? -1L : durationMs;
        this.sampledAtMs = sampledAtMs;
        this.canPlayPause = canPlayPause;
        this.canNext = canNext;
        this.canPrevious = canPrevious;
    }

    /**
     * Position extrapolated to {@code nowMs} while playing, capped at a known
     * duration; -1 while unknown.
     */
    public long positionNow(long nowMs) {
        if (positionMs < 0) {
            return -1L;
        }
        long pos = positionMs;
        if (status == Status.PLAYING) {
            // max guards a clock that stepped back. E.g. position 10 000 sampled at 1 000, now 4
            // 000 gives 13 000, capped to 12 000 for a 12 000 duration.
            pos += Math.max(0, nowMs - sampledAtMs);
        }
        // A zero duration counts as unknown and caps nothing.
        if (durationMs > 0) {
            pos = Math.min(pos, durationMs);
        }
        return Math.max(0, pos);
    }

    /**
     * Identity for "same track" comparison: player + title + artist, no timing
     * or status.
     */
    public String key() {
        // Timing and status are excluded, so a seek or pause is not seen as a new track.
        return player + "|" + title + "|" + artist;
    }
}
