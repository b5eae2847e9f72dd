/*
 * Each call of method_9423 first passes the objective to Hooks.sidebar, and true cancels the
 * vanilla method for that call; the class_389 argument goes unused. InGameHudMixin targets the
 * same class with separate injections.
 */
package com.allavel.client.mixin;

import com.allavel.client.Hooks;

import net.minecraft.class_1467;
import net.minecraft.class_371;
import net.minecraft.class_389;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the vanilla scoreboard sidebar when {@link Hooks#sidebar} handles it. */
@Mixin(class_371.class)
abstract class SidebarMixin {

    @Inject(method = "method_9423", at = @At("HEAD"), cancellable = true)
    private void allavel$sidebar(class_1467 objective, class_389 window, CallbackInfo ci) {
        if (Hooks.sidebar(objective)) ci.cancel();
    }
}
