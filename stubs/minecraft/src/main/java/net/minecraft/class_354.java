// Stand-in for the game's render tick counter (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_354 {
    /** Partial tick of the current frame. */
    public float field_1038;
}
