// Stand-in for the game's text formatting codes (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.regex.Pattern;

public enum class_1442 {
    field_5490('7'), field_5491('8'), field_5493('b'), field_5495('c');

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

    private final char code;

    class_1442(char code) {
        this.code = code;
    }

    /** Removes every formatting code; null stays null. */
    public static String method_5488(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
