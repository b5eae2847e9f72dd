// Stand-in for the game's client play packet listener (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public interface class_1993 {
    /** The game's own handling of a custom payload; nothing here. */
    default void method_7569(class_2015 packet) {
    }
}
