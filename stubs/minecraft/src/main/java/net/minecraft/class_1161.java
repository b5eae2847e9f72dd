// Stand-in for the game's light type (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public enum class_1161 {
    /** Sky light. */
    field_9219(15),
    /** Block light. */
    field_9220(0);

    /** The value read where nothing is stored. */
    public final int defaultValue;

    class_1161(int defaultValue) {
        this.defaultValue = defaultValue;
    }
}
