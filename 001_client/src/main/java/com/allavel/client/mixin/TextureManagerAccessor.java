/*
 * Exposes the texture manager's private map from texture id to loaded texture through a Mixin
 * accessor, so client code can read it.
 */
package com.allavel.client.mixin;

import java.util.Map;

import net.minecraft.class_1532;
import net.minecraft.class_1653;
import net.minecraft.class_319;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Loaded textures by id. */
@Mixin(class_1532.class)
public interface TextureManagerAccessor {
    @Accessor("field_6575") Map<class_1653, class_319> allavel$textures();
}
