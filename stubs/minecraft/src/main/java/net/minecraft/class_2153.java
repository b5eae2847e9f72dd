// Stand-in for the game's sound category (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public enum class_2153 {
    /** Master volume. */
    field_9092,
    /** Music. */
    field_9093
}
