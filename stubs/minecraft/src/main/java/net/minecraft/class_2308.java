// Stand-in for the game's tab-list overlay (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_2308 {
    public final class_1600 field_10401;

    public class_2308(class_1600 client) {
        this.field_10401 = client;
    }
}
