package com.allavel.client.mixin;

import java.util.Map;

import net.minecraft.class_1900;
import net.minecraft.class_621;
import net.minecraft.class_622;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the sound system's sources, keyed by the sound instance. */
@Mixin(class_622.class)
public interface SoundSystemAccessor {
    /**
     * The accessor returns the live map, not a copy, so edits reach the sound system.
     */
    @Accessor("field_8197") Map<class_1900, class_621> allavel$sources();
}
