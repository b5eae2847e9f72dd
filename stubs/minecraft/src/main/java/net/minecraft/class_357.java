// Stand-in for the game's chat HUD (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_357 {
    /** All messages, newest first. */
    public List<class_326> field_1059 = new ArrayList<>();
    /** The lines shown, newest first. */
    public List<class_326> field_5713 = new ArrayList<>();
    /** The text part under the mouse, as the host sets it. */
    public class_1982 hovered;

    /** Rebuilds the visible lines from the messages. */
    public void method_4934() {
        field_5713.clear();
        field_5713.addAll(field_1059);
    }

    public class_1982 method_897(int mouseX, int mouseY) {
        return hovered;
    }
}
