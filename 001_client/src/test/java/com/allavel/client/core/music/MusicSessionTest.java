/*
 * Feeds one MusicSession a sequence of per-tick inputs with a seeded Random and checks its status,
 * play time and countdown; each tick here advances time by 0.05 s, as 600 ticks read as 30.0 s.
 */
package com.allavel.client.core.music;

import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** The music session's states, its play time, and the frequency cap on the wait for the next song. */
class MusicSessionTest {
    /**
     * Both the session and the Random carry over between ticks, so each test's steps depend on the
     * ones before.
     */
    final MusicSession session = new MusicSession();
    final Random random = new Random(1);

    /**
     * Builds a fresh Input each call, so every other field keeps its default.
     */
    MusicSession.Status tick(Object track, boolean playing, int delay) {
        MusicSession.Input in = new MusicSession.Input();
        in.instance = track;
        in.playing = playing;
        in.nextSongDelay = delay;
        session.tick(in, random);
        return session.status();
    }

    @Test
    void statesFollowTheTrackTheHoldTheVolumeAndTheSituation() {
        Object song = new Object();
        assertEquals(MusicSession.Status.WAITING, tick(null, false, 600));
        assertEquals(30.0, session.secondsUntilNext());
        assertEquals(MusicSession.Status.PLAYING, tick(song, true, 0));
        tick(song, true, 0);
        tick(song, true, 0);
        // The tick that starts the track adds no time; the two after it add 0.05 s each.
        assertEquals(0.1, session.elapsedSeconds(), 1e-9);

        // A hold reads as stopped at once and while nothing plays; a track playing again lifts it.
        session.hold();
        assertEquals(MusicSession.Status.STOPPED, session.status());
        assertEquals(MusicSession.Status.STOPPED, tick(null, false, 600));
        // While held there is no countdown, shown as -1.
        assertEquals(-1, session.secondsUntilNext());
        assertEquals(MusicSession.Status.PLAYING, tick(song, true, 0));
        assertFalse(session.held());
        // The null tick in between makes the same song object count as a fresh start, so its time
        // restarts at 0.
        assertEquals(0.0, session.elapsedSeconds(), "a new track instance starts its own time");

        MusicSession.Input in = new MusicSession.Input();
        in.instance = song;
        in.playing = true;
        in.paused = true;
        session.tick(in, random);
        assertEquals(0.0, session.elapsedSeconds(), "paused ticks don't count");
        in.volumeOff = true;
        session.tick(in, random);
        // The volume being off outranks playing and paused.
        assertEquals(MusicSession.Status.OFF, session.status());
        in = new MusicSession.Input();
        // A fresh Input with only this flag changed shows a situation without music reads as
        // SILENT.
        in.situationHasMusic = false;
        session.tick(in, random);
        assertEquals(MusicSession.Status.SILENT, session.status());
    }

    @Test
    void frequencyCapsTheWaitOncePerStretchAndOnlyShortensIt() {
        MusicSession.Input in = new MusicSession.Input();
        in.nextSongDelay = 9000;
        in.minDelay = 12000;
        in.maxDelay = 24000;
        in.frequency = MusicFrequency.CONSTANT;
        // CONSTANT caps the 9000-tick wait to 100 ticks, which is 5.0 s.
        assertEquals(100, session.tick(in, random));
        assertEquals(5.0, session.secondsUntilNext());
        in.nextSongDelay = 99;
        // 99 ticks is already below the cap of 100, so nothing is returned.
        assertEquals(-1, session.tick(in, random), "a shorter wait is left alone");
        in.frequency = MusicFrequency.FREQUENT;
        in.nextSongDelay = 30000;
        int cap = session.tick(in, random);
        // A new frequency draws a new cap; 12000 ticks is 600 s.
        assertEquals(12000, cap, "drawn again for the new frequency, within its 10 minutes");
        in.nextSongDelay = 20000;
        assertEquals(cap, session.tick(in, random), "the same gap for the rest of the stretch");
        in.frequency = MusicFrequency.DEFAULT;
        // DEFAULT sets no cap.
        assertEquals(-1, session.tick(in, random));
        // Without a cap the countdown shows the game's delay, clamped to the situation's maximum.
        in.nextSongDelay = 30000;
        session.tick(in, random);
        // 30000 ticks would be 1500 s, but it is clamped to maxDelay 24000 ticks, 1200 s.
        assertEquals(1200.0, session.secondsUntilNext());
        in.nextSongDelay = Integer.MAX_VALUE;
        session.tick(in, random);
        // Integer.MAX_VALUE reads as no countdown at all.
        assertEquals(-1, session.secondsUntilNext());
    }
}
