/*
 * Lets Hooks change two first-person render values: the -0.3 constant in method_1362, and a
 * uniform scale applied just before method_1354 renders the held item.
 */
package com.allavel.client.mixin;

import com.allavel.client.Hooks;

import net.minecraft.class_2403;
import net.minecraft.class_529;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** First-person overlays: the fire overlay offset and the held-item scale. */
@Mixin(class_529.class)
abstract class HeldItemRendererMixin {

	/**
	 * Each -0.3f literal in method_1362 goes through Hooks.fireOffset, and returning the original
	 * keeps vanilla placement.
	 */
	@ModifyConstant(method = "method_1362", constant = @Constant(floatValue = -0.3f))
	private float allavel$fireOffset(float original) {
		return Hooks.fireOffset(original);
	}

	/** Uniformly scales the held item right before it is rendered. */
	@Inject(method = "method_1354", at = @At(value = "INVOKE",
		target = "Lnet/minecraft/class_529;method_9872(Lnet/minecraft/class_1699;Lnet/minecraft/class_1071;Lnet/minecraft/class_2462$class_2464;)V"))
	private void allavel$scale(float tickDelta, CallbackInfo ci) {
		float s = Hooks.heldItemScale();
		// A scale of exactly 1 skips the call entirely, while 0.5 would halve the item on all
		// three axes.
		if (s != 1.0f) {
			class_2403.method_9800(s, s, s);
		}
	}
}
