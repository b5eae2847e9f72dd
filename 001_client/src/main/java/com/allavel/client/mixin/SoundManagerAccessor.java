/*
 * Generates getters for two class_1909 fields, field_8216 as class_1913 and field_8217 as
 * class_622; there are no setters.
 */
package com.allavel.client.mixin;

import net.minecraft.class_1909;
import net.minecraft.class_1913;
import net.minecraft.class_622;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1909.class)
public interface SoundManagerAccessor {
    @Accessor("field_8216")
    class_1913 allavel$loadedSounds();

    @Accessor("field_8217")
    class_622 allavel$soundSystem();
}
