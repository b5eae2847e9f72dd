// Stand-in for the game's vertex format list (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_2520 {
    /** Position and colour. */
    public static final class_2522 field_11207 = new class_2522();
}
