// Stand-in for the game's sound instance (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public interface class_1900 {
    /** The sound event id. */
    class_1653 method_7073();

    float method_7078();

    float method_7079();

    float method_7080();

    class_1901 method_7081();

    /** How the volume falls off with distance. */
    enum class_1901 {
        /** Not positioned: heard the same everywhere. */
        field_8162,
        LINEAR
    }
}
