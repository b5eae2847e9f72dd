// Stand-in for the game's team base (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public abstract class class_1599 {
    /** The name as the team shows it. */
    public abstract String method_5567(String name);
}
