// Stand-in for the game's in-game HUD (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_371 {
    /** The HUD icon sheet. */
    public static final class_1653 field_6292 = new class_1653("textures/gui/icons.png");

    public class_1600 field_1166;
    /** HUD ticks so far. */
    public int field_1168;
    public class_357 chatHud = new class_357();

    public class_371(class_1600 client) {
        this.field_1166 = client;
    }

    public class_357 method_983() {
        return chatHud;
    }
}
