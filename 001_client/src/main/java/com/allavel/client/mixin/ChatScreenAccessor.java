/*
 * Mixin accessor that exposes the chat screen's input text field to code that casts the screen to
 * this interface.
 */
package com.allavel.client.mixin;

import net.minecraft.class_359;
import net.minecraft.class_367;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the vanilla chat input field. */
@Mixin(class_359.class)
public interface ChatScreenAccessor {

	@Accessor("field_1066")
	class_367 allavel$chatField();
}
