package com.allavel.client.core.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a newline-terminated frame without trusting the peer to stop sending.
 *
 * <p>{@link java.io.BufferedReader#readLine()} buffers as much as the peer sends before returning,
 * so a line with no terminator grows without bound — a malformed or hostile launcher could exhaust
 * memory by streaming megabytes without ever sending {@code \n}. This enforces the cap <em>while
 * reading</em>, throwing {@link TooLongException} before the line is materialised.
 *
 * <p>One reader is owned per connection and is not shared across threads.
 */
public final class LineReader {
    /** A frame exceeded the cap and the connection must be dropped. */
    public static final class TooLongException extends IOException {
        public TooLongException(int limit) {
            super("line longer than " + limit + " bytes");
        }
    }

    private final InputStream in;
    private final int maxBytes;

    /**
     * Bytes of the line so far. Like pos and len, it survives a SocketTimeoutException, so a line
     * split across a quiet second resumes where it stopped.
     */
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private final byte[] buffer = new byte[8192];
    private int pos;
    private int len;

    public LineReader(InputStream in, int maxBytes) {
        this.in = in;
        this.maxBytes = maxBytes;
    }

    /**
     * Returns the next line (without the terminator), or {@code null} at end of stream.
     *
     * @throws TooLongException if a frame exceeds the cap before its terminator arrives
     * @throws java.net.SocketTimeoutException propagated so the caller can treat a quiet connection
     *     as normal
     */
    public String readLine() throws IOException {
        while (true) {
            // Drain the buffer first, so the cap is checked byte-by-byte during the read rather
            // than after the whole line has already been pulled in.
            while (pos < len) {
                byte b = buffer[pos++];
                if (b == '\n') {
                    // Decoded only once the whole line is in, so a multi-byte UTF-8 character
                    // split across reads comes out whole.
                    byte[] bytes = partial.toByteArray();
                    partial.reset();
                    int end = bytes.length;
                    // A CRLF ending is accepted, though the \r still counts toward the cap.
                    if (end > 0 && bytes[end - 1] == '\r') {
                        end--;
                    }
                    return new String(bytes, 0, end, StandardCharsets.UTF_8);
                }
                // Checked before writing, so a line of exactly maxBytes bytes is accepted and one
                // more byte throws. partial is not reset, because the connection is dropped.
                if (partial.size() >= maxBytes) {
                    throw new TooLongException(maxBytes);
                }
                partial.write(b);
            }
            int n = in.read(buffer);
            if (n < 0) {
                // Bytes of an unterminated final line are discarded.
                return null;
            }
            pos = 0;
            len = n;
        }
    }
}
