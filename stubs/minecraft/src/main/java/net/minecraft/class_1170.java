// Stand-in for the game's biome (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1170 {
    /** The biome's display name. */
    public String field_4660;

    public class_1170(String name) {
        this.field_4660 = name;
    }
}
