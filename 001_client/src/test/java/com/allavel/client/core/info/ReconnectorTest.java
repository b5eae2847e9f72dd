/*
 * Drives one Reconnector through a whole campaign with explicit millisecond times, then checks
 * which disconnect reasons and settings open a countdown at all.
 */
package com.allavel.client.core.info;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The reconnect countdown: who gets one, how long it runs, when it fires, and when the campaign ends. */
class ReconnectorTest {
    /**
     * Both tests treat this reason list as a plain drop, so it qualifies under the "dropped" mode.
     */
    static final List<String> TIMEOUT = List.of("disconnect.lost", "disconnect.timeout");

    @Test
    void countdownDoublesFiresOnceAndGivesUpAfterTheBudget() {
        Reconnector r = new Reconnector();
        r.connected("mc.example.net", 0);
        // The drop at 1000 with a 5000 ms base makes the reconnect due at 6000; the 2 is the
        // attempt budget that GAVE_UP reaches below.
        assertEquals(Reconnector.State.WAITING, r.disconnected(new Object(), TIMEOUT, "dropped", true, 2, 5000, 1000));
        assertEquals(5, r.secondsLeft(1000));
        // At 5999, 1 ms remains and rounds up to 1.
        assertEquals(1, r.secondsLeft(5999), "rounded up, never 0 while waiting");
        assertFalse(r.due(5999));
        assertTrue(r.due(6000));
        assertFalse(r.due(6000), "fires once");
        assertEquals(1, r.attempts());

        // The next screen of the same campaign waits twice as long; a rejoin that drops within 30 s keeps the count.
        r.connected("mc.example.net", 7000);
        Object screen = new Object();
        assertEquals(Reconnector.State.WAITING, r.disconnected(screen, TIMEOUT, "dropped", true, 2, 5000, 8000));
        // The same screen object returns its earlier decision even with an empty reason list.
        assertEquals(Reconnector.State.WAITING, r.disconnected(screen, List.of(), "dropped", true, 2, 5000, 8001),
                "one decision per screen");
        assertEquals(10, r.secondsLeft(8000));
        r.cancel();
        assertEquals(Reconnector.State.CANCELLED, r.state());
        assertFalse(r.due(99_000));
        // This second attempt uses up the budget of 2, so the next drop gives up.
        r.now(20_000);
        assertTrue(r.due(20_000), "reconnect now");
        assertEquals(Reconnector.State.GAVE_UP, r.disconnected(new Object(), TIMEOUT, "dropped", true, 2, 5000, 21_000));

        // Staying connected 30 s earns the budget back.
        r.connected("mc.example.net", 30_000);
        r.connected("mc.example.net", 60_000);
        assertEquals(0, r.attempts());
        // The doubled delay for six attempts from 5000 ms exceeds 120000, so the cap applies.
        assertEquals(120_000, Reconnector.delayMs(5000, 6), "capped at two minutes");
    }

    @Test
    void onlyDropsOrAnyNonBanReasonQualify() {
        Reconnector r = new Reconnector();
        r.connected("mc.example.net", 0);
        // Under "dropped" a kick reason anywhere in the list disqualifies; "any" accepts it; a ban
        // is refused even under "any".
        assertEquals(Reconnector.State.NOT_ELIGIBLE, r.disconnected(new Object(),
                List.of("disconnect.lost", "multiplayer.disconnect.kicked"), "dropped", true, 5, 5000, 0));
        assertEquals(Reconnector.State.WAITING, r.disconnected(new Object(),
                List.of("disconnect.lost", "multiplayer.disconnect.kicked"), "any", true, 5, 5000, 0));
        assertEquals(Reconnector.State.NOT_ELIGIBLE, r.disconnected(new Object(),
                List.of("disconnect.lost", "multiplayer.disconnect.banned"), "any", true, 5, 5000, 0));
        assertEquals(Reconnector.State.IDLE, r.disconnected(new Object(), TIMEOUT, "dropped", false, 5, 5000, 0),
                "auto-reconnect off");
        // After a deliberate leave, drops start nothing and the stored address is cleared.
        r.leftOnPurpose();
        assertEquals(Reconnector.State.IDLE, r.disconnected(new Object(), TIMEOUT, "dropped", true, 5, 5000, 0));
        assertNull(r.address());
    }
}
