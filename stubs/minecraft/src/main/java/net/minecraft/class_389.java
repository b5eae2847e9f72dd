// Stand-in for the game's scaled window resolution (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_389 {
    private final int scaledWidth;
    private final int scaledHeight;
    private final int scaleFactor;

    /** Automatic GUI scale: the largest factor that keeps at least 320x240 scaled pixels. */
    public class_389(class_1600 client) {
        int width = client.field_3801;
        int height = client.field_3802;
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        this.scaleFactor = scale;
        this.scaledWidth = (int) Math.ceil(width / (double) scale);
        this.scaledHeight = (int) Math.ceil(height / (double) scale);
    }

    public int method_1045() {
        return scaledWidth;
    }

    public int method_1046() {
        return scaledHeight;
    }

    public int method_1049() {
        return scaleFactor;
    }
}
