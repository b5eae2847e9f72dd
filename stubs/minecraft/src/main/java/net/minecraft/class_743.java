// Stand-in for the game's server player list (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_743 {
    public List<class_798> players = new ArrayList<>();
    /** How often the player data was saved. */
    public int saves;

    /** The player with this id, or null. */
    public class_798 method_10779(UUID id) {
        for (class_798 player : players) {
            if (player.method_6099().equals(id)) return player;
        }
        return null;
    }

    /** Saves every player's data (counted here). */
    public void method_2011() {
        saves++;
    }
}
