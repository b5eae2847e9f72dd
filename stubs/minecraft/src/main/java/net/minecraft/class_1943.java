// Stand-in for the game's id registry (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1943<K, V> {
    public final Map<V, K> ids = new HashMap<>();

    public void put(K id, V value) {
        ids.put(value, id);
    }

    /** The id a value was registered under, or null. */
    public K method_10555(V value) {
        return ids.get(value);
    }
}
