/*
 * Rewrites the arguments of two calls inside method_1380. The colour call gets floats split from
 * the packed ARGB value of Hooks.outlineColor. The line width goes through Hooks.outlineWidth
 * along with the default colour.
 */
package com.allavel.client.mixin;

import com.allavel.client.Hooks;

import net.minecraft.class_530;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Block outline colour and line width, both taken from {@link Hooks} with
 * the vanilla ARGB colour 0x66000000 as the default.
 */
@Mixin(class_530.class)
abstract class OutlineMixin {

    @ModifyArgs(method = "method_1380", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_2403;method_9825(FFFF)V"))
    private void allavel$color(Args args) {
        int c = Hooks.outlineColor(0x66000000);
        // When the hook returns the default, the vanilla arguments stay untouched.
        if (c == 0x66000000) return;
        // Each byte is scaled to 0..1, e.g. 0xFF3080C0 gives red 48/255≈0.19, green 128/255≈0.50,
        // blue 192/255≈0.75.
        args.set(0, ((c >> 16) & 0xFF) / 255.0F);
        args.set(1, ((c >> 8) & 0xFF) / 255.0F);
        args.set(2, (c & 0xFF) / 255.0F);
        // Unsigned shift: with the top bit set, >> would give a negative alpha, while >>> gives
        // 255/255 = 1.0.
        args.set(3, (c >>> 24) / 255.0F);
    }

    @ModifyArg(method = "method_1380", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glLineWidth(F)V", remap = false))
    private float allavel$width(float width) {
        int defaultColor = 0x66000000;
        return Hooks.outlineWidth(width, defaultColor);
    }
}
