package com.allavel.client.core.fairplay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;

/**
 * Haelt fest, welche Client-Funktionen der aktuelle Server erlaubt. Server koennen Funktionen
 * ueber den eigenen Kanal, Badlion, Lunar Apollo oder Farbcode-Markierungen in Texten
 * abschalten oder wieder freigeben.
 */
public final class FairPlay {

    /** Der eigene Fair-Play-Kanal. */
    public static final String CHANNEL = "allavel:fairplay";

    /** Der Kanal des Badlion Client. */
    public static final String BADLION_CHANNEL = "badlion:mods";

    /** Der Apollo-Kanal des Lunar Client. */
    public static final String APOLLO_CHANNEL = "lunar:apollo";

    /** Alle Kanaele, auf denen Gebote ankommen. */
    public static final String[] CHANNELS = {CHANNEL, BADLION_CHANNEL, APOLLO_CHANNEL};

    /** Die Funktionen, um die es bei Fair Play geht. */
    public static final String FREELOOK = "freelook";
    public static final String MINIMAP = "minimap";
    /** Die Weltkarte; sie ist nur erlaubt, wenn auch die Minimap erlaubt ist. */
    public static final String WORLDMAP = "worldmap";
    /** Anzeige von Entitaeten auf der Karte. */
    public static final String RADAR = "radar";
    /** Die Hoehlenkarte; im Mehrspieler nur, wenn der Server sie ausdruecklich erlaubt. */
    public static final String CAVE = "cave";
    /** Schall-Ortung. */
    public static final String SOUNDS = "sounds";

    /** Farbcode-Markierungen in Texten, mit denen Server Kartenfunktionen abschalten oder zuruecksetzen. */
    static final String XAERO_FAIR = "§f§a§i§r§x§a§e§r§o";
    static final String XAERO_NO_MINIMAP = "§n§o§m§i§n§i§m§a§p";
    static final String XAERO_RESET = "§r§e§s§e§t§x§a§e§r§o";
    static final String VOXEL_NO_RADAR = "§3 §6 §3 §6 §3 §6 §e";
    static final String VOXEL_NO_CAVE = "§3 §6 §3 §6 §3 §6 §d";

    private boolean freelook = true;
    private boolean minimap = true;
    private boolean worldmap = true;
    private boolean radar = true;
    private boolean sounds = true;
    /** Ob der Server die Hoehlenkarte freigegeben hat. */
    private boolean caveAllowedByServer;
    /** Auf Wettbewerbs-Servern ist Freelook immer aus. */
    private boolean competitiveHost;

    /** Setzt alle Gebote fuer eine neue Verbindung zurueck. */
	public synchronized void reset(String serverAddress) {
        freelook = true;
        minimap = true;
        worldmap = true;
        radar = true;
        sounds = true;
        caveAllowedByServer = false;
        competitiveHost = isCompetitiveHost(serverAddress);
    }

	/** Beim ersten Betreten einer Welt wird nur der Host neu bewertet, sonst wird alles zurueckgesetzt. */
	public synchronized void contextChanged(String previous, String next, String serverAddress) {
        // On entering the first world (previous null, next set), restrictions received during
        // login are kept and only the host is re-evaluated. Any other change clears everything; a
        // null next also clears the competitive flag.
        if (next != null && previous == null) competitiveHost = isCompetitiveHost(serverAddress);
        else reset(next == null ? null : serverAddress);
    }

    public static boolean isCompetitiveHost(String serverAddress) {
        if (serverAddress == null) return false;
        String host = serverAddress.trim().toLowerCase(java.util.Locale.ROOT);
        int colon = host.lastIndexOf(':');
        // The port is cut only when there is exactly one colon, so IPv6 literals stay whole. For
        // example, "mc.hypixel.net:25565" becomes "mc.hypixel.net".
        if (colon > 0 && host.indexOf(':') == colon) host = host.substring(0, colon);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        // The leading dot in the suffix keeps hosts like "xhypixel.net" from matching.
        return host.equals("hypixel.net") || host.endsWith(".hypixel.net");
    }

    /** True, wenn Freelook erlaubt ist: nicht verboten und kein Wettbewerbs-Server. */
    public synchronized boolean freelookAllowed() {
        return freelook && !competitiveHost;
    }

    /** True, wenn die Minimap erlaubt ist. */
    public synchronized boolean minimapAllowed() {
        return minimap;
    }

    /** True, wenn die Weltkarte erlaubt ist; ohne Minimap ist sie es nie. */
    public synchronized boolean worldMapAllowed() {
        return minimap && worldmap;
    }

    /** True, wenn die Entitaeten-Anzeige erlaubt ist. */
    public synchronized boolean radarAllowed() {
        return radar;
    }

    /** True, wenn die Schall-Ortung erlaubt ist. */
    public synchronized boolean soundsAllowed() {
        return sounds;
    }

    /** True, wenn die Hoehlenkarte erlaubt ist: im Einzelspieler immer, sonst nur mit Freigabe des Servers. */
    public synchronized boolean caveAllowed(boolean singleplayer) {
        return singleplayer || caveAllowedByServer;
    }

    /**
     * Nimmt ein Gebot vom eigenen Kanal auf. Klartext ist eine Liste abzuschaltender Namen;
     * als JSON schaltet "disable" Funktionen ab, "allow" gibt sie frei und "reset" setzt alles
     * zurueck. Unbekannte Namen werden ignoriert.
     */
    public synchronized boolean applyPayload(String json) {
        if (json == null) return false;
        String text = json.trim();
        if (text.isEmpty()) return false;
        // Klartext: durch Komma oder Leerzeichen getrennte Namen, die alle abgeschaltet werden.
        if (!text.startsWith("{")) {
            boolean any = false;
            // For example, "freelook, minimap" disables both. The result is true if at least one
            // known name was seen.
            for (String word : text.split("[,\\s]+")) any |= set(word, false);
            return any;
        }
        JsonObject obj;
        try {
            JsonElement root = new JsonParser().parse(text);
            if (!root.isJsonObject()) return false;
            obj = root.getAsJsonObject();
        } catch (RuntimeException malformed) {
            return false;                     // a garbled payload forbids nothing
        }
        boolean understood = false;
        if (obj.has("reset") && obj.get("reset").isJsonPrimitive()
                && obj.get("reset").getAsBoolean()) {
            // Everything back to granted, the host classification stays.
            boolean competitive = competitiveHost;
            freelook = true; minimap = true; worldmap = true; radar = true; sounds = true; caveAllowedByServer = false;
            competitiveHost = competitive;
            understood = true;
        }
        understood |= list(obj, "disable", false);
        understood |= list(obj, "allow", true);
        return understood;
    }

    private boolean list(JsonObject obj, String key, boolean allowed) {
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return false;
        JsonArray arr = obj.get(key).getAsJsonArray();
        boolean any = false;
        for (int i = 0; i < arr.size(); i++) {
            JsonElement e = arr.get(i);
            // Numbers and booleans become their string form and match no feature name.
            if (e.isJsonPrimitive()) any |= set(e.getAsString(), allowed);
        }
        return any;
    }

    private boolean set(String feature, boolean allowed) {
        String f = feature.trim().toLowerCase(java.util.Locale.ROOT);
        if (f.equals(FREELOOK)) freelook = allowed;
		else if (f.equals(MINIMAP)) minimap = allowed;
		else if (f.equals(WORLDMAP) || f.equals("world_map")) worldmap = allowed;
			else if (f.equals(RADAR) || f.equals("entities")) radar = allowed;
			else if (f.equals(CAVE)) caveAllowedByServer = allowed;
			else if (f.equals(SOUNDS) || f.equals("soundradar")) sounds = allowed;
			else return false;
		return true;
    }

    /**
     * Liest Badlions Gebot: {@code modsDisallowed: {id: {disabled: bool}}}. Beachtet werden nur
     * Freelook/Perspective, Minimap und Weltkarte.
     */
    public synchronized boolean applyBadlion(String json) {
        JsonObject obj;
        try {
            // Null or blank input gives no JSON object, so the method returns false whether the
            // parser throws or not.
            JsonElement root = new JsonParser().parse(json == null ? "" : json.trim());
            if (!root.isJsonObject()) return false;
            obj = root.getAsJsonObject();
        } catch (RuntimeException malformed) {
            return false;
        }
        // Both the wrapped form and a bare map of ids are accepted.
        if (obj.has("modsDisallowed") && obj.get("modsDisallowed").isJsonObject())
            obj = obj.getAsJsonObject("modsDisallowed");
        boolean any = false;
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonElement disabled = e.getValue().getAsJsonObject().get("disabled");
            // Badlion can only switch features off; disabled false restores nothing.
            if (disabled == null || !disabled.isJsonPrimitive() || !disabled.getAsBoolean()) continue;
            String name = e.getKey().toLowerCase(java.util.Locale.ROOT);
            if (name.equals(FREELOOK) || name.equals("perspective")) { freelook = false; any = true; }
            else if (name.equals(MINIMAP)) { minimap = false; any = true; }
            else if (name.equals(WORLDMAP) || name.equals("world map")) { worldmap = false; any = true; }
        }
        return any;
    }

    /**
     * Liest Lunar-Apollo-Einstellungen des Moduls "mod_setting": Schluessel der Form
     * {@code <mod>.enabled} schalten Freelook/Perspective, Minimap oder Weltkarte.
     */
    public synchronized boolean applyApollo(byte[] packet) {
        boolean any = false;
        for (Apollo.Settings s : Apollo.settings(packet)) {
            if (!"mod_setting".equals(s.module.toLowerCase(java.util.Locale.ROOT))) continue;
            for (Map.Entry<String, Object> e : s.properties.entrySet()) {
                Object v = e.getValue();
                // Accepts a Boolean, or a string "true"/"false" in any case and with surrounding
                // spaces.
                Boolean on = v instanceof Boolean ? (Boolean) v
                        : v instanceof String && (((String) v).trim().equalsIgnoreCase("true")
                                || ((String) v).trim().equalsIgnoreCase("false"))
                            ? Boolean.valueOf(((String) v).trim()) : null;
                if (on == null) continue;           // only boolean values count
                // Keys split on dots or slashes. The first segment names the mod, the last must be
                // "enabled", and segments in between are ignored.
                String[] path = e.getKey().toLowerCase(java.util.Locale.ROOT).split("[./]");
                if (path.length < 2 || !path[path.length - 1].replaceAll("[-_ ]", "").equals("enabled")) continue;
                // Separators are dropped, so "world_map" and "world-map" both match "worldmap".
                // Unlike Badlion, Apollo can switch a feature back on.
                String mod = path[0].replaceAll("[-_ ]", "");
                if (mod.equals(FREELOOK) || mod.equals("perspective")) { freelook = on; any = true; }
                else if (mod.equals(MINIMAP)) { minimap = on; any = true; }
                else if (mod.equals(WORLDMAP)) { worldmap = on; any = true; }
            }
        }
        return any;
    }

    /** Wertet Farbcode-Markierungen in einem Text aus (Chat, Titel und Aehnliches). */
    public synchronized boolean applyText(String text) {
        // Text without a section sign cannot hold any marker.
        if (text == null || text.indexOf('§') < 0) return false;
        boolean any = false;
        // The reset marker is handled first, so a text that also carries a restricting marker ends
        // up restricted. Freelook and sounds are not touched.
        if (text.contains(XAERO_RESET)) {
            minimap = true; worldmap = true; radar = true; caveAllowedByServer = false; any = true;
        }
        if (text.contains(XAERO_FAIR)) {
            // This marker turns off radar and the cave map but leaves the minimap alone.
            radar = false; caveAllowedByServer = false; any = true;
        }
        if (text.contains(XAERO_NO_MINIMAP)) { minimap = false; any = true; }
        if (text.contains(VOXEL_NO_RADAR)) { radar = false; any = true; }
		if (text.contains(VOXEL_NO_CAVE)) { caveAllowedByServer = false; any = true; }
        return any;
    }

    @Override
    public synchronized String toString() {
        // freelookAllowed() is used so that a competitive host shows freelook as false.
        return "freelook=" + freelookAllowed() + " minimap=" + minimap + " worldmap=" + worldmap
                + " radar=" + radar + " sounds=" + sounds + " cave=" + caveAllowedByServer + (competitiveHost ? " (competitive host)" : "");
    }
}
