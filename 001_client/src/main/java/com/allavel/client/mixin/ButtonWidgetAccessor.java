package com.allavel.client.mixin;

import net.minecraft.class_356;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only view of {@link class_356}'s private height. */
@Mixin(class_356.class)
public interface ButtonWidgetAccessor {

	/**
	 * Getter only, so the height cannot be changed through this accessor.
	 */
	@Accessor("field_1050")
	int allavel$height();
}
