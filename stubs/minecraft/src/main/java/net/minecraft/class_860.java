// Stand-in for the game's status effect type (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_860 {
    /** Effect types by id. */
    public static final class_860[] field_3164 = new class_860[32];
    /** Regeneration. */
    public static final class_860 field_3175 = new class_860(10, "potion.regeneration", 7);

    public int id;
    public String translationKey;
    /** Index on the effect icon sheet, -1 for none. */
    public int iconIndex;

    public class_860(int id, String translationKey, int iconIndex) {
        this.id = id;
        this.translationKey = translationKey;
        this.iconIndex = iconIndex;
        field_3164[id] = this;
    }

    public boolean method_2443() {
        return iconIndex >= 0;
    }

    public int method_2444() {
        return iconIndex;
    }
}
