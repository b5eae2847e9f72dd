// Stand-in for the game's entity render dispatcher (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_550 {
    /** Camera yaw and pitch used for billboards. */
    public float field_2102;
    public float field_2103;
}
