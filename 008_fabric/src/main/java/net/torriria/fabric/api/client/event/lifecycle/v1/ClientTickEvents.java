/*
 * Two client tick events, each an Event whose invoker calls every registered callback in
 * registration order with the client. MinecraftClientMixin fires START_CLIENT_TICK at the head of
 * the tick method and END_CLIENT_TICK at each of its returns.
 */
package net.torriria.fabric.api.client.event.lifecycle.v1;

import net.minecraft.class_1600;
import net.torriria.fabric.api.event.Event;

/**
 * Fired at the start and at the end of every client tick (MinecraftClientMixin).
 */
public final class ClientTickEvents {

	public static final Event<StartTick> START_CLIENT_TICK = new Event<>(callbacks -> client -> {
		for (StartTick callback : callbacks) {
			callback.onStartTick(client);
		}
	});

	/**
	 * A callback that throws stops the loop, so later callbacks miss that tick.
	 */
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>(callbacks -> client -> {
		for (EndTick callback : callbacks) {
			callback.onEndTick(client);
		}
	});

	private ClientTickEvents() {
	}

	@FunctionalInterface
	public interface StartTick {
		void onStartTick(class_1600 client);
	}

	@FunctionalInterface
	public interface EndTick {
		void onEndTick(class_1600 client);
	}
}
