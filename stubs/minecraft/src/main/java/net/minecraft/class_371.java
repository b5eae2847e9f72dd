// Stand-in for the game's in-game HUD (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_371 {
    /** The HUD icon sheet. */
    public static final class_1653 field_6292 = new class_1653("textures/gui/icons.png");

    public class_357 chatHud = new class_357();

    public class_357 method_983() {
        return chatHud;
    }
}
