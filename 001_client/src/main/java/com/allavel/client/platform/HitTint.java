package com.allavel.client.platform;

import com.allavel.client.Hooks;

/**
 * The hit tint: the configured hit colour in place of the game's, or the game's own colour
 * untouched when none is set.
 */
public final class HitTint {
    /** The vanilla hit tint: translucent red. */
    public static final int VANILLA_ARGB = -1291911168;

    /**
     * Static helpers only.
     */
    private HitTint() {
    }

    /** The color the hit tint should BE in place of {@code original}: the configured color when one
     *  is set, otherwise {@code original} untouched. The configured alpha is inverted
     *  ({@code 255 - alpha}) on the way in. */
    public static int argb(int original) {
        // Null means no hit colour is configured.
        Integer c = Hooks.hitColor();
        if (c == null) {
            return original;
        }
        int strength = c >>> 24;
        // For example, configured 0x40FF0000 has strength 64, so it returns alpha 191: 0xBFFF0000.
        return ((255 - strength) << 24) | (c & 0xFFFFFF);
    }

    /** The same color packed as {@code 0xAABBGGRR}. */
    public static int abgr(int original) {
        Integer c = Hooks.hitColor();
        if (c == null) {
            return original;
        }
        int a = 255 - (c >>> 24);
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        // Red and blue swap places. For example, configured 0x40FF8000 becomes 0xBF0080FF.
        return (a << 24) | (b << 16) | (g << 8) | r;
    }
}
