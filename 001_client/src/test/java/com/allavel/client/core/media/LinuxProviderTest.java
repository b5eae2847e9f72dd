/*
 * Feeds LinuxProvider fixed playerctl and gdbus text and checks what it parses, including the null
 * or empty result it gives for cut or malformed replies.
 */
package com.allavel.client.core.media;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** What playerctl and gdbus print, as LinuxProvider reads it. */
class LinuxProviderTest {

    @Test
    void playerctlPrintsTheFieldsInTheParsersOrderAndAShortLineIsAnError() {
        // The split limit of -1 keeps trailing empty fields, so this pins FORMAT to exactly these
        // six fields in the order the line parser reads them.
        assertArrayEquals(new String[] {"{{status}}", "{{playerName}}", "{{title}}", "{{artist}}",
                "{{mpris:length}}", "{{position}}"}, LinuxProvider.FORMAT.split(LinuxProvider.SEP, -1));
        // Only three of the six fields are present, so the line reads as an error.
        assertEquals(MediaReading.Kind.ERROR, new LinuxProvider().parseLine("Playing\tspotify\tSong", 0).kind);
    }

    @Test
    void gdbusRepliesParse() {
        // Only names with the MPRIS prefix are kept, in order; the bus itself and unique names
        // such as ':1.7' are dropped.
        String names = "(['org.freedesktop.DBus', ':1.7', 'org.mpris.MediaPlayer2.spotify', "
                + "'org.mpris.MediaPlayer2.vlc.instance42'],)";
        assertEquals(List.of("org.mpris.MediaPlayer2.spotify", "org.mpris.MediaPlayer2.vlc.instance42"),
                LinuxProvider.busNames(names));

        String props = "({'CanGoNext': <true>, 'CanGoPrevious': <false>, 'CanPause': <true>, "
                + "'Metadata': <{'mpris:trackid': <objectpath '/com/spotify/track/1'>, "
                + "'mpris:length': <uint64 240000000>, 'xesam:artist': <['Ann', \"Bo's Band\"]>, "
                + "'xesam:title': <'Tab\\tand \\u00e9'>, 'xesam:genre': <@as []>}>, "
                + "'PlaybackStatus': <'Paused'>, 'Position': <int64 61000000>, 'Rate': <1.0>},)";
        MediaSnapshot s = LinuxProvider.fromProperties(props, "org.mpris.MediaPlayer2.spotify", 0);
        assertNotNull(s);
        // Microsecond values are divided by 1000 (61000000 becomes 61000 ms, 240000000 becomes
        // 240000 ms), the player is the bus name after the prefix, and artists join with ", ".
        assertEquals(List.of("Ann, Bo's Band", "spotify", MediaSnapshot.Status.PAUSED, 61000L, 240000L, true, false),
                List.of(s.artist, s.player, s.status, s.positionMs, s.durationMs, s.canNext, s.canPrevious));
        // Only the title's ends are checked, around the escaped tab.
        assertTrue(s.title.startsWith("Tab") && s.title.endsWith("and \u00e9"), s.title);

        // Malformed or cut-off output reads as nothing, never as an exception.
        assertTrue(LinuxProvider.busNames("(['org.mpris.MediaPlayer2.spotify'").isEmpty());
        assertNull(LinuxProvider.fromProperties("({'Metadata': <{'xesam:title': <'x'>}>", "org.mpris.MediaPlayer2.a", 0));
        // Balanced but 100-deep nesting also yields null, so parse limits depth as well as
        // rejecting bad text.
        assertNull(GVariantText.parse("[".repeat(100) + "]".repeat(100)));
    }
}
