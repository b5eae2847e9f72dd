// Stand-in for the game's inventory interface (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public interface class_849 {
    /** Display name. */
    class_1982 method_6344();
}
