package com.allavel.client.core.bridge;

/** Pure text cleaning so network-sourced strings cannot spoof or overflow client-owned UI. */
public final class SafeText {
    private SafeText() {}

    /** Remove formatting/control/surrogate/line-format characters, turn line breaks into a space, and clamp length. */
    public static String clean(String s, int max) {
        if (s == null) return "";
        // Capacity is capped at max + 1, so a long input does not reserve its full length up
        // front.
        StringBuilder out = new StringBuilder(Math.min(s.length(), max + 1));
        boolean space = false;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == 0x00A7) continue; // Minecraft formatting section sign
            // A run of line breaks and tabs becomes one space, and a break at the start adds
            // nothing.
            if (cp == '\n' || cp == '\r' || cp == '\t') { if (!space && out.length() > 0) out.append(' '); space = true; continue; }
            int type = Character.getType(cp);
            if (type == Character.FORMAT || type == Character.CONTROL || type == Character.SURROGATE
                || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR) continue;
            // Records whether the last appended character was a space, so a following line break
            // adds no second space.
            space = cp == ' ';
            out.appendCodePoint(cp);
        }
        String t = out.toString().trim();
        if (t.length() <= max) return t;
        // The result is never longer than max: for max 5, "abcdefg" becomes "abcd…".
        int end = max - 1;
        // Step back one more character so a surrogate pair is not split, leaving max - 2
        // characters before the ellipsis.
        if (end > 0 && Character.isHighSurrogate(t.charAt(end - 1))) end--;
        // With max 0 or 1, any non-empty text becomes just the ellipsis.
        return t.substring(0, Math.max(0, end)) + "\u2026";
    }

    /** Whether a typed character code point belongs in the field without disturbing layout. */
    public static boolean typeable(int codepoint) {
        // Below 0x20 covers tab and line breaks too, so typed text stays on one line; unlike
        // clean, unassigned code points are refused.
        if (codepoint == 0x00A7 || codepoint < 0x20 || codepoint == 0x7F) return false;
        int type = Character.getType(codepoint);
        return type != Character.FORMAT && type != Character.CONTROL && type != Character.SURROGATE
                && type != Character.UNASSIGNED;
    }
}
