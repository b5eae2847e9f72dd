// Stand-in for the game's chat click event (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1980 {
    public final String value;

    public class_1980(class_1981 action, String value) {
        this.value = value;
    }

    public String method_7462() {
        return value;
    }

    public enum class_1981 {
        field_8480
    }
}
