package com.allavel.client.mixin;

import net.minecraft.class_1065;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the food item's always-edible flag. */
@Mixin(class_1065.class)
public interface FoodItemAccessor {
	/**
	 * Getter only; the flag cannot be changed through this accessor.
	 */
	@Accessor("field_4201")
	boolean allavel$alwaysEdible();
}
