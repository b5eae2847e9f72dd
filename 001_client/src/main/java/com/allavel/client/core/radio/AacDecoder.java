package com.allavel.client.core.radio;

import com.allavel.client.core.folder.AudioDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;
import net.sourceforge.jaad.mp4.MP4Container;
import net.sourceforge.jaad.mp4.api.AudioTrack;
import net.sourceforge.jaad.mp4.api.Frame;
import net.sourceforge.jaad.mp4.api.Movie;
import net.sourceforge.jaad.mp4.api.Track;

/**
 * Decodes the AAC audio of an in-memory MP4 to 16-bit signed little-endian PCM
 * with JAAD.
 *
 * <p>The first frame at or after the start position is decoded eagerly inside
 * {@link #open}, so an undecodable file or an unsupported format is refused
 * before playback starts; {@link #read} hands that frame out first and then
 * decodes the following frames one by one.</p>
 */
public final class AacDecoder implements AudioDecoder {
    private final AudioTrack track;
    private final Decoder decoder;
    private final SampleBuffer samples;
    private final int sampleRate;
    private final int channels;
    private final long durationMs;

    /** PCM of the most recently decoded frame, not yet fully handed out by read(). */
    private byte[] pending;
    private int pendingPos;

    private AacDecoder(AudioTrack track, Decoder decoder, SampleBuffer samples,
                       long durationMs, byte[] first, int sampleRate, int channels) {
        this.track = track;
        this.decoder = decoder;
        this.samples = samples;
        this.durationMs = durationMs;
        this.pending = first;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * Parses the MP4, skips to the first frame at or after {@code startMs}
     * (minus 100 ms) and decodes that one frame. Throws {@code IOException}
     * for anything not decodable - including RuntimeExceptions out of the
     * parser/decoder, translated here so callers only see checked errors.
     */
    public static AacDecoder open(byte[] data, long startMs) throws IOException {
        if (!looksLikeMp4(data)) {
            throw new IOException("not an MP4 file");
        }
        try {
            MP4Container container = new MP4Container(new ByteArrayInputStream(data));
            Movie movie = container.getMovie();
            List<Track> tracks = movie.getTracks(AudioTrack.AudioCodec.AAC);
            if (tracks.isEmpty()) {
                throw new IOException("no AAC track");
            }
            AudioTrack track = (AudioTrack) tracks.get(0);
            Decoder decoder = new Decoder(track.getDecoderSpecificInfo());
            SampleBuffer samples = new SampleBuffer();
            // Asks for little-endian output; pcm() still swaps if the buffer reports big-endian.
            samples.setBigEndian(false);

            // Start slightly before the requested position.
            double targetSec = Math.max(0L, startMs) / 1000.0 - 0.1;
            // Targets 100 ms before startMs: startMs 5000 gives 4.9 s. A negative startMs counts
            // as 0, so the target is -0.1 s and the first frame is taken. If every frame lies
            // before the target, open fails.
            Frame first = null;
            while (track.hasMoreFrames()) {
                Frame frame = track.readNextFrame();
                if (frame == null) {
                    break;
                }
                if (frame.getTime() >= targetSec) {
                    first = frame;
                    break;
                }
            }
            if (first == null) {
                throw new IOException("past the end of the song");
            }
            // Sample rate, channels and bit depth are only read after this decode, so the format
            // check must come after it.
            decoder.decodeFrame(first.getData(), samples);
            byte[] firstPcm = pcm(samples);
            int sampleRate = samples.getSampleRate();
            int channels = samples.getChannels();
            // Only 8-192 kHz, mono or stereo, 16-bit output is accepted; anything else fails in
            // open, before read() is ever called.
            if (sampleRate < 8000 || sampleRate > 192000
                    || channels < 1 || channels > 2
                    || samples.getBitsPerSample() != 16) {
                throw new IOException("unsupported format");
            }
            // getDuration() is in seconds; 12.3456 s becomes 12345 ms (truncated).
            return new AacDecoder(track, decoder, samples,
                    (long) (movie.getDuration() * 1000.0),
                    firstPcm, sampleRate, channels);
        } catch (RuntimeException e) {
            // JAAD throws runtime exceptions on data it cannot read.
            throw new IOException("not a decodable AAC file", e);
        }
    }

    /** MP4/M4A starts with an ftyp box: the box type "ftyp" sits at bytes 4..7. */
    static boolean looksLikeMp4(byte[] d) {
        // Null or shorter than 16 bytes is never taken for an MP4, so indexes 4..7 are always in
        // range.
        if (d == null || d.length < 16) {
            return false;
        }
        // the box type must be printable ASCII
        for (int i = 4; i < 8; i++) {
            if (d[i] < 0x20 || d[i] > 0x7e) {
                return false;
            }
        }
        return d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p';
    }

    /** The decoder buffer as 16-bit signed little-endian PCM (swaps big-endian). */
    private static byte[] pcm(SampleBuffer sb) {
        byte[] src = sb.getData();
        // A new array, so the swap below never changes the decoder buffer's bytes.
        byte[] out = new byte[src.length];
        System.arraycopy(src, 0, out, 0, src.length);
        if (sb.isBigEndian()) {
            // A trailing odd byte, if any, stays unswapped.
            for (int i = 0; i + 1 < out.length; i += 2) {
                byte t = out[i];
                out[i] = out[i + 1];
                out[i + 1] = t;
            }
        }
        return out;
    }

    @Override
    public int sampleRate() {
        return sampleRate;
    }

    @Override
    public int channels() {
        return channels;
    }

    @Override
    public long durationMs() {
        return durationMs;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        // Loops until there is PCM to hand out. A frame that decodes to zero bytes reads the next
        // frame. The first call serves the frame decoded in open.
        while (pending == null || pendingPos >= pending.length) {
            try {
                if (!track.hasMoreFrames()) {
                    return -1;
                }
                Frame frame = track.readNextFrame();
                if (frame == null) {
                    return -1;
                }
                decoder.decodeFrame(frame.getData(), samples);
            } catch (RuntimeException e) {
                // A frame we cannot decode ends the song with a checked error.
                throw new IOException("decode error", e);
            }
            pending = pcm(samples);
            pendingPos = 0;
        }
        // Hands out at most buf.length bytes and keeps the rest for the next call. An empty buf
        // returns 0 and consumes nothing.
        int n = Math.min(buf.length, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, buf, 0, n);
        pendingPos += n;
        return n;
    }

    @Override
    public void close() {
        // Only drops the pending PCM. The track and decoder stay referenced.
        pending = null;
    }
}
