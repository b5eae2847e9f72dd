// Stand-in for the game's creative inventory screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_415 extends class_409 {
    public class_415(class_1002 handler) {
        super(handler);
    }
}
