// Stand-in for the game's item (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1069 {
    /** Item ids; a caller registers items with {@link class_1943#put}. */
    public static class_1943<class_1653, class_1069> field_6973 = new class_1943<>();

    /** The translation key without its ".name" suffix, e.g. "item.arrow". */
    public String translationKey = "item.null";
    public class_1041 group;
    public int maxCount = 64;
    public int maxDamage;
    public boolean hasSubtypes;

    public class_1041 method_3398() {
        return group;
    }
}
