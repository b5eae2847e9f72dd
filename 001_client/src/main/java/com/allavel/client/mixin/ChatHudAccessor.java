package com.allavel.client.mixin;

import java.util.List;

import net.minecraft.class_326;
import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only view of the chat HUD's message lists: the full history and the
 * visible lines (used to resolve click-copy targets).
 */
@Mixin(class_357.class)
public interface ChatHudAccessor {

	/**
	 * Returns the field's list itself, so changes made through it change the HUD.
	 */
	@Accessor("field_1059")
	List<class_326> allavel$messages();

	/**
	 * The visible lines are what click-copy searches for the clicked part.
	 */
	@Accessor("field_5713")
	List<class_326> allavel$visibleMessages();
}
