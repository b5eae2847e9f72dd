/*
 * Chunk load and unload events for the server. Each invoker hands the world and the chunk to every
 * registered callback in registration order. An exception from one callback propagates out of the
 * loop and skips the callbacks after it.
 */
package net.torriria.fabric.api.event.lifecycle.v1;

import net.minecraft.class_1196;
import net.minecraft.class_795;
import net.torriria.fabric.api.event.Event;

public final class ServerChunkEvents {

	public static final Event<Load> CHUNK_LOAD = new Event<>(callbacks -> (world, chunk) -> {
		for (Load callback : callbacks) {
			callback.onChunkLoad(world, chunk);
		}
	});

	public static final Event<Unload> CHUNK_UNLOAD = new Event<>(callbacks -> (world, chunk) -> {
		for (Unload callback : callbacks) {
			callback.onChunkUnload(world, chunk);
		}
	});

	private ServerChunkEvents() {
	}

	@FunctionalInterface
	public interface Load {
		void onChunkLoad(class_795 world, class_1196 chunk);
	}

	@FunctionalInterface
	public interface Unload {
		void onChunkUnload(class_795 world, class_1196 chunk);
	}
}
