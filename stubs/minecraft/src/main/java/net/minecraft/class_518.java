// Stand-in for the game's client player (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_518 extends class_988 {
    /** The open container's handler; the player's own handler when none is open. */
    public class_1002 field_3972;
    public class_1354 facing;

    public class_1354 method_10943() {
        return facing;
    }

    /** Closes the open container: the cursor stack is dropped, the own handler is back and the screen closes. */
    public void method_3208() {
        field_3999.cursor = null;
        field_3972 = playerScreenHandler;
        class_1600 client = class_1600.method_2965();
        if (client != null) client.method_2928(null);
    }
}
