/*
 * Mixin accessor that exposes the hopper screen's inventory field to code that casts the screen to
 * this interface.
 */
package com.allavel.client.mixin;

import net.minecraft.class_1479;
import net.minecraft.class_849;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the hopper screen's inventory. */
@Mixin(class_1479.class)
public interface HopperScreenAccessor {

	@Accessor("field_5730")
	class_849 allavel$inventory();
}
