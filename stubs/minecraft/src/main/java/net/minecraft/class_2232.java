// Stand-in for the game's block state (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_2232 {
    public final class_197 block;

    public class_2232(class_197 block) {
        this.block = block;
    }

    public class_197 method_9028() {
        return block;
    }
}
