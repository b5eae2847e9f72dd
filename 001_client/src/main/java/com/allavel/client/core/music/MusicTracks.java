/*
 * Fills a static map from canonical namespace:path sound locations to Info records once, at class
 * load, and only reads it afterwards. Lookups first pass the input through normalize, so a raw
 * path, a sounds/ file path or a full location all reach the same key. describe falls back from a
 * table entry, to a supplied name, to a prettified location, so any non-null location yields an
 * Info. vanillaKey reuses normalize to build a dotted key, leaving out the namespace only for
 * minecraft.
 */
package com.allavel.client.core.music;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Vanilla music metadata: title, artist, and length for known sound locations come from
 * this bundled table; other sounds are described from a given name or their location.
 * Pure logic, no Minecraft or platform classes.
 */
public final class MusicTracks {

    /** What the music UI shows for one sound. {@code location} is the canonical
     * {@code namespace:path}; {@code seconds} is 0 when the length is unknown (sounds
     * outside this table); {@code known} marks a real table match. */
    public static final class Info {
        /**
         * For table entries this is minecraft: plus the path given to t or alias; for entries
         * built by describe it is the normalized location.
         */
        public final String location;
        public final String title;
        /** Null when the artist is unknown. */
        public final String artist;
        /**
         * Table lengths are fractional seconds; describe stores 0.0 for anything it builds, so
         * MusicText.progress returns -1 for those entries.
         */
        public final double seconds;
        /**
         * True for both direct and alias entries; false for every Info that describe builds from a
         * name or a location.
         */
        public final boolean known;

        /**
         * Package-private and without checks: fields are stored exactly as given, so display
         * relies on callers passing a title.
         */
        Info(
                final String location,
                final String title,
                final String artist,
                final double seconds,
                final boolean known) {
            this.location = location;
            this.title = title;
            this.artist = artist;
            this.seconds = seconds;
            this.known = known;
        }

        /** "Title - Artist", or the plain title when there is no artist. */
        public String display() {
            // Example: title "Bar" with artist "Foo" gives "Bar - Foo"; with a null artist it
            // gives just "Bar".
            return artist == null ? title : title + " - " + artist;
        }

        @Override
        public String toString() {
            // Lets an Info be concatenated into text or shown in lists as its display string.
            return display();
        }
    }

    /** minecraft: location to metadata; the legacy calmN/halN/... event aliases are
     * added pointing at the same track data. */
    private static final Map<String, Info> KNOWN = new HashMap<>();

    static {
        // minecraft:music/game/...
        t("music/game/a_familiar_room", "A Familiar Room", "Aaron Cherof", 241.2);
        t("music/game/an_ordinary_day", "An Ordinary Day", "Kumi Tanioka", 331.36);
        t("music/game/ancestry", "Ancestry", "Lena Raine", 343.51);
        t("music/game/below_and_above", "Below and Above", "Amos Roddy", 212.38);
        t("music/game/broken_clocks", "Broken Clocks", "Amos Roddy", 213.75);
        t("music/game/bromeliad", "Bromeliad", "Aaron Cherof", 312.28);
        t("music/game/clark", "Clark", "C418", 201.59);
        t("music/game/comforting_memories", "Comforting Memories", "Kumi Tanioka", 275.2);
        t("music/game/creative/aria_math", "Aria Math", "C418", 309.5);
        t("music/game/creative/biome_fest", "Biome Fest", "C418", 382.94);
        t("music/game/creative/blind_spots", "Blind Spots", "C418", 332.05);
        t("music/game/creative/dreiton", "Dreiton", "C418", 497.0);
        t("music/game/creative/haunt_muskie", "Haunt Muskie", "C418", 361.68);
        t("music/game/creative/taswell", "Taswell", "C418", 515.0);
        t("music/game/crescent_dunes", "Crescent Dunes", "Aaron Cherof", 248.35);
        t("music/game/danny", "Danny", "C418", 255.26);
        t("music/game/deeper", "Deeper", "Lena Raine", 303.44);
        t("music/game/dry_hands", "Dry Hands", "C418", 68.12);
        t("music/game/ebb", "Ebb", "fingerspit", 306.49);
        t("music/game/echo_in_the_wind", "Echo in the Wind", "Aaron Cherof", 296.18);
        t("music/game/eld_unknown", "Eld Unknown", "Lena Raine", 296.55);
        t("music/game/end/alpha", "Alpha", "C418", 603.0);
        t("music/game/end/boss", "Boss", "C418", 344.15);
        t("music/game/end/the_end", "The End", "C418", 904.53);
        t("music/game/endless", "Endless", "Lena Raine", 402.15);
        t("music/game/featherfall", "Featherfall", "Aaron Cherof", 344.08);
        t("music/game/fireflies", "Fireflies", "Amos Roddy", 155.54);
        t("music/game/floating_dream", "Floating Dream", "Kumi Tanioka", 205.2);
        t("music/game/haggstrom", "Haggstrom", "C418", 191.05);
        t("music/game/home", "Home", "fingerspit", 380.21);
        t("music/game/infinite_amethyst", "Infinite Amethyst", "Lena Raine", 271.79);
        t("music/game/key", "Key", "C418", 61.09);
        // Titles are stored exactly as shown, including all-lowercase ones; no casing is applied
        // anywhere in this class.
        t("music/game/komorebi", "komorebi", "Kumi Tanioka", 287.65);
        t("music/game/left_to_bloom", "Left to Bloom", "Lena Raine", 342.96);
        t("music/game/lilypad", "Lilypad", "Amos Roddy", 235.88);
        t("music/game/living_mice", "Living Mice", "C418", 188.0);
        t("music/game/memories", "Memories", "fingerspit", 245.29);
        t("music/game/mice_on_venus", "Mice on Venus", "C418", 280.89);
        t("music/game/minecraft", "Minecraft", "C418", 260.54);
        t("music/game/nether/ballad_of_the_cats", "Ballad of the Cats", "C418", 280.0);
        t("music/game/nether/concrete_halls", "Concrete Halls", "C418", 259.46);
        t("music/game/nether/crimson_forest/chrysopoeia", "Chrysopoeia", "Lena Raine", 303.42);
        t("music/game/nether/dead_voxel", "Dead Voxel", "C418", 303.8);
        t("music/game/nether/nether_wastes/rubedo", "Rubedo", "Lena Raine", 312.02);
        t("music/game/nether/soulsand_valley/so_below", "So Below", "Lena Raine", 318.83);
        t("music/game/nether/warmth", "Warmth", "C418", 239.47);
        t("music/game/nightly", "Nightly", "fingerspit", 302.14);
        t("music/game/one_more_day", "One More Day", "Lena Raine", 278.55);
        t("music/game/os_piano", "O's Piano", "Amos Roddy", 275.12);
        // Non-ASCII characters in titles are kept as written and are part of the displayed text.
        t("music/game/oxygene", "Oxygène", "C418", 69.82);
        t("music/game/pokopoko", "pokopoko", "Kumi Tanioka", 304.55);
        t("music/game/puzzlebox", "Puzzlebox", "Aaron Cherof", 299.63);
        t("music/game/shores", "Shores", "fingerspit", 320.0);
        t("music/game/stand_tall", "Stand Tall", "Lena Raine", 308.4);
        t("music/game/subwoofer_lullaby", "Subwoofer Lullaby", "C418", 209.19);
        t("music/game/swamp/aerie", "Aerie", "Lena Raine", 296.79);
        t("music/game/swamp/firebugs", "Firebugs", "Lena Raine", 312.72);
        t("music/game/swamp/labyrinthine", "Labyrinthine", "Lena Raine", 324.6);
        t("music/game/sweden", "Sweden", "C418", 229.77);
        t("music/game/watcher", "Watcher", "Aaron Cherof", 332.15);
        t("music/game/water/axolotl", "Axolotl", "C418", 303.14);
        t("music/game/water/dragon_fish", "Dragon Fish", "C418", 372.25);
        t("music/game/water/shuniji", "Shuniji", "C418", 244.2);
        t("music/game/wending", "Wending", "Lena Raine", 314.74);
        t("music/game/wet_hands", "Wet Hands", "C418", 89.71);
        t("music/game/yakusoku", "yakusoku", "Kumi Tanioka", 271.01);
        // minecraft:music/menu/...
        t("music/menu/beginning_2", "Beginning 2", "C418", 182.6);
        t("music/menu/floating_trees", "Floating Trees", "C418", 244.75);
        t("music/menu/moog_city_2", "Moog City 2", "C418", 183.65);
        t("music/menu/mutation", "Mutation", "C418", 194.59);
        // legacy event aliases; same track data
        alias("music/game/calm1", "music/game/minecraft");
        alias("music/game/calm2", "music/game/clark");
        alias("music/game/calm3", "music/game/sweden");
        alias("music/game/hal1", "music/game/subwoofer_lullaby");
        alias("music/game/hal2", "music/game/living_mice");
        alias("music/game/hal3", "music/game/haggstrom");
        alias("music/game/hal4", "music/game/danny");
        alias("music/game/nuance1", "music/game/key");
        alias("music/game/nuance2", "music/game/oxygene");
        alias("music/game/piano1", "music/game/dry_hands");
        alias("music/game/piano2", "music/game/wet_hands");
        alias("music/game/piano3", "music/game/mice_on_venus");
        alias("music/game/creative/creative1", "music/game/creative/biome_fest");
        alias("music/game/creative/creative2", "music/game/creative/blind_spots");
        alias("music/game/creative/creative3", "music/game/creative/haunt_muskie");
        alias("music/game/creative/creative4", "music/game/creative/aria_math");
        alias("music/game/creative/creative5", "music/game/creative/dreiton");
        alias("music/game/creative/creative6", "music/game/creative/taswell");
        alias("music/game/nether/nether1", "music/game/nether/concrete_halls");
        alias("music/game/nether/nether2", "music/game/nether/dead_voxel");
        alias("music/game/nether/nether3", "music/game/nether/warmth");
        alias("music/game/nether/nether4", "music/game/nether/ballad_of_the_cats");
        alias("music/game/end/end", "music/game/end/the_end");
        alias("music/game/end/credits", "music/game/end/alpha");
        alias("music/menu/menu1", "music/menu/mutation");
        alias("music/menu/menu2", "music/menu/moog_city_2");
        alias("music/menu/menu3", "music/menu/beginning_2");
        alias("music/menu/menu4", "music/menu/floating_trees");
        // jukebox records
        t("records/11", "11", "C418", 71.11);
        t("records/13", "13", "C418", 178.09);
        t("records/5", "5", "Samuel Åberg", 178.24);
        t("records/blocks", "blocks", "C418", 345.91);
        t("records/bounce", "Bounce", "fingerspit", 234.63);
        t("records/cat", "cat", "C418", 185.34);
        t("records/chirp", "chirp", "C418", 185.58);
        t("records/creator", "Creator", "Lena Raine", 176.39);
        // A separate location with its own length, not an alias, so it keeps its own title and
        // seconds.
        t("records/creator_music_box", "Creator (Music Box)", "Lena Raine", 73.07);
        t("records/far", "far", "C418", 174.46);
        t("records/lava_chicken", "Lava Chicken", "Hyper Potions", 134.52);
        t("records/mall", "mall", "C418", 197.22);
        t("records/mellohi", "mellohi", "C418", 96.2);
        t("records/otherside", "otherside", "Lena Raine", 195.65);
        t("records/pigstep", "Pigstep", "Lena Raine", 148.24);
        t("records/precipice", "Precipice", "Aaron Cherof", 299.31);
        t("records/relic", "Relic", "Aaron Cherof", 218.97);
        t("records/stal", "stal", "C418", 150.86);
        t("records/strad", "strad", "C418", 188.17);
        t("records/tears", "Tears", "Amos Roddy", 175.12);
        t("records/wait", "wait", "C418", 237.89);
        t("records/ward", "ward", "C418", 251.39);
    }

    /**
     * Every direct entry is placed in the minecraft namespace; a repeated path replaces the
     * earlier entry because HashMap.put overwrites.
     */
    private static void t(final String path, final String title, final String artist,
            final double seconds) {
        final String loc = "minecraft:" + path;
        KNOWN.put(loc, new Info(loc, title, artist, seconds, true));
    }

    /**
     * Copies title, artist and seconds under the old location, so an alias has its own location
     * and a lookup on it reports that alias path.
     */
    private static void alias(final String oldPath, final String path) {
        final Info i = KNOWN.get("minecraft:" + path);
        final String loc = "minecraft:" + oldPath;
        KNOWN.put(loc, new Info(loc, i.title, i.artist, i.seconds, true));
    }

    /**
     * Static-only holder; no instances are made.
     */
    private MusicTracks() {}

    /** Number of entries in the table. */
    public static int size() {
        // Aliases count as separate entries: 66 game, 4 menu, 28 alias and 22 record entries give
        // 120.
        return KNOWN.size();
    }

    /**
     * Canonicalises a sound location to {@code namespace:path}: the input is trimmed, a
     * leading {@code sounds/} and a trailing {@code .ogg} on the path drop, a missing or
     * empty namespace becomes {@code minecraft}, and path case is preserved. Null input
     * gives null.
     */
    public static String normalize(final String location) {
        if (location == null) return null;
        String s = location.trim();
        // Only the first colon splits, so any later colons stay in the path.
        final int colon = s.indexOf(':');
        String ns = colon < 0 ? "minecraft" : s.substring(0, colon);
        String path = colon < 0 ? s : s.substring(colon + 1);
        // Stripping happens after the namespace split, so minecraft:sounds/x also loses the
        // prefix; each prefix and suffix is removed at most once.
        if (path.startsWith("sounds/")) path = path.substring("sounds/".length());
        // Example: "  sounds/music/game/key.ogg " trims, has no colon, and becomes
        // minecraft:music/game/key.
        if (path.endsWith(".ogg")) path = path.substring(0, path.length() - 4);
        // Covers input such as ":foo", whose empty namespace would otherwise give ":foo". The
        // namespace is not lowercased.
        if (ns.isEmpty()) ns = "minecraft";
        return ns + ":" + path;
    }

    /** Metadata by location (accepts any form {@link #normalize} accepts); null when the
     * sound isn't in the table. */
    public static Info known(final String location) {
        // Map keys are case-sensitive, so a location that differs from the table only in case
        // returns null.
        return location == null ? null : KNOWN.get(normalize(location));
    }

    /** Metadata for what is playing: the table entry, else {@code vanillaName} (split as
     * "Artist - Title" when it has a dash), else a prettified location. Null only when
     * the location is null. */
    public static Info describe(final String location, final String vanillaName) {
        final String loc = normalize(location);
        if (loc == null) return null;
        // Alias locations also match here, returning the copied track data.
        final Info known = KNOWN.get(loc);
        if (known != null) return known;
        if (vanillaName != null) {
            final int dash = vanillaName.indexOf(" - ");
            // dash > 0 requires text before the separator and dash + 3 < length requires text
            // after it; for "Foo - Bar", dash is 3, giving title "Bar" and artist "Foo".
            if (dash > 0 && dash + 3 < vanillaName.length()) {
                return new Info(loc, vanillaName.substring(dash + 3).trim(),
                        vanillaName.substring(0, dash).trim(), 0.0, false);
            }
            // A name such as " - Bar", whose dash is at 0, lands here as the plain title "- Bar";
            // a blank name falls through to prettify.
            if (!vanillaName.trim().isEmpty()) {
                return new Info(loc, vanillaName.trim(), null, 0.0, false);
            }
        }
        return new Info(loc, prettify(loc), null, 0.0, false);
    }

    /** {@link #describe(String, String)} without a name. */
    public static Info describe(final String location) {
        return describe(location, null);
    }

    /** Title-cased location fallback: last path segment, extension dropped, separators → spaces. */
    public static String prettify(final String location) {
        // Works on the raw string without normalize, so any sounds/ prefix is harmless because
        // only the last path segment is kept.
        String path = location;
        final int colon = path.indexOf(':');
        if (colon >= 0) path = path.substring(colon + 1);
        final int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        if (name.endsWith(".ogg")) name = name.substring(0, name.length() - 4);
        final StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            final char ch = name.charAt(i);
            // Each separator becomes one space; runs of separators produce runs of spaces, which
            // the split below collapses.
            if (ch == '_' || ch == '-' || ch == '.') {
                spaced.append(' ');
                continue;
            }
            // split where digits meet letters: "strad1" -> "strad 1"
            if (i > 0) {
                final char prev = name.charAt(i - 1);
                // Only letter-digit and digit-letter pairs count, so a digit after '_' gets no
                // extra space beyond the one from the separator.
                final boolean boundary =
                        (Character.isDigit(ch) && Character.isLetter(prev))
                                || (Character.isLetter(ch) && Character.isDigit(prev));
                if (boundary) spaced.append(' ');
            }
            spaced.append(ch);
        }
        final StringBuilder out = new StringBuilder();
        // Trimming first keeps leading or trailing separators from producing empty words. Example:
        // minecraft:music/game/os_piano becomes "Os Piano".
        for (final String word : spaced.toString().trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            // Only the first character is uppercased; the rest of each word keeps its case.
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        // When nothing but separators remains, as in minecraft:___, the unchanged input is
        // returned so the title is never empty.
        return out.length() == 0 ? location : out.toString();
    }

    /**
     * Vanilla sound key for a location: {@code minecraft:music/game/foo} →
     * {@code music.game.foo}, {@code minecraft:records/x} → {@code records.x}, other
     * namespaces → {@code ns.path}. Null on null input.
     */
    public static String vanillaKey(final String location) {
        final String loc = normalize(location);
        if (loc == null) return null;
        final int colon = loc.indexOf(':');
        // normalize always emits a colon, so colon is non-negative and both substrings are
        // defined.
        final String ns = loc.substring(0, colon);
        // Only '/' is replaced; dots or other characters already in the path are kept.
        final String path = loc.substring(colon + 1).replace('/', '.');
        // Example: "mod:music/x" gives mod.music.x, while "sounds/records/cat.ogg" gives
        // records.cat.
        return "minecraft".equals(ns) ? path : ns + "." + path;
    }
}
