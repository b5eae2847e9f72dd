package com.allavel.client.core.waypoint;

/**
 * One waypoint: a named block position in a dimension. Mutable on purpose: the flags are set
 * after construction by whoever creates it. There is no value equality, so removing a waypoint
 * removes exactly the instance given. {@link WaypointStore} owns the JSON form.
 */
public final class Waypoint {
    /** Never null. */
    public String name;
    public int x, y, z;
    /** Dimension id such as "minecraft:overworld"; never null. */
    public String dimension;
    /** 24-bit RGB, no alpha; renderers add their own. */
    public int color;
    public boolean visible = true;
    /** Planted where the player died. */
    public boolean death;
    /** Epoch milliseconds, 0 when unknown. */
    public long created;
    /** The friend who shared it, or null for the player's own. */
    public String sharedBy;

    public Waypoint(String name, int x, int y, int z, String dimension, int color) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dimension = dimension;
        // A stray alpha byte would corrupt the renderers that OR in their own.
        this.color = color & 0xFFFFFF;
    }

    /**
     * Straight-line distance from (px, py, pz) to the point the beam rises from: the centre of
     * the block column at the waypoint's y.
     */
    public double distanceTo(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y - py, dz = z + 0.5 - pz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
