package net.torriria.fabric.mixin.client.networking;

import net.minecraft.class_1600;
import net.minecraft.class_1845;
import net.minecraft.class_2015;
import net.torriria.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1845.class)
public abstract class ClientPlayNetworkHandlerMixin {

	/**
	 * At HEAD, on the network thread, before the game hands the packet to the client thread. A
	 * payload that a receiver took is cancelled; any other goes on to the game.
	 */
	@Inject(method = "method_7569", at = @At("HEAD"), cancellable = true)
	private void api$receivePayload(class_2015 packet, CallbackInfo ci) {
		if (api$receive((class_1845) (Object) this, packet)) {
			ci.cancel();
		}
	}

	/**
	 * Hands the packet's channel and data to the channel's receiver; true when one took it.
	 */
	@Unique
	private static boolean api$receive(class_1845 handler, class_2015 packet) {
		return ClientPlayNetworking.receive(class_1600.method_2965(), handler, packet.method_7733(), packet.method_7734());
	}
}
