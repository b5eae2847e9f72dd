package com.allavel.client.core.map;

/**
 * Markierung auf der Karte an einer Blockposition.
 */
public final class MapMarker {
    /**
     * Values for kind; the constructor does not check kind against them.
     */
    public static final int PLAYER = 0;
    public static final int HOSTILE = 1;
    public static final int OTHER = 2;
    /** Absolute Blockposition auf der X-Achse. */
    public final double x;
    /** Absolute Blockposition auf der Z-Achse. */
    public final double z;
    public final int kind;
    public final String name;
    /** Kennung der Markierung; nie null. */
    public final String id;

    public MapMarker(double x, double z, int kind, String name, String id) {
        this.x = x;
        this.z = z;
        this.kind = kind;
        // A null name or id becomes an empty string, so readers never see null.
        this.name = name == null ? "" : name;
        this.id = id == null ? "" : id;
    }
}
