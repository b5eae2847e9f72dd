package net.torriria.fabric.api.client.event.lifecycle.v1;

import net.minecraft.class_1600;
import net.torriria.fabric.api.event.Event;

public final class ClientLifecycleEvents {

	/**
	 * Fired when the client begins to shut down, before the game is torn down (MinecraftClientMixin).
	 */
	public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(callbacks -> client -> {
		for (ClientStopping callback : callbacks) {
			callback.onClientStopping(client);
		}
	});

	private ClientLifecycleEvents() {
	}

	@FunctionalInterface
	public interface ClientStopping {
		void onClientStopping(class_1600 client);
	}
}
