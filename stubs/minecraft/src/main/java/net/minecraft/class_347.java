// Stand-in for the game's options (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.input.Keyboard;

public class class_347 {
    public class_327 field_993 = new class_327("key.forward", 17, "key.categories.movement");
    public class_327 field_994 = new class_327("key.left", 30, "key.categories.movement");
    public class_327 field_995 = new class_327("key.back", 31, "key.categories.movement");
    public class_327 field_934 = new class_327("key.right", 32, "key.categories.movement");
    public class_327 field_935 = new class_327("key.jump", 57, "key.categories.movement");
    public class_327 field_939 = new class_327("key.sneak", 42, "key.categories.movement");
    public class_327 field_7657 = new class_327("key.sprint", 29, "key.categories.movement");
    public class_327 field_940 = new class_327("key.attack", -100, "key.categories.gameplay");
    public class_327 field_941 = new class_327("key.use", -99, "key.categories.gameplay");
    public class_327 field_942 = new class_327("key.playerlist", 15, "key.categories.multiplayer");
    public class_327 field_7658 = new class_327("key.screenshot", 60, "key.categories.misc");
    /** Every key binding the options list and save. */
    public class_327[] field_945 = {field_940, field_941, field_993, field_994, field_995, field_934, field_935,
            field_939, field_7657, field_942, field_7658};
    /** HUD hidden. */
    public boolean field_948;
    /** Camera perspective: 0 first person, 1 behind, 2 in front. */
    public int field_949;
    /** Smooth (cinematic) camera. */
    public boolean field_954;
    /** Volume per sound category; a missing category plays at 1. */
    public Map<class_2153, Float> volumes = new HashMap<>();

    public float method_6656(class_2153 category) {
        Float volume = volumes.get(category);
        return volume == null ? 1.0f : volume;
    }

    public void method_6657(class_2153 category, float volume) {
        volumes.put(category, volume);
    }

    /** Saves the options; nothing is written here. */
    public void method_873() {
    }

    /** Display name of a key code; mouse buttons (code - 100 < 0) read "Button n". */
    public static String method_877(int code) {
        return code < 0 ? "Button " + (code + 101) : Keyboard.getKeyName(code);
    }
}
