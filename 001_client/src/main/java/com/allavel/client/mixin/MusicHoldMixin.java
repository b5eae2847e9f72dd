/*
 * A cancellable head injection: each call checks Hooks.holdMusic, and true skips the whole method
 * body for that call, so vanilla ticking resumes as soon as the hook returns false.
 */
package com.allavel.client.mixin;

import com.allavel.client.Hooks;

import net.minecraft.class_1904;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the music tracker's tick while {@link Hooks#holdMusic} asks for it. */
@Mixin(class_1904.class)
abstract class MusicHoldMixin {

    @Inject(method = "method_2053", at = @At("HEAD"), cancellable = true)
    private void allavel$hold(CallbackInfo ci) {
        if (Hooks.holdMusic()) ci.cancel();
    }
}
