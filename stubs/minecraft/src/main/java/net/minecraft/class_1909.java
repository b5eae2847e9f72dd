// Stand-in for the game's sound manager (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Plays nothing aloud: a played instance gets its sound picked and counts as playing until stopped. */
public class class_1909 {
    /** Handed out for events without sounds. */
    public static final class_621 field_8212 = new class_621(new class_1653("meta:missing_sound"));

    public class_1913 field_8216 = new class_1913();
    public class_622 field_8217 = new class_622();
    /** Every instance asked to play, in order. */
    public final List<class_1900> played = new ArrayList<>();

    public class_1908 method_7119(class_1653 id) {
        return field_8216.get(id);
    }

    /** Unknown events and the missing sound are not played. */
    public void method_7121(class_1900 instance) {
        played.add(instance);
        class_1908 set = field_8216.get(instance.method_7073());
        if (set == null) return;
        class_621 sound = set.method_7116();
        if (sound != field_8212) field_8217.field_8197.put(instance, sound);
    }

    public boolean method_7130(class_1900 instance) {
        return field_8217.field_8197.containsKey(instance);
    }

    public void stop(class_1900 instance) {
        field_8217.field_8197.remove(instance);
    }
}
