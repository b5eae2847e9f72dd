/*
 * Deprecated event whose listeners run whenever OSL fires biome registration.
 */
package net.torriria.fabric.api.biome;

import net.ornithemc.osl.core.api.events.Event;

@Deprecated
public class BiomeEvents {

	@Deprecated
	public static final Event<Runnable> REGISTER_BIOMES = Event.runnable();
}
