// Stand-in for the game's server (Minecraft 1.8.9), for building and running the client here.
package net.minecraft.server;

import java.io.IOException;
import java.net.ServerSocket;

import net.minecraft.class_1156;
import net.minecraft.class_2605;
import net.minecraft.class_795;

/** The running server is the last one constructed. */
public class MinecraftServer implements class_2605 {
    private static MinecraftServer instance;

    /** The worlds: overworld, nether, end. */
    public class_795[] field_3850 = new class_795[3];
    /** The world's display name. */
    public String levelName;
    /** Opened to LAN, and with which settings. */
    public boolean published;
    public class_1156.class_1157 lanGameMode;
    public boolean lanCheats;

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

    public String method_2976() {
        return levelName;
    }

    /** Opens the world to LAN on a free port; returns the port as text, or null when none is free. */
    public String method_3000(class_1156.class_1157 gameMode, boolean allowCheats) {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            return null;
        }
        published = true;
        lanGameMode = gameMode;
        lanCheats = allowCheats;
        return Integer.toString(port);
    }
}
