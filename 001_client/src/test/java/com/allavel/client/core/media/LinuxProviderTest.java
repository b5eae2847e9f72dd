package com.allavel.client.core.media;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** What playerctl and gdbus print, as LinuxProvider reads it. */
class LinuxProviderTest {

    private final LinuxProvider linux = new LinuxProvider();

    @Test
    void playerctlLineInTheFormatOrder() {
        String[] fields = LinuxProvider.FORMAT.split(LinuxProvider.SEP, -1);
        assertArrayEquals(new String[] {"{{status}}", "{{playerName}}", "{{title}}", "{{artist}}",
                "{{mpris:length}}", "{{position}}"}, fields);
        String line = String.join(LinuxProvider.SEP, "Playing", "spotify", "Song | Live", "Band",
                "240000000", "1500000");
        MediaSnapshot s = linux.parseLine(line, 1000).snapshot;
        assertEquals(List.of("Song | Live", "Band", "spotify", MediaSnapshot.Status.PLAYING, 1500L, 240000L),
                List.of(s.title, s.artist, s.player, s.status, s.positionMs, s.durationMs));
        assertEquals(MediaReading.Kind.ERROR, linux.parseLine("Playing\tspotify\tSong", 0).kind);
    }

    @Test
    void gdbusRepliesParse() {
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
        assertEquals(List.of("Ann, Bo's Band", "spotify", MediaSnapshot.Status.PAUSED, 61000L, 240000L, true, false),
                List.of(s.artist, s.player, s.status, s.positionMs, s.durationMs, s.canNext, s.canPrevious));
        assertTrue(s.title.startsWith("Tab") && s.title.endsWith("and \u00e9"), s.title);

        // Malformed or cut-off output reads as nothing, never as an exception.
        assertTrue(LinuxProvider.busNames("(['org.mpris.MediaPlayer2.spotify'").isEmpty());
        assertNull(LinuxProvider.fromProperties("({'Metadata': <{'xesam:title': <'x'>}>", "org.mpris.MediaPlayer2.a", 0));
        assertNull(GVariantText.parse("[".repeat(100) + "]".repeat(100)));
    }
}
