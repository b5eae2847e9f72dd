package com.allavel.client.platform;

/**
 * An item stack, read into plain values: the stack handle, count, and durability. The live stack
 * stays port-side; sprite rendering goes through {@link Canvas#item}.
 */
public final class ItemView {
    public final Object stack;      // the port's stack instance
    public final int count;
    /** Max durability; {@code <= 0} means the item takes no damage. */
    public final int maxDamage;
    /** Damage taken (0..maxDamage). */
    public final int damage;

    /**
     * Values are stored as given; damage is not clamped to 0..maxDamage here.
     */
    public ItemView(Object stack, int count, int maxDamage, int damage) {
        this.stack = stack;
        this.count = count;
        this.maxDamage = maxDamage;
        this.damage = damage;
    }

    public boolean damageable() {
        // Zero and any negative max both mean the item never takes damage.
        return maxDamage > 0;
    }
}
