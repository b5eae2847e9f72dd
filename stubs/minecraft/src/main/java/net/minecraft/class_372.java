// Stand-in for the game's GUI drawing helper (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_372 {
    /** Draws a scaled texture region; nothing is drawn here. */
    public static void method_6675(int x, int y, float u, float v, int regionWidth, int regionHeight,
                                   int width, int height, float textureWidth, float textureHeight) {
    }
}
