package com.allavel.client.core.media;

import com.allavel.client.core.radio.RadioText;

import java.util.Locale;

/**
 * Text and number hygiene shared by every provider's parser, built on
 * {@link RadioText}.
 */
final class MediaText {

    /** Max line length accepted off a helper's stdout. */
    static final int MAX_LINE = 64 * 1024;
    /** Max cleaned text length. */
    static final int MAX_TEXT = 120;

    private MediaText() {
    }

    /** Display cleanup, capped at {@link #MAX_TEXT}; never null. */
    static String clean(String s) {
        String c = RadioText.clean(s, MAX_TEXT);
        return c == null ? "" : c;
    }

    /**
     * Status string (case/whitespace-insensitive prefix) to a status; anything
     * unknown normalizes to STOPPED.
     */
    static MediaSnapshot.Status status(String s) {
        if (s == null) {
            return MediaSnapshot.Status.STOPPED;
        }
        String t = s.trim().toLowerCase(Locale.ROOT);
        // Prefix match: "Playing" and "play" both give PLAYING, "Paused" gives PAUSED.
        if (t.startsWith("play")) {
            return MediaSnapshot.Status.PLAYING;
        }
        if (t.startsWith("paus")) {
            return MediaSnapshot.Status.PAUSED;
        }
        return MediaSnapshot.Status.STOPPED;
    }

    /** Microseconds (as text) to millis; anything unparseable is -1. */
    static long microsToMillis(String s) {
        if (s == null) {
            return -1;
        }
        String t = s.trim();
        // At most 18 digits always fits a long, so parseLong cannot overflow. The largest, about
        // 1e18 µs, becomes about 1e15 ms and is then rejected by capMillis.
        if (t.isEmpty() || t.length() > 18) { // > ~31k years: not a position
            return -1;
        }
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c < '0' || c > '9') {
                return -1; // signs, decimals, whitespace: rejected
            }
        }
        // Integer division truncates: "1500999" becomes 1500.
        return capMillis(Long.parseLong(t) / 1000);
    }

    /** Negative or implausibly large values become -1. */
    static long capMillis(long ms) {
        // The upper bound is 1e13 ms, roughly 317 years.
        return ms < 0 || ms > 10_000_000_000_000L ? -1 : ms;
    }
}
