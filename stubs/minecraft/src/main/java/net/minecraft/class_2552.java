// Stand-in for the game's block position (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_2552 {
    protected int x;
    protected int y;
    protected int z;

    public class_2552(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block an entity stands in. */
    public class_2552(class_864 entity) {
        this((int) Math.floor(entity.field_3252), (int) Math.floor(entity.field_3253), (int) Math.floor(entity.field_3254));
    }

    public int method_10572() {
        return x;
    }

    public int method_10573() {
        return y;
    }

    public int method_10574() {
        return z;
    }

    /** The position one block up. */
    public class_2552 method_10485() {
        return new class_2552(x, y + 1, z);
    }

    /** A position that can be moved, so loops need no new object per block. */
    public static class class_2553 extends class_2552 {
        public class_2553() {
            super(0, 0, 0);
        }

        public class_2553 method_10512(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
