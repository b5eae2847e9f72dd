// Stand-in for the game's key binding (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    /** Every binding made so far, in creation order. */
    public static final List<class_327> ALL = new ArrayList<>();

    public String translationKey;
    public String category;
    /** Key code; mouse buttons are stored as button - 100. */
    public int code;
    /** Held down. */
    public boolean field_908;
    /** Presses not yet consumed by {@link #method_841()}. */
    public int timesPressed;

    public class_327(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
        ALL.add(this);
    }

    /** Sets the held state of every binding on this code. */
    public static void method_839(int code, boolean pressed) {
        for (class_327 binding : ALL) {
            if (binding.code == code) binding.field_908 = pressed;
        }
    }

    public boolean method_6619() {
        return field_908;
    }

    public int method_6623() {
        return code;
    }

    /** Consumes one press. */
    public boolean method_841() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
