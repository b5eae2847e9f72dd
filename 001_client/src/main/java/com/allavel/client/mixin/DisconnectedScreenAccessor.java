package com.allavel.client.mixin;

import net.minecraft.class_1982;
import net.minecraft.class_475;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the disconnect screen's title key and reason. */
@Mixin(class_475.class)
public interface DisconnectedScreenAccessor {

	/**
	 * Getters only; both fields are returned as the screen holds them.
	 */
	@Accessor("field_1638")
	String allavel$titleKey();

	@Accessor("field_7761")
	class_1982 allavel$reason();
}
