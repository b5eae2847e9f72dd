// Stand-in for the game's sound set entry (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public interface class_1914<T> {
    /** The entry's sound; a nested set picks one of its own entries. */
    T method_7137();
}
