// Stand-in for the game's positioned sound instance (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

/**
 * Holds no volume or repeat settings, which the game's sound instance also carries.
 */
public class class_1895 implements class_1900 {
    public final class_1653 id;
    public float pitch;
    public float x;
    public float y;
    public float z;
    public class_1901 attenuation;

    public class_1895(class_1653 id, float pitch, float x, float y, float z, class_1901 attenuation) {
        this.id = id;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
        this.attenuation = attenuation;
    }

    /** A user-interface sound: not positioned. */
    public static class_1895 method_7052(class_1653 id, float pitch) {
        return new class_1895(id, pitch, 0, 0, 0, class_1901.field_8162);
    }

    @Override
    public class_1653 method_7073() {
        return id;
    }

    @Override
    public float method_7078() {
        return x;
    }

    @Override
    public float method_7079() {
        return y;
    }

    @Override
    public float method_7080() {
        return z;
    }

    @Override
    public class_1901 method_7081() {
        return attenuation;
    }
}
