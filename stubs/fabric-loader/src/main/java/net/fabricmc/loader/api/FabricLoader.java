// Stand-in for Fabric Loader (the game's mod loader), for building and running the client here.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The mods are the fabric.mod.json files on the classpath, each rooted where its json lies. The game
 * folder is the system property {@code fabric.gameDir}, else the working directory.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Map<String, Mod> mods;

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath().normalize();
    }

    /** {@code <game folder>/config}, created when missing. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create " + dir, e);
        }
    }

    public Collection<ModContainer> getAllMods() { return Collections.unmodifiableCollection(mods().values()); }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods().get(id)); }

    public boolean isModLoaded(String id) { return mods().containsKey(id); }

    /** A new instance of every class the mods name under {@code key}, in classpath order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods().values()) {
            for (String name : mod.entrypoints.getOrDefault(key, List.of())) {
                try {
                    Class<?> c = Class.forName(name, true, FabricLoader.class.getClassLoader());
                    out.add(type.cast(c.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    throw new RuntimeException("entrypoint " + key + " of mod " + mod.id + ": " + name, cause);
                }
            }
        }
        return out;
    }

    private synchronized Map<String, Mod> mods() {
        if (mods != null) return mods;
        Map<String, Mod> found = new LinkedHashMap<>();
        try {
            // Only fabric.mod.json files on the classpath count as mods. This stub has no mods
            // folder and none of the built-in mods, such as "minecraft" and "java", that Fabric
            // Loader also lists.
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                Mod mod = read(url);
                found.putIfAbsent(mod.id, mod);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot list fabric.mod.json files", e);
        }
        return mods = found;
    }

    private static Mod read(URL url) throws IOException {
        JsonObject json;
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Each entrypoint is a class name, or an object whose "value" is one.
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> names = new ArrayList<>();
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    // Only "value" is read and any "adapter" is ignored. getEntrypoints always
                    // calls a no-argument constructor, where Fabric Loader's default adapter also
                    // accepts Class::member references.
                    names.add(el.isJsonObject() ? el.getAsJsonObject().get("value").getAsString() : el.getAsString());
                }
                entrypoints.put(e.getKey(), names);
            }
        }
        // A missing version gives an empty string in this stub, where Fabric Loader refuses a
        // fabric.mod.json without one.
        String version = json.has("version") ? json.get("version").getAsString() : "";
        return new Mod(json.get("id").getAsString(), version, entrypoints, List.of(root(url)));
    }

    /** The folder holding the json, or the root of the jar holding it. */
    private static Path root(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // opened by an earlier lookup
                }
            }
            return Path.of(uri).getParent();
        } catch (URISyntaxException e) {
            throw new IOException("bad location " + url, e);
        }
    }

    private record Mod(String id, String version, Map<String, List<String>> entrypoints, List<Path> roots)
            implements ModContainer, ModMetadata, Version {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public List<Path> getRootPaths() { return roots; }
        @Override public String getId() { return id; }
        @Override public Version getVersion() { return this; }
        @Override public String getFriendlyString() { return version; }
    }
}
