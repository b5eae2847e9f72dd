/*
 * Finds block coordinates in chat text, formats the share-position text, and builds and reads back
 * waypoint click values. find tries the patterns in a fixed order and passes every candidate
 * through of. of rejects x or z beyond the border and y outside MIN_Y..MAX_Y, then floors the rest
 * to ints. link and parseLink use one prefix and comma layout.
 */
package com.allavel.client.core.chat;

import com.allavel.client.core.bridge.SafeText;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Coordinate detection/help formatting/sharing in minecraft:chat. */
public final class ChatCoords {
    private ChatCoords() {}

    /**
     * The y range is inclusive, and a y outside it rejects the whole match.
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    /**
     * x and z are checked before flooring, so 30000000.5 is already rejected.
     */
    private static final double BORDER = 30_000_000D;

    private static final String LINK_PREFIX = "allavel:waypoint:";
    /**
     * An optional minus, one to eight integer digits and an optional fraction, e.g. "-12.75".
     */
    private static final String NUM = "(-?\\d{1,8}(?:\\.\\d+)?)";

    /**
     * The groups are 1 name, 2 x, 3 y or "~", and 4 z; the short field after the name is not used.
     */
    private static final Pattern XAERO = Pattern.compile(
            "xaero-waypoint:([^:]{0,32}):[^:]{0,3}:(-?\\d{1,8}):(~|-?\\d{1,4}):(-?\\d{1,8})", Pattern.CASE_INSENSITIVE);
    private static final Pattern F3 = Pattern.compile(
            "\\bxyz\\s*:?\\s*" + NUM + "\\s*/\\s*" + NUM + "\\s*/\\s*" + NUM, Pattern.CASE_INSENSITIVE);
    /**
     * The y part is optional, so group 2 may be null.
     */
    private static final Pattern LABELLED = Pattern.compile(
            "(?<![\\w])x\\s*[:=]?\\s*" + NUM + "[\\s,;/|]*(?:y\\s*[:=]?\\s*" + NUM + "[\\s,;/|]*)?"
            + "z\\s*[:=]?\\s*" + NUM + "(?![\\w.])", Pattern.CASE_INSENSITIVE);
    /**
     * A match cannot begin right after a letter, digit, dot or minus, so "ab5,6,7" yields nothing.
     */
    private static final Pattern SEPARATED = Pattern.compile(
            "(?<![\\w.\\-])" + NUM + "\\s*[,/]\\s*" + NUM + "\\s*[,/]\\s*" + NUM + "(?![\\w.])");
    // Brackets alone must not trigger anything. The brackets must contain precisely
    // three plausible values separated by commas, spaces, slashes or semicolons.
    private static final Pattern BRACKETED = Pattern.compile(
            "[\\[(]\\s*" + NUM + "[\\s,;/]+" + NUM + "[\\s,;/]+" + NUM + "\\s*[\\])]");

    /** Coordinates found in one message; y is {@code null} when unspecified. */
    public static final class Coords {
        public final int x;
        public final Integer y;
        public final int z;
        public final String name; // only set by Xaero links and waypoint links

        public Coords(int x, Integer y, int z, String name) {
            this.x = x; this.y = y; this.z = z; this.name = name;
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof Coords)) return false;
            Coords c = (Coords) o;
            return x == c.x && z == c.z && (y == null ? c.y == null : y.equals(c.y))
                    && (name == null ? c.name == null : name.equals(c.name));
        }

        @Override public int hashCode() {
            // For x=1, y=null, z=2 this gives (31+0)*31+2 = 963.
            return (x * 31 + (y == null ? 0 : y)) * 31 + z;
        }

        @Override public String toString() {
            return x + " " + (y == null ? "~" : y) + " " + z
                    + (name == null ? "" : " (" + name + ")");
        }
    }

    /** Finds a coordinate in the message (priority: Xaero > F3 > x/y/z > brackets > plain). */
    public static Coords find(String text) {
        if (text == null || text.isEmpty()) return null;

        Matcher m = XAERO.matcher(text);
        if (m.find()) {
            // "^col^" becomes ":" before cleaning, because the pattern's name field cannot hold a
            // colon.
            String name = SafeText.clean(m.group(1).replace("^col^", ":"), 32);
            Integer y = "~".equals(m.group(3)) ? null : Integer.valueOf(m.group(3));
            Coords c = of(m.group(2), y == null ? null : String.valueOf(y), m.group(4),
                    name.isEmpty() ? null : name);
            // Only the first Xaero match is tried; if it is out of range, detection moves on to
            // F3.
            if (c != null) return c;
        }
        m = F3.matcher(text);
        if (m.find()) {
            Coords c = of(m.group(1), m.group(2), m.group(3), null);
            if (c != null) return c;
        }
        m = LABELLED.matcher(text);
        while (m.find()) {
            Coords c = of(m.group(1), m.group(2), m.group(3), null);
            if (c != null) return c;
        }
        for (Pattern p : new Pattern[]{BRACKETED, SEPARATED}) {
            m = p.matcher(text);
            while (m.find()) {
                // This skip applies only to SEPARATED: "1,234,567" reads as a quantity, but
                // "[1,234,567]" still matches earlier through BRACKETED.
                if (p == SEPARATED && thousands(m.group())) continue;
                Coords c = of(m.group(1), m.group(2), m.group(3), null);
                if (c != null && c.y != null) return c;
            }
        }
        return null;
    }

    /** Three-number match that looks like a thousands-separated quantity, not coordinates. */
    private static boolean thousands(String match) {
        // The whole match must fit, so "12,345,678" counts but "12,345,6789" does not.
        return match.matches("\\d{1,3}(,\\d{3}){2}");
    }

    /**
     * Range checks use the raw doubles, and flooring comes after: -0.5 becomes -1 and 12.9 becomes
     * 12.
     */
    private static Coords of(String x, String y, String z, String name) {
        double dx = Double.parseDouble(x), dz = Double.parseDouble(z);
        if (Math.abs(dx) > BORDER || Math.abs(dz) > BORDER) return null;
        Integer iy = null;
        if (y != null) {
            double dy = Double.parseDouble(y);
            if (dy < MIN_Y || dy > MAX_Y) return null;
            iy = (int) Math.floor(dy);
        }
        return new Coords((int) Math.floor(dx), iy, (int) Math.floor(dz), name);
    }

    /** The exact help text for "Share position". */
    public static String share(int x, int y, int z) {
        // share(10, 64, -3) gives "x: 10, y: 64, z: -3", which find reads back through LABELLED.
        return String.format(Locale.ROOT, "x: %d, y: %d, z: %d", x, y, z);
    }

    /** The internal click value of a stored coordinate. */
    public static String link(Coords c) {
        // Coords(10, null, -3, "Base") becomes "allavel:waypoint:10,~,-3,Base".
        return LINK_PREFIX + c.x + "," + (c.y == null ? "~" : String.valueOf(c.y))
                + "," + c.z + (c.name == null ? "" : "," + c.name);
    }

    /** Reads back a link created by {@link #link}; never any other value. */
    public static Coords parseLink(String value) {
        if (value == null || !value.startsWith(LINK_PREFIX)) return null;
        // The limit of 4 keeps commas inside the name: "1,2,3,a,b" gives the name "a,b".
        String[] parts = value.substring(LINK_PREFIX.length()).split(",", 4);
        if (parts.length < 3) return null;
        try {
            String name = parts.length == 4 ? SafeText.clean(parts[3], 32) : null;
            return of(parts[0], "~".equals(parts[1]) ? null : parts[1], parts[2],
                      name == null || name.isEmpty() ? null : name);
        } catch (NumberFormatException bad) {
            return null;
        }
    }
}
