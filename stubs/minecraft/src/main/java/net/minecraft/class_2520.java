// Stand-in for the game's vertex format list (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_2520 {
    /** Position and colour. */
    public static final VertexFormat field_11207 = new VertexFormat();
}
