/*
 * Mixin accessor that reads the hunger exhaustion float, field_4083 of class_1001, without
 * changing it.
 */
package com.allavel.client.mixin;

import net.minecraft.class_1001;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the hunger exhaustion value. */
@Mixin(class_1001.class)
public interface HungerManagerAccessor {

	@Accessor("field_4083")
	float allavel$exhaustion();
}
