package com.allavel.client.mixin;

import com.allavel.client.Hooks;

import net.minecraft.class_1354;
import net.minecraft.class_2552;
import net.minecraft.class_477;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Block-break event: reports a mined block to {@link Hooks}. */
@Mixin(class_477.class)
abstract class BlockMinedMixin {

	/**
	 * At RETURN the boolean outcome of the break is known, so a false result reports nothing to
	 * Hooks.
	 */
	@Inject(method = "method_9662", at = @At("RETURN"))
	private void allavel$mined(class_2552 pos, class_1354 direction,
		CallbackInfoReturnable<Boolean> cir) {
		// Only count breaks that succeeded.
		if (cir.getReturnValueZ()) {
			Hooks.blockMined();
		}
	}
}
