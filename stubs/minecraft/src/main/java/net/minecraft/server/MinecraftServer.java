// Stand-in for the game's server (Minecraft 1.8.9), for building and running the client here.
package net.minecraft.server;

import net.minecraft.class_795;

/** The running server is the last one constructed. */
public class MinecraftServer {
    private static MinecraftServer instance;

    /** The worlds: overworld, nether, end. */
    public class_795[] field_3850 = new class_795[3];

    public MinecraftServer() {
        instance = this;
    }

    public static MinecraftServer method_2970() {
        return instance;
    }

    /** The world of a dimension: -1 the nether, 1 the end, anything else the overworld. */
    public class_795 method_2991(int dimension) {
        return field_3850[dimension == -1 ? 1 : dimension == 1 ? 2 : 0];
    }
}
