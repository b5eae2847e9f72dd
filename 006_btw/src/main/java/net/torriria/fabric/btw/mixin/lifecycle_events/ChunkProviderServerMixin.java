/*
 * Raises chunk load and unload events from the server chunk provider. Unload fires just before
 * safeSaveChunk hands the chunk to class_1199.method_3952. Load wraps the class_1199.method_3951
 * call in safeLoadChunk, so the event sees the chunk that call produced. Both events receive the
 * provider's shadowed world field.
 */
package net.torriria.fabric.btw.mixin.lifecycle_events;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.torriria.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.class_1150;
import net.minecraft.class_1196;
import net.minecraft.class_1199;
import net.minecraft.class_794;
import net.minecraft.class_795;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_794.class)
public class ChunkProviderServerMixin {
	/**
	 * This is the world this provider serves, read from the target class. It is passed as the
	 * world argument of both events.
	 */
	@Shadow
	private class_795 field_2808;


	/**
	 * The event fires before each such call, ahead of the save itself.
	 */
	@Inject(at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1199;method_3952(Lnet/minecraft/class_1150;Lnet/minecraft/class_1196;)V"), method = "safeSaveChunk")
	public void api$chunkUnload(class_1196 par1Chunk, CallbackInfo ci) {
		ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(field_2808, par1Chunk);
	}

	@WrapOperation(at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1199;method_3951(Lnet/minecraft/class_1150;II)Lnet/minecraft/class_1196;"), method = "safeLoadChunk")
	public class_1196 api$chunkLoad(class_1199 instance, class_1150 world, int chunkX, int chunkZ, Operation<class_1196> original) {
		// The original load runs first so listeners get the loaded chunk. The same object is then
		// returned unchanged to safeLoadChunk.
		class_1196 chunk = original.call(instance, world, chunkX, chunkZ);
		ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(field_2808, chunk);
		return chunk;
	}
}
