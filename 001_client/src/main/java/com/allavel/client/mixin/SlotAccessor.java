package com.allavel.client.mixin;

import net.minecraft.class_1026;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the slot's index in its inventory. */
@Mixin(class_1026.class)
public interface SlotAccessor {
    /**
     * Getter only; field_4150 cannot be written through this accessor.
     */
    @Accessor("field_4150")
    int allavel$invSlot();
}
