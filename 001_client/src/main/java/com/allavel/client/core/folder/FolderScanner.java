package com.allavel.client.core.folder;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Walks a local folder of audio and returns the playable files in it,
 * <em>bounded and safe</em>.
 *
 * <p>The path is untrusted input. The path is parsed and validated, an absolute
 * path is required, the root is resolved once to its <strong>real path</strong>,
 * every file is then checked to still resolve <strong>inside</strong> that root
 * (a symlink is rejected), symlinked directories are never descended into, and
 * the walk is capped on both <strong>depth ({@link #MAX_DEPTH})</strong> and
 * <strong>entry count ({@link #MAX_ENTRIES})</strong> so a huge or deep tree
 * cannot run away. Only files whose name ends in {@code .mp3} are accepted — by
 * name alone; actually decoding the audio is a separate step.
 */
public final class FolderScanner {

    /** Max entries visited before the walk stops and reports {@code truncated}. */
    public static final int MAX_ENTRIES = 5_000;

    /** Max directory depth below the root (the root itself is depth 0). */
    public static final int MAX_DEPTH = 4;

    /** A path longer than this is rejected outright. */
    public static final int MAX_PATH_CHARS = 1_024;

    /**
     * Static helpers only.
     */
    private FolderScanner() {
    }

    /** Why a scan produced nothing, when it isn't {@link Result#ok()}. */
    public enum Error {
        INVALID,        // blank / unparsable / not an absolute path
        NOT_FOUND,      // absolute but doesn't exist
        NOT_A_FOLDER,   // exists but isn't a directory
        UNREADABLE,     // I/O error while resolving or walking it
        NO_MUSIC        // readable folder, but nothing playable in it
    }

    /** The outcome of a scan: either the sorted, in-folder file list, or why not. */
    public static final class Result {
        /** The resolved real root, or {@code null} when the scan failed. */
        public final Path root;
        /** Playable files, sorted by path string ignoring case; unmodifiable. */
        public final List<Path> files;
        /** Whether the entry cap cut the walk short. */
        public final boolean truncated;
        /** Non-null when nothing usable was found. */
        public final Error error;

        Result(Path root, List<Path> files, boolean truncated, Error error) {
            this.root = root;
            this.files = Collections.unmodifiableList(files);
            this.truncated = truncated;
            this.error = error;
        }

        public boolean ok() {
            return error == null;
        }
    }

    /**
     * Parse the given text into a path, <strong>without touching the
     * filesystem</strong>. Trims whitespace, strips one matched pair of
     * surrounding double quotes, and refuses anything malformed or relative — a
     * {@code null} return means "not a usable absolute path".
     */
    public static Path parse(String input) {
        if (input == null) return null;
        String s = input.trim();
        // Only a matched pair is removed: a lone quote stays, and a bare pair leaves an empty
        // string that is rejected below.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            s = s.substring(1, s.length() - 1).trim();
        }
        // The limit applies after trimming and quote removal.
        if (s.isEmpty() || s.length() > MAX_PATH_CHARS) return null;
        // Reject control characters (embedded newlines etc.) outright.
        for (int i = 0; i < s.length(); i++) {
            if (Character.isISOControl(s.charAt(i))) return null;
        }
        try {
            Path p = Paths.get(s);
            // Relative paths would depend on the process working directory.
            return p.isAbsolute() ? p : null;   // a folder must be given in full
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /** Scan with the default safety caps. */
    public static Result scan(String input) {
        return scan(input, MAX_ENTRIES, MAX_DEPTH);
    }

    /** Scan with explicit caps. */
    public static Result scan(String input, int maxEntries, int maxDepth) {
        Path given = parse(input);
        if (given == null) {
            return fail(Error.INVALID);
        }

        final Path root;
        try {
            if (!Files.exists(given)) return fail(Error.NOT_FOUND);
            // Every later containment check compares against this resolved root.
            root = given.toRealPath();           // resolve symlinks once
            if (!Files.isDirectory(root)) return fail(Error.NOT_A_FOLDER);
        } catch (IOException | RuntimeException e) {
            return fail(Error.UNREADABLE);
        }

        final List<Path> found = new ArrayList<>();
        final int[] visited = {0};
        final boolean[] truncated = {false};

        try {
            // No FOLLOW_LINKS, so symlinks arrive with their own attributes. Depth is maxDepth + 1
            // so files inside directories maxDepth levels down are still visited; entries one
            // level deeper arrive as visitFile and fail the regular-file check.
            Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), maxDepth + 1,
                    new SimpleFileVisitor<Path>() {

                        private boolean count() {
                            // Every entry counts, directories and failed ones included; with 5000,
                            // the 5001st entry stops the walk and marks it truncated.
                            if (++visited[0] > maxEntries) {
                                truncated[0] = true;
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                            // The root is neither counted nor checked for being hidden, so a
                            // dot-named root still works.
                            if (dir.equals(root)) return FileVisitResult.CONTINUE;
                            if (!count()) return FileVisitResult.TERMINATE;
                            // Never descend a symlinked (or otherwise special)
                            // directory, a hidden one, or anything escaping the
                            // root.
                            if (attrs.isSymbolicLink() || attrs.isOther()
                                    || hidden(dir) || !isInside(root, dir)) {
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            if (!count()) return FileVisitResult.TERMINATE;
                            if (attrs.isRegularFile() && !attrs.isSymbolicLink()
                                    && isMusic(file) && !hidden(file) && isInside(root, file)) {
                                found.add(file);
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException exc) {
                            if (!count()) return FileVisitResult.TERMINATE;
                            // Unreadable entries are skipped rather than failing the whole scan.
                            return FileVisitResult.CONTINUE; // skip unreadable entries
                        }
                    });
        } catch (IOException | RuntimeException e) {
            return fail(Error.UNREADABLE);
        }

        // Gives the player a stable base order independent of the filesystem's listing order.
        Collections.sort(found, (a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        // A truncated scan that found files is still ok; a truncated one that found none reports
        // NO_MUSIC.
        return new Result(root, found, truncated[0], found.isEmpty() ? Error.NO_MUSIC : null);
    }

    private static Result fail(Error e) {
        // A failed result always has a null root and an empty list.
        return new Result(null, new ArrayList<>(), false, e);
    }

    /** Whether a path is an MP3 by name (case-insensitive). */
    public static boolean isMusic(Path file) {
        Path name = file.getFileName();
        // Locale.ROOT keeps the comparison independent of the default locale's case rules.
        return name != null && name.toString().toLowerCase(Locale.ROOT).endsWith(".mp3");
    }

    /** Hidden = a dot-file/dot-folder; skipped by the walk. */
    private static boolean hidden(Path p) {
        Path name = p.getFileName();
        return name != null && name.toString().startsWith(".");
    }

    /**
     * Whether the real location of {@code file} stays under the (already-real)
     * {@code root}. A symlink fails this.
     */
    public static boolean isInside(Path root, Path file) {
        try {
            // Checks the entry itself; toRealPath below resolves links in its parent directories.
            if (Files.isSymbolicLink(file)) return false;   // never follow a link out
            // Path.startsWith compares whole name elements, so a sibling like /music2 does not
            // count as inside /music.
            return file.toRealPath().startsWith(root);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The filename with its extension dropped — the untagged title. */
    public static String baseName(Path file) {
        Path n = file.getFileName();
        String s = n == null ? "" : n.toString();
        int dot = s.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole; "a.b.mp3" becomes "a.b".
        return dot > 0 ? s.substring(0, dot) : s;
    }
}
