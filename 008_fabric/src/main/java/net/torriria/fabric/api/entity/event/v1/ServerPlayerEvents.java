package net.torriria.fabric.api.entity.event.v1;

import net.minecraft.class_795;
import net.minecraft.class_798;
import net.torriria.fabric.api.event.Event;

public final class ServerPlayerEvents {

	/**
	 * Fired once a player has been respawned: the old player object, its replacement, the world it
	 * respawned in, and whether it was alive (returning from the End) rather than dead.
	 */
	public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(callbacks -> (oldPlayer, newPlayer, world, alive) -> {
		for (AfterRespawn callback : callbacks) {
			callback.afterRespawn(oldPlayer, newPlayer, world, alive);
		}
	});

	private ServerPlayerEvents() {
	}

	@FunctionalInterface
	public interface AfterRespawn {
		void afterRespawn(class_798 oldPlayer, class_798 newPlayer, class_795 world, boolean alive);
	}
}
