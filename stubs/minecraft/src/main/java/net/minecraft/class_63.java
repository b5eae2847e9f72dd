// Stand-in for the game's block material (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_63 {
    /** Air. */
    public static final class_63 field_123 = new class_63(false, false);
    /** Water. */
    public static final class_63 field_129 = new class_63(true, false);
    /** Lava. */
    public static final class_63 field_130 = new class_63(true, false);

    public boolean liquid;
    public boolean solid;

    public class_63(boolean liquid, boolean solid) {
        this.liquid = liquid;
        this.solid = solid;
    }

    public boolean method_125() {
        return liquid;
    }

    public boolean method_126() {
        return solid;
    }
}
