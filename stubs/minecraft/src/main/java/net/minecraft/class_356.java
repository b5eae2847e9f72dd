// Stand-in for the game's button widget (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_356 {
    public int field_1051;
    public int field_1052;
    public int width;
    public int field_1050;
    public boolean field_1056 = true;

    public class_356(int x, int y, int width, int height) {
        this.field_1051 = x;
        this.field_1052 = y;
        this.width = width;
        this.field_1050 = height;
    }

    public int method_6688() {
        return width;
    }
}
