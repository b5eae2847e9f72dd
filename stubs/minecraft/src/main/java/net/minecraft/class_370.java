// Stand-in for the game's text renderer (Minecraft 1.8.9): measures at a fixed width per character and keeps what it drew.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_370 {
    /** Width of every drawn character. */
    private static final int CHAR_WIDTH = 6;
    /** Every string drawn so far, in order; see {@link #clearDrawn()}. */
    public static final List<String> DRAWN = new ArrayList<>();

    public static void clearDrawn() {
        DRAWN.clear();
    }

    /** Draws (records) the text and returns the x after it. */
    public int method_9417(String text, float x, float y, int color, boolean shadow) {
        DRAWN.add(text);
        return (int) x + method_954(text);
    }

    /** Width in pixels; formatting codes (the section sign and the character after it) take none. */
    public int method_954(String text) {
        if (text == null) return 0;
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else chars++;
        }
        return chars * CHAR_WIDTH;
    }
}
