package com.allavel.client.core.folder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** A folder of MP3s played through the MP3 decoder; the folder scan's and the ID3 reader's rules. */
class FolderMusicTest {
    @TempDir
    Path dir;

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /** An ID3v2 text frame: id, size (syncsafe in 2.4), flags, encoding byte, text. */
    static byte[] frame(int major, String id, int encoding, String text, Charset cs) {
        byte[] body = concat(new byte[] {(byte) encoding}, text.getBytes(cs));
        int n = body.length;
        byte[] head = major == 2
                ? new byte[] {0, 0, (byte) (n >> 16), (byte) (n >> 8), (byte) n}
                : major == 4 ? new byte[] {(byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127), 0, 0}
                : new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0};
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), major == 2 ? new byte[] {head[2], head[3], head[4]} : head, body);
    }

    /** The ID3v2 header (syncsafe size) and the frames. */
    static byte[] tag(int major, int flags, byte[]... frames) {
        byte[] body = concat(frames);
        int n = body.length;
        return concat(new byte[] {'I', 'D', '3', (byte) major, 0, (byte) flags,
                (byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127)}, body);
    }

    /** n silent MPEG-1 Layer III frames: 128 kbit/s, 44.1 kHz, mono, 417 bytes each. */
    static byte[] frames(int n) {
        byte[] out = new byte[417 * n];
        for (int i = 0; i < out.length; i += 417) {
            out[i] = (byte) 0xFF;
            out[i + 1] = (byte) 0xFB;
            out[i + 2] = (byte) 0x90;
            out[i + 3] = (byte) 0xC0;
        }
        return out;
    }

    /** An ID3v1 block: TAG, title(30), artist(30), the rest empty. */
    static byte[] v1(String title, String artist) {
        byte[] t = new byte[128];
        t[0] = 'T';
        t[1] = 'A';
        t[2] = 'G';
        System.arraycopy(title.getBytes(StandardCharsets.ISO_8859_1), 0, t, 3, title.length());
        System.arraycopy(artist.getBytes(StandardCharsets.ISO_8859_1), 0, t, 33, artist.length());
        return t;
    }

    static final class Sink implements AudioSink {
        volatile int rate, channels, written;
        public void open(int sampleRate, int channels) { rate = sampleRate; this.channels = channels; }
        public int sampleRate() { return rate; }
        public int channels() { return channels; }
        public void write(byte[] pcm, int length) { written += length; }
        public void pause() {}
        public void resume() {}
        public void flush() {}
        public void drain() {}
        public void close() {}
    }

    @Test
    void playsTheTaggedFileThroughTheDecoder() throws Exception {
        Files.write(dir.resolve("b.mp3"), concat(tag(3, 0,
                frame(3, "TIT2", 0, "My Title", StandardCharsets.ISO_8859_1),
                frame(3, "TPE1", 0, "My Artist", StandardCharsets.ISO_8859_1)), frames(40)));
        Sink sink = new Sink();
        List<String> started = Collections.synchronizedList(new ArrayList<>());
        FolderPlayer player = new FolderPlayer(Mp3Decoder::open, () -> sink, () -> 1.0, () -> false,
                (title, artist) -> started.add(title + " / " + artist), new Random(1));
        player.start(dir.toString());
        long until = System.currentTimeMillis() + 5000;
        while (sink.written == 0 && System.currentTimeMillis() < until) Thread.sleep(5);
        FolderPlayer.Status s = player.status();
        player.stop();
        assertEquals("My Title / My Artist", started.get(0));
        assertEquals(List.of(44100, 1), List.of(sink.rate, sink.channels));
        assertEquals(List.of(FolderPlayer.State.PLAYING, "My Title", "My Artist", 1),
                List.of(s.state, s.title, s.artist, s.tracks));
        // 40 frames of 1152 samples at 44.1 kHz.
        assertEquals(1045, s.durationMs, 30);
        assertEquals(FolderPlayer.State.IDLE, player.status().state);
    }

    @Test
    void scanKeepsVisibleMp3sInsideTheFolderAndNamesEachProblem() throws Exception {
        for (String f : List.of("b.mp3", "sub/A.MP3", ".hidden.mp3", ".dot/c.mp3", "c.ogg",
                "d1/d2/d3/d4/deep.mp3", "d1/d2/d3/d4/d5/too_deep.mp3")) {
            Files.createDirectories(dir.resolve(f).getParent());
            Files.write(dir.resolve(f), new byte[] {1});
        }
        FolderScanner.Result r = FolderScanner.scan("  \"" + dir + "\" ");
        List<String> found = new ArrayList<>();
        for (Path p : r.files) found.add(dir.toRealPath().relativize(p).toString().replace('\\', '/'));
        assertEquals(List.of("b.mp3", "d1/d2/d3/d4/deep.mp3", "sub/A.MP3"), found);
        assertFalse(r.truncated);
        assertTrue(FolderScanner.scan(dir.toString(), 3, 4).truncated);

        Path empty = Files.createDirectory(dir.resolve("empty"));
        assertEquals(FolderScanner.Error.INVALID, FolderScanner.scan("music/relative").error);
        assertEquals(FolderScanner.Error.INVALID, FolderScanner.scan(dir + "\nx").error);
        assertEquals(FolderScanner.Error.NOT_FOUND, FolderScanner.scan(dir.resolve("missing").toString()).error);
        assertEquals(FolderScanner.Error.NOT_A_FOLDER, FolderScanner.scan(dir.resolve("c.ogg").toString()).error);
        assertEquals(FolderScanner.Error.NO_MUSIC, FolderScanner.scan(empty.toString()).error);
    }

    @Test
    void tagsReadEachVersionAndEncodingAndFallBack() {
        // 2.4 with UTF-8 and syncsafe frame sizes; the album artist stands in for a missing artist.
        Id3Tags.Tags t = Id3Tags.parse(tag(4, 0, frame(4, "TIT2", 3, "Caf\u00e9", StandardCharsets.UTF_8),
                frame(4, "TPE2", 3, "Band", StandardCharsets.UTF_8)), new byte[0]);
        assertEquals(List.of("Caf\u00e9", "Band"), List.of(t.title, t.artist));
        // 2.2 with UTF-16 after a byte-order mark.
        t = Id3Tags.parse(tag(2, 0, frame(2, "TT2", 1, "\ufeffSong", StandardCharsets.UTF_16LE),
                frame(2, "TP1", 1, "\ufeffSinger", StandardCharsets.UTF_16LE)), new byte[0]);
        assertEquals(List.of("Song", "Singer"), List.of(t.title, t.artist));
        // 2.3 unsynchronised: an FF 00 pair in the tag reads as FF (\u00ff in Latin-1).
        byte[] unsync = tag(3, 0x80, frame(3, "TIT2", 0, "a\u00ff\u0000b", StandardCharsets.ISO_8859_1));
        unsync[17]--; // the frame size counts the bytes after undoing it
        assertEquals("a\u00ffb", Id3Tags.parse(unsync, new byte[0]).title);
        // ID3v1 fills only what version 2 lacks; no tags at all, or a frame overrunning the tag, read as nothing.
        t = Id3Tags.parse(tag(3, 0, frame(3, "TIT2", 0, "V2", StandardCharsets.ISO_8859_1)), v1("V1", "Old"));
        assertEquals(List.of("V2", "Old"), List.of(t.title, t.artist));
        byte[] overrun = tag(3, 0, frame(3, "TIT2", 0, "x", StandardCharsets.ISO_8859_1));
        overrun[17] = 100;
        assertNull(Id3Tags.parse(overrun, new byte[0]).title);
        assertNull(Id3Tags.parse(new byte[0], new byte[128]).title);
    }
}
