// Stand-in for Ornithe Standard Libraries' keys of the game's registries, for building and running here.
package net.ornithemc.osl.registries.api.registry;

import net.minecraft.unmapped.C_28105876;
import net.ornithemc.osl.core.api.util.NamespacedIdentifier;

public final class RegistryKeys {

	public static final ResourceKey<Registry<C_28105876>> BIOME = ResourceKey.registry(new NamespacedIdentifier("minecraft", "biome"));

	private RegistryKeys() {
	}
}
