/*
 * One end-of-tick event: its invoker calls every registered callback, in registration order, with
 * the server.
 */
package net.torriria.fabric.api.event.lifecycle.v1;

import net.minecraft.server.MinecraftServer;
import net.torriria.fabric.api.event.Event;

public final class ServerTickEvents {

	public static final Event<EndTick> END_SERVER_TICK = new Event<>(callbacks -> server -> {
		for (EndTick callback : callbacks) {
			callback.onEndTick(server);
		}
	});

	private ServerTickEvents() {
	}

	@FunctionalInterface
	public interface EndTick {
		void onEndTick(MinecraftServer server);
	}
}
