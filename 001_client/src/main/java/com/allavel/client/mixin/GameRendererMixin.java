package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.allavel.client.platform.LegacyView;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_524;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Game renderer hooks: fov, view capture, mouse sensitivity and gamma.
 */
@Mixin(class_524.class)
abstract class GameRendererMixin {

	/** Passes the fov through the hook when the fov setting is in use. */
	@Inject(method = "method_1327", at = @At("RETURN"), cancellable = true)
	private void allavel$zoom(float tickDelta, boolean changingFov,
		CallbackInfoReturnable<Float> cir) {
		// When changingFov is false, the vanilla fov is returned as computed.
		if (changingFov) {
			// The hook's double result is narrowed to float.
			cir.setReturnValue((float) Hooks.fov(cir.getReturnValueF()));
		}
	}

	/** Captures the view at the end of world rendering. */
	@Inject(method = "method_1325", at = @At("TAIL"))
	private void allavel$captureView(float tickDelta, int anaglyphFilter,
		CallbackInfo ci) {
		// TAIL, so the capture happens after the rest of method_1325 has run.
		LegacyView.capture(tickDelta);
	}

	/** Mouse sensitivity, at both of its readers. */
	@ModifyExpressionValue(
		method = {"method_9775", "method_1321"},
		at = @At(value = "FIELD",
			target = "Lnet/minecraft/class_347;field_972:F"))
	private float allavel$sensitivity(float original) {
		// Only the value read is changed; the stored option field keeps what the player set.
		return (float) Hooks.sensitivity(original);
	}

	/** Effective gamma. */
	@ModifyExpressionValue(
		method = "method_4302",
		at = @At(value = "FIELD",
			target = "Lnet/minecraft/class_347;field_959:F"))
	private float allavel$gamma(float original) {
		// Only the value read is changed; the stored gamma field is left as is.
		return (float) Hooks.gamma(original);
	}
}
