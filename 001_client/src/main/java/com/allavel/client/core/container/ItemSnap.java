package com.allavel.client.core.container;

import java.util.Locale;

/**
 * An immutable, loader-free description of one item stack at a moment in time, used by
 * container features in place of live item stack references.
 *
 * <p>Snaps can be built directly, with no Minecraft and no mod loader.
 */
public final class ItemSnap {

    /** The no-section value. */
    public static final int NO_TAB = 1000;

    /** Registry id with no count and no components: {@code minecraft:stone}. */
    public final String type;
    /** Identity used for stack comparison. */
    public final String key;
    /**
     * count is not checked here; withCount is the path that turns non-positive counts into null.
     */
    public final int count;
    public final int max;
    /** Display name - used for alphabetical ordering. */
    public final String name;
    /** Category group for the plain Inventory Sort, eg from {@link #fallbackGroup}. Lower sorts first. */
    public final int category;

    public ItemSnap(String type, String key, int count, int max, String name, int category) {
        this.type = type;
        this.key = key;
        this.count = count;
        // max is at least 1, so code comparing or dividing by max stack never sees zero or a
        // negative.
        this.max = Math.max(1, max);
        // A null name becomes "" so sortName never sees null. type and key are not checked, but
        // sameKey and same dereference key.
        this.name = name == null ? "" : name;
        this.category = category;
    }

    private String sortName;

    /** {@link #name} lowercased once, cached. */
    String sortName() {
        String s = sortName;
        // Computed on first use. name is final, so the cached value never goes stale.
        if (s == null) sortName = s = name.toLowerCase(Locale.ROOT);
        return s;
    }

    public ItemSnap withCount(int newCount) {
        // Zero or less gives null, the empty-slot form that same() treats specially, rather than a
        // zero-count snap.
        if (newCount <= 0) return null;
        return new ItemSnap(type, key, newCount, max, name, category);
    }

    public boolean sameKey(ItemSnap o) {
        return o != null && key.equals(o.key);
    }

    public static boolean same(ItemSnap a, ItemSnap b) {
        // Two nulls compare equal as empty slots; exactly one null does not.
        if (a == null || b == null) return a == b;
        // Count matters here, unlike sameKey.
        return a.key.equals(b.key) && a.count == b.count;
    }

    @Override
    public String toString() {
        return key + "x" + count;
    }

    /**
     * The Inventory Sort group derived from basic item traits: blocks, gear, food,
     * materials, and "misc" for everything else.
     */
    public static int fallbackGroup(boolean block, boolean durable, boolean food, int maxStack) {
        // Check order decides ties: a durable block groups as BLOCKS. A non-food, non-durable item
        // stacking to 16 falls to MISC.
        if (block)   return GROUP_BLOCKS;
        if (durable) return GROUP_EQUIPMENT;
        if (food)    return GROUP_FOOD;
        if (maxStack >= 64) return GROUP_MATERIALS;
        return GROUP_MISC;
    }

    public static final int GROUP_BLOCKS = 0;
    public static final int GROUP_EQUIPMENT = 1;
    public static final int GROUP_FOOD = 2;
    public static final int GROUP_MATERIALS = 3;
    public static final int GROUP_MISC = 4;
}
