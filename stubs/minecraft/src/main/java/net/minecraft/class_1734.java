// Stand-in for the game's item list (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

/** The items the client looks at, registered under their ids. */
public class class_1734 {
    /** Raw fish. */
    public static class_1069 field_7017 = register("fish", new class_1732());
    /** Cake. */
    public static class_1069 field_7022 = register("cake", maxCount(1, new class_1069()));
    /** Golden apple. */
    public static class_1069 field_7042 = register("golden_apple", alwaysEdible(new class_1065(4, 1.2f)));
    /** Raw chicken. */
    public static class_1069 field_7062 = register("chicken", new class_1065(2, 0.3f));
    /** Rotten flesh. */
    public static class_1069 field_7086 = register("rotten_flesh", new class_1065(4, 0.1f));
    /** Poisonous potato. */
    public static class_1069 field_7088 = register("poisonous_potato", new class_1065(2, 0.3f));
    /** Spider eye. */
    public static class_1069 field_7096 = register("spider_eye", new class_1065(2, 0.8f));
    /** Ender pearl. */
    public static class_1069 field_7089 = register("ender_pearl", maxCount(16, new class_1069()));
    /** Arrow. */
    public static class_1069 field_7126 = register("arrow", new class_1069());
    public static class_1428 field_7072 = register("enchanted_book", new class_1428());

    private static class_1069 maxCount(int max, class_1069 item) {
        item.maxCount = max;
        return item;
    }

    private static class_1065 alwaysEdible(class_1065 food) {
        food.field_4201 = true;
        return food;
    }

    private static <T extends class_1069> T register(String name, T item) {
        item.translationKey = "item." + name;
        class_1069.field_6973.put(new class_1653(name), item);
        return item;
    }
}
