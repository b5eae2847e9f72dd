package com.allavel.client.platform;

/**
 * What eating an item gives, read into plain values. Null in its place means the item is not
 * food.
 */
public final class FoodValues {
    public final int nutrition;          // food points restored (half shanks)
    public final float saturation;       // saturation gained, already nutrition * modifier * 2
    public final boolean alwaysEdible;   // edible on a full hunger bar

    public FoodValues(int nutrition, float saturation, boolean alwaysEdible) {
        this.nutrition = nutrition;
        this.saturation = saturation;
        this.alwaysEdible = alwaysEdible;
    }
}
