// Stand-in for the game's shared constants (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_901 {
    /** Allowed in chat: printable, not the section sign, not DEL. */
    public static boolean method_2756(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}
