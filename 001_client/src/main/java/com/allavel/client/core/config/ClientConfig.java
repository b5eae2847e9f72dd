/*
 * Keeps module states keyed by id in a LinkedHashMap, so modules() and resetAll walk them in
 * registration order. register rejects a second state with an existing id and leaves the first one
 * in place.
 */
package com.allavel.client.core.config;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The whole config tree: the set of registered modules. */
public final class ClientConfig {
    private final Map<String, ModuleState> modules = new LinkedHashMap<>();

    public ModuleState register(ModuleState state) {
        if (modules.putIfAbsent(state.id(), state) != null) {
            throw new IllegalArgumentException("duplicate module id '" + state.id() + "'");
        }
        return state;
    }

    /**
     * An unregistered id gives null.
     */
    public ModuleState module(String id) { return modules.get(id); }

    public Collection<ModuleState> modules() { return Collections.unmodifiableCollection(modules.values()); }

    /** Resets every module to its defaults. */
    public void resetAll() { modules.values().forEach(ModuleState::resetAll); }
}
