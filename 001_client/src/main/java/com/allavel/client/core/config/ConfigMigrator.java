package com.allavel.client.core.config;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Versioned config migration. PRODUCTION has no migrations: schema version 1
 * is the baseline.
 */
public final class ConfigMigrator {
    /** One step: transforms a config tree from fromVersion() to fromVersion()+1. */
    public interface Migration {
        int fromVersion();
        JsonObject apply(JsonObject root);
    }

    public static final class MigrationException extends Exception {
        public MigrationException(String message) { super(message); }
    }

    /** The shipped migrations: none (version 1 is the baseline). */
    public static final List<Migration> PRODUCTION = Collections.emptyList();

    private final int currentVersion;
    /**
     * At most one migration exists per source version.
     */
    private final Map<Integer, Migration> byVersion = new HashMap<>();

    public ConfigMigrator(int currentVersion, List<Migration> migrations) {
        this.currentVersion = currentVersion;
        for (Migration m : migrations) {
            // Registering two migrations from the same version throws, rather than letting one
            // silently replace the other.
            if (byVersion.put(m.fromVersion(), m) != null) {
                throw new IllegalArgumentException(
                        "two migrations from version " + m.fromVersion());
            }
        }
    }

    public int currentVersion() { return currentVersion; }

    /**
     * Migrates the tree step by step to the current version, stamping the
     * version after each step. The input is never modified. A gap in the
     * chain fails with an exception.
     */
    public JsonObject migrate(JsonObject root, int fromVersion) throws MigrationException {
        // Version 0 or a negative version is rejected, which ConfigFile reports as a corrupt file.
        if (fromVersion < 1) {
            throw new MigrationException("invalid schema version " + fromVersion);
        }
        if (fromVersion > currentVersion) {
            throw new MigrationException("schema " + fromVersion
                    + " is newer than supported schema " + currentVersion);
        }
        // Migrations work on a deep copy and may mutate it freely without
        // touching the caller's tree.
        JsonObject tree = ConfigFile.copy(root);
        // For example, going from 1 to 3 runs the migrations from 1 and from 2, stamping 2 and
        // then 3. With no migrations and current version 1, the loop never runs.
        for (int v = fromVersion; v < currentVersion; v++) {
            Migration m = byVersion.get(v);
            if (m == null) {
                throw new MigrationException("no migration from schema "
                        + v + " to " + (v + 1));
            }
            tree = m.apply(tree);
            // A null result fails with a clear message instead of causing a NullPointerException
            // on the next step.
            if (tree == null) {
                throw new MigrationException("migration from schema " + v + " returned nothing");
            }
            // Stamping after each step means a migration never needs to set the version itself.
            tree.addProperty(ConfigCodec.VERSION_KEY, v + 1);
        }
        return tree;
    }
}
