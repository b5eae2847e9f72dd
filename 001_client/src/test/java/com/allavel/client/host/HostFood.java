package com.allavel.client.host;

import com.allavel.client.mixin.FoodItemAccessor;

import net.minecraft.class_1065;

/** A food item as the client's accessor mixin would leave it: its always-edible flag is readable. */
public final class HostFood extends class_1065 implements FoodItemAccessor {
    public HostFood(int hunger, float saturationModifier) { super(hunger, saturationModifier); }

    public boolean allavel$alwaysEdible() { return field_4201; }
}
