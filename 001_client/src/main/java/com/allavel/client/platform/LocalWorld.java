package com.allavel.client.platform;

/**
 * Control over the locally held world: LAN publishing, saving and leaving.
 */
public interface LocalWorld {
	/** The world folder. */
	String folder();

	/** The world's display name. */
	String levelName();

	/** Whether this world is currently reachable by LAN clients. */
	boolean published();

	/** Whether LAN sharing can be stopped. */
	boolean canUnpublish();

	/** The port the world is published on. */
	int publishedPort();

	boolean lanGameMode();

	/** Publish to LAN with the given game-mode id; the game picks the port, which is returned (0 or below on failure). */
	int publish(int gameMode, boolean allowCheats);

	/** Stop LAN sharing — the reverse of {@link #publish}. */
	boolean unpublish();

	/** Save the held world and hold further saving. */
	void saveAndHold() throws Exception;

	/** Undo {@link #saveAndHold()}'s hold. */
	void releaseSaving();

	/** Leave the world and connect to the given server. */
	void leaveAndConnect(String host, String name);
}
