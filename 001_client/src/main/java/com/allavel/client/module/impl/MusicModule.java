/*
 * Drives the in-game music HUD element and its playback controls, covering game music as well as
 * radio, folder and system-media sources handled by the ExternalMusic helper. On each tick, tick()
 * forwards the settings to that helper and updates the radio toast announcer. It then polls the
 * key triggers, builds a MusicSession.Input from the platform music state and writes back any
 * next-song delay the session asks for. Separately, layout() fills the shared lines, lineColors,
 * barProgress and timeText fields and sizes the element, and render() and hudLines()/hudTime()
 * only read those fields, so layout must run before them. The state, track-list, name and length
 * caches are shared by the HUD code and the public control methods used by the music panel.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.config.ConfigManager;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.ColorSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.config.StringSetting;
import com.allavel.client.core.folder.FolderPlayer;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.media.MediaCommand;
import com.allavel.client.core.media.MediaHub;
import com.allavel.client.core.media.MediaSnapshot;
import com.allavel.client.core.music.MusicFrequency;
import com.allavel.client.core.music.MusicSession;
import com.allavel.client.core.music.MusicTracks;
import com.allavel.client.core.music.TrackPicker;
import com.allavel.client.core.radio.RadioPoller;
import com.allavel.client.input.KeyTrigger;
import com.allavel.client.module.Category;
import com.allavel.client.module.HudModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.Draw;
import com.allavel.client.ui.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class MusicModule extends HudModule {
    /**
     * PAD and ICON are pixel sizes used by measure and render; MUTED is the colour for secondary
     * rows such as the artist, the next-in countdown and the off notice.
     */
    private static final int PAD = 5, ICON = 8, MUTED = 0xFFA3A3A3;
    /**
     * Number of tick calls after which trackCache is cleared, so that track lists are fetched
     * again from the platform.
     */
    private static final int TRACK_REFRESH_TICKS = 20 * 5;

    private final BoolSetting hideIdle = setting(new BoolSetting("musicHideIdle", false));
    private final BoolSetting showArtist = setting(new BoolSetting("musicShowArtist", true));
    private final BoolSetting showProgress = setting(new BoolSetting("musicShowProgress", true));
    /**
     * The selected id is compared as a plain string by radioOn, folderOn and systemOn, and it is
     * passed to the external helper on every tick.
     */
    private final ChoiceSetting source = setting(new ChoiceSetting(
            "musicSource", "game", "game", "radio", "folder", "system"));
    private final StringSetting folderPath = setting(new StringSetting("musicFolder", ""));
    private final ColorSetting barColor = setting(new ColorSetting("musicBarColor", 0xFF22C55E));
    /**
     * Stays null when there is no music control or when the platform manages frequency itself;
     * frequencyId and setFrequency then go through the platform.
     */
    private final ChoiceSetting frequency;
    private final KeySetting panelKey = setting(new KeySetting("musicPanelKey", "key.keyboard.unknown"));
    private final KeySetting skipKey = setting(new KeySetting("musicSkipKey", "key.keyboard.unknown"));
    private final KeySetting stopKey = setting(new KeySetting("musicStopKey", "key.keyboard.unknown"));
    private final KeySetting playKey = setting(new KeySetting("musicPlayKey", "key.keyboard.unknown"));
    private final KeySetting volumeUpKey = setting(new KeySetting("musicVolumeUpKey", "key.keyboard.unknown"));
    private final KeySetting volumeDownKey = setting(new KeySetting("musicVolumeDownKey", "key.keyboard.unknown"));

    /**
     * Each trigger is polled at the top of tick, before any early return, so a press is read even
     * on ticks where it cannot act.
     */
    private final KeyTrigger panelTrigger = new KeyTrigger(panelKey);
    private final KeyTrigger skipTrigger = new KeyTrigger(skipKey);
    private final KeyTrigger stopTrigger = new KeyTrigger(stopKey);
    private final KeyTrigger playTrigger = new KeyTrigger(playKey);
    private final KeyTrigger volumeUpTrigger = new KeyTrigger(volumeUpKey);
    private final KeyTrigger volumeDownTrigger = new KeyTrigger(volumeDownKey);
    /**
     * May return null; each caller checks for null before use, except nowPlayingText, which is
     * reached only after such a check.
     */
    private static com.allavel.client.platform.MusicControl control() {
        return AllavelClient.platform().music();
    }

    private final com.allavel.client.core.music.MusicSession session =
            new com.allavel.client.core.music.MusicSession();
    private final Random random = new Random();
    /**
     * Track info cached by normalized location and filled lazily by info(); it is never cleared.
     */
    private final Map<String, MusicTracks.Info> names = new HashMap<>();
    /**
     * Track lists keyed by music event; tick clears the whole map every TRACK_REFRESH_TICKS calls.
     */
    private final Map<String, List<com.allavel.client.platform.MusicControl.Track>> trackCache =
            new HashMap<>();
    private int trackCacheAge;
    /**
     * Created lazily together with lengthExecutor on the first lengthSeconds call.
     */
    private com.allavel.client.core.music.TrackLengths lengths;
    private java.util.concurrent.ExecutorService lengthExecutor;
    /**
     * Most recent platform state. tick, nowPlayingText and stopVanillaTrack overwrite it, and
     * musicState fills it when it is still null.
     */
    private com.allavel.client.platform.MusicControl.State last;
    /**
     * Key of the current world, or null outside a world; any change resets the session.
     */
    private String worldKey;

    private final com.allavel.client.core.radio.RadioAnnouncer radioAnnouncer =
            new com.allavel.client.core.radio.RadioAnnouncer();
    /**
     * The helper receives stopVanillaTrack as a callback and a supplier of a string built from the
     * client version.
     */
    private final com.allavel.client.module.impl.ExternalMusic external =
            new com.allavel.client.module.impl.ExternalMusic(
                    this::stopVanillaTrack,
                    () -> "AllavelClient/" + com.allavel.client.AllavelClient.version());

    /**
     * lines and lineColors are parallel lists, with the colour at index i belonging to line i;
     * layout rebuilds both each time.
     */
    private final java.util.List<String> lines = new java.util.ArrayList<>();
    private final java.util.List<Integer> lineColors = new java.util.ArrayList<>();
    /**
     * A negative value means no progress bar; a null timeText means no time row.
     */
    private double barProgress = -1;
    private String timeText;
    /**
     * Counts every key-driven action passed through feedback, even when that action produced no
     * message.
     */
    public int actions;

    public MusicModule() {
        super("music", Category.HUD, "music", false, true, Anchor.MIDDLE_LEFT, 4, 0);
        var mc = control();
        // The frequency setting only exists when the platform does not handle music frequency
        // natively.
        frequency = mc == null || mc.vanillaFrequency() ? null
                : setting(new ChoiceSetting("musicFrequency", "vanilla",
                        "vanilla", "frequent", "constant"));
    }

    @Override public String actionLabel() { return com.allavel.client.ui.T.tr("enzonicclient.music.open_panel"); }

    @Override public void action(Object parent) { openPanel(parent); }

    public void openPanel(Object parent) {
        if (control() == null) return;
        AllavelClient.platform().setScreen(AllavelClient.platform().wrap(
                new com.allavel.client.ui.MusicUi(parent)));
    }

    /**
     * Disabling releases any hold on the session and shuts the external source down; enabling does
     * nothing here, because the next tick passes enabled() to external.tick.
     */
    @Override protected void onToggle(boolean enabled) {
        if (!enabled) {
            session.release();
            external.shutdown();
        }
    }

    public void shutdownExternal() { external.shutdown(); }

    public String source() { return source.get(); }

    public List<String> sources() { return source.options(); }

    public void setSource(String id) {
        // Ignores a re-selection of the current source and any id outside the option list, so
        // neither the config nor the external helper changes.
        if (source.get().equals(id) || !source.options().contains(id)) return;
        source.set(id);
        external.select(enabled(), id);
        ConfigManager.markDirty();
    }

    public boolean radioOn() { return "radio".equals(source.get()); }
    public boolean folderOn() { return "folder".equals(source.get()); }
    public boolean systemOn() { return "system".equals(source.get()); }

    public String folderPath() { return folderPath.get(); }

    public void setFolderPath(String path) {
        // A null path is stored as an empty string; the folder player is then restarted so the new
        // path takes effect.
        folderPath.set(path == null ? "" : path);
        ConfigManager.markDirty();
        external.restartFolder();
    }

    public FolderPlayer.Status folderStatus() { return external.folderStatus(); }

    public void folderPause(boolean pause) { external.folderPause(pause); }

    public void folderNext() { external.folderNext(); }

    public void folderPrevious() { external.folderPrevious(); }

    public MediaHub mediaHub() { return external.hub(); }
    public void mediaSend(MediaCommand c) { external.mediaSend(c); }

    public com.allavel.client.core.radio.RadioNowPlaying radioNow() {
        RadioPoller p = external.radioPoller();
        return p == null ? null : p.latest();
    }

    public boolean radioStale() {
        RadioPoller p = external.radioPoller();
        // Reports stale only when a poller exists and has recorded at least one error.
        return p != null && p.errors() > 0;
    }

    private void radioTick() {
        RadioPoller p = external.radioPoller();
        // The announcer is reset whenever radio is not actively playing, so returning to radio
        // starts announcement tracking afresh.
        if (p == null || !p.running() || !enabled() || !radioOn()) {
            radioAnnouncer.reset();
            return;
        }
        // check returns a track only when one should be announced at this time; otherwise it
        // returns null and no toast is shown.
        com.allavel.client.core.radio.RadioNowPlaying.Track t = radioAnnouncer.check(
                p.latest(), System.currentTimeMillis());
        if (t != null) Toast.show(com.allavel.client.ui.T.tr(
                "enzonicclient.music.radio_toast", t.title, t.artistName), 3500L);
    }

    public com.allavel.client.platform.MusicControl.State musicState() {
        // Fetches the state once on first use; it stays null while no music control exists.
        if (last == null && control() != null) last = control().state();
        return last;
    }

    public com.allavel.client.core.music.MusicSession.Status status() {
        return session.status();
    }

    public boolean volumeOff() {
        com.allavel.client.platform.MusicControl mc = control();
        // Music counts as off if there is no control, or if either the music volume or the master
        // volume is zero or below.
        return mc == null || mc.volume() <= 0f || mc.masterVolume() <= 0f;
    }

    public boolean holdsMusic() {
        return enabled() && (session.held() || external.holdsVanilla());
    }

    public double elapsedSeconds() { return session.elapsedSeconds(); }

    public double secondsUntilNext() { return session.secondsUntilNext(); }

    public MusicTracks.Info info(String location) {
        // Locations are normalized before lookup so that equivalent spellings share one cache
        // entry; a location that normalizes to null yields null.
        String loc = MusicTracks.normalize(location);
        if (loc == null) return null;
        MusicTracks.Info i = names.get(loc);
        if (i == null) {
            com.allavel.client.platform.MusicControl mc = control();
            i = MusicTracks.describe(loc, mc == null ? null : mc.vanillaName(loc));
            names.put(loc, i);
        }
        return i;
    }

    public double lengthSeconds(String location) {
        // Builds a single daemon worker thread and the length calculator on the first call. The
        // opener passed to seconds is null when there is no music control. Callers treat a result
        // of zero or below as an unknown length.
        if (lengths == null) {
            lengthExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(
                    com.allavel.client.core.util.DaemonThreads.factory("music lengths", 1));
            lengths = new com.allavel.client.core.music.TrackLengths(lengthExecutor);
        }
        com.allavel.client.platform.MusicControl mc = control();
        return lengths.seconds(location, mc == null ? null : mc::open);
    }

    public String frequencyId() {
        com.allavel.client.platform.MusicControl mc = control();
        // With native frequency, the platform's value is read back and DEFAULT is reported as
        // "vanilla"; otherwise the setting is used, falling back to "vanilla" when it does not
        // exist.
        if (mc != null && mc.vanillaFrequency()) {
            MusicFrequency f = MusicFrequency.of(mc.frequency());
            return f == MusicFrequency.DEFAULT ? "vanilla" : f.id;
        }
        return frequency == null ? "vanilla" : frequency.get();
    }

    public void setFrequency(String id) {
        com.allavel.client.platform.MusicControl mc = control();
        // "vanilla" maps to DEFAULT, and any other id goes through MusicFrequency.of. The call
        // does nothing when neither the platform nor the setting can hold the value.
        MusicFrequency f = "vanilla".equals(id) ? MusicFrequency.DEFAULT : MusicFrequency.of(id);
        if (mc != null && mc.vanillaFrequency()) {
            mc.setFrequency(f.id);
        } else if (frequency != null) {
            frequency.set(f == MusicFrequency.DEFAULT ? "vanilla" : f.id);
            ConfigManager.markDirty();
        }
    }

    private MusicFrequency appliedFrequency() {
        // null means the session leaves song delays to the game, which also happens when the
        // setting is absent.
        if (frequency == null) return null;
        return "vanilla".equals(frequency.get()) ? null : MusicFrequency.of(frequency.get());
    }

    public List<com.allavel.client.platform.MusicControl.Track> tracks(String event) {
        com.allavel.client.platform.MusicControl mc = control();
        // A null event, which skip passes when the situation has no music, yields an empty list
        // rather than a platform call.
        if (mc == null || event == null) return Collections.emptyList();
        List<com.allavel.client.platform.MusicControl.Track> list = trackCache.get(event);
        if (list == null) {
            list = mc.tracks(event);
            trackCache.put(event, list);
        }
        return list;
    }

    public List<TrackPicker.Entry<com.allavel.client.platform.MusicControl.Track>>
            trackEntries(boolean all) {
        com.allavel.client.platform.MusicControl mc = control();
        if (mc == null) return Collections.emptyList();
        List<com.allavel.client.platform.MusicControl.Track> files = new java.util.ArrayList<>();
        // With all set, tracks from every music event are gathered; otherwise only the current
        // situation's tracks are used, and the list is empty when no situation is known.
        if (all) {
            for (String event : mc.musicEvents()) files.addAll(tracks(event));
        } else {
            com.allavel.client.platform.MusicControl.State st = musicState();
            if (st != null && st.situation != null) files.addAll(tracks(st.situation));
        }
        // Removes duplicate locations while keeping the first occurrence, and the LinkedHashMap
        // keeps the original order for the picker.
        Map<String, com.allavel.client.platform.MusicControl.Track> byLoc =
                new java.util.LinkedHashMap<>();
        for (com.allavel.client.platform.MusicControl.Track t : files)
            if (!byLoc.containsKey(t.location)) byLoc.put(t.location, t);
        return TrackPicker.entries(byLoc, this::info);
    }

    @Override public void tick(com.allavel.client.platform.Game game) {
        external.tick(enabled(), source.get(), folderPath.get(), control());
        radioTick();
        boolean panel = panelTrigger.pressed(), skip = skipTrigger.pressed(),
                stop = stopTrigger.pressed(), play = playTrigger.pressed(),
                up = volumeUpTrigger.pressed(), down = volumeDownTrigger.pressed();

        com.allavel.client.platform.MusicControl mc = control();
        if (mc == null) return;

        String key = game.inWorld() ? game.worldKey() : null;
        // True on any change, including entering a world (null to a key), leaving one (a key to
        // null) and switching between two keys.
        if (key == null ? worldKey != null : !key.equals(worldKey)) {
            session.reset();
            worldKey = key;
        }
        // Pre-increment, so the cache is cleared on the 100th call and the counter then starts
        // again from zero.
        if (++trackCacheAge >= TRACK_REFRESH_TICKS) {
            trackCacheAge = 0;
            trackCache.clear();
        }

        com.allavel.client.platform.MusicControl.State st = mc.state();
        last = st;

        boolean on = enabled();
        // The session is still ticked while disabled so it keeps tracking the game, but with no
        // applied frequency; the return below then skips the delay write and all key handling.
        if (!on) session.release();

        com.allavel.client.core.music.MusicSession.Input in =
                new com.allavel.client.core.music.MusicSession.Input();
        in.instance = st.instance;
        in.playing = st.playing;
        in.nextSongDelay = st.nextSongDelay;
        in.situationHasMusic = st.situation != null;
        in.minDelay = st.minDelay;
        in.maxDelay = st.maxDelay;
        in.clampsDelay = st.clampsDelay;
        in.paused = mc.paused();
        in.volumeOff = volumeOff();
        in.frequency = on ? appliedFrequency() : null;

        // A negative result means the session leaves the game's own delay untouched.
        int delay = session.tick(in, random);
        if (!on) return;
        if (delay >= 0) mc.setNextSongDelay(delay);

        // Key actions are taken only while a player exists; key presses are still read above so
        // they do not build up.
        if (!game.hasPlayer()) return;
        if (panel) openPanel(null);
        if (skip) feedback(skip());
        // The stop key toggles: if the session is held it resumes playback, otherwise it stops.
        if (stop) feedback(session.held() ? resume() : stop());
        if (play) feedback(playNow());
        if (up) feedback(changeVolume(1));
        if (down) feedback(changeVolume(-1));
    }

    private void feedback(String message) {
        actions++;
        if (message != null) Toast.show(message);
    }

    /**
     * Re-reads the state because a play or stop call has just changed it, then formats the given
     * message key with the track's display name, or the "nothing" text.
     */
    private String nowPlayingText(String key) {
        com.allavel.client.platform.MusicControl.State st = control().state();
        last = st;
        MusicTracks.Info i = st.track == null ? null : info(st.track.location);
        return i == null ? com.allavel.client.ui.T.tr("enzonicclient.music.nothing")
                : com.allavel.client.ui.T.tr(key, i.display());
    }

    /**
     * Releases any hold first. If a track instance is already playing it only reports that track;
     * otherwise it asks the platform to play with no specific track.
     */
    public String playNow() {
        com.allavel.client.platform.MusicControl mc = control();
        if (mc == null) return null;
        if (volumeOff()) return com.allavel.client.ui.T.tr("enzonicclient.music.off");
        session.release();
        com.allavel.client.platform.MusicControl.State st = mc.state();
        if (st.instance != null && st.playing)
            return nowPlayingText("enzonicclient.music.now_playing");
        if (!mc.play(null)) return com.allavel.client.ui.T.tr(
                "enzonicclient.music.no_music_here");
        return nowPlayingText("enzonicclient.music.now_playing");
    }

    /**
     * Stops the game track, then holds the session, which holdsMusic reports and which makes the
     * next stop key press resume instead.
     */
    public String stop() {
        com.allavel.client.platform.MusicControl mc = control();
        if (mc == null) return null;
        if (volumeOff()) return com.allavel.client.ui.T.tr("enzonicclient.music.off");
        stopVanillaTrack();
        session.hold();
        return com.allavel.client.ui.T.tr("enzonicclient.music.stopped");
    }

    private void stopVanillaTrack() {
        com.allavel.client.platform.MusicControl mc = control();
        if (mc == null) return;
        com.allavel.client.platform.MusicControl.State st = mc.state();
        // Takes the platform frequency when it is native, otherwise the applied setting, and uses
        // DEFAULT when neither gives one. The delay is drawn between the state's minDelay and
        // maxDelay.
        MusicFrequency f = mc.vanillaFrequency() ? MusicFrequency.of(mc.frequency())
                : appliedFrequency();
        int next = (f == null ? MusicFrequency.DEFAULT : f)
                .nextSongDelay(st.minDelay, st.maxDelay, random);
        mc.stop(next);
        last = mc.state();
    }

    /**
     * playNow releases the session again, so resume works whether or not the session was held.
     */
    public String resume() {
        session.release();
        return playNow();
    }

    public String skip() {
        com.allavel.client.platform.MusicControl mc = control();
        if (mc == null) return null;
        if (volumeOff()) return com.allavel.client.ui.T.tr("enzonicclient.music.off");
        com.allavel.client.platform.MusicControl.State st = mc.state();
        String event = st.situation;
        java.util.List<com.allavel.client.platform.MusicControl.Track> pool = tracks(event);
        // The current track is excluded from the pick only while an instance exists; with no
        // instance, any track in the pool can be chosen.
        com.allavel.client.platform.MusicControl.Track next = TrackPicker.pickOther(
                pool, st.instance != null ? st.track : null, random);
        session.release();
        if (!mc.play(next)) return com.allavel.client.ui.T.tr(
                "enzonicclient.music.no_music_here");
        return nowPlayingText("enzonicclient.music.skipped");
    }

    public String pick(com.allavel.client.platform.MusicControl.Track track) {
        com.allavel.client.platform.MusicControl mc = control();
        if (mc == null || track == null) return null;
        if (volumeOff()) return com.allavel.client.ui.T.tr("enzonicclient.music.off");
        session.release();
        if (!mc.play(track)) return com.allavel.client.ui.T.tr(
                "enzonicclient.music.no_music_here");
        return nowPlayingText("enzonicclient.music.now_playing");
    }

    public String changeVolume(int steps) {
        com.allavel.client.platform.MusicControl mc = control();
        if (mc == null) return null;
        // Moves the music volume by the given number of steps (positive raises, negative lowers)
        // and reports the new value as a percentage.
        float v = (float) com.allavel.client.core.music.MusicText.stepVolume(
                mc.volume(), steps);
        mc.setVolume(v, true);
        return com.allavel.client.ui.T.tr("enzonicclient.music.volume",
                com.allavel.client.core.music.MusicText.percent(v));
    }

    /**
     * Sources are tried in order: folder, system media, radio and then game music. The first
     * source with something to show fills the outputs, which are reset first so that a bar or time
     * from the previous call does not carry over.
     */
    @Override public boolean layout(Game game) {
        lines.clear();
        lineColors.clear();
        barProgress = -1;
        timeText = null;

        int text = textColor.argb();

        // layoutFolder returning false, for example when the folder player is inactive, falls
        // through to the next source.
        if (enabled() && folderOn() && layoutFolder(text)) return measure();
        if (enabled() && systemOn() && layoutSystem(text)) return measure();

        com.allavel.client.core.radio.RadioNowPlaying radioAnswer =
                radioOn() && enabled() ? radioNow() : null;
        // Radio is shown only once the poller has a current title; otherwise layout falls back to
        // the game music display.
        if (radioAnswer != null && radioAnswer.now != null && radioAnswer.now.title != null) {
            long nowMs = System.currentTimeMillis();
            lines.add(radioAnswer.now.title);
            lineColors.add(text);
            if (showArtist.on() && radioAnswer.now.artistName != null) {
                lines.add(radioAnswer.now.artistName);
                lineColors.add(MUTED);
            }
            if (showProgress.on() && radioAnswer.now.durationMs() > 0) {
                barProgress = radioAnswer.progress(nowMs);
                timeText = com.allavel.client.core.music.MusicText.time(
                        radioAnswer.positionMs(nowMs) / 1000.0) + " / "
                        + com.allavel.client.core.music.MusicText.time(
                        radioAnswer.now.durationMs() / 1000.0);
            }
            return measure();
        }

        com.allavel.client.platform.MusicControl mc = control();
        if (mc == null) return false;

        com.allavel.client.platform.MusicControl.State st = musicState();
        MusicSession.Status status = session.status();

        if (status == MusicSession.Status.PLAYING && st != null && st.track != null) {
            MusicTracks.Info i = info(st.track.location);
            lines.add(i.title);
            lineColors.add(text);
            if (showArtist.on() && i.artist != null) {
                lines.add(i.artist);
                lineColors.add(MUTED);
            }
            if (showProgress.on()) {
                double length = lengthSeconds(st.track.location);
                // When the length is known, elapsed time is capped at it, so 130 s elapsed on a
                // 120 s track shows as 120 s. With an unknown length, only the elapsed time is
                // shown.
                double elapsed = Math.min(session.elapsedSeconds(),
                        length > 0 ? length : Double.MAX_VALUE);
                barProgress = com.allavel.client.core.music.MusicText.progress(elapsed, length);
                timeText = length > 0
                        ? com.allavel.client.core.music.MusicText.time(elapsed) + " / "
                        + com.allavel.client.core.music.MusicText.time(length)
                        : com.allavel.client.core.music.MusicText.time(elapsed);
            }
        } else {
            // With hideIdle on, an idle state returns false instead of measuring an element.
            if (hideIdle.on()) return false;
            switch (status) {
                case OFF -> {
                    lines.add(com.allavel.client.ui.T.tr("enzonicclient.music.off"));
                }
                case STOPPED -> {
                    lines.add(com.allavel.client.ui.T.tr("enzonicclient.music.stopped"));
                }
                case SILENT -> {
                    lines.add(com.allavel.client.ui.T.tr("enzonicclient.music.no_music_here"));
                }
                default -> {
                    lines.add(com.allavel.client.ui.T.tr("enzonicclient.music.waiting"));
                    double next = session.secondsUntilNext();
                    // When a countdown exists, two rows and their two colours are added and the
                    // method returns early, because the single colour added after the switch would
                    // leave lineColors one entry short.
                    if (next >= 0) {
                        lines.add(com.allavel.client.ui.T.tr("enzonicclient.music.next_in",
                                com.allavel.client.core.music.MusicText.time(next)));
                        lineColors.add(text);
                        lineColors.add(MUTED);
                        return measure();
                    }
                }
            }
            // Each case above added exactly one line, so exactly one colour is added here, muted
            // only for OFF.
            lineColors.add(status == MusicSession.Status.OFF ? MUTED : text);
        }

        return measure();
    }

    private boolean layoutFolder(int text) {
        FolderPlayer.Status st = external.folderStatus();
        // Falls through when no folder status exists, the player is inactive, or the track has no
        // title.
        if (st == null || !st.active() || st.title == null) return false;
        lines.add(st.title);
        lineColors.add(text);
        if (showArtist.on() && st.artist != null) {
            lines.add(st.artist);
            lineColors.add(MUTED);
        }
        if (showProgress.on() && st.durationMs > 0) {
            barProgress = st.progress();
            timeText = com.allavel.client.core.music.MusicText.time(st.positionMs / 1000.0)
                    + " / " + com.allavel.client.core.music.MusicText.time(st.durationMs / 1000.0);
        }
        return true;
    }

    private boolean layoutSystem(int text) {
        MediaHub hub = external.hub();
        MediaSnapshot snap = hub == null ? null : hub.latest().snapshot();
        // Falls through when there is no media hub or snapshot, when the title is empty, or when
        // playback is stopped.
        if (snap == null || snap.title.isEmpty() || snap.status == MediaSnapshot.Status.STOPPED)
            return false;
        lines.add(snap.title);
        lineColors.add(text);
        if (showArtist.on() && !snap.artist.isEmpty()) {
            lines.add(snap.artist);
            lineColors.add(MUTED);
        }
        long pos = snap.positionNow(System.currentTimeMillis());
        if (showProgress.on() && snap.durationMs > 0 && pos >= 0) {
            // Clamped to the range 0 to 1; for example, a position of 90000 ms in a 180000 ms
            // track gives 0.5.
            barProgress = Math.max(0, Math.min(1, (double) pos / snap.durationMs));
            timeText = com.allavel.client.core.music.MusicText.time(pos / 1000.0)
                    + " / " + com.allavel.client.core.music.MusicText.time(snap.durationMs / 1000.0);
        }
        return true;
    }

    private boolean measure() {
        int max = 0;
        for (String s : lines) max = Math.max(max, w(s));
        // The bar row is the time text, a 4 px gap and a 60 px bar, or only the time text when
        // there is no bar.
        int barRow = timeText == null ? 0 : (barProgress >= 0
                ? w(timeText) + 4 + 60 : w(timeText));
        // The width is the padding on both sides, the icon, a 4 px gap and the wider of the text
        // column and the bar row.
        width = PAD * 2 + ICON + 4 + Math.max(max, barRow);
        // Each line takes 11 px, less 2 for the last line's trailing gap, and a time row adds 12;
        // two lines with a time row give 10 + 22 - 2 + 12 = 42.
        height = PAD * 2 + lines.size() * 11 - 2 + (timeText == null ? 0 : 12);
        return true;
    }

    @Override public void render(Canvas c, Game game) {
        drawBackground(c);
        c.icon("music", PAD, PAD, ICON, barColor.argb());
        // The text column starts at 5 + 8 + 4 = 17 px, just right of the icon.
        int x = PAD + ICON + 4, y = PAD;
        for (int i = 0; i < lines.size(); i++) {
            text(c, lines.get(i), x, y, lineColors.get(i));
            y += 11;
        }
        if (timeText != null) {
            y += 1;
            int right = width - PAD;
            int tw = w(timeText);
            text(c, timeText, right - tw, y, MUTED);
            if (barProgress >= 0) {
                // The bar runs from the text column to 4 px left of the right-aligned time. With
                // width 120 and time width 40, right is 115 and the bar spans 17 to 71; at a
                // progress of 0.5 it is filled to 17 + round(54 × 0.5) = 44.
                int bx1 = x, bx2 = right - tw - 4, by = y + 3;
                c.fill(bx1, by, bx2, by + 2, 0x60FFFFFF);
                int filled = bx1 + (int) Math.round((bx2 - bx1) * barProgress);
                // The coloured fill is drawn only when at least one pixel would be filled.
                if (filled > bx1) c.fill(bx1, by, filled, by + 2, barColor.argb());
            }
        }
    }

    public String pauseLabel() {
        com.allavel.client.platform.MusicControl.State st = musicState();
        // Shows the playing track's display name, cut to 140 px, and otherwise falls back to the
        // module name.
        if (session.status() == MusicSession.Status.PLAYING && st != null
                && st.track != null)
            return Draw.ellipsize(info(st.track.location).display(), 140);
        return name();
    }

    public List<String> hudLines() {
        // Returns a read-only copy, so later layout calls do not change a list a caller already
        // holds.
        return Collections.unmodifiableList(new java.util.ArrayList<>(lines));
    }

    public String hudTime() { return timeText; }

}
