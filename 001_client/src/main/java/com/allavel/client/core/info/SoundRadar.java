package com.allavel.client.core.info;

import java.util.ArrayList;
import java.util.List;

/**
 * Radar-Punkte für Geräusche der letzten 2,5 Sekunden. Kernlogik ohne Mod-APIs; Richtungen
 * relativ zur Blickrichtung (-180..180, 0 = genau vorn).
 */
public final class SoundRadar {

    /**
     * Cues older than this are dropped. The last FADE_MS of that span fades out, so full opacity
     * lasts 1700 ms.
     */
    public static final long LIFE_MS = 2500L;
    public static final long FADE_MS = 800L;
    /**
     * Cap on stored cues; when it is exceeded, the oldest cues are dropped first.
     */
    public static final int MAX_CUES = 16;

    /** Grobe Einordnung eines Geräuschs. */
    public enum Kind {
        /**
         * Only HOSTILE, PLAYER and EXPLOSION count as danger, and only these survive the
         * dangerOnly filter in indicators.
         */
        HOSTILE(true), PLAYER(true), EXPLOSION(true), FOOTSTEPS(false), BLOCK(false), NEUTRAL(false);

        private final boolean danger;

        Kind(boolean danger) {
            this.danger = danger;
        }

        public boolean danger() {
            return danger;
        }

        public String id() {
            // Locale.ROOT keeps the lowercase id independent of the default locale.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Horizontaler Radius um die Kamera, in dem Geräusche auf Ohrhöhe ausgeblendet werden. */
    public static final double OWN_RADIUS = 1.2;

    private static final class Cue {
        final String label;
        final Kind kind;
        double x, y, z;
        long at;

        Cue(String label, Kind kind, double x, double y, double z, long at) {
            this.label = label;
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            this.at = at;
        }
    }

    /**
     * Ordered oldest first as long as now never decreases between calls, because new and refreshed
     * cues both go to the end.
     */
    private final java.util.LinkedList<Cue> cues = new java.util.LinkedList<Cue>();

    /**
     * Fügt ein Geräusch hinzu; ohne Label oder Art wird nichts gespeichert. Dasselbe Geräusch
     * innerhalb von 4 Blöcken wird aufgefrischt statt neu angelegt.
     */
    public synchronized void add(double x, double y, double z, String label, Kind kind, long now) {
        if (label == null || kind == null) {
            return;
        }
        // This pass also drops expired cues it meets before a match. Expired cues after a match
        // wait for the next pass.
        java.util.Iterator<Cue> it = cues.iterator();
        while (it.hasNext()) {
            Cue c = it.next();
            if (now - c.at > LIFE_MS) {
                it.remove();
            } else if (c.kind == kind && c.label.equals(label)
                    && sq(c.x - x) + sq(c.y - y) + sq(c.z - z) <= 4.0 * 4.0) {
                // A cue with the same kind and label within 4 blocks is refreshed instead of
                // adding another. The check compares squared distance against 16, so no sqrt is
                // needed.
                it.remove();
                c.x = x;
                c.y = y;
                c.z = z;
                c.at = now;
                // Adding after it.remove is only valid because the method returns right away.
                // Stepping the iterator again would throw ConcurrentModificationException.
                cues.addLast(c);
                return;
            }
        }
        cues.addLast(new Cue(label, kind, x, y, z, now));
        // Only one cue is added per call, so this removes at most one; the 17th add drops the
        // oldest.
        while (cues.size() > MAX_CUES) {
            cues.removeFirst(); // jüngste hinten, älteste vorn
        }
    }

    public synchronized void clear() {
        cues.clear();
    }

    /** Ein zu zeichnender Punkt (Winkel relativ, rechts positiv; alpha fällt in den letzten 800 ms). */
    public static final class Indicator {
        public final double angle;
        public final double alpha;
        public final String label;
        public final Kind kind;
        public final double distance;
        /** Höhenunterschied zur Kamera (positiv = darüber). */
        public final double above;

        Indicator(double angle, double alpha, String label, Kind kind, double distance, double above) {
            this.angle = angle;
            this.alpha = alpha;
            this.label = label;
            this.kind = kind;
            this.distance = distance;
            this.above = above;
        }
    }

    /**
     * Entfernt abgelaufene Punkte und rechnet den Rest in relative Winkel und Alpha um.
     *
     * @param yaw mc-Yaw des Spielers (0=Süd/+Z, positiv rechts)
     */
    public synchronized List<Indicator> indicators(double camX, double camY, double camZ, double yaw,
            long now, double range, boolean dangerOnly) {
        List<Indicator> out = new ArrayList<Indicator>();
        java.util.Iterator<Cue> it = cues.iterator();
        while (it.hasNext()) {
            Cue c = it.next();
            long age = now - c.at;
            if (age > LIFE_MS) {
                it.remove();
                continue;
            }
            // Filtered non-danger cues stay stored and show again once dangerOnly is off.
            if (dangerOnly && !c.kind.danger()) {
                continue;
            }
            double dx = c.x - camX;
            double dy = c.y - camY;
            double dz = c.z - camZ;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double dist = Math.sqrt(horizontal * horizontal + dy * dy);
            if (dist > range) {
                continue;
            }
            // Geräusche direkt an der Kamera auf Ohrhöhe ausblenden
            if (horizontal < OWN_RADIUS && Math.abs(dy) < 2.5) {
                continue;
            }
            // Example: age 2100 gives (2500 - 2100) / 800 = 0.5. Any age up to 1700 gives 1.0, and
            // so does a cue stamped after now.
            double alpha = age < LIFE_MS - FADE_MS ? 1.0 : (LIFE_MS - age) / (double) FADE_MS;
            // dy is passed unchanged as above, positive when the sound is higher than the camera.
            out.add(new Indicator(relativeAngle(dx, dz, yaw), alpha, c.label, c.kind, dist, dy));
        }
        return out;
    }

    /**
     * Winkel eines Versatzes (dx, dz) relativ zur Blickrichtung yaw (0=Süd, rechts positiv),
     * normiert auf -180..180.
     */
    public static double relativeAngle(double dx, double dz, double yaw) {
        // atan2(-dx, dz) gives 0 for +Z (south) and 90 for -X (west), matching yaw. For example,
        // dx = -1, dz = 0 with yaw 90 yields 0.
        double bearing = Math.toDegrees(Math.atan2(-dx, dz));
        double rel = (bearing - yaw) % 360.0;
        // Java % keeps the dividend's sign, so rel starts in (-360, 360). These steps bring it
        // into (-180, 180], turning -180 into 180.
        if (rel <= -180.0) {
            rel += 360.0;
        }
        if (rel > 180.0) {
            rel -= 360.0;
        }
        return rel;
    }

    /** Einordnung aus Sound-Kategorie und Untertitel-Schlüssel; null = unbekannt. */
    public static Kind classify(String source, String subtitleKey) {
        // A null key becomes empty, so the category alone decides.
        String id = subtitleKey == null ? "" : subtitleKey.toLowerCase(java.util.Locale.ROOT);
        // Explosion is checked first, so it wins over any category. HOSTILE and PLAYERS come
        // before footsteps, so footsteps in those categories keep that kind.
        if (id.contains("explode") || id.contains("explosion")) {
            return Kind.EXPLOSION;
        }
        String s = source == null ? "" : source.toUpperCase(java.util.Locale.ROOT);
        if (s.equals("HOSTILE")) {
            return Kind.HOSTILE;
        }
        if (s.equals("PLAYERS")) {
            return Kind.PLAYER;
        }
        if (id.contains("footsteps") || id.endsWith(".step")) {
            return Kind.FOOTSTEPS;
        }
        if (s.equals("BLOCKS")) {
            return Kind.BLOCK;
        }
        if (s.equals("NEUTRAL")) {
            return Kind.NEUTRAL;
        }
        return null;
    }

    /** Mob-Namen, deren Geräusche ({@code mob.<name>...}) als feindlich gelten. */
    private static final String[] LEGACY_HOSTILE = { "zombie", "skeleton", "creeper", "spider", "endermen", "enderman",
            "blaze", "ghast", "slime", "magmacube", "silverfish", "witch", "guardian", "wither", "endermite",
            "zombiepig", "enderdragon" };

    /**
     * Einordnung alter Sound-Pfade nach Präfix; null für kosmetische und unbekannte Geräusche
     * (Musik, Umgebung usw.).
     */
    public static Kind classifyLegacy(String p) {
        if (p == null) {
            return null;
        }
        p = p.toLowerCase(java.util.Locale.ROOT);
        // Cosmetic prefixes are checked first, so nothing under them is ever classified, even if
        // it contains "explode".
        if (p.startsWith("music.") || p.startsWith("records.") || p.startsWith("ambient.") || p.startsWith("gui.")
                || p.startsWith("note.") || p.startsWith("portal.") || p.startsWith("liquid.") || p.startsWith("fire.")
                || p.startsWith("minecart.")) {
            return null; // kosmetisch
        }
        if (p.contains("explode")) {
            return Kind.EXPLOSION;
        }
        if (p.startsWith("step.")) {
            return Kind.FOOTSTEPS;
        }
        if (p.startsWith("game.player.") || p.startsWith("damage.") || p.equals("random.bow") || p.equals("random.eat")
                || p.equals("random.drink")) {
            return Kind.PLAYER;
        }
        if (p.startsWith("mob.")) {
            // This is a prefix match, so "mob.zombiepig" already matches "zombie". Array order
            // does not matter because every hit gives HOSTILE.
            for (String h : LEGACY_HOSTILE) {
                if (p.startsWith("mob." + h)) {
                    return Kind.HOSTILE;
                }
            }
            return Kind.NEUTRAL; // friedliches/neutrales Mob: sichtbar, aber keine Gefahr
        }
        if (p.startsWith("dig.") || p.startsWith("tile.") || p.startsWith("random.door")
                || p.startsWith("random.chest") || p.startsWith("random.click") || p.startsWith("random.break")
                || p.startsWith("random.anvil")) {
            return Kind.BLOCK;
        }
        return null;
    }

    private static double sq(double v) {
        return v * v;
    }
}
