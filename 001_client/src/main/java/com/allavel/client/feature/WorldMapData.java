package com.allavel.client.feature;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.map.MapMath;
import com.allavel.client.core.map.MapRegion;
import com.allavel.client.core.map.MapRegionStore;
import com.allavel.client.core.util.DaemonThreads;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.LoaderEnv;
import com.allavel.client.platform.MapTextures;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Samples loaded chunks around the player into the {@link MapRegion} tiles and persists them.
 *
 * <p>All disk work runs on one background thread; the render thread only reads memory.</p>
 */
public final class WorldMapData
{
    /** Cap on loaded tiles across all dimensions; least-recently-used idle tiles are evicted first. */
    private static final int MAX_REGIONS = 96;
    /** At most this many GPU textures at once. */
    private static final int MAX_TEXTURES = 128;
    /** Tiles must be idle at least this long before they may be evicted. */
    private static final long IDLE_MS = 30_000L;

    public static final class Entry
    {
        public final MapRegion region;
        final DimensionMaps owner;
        /**
         * Set from startLoad until drainLoaded installs the result.
         */
        boolean loading;
        /**
         * The tile has changes that have not yet been queued for saving.
         */
        boolean dirty;
        /**
         * Milliseconds of the last request; used to order eviction and texture trimming.
         */
        long lastUse;

        /** The loaded tile's texture, or null until first upload. Owned by the active engine. */
        Object texture;
        /**
         * -1 means nothing was uploaded yet.
         */
        int uploadedRevision = -1;

        Entry(DimensionMaps owner, int rx, int rz) { this.owner = owner; this.region = new MapRegion(rx, rz); }
    }

    /** Loaded tiles for one dimension. One LRU budget covers every dimension. */
    static final class DimensionMaps
    {
        final String dimension;
        final MapRegionStore store;
        final Map<Long, Entry> entries = new HashMap<>();
        /** Tiles known to exist neither on disk nor in memory; cleared per world. */
        final Set<Long> missing = new HashSet<>();

        DimensionMaps(String dimension, MapRegionStore store) { this.dimension = dimension; this.store = store; }
    }

    /** Off-thread load results; the render thread installs them so merges never race drawing. */
    private static final class Loaded
    {
        final DimensionMaps maps;
        final long key;
        final MapRegion disk; // null when the tile could not be loaded from disk
        Loaded(DimensionMaps maps, long key, MapRegion disk) { this.maps = maps; this.key = key; this.disk = disk; }
    }
    private static final ConcurrentLinkedQueue<Loaded> LOADED = new ConcurrentLinkedQueue<>();

    private static ExecutorService io;

    private static String worldKey;
    private static Path worldDir;
    /** Previous-format folder, used for loading old tiles. */
    private static Path legacyWorldDir;
    private static final Map<String, DimensionMaps> DIMENSIONS = new HashMap<>();

    /** Dimension the resampling clock was built for; a change resets its priorities. */
    private static String recordingDimension;
    /** chunkKey -> millis when that chunk may be sampled again. */
    private static final Map<Long, Long> nextSample = new HashMap<>();
    /** chunkKey -> the chunk's 16 southern-row surface heights, for slope shading. */
    private static final Map<Long, int[]> southRows = new HashMap<>();

    /**
     * Shared scratch space for 16x16 chunk columns. Only the tick path uses it.
     */
    private static final int[] rawColors = new int[256];
    private static final int[] rawHeights = new int[256];
    private static final int[] shaded = new int[256];
    private static final int[] heights = new int[256];

    private static long lastSave, lastBudget, lastOwnChunk;
    /**
     * 256 MiB.
     */
    private static long storageLimitBytes = 256L << 20;
    /** Chunks sampled with real data since the current world opened (diagnostic counter). */
    private static int sampledChunks;
    private static boolean firstUploadLogged;

    private WorldMapData() {}

    public static Path root() { return LoaderEnv.get().configDir().resolve("enzonicclient").resolve("worldmap"); }

    /** The background IO thread, created on first use. */
    private static synchronized ExecutorService io()
    {
        // With one thread, loads and saves run in the order they were queued. The daemon thread
        // does not keep the JVM alive.
        if (io == null) io = Executors.newSingleThreadExecutor(DaemonThreads.factory("world map IO", 1));
        return io;
    }

    /**
     * The limit is at least 16 MiB. The math runs in long, so 256 gives 268435456 bytes.
     */
    public static void setStorageLimitMb(int mb) { storageLimitBytes = Math.max(16, mb) * 1024L * 1024L; }

    /** Cheap when nothing is due. */
    public static void tick(Game game, boolean record)
    {
        String key = game.inWorld() ? game.worldKey() : null;
        // Switch worlds before draining, so results from the old world are dropped against the new
        // caches.
        if (!Objects.equals(key, worldKey)) switchWorld(key, key == null ? null : game.legacyWorldKey());
        drainLoaded();
        if (key == null || !game.hasPlayer()) return;

        long now = System.currentTimeMillis();
        String dim = game.dimension();
        // Chunk keys carry no dimension, so the sampling clocks and shading rows are reset when
        // the dimension changes.
        if (!Objects.equals(dim, recordingDimension))
        {
            recordingDimension = dim;
            nextSample.clear(); // sampling priorities are per dimension
            southRows.clear();
        }
        if (record && dim != null) sample(game, maps(dim), now);

        // Evict only after saving, so tiles that were just queued for writing are no longer dirty
        // and can be dropped.
        if (now - lastSave >= 10_000L)
        {
            lastSave = now;
            saveDirty();
            evict(now);
        }
        // The disk budget is checked every 300000 ms, which is five minutes.
        if (now - lastBudget >= 300_000L)
        {
            lastBudget = now;
            enforceBudget();
        }
    }

    private static void switchWorld(String key, String legacyKey)
    {
        if (worldKey != null)
        {
            // Saves go through the old caches' stores, which still hold the old world's folder.
            saveDirty();
            enforceBudget();
            AllavelClient.LOGGER.info("World map: saved {} for {} ({} chunks sampled this visit)",
                    describe(), worldKey, sampledChunks);
        }
        // Release textures while the entries that own them are still reachable.
        releaseAllTextures();
        DIMENSIONS.clear();
        nextSample.clear();
        southRows.clear();
        recordingDimension = null;
        sampledChunks = 0;
        worldKey = key;
        worldDir = key == null ? null : MapRegionStore.worldDir(root(), key);
        legacyWorldDir = legacyKey == null ? null : MapRegionStore.worldDir(root(), legacyKey);
        if (key != null) AllavelClient.LOGGER.info("World map: tiles for {} in {}", key, worldDir);
    }

    private static String describe()
    {
        int n = 0;
        for (DimensionMaps d : DIMENSIONS.values()) n += d.entries.size();
        return n + " tiles in " + DIMENSIONS.size() + " dimension(s)";
    }

    /** The dimension's cache, created with its store on first use. */
    static DimensionMaps maps(String dimension)
    {
        DimensionMaps m = DIMENSIONS.get(dimension);
        if (m == null)
        {
            m = new DimensionMaps(dimension, new MapRegionStore(
                    MapRegionStore.dimensionDir(worldDir, dimension),
                    legacyWorldDir == null ? null : MapRegionStore.dimensionDir(legacyWorldDir, dimension)));
            DIMENSIONS.put(dimension, m);
        }
        return m;
    }

    public static boolean available() { return worldDir != null; }

    /** Explored dimensions on disk plus those explored in memory, sorted. */
    public static List<String> dimensions()
    {
        Set<String> all = new HashSet<>(worldDir == null ? new ArrayList<>() : MapRegionStore.dimensions(worldDir));
        if (legacyWorldDir != null) all.addAll(MapRegionStore.dimensions(legacyWorldDir));
        for (DimensionMaps d : DIMENSIONS.values()) for (Entry e : d.entries.values())
                if (e.region.anyExplored()) { all.add(d.dimension); break; }
        List<String> out = new ArrayList<>(all);
        Collections.sort(out);
        return out;
    }

    /** Tile for drawing, created and queued for disk load on first request. Marks it recently used. */
    public static Entry region(String dimension, int rx, int rz)
    {
        return region(dimension, rx, rz, true);
    }

    /**
     * Render-path lookup. Unlike {@link #region}, a tile already known to be missing is not
     * created or looked for on disk again; it returns null instead.
     */
    public static Entry tile(String dimension, int rx, int rz)
    {
        return region(dimension, rx, rz, false);
    }

    private static Entry region(String dimension, int rx, int rz, boolean record)
    {
        if (worldDir == null || dimension == null) return null;
        DimensionMaps maps = maps(dimension);
        long k = MapRegion.key(rx, rz);
        Entry e = maps.entries.get(k);
        if (e == null)
        {
            // An explicit request overrides the missing mark and looks on disk again.
            if (record) maps.missing.remove(k);
            else if (maps.missing.contains(k)) return null; // known not to exist anywhere
            e = new Entry(maps, rx, rz);
            maps.entries.put(k, e);
            startLoad(maps, e, k);
        }
        e.lastUse = System.currentTimeMillis();
        return e;
    }

    private static void startLoad(DimensionMaps maps, Entry e, long k)
    {
        e.loading = true;
        io().execute(() ->
        {
            MapRegion disk = null;
            try
            {
                disk = maps.store.load(MapRegion.keyX(k), MapRegion.keyZ(k));
            }
            catch (IOException ex)
            {
                AllavelClient.LOGGER.warn("World map tile {} of {} is unreadable ({}); it will be rewritten",
                        maps.store.file(MapRegion.keyX(k), MapRegion.keyZ(k)).getFileName(),
                        maps.dimension, ex.getMessage());
            }
            catch (RuntimeException ex)
            {
                AllavelClient.LOGGER.error("World map tile load failed", ex);
            }
            // A result is queued even when loading failed, so drainLoaded always clears loading.
            // An entry left loading would never be saved or evicted.
            LOADED.add(new Loaded(maps, k, disk));
        });
    }

    /** Installs finished off-thread loads. Render-thread only. */
    private static void drainLoaded()
    {
        Loaded l;
        while ((l = LOADED.poll()) != null)
        {
            // Results for a dimension cache that was replaced meanwhile (world switched) are dropped,
            // so one world's tile cannot land in another's map.
            if (DIMENSIONS.get(l.maps.dimension) != l.maps) continue;
            Entry e = l.maps.entries.get(l.key);
            if (e == null) continue;
            e.loading = false;
            if (l.disk != null)
            {
                // Older disk data must not overwrite spots this session already saw.
                e.region.mergeOlder(l.disk);
            }
            else if (!e.dirty && !e.region.anyExplored())
            {
                // Nothing in memory, nothing on disk: drop the entry and remember it as missing.
                releaseTexture(e);
                l.maps.entries.remove(l.key);
                // Bounds the missing set. Clearing it only means those tiles get looked up on disk
                // again.
                if (l.maps.missing.size() >= 65536) l.maps.missing.clear();
                l.maps.missing.add(l.key);
            }
        }
    }

    /** Installs finished loads immediately. Render-thread-only: merges must not race drawing. */
    public static void pollLoads() { drainLoaded(); }

    private static final long RESAMPLE_MS = 20_000L;
    private static final long RETRY_MS = 3_000L;
    private static final long OWN_CHUNK_MS = 2_000L;
    private static final int RADIUS_CHUNKS = 32;
    private static final int NEW_PER_TICK = 6;

    /**
     * Samples by distance: the player's own chunk refreshes about every two seconds, and
     * otherwise the nearest chunks that are due are sampled in expanding rings, at most a few
     * per tick.
     */
    private static void sample(Game game, DimensionMaps maps, long now)
    {
        // Floor before the shift so negative positions land in the right chunk. For x = -0.5,
        // floor gives -1 and -1 >> 4 gives chunk -1. A plain cast would give 0.
        int pcx = (int) Math.floor(game.playerX()) >> 4;
        int pcz = (int) Math.floor(game.playerZ()) >> 4;

        if (now - lastOwnChunk >= OWN_CHUNK_MS)
        {
            lastOwnChunk = now;
            sampleChunk(game, maps, pcx, pcz, now);
        }

        int done = 0;
        // done counts only chunks that were actually sampled. A chunk that was not available is
        // retried after RETRY_MS and does not use up the per-tick quota.
        for (int r = 0; r <= RADIUS_CHUNKS && done < NEW_PER_TICK; r++)
            for (int dx = -r; dx <= r && done < NEW_PER_TICK; dx++)
                for (int dz = -r; dz <= r && done < NEW_PER_TICK; dz++)
                {
                    // Inner cells were already visited at smaller r. Each ring holds 8r cells.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring only
                    long k = chunkKey(pcx + dx, pcz + dz);
                    Long next = nextSample.get(k);
                    if (next != null && next > now) continue;
                    if (sampleChunk(game, maps, pcx + dx, pcz + dz, now)) done++;
                }

        // Bound the bookkeeping maps by size.
        if (nextSample.size() > 40_000) nextSample.clear();
        if (southRows.size() > 40_000) southRows.clear();
    }

    /** Long key for chunk coordinates. */
    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

    private static boolean sampleChunk(Game game, DimensionMaps maps, int cx, int cz, long now)
    {
        long k = chunkKey(cx, cz);
        if (!game.sampleChunk(cx, cz, rawColors, rawHeights))
        {
            nextSample.put(k, now + RETRY_MS); // not available; retried sooner
            return false;
        }
        nextSample.put(k, now + RESAMPLE_MS);
        // Slope shading uses the last row of the chunk at cz - 1, which borders row 0 of this
        // chunk. When that chunk was never sampled or the map was cleared, null is passed.
        MapMath.shadeChunk(rawColors, rawHeights, southRows.get(chunkKey(cx, cz - 1)), shaded);
        // Keep this chunk's south row for its neighbour's shading.
        int[] row = new int[16];
        // Indices 240..255 are row 15, the last 16 of the chunk's 256 columns.
        System.arraycopy(rawHeights, 15 * 16, row, 0, 16);
        southRows.put(k, row);

        // Heights at or below -100000 are stored as Short.MIN_VALUE, the "no height" marker;
        // surfaceHeight turns that marker back into Integer.MIN_VALUE.
        for (int i = 0; i < heights.length; i++) heights[i] = rawHeights[i] <= -100_000 ? Short.MIN_VALUE : rawHeights[i];
        // 16 chunks make one region. For cx = -1 this is region -1 at local chunk 15. This call
        // records use, so a tile marked missing is created again.
        Entry e = region(maps.dimension, cx >> 4, cz >> 4);
        if (e.region.setChunk(cx & 15, cz & 15, shaded, heights)) e.dirty = true;
        sampledChunks++;
        return true;
    }

    private static void saveDirty()
    {
        for (DimensionMaps maps : DIMENSIONS.values()) for (Entry e : maps.entries.values())
        {
            // A tile still loading is not saved, so its disk data is merged before anything is
            // written over that file.
            if (!e.dirty || e.loading) continue;
            e.dirty = false;
            // The IO thread writes a copy, so sampling can keep changing the live tile. dirty is
            // cleared first, so later changes mark it again.
            MapRegion snapshot = e.region.copy();
            io().execute(() ->
            {
                try { maps.store.save(snapshot, maps.dimension); }
                catch (IOException ex) { AllavelClient.LOGGER.error("Failed to save world map tile {} of {}: {}",
                        maps.store.file(snapshot.rx, snapshot.rz), maps.dimension, ex.getMessage()); }
            });
        }
    }

    private static void enforceBudget()
    {
        Path root = root();
        long limit = storageLimitBytes;
        // The files of loaded tiles are kept out of deletion. The set and the limit are captured
        // here so the IO thread does not read the live maps.
        Set<Path> keep = new HashSet<>();
        for (DimensionMaps d : DIMENSIONS.values()) for (Entry e : d.entries.values())
            keep.add(d.store.file(e.region.rx, e.region.rz));
        io().execute(() ->
        {
            try
            {
                int deleted = MapRegionStore.enforceBudget(root, limit, keep);
                if (deleted > 0) AllavelClient.LOGGER.info("World map: deleted {} oldest tiles to stay within {} MiB", deleted, limit >> 20);
            }
            catch (IOException ex) { AllavelClient.LOGGER.warn("World map storage limit check failed: {}", ex.getMessage()); }
        });
    }

    private static void evict(long now)
    {
        List<Entry> all = new ArrayList<>();
        for (DimensionMaps d : DIMENSIONS.values()) all.addAll(d.entries.values());
        if (all.size() <= MAX_REGIONS) return;
        all.sort((a, b) -> Long.compare(a.lastUse, b.lastUse));
        int excess = all.size() - MAX_REGIONS;
        for (Entry e : all)
        {
            if (excess <= 0) break;
            // Unsaved, loading or recently used tiles are skipped, so the count can stay above
            // MAX_REGIONS until they become idle.
            if (e.dirty || e.loading || now - e.lastUse < IDLE_MS) continue;
            releaseTexture(e);
            // owner removes the entry from the right dimension's map.
            e.owner.entries.remove(MapRegion.key(e.region.rx, e.region.rz));
            excess--;
        }
    }

    // --- textures (the active engine owns all GPU interaction) --------------------------------

    /**
     * The tile's texture for drawing, uploading pending pixels when {@code mayUpload} is set.
     * Returns null for a tile that has no texture yet and may not upload, and for a texture that
     * was never uploaded. Callers can ask {@link #needsUpload} before granting an upload.
     */
    public static Object texture(Entry e, boolean mayUpload, int[] scratch)
    {
        MapTextures tex = AllavelClient.platform().mapTextures();
        if (tex == null || !e.region.anyExplored()) return e.texture; // no texture support or nothing explored
        if (e.texture == null)
        {
            if (!mayUpload) return null; // upload not allowed: no texture is created
            // Trim before creating, so at most MAX_TEXTURES textures exist at once.
            trimTextures(e);
            e.texture = tex.create(256);
        }
        if (e.uploadedRevision != e.region.revision() && mayUpload)
        {
            e.region.pixels(scratch);
            tex.upload(e.texture, scratch);
            e.uploadedRevision = e.region.revision();
            if (!firstUploadLogged)
            {
                firstUploadLogged = true;
                AllavelClient.LOGGER.info("World map: tile textures in use ({})", tex.getClass().getSimpleName());
            }
        }
        // A texture that was created but never uploaded is not returned.
        return e.uploadedRevision < 0 ? null : e.texture;
    }

    /** Whether this tile has pixels that still need uploading. */
    public static boolean needsUpload(Entry e)
    {
        return e.region.anyExplored() && e.uploadedRevision != e.region.revision();
    }

    private static void trimTextures(Entry keep)
    {
        List<Entry> withTexture = new ArrayList<>();
        for (DimensionMaps d : DIMENSIONS.values()) for (Entry e : d.entries.values())
            if (e.texture != null) withTexture.add(e);
        if (withTexture.size() < MAX_TEXTURES) return;
        withTexture.sort((a, b) -> Long.compare(a.lastUse, b.lastUse));
        // For example, with 130 textures the 3 oldest are released, leaving 127, and the new one
        // brings the count to 128.
        for (int i = 0; i < withTexture.size() - MAX_TEXTURES + /* making room for one new one */ 1; i++)
            if (withTexture.get(i) != keep) releaseTexture(withTexture.get(i));
    }

    private static void releaseTexture(Entry e)
    {
        if (e.texture == null) return;
        MapTextures tex = AllavelClient.platform().mapTextures();
        if (tex != null) tex.release(e.texture);
        e.texture = null;
        // Reset, so a newly created texture gets a full upload.
        e.uploadedRevision = -1;
    }

    private static void releaseAllTextures()
    {
        for (DimensionMaps d : DIMENSIONS.values()) for (Entry e : d.entries.values()) releaseTexture(e);
    }

    public static void shutdown()
    {
        if (worldKey != null) saveDirty();
        ExecutorService s;
        // io is swapped under the lock that io() uses, so no task is handed to an executor that is
        // shutting down. A later io() call creates a new executor.
        synchronized (WorldMapData.class) { s = io; io = null; }
        if (s == null) return;
        s.shutdown();
        // Queued tile writes get up to 5 seconds to finish.
        try { if (!s.awaitTermination(5, TimeUnit.SECONDS)) AllavelClient.LOGGER.warn("World map: tile writes still pending at shutdown"); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Sampled surface height of one block column in the given dimension, or
     * {@link Integer#MIN_VALUE} when the tile is not available or the column has no height.
     */
    public static int surfaceHeight(String dimension, int x, int z)
    {
        Entry e = tile(dimension, MapRegion.regionOf(x), MapRegion.regionOf(z));
        if (e == null) return Integer.MIN_VALUE;
        // The column's position inside its 256-wide tile; x = -1 gives 255.
        int h = e.region.height(x & 0xff, z & 0xff);
        return h == Short.MIN_VALUE ? Integer.MIN_VALUE : h;
    }

    /** Chunks sampled with real data this visit. */
    public static int sampledChunks() { return sampledChunks; }

    /** Tiles currently held in memory across all dimensions. */
    public static int tilesInMemory()
    {
        int n = 0;
        for (DimensionMaps d : DIMENSIONS.values()) n += d.entries.size();
        return n;
    }
}
