// Stand-in for the game's enchantment (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1127 {
    /** Enchantments by numeric id; a new enchantment registers itself here. */
    public static final class_1127[] BY_ID = new class_1127[256];

    public String translationKey;
    public int maxLevel;

    public class_1127(int id, String translationKey, int maxLevel) {
        this.translationKey = translationKey;
        this.maxLevel = maxLevel;
        BY_ID[id] = this;
    }

    public static class_1127 method_8448(int id) {
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
    }

    public int method_3512() {
        return maxLevel;
    }

    /** The translated name followed by the translated level, e.g. "Sharpness II". */
    public String method_3516(int level) {
        return class_1664.method_5934(translationKey) + " " + class_1664.method_5934("enchantment.level." + level);
    }
}
