// Stand-in for the game's math helper (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_837 {
    /** Rounds up to an int. */
    public static int method_2351(float value) {
        int i = (int) value;
        return value > i ? i + 1 : i;
    }
}
