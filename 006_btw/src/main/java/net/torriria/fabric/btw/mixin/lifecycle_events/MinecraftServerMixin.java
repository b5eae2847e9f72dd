/*
 * Raises server lifecycle, tick and world events from MinecraftServer. Within run, SERVER_STARTING
 * fires before the call to method_3011, END_SERVER_TICK before each Thread.sleep call and
 * SERVER_STOPPING before each write to field_3869. SERVER_STOPPED fires at the end of method_3034,
 * and world UNLOAD fires once per world at the start of method_3001.
 */
package net.torriria.fabric.btw.mixin.lifecycle_events;

import net.torriria.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.torriria.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.torriria.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.class_795;
import net.minecraft.server.MinecraftServer;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class MinecraftServerMixin {
	/**
	 * This is the server's world array, shadowed so the unload hook can walk it.
	 */
	@Shadow
	public class_795[] field_3850;

	/**
	 * remap is false because Thread.sleep is a JDK method, not a mapped game member. If run calls
	 * sleep at more than one place, the tick event fires at each of them.
	 */
	@Inject(at = @At(value = "INVOKE", target = "Ljava/lang/Thread;sleep(JI)V", remap = false), method = "run")
	public void api$endServerTick(CallbackInfo ci) {
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick((MinecraftServer) (Object) this);
	}

	/**
	 * This matches every PUTFIELD of field_3869 inside run, whatever value is stored.
	 */
	@Inject(at = @At(value = "FIELD", target = "Lnet/minecraft/server/MinecraftServer;field_3869:Z", opcode = Opcodes.PUTFIELD), method = "run")
	public void api$beforeServerShutdown(CallbackInfo ci) {
		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping((MinecraftServer) (Object) this);
	}

	@Inject(at = @At(value = "TAIL"), method = "method_3034")
	public void api$afterServerShutDown(CallbackInfo ci) {
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped((MinecraftServer) (Object) this);
	}

	@Inject(at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;method_3011()Z"), method = "run")
	public void api$beforeServerStart(CallbackInfo ci) {
		ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting((MinecraftServer) (Object) this);
	}

	/**
	 * Running at HEAD means listeners are called before method_3001 does any of its own work. The
	 * silent flag is not consulted.
	 */
	@Inject(at = @At(value = "HEAD"), method = "method_3001")
	public void api$serverWorldUnload(boolean silent, CallbackInfo ci) {
		for (class_795 world : field_3850) {
			ServerWorldEvents.UNLOAD.invoker().onWorldUnload((MinecraftServer) (Object) this, world);
		}
	}

}
