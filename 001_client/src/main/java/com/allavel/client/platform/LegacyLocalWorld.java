package com.allavel.client.platform;

import net.minecraft.class_1156;
import net.minecraft.class_1600;
import net.minecraft.class_376;
import net.minecraft.class_472;
import net.minecraft.class_485;
import net.minecraft.class_601;
import net.minecraft.class_624;
import net.minecraft.class_795;

/**
 * LocalWorld over the integrated server: LAN publishing, saving with saving held off, and leaving
 * for another server. The game picks the LAN port itself and cannot close LAN again.
 */
public final class LegacyLocalWorld implements LocalWorld {
	/** The port of our own publish; a world opened from the game's own LAN screen has none known here. */
	private int port;
	/** The server whose saving is held, so the release reaches it even after the world changed. */
	private volatile class_601 held;

	private static class_1600 mc() { return class_1600.method_2965(); }

	/** The integrated server of the loaded singleplayer world, or null. */
	private static class_601 server() {
		return mc().method_2907() ? mc().method_2909() : null;
	}

	@Override
	public String folder() {
		class_601 server = server();
		return server == null ? null : server.method_2028();
	}

	@Override
	public String levelName() {
		class_601 server = server();
		return server == null ? null : server.method_2976();
	}

	@Override
	public boolean published() {
		class_601 server = server();
		return server != null && server.method_1638();
	}

	@Override
	public boolean canUnpublish() {
		return false;
	}

	@Override
	public int publishedPort() {
		return published() ? port : 0;
	}

	/** LAN opens with a game mode here. */
	@Override
	public boolean lanGameMode() {
		return true;
	}

	@Override
	public int publish(int gameMode, boolean allowCheats) {
		class_601 server = server();
		if (server == null) return 0;
		// The game answers with the port as text, or null when LAN could not start.
		String result = server.method_3000(class_1156.class_1157.method_3764(gameMode), allowCheats);
		try {
			port = result == null ? 0 : Integer.parseInt(result);
		} catch (NumberFormatException e) {
			port = 0;
		}
		return port;
	}

	@Override
	public boolean unpublish() {
		return false;
	}

	/** Runs on a worker thread: the save itself runs on the server thread, which this waits for. */
	@Override
	public void saveAndHold() throws Exception {
		class_601 server = server();
		if (server == null) throw new IllegalStateException("no singleplayer world is loaded");
		held = server;
		server.method_6635(() -> {
			server.method_3004().method_2011();
			for (class_795 world : server.field_3850) {
				if (world == null) continue;
				// Saving is let through once for this save, then held off.
				world.field_2822 = false;
				try {
					world.method_8133(true, null);
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				} finally {
					world.field_2822 = true;
				}
			}
		}).get();
	}

	@Override
	public void releaseSaving() {
		class_601 server = held;
		held = null;
		if (server == null) return;
		server.method_6635(() -> {
			for (class_795 world : server.field_3850) {
				if (world != null) world.field_2822 = false;
			}
		});
	}

	/** Leaves the world the way the pause menu does, then connects. */
	@Override
	public void leaveAndConnect(String host, String name) {
		class_1600 mc = mc();
		if (mc.field_3803 != null) {
			mc.field_3803.method_3577();
			mc.method_2929(null);
		}
		mc.method_2928(new class_472(new class_376(new class_624()), mc, new class_485(name, host, false)));
	}
}
