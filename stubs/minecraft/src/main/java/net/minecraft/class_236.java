// Stand-in for the game's 3D vector (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_236 {
    public final double x;
    public final double y;
    public final double z;

    public class_236(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
