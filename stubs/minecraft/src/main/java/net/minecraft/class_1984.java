// Stand-in for the game's chat hover event (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1984 {
    /** Nothing here shows hover text, so neither part is kept. */
    public class_1984(class_1985 action, class_1982 value) {
    }

    public enum class_1985 {
        /** Shows a text. */
        field_8488
    }
}
