package com.allavel.client.core.media;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Linux provider: {@code playerctl} when installed (event-driven, selects one of
    the active players itself), otherwise a bounded {@code gdbus} poll over the
    session bus. Which works is decided once at runtime ({@link #prepare}), never
    per call. Commands ride the chosen path plus the bus chosen by the last poll. */
public final class LinuxProvider implements MediaProvider {

    @Override
    public String id() {
        return "linux";
    }

    private volatile String activeBus;

    @Override
    public void prepare(final Runner runner) {
        activeBus = null;
        try {
            runner.run(PLAYERCTL_PROBE);
            mode = Mode.PLAYERCTL;
            return;
        } catch (final IOException absent) {
            // not installed (or broken) — fall through to the gdbus probe
        } catch (final RuntimeException absent) {
            // a provider fault must not break startup either
        }
        try {
            runner.run(GDBUS_PROBE);
            mode = Mode.GDBUS;
        } catch (final IOException absent) {
            mode = Mode.NONE;
        } catch (final RuntimeException absent) {
            // same: an unreadable gdbus reports neutral, nothing throws
            mode = Mode.NONE;
        }
    }

    @Override
    public Style style() {
        /* playerctl follows the session itself; the gdbus fallback re-reads on the
           core's cadence. */
        return mode == Mode.GDBUS ? Style.POLL : Style.LONG_LIVED;
    }

    @Override
    public String capabilityNote() {
        return "";
    }

    @Override
    public String unavailableReason() {
        return mode == Mode.NONE ? "Install playerctl (or gdbus from glib2) to read what is playing" : null;
    }

    /* ----- long-lived path: playerctl --follow -------------------------------- */

    @Override
    public String[] helperArgv() {
        return mode == Mode.PLAYERCTL ? new String[]{"playerctl", "metadata", "--follow", "--format", FORMAT} : null;
    }

    @Override
    public MediaReading parseLine(final String line, final long nowMs) {
        if (line == null) {
            return MediaReading.error("empty line");
        }
        if (line.length() > 65536) {
            return MediaReading.error("line too long");
        }
        if (line.trim().isEmpty()) {
            return MediaReading.error("empty line");
        }
        final String[] f = line.split(SEP, -1);
        if (f.length != 6) {
            return MediaReading.error("unexpected field count");
        }
        final String title = MediaText.clean(f[2]);
        final String artist = MediaText.clean(f[3]);
        if (title.isEmpty() && artist.isEmpty()) {
            return MediaReading.none();
        }
        return MediaReading.snapshot(new MediaSnapshot(title, artist, MediaText.clean(f[1]), MediaText.status(f[0]),
            MediaText.microsToMillis(f[5]), MediaText.microsToMillis(f[4]), nowMs, true, true, true));
    }

    /* ----- polling path: gdbus over the session bus --------------------------- */

    @Override
    public MediaReading poll(final Runner runner, final long nowMs) {
        final String names;
        try {
            names = runner.run(LIST_NAMES);
        } catch (final IOException refused) {
            return MediaReading.error("gdbus could not list the media players");
        } catch (final RuntimeException refused) {
            return MediaReading.error("gdbus could not list the media players");
        }
        final List<String> buses = busNames(names);
        MediaSnapshot best = null;
        String bestBus = null;
        int failed = 0;
        for (final String bus : buses) {
            final String out;
            try {
                out = runner.run(new String[]{"gdbus", "call", "--session", "--dest", bus,
                    "--object-path", "/org/mpris/MediaPlayer2",
                    "--method", "org.freedesktop.DBus.Properties.GetAll", "org.mpris.MediaPlayer2.Player"});
            } catch (final IOException refused) {
                failed++;   // this player could not be read — try the rest
                continue;
            } catch (final RuntimeException refused) {
                failed++;
                continue;
            }
            final MediaSnapshot s = fromProperties(out, bus, nowMs);
            if (s == null) {
                continue;
            }
            if (best == null || rank(s) > rank(best)) {
                best = s;
                bestBus = bus;
            }
        }
        if (best == null) {
            activeBus = null;
            if (!buses.isEmpty() && failed == buses.size()) {
                return MediaReading.error("gdbus could not read the media players");
            }
            return MediaReading.none(); // no MPRIS players, or only metadata-empty ones
        }
        activeBus = bestBus; // the bus the rendered snapshot came from: commands target it
        return MediaReading.snapshot(best);
    }

    private static int rank(final MediaSnapshot s) {
        return s.status == MediaSnapshot.Status.PLAYING ? 2
            : s.status == MediaSnapshot.Status.PAUSED ? 1 : 0;
    }

    /** Every distinct MPRIS player bus name ({@code org.mpris.MediaPlayer2.X}) in a
        {@code gdbus call ... ListNames} reply, capped at {@link #MAX_PLAYERS} so one
        reading never fans out unboundedly. */
    static List<String> busNames(final String output) {
        final List<String> out = new ArrayList<>();
        collectStrings(GVariantText.parse(output == null ? null : output.trim()), out);
        return out;
    }

    private static void collectStrings(final Object value, final List<String> out) {
        if (out.size() >= MAX_PLAYERS) {
            return;
        }
        if (value instanceof String) {
            final String s = (String) value;
            if (BUS_NAME.matcher(s).matches() && !out.contains(s)) {
                out.add(s);
            }
        } else if (value instanceof List) {
            for (final Object e : (List<?>) value) {
                collectStrings(e, out);
            }
        }
    }

    /** Parse one {@code GetAll} reply. A player without title and artist yields
        {@code null} and the poll carries on with the others, or none. */
    static MediaSnapshot fromProperties(final String output, final String bus, final long nowMs) {
        final Map<?, ?> props = firstMap(GVariantText.parse(output == null ? null : output.trim()));
        if (props == null) {
            return null;
        }
        final Object md = props.get("Metadata");
        final Map<?, ?> meta = md instanceof Map ? (Map<?, ?>) md : null;
        final String title = meta == null ? "" : MediaText.clean(asString(meta.get("xesam:title")));
        final String artist = meta == null ? "" : MediaText.clean(artists(meta.get("xesam:artist")));
        if (title.isEmpty() && artist.isEmpty()) {
            return null;
        }
        final long length = meta == null ? -1L : MediaText.capMillis(micros(meta.get("mpris:length")));
        final long position = MediaText.capMillis(micros(props.get("Position")));
        final boolean canPlayPause = Boolean.TRUE.equals(props.get("CanPause"))
            || Boolean.TRUE.equals(props.get("CanPlay"));
        // player name is the bus name with the MPRIS prefix stripped
        final String player = MediaText.clean(
            bus.substring("org.mpris.MediaPlayer2.".length()));
        return new MediaSnapshot(title, artist, player, MediaText.status(asString(props.get("PlaybackStatus"))),
            position, length, nowMs, canPlayPause,
            Boolean.TRUE.equals(props.get("CanGoNext")),
            Boolean.TRUE.equals(props.get("CanGoPrevious")));
    }

    private static Map<?, ?> firstMap(final Object value) {
        if (value instanceof Map) {
            return (Map<?, ?>) value;
        }
        if (value instanceof List) {
            for (final Object e : (List<?>) value) {
                final Map<?, ?> m = firstMap(e);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static String asString(final Object value) {
        return value instanceof String ? (String) value : null;
    }

    /** {@code xesam:artist} is {@code as} (one entry per artist) — some players put
        a bare string. Entries are joined with ", ". */
    private static String artists(final Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (!(value instanceof List)) {
            return null;
        }
        final StringBuilder b = new StringBuilder();
        int n = 0;
        for (final Object e : (List<?>) value) {
            if (!(e instanceof String) || ((String) e).isEmpty()) {
                continue;
            }
            if (n++ > 0) {
                b.append(", ");
            }
            b.append((String) e);
            if (b.length() > 400 || n >= 8) {
                break; // bounds the walk
            }
        }
        return b.toString();
    }

    /** MPRIS times are {@code x} microseconds in this reply; a negative value is
        unknown and maps to -1. */
    private static long micros(final Object value) {
        if (value instanceof Long) {
            return ((Long) value).longValue() < 0 ? -1 : ((Long) value).longValue() / 1000;
        }
        if (value instanceof String) {
            return MediaText.microsToMillis((String) value);
        }
        return -1L;
    }

    /* ----- command argvs ------------------------------------------------------ */

    @Override
    public Command command(final MediaCommand c) {
        if (mode == Mode.PLAYERCTL) {
            switch (c) {
                case PLAY_PAUSE:
                    return Command.argv("playerctl", "play-pause");
                case NEXT:
                    return Command.argv("playerctl", "next");
                case PREVIOUS:
                    return Command.argv("playerctl", "previous");
                default:
                    return null;
            }
        }
        final String bus = activeBus;
        if (mode != Mode.GDBUS || bus == null || !BUS_NAME.matcher(bus).matches()) {
            return null; // no confirmed player this reading: the click is a no-op
        }
        final String method;
        switch (c) {
            case PLAY_PAUSE:
                method = "org.mpris.MediaPlayer2.Player.PlayPause";
                break;
            case NEXT:
                method = "org.mpris.MediaPlayer2.Player.Next";
                break;
            case PREVIOUS:
                method = "org.mpris.MediaPlayer2.Player.Previous";
                break;
            default:
                return null;
        }
        return Command.argv("gdbus", "call", "--session", "--dest", bus,
            "--object-path", "/org/mpris/MediaPlayer2", "--method", method);
    }

    /* ===== fixed constants ==================================================== */

    /** Field separator of the playerctl format: the ASCII unit separator, which no title
        carries and which needs no escaping as a split pattern. */
    public static final String SEP = "\u001F";

    /** The six fields {@link #parseLine} reads, in its order: status, player, title, artist,
        length and position (both in microseconds). */
    public static final String FORMAT = "{{status}}" + SEP + "{{playerName}}" + SEP + "{{title}}" + SEP
        + "{{artist}}" + SEP + "{{mpris:length}}" + SEP + "{{position}}";

    public static final String UNAVAILABLE = "Install playerctl (or gdbus from glib2) to read what is playing";

    /** Cap on the per-reading gdbus fan-out; commands touch one player. */
    public static final int MAX_PLAYERS = 5;

    /** A D-Bus well-known name — only these are interpolated into argvs. */
    static final Pattern BUS_NAME = Pattern.compile("^org\\.mpris\\.MediaPlayer2\\.[A-Za-z0-9_.\\-]{1,100}$");

    static final String[] PLAYERCTL_PROBE = {"playerctl", "--version"};
    static final String[] GDBUS_PROBE = {"gdbus", "help"};
    static final String[] LIST_NAMES = {"gdbus", "call", "--session", "--dest", "org.freedesktop.DBus",
        "--object-path", "/org/freedesktop/DBus", "--method", "org.freedesktop.DBus.ListNames"};

    private enum Mode {
        /** {@link #prepare} not yet run; commands are no-ops until it decides. */
        UNKNOWN,
        /** playerctl follows the session; the bus is chosen for us. */
        PLAYERCTL,
        /** gdbus polls; commands target the bus chosen by the last reading. */
        GDBUS,
        /** Neither tool: neutral reading, no commands. */
        NONE
    }

    private volatile Mode mode = Mode.UNKNOWN;
}
