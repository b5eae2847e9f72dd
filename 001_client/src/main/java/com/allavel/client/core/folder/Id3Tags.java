package com.allavel.client.core.folder;

import com.allavel.client.core.radio.RadioText;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * ID3 title/artist reader for local files.
 *
 * We read only the bytes we need: the leading ID3v2 block (capped at
 * {@link #MAX_TAG_BYTES}) and the trailing 128-byte ID3v1 block.
 *
 * <p>Everything is best-effort and total: malformed, foreign or hostile
 * tags yield "nothing" for that field, never an exception. Frame sizes
 * and offsets are checked against the tag, output is capped via
 * RadioText. No external tag library: pure JDK.
 *
 * <p>Covered: ID3v1 for title/artist and ID3v2.2/2.3/2.4 for TIT2/TT2
 * (title), TPE1/TP1 (artist) and TPE2/TP2 (artist fallback). Compressed
 * and encrypted frames are skipped.
 */
public final class Id3Tags {
    /** Cap on the ID3v2 body we read and buffer per file. */
    public static final int MAX_TAG_BYTES = 256 * 1024;

    /** Best-effort fields of one file; both null = nothing to show. */
    public static final class Tags {
        /** cleaned (RadioText rules), or null */
        public final String title;
        /** cleaned, or null */
        public final String artist;

        Tags(String title, String artist) {
            this.title = title;
            this.artist = artist;
        }
    }

    private static final Tags NONE = new Tags(null, null);

    private Id3Tags() {
    }

    /**
     * Reads the title/artist of a file, if it carries any. Never throws —
     * I/O errors yield {@link #NONE}.
     */
    public static Tags read(Path file) {
        try (SeekableByteChannel ch = Files.newByteChannel(file)) {
            // leading ID3v2 block (header + declared body, capped)
            byte[] head = readAt(ch, 0L, 10);
            // Stays empty when the file has no leading ID3 magic, so parse then relies on the
            // trailing ID3v1 block alone.
            byte[] v2 = new byte[0];
            if (head.length == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                // Syncsafe size counts only the body after the 10-byte header; the largest
                // possible value is 2^28-1.
                long size = syncsafe(head, 6);
                // Capped at MAX_TAG_BYTES, and readAt may return fewer bytes on a short file, so
                // v2 holds only what was actually read.
                byte[] body = readAt(ch, 10L, (int) Math.min(size, MAX_TAG_BYTES));
                v2 = new byte[10 + body.length];
                System.arraycopy(head, 0, v2, 0, 10);
                System.arraycopy(body, 0, v2, 10, body.length);
            }
            // trailing ID3v1 block (fixed 128 bytes)
            long length = ch.size();
            // A file under 128 bytes has no ID3v1 slot; the empty tail then fails parseV1's length
            // check.
            byte[] tail = length >= 128 ? readAt(ch, length - 128, 128) : new byte[0];
            return parse(v2, tail);
        } catch (IOException | RuntimeException e) {
            return NONE;
        }
    }

    private static byte[] readAt(SeekableByteChannel ch, long pos, int len) throws IOException {
        ch.position(pos);
        // A negative length becomes an empty buffer, because allocate rejects negative capacities.
        ByteBuffer b = ByteBuffer.allocate(Math.max(0, len));
        // Stops at end of file or on a zero-byte read, so the result may be shorter than len.
        while (b.hasRemaining() && ch.read(b) > 0) {
        }
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    /**
     * Pure parser over the tag regions: {leading ID3v2 bytes (possibly
     * empty), trailing ID3v1 bytes (possibly empty)} → title/artist.
     * Priority per field: ID3v2 ({@code TIT2}/{@code TPE1}, album-artist
     * {@code TPE2} as artist fallback), then ID3v1 for any still-missing
     * field.
     */
    public static Tags parse(byte[] v2, byte[] v1) {
        String title = null;
        String artist = null;
        String artist2 = null;
        try {
            String[] t = parseV2(v2);
            title = t[0];
            artist = t[1];
            artist2 = t[2];
        } catch (RuntimeException e) {
            // total parser: corrupted tags beyond the bounds checks still degrade
        }
        // Album-artist is used only when no TPE1/TP1 was found.
        if (artist == null) artist = artist2;
        // ID3v1 fills only missing fields and never overrides ID3v2.
        if (title == null || artist == null) {
            String[] old = parseV1(v1);
            if (title == null) title = old[0];
            if (artist == null) artist = old[1];
        }
        // Empty strings count as absent, so two empty fields still collapse to NONE.
        if (title != null && title.isEmpty()) title = null;
        if (artist != null && artist.isEmpty()) artist = null;
        return title == null && artist == null ? NONE : new Tags(title, artist);
    }

    /** ID3v1: {TAG title(30) artist(30) ...}, fixed layout. */
    private static String[] parseV1(byte[] t) {
        String[] out = new String[2];
        if (t.length == 128 && t[0] == 'T' && t[1] == 'A' && t[2] == 'G') {
            // Title sits at bytes 3..32 and artist at 33..62, each 30 bytes.
            out[0] = RadioText.clean(latin1(t, 3, 30), 120);
            out[1] = RadioText.clean(latin1(t, 33, 30), 120);
        }
        return out;
    }

    /** Trim at the first NUL, decode Latin-1 (ID3v1 has no encoding byte). */
    private static String latin1(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
    }

    /**
     * ID3v2.2/2.3/2.4 frame walk, extended header honored for 2.3
     * (byte-size) and 2.4 (syncsafe), tag-level unsynchronization
     * undone for 2.2/2.3. Result is {@code {title, artist,
     * albumArtistFallback}}, each null when absent.
     */
    private static String[] parseV2(byte[] t) {
        String[] out = new String[3]; // {TIT2, TPE1, TPE2-as-artist fallback}
        if (t.length < 10 || t[0] != 'I' || t[1] != 'D' || t[2] != '3') return out;
        int major = t[3] & 0xFF;
        if (major < 2 || major > 4) return out;
        int flags = t[5] & 0xFF;
        byte[] body = new byte[t.length - 10];
        System.arraycopy(t, 10, body, 0, body.length);
        // Tag-level unsynchronization; v2.4 uses per-frame flags instead.
        if ((flags & 0x80) != 0 && major <= 3) body = unsync(body);

        int pos = 0;
        if ((flags & 0x40) != 0 && major >= 3 && body.length >= 4) {
            // 2.4 syncsafe size includes its own 4 bytes; 2.3 doesn't
            long ext = major == 4 ? syncsafe(body, 0) : (be32(body, 0) + 4);
            if (ext < 4 || ext > body.length) return out;
            pos = (int) ext;
        }
        int idLen = major == 2 ? 3 : 4;
        int headLen = major == 2 ? 6 : 10;
        // A zero byte where a frame id should be is padding, and it ends the walk.
        while (pos + headLen <= body.length && body[pos] != 0) {
            String id = new String(body, pos, idLen, StandardCharsets.ISO_8859_1);
            long size;
            if (major == 2) size = ((body[pos + 3] & 0xFFL) << 16) | ((body[pos + 4] & 0xFFL) << 8) | (body[pos + 5] & 0xFFL);
            else size = major == 3 ? be32(body, pos + 4) : syncsafe(body, pos + 4);
            int frameFlags = major == 2 ? 0 : ((body[pos + 8] & 0xFF) << 8) | (body[pos + 9] & 0xFF);
            int start = pos + headLen;
            // A frame larger than the rest of the body stops the walk. This also keeps start +
            // size within int.
            if (size < 0 || size > body.length - start) break;
            int end = start + (int) size;
            // pos moves on before the slot checks, so every continue below goes to the next frame.
            pos = end;

            int slot = id.equals("TIT2") || id.equals("TT2") ? 0
                    : (id.equals("TPE1") || id.equals("TP1") ? 1 : (id.equals("TPE2") || id.equals("TP2") ? 2 : -1));
            if (slot < 0 || out[slot] != null) continue; // first wins
            String text;
            if (major == 4) {
                // In 2.4 format flags, 0x0008 is compression and 0x0004 is encryption.
                if ((frameFlags & 0x000C) != 0) continue; // compressed/encrypted: unsupported
                int ds = start;
                // The 4-byte data length indicator is skipped, and its value is not used.
                if ((frameFlags & 0x0001) != 0) { // data length indicator
                    if (end - ds < 4) continue;
                    ds += 4;
                }
                byte[] data = new byte[end - ds];
                System.arraycopy(body, ds, data, 0, data.length);
                if ((frameFlags & 0x0002) != 0) data = unsync(data);
                text = decodeText(data, 0, data.length);
            } else {
                // In 2.3 format flags, 0x0080 is compression and 0x0040 is encryption.
                if (major == 3 && (frameFlags & 0x00C0) != 0) continue; // 2.3 compressed/encrypted flags
                text = decodeText(body, start, end);
            }
            if (text != null) out[slot] = RadioText.clean(text, 120);
        }
        return out;
    }

    /** Decode one text frame: encoding byte + data, up to the first terminator. */
    private static String decodeText(byte[] b, int start, int end) {
        // A frame needs an encoding byte plus at least one data byte.
        if (end - start < 2) return null;
        int enc = b[start] & 0xFF;
        int s = start + 1;
        Charset cs;
        boolean wide = false;
        switch (enc) {
            case 0:
                cs = StandardCharsets.ISO_8859_1;
                break;
            case 1:
                wide = true;
                // A byte-order mark selects the charset and is excluded from the text.
                if (end - s >= 2 && (b[s] & 0xFF) == 0xFF && (b[s + 1] & 0xFF) == 0xFE) {
                    cs = StandardCharsets.UTF_16LE;
                    s += 2;
                } else if (end - s >= 2 && (b[s] & 0xFF) == 0xFE && (b[s + 1] & 0xFF) == 0xFF) {
                    cs = StandardCharsets.UTF_16BE;
                    s += 2;
                } else {
                    cs = StandardCharsets.UTF_16LE; // BOM-less defaults to LE
                }
                break;
            case 2:
                cs = StandardCharsets.UTF_16BE;
                wide = true;
                break;
            case 3:
                cs = StandardCharsets.UTF_8;
                break;
            default:
                return null;
        }
        int e = s;
        if (!wide) {
            while (e < end && b[e] != 0) e++;
        } else {
            while (e + 1 < end && (b[e] != 0 || b[e + 1] != 0)) e += 2;
            // With no terminator, the rest is taken, rounded down to whole code units: 5 bytes
            // become 4.
            if (e + 1 >= end) e = s + (((end - s) / 2) * 2);
        }
        return new String(b, s, Math.max(0, e - s), cs);
    }

    /** Undo unsynchronization: every FF 00 pair becomes FF. */
    static byte[] unsync(byte[] b) {
        byte[] out = new byte[b.length];
        int n = 0;
        for (int i = 0; i < b.length; i++) {
            out[n++] = b[i];
            // Example: FF 00 E0 becomes FF E0. Output is never longer than input.
            if ((b[i] & 0xFF) == 0xFF && i + 1 < b.length && b[i + 1] == 0) i++;
        }
        byte[] cut = new byte[n];
        System.arraycopy(out, 0, cut, 0, n);
        return cut;
    }

    private static long syncsafe(byte[] b, int off) {
        // Seven bits per byte. Example: 00 00 02 01 gives 2*128 + 1 = 257.
        return ((b[off] & 0x7FL) << 21) | ((b[off + 1] & 0x7FL) << 14) | ((b[off + 2] & 0x7FL) << 7) | (b[off + 3] & 0x7FL);
    }

    private static long be32(byte[] b, int off) {
        // Computed in long so a set top bit stays positive, up to 4294967295.
        return ((b[off] & 0xFFL) << 24) | ((b[off + 1] & 0xFFL) << 16) | ((b[off + 2] & 0xFFL) << 8) | (b[off + 3] & 0xFFL);
    }
}
