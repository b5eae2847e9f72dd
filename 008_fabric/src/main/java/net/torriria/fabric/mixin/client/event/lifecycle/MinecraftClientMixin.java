package net.torriria.fabric.mixin.client.event.lifecycle;

import net.minecraft.class_1600;
import net.torriria.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.torriria.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1600.class)
public abstract class MinecraftClientMixin {

	@Inject(method = "method_2954", at = @At("HEAD"))
	private void api$startClientTick(CallbackInfo ci) {
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick((class_1600) (Object) this);
	}

	/**
	 * RETURN covers every return of the tick, so the end event fires even when the tick leaves early.
	 */
	@Inject(method = "method_2954", at = @At("RETURN"))
	private void api$endClientTick(CallbackInfo ci) {
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick((class_1600) (Object) this);
	}

	/**
	 * At HEAD of the shutdown, while the game's resources still exist.
	 */
	@Inject(method = "method_2947", at = @At("HEAD"))
	private void api$clientStopping(CallbackInfo ci) {
		ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping((class_1600) (Object) this);
	}
}
