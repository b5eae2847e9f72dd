package com.allavel.client.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;

/**
 * The config file IO: atomic writes (temp + ATOMIC_MOVE), backups before every
 * reset, and the load state machine
 *   missing -> defaults | unreadable JSON -> backup + defaults |
 *   future schema -> backup + defaults | old schema -> migrate |
 *   broken values -> field reset | removed modules ignored.
 */
public final class ConfigFile {
    public enum Status {
        CREATED, LOADED, REPAIRED, MIGRATED, RESET_CORRUPT, RESET_UNSUPPORTED
    }

    /** The outcome of load(): the status and, for resets, the backup that was made. */
    public static final class LoadResult {
        public final Status status;
        public final Path backup;
        public final String detail;
        LoadResult(Status status, Path backup, String detail) {
            this.status = status; this.backup = backup; this.detail = detail;
        }
        @Override public String toString() {
            // The detail is never null here, because every caller passes a string, using "" when
            // there is no detail.
            return status + (backup != null ? " (backup " + backup.getFileName() + ")" : "")
                    + (detail.isEmpty() ? "" : ": " + detail);
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** Parsing and the deep copies used by migrations share one parse path. */
    static JsonElement parse(String text) { return new JsonParser().parse(text); }
    /**
     * Serialising and reparsing yields a deep copy that shares no nodes with the input.
     */
    static JsonObject copy(JsonObject object) { return parse(object.toString()).getAsJsonObject(); }
    /**
     * The stamp has second resolution, so two resets in the same second need the numbered suffix
     * in reset().
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path path;
    private final ConfigMigrator migrator;
    private final Clock clock;
    private final Consumer<String> warn;

    public ConfigFile(Path path, ConfigMigrator migrator, Clock clock, Consumer<String> warn) {
        this.path = path; this.migrator = migrator; this.clock = clock; this.warn = warn;
    }

    public Path path() { return path; }

    /**
     * Loads the file into the config, recovering as described in the class
     * doc. Resets, migrations and repairs are saved to disk immediately.
     * Write failures after a migration or repair are reported, never thrown:
     * the config loading already succeeded and must not be undone by a save
     * problem (the next explicit save retries the write). Failures creating
     * the file or writing a reset propagate.
     */
    public LoadResult load(ClientConfig config) throws IOException {
        // A missing file is written with defaults. A failure here propagates.
        if (!Files.exists(path)) {
            config.resetAll();
            save(config);
            return new LoadResult(Status.CREATED, null, "");
        }
        // Read as UTF-8, matching the encoding used by save().
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        JsonObject root;
        try {
            // Anything but a JSON object is treated as a corrupt file.
            JsonElement parsed = parse(text);
            // For example, "[]" or "42" parse fine but are reset as corrupt.
            if (!parsed.isJsonObject()) {
                return reset(config, Status.RESET_CORRUPT, "root is not a JSON object");
            }
            root = parsed.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            // Some malformed inputs surface as IllegalStateException; both are
            // treated as a broken file.
            return reset(config, Status.RESET_CORRUPT, "invalid JSON: " + e.getMessage());
        }

        JsonElement versionElement = root.get(ConfigCodec.VERSION_KEY);
        if (!(versionElement instanceof JsonPrimitive) || !versionElement.getAsJsonPrimitive().isNumber()) {
            return reset(config, Status.RESET_CORRUPT, "missing or non-numeric " + ConfigCodec.VERSION_KEY);
        }
        double rawVersion = versionElement.getAsDouble();
        // 1.5 is rejected, while 1.0 is accepted as version 1.
        if (rawVersion != Math.rint(rawVersion)) {
            return reset(config, Status.RESET_CORRUPT,
                    "non-integer " + ConfigCodec.VERSION_KEY + " " + rawVersion);
        }
        int version = (int) rawVersion;
        // The newer file is kept as a backup before the reset, so its contents survive.
        if (version > migrator.currentVersion()) {
            return reset(config, Status.RESET_UNSUPPORTED,
                    "schema " + version + " is newer than " + migrator.currentVersion());
        }

        // Versions below 1 also land here. The migrator rejects them, which leads to
        // RESET_CORRUPT.
        boolean migrated = version != migrator.currentVersion();
        if (migrated) {
            try {
                root = migrator.migrate(root, version);
            } catch (ConfigMigrator.MigrationException e) {
                return reset(config, Status.RESET_CORRUPT, e.getMessage());
            }
        }
        // Decoding runs on the migrated tree, never on the original root.
        List<String> repaired = ConfigCodec.decodeInto(root, config);

        // MIGRATED takes precedence: field repairs made during a migrated load are neither warned
        // about nor returned.
        if (migrated) {
            trySave(config, "migrated");
            return new LoadResult(Status.MIGRATED, null, "from schema " + version);
        }
        if (!repaired.isEmpty()) {
            warn.accept("Config values reset to defaults: " + String.join(", ", repaired));
            trySave(config, "repaired");
            return new LoadResult(Status.REPAIRED, null, String.join(", ", repaired));
        }
        return new LoadResult(Status.LOADED, null, "");
    }

    /** Backs up the unusable file, resets the config and writes fresh defaults. */
    private LoadResult reset(ClientConfig config, Status status, String reason) throws IOException {
        Path backup = path.resolveSibling(path.getFileName() + "."
                + LocalDateTime.now(clock).format(STAMP) + ".bak");
        int i = 1;
        while (Files.exists(backup)) {
            backup = path.resolveSibling(path.getFileName() + "."
                    + LocalDateTime.now(clock).format(STAMP) + "-" + i + ".bak");
            i++;
        }
        // The copy is made before the reset, so the unusable file's bytes survive. Without
        // REPLACE_EXISTING, this throws if the backup name exists.
        Files.copy(path, backup);
        warn.accept("Config " + path.getFileName() + " could not be used (" + reason
                + "); backed up to " + backup.getFileName() + " and reset to defaults");
        config.resetAll();
        // Unlike trySave(), a failure here propagates to the caller of load().
        save(config);
        return new LoadResult(status, backup, reason);
    }

    /** A transient-recovery write that must never undo a successful load. */
    private void trySave(ClientConfig config, String what) {
        try {
            save(config);
        } catch (IOException e) {
            warn.accept("The " + what + " config could not be saved (" + e
                    + "); its values are used and saved with the next change");
        }
    }

    /** Atomic write: temp file in the same directory, then renaming onto the real file. */
    public void save(ClientConfig config) throws IOException {
        // toAbsolutePath gives a bare file name a parent directory to create.
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        // The temp file sits in the same directory, so the move is a rename within one file
        // system. A leftover temp file is overwritten by Files.write.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(tmp, (GSON.toJson(ConfigCodec.encode(config)) + System.lineSeparator())
                .getBytes(StandardCharsets.UTF_8));
        try {
            // With ATOMIC_MOVE, readers see either the old file or the new one, never a partial
            // write. The fallback move is not atomic.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
