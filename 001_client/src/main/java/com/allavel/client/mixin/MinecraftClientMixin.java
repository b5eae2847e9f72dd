package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import net.minecraft.class_1600;
import net.minecraft.class_987;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Mouse-wheel hotbar scroll: the vanilla scroll only runs when
 * {@link Hooks#onScroll} does not take the wheel.
 */
@Mixin(class_1600.class)
abstract class MinecraftClientMixin {

    @WrapWithCondition(method = "method_2954", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_987;method_3134(I)V"))
    private boolean allavel$scroll(class_987 inventory, int amount) {
        // Hooks.onScroll sees every amount first. Returning true skips only the method_3134 call,
        // and the rest of method_2054 still runs.
        return !Hooks.onScroll(amount);
    }
}
