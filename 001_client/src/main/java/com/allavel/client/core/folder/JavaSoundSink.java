/*
 * Plays signed 16-bit little-endian PCM through one Java Sound source line, which open creates
 * after closing any earlier one. The line buffer holds 250 ms of audio. write cuts input to whole
 * frames and loops until every byte is written or the line closes. pause, resume, flush and drain
 * pass straight to the line and do nothing when no line is open.
 */
package com.allavel.client.core.folder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Desktop output: one {@link SourceDataLine}, signed 16-bit little-endian
 * PCM, with a quarter second of line buffer. Writes block on the line.
 */
public final class JavaSoundSink implements AudioSink {
    private static final int BUFFER_MS = 250;

    private SourceDataLine line;
    private int rate;
    private int channels;

    @Override
    public void open(int sampleRate, int channelCount) throws Exception {
        // Releases any earlier line first. If the format check below then fails, the sink has no
        // line and write returns at once.
        close();
        AudioFormat fmt = new AudioFormat(sampleRate, 16, channelCount, true, false);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, fmt);
        if (!AudioSystem.isLineSupported(info)) {
            throw new LineUnavailableException("no output line for this format");
        }
        SourceDataLine l = (SourceDataLine) AudioSystem.getLine(info);
        // Example: 44100 Hz stereo gives 11025 frames of 4 bytes, so 44100 bytes of line buffer.
        l.open(fmt, PlaybackMath.bytesFor(BUFFER_MS, sampleRate, channelCount));
        l.start();
        // Fields are set only after open and start succeed.
        this.line = l;
        this.rate = sampleRate;
        this.channels = channelCount;
    }

    @Override
    public int sampleRate() {
        return rate;
    }

    @Override
    public int channels() {
        return channels;
    }

    @Override
    public void write(byte[] pcm, int len) {
        SourceDataLine l = line;
        if (l == null) return;
        int frame = channels * 2;
        // Drops a trailing partial frame. Example: stereo (frame 4) with len 10 writes 8 bytes.
        int n = len - (len % frame);
        int off = 0;
        while (off < n) {
            int w = l.write(pcm, off, n - off);   // blocks until space frees up
            // A zero-byte write on a still-open line retries. Once the line is closed, the loop
            // ends.
            if (w <= 0 && !l.isOpen()) return;
            off += Math.max(0, w);
        }
    }

    @Override
    public void pause() {
        if (line != null) line.stop();
    }

    @Override
    public void resume() {
        if (line != null) line.start();
    }

    @Override
    public void flush() {
        if (line != null) line.flush();
    }

    @Override
    public void drain() {
        if (line != null) line.drain();
    }

    @Override
    public void close() {
        SourceDataLine l = line;
        // The field is cleared before the line is stopped, so later write calls see null and
        // return.
        line = null;
        if (l == null) return;
        try {
            l.stop();
            l.flush();
            l.close();
        } catch (RuntimeException ignored) {
            // device vanished / already closed
        }
    }
}
