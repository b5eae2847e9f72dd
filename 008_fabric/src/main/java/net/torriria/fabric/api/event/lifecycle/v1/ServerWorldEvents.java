/*
 * World unload event: its invoker passes the server and the world being unloaded to each
 * registered callback in registration order.
 */
package net.torriria.fabric.api.event.lifecycle.v1;

import net.minecraft.class_795;
import net.minecraft.server.MinecraftServer;
import net.torriria.fabric.api.event.Event;

public final class ServerWorldEvents {

	public static final Event<Unload> UNLOAD = new Event<>(callbacks -> (server, world) -> {
		for (Unload callback : callbacks) {
			callback.onWorldUnload(server, world);
		}
	});

	private ServerWorldEvents() {
	}

	@FunctionalInterface
	public interface Unload {
		void onWorldUnload(MinecraftServer server, class_795 world);
	}
}
