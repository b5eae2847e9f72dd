package com.allavel.client.core.map;

/**
 * Rechenhilfen für die Weltkarte: Schattierung, Wassertiefe sowie Koordinaten- und
 * Winkelumrechnung. Ganz ohne Minecraft-APIs gehalten.
 */
public final class MapMath {

    private MapMath() {
    }

    public static final int LOW = 180;
    public static final int NORMAL = 220;
    public static final int HIGH = 255;
    /** Höhenwerte bis hierhin markieren Wasser; die Tiefe ist {@code WATER_DEPTH_BASE - Höhe}. */
    public static final int WATER_DEPTH_BASE = -100_000;

    /** Lichtfaktor 0..255 komponentenweise auf eine ARGB-Farbe anwenden; Ergebnis ist opak. */
    public static int brightness(int argb, int factor) {
        // Integer division truncates: component 128 with LOW (180) gives 90. The input alpha is
        // discarded.
        int r = (((argb >> 16) & 0xff) * factor) / 255;
        int g = (((argb >> 8) & 0xff) * factor) / 255;
        int b = (((argb & 0xff)) * factor) / 255;
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Gelände-Schattierung nach dem Höhenunterschied zum nördlichen Nachbarn: höher = heller,
     * tiefer = dunkler, gleich oder unbekannt ({@link Integer#MIN_VALUE}) = neutral.
     */
    public static int shade(int argb, int height, int northHeight) {
        // Integer.MIN_VALUE marks an unknown neighbour, such as the north edge of a chunk without
        // a north row.
        if (northHeight == Integer.MIN_VALUE || height == northHeight) {
            return brightness(argb, NORMAL);
        }
        return brightness(argb, height > northHeight ? HIGH : LOW);
    }

    /**
     * Helligkeit nach Wassertiefe in Blöcken: bis 2 hell, bis 5 normal, sonst dunkel.
     */
    public static int water(int argb, int depth) {
        if (depth <= 2) {
            return brightness(argb, HIGH);
        }
        if (depth <= 5) {
            return brightness(argb, NORMAL);
        }
        return brightness(argb, LOW);
    }

    public static final int CAVE_DEPTH = 48;

    /** Obere Schnitthöhe der Höhlenansicht: Spielerhöhe auf ein Vielfaches von 4 abgerundet, plus 3. */
    public static int caveTop(int playerY) {
        // floorDiv rounds toward negative infinity: playerY 70 gives 71, and playerY -1 gives -1.
        return Math.floorDiv(playerY, 4) * 4 + 3;
    }

    /**
     * Schattiert einen 16×16-Chunk. Farbe 0 bleibt 0; Wasserhöhen gehen über {@link #water}, sonst
     * {@link #shade} mit der Höhe der nördlichen Zeile ({@code northHeights} für z = 0; null = unbekannt).
     */
    public static void shadeChunk(int[] raw, int[] heights, int[] northHeights, int[] shadedOut) {
        // raw, heights and shadedOut are 16×16 row-major (index z * 16 + x) and must hold 256
        // entries. northHeights, when given, holds 16.
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int i = z * 16 + x;
                int argb = raw[i];
                int h = heights[i];
                if (argb == 0) {
                    shadedOut[i] = 0;
                    continue;
                }
                if (h <= WATER_DEPTH_BASE) {
                    // Example: height -100003 is depth 3, which gets NORMAL.
                    shadedOut[i] = water(argb, WATER_DEPTH_BASE - h);
                    continue;
                }
                int nh = z > 0 ? heights[i - 16]
                        : (northHeights != null ? northHeights[x] : Integer.MIN_VALUE);
                if (nh <= WATER_DEPTH_BASE) {
                    nh = Integer.MIN_VALUE; // Wasser als Nachbar zählt nicht als Höhe
                }
                shadedOut[i] = shade(argb, h, nh);
            }
        }
    }

    /**
     * Weltabstand in Blöcken → Kartenpixel; mit {@code rotate} zusätzlich um {@code yaw + 180°} gedreht.
     *
     * @param yaw mc-Blickwinkel (0=Süd, positiv rechts)
     * @return {mapX, mapY}
     */
    public static double[] toMap(double dx, double dz, double pixelsPerBlock, boolean rotate, double yaw) {
        double u = dx * pixelsPerBlock;
        double v = dz * pixelsPerBlock;
        if (!rotate) {
            return new double[] { u, v };
        }
        // At yaw 0 the turn is 180°, so (u, v) becomes (-u, -v). For example, dx = 0, dz = 10 at 2
        // pixels per block maps to (0, -20).
        double a = Math.toRadians(yaw + 180.0);
        double cosA = Math.cos(a);
        double sinA = Math.sin(a);
        return new double[] { u * cosA + v * sinA, -u * sinA + v * cosA };
    }

    /**
     * Zieht einen Punkt außerhalb von {@code radius} auf den Rand zurück.
     *
     * @param round true = Kreis, false = Quadrat
     * @return {mapX, mapY, 1 wenn beschnitten, sonst 0}
     */
    public static double[] clampToEdge(double mapX, double mapY, double radius, boolean round) {
        // Round uses Euclidean length; square uses the larger axis. So (30, 40) with radius 25
        // becomes (15, 20) when round and (18.75, 25) when square.
        double dist = round ? Math.sqrt(mapX * mapX + mapY * mapY) : Math.max(Math.abs(mapX), Math.abs(mapY));
        // dist == 0 here implies a negative radius. The point is returned unchanged instead of
        // dividing by zero.
        if (dist <= radius || dist == 0.0) {
            return new double[] { mapX, mapY, 0.0 };
        }
        double s = radius / dist;
        return new double[] { mapX * s, mapY * s, 1.0 };
    }

    /** Peilung im mc-Yaw-System (0 = Süd/+Z, 90 = West), normiert auf -180..180. */
    public static double bearing(double dx, double dz) {
        return wrapDegrees(Math.toDegrees(Math.atan2(-dx, dz)));
    }

    public static double wrapDegrees(double d) {
        double a = d % 360.0;
        // The result lies in [-180, 180): 180 and 540 both become -180.
        if (a >= 180.0) {
            a -= 360.0;
        }
        if (a < -180.0) {
            a += 360.0;
        }
        return a;
    }

    /**
     * Bildschirmwinkel einer Peilung: mit Drehung relativ zum Yaw, sonst um 180° versetzt.
     */
    public static double screenAngle(double bearing, boolean rotate, double yaw) {
        return wrapDegrees(rotate ? (bearing - yaw) : (bearing + 180.0));
    }
}
