// Stand-in for the game's entity attribute list (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1715 {
    /** Maximum health. */
    public static class_1702 field_6917 = new class_1702() {};
}
