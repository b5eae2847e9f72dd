// Stand-in for the game's container screen with a centred title (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_426 extends class_409 {
    public class_849 field_10480;

    public class_426(class_1002 handler, class_849 inventory) {
        super(handler);
        this.field_10480 = inventory;
    }
}
