// Stand-in for the game's pixel-array texture (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1636 implements class_319 {
    public final int width;
    private final int[] pixels;
    /** How often the pixels were uploaded (uploading draws nothing). */
    public int uploads;

    public class_1636(int width, int height) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    /** The live ARGB pixels, row by row. */
    public int[] method_5818() {
        return pixels;
    }

    public void method_5817() {
        uploads++;
    }
}
