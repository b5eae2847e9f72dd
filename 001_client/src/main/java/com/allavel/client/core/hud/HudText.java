package com.allavel.client.core.hud;

import java.util.Locale;

/**
 * The HUD's coordinate and time formatting, shared so every readout shows a
 * position or a duration the same way.
 */
public final class HudText {
    private HudText() {}

    /**
     * A position component: floored to a whole number when decimals is zero
     * or less, otherwise formatted with that many decimals.
     */
    public static String coordinate(double v, int decimals) {
        // Floors, not truncates: -0.5 gives "-1", not "0".
        if (decimals <= 0) return Long.toString((long) Math.floor(v));
        // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale.
        return String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    /** Ticks counted as h:mm:ss or m:ss. */
    public static String duration(int ticks) {
        // Twenty ticks per second. Negative counts show 0:00, and 72000 ticks show 1:00:00.
        int seconds = Math.max(0, ticks) / 20;
        int h = seconds / 3600;
        int m = (seconds / 60) % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }
}
