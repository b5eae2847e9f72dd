// Stand-in for the game's button widget (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_356 {
    public int field_1051;
    public int field_1052;
    public int width;
    public boolean field_1056 = true;

    public int method_6688() {
        return width;
    }
}
