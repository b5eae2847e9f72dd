package com.allavel.client.core.media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the GVariant text form that {@code gdbus call} prints, e.g.
 * {@code ({'PlaybackStatus': <'Playing'>, 'Position': <int64 1500000>},)}, into plain values:
 * arrays and tuples become {@link List}s, dictionaries {@link Map}s (insertion order), variants
 * their inner value, strings {@link String}, booleans {@link Boolean}, integers {@link Long} and
 * floating point {@link Double}. Type words ({@code int64}, {@code objectpath}, ...) and
 * {@code @type} annotations are skipped; {@code nothing} is null and {@code just v} is v.
 *
 * <p>The text comes from another process, so anything malformed gives null, never an
 * exception, and nesting deeper than {@link #MAX_DEPTH} counts as malformed.
 */
final class GVariantText {

    private static final int MAX_DEPTH = 32;

    /** Type words that may prefix a value; the value after them is read as usual. */
    private static final String[] TYPE_WORDS = {"boolean", "byte", "int16", "uint16", "int32", "uint32",
        "int64", "uint64", "handle", "double", "string", "objectpath", "signature"};

    private final String s;
    private int i;

    private GVariantText(String s) {
        this.s = s;
    }

    /** The value of the whole text, or null when it is null, empty or malformed. */
    static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            GVariantText p = new GVariantText(text);
            Object v = p.value(0);
            p.skipSpace();
            // Trailing text after the value means we misread it.
            return p.i == p.s.length() ? v : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** Thrown on malformed input and caught in {@link #parse}; carries no stack trace. */
    private static final class Malformed extends RuntimeException {
        Malformed() {
            super(null, null, false, false);
        }
    }

    private Object value(int depth) {
        if (depth > MAX_DEPTH) {
            throw new Malformed();
        }
        skipSpace();
        char c = peek();
        switch (c) {
            case '(':
                return list(')', depth);
            case '[':
                return list(']', depth);
            case '{':
                return dict(depth);
            case '<': {
                i++;
                Object inner = value(depth + 1);
                expect('>');
                return inner;
            }
            case '\'':
            case '"':
                return string();
            case '@': {
                // A type annotation such as "@as" or "@a{sv}": skip to the value after it.
                while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                return value(depth + 1);
            }
            default:
                break;
        }
        if (c == 'b' && i + 1 < s.length() && (s.charAt(i + 1) == '\'' || s.charAt(i + 1) == '"')) {
            i++; // a bytestring, read as text
            return string();
        }
        if (Character.isLetter(c)) {
            String word = word();
            switch (word) {
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                case "nothing":
                    return null;
                case "just":
                    return value(depth + 1);
                case "inf":
                    return Double.POSITIVE_INFINITY;
                case "nan":
                    return Double.NaN;
                default:
                    for (String t : TYPE_WORDS) {
                        if (t.equals(word)) {
                            return value(depth + 1);
                        }
                    }
                    throw new Malformed();
            }
        }
        return number();
    }

    /** A tuple or array: values separated by commas, a trailing comma allowed ("(x,)"). */
    private List<Object> list(char close, int depth) {
        i++;
        List<Object> out = new ArrayList<>();
        skipSpace();
        if (peek() == close) {
            i++;
            return out;
        }
        while (true) {
            out.add(value(depth + 1));
            skipSpace();
            char c = next();
            if (c == close) {
                return out;
            }
            if (c != ',') {
                throw new Malformed();
            }
            skipSpace();
            if (peek() == close) {
                i++;
                return out;
            }
        }
    }

    /** A dictionary {k: v, ...}, or a single dict entry {k, v}; both become a map. */
    private Map<Object, Object> dict(int depth) {
        i++;
        Map<Object, Object> out = new LinkedHashMap<>();
        skipSpace();
        if (peek() == '}') {
            i++;
            return out;
        }
        Object key = value(depth + 1);
        skipSpace();
        if (peek() == ',') {
            i++;
            out.put(key, value(depth + 1));
            expect('}');
            return out;
        }
        while (true) {
            expect(':');
            out.put(key, value(depth + 1));
            skipSpace();
            char c = next();
            if (c == '}') {
                return out;
            }
            if (c != ',') {
                throw new Malformed();
            }
            key = value(depth + 1);
        }
    }

    /** A quoted string with C-like escapes, in single or double quotes. */
    private String string() {
        char quote = next();
        StringBuilder b = new StringBuilder();
        while (true) {
            char c = next();
            if (c == quote) {
                return b.toString();
            }
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = next();
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'a': b.append('\u0007'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'v': b.append('\u000B'); break;
                case 'u': b.appendCodePoint(hex(4)); break;
                case 'U': b.appendCodePoint(hex(8)); break;
                // \\, \' and \" (and any other escaped character) stand for themselves.
                default: b.append(e); break;
            }
        }
    }

    private int hex(int digits) {
        if (i + digits > s.length()) {
            throw new Malformed();
        }
        int cp = 0;
        for (int k = 0; k < digits; k++) {
            char c = s.charAt(i++);
            int d = c < 128 ? Character.digit(c, 16) : -1;
            if (d < 0) {
                throw new Malformed();
            }
            cp = cp << 4 | d;
        }
        if (!Character.isValidCodePoint(cp)) {
            throw new Malformed();
        }
        return cp;
    }

    /** An integer (decimal or 0x hex, optionally signed) as Long, or a floating point number. */
    private Object number() {
        int start = i;
        if (peek() == '-' || peek() == '+') {
            i++;
        }
        if (s.startsWith("0x", i) || s.startsWith("0X", i)) {
            i += 2;
            int digits = i;
            while (i < s.length() && Character.digit(s.charAt(i), 16) >= 0 && s.charAt(i) < 128) {
                i++;
            }
            if (i == digits) {
                throw new Malformed();
            }
            long v = Long.parseUnsignedLong(s.substring(digits, i), 16);
            return s.charAt(start) == '-' ? -v : v;
        }
        boolean floating = false;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                i++;
            } else if (c == '.' || c == 'e' || c == 'E'
                    || ((c == '-' || c == '+') && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E'))) {
                floating = true;
                i++;
            } else {
                break;
            }
        }
        String t = s.substring(start, i);
        if (t.isEmpty() || t.equals("-") || t.equals("+")) {
            throw new Malformed();
        }
        if (floating) {
            return Double.parseDouble(t);
        }
        // uint64 values above Long.MAX_VALUE wrap negative, which callers read as unknown.
        return t.startsWith("-") ? Long.parseLong(t) : Long.parseUnsignedLong(t.startsWith("+") ? t.substring(1) : t);
    }

    private String word() {
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
            i++;
        }
        return s.substring(start, i);
    }

    private void skipSpace() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
    }

    private void expect(char c) {
        skipSpace();
        if (next() != c) {
            throw new Malformed();
        }
    }

    private char peek() {
        if (i >= s.length()) {
            throw new Malformed();
        }
        return s.charAt(i);
    }

    private char next() {
        char c = peek();
        i++;
        return c;
    }
}
