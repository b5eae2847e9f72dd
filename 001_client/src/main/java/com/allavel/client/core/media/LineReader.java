package com.allavel.client.core.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a helper's output line by line without trusting it to stop sending: at most
 * {@link MediaText#MAX_LINE} bytes of a line are kept. An over-long line is not an error; its
 * first bytes come back flagged by {@link #oversize()} and the rest up to the newline is skipped,
 * so the helper keeps running.
 *
 * <p>One reader per stream; not shared across threads.
 */
final class LineReader {

    private final InputStream in;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private final byte[] buffer = new byte[8192];
    private int pos;
    private int len;
    private boolean oversize;

    LineReader(InputStream in) {
        this.in = in;
    }

    /**
     * The next line without its "\n" (or "\r\n"), or null at end of stream. An unterminated
     * final line is discarded.
     */
    String next() throws IOException {
        line.reset();
        oversize = false;
        while (true) {
            while (pos < len) {
                byte b = buffer[pos++];
                if (b == '\n') {
                    // Decoded only once the whole line is in, so a UTF-8 character split across
                    // reads comes out whole.
                    byte[] bytes = line.toByteArray();
                    int end = bytes.length;
                    if (end > 0 && bytes[end - 1] == '\r') end--;
                    return new String(bytes, 0, end, StandardCharsets.UTF_8);
                }
                // Past the cap bytes are counted out, not stored: a line of exactly MAX_LINE bytes
                // is whole, one byte more is flagged.
                if (line.size() < MediaText.MAX_LINE) line.write(b);
                else oversize = true;
            }
            int n = in.read(buffer);
            if (n < 0) return null;
            pos = 0;
            len = n;
        }
    }

    /** True iff the line last returned by {@link #next()} was longer than the cap. */
    boolean oversize() {
        return oversize;
    }

    /**
     * Reads {@code in} to its end, keeping at most the first {@code cap} bytes (0 keeps nothing).
     * Reading goes on past the cap so a child process never blocks on a full pipe.
     */
    static byte[] drain(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            int room = cap - out.size();
            if (room > 0) out.write(buf, 0, Math.min(room, n));
        }
        return out.toByteArray();
    }
}
