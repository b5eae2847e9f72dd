/*
 * Generates a getter for the client's field_3778, returned as class_354; there is no setter.
 */
package com.allavel.client.mixin;

import net.minecraft.class_1600;
import net.minecraft.class_354;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1600.class)
public interface MinecraftClientAccessor {
    @Accessor("field_3778")
    class_354 allavel$ticker();
}
