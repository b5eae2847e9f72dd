package com.allavel.client.core.util;

import java.util.Locale;

/**
 * Helpers for colours packed as ARGB ints ({@code 0xAARRGGBB}). Hue, saturation and value are
 * fractions in [0, 1]: a hue of 1/6 is yellow, 1/3 green, and 1.0 wraps back to red.
 */
public final class Colors {
    private Colors() {}

    /** The alpha byte, 0..255. */
    public static int alpha(int argb) {
        return argb >>> 24;
    }

    /** The same RGB with the alpha byte replaced; alpha is clamped to 0..255. */
    public static int withAlpha(int argb, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return a << 24 | (argb & 0xFFFFFF);
    }

    /**
     * The same RGB with the existing alpha multiplied by {@code factor} (clamped to 0..1). For
     * example fade(0xFF15803D, 0.45) is 0x7315803D, since 255 * 0.45 = 114.75 rounds to 115.
     */
    public static int fade(int argb, double factor) {
        double f = clamp01(factor);
        return withAlpha(argb, (int) Math.round(alpha(argb) * f));
    }

    /**
     * Straight per-channel blend of all four bytes, alpha included; {@code t} is clamped to 0..1.
     * For example lerp(0x00262626, 0xFF262626, 0.5) is 0x80262626.
     */
    public static int lerp(int from, int to, double t) {
        double f = clamp01(t);
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            out |= ((int) Math.round(a + (b - a) * f)) << shift;
        }
        return out;
    }

    /**
     * A colour from hue (a fraction of a turn, wrapped), saturation and value (clamped to 0..1)
     * and an alpha of 0..255.
     */
    public static int hsv(double h, double s, double v, int alpha) {
        double hue = h - Math.floor(h);
        double sat = clamp01(s);
        double val = clamp01(v);
        // Six sectors of 60 degrees; f is how far into the current one the hue is.
        double scaled = hue * 6;
        int sector = (int) Math.floor(scaled) % 6;
        double f = scaled - Math.floor(scaled);
        double p = val * (1 - sat);
        double q = val * (1 - sat * f);
        double t = val * (1 - sat * (1 - f));
        double r, g, b;
        switch (sector) {
            case 0: r = val; g = t; b = p; break;
            case 1: r = q; g = val; b = p; break;
            case 2: r = p; g = val; b = t; break;
            case 3: r = p; g = q; b = val; break;
            case 4: r = t; g = p; b = val; break;
            default: r = val; g = p; b = q; break;
        }
        return withAlpha(channel(r) << 16 | channel(g) << 8 | channel(b), alpha);
    }

    /**
     * {h, s, v}, each in [0, 1] (h below 1), the inverse of {@link #hsv}; alpha is ignored. A
     * grey has h = 0 and s = 0.
     */
    public static double[] toHsv(int argb) {
        double r = ((argb >> 16) & 0xFF) / 255.0;
        double g = ((argb >> 8) & 0xFF) / 255.0;
        double b = (argb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double d = max - min;
        double h = 0;
        if (d > 0) {
            if (max == r) h = ((g - b) / d) / 6;
            else if (max == g) h = ((b - r) / d + 2) / 6;
            else h = ((r - g) / d + 4) / 6;
            if (h < 0) h += 1;
            if (h >= 1) h -= 1;
        }
        double s = max == 0 ? 0 : d / max;
        return new double[] { h, s, max };
    }

    /** The stored form: "#AARRGGBB" in upper case, alpha always included. */
    public static String toHex(int argb) {
        return String.format(Locale.ROOT, "#%08X", argb);
    }

    /**
     * Reads what {@link #toHex} writes, leniently: an optional "#" or "0x", then 8 hex digits
     * (ARGB) or 6 (RGB, made opaque), any case, surrounding whitespace ignored. Null for
     * anything else.
     */
    public static Integer parseHex(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.startsWith("#")) t = t.substring(1);
        else if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        if (t.length() != 8 && t.length() != 6) return null;
        // Built digit by digit, so 8 digits never overflow the way parseInt would above 7FFFFFFF.
        int value = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // ASCII only: Character.digit alone would also take other scripts' digits.
            int d = c < 128 ? Character.digit(c, 16) : -1;
            if (d < 0) return null;
            value = value << 4 | d;
        }
        return t.length() == 6 ? 0xFF000000 | value : value;
    }

    private static int channel(double f) {
        return (int) Math.round(clamp01(f) * 255);
    }

    private static double clamp01(double v) {
        // NaN becomes 0 rather than passing through.
        return v > 0 ? Math.min(1, v) : 0;
    }
}
