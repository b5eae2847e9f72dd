/*
 * Fires the player respawn event at the end of respawnPlayer, passing the old player, the new
 * player, the world for the target dimension and the alive flag.
 */
package net.torriria.fabric.btw.mixin.entity_events;

import net.torriria.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.class_743;
import net.minecraft.class_798;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_743.class)
public class ServerConfigurationManagerMixin {
	@Inject(method = "respawnPlayer", at = @At("TAIL"))
	private void afterRespawn(class_798 oldPlayer, int dimension, boolean alive, CallbackInfoReturnable<class_798> cir) {
		// Reading cir.getReturnValue() at TAIL yields the new player object. The world is looked
		// up by dimension id on the server returned by MinecraftServer.method_2970.
		ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(oldPlayer, cir.getReturnValue(), MinecraftServer.method_2970().method_2991(dimension), alive);
	}
}
