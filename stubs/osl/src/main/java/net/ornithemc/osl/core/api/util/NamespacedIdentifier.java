// Stand-in for Ornithe Standard Libraries' namespaced identifier, for building and running here.
package net.ornithemc.osl.core.api.util;

/**
 * A "namespace:identifier" pair; equal when both parts are equal.
 */
public record NamespacedIdentifier(String namespace, String identifier) {

	@Override
	public String toString() {
		return namespace + ":" + identifier;
	}
}
