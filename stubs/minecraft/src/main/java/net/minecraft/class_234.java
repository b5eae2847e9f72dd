// Stand-in for the game's ray hit result (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_234 {
    public class_234.class_235 field_595;

    public class_234(class_234.class_235 type) {
        this.field_595 = type;
    }

    /** Kind of hit. */
    public enum class_235 {
        /** Nothing was hit. */
        field_7608,
        /** A block was hit. */
        BLOCK
    }
}
