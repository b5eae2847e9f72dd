/*
 * A static facade that forwards every lookup and registration for classes extending C_42232651 to
 * EntityRegistryImpl. Callers can map between a class and its int id, NamespacedIdentifier or
 * ResourceKey in either direction, list the registered identifiers and keys, and register new
 * classes. No state is held here; all of it lives in EntityRegistryImpl.
 */
package net.torriria.fabric.api.entity;

import java.util.Set;

import net.torriria.fabric.impl.entity.versionned.EntityRegistryImpl;
import net.minecraft.unmapped.C_42232651;
import net.ornithemc.osl.core.api.util.NamespacedIdentifier;
import net.ornithemc.osl.registries.api.registry.Registry;
import net.ornithemc.osl.registries.api.registry.ResourceKey;

public final class EntityRegistry {
	/**
	 * Both constants take EntityRegistryImpl's values when this class initializes, so they refer
	 * to the same objects the static methods work on.
	 */
	public static final ResourceKey<Registry<Class<? extends C_42232651>>> KEY = EntityRegistryImpl.KEY;
	public static final Registry<Class<? extends C_42232651>> REGISTRY = EntityRegistryImpl.REGISTRY;

	public static int getId(Class<? extends C_42232651> entity) {
		return EntityRegistryImpl.getId(entity);
	}

	public static NamespacedIdentifier getIdentifier(Class<? extends C_42232651> entity) {
		return EntityRegistryImpl.getIdentifier(entity);
	}

	public static ResourceKey<Class<? extends C_42232651>> getKey(Class<? extends C_42232651> entity) {
		return EntityRegistryImpl.getKey(entity);
	}

	public static Class<? extends C_42232651> getEntityType(int id) {
		return EntityRegistryImpl.getEntityType(id);
	}

	public static Class<? extends C_42232651> getEntityType(NamespacedIdentifier identifier) {
		return EntityRegistryImpl.getEntityType(identifier);
	}

	public static Class<? extends C_42232651> getEntityType(ResourceKey<Class<? extends C_42232651>> key) {
		return EntityRegistryImpl.getEntityType(key);
	}

	public static Set<NamespacedIdentifier> identifierSet() {
		return EntityRegistryImpl.identifierSet();
	}

	public static Set<ResourceKey<Class<? extends C_42232651>>> keySet() {
		return EntityRegistryImpl.keySet();
	}

	/**
	 * The generic T keeps the caller's exact class type on the value EntityRegistryImpl.register
	 * returns, so no cast is needed.
	 */
	public static <T extends C_42232651> Class<T> register(NamespacedIdentifier identifier, Class<T> entityClass) {
		return EntityRegistryImpl.register(identifier, entityClass);
	}

	public static <T extends C_42232651> Class<T> register(ResourceKey<Class<? extends C_42232651>> name, Class<T> entityClass) {
		return EntityRegistryImpl.register(name, entityClass);
	}
}
