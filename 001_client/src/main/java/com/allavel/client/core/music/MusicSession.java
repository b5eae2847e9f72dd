package com.allavel.client.core.music;

import java.util.Random;

/**
 * Classifies one gameplay tick of background music from an {@link Input} snapshot and
 * owns the session status, playback time, and frequency-capped gap, with no Minecraft
 * classes and no clock. A non-negative result of {@link #tick} is the delay to assign to
 * the pending next-song delay.
 *
 * <p>Frequency is a cap on the silence gap while waiting for music, enforced by pulling
 * the pending {@code nextSongDelay} down to the drawn gap (it only ever shrinks it).
 */
public final class MusicSession {

    public enum Status {
        /** Volume is off entirely. */
        OFF,
        /** Playback is held stopped. */
        STOPPED,
        /** A track is playing. */
        PLAYING,
        /** Waiting on the next-song delay in a situation with music. */
        WAITING,
        /** In a situation with no background music. */
        SILENT
    }

    /** Everything {@link #tick} needs, gathered once per gameplay tick. */
    public static final class Input {
        /** Sound instance identity; a change means a new track started. */
        public Object instance;
        public boolean playing;
        public int nextSongDelay;
        /** Whether the current situation has any background music at all. */
        public boolean situationHasMusic = true;
        /** Gap bounds passed to the frequency's draw. */
        public int minDelay;
        public int maxDelay;
        /** Whether the countdown is clamped to {@code maxDelay}. */
        public boolean clampsDelay = true;
        /** Game is paused; paused time doesn't advance the elapsed time. */
        public boolean paused;
        public boolean volumeOff;
        /** Active frequency; null or DEFAULT applies no cap. */
        public MusicFrequency frequency;
    }

    /**
     * A fresh session reads as waiting until the first tick classifies it.
     */
    private Status status = Status.WAITING;

    // the current track and its accumulated play time, in ticks
    private Object instance;
    private long elapsedTicks;

    // last reading's delay and clamp mode, for secondsUntilNext
    private int delay;
    private int maxDelay;
    private boolean clampsDelay = true;

    private boolean held;
    private boolean waiting; // a waiting stretch is in progress
    private int cap = -1; // this stretch's drawn gap, in ticks (frequency active)
    private MusicFrequency capFrequency;

    /**
     * Advances the elapsed time one tick, updates the status, and returns the capped delay
     * to assign to {@code nextSongDelay}, or -1 to leave it untouched.
     */
    public int tick(final Input in, final Random random) {
        // Tracks are compared by identity. A new instance restarts elapsed time, while the same
        // one only counts ticks that are playing and unpaused.
        if (in.instance != instance) {
            instance = in.instance;
            elapsedTicks = 0L;
        } else if (instance != null && in.playing && !in.paused) {
            elapsedTicks += 1L;
        }

        // The raw reading is stored every tick, even when no cap applies, so secondsUntilNext()
        // reflects this tick.
        delay = in.nextSongDelay;
        maxDelay = in.maxDelay;
        clampsDelay = in.clampsDelay;

        final boolean nowPlaying = in.instance != null && in.playing;
        // Priority order is volume off, then a hold (only while nothing plays), then playing, then
        // silent or waiting.
        if (in.volumeOff) {
            status = Status.OFF;
        } else if (held && !nowPlaying) {
            status = Status.STOPPED;
        } else if (nowPlaying) {
            status = Status.PLAYING;
        } else if (!in.situationHasMusic) {
            status = Status.SILENT;
        } else {
            status = Status.WAITING;
        }
        // A track playing again clears the hold.
        if (nowPlaying && held) held = false;

        // With a frequency cap, draw one gap per waiting stretch (redrawn if the frequency
        // changes) and pull a longer pending delay down to it.
        final boolean gap = status == Status.WAITING;
        if (gap && in.frequency != null && in.frequency != MusicFrequency.DEFAULT) {
            // The gap is drawn once when a stretch starts, when no cap exists yet, or when the
            // frequency changes. Otherwise the same cap is reused so it is not re-randomised every
            // tick.
            if (!waiting || cap < 0 || capFrequency != in.frequency) {
                cap = in.frequency.nextSongDelay(in.minDelay, in.maxDelay, random);
                capFrequency = in.frequency;
            }
            waiting = true;
            // The cap only ever shortens the pending delay. A shorter delay is left alone and -1
            // is returned.
            if (in.nextSongDelay > cap) {
                // The stored delay is updated as well, so the countdown shows the capped value on
                // this tick.
                delay = cap;
                return cap;
            }
        } else {
            // Leaving a capped wait drops the cap, so the next stretch draws a fresh gap. waiting
            // still follows the status so a frequency switch mid-stretch draws immediately.
            waiting = gap;
            cap = -1;
            capFrequency = null;
        }
        return -1;
    }

    public Status status() {
        return status;
    }

    /** Playback time of the current track, in seconds. */
    public double elapsedSeconds() {
        // At 20 ticks per second, 600 ticks gives 30.0.
        return elapsedTicks / 20.0;
    }

    /** Seconds until the next track, or -1 when not waiting or when the delay is
     * {@link Integer#MAX_VALUE}. A clamped delay is shown clamped to {@code maxDelay}. */
    public double secondsUntilNext() {
        if (status != Status.WAITING || delay == Integer.MAX_VALUE) return -1;
        // The delay is clamped only when clamping is on and maxDelay is positive. A delay of 30000
        // with maxDelay 24000 shows 1200.0 seconds.
        final int d = clampsDelay && maxDelay > 0 ? Math.min(delay, maxDelay) : delay;
        // A negative delay shows as 0.
        return Math.max(0, d) / 20.0;
    }

    /** Marks the session deliberately stopped. */
    public void hold() {
        held = true;
        // The status changes immediately so it reads STOPPED before the next tick.
        status = Status.STOPPED;
    }

    /** Clears the hold. */
    public void release() {
        // The status is left as is; the next tick recomputes it.
        held = false;
    }

    public boolean held() {
        return held;
    }

    /** Clears the track, hold, and cap state back to the fresh state. */
    public void reset() {
        // The last delay reading is kept, so with status back to WAITING the countdown still
        // reports it until the next tick.
        held = false;
        instance = null;
        elapsedTicks = 0L;
        waiting = false;
        cap = -1;
        capFrequency = null;
        status = Status.WAITING;
    }
}
