// Stand-in for the game's creative item group (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1041 {
    public int index;

    public int method_3315() {
        return index;
    }
}
