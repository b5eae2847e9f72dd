// Stand-in for Ornithe Standard Libraries' registry, for building and running here.
package net.ornithemc.osl.registries.api.registry;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.ornithemc.osl.core.api.util.NamespacedIdentifier;

/**
 * Maps numeric ids, identifiers and resource keys to values and back. Ids are handed out in
 * registration order from 0. Registering a null value, a key of another registry, or a key or value
 * that is already registered is refused, as is looking up anything that was never registered.
 */
public class Registry<T> {

	private final ResourceKey<? extends Registry<T>> key;
	private final Map<Integer, T> byId = new HashMap<>();
	private final Map<ResourceKey<T>, T> byKey = new LinkedHashMap<>();
	private final Map<NamespacedIdentifier, T> byIdentifier = new LinkedHashMap<>();
	private final Map<T, ResourceKey<T>> keys = new IdentityHashMap<>();
	private final Map<T, Integer> ids = new IdentityHashMap<>();

	public Registry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	public <V extends T> V register(ResourceKey<T> valueKey, V value) {
		if (value == null) {
			throw new IllegalArgumentException("cannot register null as " + valueKey);
		}
		if (!valueKey.registry().equals(key.identifier())) {
			throw new IllegalArgumentException(valueKey + " does not belong in registry " + key.identifier());
		}
		if (byKey.containsKey(valueKey)) {
			throw new IllegalStateException(valueKey.identifier() + " is already registered in " + key.identifier());
		}
		if (keys.containsKey(value)) {
			throw new IllegalStateException(value + " is already registered in " + key.identifier() + " as " + keys.get(value).identifier());
		}
		int id = byId.size();
		byId.put(id, value);
		byKey.put(valueKey, value);
		byIdentifier.put(valueKey.identifier(), value);
		keys.put(value, valueKey);
		ids.put(value, id);
		return value;
	}

	public int getId(T value) {
		return known(ids.get(value), value);
	}

	public NamespacedIdentifier getIdentifier(T value) {
		return getKey(value).identifier();
	}

	public ResourceKey<T> getKey(T value) {
		return known(keys.get(value), value);
	}

	public T get(int id) {
		return known(byId.get(id), "id " + id);
	}

	public T get(NamespacedIdentifier identifier) {
		return known(byIdentifier.get(identifier), identifier);
	}

	public T get(ResourceKey<T> valueKey) {
		return known(byKey.get(valueKey), valueKey);
	}

	public Set<NamespacedIdentifier> identifierSet() {
		return Collections.unmodifiableSet(byIdentifier.keySet());
	}

	public Set<ResourceKey<T>> keySet() {
		return Collections.unmodifiableSet(byKey.keySet());
	}

	private <R> R known(R result, Object asked) {
		if (result == null) {
			throw new IllegalArgumentException("nothing registered in " + key.identifier() + " for " + asked);
		}
		return result;
	}
}
