package com.allavel.client.core.folder;

import java.io.Closeable;

/**
 * The audio output, as an interface so the {@link FolderPlayer} does not depend
 * on a particular sound backend. Driven from a single thread.
 */
public interface AudioSink extends Closeable {

    /**
     * Open (or re-open) the line for the given format. Throws when it can't — the
     * caller then reports the audio output as unavailable and stops the run.
     */
    void open(int sampleRate, int channels) throws Exception;

    /** The format the line is currently open at. */
    int sampleRate();

    /**
     * Checked together with sampleRate() before each track; a mismatch in either triggers open().
     */
    int channels();

    /** Write {@code length} bytes of PCM. */
    void write(byte[] pcm, int length);

    /** Stop delivering audio (game/user pause). */
    void pause();

    /** Resume after {@link #pause}. */
    void resume();

    /** Discard whatever is buffered but not yet played (used on Next/Previous). */
    void flush();

    /** Block until everything written has been played out (end of a track). */
    void drain();

    /** Release the line. */
    @Override
    void close();

    /** Creates a sink. */
    interface Factory {
        /**
         * Called at most once per run, on the worker thread, when the first track needs output;
         * the same sink then serves every later track of that run.
         */
        AudioSink create();
    }
}
