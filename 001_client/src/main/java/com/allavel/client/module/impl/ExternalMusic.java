package com.allavel.client.module.impl;

import com.allavel.client.core.media.TrackAnnouncer;
import com.allavel.client.core.music.SingleOwner;
import com.allavel.client.ui.Toast;

import java.util.function.Supplier;

/**
 * The external music sources (radio, local folder, OS media) behind the music
 * module, arbitrated by a {@link SingleOwner} so only one plays at a time.
 * While an external source is producing, the vanilla track is held stopped.
 */
final class ExternalMusic {

    static final String GAME = "game";
    static final String RADIO = "radio";
    static final String FOLDER = "folder";
    static final String SYSTEM = "system";

    /** Stops the vanilla music track. */
    interface VanillaStopper {
        void stopVanillaTrack();
    }

    private final VanillaStopper stopper;
    private final Supplier<String> userAgent;

    private final TrackAnnouncer announcer = new TrackAnnouncer();
    private final SingleOwner owner = new SingleOwner();
    private com.allavel.client.core.folder.FolderPlayer folder;
    private com.allavel.client.core.media.MediaHub hub;
    private com.allavel.client.core.radio.RadioPoller radioPoller;
    private com.allavel.client.core.radio.RadioStreamPlayer radio;
    /** Last path the folder player was started on (restart on change). */
    private String startedPath;
    /** When non-zero, the time at which the media hub is stopped after the
     *  system source paused its playing track on handoff. */
    private long hubStopAt;
    /** Whether the vanilla track is currently being held stopped. */
    private boolean holding;
    private volatile double volume = 1.0;
    private volatile boolean gamePaused;

    ExternalMusic(VanillaStopper stopper, Supplier<String> userAgent) {
        this.stopper = stopper;
        this.userAgent = userAgent;
        // One external source owns playback at a time.
        owner.register(RADIO, new SingleOwner.Source() {
            @Override public void start() {
                if (radioPoller == null) radioPoller = com.allavel.client.core.radio.RadioPoller.create(userAgent.get());
                if (radio == null) radio = com.allavel.client.core.radio.RadioStreamPlayer.create(
                        radioPoller::latest, () -> volume, () -> gamePaused, userAgent.get());
                radioPoller.start();
                radio.start();
            }
            @Override public void stop(String next) {
                if (radio != null) radio.stop();
                if (radioPoller != null) radioPoller.stop();
            }
        });
        owner.register(FOLDER, new SingleOwner.Source() {
            @Override public void start() {
                if (folder == null) folder = com.allavel.client.core.folder.FolderPlayer.create(
                        () -> volume, () -> gamePaused,
                        (t, a) -> {}); // metadata flows through folderStatus()
                startedPath = null; // tick starts it on the configured path
            }
            @Override public void stop(String next) {
                if (folder != null) folder.stop();
                startedPath = null;
            }
        });
        owner.register(SYSTEM, new SingleOwner.Source() {
            @Override public void start() {
                if (hub == null) hub = new com.allavel.client.core.media.MediaHub(
                        com.allavel.client.core.media.MediaProviders.forOs(System.getProperty("os.name")));
                hubStopAt = 0;
                if (!hub.running()) hub.start();
            }
            @Override public void stop(String next) {
                if (hub == null || !hub.running()) return;
                if (next != null && systemPlaying()) {
                    hub.send(com.allavel.client.core.media.MediaCommand.PLAY_PAUSE);
                    hubStopAt = System.currentTimeMillis() + PAUSE_GRACE_MS;
                } else hub.stop();
            }
        });
    }

    /** Hands ownership to the source (none while the module is off) and stops
     *  the vanilla track when switching from the game source to an external
     *  one. */
    void select(boolean moduleOn, String source) {
        String prev = owner.select(moduleOn ? source : null);
        if (moduleOn && GAME.equals(prev) && !GAME.equals(source)
                && isExternal(source)) stopper.stopVanillaTrack();
    }

    private static boolean isExternal(String source) {
        return RADIO.equals(source) || FOLDER.equals(source)
                || SYSTEM.equals(source);
    }

    /** Delay before the media hub stops after a handoff pause. */
    private static final long PAUSE_GRACE_MS = 1500;

    void tick(boolean moduleOn, String source, String folderPath,
             com.allavel.client.platform.MusicControl music) {
        if (music != null) {
            volume = Math.max(0f, Math.min(1f, music.volume() * music.masterVolume()));
            gamePaused = music.paused();
        }
        String active = moduleOn ? source : null;
        select(moduleOn, source);

        // Start / restart the folder player when it isn't running or the
        // configured path changed.
        boolean folderActive = FOLDER.equals(active);
        if (folderActive && folder != null
                && (!folder.running() || !folderPath.equals(startedPath))) {
            startedPath = folderPath;
            if (folderPath.isEmpty()) folder.stop(); else folder.start(folderPath);
        }
        // A deferred hub stop fires once its grace elapses, unless the
        // system source is active again in the meantime.
        if (hub != null && hubStopAt != 0 && System.currentTimeMillis() >= hubStopAt) {
            hubStopAt = 0;
            if (!SYSTEM.equals(active)) hub.stop();
        }
        if (!isExternal(active)) {
            announcer.reset();
            // No external source: release the vanilla stopper if we held it.
            setHolding(false);
            return;
        }
        setHolding(producing(active));
        announce(active);
    }

    /** Makes the next tick restart the folder player. */
    void restartFolder() {
        startedPath = null;
    }

    /** Stops every source and clears the playback state. */
    void shutdown() {
        owner.stopAll();
        startedPath = null;
        hubStopAt = 0;
        announcer.reset();
        holding = false;
    }

    /** The radio poller; null before the radio source first starts. */
    com.allavel.client.core.radio.RadioPoller radioPoller() {
        return radioPoller;
    }

    /** Radio lifecycle state; IDLE before first start. */
    com.allavel.client.core.radio.RadioStreamPlayer.State radioState() {
        return radio == null ? com.allavel.client.core.radio.RadioStreamPlayer.State.IDLE
                             : radio.state();
    }
    private boolean systemPlaying() {
        com.allavel.client.core.media.MediaSnapshot snap =
                hub == null ? null : hub.latest().snapshot();
        return snap != null && snap.status == com.allavel.client.core.media.MediaSnapshot.Status.PLAYING;
    }

    /** Whether the currently-active external source is producing playback. */
    private boolean producing(String source) {
        if (RADIO.equals(source)) return radio != null && radio.producing();
        if (FOLDER.equals(source)) {
            if (folder == null) return false;
            com.allavel.client.core.folder.FolderPlayer.State s = folder.status().state;
            return s == com.allavel.client.core.folder.FolderPlayer.State.SCANNING
                    || s == com.allavel.client.core.folder.FolderPlayer.State.PLAYING
                    || s == com.allavel.client.core.folder.FolderPlayer.State.PAUSED;
        }
        return systemPlaying();
    }

    private void setHolding(boolean now) {
        if (now && !holding) stopper.stopVanillaTrack();
        holding = now;
    }

    /** Whether the vanilla track is being held stopped. */
    boolean holdsVanilla() {
        return holding;
    }

    /** Shows one toast per distinct playing track. */
    private void announce(String source) {
        String title = null, artist = null, key = null;
        if (FOLDER.equals(source)) {
            var st = folder == null ? null : folder.status();
            if (st != null && st.active() && st.title != null
                    && st.state == com.allavel.client.core.folder.FolderPlayer.State.PLAYING) {
                title = st.title;
                artist = st.artist;
                key = st.title + "\u0000" + st.artist;
            }
        } else if (SYSTEM.equals(source) && hub != null) {
            com.allavel.client.core.media.MediaSnapshot snap = hub.latest().snapshot();
            if (snap != null && snap.status == com.allavel.client.core.media.MediaSnapshot.Status.PLAYING) {
                title = snap.title;
                artist = snap.artist;
                key = snap.key();
            }
        }
        if (key != null && announcer.check(key, title, System.currentTimeMillis())) {
            Toast.show(com.allavel.client.ui.T.tr("enzonicclient.music.external_toast",
                    TrackAnnouncer.text(title, artist)), 3500);
        }
    }

    // ================= transport controls =================

    /** Folder status; null before the folder source first starts. */
    com.allavel.client.core.folder.FolderPlayer.Status folderStatus() {
        return folder == null ? null : folder.status();
    }

    boolean folderRunning() {
        return folder != null && folder.running();
    }

    void folderPause(boolean pause) {
        if (folder == null) return;
        if (pause) folder.pause(); else folder.resume();
    }

    void folderNext() {
        if (folder != null) folder.next();
    }

    void folderPrevious() {
        if (folder != null) folder.previous();
    }

    /** The media hub; null until the system source first starts. */
    com.allavel.client.core.media.MediaHub hub() {
        return hub;
    }

    void mediaSend(com.allavel.client.core.media.MediaCommand c) {
        if (hub != null) hub.send(c);
    }
}
