// Stand-in for the game's integrated (singleplayer) server (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_601 extends net.minecraft.server.MinecraftServer {
    /** The world's folder name. */
    public String folderName;
    public class_743 playerManager = new class_743();

    public class_601(String folderName, String levelName) {
        this.folderName = folderName;
        this.levelName = levelName;
    }

    public String method_2028() {
        return folderName;
    }

    public class_743 method_3004() {
        return playerManager;
    }

    public boolean method_1638() {
        return published;
    }
}
