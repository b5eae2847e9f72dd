// Stand-in for the game's item id registry (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class ItemRegistry {
    public final Map<class_1069, class_1653> ids = new HashMap<>();

    public void put(class_1653 id, class_1069 item) {
        ids.put(item, id);
    }

    /** The id an item was registered under, or null. */
    public class_1653 method_10555(class_1069 item) {
        return ids.get(item);
    }
}
