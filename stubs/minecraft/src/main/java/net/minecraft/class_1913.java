// Stand-in for the game's loaded sound sets (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_1913 {
    public final Map<class_1653, class_1908> sets = new LinkedHashMap<>();

    public void put(class_1908 set) {
        sets.put(set.id, set);
    }

    public class_1908 get(class_1653 id) {
        return sets.get(id);
    }

    public Set<class_1653> method_7335() {
        return sets.keySet();
    }
}
