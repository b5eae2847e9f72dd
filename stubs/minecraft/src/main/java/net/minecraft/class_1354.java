// Stand-in for the game's direction (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public enum class_1354 {
    DOWN("down"), UP("up"), NORTH("north"), SOUTH("south"), WEST("west"), EAST("east");

    private final String name;

    class_1354(String name) {
        this.name = name;
    }

    public String method_10537() {
        return name;
    }
}
