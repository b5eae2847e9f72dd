package net.torriria.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_1600;
import net.minecraft.class_1845;

public final class ClientPlayNetworking {

	private static final Map<String, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

	private ClientPlayNetworking() {
	}

	/**
	 * Registers the handler for custom payload packets on the channel, for every connection. A
	 * channel keeps its first handler: returns false if one was already registered.
	 */
	public static boolean registerGlobalReceiver(String channel, PlayChannelHandler handler) {
		return RECEIVERS.putIfAbsent(channel, handler) == null;
	}

	/**
	 * Hands a custom payload packet that arrived on the network thread to its channel's handler.
	 * Returns false, leaving the packet to the game, when no handler is registered for the channel.
	 */
	public static boolean receive(class_1600 client, class_1845 handler, String channel, ByteBuf buf) {
		PlayChannelHandler receiver = RECEIVERS.get(channel);
		if (receiver == null) {
			return false;
		}
		receiver.receive(client, handler, buf, handler);
		return true;
	}

	@FunctionalInterface
	public interface PlayChannelHandler {
		/**
		 * Runs on the network thread; work on the game goes through client.method_6635. The sender is
		 * the connection's handler, through which replies are sent.
		 */
		void receive(class_1600 client, class_1845 handler, ByteBuf buf, class_1845 sender);
	}
}
