/*
 * One combat event: its invoker passes the killer and the killed living entity, in that order, to
 * every registered callback in registration order. A throwing callback stops the rest.
 */
package net.torriria.fabric.api.entity.event.v1;

import net.minecraft.class_1699;
import net.minecraft.class_864;
import net.torriria.fabric.api.event.Event;

public final class ServerEntityCombatEvents {

	/**
	 * Fired after an entity killed a living entity; the killer comes first.
	 */
	public static final Event<AfterKilledOtherEntity> AFTER_KILLED_OTHER_ENTITY = new Event<>(callbacks -> (entity, killedEntity) -> {
		for (AfterKilledOtherEntity callback : callbacks) {
			callback.afterKilledOtherEntity(entity, killedEntity);
		}
	});

	private ServerEntityCombatEvents() {
	}

	@FunctionalInterface
	public interface AfterKilledOtherEntity {
		void afterKilledOtherEntity(class_864 entity, class_1699 killedEntity);
	}
}
