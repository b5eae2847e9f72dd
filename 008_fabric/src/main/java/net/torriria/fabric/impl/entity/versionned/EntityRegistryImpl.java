/*
 * A static facade over one Ornithe Registry of entity classes, kept in REGISTRY under the
 * minecraft:entity_type registry key. Every lookup delegates straight to the registry by class,
 * int id, identifier or resource key. Both register overloads end in the key-based one, so all
 * entries share one path into the registry. The state is the single static REGISTRY, shared by
 * every caller.
 */
package net.torriria.fabric.impl.entity.versionned;

import java.util.Set;

import net.minecraft.unmapped.C_42232651;
import net.ornithemc.osl.core.api.util.NamespacedIdentifier;
import net.ornithemc.osl.registries.api.registry.Registry;
import net.ornithemc.osl.registries.api.registry.ResourceKey;

/**
 * Entity classes in an Ornithe registry: ids are handed out in registration order, and unknown
 * lookups and duplicate registrations are refused by the registry.
 */
public final class EntityRegistryImpl {

	/**
	 * Entry keys must be built on this KEY, as register(identifier, ...) does through
	 * ResourceKey.of(KEY, identifier).
	 */
	public static final ResourceKey<Registry<Class<? extends C_42232651>>> KEY = ResourceKey.registry(new NamespacedIdentifier("minecraft", "entity_type"));
	public static final Registry<Class<? extends C_42232651>> REGISTRY = new Registry<>(KEY);

	private EntityRegistryImpl() {
	}

	public static int getId(Class<? extends C_42232651> entity) {
		return REGISTRY.getId(entity);
	}

	public static NamespacedIdentifier getIdentifier(Class<? extends C_42232651> entity) {
		return REGISTRY.getIdentifier(entity);
	}

	public static ResourceKey<Class<? extends C_42232651>> getKey(Class<? extends C_42232651> entity) {
		return REGISTRY.getKey(entity);
	}

	public static Class<? extends C_42232651> getEntityType(int id) {
		return REGISTRY.get(id);
	}

	public static Class<? extends C_42232651> getEntityType(NamespacedIdentifier identifier) {
		return REGISTRY.get(identifier);
	}

	public static Class<? extends C_42232651> getEntityType(ResourceKey<Class<? extends C_42232651>> key) {
		return REGISTRY.get(key);
	}

	public static Set<NamespacedIdentifier> identifierSet() {
		return REGISTRY.identifierSet();
	}

	public static Set<ResourceKey<Class<? extends C_42232651>>> keySet() {
		return REGISTRY.keySet();
	}

	/**
	 * For example, identifier example:squirrel becomes ResourceKey.of(KEY, example:squirrel)
	 * before registering. Returning the class lets a caller register it and keep it in one
	 * expression.
	 */
	public static <T extends C_42232651> Class<T> register(NamespacedIdentifier identifier, Class<T> entityClass) {
		return register(ResourceKey.of(KEY, identifier), entityClass);
	}

	public static <T extends C_42232651> Class<T> register(ResourceKey<Class<? extends C_42232651>> key, Class<T> entityClass) {
		return REGISTRY.register(key, entityClass);
	}
}
