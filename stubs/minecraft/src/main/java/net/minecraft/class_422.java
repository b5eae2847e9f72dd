// Stand-in for the game's player inventory screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_422 extends class_409 {
    public class_422(class_1002 handler) {
        super(handler);
    }
}
