package com.allavel.client.core.music;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Length of an Ogg bitstream — OGG Vorbis (.ogg) and Opus (.opus) — from its
 * page headers, without decoding the track. The last page's granule position
 * is the bitstream length in samples; divide by the stream's fixed sample rate.
 *
 * <p>The caller owns (and closes) the stream. Only the first logical stream
 * (the serial of the first page) is measured.
 */
public final class OggLength {

    /** Hard cap on pages scanned so a corrupt or endless stream cannot spin forever. */
    private static final int MAX_PAGES = 200_000;

    private OggLength() {}

    /**
     * Length in seconds, or 0 when the stream is not Ogg Vorbis/Opus or malformed.
     * A clean EOF at a page boundary ends the scan; a page truncated after the
     * first one throws {@link EOFException}.
     */
    public static double seconds(InputStream in) throws IOException {
        // An Ogg page header is 27 bytes: the "OggS" capture pattern at 0..3, the granule position
        // at 6..13, the serial at 14..17 and the segment count at 26.
        byte[] page = new byte[27];
        long rate = 0;
        long opusPreSkip = 0;
        long serial = 0;
        long lastGranule = -1;
        // When the cap is reached, the length comes from the last granule seen so far, not from
        // the end of the stream.
        for (int pages = 0; pages < MAX_PAGES; pages++) {
            try {
                if (!readFully(in, page, 0, 27, true)) break;       // clean EOF at a page boundary
            } catch (EOFException e) {
                if (pages == 0) return 0;                           // not even one full page header
                throw e;
            }
            if (page[0] != 'O' || page[1] != 'g' || page[2] != 'g' || page[3] != 'S') return 0;
            // The granule is read as a signed 64-bit value, so all 0xFF bytes give -1.
            long granule = le(page, 6, 8);
            long pageSerial = le(page, 14, 4);
            // Each lacing byte is one segment's size, so a body is at most 255 * 255 = 65025
            // bytes.
            byte[] segs = new byte[page[26] & 0xFF];
            readFully(in, segs, 0, segs.length, false);
            int bodyLen = 0;
            for (byte s : segs) bodyLen += s & 0xFF;
            if (pages == 0) {                                       // first page: identification header
                serial = pageSerial;
                byte[] body = new byte[bodyLen];
                readFully(in, body, 0, bodyLen, false);
                // Vorbis layout: packet type 1, "vorbis", a 4-byte version at 7..10, channels at
                // 11 and the rate at 12..15. That is why 16 bytes are needed.
                if (bodyLen >= 16 && body[0] == 1 && body[1] == 'v' && body[2] == 'o'
                        && body[3] == 'r' && body[4] == 'b' && body[5] == 'i' && body[6] == 's') {
                    rate = le(body, 12, 4);                         // vorbis_version, audio_sample_rate
                } else if (bodyLen >= 12
                        && new String(body, 0, 8, "US-ASCII").equals("OpusHead")) {
                    rate = 48000;                                   // Opus granules are always 48 kHz
                    // Pre-skip is the little-endian 16-bit field at 10..11 after "OpusHead",
                    // version and channel count. The 12-byte check covers it.
                    opusPreSkip = le(body, 10, 2);
                } else {
                    return 0;
                }
            } else {
                skipFully(in, bodyLen);                             // strictly sequential, no seek needed
                if (pageSerial == serial && granule != -1) {
                    lastGranule = granule;                          // -1 means "no packet ends on this page"
                }
            }
        }
        // A stream with only the identification page, or with no granule on this serial, ends
        // here.
        if (rate <= 0 || lastGranule <= 0) return 0;
        // For example, an Opus last granule of 480312 with pre-skip 312 gives 480000 / 48000 =
        // 10.0 s.
        return Math.max(0, lastGranule - opusPreSkip) / (double) rate;
    }

    private static long le(byte[] b, int off, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /**
     * @return true on full read, false on clean EOF before the first byte (only
     * allowed when {@code eofOkAtStart}); throws if EOF strikes mid-read.
     */
    private static boolean readFully(InputStream in, byte[] buf, int off, int len,
                                     boolean eofOkAtStart) throws IOException {
        int done = 0;
        while (done < len) {
            int n = in.read(buf, off + done, len - done);
            if (n < 0) {
                if (done == 0 && eofOkAtStart) return false;
                throw new EOFException("truncated Ogg page");
            }
            done += n;
        }
        return true;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s > 0) { n -= s; continue; }
            // skip may return 0 before EOF, so a single read tells a stalled skip from a real end.
            if (in.read() < 0) throw new EOFException("truncated Ogg page");
            n--;
        }
    }
}
