// Stand-in for the game's entity (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_864 {
    /** Position now, at the previous tick, and as last rendered. */
    public double field_3252, field_3253, field_3254;
    public double field_3249, field_3250, field_3251;
    public double field_3211, field_3212, field_3213;
    /** Yaw and pitch now and at the previous tick. */
    public float field_3258, field_3193;
    public float field_3194, field_3195;
    /** The entity this one rides, or null. */
    public class_864 field_3247;
    public float eyeHeight;
    public boolean removed;
    public boolean invisible;
    public boolean sneaking;
    public boolean sprinting;
    /** Distance within which the entity is drawn. */
    public double renderDistance = 64.0;

    /** Alive (not removed). */
    public boolean method_2476() {
        return !removed;
    }

    /** Whether the entity is drawn at this squared distance. */
    public boolean method_2486(double squaredDistance) {
        return squaredDistance < renderDistance * renderDistance;
    }

    public float method_2544() {
        return eyeHeight;
    }

    public double method_2548(class_864 other) {
        double dx = field_3252 - other.field_3252;
        double dy = field_3253 - other.field_3253;
        double dz = field_3254 - other.field_3254;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean method_5383(class_988 player) {
        return invisible;
    }

    public boolean method_2513() {
        return sneaking;
    }

    public boolean method_2514() {
        return sprinting;
    }

    /** Eye position, interpolated from the previous tick by tickDelta. */
    public class_236 method_10958(float tickDelta) {
        return new class_236(field_3249 + (field_3252 - field_3249) * tickDelta,
                field_3250 + (field_3253 - field_3250) * tickDelta + method_2544(),
                field_3251 + (field_3254 - field_3251) * tickDelta);
    }
}
