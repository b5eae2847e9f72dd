/*
 * Stores map regions as one compressed file per region inside a per-dimension folder and reads
 * them back. The static helpers worldDir and dimensionDir build that folder from a world key and a
 * dimension name, and a store instance is bound to one such folder plus an optional read-only
 * fallback. save writes the region through encode into a temporary file and then moves it into
 * place, and load reads the bytes back through decode, which checks them against the expected
 * coordinates. dimensions lists the ids recorded in each folder, and enforceBudget deletes the
 * oldest region files below a root across all worlds and dimensions.
 */
package com.allavel.client.core.map;

import com.allavel.client.core.waypoint.WaypointStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Speichert Weltkarten-Regionen als komprimierte Dateien
 * {@code <root>/<welt>/<dimension>/r.<rx>.<rz>.ezmap}, dazu {@code dimension.txt} mit der
 * Dimensions-ID im Klartext.
 */
public final class MapRegionStore {

    /**
     * Written first by encode; decode rejects any data whose first int differs, before reading
     * anything else.
     */
    public static final int MAGIC = 0x455A4D52; // "EZMR"
    /**
     * decode accepts only this exact value, so a change to the layout must raise it.
     */
    public static final int VERSION = 1;
    /** Größere Dateien werden beim Laden abgelehnt. */
    public static final long MAX_FILE_BYTES = 2L << 20;

    /**
     * Also used by enforceBudget to decide which files count toward the budget, so other files in
     * the tree are never deleted.
     */
    static final String SUFFIX = ".ezmap";
    /**
     * Written once by save and read by dimensions to recover the original, unmangled dimension id.
     */
    static final String DIMENSION_FILE = "dimension.txt";

    private final Path dir;
    /** Nur lesend genutztes Ausweichverzeichnis; null = keins. */
    private final Path fallback;

    public MapRegionStore(Path dir) {
        this(dir, null);
    }

    public MapRegionStore(Path dir, Path fallback) {
        this.dir = dir;
        this.fallback = fallback;
    }

    public Path dir() {
        return dir;
    }

    /**
     * Weltordner aus dem Dateinamen des WaypointStore-Schlüssels (ohne Endung). Legt nichts an.
     */
    public static Path worldDir(Path root, String worldKey) {
        String name = WaypointStore.fileName(worldKey);
        // Endung .json abschneiden
        return root.resolve(name.substring(0, name.length() - ".json".length()));
    }

    /**
     * Ordner einer Dimension: lesbarer Teil aus [a-z0-9-.] (sonst '_', höchstens 64 Zeichen)
     * plus Hash des Namens.
     */
    public static Path dimensionDir(Path worldDir, String dimension) {
        StringBuilder slug = new StringBuilder();
        String d = dimension == null ? "unknown" : dimension;
        for (char ch : d.toCharArray()) {
            // Only lowercase letters, digits, '-' and '.' are kept, so "minecraft:the_nether"
            // becomes "minecraft_the_nether". The hash suffix keeps names that map to the same
            // slug apart.
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '.';
            slug.append(ok ? ch : '_');
            // The check runs after appending, so the slug stops at exactly 64 characters.
            if (slug.length() >= 64) {
                break;
            }
        }
        // Masking the sign bit keeps the hex part positive, so a negative hash gives at most 8
        // digits without a leading sign pattern.
        return worldDir.resolve(slug + "-" + Integer.toHexString(d.hashCode() & 0x7FFFFFFF));
    }

    public Path file(int rx, int rz) {
        return dir.resolve("r." + rx + "." + rz + SUFFIX);
    }

    /** Lädt eine Region aus {@code dir}, sonst aus {@code fallback}; null, wenn keine Datei existiert. */
    public MapRegion load(int rx, int rz) throws IOException {
        Path f = file(rx, rz);
        // The fallback is consulted only when the primary file is missing, and it is looked up
        // under the same file name.
        if (!Files.isRegularFile(f) && fallback != null) {
            f = fallback.resolve(f.getFileName());
        }
        if (!Files.isRegularFile(f)) {
            return null;
        }
        // The size is checked before readAllBytes so an oversized file is never pulled into
        // memory.
        if (Files.size(f) > MAX_FILE_BYTES) {
            throw new IOException("World map tile " + f.getFileName() + " is too large");
        }
        return decode(Files.readAllBytes(f), rx, rz);
    }

    /** Schreibt über eine temporäre Datei und verschiebt sie danach (atomar, wenn möglich). */
    public void save(MapRegion region, String dimension) throws IOException {
        Files.createDirectories(dir);
        Path idFile = dir.resolve(DIMENSION_FILE);
        // Only the first save into a folder records the id; later calls never overwrite it.
        if (dimension != null && !Files.exists(idFile)) {
            Files.write(idFile, dimension.getBytes(StandardCharsets.UTF_8));
        }
        Path target = file(region.rx, region.rz);
        // The temporary file sits next to the target so the move stays on one file system.
        Path tmp = dir.resolve(target.getFileName() + ".tmp");
        Files.write(tmp, encode(region));
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Kopf unkomprimiert, Farben und Höhen mit Deflate in der schnellsten Stufe. */
    public static byte[] encode(MapRegion r) throws IOException {
        // Layout: four header ints (48 bytes in all with the explored words), then a deflated body
        // of 65536 ints followed by 65536 shorts, which is 393216 bytes before compression.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(65536);
        java.io.DataOutputStream head = new java.io.DataOutputStream(bytes);
        head.writeInt(MAGIC);
        head.writeInt(VERSION);
        head.writeInt(r.rx);
        head.writeInt(r.rz);
        for (long l : r.explored) {
            head.writeLong(l);
        }
        // Flushing before the deflating stream writes into the same buffer keeps the header ahead
        // of the compressed body.
        head.flush();
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_SPEED);
        try {
            java.io.DataOutputStream body = new java.io.DataOutputStream(
                    new java.util.zip.DeflaterOutputStream(bytes, deflater, 32768));
            for (int v : r.argb) {
                body.writeInt(v);
            }
            for (short h : r.height) {
                body.writeShort(h);
            }
            // Closing writes the deflate trailer; closing the underlying ByteArrayOutputStream has
            // no effect, so toByteArray still works afterwards.
            body.close();
        } finally {
            // A Deflater passed in explicitly is not ended by the stream, so its native memory is
            // released here.
            deflater.end();
        }
        return bytes.toByteArray();
    }

    /** @throws IOException bei gekürzter, beschädigter oder fremder Datei oder abweichender Region */
    public static MapRegion decode(byte[] data, int expectRx, int expectRz) throws IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException("not a world map tile");
            }
            int version = in.readInt();
            if (version != VERSION) {
                throw new IOException("unsupported world map tile version " + version);
            }
            int rx = in.readInt();
            int rz = in.readInt();
            if (rx != expectRx || rz != expectRz) {
                throw new IOException("tile is for region " + rx + "," + rz + ", expected " + expectRx + "," + expectRz);
            }
            // The explored array length comes from the constructor, so the number of longs read
            // matches what encode wrote.
            MapRegion r = new MapRegion(rx, rz);
            for (int i = 0; i < r.explored.length; i++) {
                r.explored[i] = in.readLong();
            }
            java.util.zip.Inflater inflater = new java.util.zip.Inflater();
            try {
                // The inflater reads directly from the stream that is positioned just after the
                // header.
                java.io.DataInputStream body = new java.io.DataInputStream(
                        new java.util.zip.InflaterInputStream(in, inflater));
                for (int i = 0; i < r.argb.length; i++) {
                    r.argb[i] = body.readInt();
                }
                for (int i = 0; i < r.height.length; i++) {
                    r.height[i] = body.readShort();
                }
            } finally {
                inflater.end();
            }
            return r;
        } catch (java.io.EOFException truncated) {
            throw new IOException("truncated world map tile", truncated);
        } catch (java.util.zip.ZipException corrupt) {
            throw new IOException("corrupt world map tile: " + corrupt.getMessage(), corrupt);
        }
    }

    /** Gespeicherte Dimensions-IDs einer Welt, sortiert. */
    public static List<String> dimensions(Path worldDir) {
        List<String> out = new ArrayList<String>();
        if (!Files.isDirectory(worldDir)) {
            return out;
        }
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(worldDir)) {
            for (Path d : dirs) {
                Path id = d.resolve(DIMENSION_FILE);
                if (!Files.isRegularFile(id)) {
                    continue;
                }
                // Blank ids and ids of 200 or more characters are skipped.
                String dim = new String(Files.readAllBytes(id), StandardCharsets.UTF_8).trim();
                if (!dim.isEmpty() && dim.length() < 200) {
                    out.add(dim);
                }
            }
        } catch (IOException e) {
            // A listing error returns the ids gathered so far, without sorting them.
            return out;
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Löscht die ältesten Kartendateien unter {@code root}, bis höchstens {@code maxBytes} belegt
     * sind; Dateien in {@code keep} bleiben erhalten.
     *
     * @return Anzahl gelöschter Dateien
     */
    public static int enforceBudget(Path root, long maxBytes, Set<Path> keep) throws IOException {
        if (!Files.isDirectory(root)) {
            return 0;
        }
        // Each entry holds {path, last-modified millis, size} as Path, Long and Long.
        final List<Object[]> tiles = new ArrayList<Object[]>();
        // A one-element array lets the anonymous visitor add to the running total.
        final long[] total = { 0 };
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (file.getFileName().toString().endsWith(SUFFIX)) {
                    tiles.add(new Object[] { file, attrs.lastModifiedTime().toMillis(), attrs.size() });
                    total[0] += attrs.size();
                }
                return FileVisitResult.CONTINUE;
            }
        });
        if (total[0] <= maxBytes) {
            return 0;
        }
        // Oldest first, by last-modified time.
        Collections.sort(tiles, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Long.compare((Long) a[1], (Long) b[1]);
            }
        });
        int deleted = 0;
        for (Object[] t : tiles) {
            if (total[0] <= maxBytes) {
                break;
            }
            Path p = (Path) t[0];
            // Kept files still count toward the total. With maxBytes 100 and files A (oldest), B
            // (kept) and C, each 60 bytes, the total is 180: A is deleted (120 left), B is
            // skipped, and C is deleted (60 left).
            if (keep != null && keep.contains(p)) {
                continue;
            }
            // A file that is already gone is neither counted as deleted nor subtracted from the
            // total.
            if (Files.deleteIfExists(p)) {
                total[0] -= (Long) t[2];
                deleted++;
            }
        }
        return deleted;
    }
}
