// Stand-in for the game's block view (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public interface class_1158 {
    class_2232 method_8580(class_2552 pos);
}
