/*
 * Runs at the start of a container close on class_518 and passes the current client's field_3816
 * to Hooks.beforeContainerClose, which can cancel the whole close.
 */
package com.allavel.client.mixin;

import com.allavel.client.Hooks;

import net.minecraft.class_1600;
import net.minecraft.class_518;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Offers a container close to {@link Hooks} first, which may cancel it. */
@Mixin(class_518.class)
abstract class ContainerCloseMixin {

	@Inject(method = "method_3208", at = @At("HEAD"), cancellable = true)
	private void allavel$beforeClose(CallbackInfo ci) {
		// A true result cancels at HEAD, so none of the original close code runs.
		if (Hooks.beforeContainerClose(class_1600.method_2965().field_3816)) {
			ci.cancel();
		}
	}
}
