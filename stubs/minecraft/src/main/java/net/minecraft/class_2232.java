// Stand-in for the game's block state (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public interface class_2232 {
    class_197 method_9028();
}
