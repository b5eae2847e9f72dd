// Stand-in for the game's NBT compound tag (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_322 {
    public Map<String, Object> values = new HashMap<>();

    public short method_823(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).shortValue() : 0;
    }

    /** The tag's contents as text: equal tags read the same. */
    @Override
    public String toString() {
        return values.toString();
    }
}
