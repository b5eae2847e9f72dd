// Stand-in for the game's player inventory (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_987 implements class_849 {
    /** Slots 0-35; 0-8 are the hotbar. */
    public class_1071[] main = new class_1071[36];
    /** Armour, feet first. */
    public class_1071[] field_3965 = new class_1071[4];
    /** Selected hotbar slot. */
    public int selectedSlot;
    /** The stack on the mouse cursor. */
    public class_1071 cursor;
    public class_1982 displayName = new class_1990("container.inventory");

    /** Slot by index: main first, then armour. */
    public class_1071 method_2381(int slot) {
        return slot < main.length ? main[slot] : field_3965[slot - main.length];
    }

    public int method_2388() {
        return main.length + field_3965.length;
    }

    /** The held (selected hotbar) stack. */
    public class_1071 method_3142() {
        return selectedSlot >= 0 && selectedSlot < 9 ? main[selectedSlot] : null;
    }

    public class_1071 method_3150() {
        return cursor;
    }

    @Override
    public class_1982 method_6344() {
        return displayName;
    }
}
