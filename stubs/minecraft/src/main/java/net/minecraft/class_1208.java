// Stand-in for the game's dimension (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1208 {
    /** -1 the nether, 0 the overworld, 1 the end. */
    public int type;

    public class_1208(int type) {
        this.type = type;
    }

    public int method_9179() {
        return type;
    }
}
