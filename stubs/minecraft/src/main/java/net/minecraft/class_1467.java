// Stand-in for the game's scoreboard objective (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1467 {
    public final class_1471 scoreboard;
    public String displayName;

    public class_1467(class_1471 scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.displayName = name;
    }

    public class_1471 method_4845() {
        return scoreboard;
    }

    public String method_4849() {
        return displayName;
    }
}
