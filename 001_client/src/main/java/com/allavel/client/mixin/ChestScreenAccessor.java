/*
 * Mixin accessor that exposes the chest screen's inventory field to code that casts the screen to
 * this interface.
 */
package com.allavel.client.mixin;

import net.minecraft.class_413;
import net.minecraft.class_849;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the chest screen's inventory. */
@Mixin(class_413.class)
public interface ChestScreenAccessor {

	@Accessor("field_1373")
	class_849 allavel$inventory();
}
