// Stand-in for the game's item stack (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1071 {
    public class_1069 item;
    public int field_4376;
    /** Damage for damageable items, the data value for the others. */
    public int damage;
    public class_322 nbt;
    /** The stack's enchantments (the "ench" list). */
    public class_474 enchantments;
    /** The enchantments an enchanted book stores ("StoredEnchantments"). */
    public class_474 storedEnchantments;
    /** A name given in an anvil; null for the item's own name. */
    public String customName;

    public class_1071(class_1069 item) {
        this(item, 1, 0);
    }

    public class_1071(class_1069 item, int count, int damage) {
        this.item = item;
        this.field_4376 = count;
        this.damage = damage;
    }

    public class_1069 method_3421() {
        return item;
    }

    public int method_3432() {
        return item.maxCount;
    }

    public boolean method_3436() {
        return item.maxDamage > 0;
    }

    public boolean method_3437() {
        return item.hasSubtypes;
    }

    public int method_3439() {
        return damage;
    }

    public int method_3440() {
        return damage;
    }

    public int method_3441() {
        return item.maxDamage;
    }

    public class_322 method_3446() {
        return nbt;
    }

    public class_474 method_3447() {
        return enchantments;
    }

    public String method_4623() {
        return customName != null ? customName : class_1664.method_5934(item.translationKey + ".name");
    }
}
