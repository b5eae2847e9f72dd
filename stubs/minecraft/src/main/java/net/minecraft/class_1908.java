// Stand-in for the game's sound set (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A sound event's entries; it can itself be an entry of another set. */
public class class_1908 implements class_1914<class_621> {
    private static final Random RANDOM = new Random();

    public final class_1653 id;
    public List<class_1914<class_621>> field_8206 = new ArrayList<>();

    public class_1908(class_1653 id) {
        this.id = id;
    }

    /** One entry's sound, every entry equally likely; the missing sound when there are none. */
    public class_621 method_7116() {
        if (field_8206.isEmpty()) return class_1909.field_8212;
        return field_8206.get(RANDOM.nextInt(field_8206.size())).method_7137();
    }

    @Override
    public class_621 method_7137() {
        return method_7116();
    }
}
