// Stand-in for the game's container slot (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1026 {
    /** The inventory the slot belongs to. */
    public class_849 field_4151;
    /** The slot's index in that inventory. */
    public int field_4150;
    /** Position inside the screen's background. */
    public int field_4153;
    public int field_4154;
    /** The stack in the slot; a caller sets it. */
    public class_1071 stack;
    public int maxCount = 64;
    /** False for output slots, which take no items. */
    public boolean acceptsItems = true;
    public boolean canTake = true;

    public class_1026(class_849 inventory, int index, int x, int y) {
        this.field_4151 = inventory;
        this.field_4150 = index;
        this.field_4153 = x;
        this.field_4154 = y;
    }

    public class_1071 method_3299() {
        return stack;
    }

    public boolean method_3301() {
        return stack != null;
    }

    public boolean method_3294(class_1071 stack) {
        return acceptsItems;
    }

    public boolean method_4597(class_988 player) {
        return canTake;
    }

    public int method_3291() {
        return maxCount;
    }

    /** The limit for this stack; the same as the slot's own limit here. */
    public int method_11264(class_1071 stack) {
        return method_3291();
    }
}
