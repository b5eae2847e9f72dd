/*
 * Three server lifecycle events, each an Event whose invoker passes the MinecraftServer to every
 * registered callback in registration order. MinecraftServerMixin, named in ApiExample's canceller
 * list, is where they would be fired. A callback that throws stops the remaining callbacks for
 * that firing.
 */
package net.torriria.fabric.api.event.lifecycle.v1;

import net.minecraft.server.MinecraftServer;
import net.torriria.fabric.api.event.Event;

public final class ServerLifecycleEvents {

	/**
	 * Callbacks registered after this event has fired are not called back for that firing; they
	 * only see later ones.
	 */
	public static final Event<ServerStarting> SERVER_STARTING = new Event<>(callbacks -> server -> {
		for (ServerStarting callback : callbacks) {
			callback.onServerStarting(server);
		}
	});

	public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(callbacks -> server -> {
		for (ServerStopping callback : callbacks) {
			callback.onServerStopping(server);
		}
	});

	public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(callbacks -> server -> {
		for (ServerStopped callback : callbacks) {
			callback.onServerStopped(server);
		}
	});

	private ServerLifecycleEvents() {
	}

	@FunctionalInterface
	public interface ServerStarting {
		void onServerStarting(MinecraftServer server);
	}

	@FunctionalInterface
	public interface ServerStopping {
		void onServerStopping(MinecraftServer server);
	}

	@FunctionalInterface
	public interface ServerStopped {
		void onServerStopped(MinecraftServer server);
	}
}
