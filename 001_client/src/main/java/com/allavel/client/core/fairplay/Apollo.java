/*
 * Decodes Protocol Buffers wire format by hand, reading only the fields the settings message
 * needs. typeName reads the type URL from field 1 of the envelope. settings checks that name,
 * takes the envelope's field 2 and decodes each repeated field 1 in it through configurable.
 * configurable collects a module name, an enable flag and a property map. Properties are map
 * entries whose values may be nested structs; value and mapEntry recurse into each other to
 * flatten those structs into dotted keys. Malformed input makes a step return null, return an
 * empty list or stop early, and entries read before the damage are kept.
 */
package com.allavel.client.core.fairplay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Liest Lunar-Apollo-Nachrichten ("lunar:apollo"). Die Nachrichten sind Protocol Buffers;
 * ausgewertet wird nur OverrideConfigurableSettingsMessage.
 */
public final class Apollo {

    public static final String CHANNEL = "lunar:apollo";

    /**
     * Compared with the result of typeName, so it is the part of the type URL after the last
     * slash.
     */
    static final String OVERRIDE_SETTINGS =
            "lunarclient.apollo.configurable.v1.OverrideConfigurableSettingsMessage";

    private Apollo() {}

    /** Die Einstellungen eines Moduls. */
    public static final class Settings {
        public final String module;
        public final boolean enable;
        /** Verschachtelte Werte werden mit Punkten zu einem Schluessel zusammengefuegt. */
        public final Map<String, Object> properties;

        Settings(String module, boolean enable, Map<String, Object> properties) {
            this.module = module;
            this.enable = enable;
            this.properties = properties;
        }
    }

    /**
     * Der Typname nach dem letzten Schraegstrich der Typ-URL in Feld 1, oder null, wenn
     * die Nachricht keinen hat oder fehlerhaft ist.
     */
    public static String typeName(byte[] any) {
        // A null array gives a reader with end 0, so the loop never runs and the method returns
        // null.
        Reader reader = new Reader(any, 0, any == null ? 0 : any.length);
        String type = null;
        while (reader.more()) {
            int tag = reader.tag();
            if (tag < 0) return null;
            // The upper bits of a tag are the field number and the low three bits are the wire
            // type. Only length-delimited field 1 is read; anything else is skipped, and a skip
            // that runs past the end means the message is malformed.
            if (tag >>> 3 != 1 || (tag & 7) != 2) {
                if (!reader.skip(tag & 7)) return null;
                continue;
            }
            byte[] value = reader.bytes();
            if (value == null) return null;
            // If field 1 occurs more than once, the last occurrence wins.
            type = new String(value, StandardCharsets.UTF_8);
        }
        if (type == null) return null;
        int slash = type.lastIndexOf('/');
        // For example "a/b/Name" gives "Name"; a URL with no slash is returned whole.
        return slash >= 0 ? type.substring(slash + 1) : type;
    }

    /** Alle Einstellungen aus einer Nachricht, oder leer, wenn es eine andere Nachricht ist. */
    public static List<Settings> settings(byte[] any) {
        List<Settings> out = new ArrayList<Settings>();
        if (!OVERRIDE_SETTINGS.equals(typeName(any))) return out;
        // The first length-delimited field 2 of the envelope holds the settings list.
        byte[] value = field(any, 2);
        if (value == null) return out;
        Reader reader = new Reader(value, 0, value.length);
        while (reader.more()) {
            int tag = reader.tag();
            // On a broken tag the settings collected so far are returned, not discarded.
            if (tag < 0) return out;
            if (tag >>> 3 != 1 || (tag & 7) != 2) {
                if (!reader.skip(tag & 7)) return out;
                continue;
            }
            byte[] entry = reader.bytes();
            if (entry == null) return out;
            // Entries with no module name come back as null and are dropped.
            Settings settings = configurable(entry);
            if (settings != null) out.add(settings);
        }
        return out;
    }

    /**
     * Any malformed field discards the whole entry. enable stays false when field 2 is absent, and
     * repeated field 3 entries all add to one map.
     */
    private static Settings configurable(byte[] message) {
        Reader reader = new Reader(message, 0, message.length);
        String ns = null;
        boolean enable = false;
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        while (reader.more()) {
            int tag = reader.tag();
            if (tag < 0) return null;
            int number = tag >>> 3;
            int wire = tag & 7;
            if (number == 1 && wire == 2) {             // module
                byte[] value = reader.bytes();
                if (value == null) return null;
                ns = new String(value, StandardCharsets.UTF_8);
            } else if (number == 2 && wire == 0) {      // enable
                long value = reader.varint();
                // varint masks off the sign bit of a valid value, so a negative result only ever
                // signals a read error.
                if (value < 0) return null;
                enable = value != 0;
            } else if (number == 3 && wire == 2) {      // properties
                byte[] value = reader.bytes();
                if (value == null) return null;
                // Errors inside a property entry are silent; that entry is skipped and the rest of
                // the message is still read.
                mapEntry(value, "", properties, 0);
            } else if (!reader.skip(wire)) {
                return null;
            }
        }
        return ns == null ? null : new Settings(ns, enable, properties);
    }

    /** Ein Map-Eintrag: Schluessel in Feld 1, Wert in Feld 2. */
    private static void mapEntry(byte[] message, String prefix, Map<String, Object> out, int depth) {
        Reader reader = new Reader(message, 0, message.length);
        String key = null;
        byte[] value = null;
        while (reader.more()) {
            int tag = reader.tag();
            if (tag < 0) return;
            if (tag >>> 3 == 1 && (tag & 7) == 2) {
                byte[] v = reader.bytes();
                if (v == null) return;
                key = new String(v, StandardCharsets.UTF_8);
            } else if (tag >>> 3 == 2 && (tag & 7) == 2) {
                value = reader.bytes();
                if (value == null) return;
            } else if (!reader.skip(tag & 7)) {
                return;
            }
        }
        // The key and value must both be present. With prefix "minimap" and key "enabled", the
        // stored key becomes "minimap.enabled".
        if (key == null || value == null) return;
        value(value, prefix.isEmpty() ? key : prefix + "." + key, out, depth);
    }

    private static void value(byte[] message, String key, Map<String, Object> out, int depth) {
        Reader reader = new Reader(message, 0, message.length);
        while (reader.more()) {
            int tag = reader.tag();
            if (tag < 0) return;
            int number = tag >>> 3;
            int wire = tag & 7;
            if (number == 4 && wire == 0) {             // bool_value
                long value = reader.varint();
                if (value < 0) return;
                // Each kind of value stores under the same key, so if a value message carries
                // several kinds, the last one read wins.
                out.put(key, value != 0);
            } else if (number == 3 && wire == 2) {      // string_value
                byte[] value = reader.bytes();
                if (value == null) return;
                out.put(key, new String(value, StandardCharsets.UTF_8));
            } else if (number == 2 && wire == 1) {      // number_value
                long bits = reader.fixed64();
                // Eight little-endian bytes are reinterpreted as an IEEE 754 double.
                out.put(key, Double.longBitsToDouble(bits));
            } else if (number == 5 && wire == 2 && depth < 8) {  // struct_value
                byte[] value = reader.bytes();
                if (value == null) return;
                Reader struct = new Reader(value, 0, value.length);
                while (struct.more()) {
                    int t = struct.tag();
                    if (t < 0) return;
                    // Field 1 of a struct is its repeated map entry; each entry is flattened under
                    // the current key as prefix.
                    if (t >>> 3 == 1 && (t & 7) == 2) {
                        byte[] v = struct.bytes();
                        if (v == null) return;
                        mapEntry(v, key, out, depth + 1);
                    } else if (!struct.skip(t & 7)) {
                        return;
                    }
                }
            } else if (!reader.skip(wire)) {
                return;
            }
        }
    }

    /**
     * Returns the first length-delimited occurrence of the wanted field. It returns null if the
     * field is absent or a tag before it is malformed.
     */
    private static byte[] field(byte[] message, int wanted) {
        Reader reader = new Reader(message, 0, message == null ? 0 : message.length);
        while (reader.more()) {
            int tag = reader.tag();
            if (tag < 0) return null;
            if (tag >>> 3 == wanted && (tag & 7) == 2) return reader.bytes();
            if (!reader.skip(tag & 7)) return null;
        }
        return null;
    }

    /** Only the wire types this format uses; anything else is treated as malformed. */
    private static final class Reader {
        /**
         * The same array is only read; bytes() returns copied slices of it.
         */
        private final byte[] b;
        private int pos;
        private final int end;

        Reader(byte[] data, int offset, int length) {
            b = data;
            pos = offset;
            // Clamping to the array length keeps reads in bounds even if the given length is too
            // large.
            end = data == null ? 0 : Math.min(length, data.length);
        }

        boolean more() {
            return pos < end;
        }

        long varint() {
            long result = 0;
            // A varint has at most ten bytes (shifts 0 to 63). Running out of input, or finding no
            // final byte within ten, yields -1.
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos >= end) return -1;
                int value = b[pos++] & 0xFF;
                result |= (long) (value & 0x7F) << shift;
                if ((value & 0x80) == 0) return result & Long.MAX_VALUE;
            }
            return -1;
        }

        int tag() {
            long tag = varint();
            // Field number 0 and tags above int range are invalid and map to -1, which callers
            // treat as malformed.
            return tag < 0 || tag > Integer.MAX_VALUE || tag >>> 3 == 0 ? -1 : (int) tag;
        }

        byte[] bytes() {
            long length = varint();
            // The length is checked against the bytes left before anything is allocated. For
            // example, a length of 10 with 5 bytes left returns null.
            if (length < 0 || length > end - pos) return null;
            byte[] out = new byte[(int) length];
            System.arraycopy(b, pos, out, 0, (int) length);
            pos += (int) length;
            return out;
        }

        long fixed64() {
            if (end - pos < 8) { pos = end; return 0; }
            long value = 0;
            for (int i = 0; i < 8; i++) value |= (long) (b[pos++] & 0xFF) << (8 * i);
            return value;
        }

        /**
         * Only wire types 0, 1, 2 and 5 can be skipped. Group types 3 and 4, and 6 and 7, return
         * false, so the caller stops.
         */
        boolean skip(int wire) {
            switch (wire) {
                case 0: return varint() >= 0;
                case 1: if (end - pos < 8) return false; pos += 8; return true;
                case 2: return bytes() != null;
                case 5: if (end - pos < 4) return false; pos += 4; return true;
                default: return false;
            }
        }
    }
}
