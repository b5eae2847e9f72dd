package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.allavel.client.ui.AllavelBadge;

import net.minecraft.class_409;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Container screen mouse hooks: badge clicks and inventory tweaks. */
@Mixin(class_409.class)
abstract class HandledScreenMouseMixin {

	/**
	 * A click handled by the {@link AllavelBadge} is cancelled; otherwise
	 * the press goes to the inventory tweaks.
	 */
	@Inject(method = "method_1026", at = @At("HEAD"), cancellable = true)
	private void allavel$press(int mouseX, int mouseY, int button,
			CallbackInfo ci) {
		// The badge is tried only on screens it applies to; a handled click cancels vanilla and
		// never reaches the tweaks.
		if (AllavelBadge.appliesTo((class_409) (Object) this)
				&& AllavelBadge.click((class_409) (Object) this, mouseX,
					mouseY, button)) {
			ci.cancel();
			return;
		}
		// Tweaks see the press without cancelling it, so vanilla still handles it afterwards.
		Hooks.tweakPress((class_409) (Object) this, mouseX, mouseY, button);
	}

	@Inject(method = "method_4259", at = @At("HEAD"))
	private void allavel$tweakDrag(int mouseX, int mouseY, int button,
		long heldMillis, CallbackInfo ci) {
		// Not cancellable, so the vanilla drag still runs after the tweak.
		Hooks.tweakDrag((class_409) (Object) this, mouseX, mouseY, button);
	}

	@Inject(method = "method_1032", at = @At("HEAD"))
	private void allavel$tweakRelease(int mouseX, int mouseY, int button,
		CallbackInfo ci) {
		// Only the button is passed on a release; the position is not used.
		Hooks.tweakRelease(button);
	}
}
