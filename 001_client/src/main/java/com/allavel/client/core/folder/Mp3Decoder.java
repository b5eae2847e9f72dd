/*
 * Decodes an MP3 file frame by frame with JLayer into signed 16-bit little-endian PCM. open wraps
 * the file in a buffered stream. The constructor reads and decodes the first frame to fix the
 * sample rate, channel count and an estimated duration, and keeps that frame's samples as pending
 * bytes. read hands pending bytes out in chunks no larger than the caller's buffer, and decodes
 * the next frame once they run out. A frame with a different rate or channel count ends the
 * stream, and JLayer failures surface as IOException.
 */
package com.allavel.client.core.folder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * MP3 {@link AudioDecoder}, pure Java (JLayer), emitting signed 16-bit
 * little-endian PCM in the format of the first frame.
 */
public final class Mp3Decoder implements AudioDecoder {
    private final Bitstream stream;
    private final Decoder decoder = new Decoder();
    private final int sampleRate;
    private final int channels;
    private final long durationMs;

    private byte[] pending;
    private int pendingPos;
    private boolean done;

    private Mp3Decoder(InputStream in, long fileSize) throws IOException {
        this.stream = new Bitstream(in);
        try {
            // First frame defines the format.
            Header first = stream.readFrame();
            if (first == null) throw new IOException("no audio frames");
            // Duration is estimated from the first frame's header and the file size, capped at
            // Integer.MAX_VALUE. It is 0 when the size is not positive.
            durationMs = fileSize > 0
                    ? (long) first.total_ms((int) Math.min(Integer.MAX_VALUE, fileSize))
                    : 0;
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(first, stream);
            stream.closeFrame();
            this.sampleRate = out.getSampleFrequency();
            this.channels = out.getChannelCount();
            // Only mono or stereo at 8000 to 192000 Hz is accepted.
            if (sampleRate < 8000 || sampleRate > 192000 || channels < 1 || channels > 2) {
                throw new IOException("unsupported format");
            }
            this.pending = toBytes(out);
        } catch (JavaLayerException | RuntimeException e) {
            // unknown decoder failure == bad file, same verdict class
            close();
            // Every constructor failure, including the format check, becomes one IOException.
            throw new IOException("not a decodable MP3", e);
        }
    }

    public static Mp3Decoder open(Path file) throws IOException {
        // A symbolic link at the path is not followed, so opening it fails.
        InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS);
        try {
            return new Mp3Decoder(new BufferedInputStream(in, 65536), Files.size(file));
        } catch (IOException | RuntimeException e) {
            // Closes the raw stream when construction fails, so the file handle is not left open.
            try { in.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    private static byte[] toBytes(SampleBuffer sb) {
        short[] s = sb.getBuffer();
        int n = sb.getBufferLength();
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // Low byte first. Example: sample -2 (0xFFFE) becomes FE then FF.
            b[2 * i] = (byte) s[i];
            b[2 * i + 1] = (byte) (s[i] >> 8);
        }
        return b;
    }

    @Override
    public int sampleRate()  {
        return sampleRate;
    }

    @Override
    public int channels()    {
        return channels;
    }

    @Override
    public long durationMs() {
        return durationMs;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        if (pending == null || pendingPos >= pending.length) {
            // done makes every later call return -1 without touching the bitstream again.
            if (done) return -1;
            pending = nextFrame();
            pendingPos = 0;
            if (pending == null) {
                done = true;
                return -1;
            }
        }
        // A frame may take several reads. Example: 4608 pending bytes and a 4096-byte buffer give
        // 4096, then 512.
        int n = Math.min(buf.length, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, buf, 0, n);
        pendingPos += n;
        return n;
    }

    private byte[] nextFrame() throws IOException {
        try {
            Header h = stream.readFrame();
            if (h == null) return null;
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, stream);
            // The frame must be closed before the next readFrame can advance.
            stream.closeFrame();
            if (out.getSampleFrequency() != sampleRate || out.getChannelCount() != channels) {
                return null;   // mid-stream format change: treated as end of stream
            }
            return toBytes(out);
        } catch (JavaLayerException | RuntimeException e) {
            throw new IOException("decode error", e);
        }
    }

    @Override
    public void close() {
        try {
            stream.close();
        } catch (JavaLayerException | RuntimeException ignored) {
            // already closed
        }
    }
}
