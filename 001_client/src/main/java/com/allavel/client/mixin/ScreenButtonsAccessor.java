/*
 * Generates a getter returning the screen's field_1232 list of class_356; callers get the field's
 * list object itself, not a copy.
 */
package com.allavel.client.mixin;

import java.util.List;

import net.minecraft.class_356;
import net.minecraft.class_388;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to a screen's button list. */
@Mixin(class_388.class)
public interface ScreenButtonsAccessor {

    @Accessor("field_1232")
    List<class_356> allavel$buttons();
}
