/*
 * Draws a centred music panel each frame and hands the body to one of four views, chosen by the
 * module's active source: radio, folder, system media, or the game's own music with its
 * now-playing box, controls and track list. Every render clears the static layout map and refills
 * it through place, one rectangle per widget id. State kept between frames includes the folder
 * path draft, the list scroll and cached entries (fetched again every 20 frames), a two-click link
 * confirmation and a short-lived message. Input events pass to the shared Ui helper, a mouse
 * release saves a changed volume, and removal clears the open flag, commits the path and saves the
 * volume.
 */
package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.folder.FolderPlayer;
import com.allavel.client.core.media.MediaCommand;
import com.allavel.client.core.media.MediaHub;
import com.allavel.client.core.media.MediaSnapshot;
import com.allavel.client.core.music.MusicSession;
import com.allavel.client.core.music.MusicText;
import com.allavel.client.core.music.MusicTracks;
import com.allavel.client.core.music.TrackPicker;
import com.allavel.client.core.radio.RadioNowPlaying;
import com.allavel.client.core.radio.RadioText;
import com.allavel.client.core.text.TextEdit;
import com.allavel.client.core.util.Colors;
import com.allavel.client.module.impl.MusicModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.KeyInput;
import com.allavel.client.platform.MusicControl;
import com.allavel.client.platform.UiRoot;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The music panel: a source choice, and per source the now-playing box, its controls and the volume.
 * The game source also offers the frequency and a scrollable list of tracks, either the ones that can
 * play here or every known one, marking what is playing.
 */
public final class MusicUi implements UiRoot {

    /**
     * Pixel height of one track row, used both to place rows and to work out how far the list can
     * scroll.
     */
    private static final int ROW_H = 14;
    /** Where each widget registered this frame sits. */
    public static final Map<String, int[]> LAST_LAYOUT = new LinkedHashMap<>();
    /** A confirmation message fades after this long. */
    private static final long MESSAGE_MS = 2500L;

    /**
     * Set by init and cleared by removed; volatile, so a read through isOpen on another thread
     * sees the latest write.
     */
    private static volatile boolean open;

    /**
     * Screen object handed back to the platform when the panel closes.
     */
    private final Object parent;
    /**
     * Immediate-mode helper: render starts it with begin, widgets register their hit areas while
     * drawing, and the input methods route events through its dispatch calls.
     */
    private final Ui ui = new Ui();

    /**
     * Percent mirror of the control's 0..1 volume; render resyncs it from the control unless a
     * drag is in progress.
     */
    private final NumberSetting volume = new NumberSetting("musicVolume", 100.0, 0.0, 100.0, 1.0, "%");
    /**
     * Display mirror only: controls sets it from the module every frame, and a pick is pushed back
     * with setFrequency.
     */
    private final ChoiceSetting frequency = new ChoiceSetting("musicFrequency", "vanilla",
            "vanilla", "frequent", "constant");
    /**
     * Reset from the module's source on every render, so the module stays the source of truth even
     * if it changes elsewhere.
     */
    private final ChoiceSetting sourceChoice = new ChoiceSetting("musicSource", "game",
            "game", "radio", "folder", "system");

    /** Longest folder path the field accepts. */
    private static final int PATH_SHOWN_MAX = 300;
    /** Whether the folder field is being typed into. Enter commits. */
    private boolean editingPath;
    /**
     * Typing buffer for the folder field; while not editing, the folder view overwrites it with
     * the module's path every frame.
     */
    private final TextEdit pathDraft = new TextEdit(PATH_SHOWN_MAX);

    /**
     * Screen size from init, used for the backdrop and to centre the panel.
     */
    private int width;
    private int height;
    /** Show every known track rather than only the ones that can play here. */
    private boolean all;
    /**
     * Pixel offset into the track list; list clamps it to 0..maxScroll on every draw.
     */
    private int scroll;
    /**
     * Recomputed by list before the scroll callback is registered, so wheel input clamps against
     * the current size.
     */
    private int maxScroll;

    /**
     * Cached track list; starting empty lets the count and the empty message draw before the first
     * fetch.
     */
    private List<TrackPicker.Entry<MusicControl.Track>> entries = Collections.emptyList();
    /** Frames until the track list is fetched again. */
    private int refresh;
    /** A change was made to the volume and should be remembered when it settles. */
    private boolean volumeDirty;
    /**
     * A link waiting for a second click. The first press only arms it; it opens when the same
     * address is clicked again within a few seconds.
     */
    private String pendingLink;
    /**
     * Time pendingLink was armed; openLink compares it against a 4000 ms window.
     */
    private long pendingAt;
    /**
     * Last text passed to say; the radio view and the now-playing box show it only while it is
     * younger than MESSAGE_MS.
     */
    private String message;
    private long messageAt;

    /**
     * The parent is kept only so close can restore it.
     */
    public MusicUi(Object parent) {
        this.parent = parent;
    }

    public static boolean isOpen() {
        return open;
    }

    /**
     * Looked up on every call rather than cached, so the panel always talks to the current module.
     */
    private static MusicModule module() {
        return AllavelClient.modules().music;
    }

    /**
     * May be null, in which case render shows only the header, the source choice and an
     * unavailable notice.
     */
    private static MusicControl control() {
        return AllavelClient.platform().music();
    }

    @Override
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        open = true;
        refresh = 0;
    }

    /**
     * A null text is ignored, so an action that returns null leaves the previous message and its
     * timer as they were.
     */
    private void say(String text) {
        if (text == null) return;
        message = text;
        messageAt = System.currentTimeMillis();
    }

    /**
     * A new array is stored each call, and a repeated id replaces the earlier rectangle while
     * keeping its first insertion position.
     */
    private void place(String id, int x, int y, int w, int h) {
        LAST_LAYOUT.put(id, new int[]{x, y, w, h});
    }

    @Override
    public void render(Canvas c, int mouseX, int mouseY, float partialTick) {
        ui.begin(c, mouseX, mouseY);
        LAST_LAYOUT.clear();
        MusicModule m = module();
        MusicControl mc = control();
        c.fill(0, 0, width, height, -1610612736);

        final int pw = Math.min(width - 24, 340);
        final int ph = Math.min(height - 24, 260);
        final int px = (width - pw) / 2;
        final int py = (height - ph) / 2;
        Draw.roundBox(c, px, py, px + pw, py + ph, 6, -234091508, -14277082);

        c.icon("music", px + 10, py + 8, 14, -14498466);
        c.text(T.tr("enzonicclient.module.music"), px + 29, py + 11, -657931, false);
        Widgets.iconButton(ui, "close", px + pw - 22, py + 9, 12, "close", this::close);
        place("close", px + pw - 24, py + 7, 16, 16);

        // The source choice is right-aligned and leaves 30 px for the close button; labelX marks
        // where the module-off note must stop.
        final int chooseW = 118;
        final int chooseX = px + pw - 30 - chooseW;
        final int labelX = chooseX;

        // A folder dialog result is taken once; the draft is refreshed and editing ends, so an
        // older typed draft cannot overwrite the picked path.
        final String chosen = FolderChooser.takeResult();
        if (chosen != null) {
            m.setFolderPath(chosen);
            pathDraft.set(m.folderPath());
            editingPath = false;
        }
        sourceChoice.set(m.source());
        // The typed path is committed before the source changes, so text typed in the folder field
        // is not lost when switching away.
        Widgets.choice(ui, "source", chooseX, py + 11, chooseW, sourceChoice, () -> {
            commitPath(m);
            m.setSource(sourceChoice.get());
        });
        place("source", chooseX, py + 8, chooseW, 14);

        if (mc == null) {
            Draw.centeredText(c, T.tr("enzonicclient.music.unavailable"), px + pw / 2,
                    py + ph / 2, -6052957, false);
            return;
        }

        // The note sits after the title text and is ellipsized to fit between there and the source
        // choice.
        if (!m.enabled()) {
            String off = T.tr("enzonicclient.music.module_off");
            int offX = px + 29 + Draw.textWidth(T.tr("enzonicclient.module.music")) + 8;
            c.text(Draw.ellipsize(off, labelX - 6 - offX), offX, py + 11, -9737365, false);
        }

        final int x = px + 10;
        final int w = pw - 20;

        // Radio, then folder, then system are tested in that order and the first true one wins;
        // the game view draws only when none is on.
        if (m.radioOn()) {
            radio(c, m, x, py + 28, w, py + ph - 8);
            return;
        }
        if (m.folderOn()) {
            folder(c, m, mc, x, py + 28, w, py + ph - 8);
            return;
        }
        if (m.systemOn()) {
            system(c, m, x, py + 28, w, py + ph - 8);
            return;
        }

        // Each helper returns the y below what it drew, so the game view stacks with 6 px and 4 px
        // gaps down to the list.
        final int y = nowPlaying(c, m, mc, x, py + 28, w);
        final int y2 = controls(c, m, mc, x, y + 6, w);
        list(c, m, x, y2 + 4, w, py + ph - 8);
    }

    /** Leaves the field and keeps what was typed. */
    private void commitPath(MusicModule m) {
        // Does nothing unless editing; the trimmed text is sent to the module only when it
        // differs, so closing with an unchanged path leaves the player untouched.
        if (!editingPath) return;
        editingPath = false;
        String t = pathDraft.text().trim();
        if (!t.equals(m.folderPath())) m.setFolderPath(t);
    }

    private static String folderProblem(FolderPlayer.Problem p) {
        // The key suffix is the enum constant's name lowercased with Locale.ROOT, which keeps the
        // result independent of locale-specific case rules; underscores in the name are kept.
        return T.tr("enzonicclient.music.folder_problem_" + p.name().toLowerCase(Locale.ROOT));
    }

    private void folder(Canvas c, MusicModule m, MusicControl mc, int x, int y, int w, int bottom) {
        // While the field is not being edited, the draft follows the module's path, so changes
        // from the dialog or elsewhere show at once.
        if (!editingPath) pathDraft.set(m.folderPath());

        final boolean browse = FolderChooser.available();
        final String playLabel = T.tr("enzonicclient.music.folder_play");
        final String browseLabel = T.tr("enzonicclient.music.folder_browse");
        final int playW = Draw.textWidth(playLabel) + 16;
        final int browseW = browse ? Draw.textWidth(browseLabel) + 16 : 0;
        // The field takes what the buttons leave: with w 320, play 40 and browse 50 it gets 320 -
        // 40 - 4 - 54 = 222 px.
        final int fieldW = w - playW - 4 - (browse ? browseW + 4 : 0);
        final boolean hover = ui.hover(x, y, fieldW, 16);

        Draw.roundBox(c, x, y, x + fieldW, y + 16, 3, -15329770,
                editingPath ? -14498466 : hover ? -11908534 : -14013910);

        String shown = pathDraft.text();
        final boolean pathSelected = editingPath && pathDraft.selected();
        final boolean empty = shown.isEmpty() && !editingPath;
        if (empty) shown = T.tr("enzonicclient.music.folder_placeholder");
        else if (editingPath && !pathSelected && (System.currentTimeMillis() / 500L) % 2L == 0L) shown = shown + "_";
        final int avail = fieldW - 10;
        // Drop leading characters so the end of the path stays visible.
        while (shown.length() > 1 && Draw.textWidth(shown) > avail) shown = shown.substring(1);
        // The highlight spans the visible text, capped at the field's inner width, and is drawn
        // before the text so it sits behind it.
        if (pathSelected) {
            c.fill(x + 4, y + 2, x + 6 + Math.min(Draw.textWidth(shown), avail), y + 14, -15368131);
        }
        c.text(shown, x + 5, y + 4, empty ? -9737365 : -657931, false);
        // A click only starts editing; leaving the field happens through Enter, Escape, the play
        // button, a source change or removal.
        ui.click(x, y, fieldW, 16, b -> editingPath = true);
        place("folderField", x, y, fieldW, 16);

        int bx = x + fieldW + 4;
        if (browse) {
            // Disabled while the chooser is showing; the picked folder comes back through
            // takeResult at the start of a later render.
            Widgets.button(ui, "browse", bx, y, browseW, 16, browseLabel, null, !FolderChooser.isShowing(),
                    () -> FolderChooser.open(m.folderPath()));
            place("browse", bx, y, browseW, 16);
            bx += browseW + 4;
        }
        // Unlike commitPath, this always sends the trimmed draft to the module, even when it
        // matches the current path.
        Widgets.button(ui, "folderPlay", bx, y, playW, 16, playLabel, null, true, () -> {
            editingPath = false;
            m.setFolderPath(pathDraft.text().trim());
        });
        place("folderPlay", bx, y, playW, 16);
        y += 22;

        final int h = 58;
        Draw.roundBox(c, x, y, x + w, y + h, 4, -15329770, -14013910);
        FolderPlayer.Status st = m.folderStatus();
        final int tx = x + 8;
        // A status counts as active only with a title; the same flag enables the three transport
        // buttons below.
        final boolean active = st != null && st.active() && st.title != null;
        if (active) {
            c.text(Draw.ellipsize(st.title, w - 16), tx, y + 7, -657931, false);
            if (st.artist != null) c.text(Draw.ellipsize(st.artist, w - 16), tx, y + 18, -6052957, false);
            // A negative progress means no time or bar is drawn; otherwise the bar fills in
            // proportion, e.g. 0.25 of a 304 px track gives 76 px.
            final double p = st.progress();
            final int bx2 = x + w - 8;
            if (p >= 0) {
                String time = MusicText.time(st.positionMs / 1000.0) + " / " + MusicText.time(st.durationMs / 1000.0);
                c.text(time, bx2 - Draw.textWidth(time), y + 18, -6052957, false);
                c.fill(tx, y + 30, bx2, y + 32, -13421773);
                if (p > 0) c.fill(tx, y + 30, tx + (int) Math.round((bx2 - tx) * p), y + 32, -14498466);
            }
        } else {
            final String line;
            // Fallback wording in priority order: module off, then a non-idle state (problem text
            // in the accent colour, scanning for everything else), then the idle hint when no path
            // is set, otherwise scanning.
            int color = -6052957;
            if (!m.enabled()) line = T.tr("enzonicclient.music.radio_module_off");
            else if (st != null && st.state != FolderPlayer.State.IDLE) {
                if (st.state == FolderPlayer.State.SCANNING) line = T.tr("enzonicclient.music.folder_scanning");
                else if (st.state == FolderPlayer.State.PROBLEM) {
                    line = folderProblem(st.problem);
                    color = -14498466;
                } else line = T.tr("enzonicclient.music.folder_scanning");
            } else if (m.folderPath().isEmpty()) line = T.tr("enzonicclient.music.folder_idle");
            else line = T.tr("enzonicclient.music.folder_scanning");
            c.text(Draw.ellipsize(line, w - 16), tx, y + 7, color, false);
        }

        // Paused picks the Resume label and makes the pause button send false, so each click
        // toggles.
        final boolean paused = st != null && st.state == FolderPlayer.State.PAUSED;
        final String prev = T.tr("enzonicclient.music.folder_previous");
        final String next = T.tr("enzonicclient.music.folder_next");
        final String pause = paused ? T.tr("enzonicclient.music.folder_resume") : T.tr("enzonicclient.music.folder_pause");
        final int by = y + h - 21;
        int bx3 = tx;
        int bw = Draw.textWidth(prev) + 20;
        Widgets.button(ui, "fprev", bx3, by, bw, 16, prev, null, active, m::folderPrevious);
        place("fprev", bx3, by, bw, 16);
        bx3 += bw + 4;
        // Sized for the wider of the two labels, so switching between Pause and Resume never moves
        // the next button.
        bw = Math.max(Draw.textWidth(T.tr("enzonicclient.music.folder_pause")),
                Draw.textWidth(T.tr("enzonicclient.music.folder_resume"))) + 20;
        Widgets.button(ui, "fpause", bx3, by, bw, 16, pause, null, active, () -> m.folderPause(!paused));
        place("fpause", bx3, by, bw, 16);
        bx3 += bw + 4;
        bw = Draw.textWidth(next) + 20;
        Widgets.button(ui, "fnext", bx3, by, bw, 16, next, null, active, m::folderNext);
        place("fnext", bx3, by, bw, 16);
        y += h + 6;

        // The same volume row as the game view, so the slider works identically across sources.
        y = volumeRow(c, mc, x, y, w);
        y += 4;

        // The track count shows only when tracks were found, in its capped wording when the scan
        // was truncated.
        if (st != null && st.tracks > 0) {
            String count = T.tr(st.truncated ? "enzonicclient.music.folder_tracks_capped"
                    : "enzonicclient.music.folder_tracks", st.tracks);
            c.text(Draw.ellipsize(count, w - 4), x + 2, y, -6052957, false);
            y += 12;
        }
        c.text(Draw.ellipsize(T.tr("enzonicclient.music.folder_hint"), w - 4), x + 2, y, -9737365, false);
        y += 12;
        c.text(Draw.ellipsize(T.tr("enzonicclient.music.folder_note"), w - 4), x + 2, y, -9737365, false);
    }

    /**
     * Reads the hub's latest state; a missing hub or state just leaves snap null and shows the
     * waiting lines.
     */
    private void system(Canvas c, MusicModule m, int x, int y, int w, int bottom) {
        final MediaHub hub = m.mediaHub();
        final MediaHub.State st = hub == null ? null : hub.latest();
        final MediaSnapshot snap = st == null ? null : st.snapshot();
        final int h = 58;
        Draw.roundBox(c, x, y, x + w, y + h, 4, -15329770, -14013910);
        final int tx = x + 8;

        if (!m.enabled()) {
            c.text(Draw.ellipsize(T.tr("enzonicclient.music.radio_module_off"), w - 16), tx, y + 7, -6052957, false);
        } else if (snap != null) {
            c.text(Draw.ellipsize(snap.title.isEmpty() ? "?" : snap.title, w - 16), tx, y + 7, -657931, false);
            String sub = snap.artist;
            // Artist and player are joined as "A (P)"; with no artist only the player shows, and
            // with neither the line is skipped.
            if (!snap.player.isEmpty()) sub = sub.isEmpty() ? snap.player : sub + " (" + snap.player + ")";
            if (!sub.isEmpty()) {
                c.text(Draw.ellipsize(sub, w - 16 - 40), tx, y + 18, -6052957, false);
            }
            final String state = T.tr(snap.status == MediaSnapshot.Status.PLAYING ? "enzonicclient.music.system_playing"
                    : snap.status == MediaSnapshot.Status.PAUSED ? "enzonicclient.music.system_paused"
                    : "enzonicclient.music.system_stopped");
            c.text(state, x + w - 8 - Draw.textWidth(state), y + 7, -9737365, false);
            // The position is taken for the current wall-clock time; the bar needs a known
            // duration and a non-negative position, and the ratio is clamped to 0..1, so 90 s of
            // 180 s gives half.
            final long pos = snap.positionNow(System.currentTimeMillis());
            if (snap.durationMs > 0 && pos >= 0) {
                final double p = Math.max(0, Math.min(1, (double) pos / snap.durationMs));
                final String time = MusicText.time(pos / 1000.0) + " / " + MusicText.time(snap.durationMs / 1000.0);
                final int bx2 = x + w - 8;
                c.text(time, bx2 - Draw.textWidth(time), y + 18, -6052957, false);
                c.fill(tx, y + 30, bx2, y + 32, -13421773);
                if (p > 0) c.fill(tx, y + 30, tx + (int) Math.round((bx2 - tx) * p), y + 32, -14498466);
            }
        } else {
            final String line;
            int color = -6052957;
            // An unavailable reason comes first and also fills the second line; next comes the
            // nothing-playing notice, and otherwise the hub is still looking.
            if (st != null && st.unavailableReason() != null) {
                line = T.tr("enzonicclient.music.system_unavailable");
                color = -14498466;
                c.text(Draw.ellipsize(st.unavailableReason(), w - 16), tx, y + 18, -6052957, false);
            } else if (st != null && st.nothingPlaying()) {
                line = T.tr("enzonicclient.music.system_nothing");
            } else {
                line = T.tr("enzonicclient.music.system_looking");
            }
            c.text(Draw.ellipsize(line, w - 16), tx, y + 7, color, false);
        }

        // Pause shows only while playing, Resume otherwise; each button is enabled by the
        // snapshot's matching capability flag.
        final boolean playing = snap != null && snap.status == MediaSnapshot.Status.PLAYING;
        final String prev = T.tr("enzonicclient.music.folder_previous");
        final String next = T.tr("enzonicclient.music.folder_next");
        final String pause = playing ? T.tr("enzonicclient.music.folder_pause") : T.tr("enzonicclient.music.folder_resume");
        final int by = y + h - 21;
        int bx = tx;
        int bw = Draw.textWidth(prev) + 20;
        Widgets.button(ui, "sprev", bx, by, bw, 16, prev, null,
                snap != null && snap.canPrevious, () -> m.mediaSend(MediaCommand.PREVIOUS));
        place("sprev", bx, by, bw, 16);
        bx += bw + 4;
        bw = Math.max(Draw.textWidth(T.tr("enzonicclient.music.folder_pause")),
                Draw.textWidth(T.tr("enzonicclient.music.folder_resume"))) + 20;
        Widgets.button(ui, "spause", bx, by, bw, 16, pause, null,
                snap != null && snap.canPlayPause, () -> m.mediaSend(MediaCommand.PLAY_PAUSE));
        place("spause", bx, by, bw, 16);
        bx += bw + 4;
        bw = Draw.textWidth(next) + 20;
        Widgets.button(ui, "snext", bx, by, bw, 16, next, null,
                snap != null && snap.canNext, () -> m.mediaSend(MediaCommand.NEXT));
        place("snext", bx, by, bw, 16);
        y += h + 8;

        // A missing hub gives an empty note, so the line is skipped.
        final String note = hub == null ? "" : hub.capabilityNote();
        if (note != null && !note.isEmpty()) {
            c.text(Draw.ellipsize(note, w - 4), x + 2, y, -6052957, false);
            y += 12;
        }
        // The extra note is shown only when the os.name property contains "mac".
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            c.text(Draw.ellipsize(T.tr("enzonicclient.music.system_mac_note"), w - 4), x + 2, y, -6052957, false);
            y += 12;
        }
        c.text(Draw.ellipsize(T.tr("enzonicclient.music.system_note"), w - 4), x + 2, y, -9737365, false);
        y += 12;
        c.text(Draw.ellipsize(T.tr("enzonicclient.music.system_privacy"), w - 4), x + 2, y, -9737365, false);
    }

    private void radio(Canvas c, MusicModule m, int x, int y, int w, int bottom) {
        // Radio view: now-playing box, link buttons, a short confirmation line, then upcoming
        // tracks, with the privacy line pinned to the bottom.
        final RadioNowPlaying r = m.radioNow();
        final RadioNowPlaying.Track t = r == null ? null : r.now;

        final int h = 46;
        Draw.roundBox(c, x, y, x + w, y + h, 4, -15329770, -14013910);
        final int tx = x + 8;
        if (!m.enabled()) {
            c.text(Draw.ellipsize(T.tr("enzonicclient.music.radio_module_off"), w - 16), tx, y + 7, -6052957, false);
        } else if (t == null) {
            // Data present but no current track reads as nothing playing; no data reads as
            // unreachable once stale, and as connecting before that.
            final String line = r != null ? T.tr("enzonicclient.music.radio_nothing")
                    : m.radioStale() ? T.tr("enzonicclient.music.radio_unreachable")
                    : T.tr("enzonicclient.music.radio_connecting");
            c.text(Draw.ellipsize(line, w - 16), tx, y + 7, -6052957, false);
        } else {
            // The stale tag's width is kept clear on the artist line so the two never overlap.
            final String stale = m.radioStale() ? T.tr("enzonicclient.music.radio_stale") : null;
            final int staleW = stale == null ? 0 : Draw.textWidth(stale) + 8;
            c.text(Draw.ellipsize(t.title == null ? "?" : t.title, w - 16), tx, y + 7, -657931, false);
            if (t.artistName != null) c.text(Draw.ellipsize(t.artistName, w - 16 - staleW), tx, y + 18, -6052957, false);
            if (stale != null) c.text(stale, x + w - 8 - Draw.textWidth(stale), y + 18, -9737365, false);

            final long now = System.currentTimeMillis();
            final double p = r.progress(now);
            final int bx2 = x + w - 8;
            if (p >= 0) {
                final String time = MusicText.time(r.positionMs(now) / 1000.0) + " / " + MusicText.time(t.durationMs() / 1000.0);
                c.text(time, bx2 - Draw.textWidth(time), y + 30, -6052957, false);
                c.fill(tx, y + 40, bx2, y + 42, -13421773);
                if (p > 0) c.fill(tx, y + 40, tx + (int) Math.round((bx2 - tx) * p), y + 42, -14498466);
            }
        }
        y += h + 6;

        // Each link button returns its width, and the caller adds a 4 px gap before the next one.
        int bx = x;
        bx += linkButton("channel", T.tr("enzonicclient.music.radio_channel"), t == null ? null : t.channelUrl, bx, y) + 4;
        bx += linkButton("subscribe", T.tr("enzonicclient.music.radio_subscribe"), t == null ? null : t.subscribeUrl, bx, y) + 4;
        bx += linkButton("youtube", T.tr("enzonicclient.music.radio_youtube"), t == null ? null : t.youtubeUrl, bx, y) + 4;
        // The stream button falls back to the YouTube address when no stream address is given.
        final String stream = t == null ? null : t.streamUrl != null ? t.streamUrl : t.youtubeUrl;
        linkButton("stream", T.tr("enzonicclient.music.radio_stream"), stream, bx, y);
        y += 20;

        final boolean fresh = message != null && System.currentTimeMillis() - messageAt < MESSAGE_MS;
        if (fresh) c.text(Draw.ellipsize(message, w - 4), x + 2, y, -14498466, false);
        y += 14;

        c.text(T.tr("enzonicclient.music.radio_next"), x + 2, y, -657931, false);
        y += 13;
        // At most five titled entries are drawn; untitled ones are skipped without counting, and
        // drawing stops once a row would come within 14 px of the bottom, the space kept for the
        // privacy line.
        int shown = 0;
        if (r != null) {
            for (RadioNowPlaying.Track n : r.next) {
                if (n.title == null) continue;
                if (y + 10 > bottom - 14 || shown >= 5) break;
                final String artist = n.artistName == null ? "" : n.artistName;
                // The title gets at most three fifths of the row and the artist takes the rest
                // after an 8 px gap; the floors of 20 and 10 give ellipsize a minimum width.
                final int tw = Math.min(Draw.textWidth(n.title), (w - 12) * 3 / 5);
                c.text(Draw.ellipsize(n.title, Math.max(20, tw)), x + 6, y, -657931, false);
                if (!artist.isEmpty()) {
                    c.text(Draw.ellipsize(artist, Math.max(10, w - 12 - tw - 8)), x + 6 + tw + 8, y, -6052957, false);
                }
                y += 14;
                shown++;
            }
        }
        if (shown == 0) c.text(T.tr("enzonicclient.music.radio_next_none"), x + 6, y, -9737365, false);

        c.text(Draw.ellipsize(T.tr("enzonicclient.music.radio_privacy"), w - 4), x + 2, bottom - 8,
                -9737365, false);
    }

    /**
     * The button is enabled only when RadioText.url returns a value, and the click uses that
     * returned value rather than the raw address.
     */
    private int linkButton(String id, String label, String url, int x, int y) {
        final int bw = Draw.textWidth(label) + 16;
        final String safe = RadioText.url(url);
        Widgets.button(ui, id, x, y, bw, 16, label, null, safe != null, () -> openLink(safe));
        place(id, x, y, bw, 16);
        return bw;
    }

    /**
     * Two-step open: the first click arms the address and shows a confirmation naming its host; a
     * second click on the same address within 4000 ms opens it and disarms. A different address,
     * or a late click, just re-arms. When opening fails, say gets null and the confirmation stays.
     */
    private void openLink(String url) {
        if (url == null) return;
        final long now = System.currentTimeMillis();
        if (url.equals(pendingLink) && now - pendingAt < 4000) {
            pendingLink = null;
            say(ExternalLinks.open(url) ? T.tr("enzonicclient.music.radio_opening") : null);
            return;
        }
        pendingLink = url;
        pendingAt = now;
        say(T.tr("enzonicclient.music.radio_confirm", RadioText.host(url)));
    }

    /**
     * Game-music box; the track details need status PLAYING plus a state with a track, otherwise a
     * status line shows. Returns the y of the box's bottom edge.
     */
    private int nowPlaying(Canvas c, MusicModule m, MusicControl mc, int x, int y, int w) {
        int h = 58;
        Draw.roundBox(c, x, y, x + w, y + h, 4, -15329770, -14013910);

        MusicControl.State st = m.musicState();
        MusicSession.Status status = m.status();
        boolean off = m.volumeOff();

        final int tx = x + 8;
        if (status == MusicSession.Status.PLAYING && st != null && st.track != null) {
            MusicTracks.Info i = m.info(st.track.location);
            c.text(Draw.ellipsize(i.title, w - 16), tx, y + 7, -657931, false);
            if (i.artist != null) c.text(Draw.ellipsize(i.artist, w - 16), tx, y + 18, -6052957, false);

            double length = m.lengthSeconds(st.track.location);
            // With a known length, elapsed is capped at it, so 200 s into a 180 s track reads 180
            // s of 180 s; with an unknown length only the elapsed time is shown.
            double elapsed = length > 0 ? Math.min(m.elapsedSeconds(), length) : m.elapsedSeconds();
            final String time = length > 0
                    ? MusicText.time(elapsed) + " / " + MusicText.time(length) : MusicText.time(elapsed);
            final int tw = Draw.textWidth(time);
            c.text(time, x + w - 8 - tw, y + 18, -6052957, false);

            double p = MusicText.progress(elapsed, length);
            int bx1 = tx, bx2 = x + w - 8;
            c.fill(bx1, y + 30, bx2, y + 32, -13421773);
            if (p > 0) c.fill(bx1, y + 30, bx1 + (int) Math.round((bx2 - bx1) * p), y + 32, -14498466);
        } else {
            final String line;
            // Any status not listed, including PLAYING without a track, falls to the waiting text.
            switch (status) {
                case OFF -> line = T.tr("enzonicclient.music.off");
                case STOPPED -> line = T.tr("enzonicclient.music.stopped");
                case SILENT -> line = T.tr("enzonicclient.music.no_music_here");
                default -> line = T.tr("enzonicclient.music.waiting");
            }
            c.text(line, tx, y + 7, off ? -6052957 : -657931, false);
            double next = m.secondsUntilNext();
            String sub;
            // The off hint takes priority over the countdown; a negative value from
            // secondsUntilNext means no countdown line.
            if (off) sub = T.tr("enzonicclient.music.off_hint");
            else if (next >= 0) sub = T.tr("enzonicclient.music.next_in", MusicText.time(next));
            else sub = null;
            if (sub != null) c.text(Draw.ellipsize(sub, w - 16), tx, y + 18, -6052957, false);
        }

        final String play = T.tr("enzonicclient.music.play");
        // The label is chosen from the status at draw time, but the click checks the status again,
        // so it acts on the state at that moment.
        final String stop = status == MusicSession.Status.STOPPED
                ? T.tr("enzonicclient.music.resume") : T.tr("enzonicclient.music.stop");
        final String skip = T.tr("enzonicclient.music.skip");
        final int by = y + h - 21;
        int bx = tx;
        int bw = Draw.textWidth(play) + 26;
        // All three buttons are disabled while the volume is off, and each returns text for say to
        // show.
        Widgets.button(ui, "play", bx, by, bw, 16, play, "play", !off, () -> say(m.playNow()));
        place("play", bx, by, bw, 16);
        bx += bw + 4;
        bw = Draw.textWidth(stop) + 26;
        Widgets.button(ui, "stop", bx, by, bw, 16, stop, "stop", !off,
                () -> say(m.status() == MusicSession.Status.STOPPED ? m.resume() : m.stop()));
        place("stop", bx, by, bw, 16);
        bx += bw + 4;
        bw = Draw.textWidth(skip) + 26;
        Widgets.button(ui, "skip", bx, by, bw, 16, skip, "skip", !off, () -> say(m.skip()));
        place("skip", bx, by, bw, 16);

        // The message sits right of the skip button, ellipsized to the space left in the box.
        boolean showing = message != null && System.currentTimeMillis() - messageAt < MESSAGE_MS;
        if (showing) {
            int left = bx + bw + 8;
            c.text(Draw.ellipsize(message, x + w - 8 - left), left, by + 4, -14498466, false);
        }
        return y + h;
    }

    /**
     * Volume row, then the frequency label and its choice; a vanilla marker follows the label when
     * the control reports vanilla frequency.
     */
    private int controls(Canvas c, MusicModule m, MusicControl mc, int x, int y, int w) {
        y = volumeRow(c, mc, x, y, w);

        String freqLabel = T.tr("enzonicclient.music.frequency_label");
        c.text(freqLabel, x + 2, y + 2, -657931, false);
        if (mc.vanillaFrequency()) {
            c.text(T.tr("enzonicclient.music.frequency_vanilla"), x + 6 + Draw.textWidth(freqLabel), y + 2, -9737365, false);
        }
        frequency.set(m.frequencyId());
        int cw = 110;
        Widgets.choice(ui, "frequency", x + w - cw - 4, y + 2, cw, frequency,
                () -> m.setFrequency(frequency.get()));
        place("frequency", x + w - cw - 4, y - 1, cw, 14);
        return y + 16;
    }

    private int volumeRow(Canvas c, MusicControl mc, int x, int y, int w) {
        String volLabel = T.tr("enzonicclient.music.volume_label");
        c.text(volLabel, x + 2, y + 2, -657931, false);
        // Slider width is min(140, w/2 - 10): 140 for w 320, 90 for w 200, right-aligned with 4 px
        // to spare.
        int sw = Math.min(140, w / 2 - 10);
        int sx = x + w - sw - 4;
        // Skipped during a drag so the control's value cannot pull the knob away from the mouse;
        // 0.734 shows as 73.
        if (!ui.dragging()) volume.set((double) Math.round(mc.volume() * 100f));
        Widgets.slider(ui, "volume", sx, y + 2, sw, volume, () -> {
            // Applied live while dragging, saved once on release.
            mc.setVolume((float) (volume.get().doubleValue() / 100.0), false);
            // Marks the volume for saving when the mouse is released or the panel is removed.
            volumeDirty = true;
        });
        place("volume", sx, y - 2, sw, 12);
        return y + 16;
    }

    /**
     * Tab buttons pick between here and all, an underline marks the active one, and below comes a
     * clipped, scrollable list of rows.
     */
    private void list(Canvas c, MusicModule m, int x, int y, int w, int bottom) {
        String here = T.tr("enzonicclient.music.tracks_here");
        String every = T.tr("enzonicclient.music.tracks_all");
        int hw = Draw.textWidth(here) + 16;
        int aw = Draw.textWidth(every) + 16;
        Widgets.button(ui, "here", x, y, hw, 14, here, null, true, () -> { setAll(false); });
        Widgets.button(ui, "all", x + hw + 4, y, aw, 14, every, null, true, () -> { setAll(true); });
        place("here", x, y, hw, 14);
        place("all", x + hw + 4, y, aw, 14);
        int ux = all ? x + hw + 4 : x;
        int uw = all ? aw : hw;
        c.fill(ux + 3, y + 13, ux + uw - 3, y + 14, -14498466);

        // Post-decrement: the list is fetched when the counter reaches 0 or below and then waits
        // 20 frames; init and setAll zero it to force a fetch.
        if (refresh-- <= 0) {
            entries = m.trackEntries(all);
            refresh = 20;
        }
        String count = T.tr("enzonicclient.music.track_count", entries.size());
        c.text(count, x + w - Draw.textWidth(count) - 2, y + 3, -9737365, false);

        int top = y + 18;
        // E.g. 30 entries of 14 px in a 150 px view gives 420 - 150 = 270; the clamp below keeps
        // scroll valid after the list shrinks.
        maxScroll = Math.max(0, entries.size() * ROW_H - (bottom - top));
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        // Each wheel step moves 20 px, and a positive amount scrolls toward the top.
        ui.scroll(x, top, w, bottom - top, amount -> scroll = Math.max(0,
                Math.min(maxScroll, scroll - (int) Math.round(amount * 20.0))));

        if (entries.isEmpty()) {
            Draw.centeredText(c, T.tr("enzonicclient.music.no_tracks"), x + w / 2, top + 10, -6052957, false);
        }

        MusicControl.State st = m.musicState();
        // A row is marked current only while the session is PLAYING, compared by track location.
        String current = st != null && st.track != null && m.status() == MusicSession.Status.PLAYING
                ? st.track.location : null;
        boolean off = m.volumeOff();

        c.scissor(x, top, x + w, bottom);
        // Interactivity is turned off while the volume is off and restored after the loop, leaving
        // the rest of the panel as it was.
        boolean savedInteractive = ui.interactive;
        ui.interactive = savedInteractive && !off;
        for (int i = 0; i < entries.size(); i++) {
            final int ry = top + i * ROW_H - scroll;
            // Rows wholly above or below the view are skipped; partly visible ones are drawn and
            // clipped by the scissor.
            if (ry + ROW_H < top || ry > bottom) continue;

            TrackPicker.Entry<MusicControl.Track> e = entries.get(i);
            boolean isCurrent = e.track.location.equals(current);

            // Only the part of the row inside the list reacts to the mouse.
            final int vy1 = Math.max(ry, top), vy2 = Math.min(ry + ROW_H, bottom);
            final boolean hover = vy2 > vy1 && ui.hover(x, vy1, w, vy2 - vy1);
            if (hover || isCurrent) {
                Draw.roundRect(c, x, ry, x + w, ry + ROW_H, 3,
                        isCurrent ? Colors.fade(-15368131, 0.45) : -14737633);
            }
            if (isCurrent) c.icon("music", x + 4, ry + 3, 8, -14498466);

            double len = m.lengthSeconds(e.track.location);
            String lenText = len > 0 ? MusicText.time(len) : "";
            int lw = Draw.textWidth(lenText);

            int titleX = x + 16;
            String title = e.info.title;
            String artist = e.info.artist == null ? "" : e.info.artist;
            // Text room is the row width minus the icon margin, the length text and padding; title
            // and artist split it three fifths to the title.
            int avail = w - 16 - lw - 12;
            int titleW = Math.min(Draw.textWidth(title), avail * 3 / 5);
            c.text(Draw.ellipsize(title, Math.max(20, titleW)), titleX, ry + 3,
                    off ? -9737365 : -657931, false);
            if (!artist.isEmpty()) {
                c.text(Draw.ellipsize(artist, Math.max(10, avail - titleW - 8)), titleX + titleW + 8, ry + 3,
                        -6052957, false);
            }
            if (lw > 0) c.text(lenText, x + w - 4 - lw, ry + 3, -9737365, false);

            final MusicControl.Track track = e.track;
            // Clicks use the same visible slice as hover, so a partly hidden row cannot be picked
            // through its clipped part.
            if (vy2 > vy1) ui.click(x, vy1, w, vy2 - vy1, b -> say(m.pick(track)));
            // Only rows fully inside the list are recorded in the layout.
            if (ry >= top && ry + ROW_H <= bottom) place("row:" + track.location, x, ry, w, ROW_H);
        }
        ui.interactive = savedInteractive;
        c.endScissor();
    }

    /**
     * Choosing the tab already shown does nothing; a real change resets scroll and forces a fetch
     * on the next frame.
     */
    private void setAll(boolean value) {
        if (all == value) return;
        all = value;
        scroll = 0;
        refresh = 0;
    }

    /** Switches the list between the tracks that can play here and every known track. */
    public void showAll(boolean value) {
        setAll(value);
    }

    /**
     * Handing the parent back to the platform ends this screen; cleanup runs in removed.
     */
    private void close() {
        AllavelClient.platform().setScreen(parent);
    }

    /**
     * The flag is cleared first, then the control's current volume is written again with the true
     * flag, so only a changed volume is saved.
     */
    private void saveVolume() {
        if (!volumeDirty) return;
        volumeDirty = false;
        MusicControl mc = control();
        if (mc != null) mc.setVolume(mc.volume(), true);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        return ui.dispatchPress(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Release is dispatched before saving, so the slider's final callback has already run when
        // the volume is saved.
        boolean had = ui.dispatchRelease();
        saveVolume();
        return had;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button) {
        return ui.dispatchDrag(x, y);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double amount) {
        return ui.dispatchScroll(x, y, amount);
    }

    @Override
    public boolean keyPressed(KeyInput key) {
        // Escape while editing only cancels, putting the module's path back into the draft;
        // otherwise it closes the panel. Either way the key is consumed.
        if (key.is("key.keyboard.escape")) {
            if (editingPath) {
                editingPath = false;
                pathDraft.set(module().folderPath());
            } else close();
            return true;
        }
        if (editingPath) {
            // The draft sees editing keys first, with the clipboard for copy and paste; Enter
            // commits only if the draft did not handle it.
            if (pathDraft.key(key.name, key.control, AllavelClient.platform().clipboard())) return true;
            if (key.is("key.keyboard.enter") || key.is("key.keyboard.keypad.enter")) {
                commitPath(module());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(int codepoint) {
        // Characters reach the draft only while the field is being edited.
        return editingPath && pathDraft.type(codepoint);
    }

    @Override
    public void tick() {
    }

    @Override
    public void removed() {
        // The flag clears first, then a half-typed path is committed and a pending volume change
        // is saved before the screen goes away.
        open = false;
        commitPath(module());
        saveVolume();
    }
}
