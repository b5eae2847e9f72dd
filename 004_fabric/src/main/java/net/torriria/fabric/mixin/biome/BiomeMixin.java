/*
 * Mixes the deprecated BiomeExtension into class C_28105876, so every instance can be treated as
 * one.
 */
package net.torriria.fabric.mixin.biome;

import net.torriria.fabric.api.biome.BiomeExtension;
import net.minecraft.unmapped.C_28105876;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(C_28105876.class)
public abstract class BiomeMixin implements BiomeExtension {
}
