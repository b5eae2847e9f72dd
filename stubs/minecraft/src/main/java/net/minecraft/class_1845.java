// Stand-in for the game's client network handler (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_1845 {
    /** The tab list by player id; a caller fills it. */
    public final Map<UUID, class_2346> playerList = new LinkedHashMap<>();

    public class_2346 method_9655(UUID id) {
        return playerList.get(id);
    }

    public Collection<class_2346> method_9656() {
        return playerList.values();
    }

    /** The game's own handling of a custom payload; nothing here. */
    public void method_1185(class_2742 packet) {
    }
}
