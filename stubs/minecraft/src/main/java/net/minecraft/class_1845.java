// Stand-in for the game's client network handler (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_1845 implements class_1993 {
    /** The tab list by player id; a caller fills it. */
    public final Map<UUID, class_2346> playerList = new LinkedHashMap<>();

    public class_2346 method_9655(UUID id) {
        return playerList.get(id);
    }

    public Collection<class_2346> method_9656() {
        return playerList.values();
    }
}
