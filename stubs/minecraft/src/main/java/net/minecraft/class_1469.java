// Stand-in for the game's scoreboard score (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1469 {
    public final String playerName;
    public int score;

    public class_1469(String playerName) {
        this.playerName = playerName;
    }

    public int method_4869() {
        return score;
    }

    public String method_4872() {
        return playerName;
    }
}
