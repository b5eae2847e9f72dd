package com.allavel.client.mixin;

import java.util.List;

import net.minecraft.class_1908;
import net.minecraft.class_1914;
import net.minecraft.class_621;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The weighted variant list of a sound set. */
@Mixin(class_1908.class)
public interface WeightedSoundSetAccessor {
    /**
     * The list returned is the set's own field, so mutating it changes the set.
     */
    @Accessor("field_8206") List<class_1914<class_621>> allavel$sounds();
}
