package com.allavel.client.core.folder;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Something that turns one audio file into PCM. The player only talks to this
 * interface, so the real decoder can be swapped for another implementation.
 */
public interface AudioDecoder extends Closeable {

    /**
     * Size of the buffer the player hands to read(); 8 KiB holds a whole number of PCM16 frames
     * for mono or stereo.
     */
    int MIN_BUFFER = 8 * 1024;

    /**
     * Compared with the open sink's format before each track to decide whether the line must be
     * reopened.
     */
    int sampleRate();

    /** Number of 16-bit PCM channels. */
    int channels();

    /** Total runtime in milliseconds. */
    long durationMs();

    /**
     * Fill {@code pcm} with the next PCM16 frames. Return the number of bytes
     * written, or a negative number at the end of the stream.
     */
    int read(byte[] pcm) throws IOException;

    /** Opens one file for decoding. Throws {@link IOException} when it can't. */
    interface Opener {
        AudioDecoder open(Path file) throws IOException;
    }
}
