// Stand-in for Ornithe Standard Libraries' registry resource key, for building and running here.
package net.ornithemc.osl.registries.api.registry;

import net.ornithemc.osl.core.api.util.NamespacedIdentifier;

/**
 * Names a value (identifier) inside one registry (registry); a registry's own key lives in the root
 * registry.
 */
public record ResourceKey<T>(NamespacedIdentifier registry, NamespacedIdentifier identifier) {

	static final NamespacedIdentifier ROOT = new NamespacedIdentifier("minecraft", "root");

	public static <T> ResourceKey<Registry<T>> registry(NamespacedIdentifier identifier) {
		return new ResourceKey<>(ROOT, identifier);
	}

	public static <T> ResourceKey<T> of(ResourceKey<? extends Registry<T>> registry, NamespacedIdentifier identifier) {
		return new ResourceKey<>(registry.identifier(), identifier);
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registry + " / " + identifier + "]";
	}
}
