// Stand-in for the game's chest (generic container) screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_413 extends class_409 {
    /** The container's own inventory. */
    public class_849 field_1373;

    public class_413(class_1002 handler, class_849 inventory) {
        super(handler);
        this.field_1373 = inventory;
    }
}
