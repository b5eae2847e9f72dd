package com.allavel.client.mixin;

import com.allavel.client.Hooks;

import net.minecraft.class_1600;
import net.minecraft.class_864;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Freelook core: the player's mouse turn is offered to the freelook hook,
 * which cancels the body turn when it consumes the movement.
 */
@Mixin(class_864.class)
abstract class EntityTurnMixin {

	@Inject(method = "method_2534", at = @At("HEAD"), cancellable = true)
	private void allavel$turn(float yaw, float pitch, CallbackInfo ci) {
		// Only the client player's turns are offered; other entities turn normally.
		if ((Object) this == class_1600.method_2965().field_10310
			&& Hooks.freelookTurn((double) yaw * 0.15,
				(double) -pitch * 0.15)) {
			ci.cancel();
		}
	}
}
