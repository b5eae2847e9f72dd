// Stand-in for the game's NBT list tag (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_474 {
    public List<class_322> values = new ArrayList<>();

    public int method_1219() {
        return values.size();
    }

    /** The compound at the index, or an empty one out of range. */
    public class_322 method_7352(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : new class_322();
    }
}
