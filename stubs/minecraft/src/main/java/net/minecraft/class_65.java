// Stand-in for the game's map colour of a block (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_65 {
    /** No colour (air). */
    public static final class_65 field_150 = new class_65(0);
    /** Water. */
    public static final class_65 field_162 = new class_65(0x4040FF);

    public int field_164;

    public class_65(int color) {
        this.field_164 = color;
    }
}
