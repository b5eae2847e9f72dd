// Stand-in for the game's GUI item renderer (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_560 {
    /** Every stack drawn as an icon (drawing itself does nothing). */
    public final List<class_1071> drawn = new ArrayList<>();

    public void method_10249(class_1071 stack, int x, int y) {
        drawn.add(stack);
    }

    /** The count in the slot's corner, drawn with the text renderer when it is not 1. */
    public void method_1549(class_370 textRenderer, class_1071 stack, int x, int y) {
        if (stack == null || stack.field_4376 == 1) return;
        String count = String.valueOf(stack.field_4376);
        textRenderer.method_9417(count, x + 19 - 2 - textRenderer.method_954(count), y + 6 + 3, 0xFFFFFF, true);
    }
}
