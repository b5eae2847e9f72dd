// Stand-in for the game's chat hover event (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1984 {
    public final class_1985 action;
    public final class_1982 value;

    public class_1984(class_1985 action, class_1982 value) {
        this.action = action;
        this.value = value;
    }

    public enum class_1985 {
        /** Shows a text. */
        field_8488
    }
}
