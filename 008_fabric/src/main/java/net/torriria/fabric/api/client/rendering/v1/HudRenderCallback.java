package net.torriria.fabric.api.client.rendering.v1;

import net.minecraft.class_1600;
import net.torriria.fabric.api.event.Event;

/**
 * Called once the in-game HUD has been drawn, so callbacks draw on top of it (InGameHudMixin).
 */
@FunctionalInterface
public interface HudRenderCallback {

	Event<HudRenderCallback> EVENT = new Event<>(callbacks -> (client, tickDelta) -> {
		for (HudRenderCallback callback : callbacks) {
			callback.onHudRender(client, tickDelta);
		}
	});

	void onHudRender(class_1600 client, float tickDelta);
}
