package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.allavel.client.platform.LegacyKeys;

import net.minecraft.class_327;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards every key and mouse button state change that reaches the key
 * bindings to {@link Hooks}.
 */
@Mixin(class_327.class)
abstract class KeyBindingMixin {

    @Inject(method = "method_839", at = @At("HEAD"))
    private static void allavel$setKeyPressed(int keyCode, boolean pressed, CallbackInfo ci) {
        // Zero is ignored. -100 is button 0 and -99 is button 1. Codes below -100 give a negative
        // button and are dropped.
        if (keyCode < 0) {
            int button = keyCode + 100; // mouse buttons are stored as button - 100
            if (button >= 0) Hooks.onMouseButton(button, pressed);
        } else if (keyCode > 0) {
            String slug = LegacyKeys.name(keyCode);
            // Codes that LegacyKeys cannot name are not forwarded.
            if (!"key.keyboard.unknown".equals(slug)) Hooks.onKey(slug, pressed);
        }
    }
}
