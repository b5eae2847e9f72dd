package com.allavel.client.mixin;

import net.minecraft.class_327;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter for the key binding's pressed flag. */
@Mixin(class_327.class)
public interface KeyBindingAccessor {
    /**
     * Writes field_908 directly, without passing through method_839 or its key hooks.
     */
    @Accessor("field_908")
    void allavel$setPressed(boolean value);
}
