// Stand-in for the game's hopper screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1479 extends class_409 {
    public class_1479(class_1002 handler) {
        super(handler);
    }
}
