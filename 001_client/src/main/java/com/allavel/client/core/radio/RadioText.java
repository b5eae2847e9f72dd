package com.allavel.client.core.radio;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Cleans the track text a server mirrors into the player panel.
 *
 * <p>A server must not be able to print control characters or bidirectional
 * overrides into a widget the user looks at.
 */
public final class RadioText {

    /** Default cap for cleaned text, in code points. */
    public static final int MAX_TEXT = 120;

    /** Longest URL accepted. */
    public static final int MAX_URL = 512;

    private RadioText() {
    }

    /**
     * Returns printable text, or null when nothing given survives.
     *
     * <p>Cuts on {@linkplain Character#codePointAt code points}, never
     * {@code char}s: a surrogate pair split by the cap would print as the
     * replacement glyph, which is the one thing a cap must not do.
     */
    public static String clean(final String value, final int max) {
        if (value == null) return null;
        // Only a size hint. The loop stops at max code points, and each may take two chars.
        final StringBuilder out = new StringBuilder(Math.min(value.length(), max + 1));
        int count = 0;
        boolean space = false;
        int i = 0;
        while (i < value.length() && count < max) {
            final int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            // Whitespace collapses to one space and trims the ends.
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                // A gap before any kept text sets nothing, so leading whitespace vanishes. A
                // pending space is written only before a following kept code point, so trailing
                // whitespace never lands either: "  a \t b  " gives "a b".
                space = out.length() > 0;
                continue;
            }
            // Control, format and bidirectional marks, private use, surrogates,
            // unassigned code points and line/paragraph separators are dropped.
            final int type = Character.getType(cp);
            if (type == Character.CONTROL || type == Character.FORMAT || type == Character.PRIVATE_USE
                    || type == Character.SURROGATE || type == Character.UNASSIGNED
                    || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR) {
                continue;
            }
            if (space) {
                out.append(' ');
                count++;
                // The space counts toward the cap. If it fills the cap, the loop stops with a
                // trailing space, which trim removes: "a b" with max 2 gives "a".
                if (count >= max) break;
                space = false;
            }
            out.appendCodePoint(cp);
            count++;
        }
        final String cleaned = out.toString().trim();
        return cleaned.isEmpty() ? null : cleaned;
    }

    public static String clean(final String value) {
        return clean(value, MAX_TEXT);
    }

    /**
     * Returns the URL verbatim when it is plausibly one, or null.
     *
     * <p>What is returned is <em>exactly</em> what the server sent: a "tidied"
     * href that differs from its label is how a spoofed link is built. Bounded
     * and native, not a full RFC 3986 parser.
     */
    public static String url(final String value) {
        if (value == null) return null;
        final String v = value.trim();
        if (v.isEmpty() || v.length() > MAX_URL) return null;
        for (int i = 0; i < v.length(); i++) {
            final char c = v.charAt(i);
            // Any space, control or non-ASCII char rejects the whole value, so hosts must already
            // be in ASCII form.
            if (c <= 0x20 || c == 0x7F || c >= 0x80) return null;
        }
        try {
            final URI uri = new URI(v);
            final String scheme = uri.getScheme();
            if (scheme == null
                    || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")))
                return null;
            // user:pass@host is the classic spoof shape.
            if (uri.getRawUserInfo() != null) return null;
            final String host = uri.getHost();
            // getHost is null for opaque or registry-based forms such as "http:x", so those are
            // refused.
            if (host == null || host.isEmpty()) return null;
            return v;
        } catch (final URISyntaxException e) {
            return null;
        }
    }

    /** The host of a valid link, for labels; empty when there is none. */
    public static String host(final String url) {
        // Re-validates through url, so any string, or null, can be passed here.
        final String u = url(url);
        if (u == null) return "";
        try {
            final String h = new URI(u).getHost();
            return h == null ? "" : h;
        } catch (final URISyntaxException e) {
            return "";
        }
    }
}
