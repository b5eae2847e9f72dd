package com.allavel.client.mixin;

import java.util.Set;

import net.minecraft.class_1026;
import net.minecraft.class_409;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the handled screen's geometry (container origin and background
 * size), drag state and focused slot, and sets its drag and
 * cancel-next-release flags.
 */
@Mixin(class_409.class)
public interface HandledScreenAccessor {

	/**
	 * Origin of the container background in screen coordinates.
	 */
	@Accessor("field_1350")
	int allavel$x();

	@Accessor("field_1351")
	int allavel$y();

	@Accessor("field_1347")
	int allavel$backgroundWidth();

	@Accessor("field_1348")
	int allavel$backgroundHeight();

	/**
	 * Setters write the private fields directly; no vanilla logic runs with them.
	 */
	@Accessor("field_5725")
	void allavel$setCursorDragging(boolean value);

	/**
	 * Returns the field's set itself, so changes made through it affect the drag.
	 */
	@Accessor("field_5724")
	Set<class_1026> allavel$cursorDragSlots();

	@Accessor("field_5717")
	void allavel$setCancelNextRelease(boolean value);

	@Accessor("field_5095")
	class_1026 allavel$focusedSlot();
}
