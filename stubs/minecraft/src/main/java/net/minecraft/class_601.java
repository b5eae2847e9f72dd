// Stand-in for the game's integrated (singleplayer) server (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class class_601 extends net.minecraft.server.MinecraftServer {
    /** The world's folder name and its display name. */
    public String folderName;
    public String levelName;
    public class_743 playerManager = new class_743();
    /** Opened to LAN, and with which settings. */
    public boolean published;
    public class_1157.class_1158 lanGameMode;
    public boolean lanCheats;

    public class_601(String folderName, String levelName) {
        this.folderName = folderName;
        this.levelName = levelName;
    }

    public String method_2028() {
        return folderName;
    }

    public String method_3006() {
        return levelName;
    }

    public class_743 method_3004() {
        return playerManager;
    }

    public boolean method_3002() {
        return published;
    }

    /** Opens the world to LAN on a free port; returns the port as text, or null when none is free. */
    public String method_3000(class_1157.class_1158 gameMode, boolean allowCheats) {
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

    /** Runs the task for the server thread; there is none here, so it runs at once. */
    public Future<Object> method_10815(Runnable task) {
        FutureTask<Object> future = new FutureTask<>(task, null);
        future.run();
        return future;
    }
}
