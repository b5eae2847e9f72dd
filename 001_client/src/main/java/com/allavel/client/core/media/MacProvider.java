package com.allavel.client.core.media;

import java.io.IOException;

/** macOS: Music and Spotify only. Every read is a JXA script, and every call is
    gated on the matching app's running-app check: {@code Application(name)}
    launches a closed target, so an ungated read would open the app the user quit.
    The script target is hardcoded by name, never interpolated. */
public final class MacProvider implements MediaProvider {

    /** Shown in the setup UI before anything runs. */
    public static final String CAPABILITY_NOTE =
        "macOS: only Music and Spotify are supported (other apps cannot be read: macOS has no public API for them)";

    /** Shown when the Automation permission was refused. */
    public static final String PERMISSION =
        "Allow Allavel Client (Minecraft) under System Settings > Privacy > Automation";

    static final String[] APPS = {"Music", "Spotify"};

    @Override
    public String id() {
        return "macos";
    }

    @Override
    public Style style() {
        return Style.POLL; // each read is one-shot
    }

    @Override
    public String capabilityNote() {
        return CAPABILITY_NOTE;
    }

    @Override
    public String unavailableReason() {
        return null; // per-call failures say why
    }

    /* ----- argv builders (names are hardcoded literals) ----------------------- */

    /** Is the named app's process running (exact process name). */
    static String[] pgrep(final String app) {
        return new String[]{"pgrep", "-x", app};
    }

    /** Argv that runs the given JXA script. */
    static String[] osascript(final String script) {
        return new String[]{"osascript", "-l", "JavaScript", "-e", script};
    }

    /* JXA scripts. Music reports position and duration in seconds, so both are
       scaled to milliseconds. */
    static final String JXA_MUSIC = "(function(){try{var a=Application(\"Music\");var t=a.currentTrack;"
        + "var s=String(a.playerState()).toLowerCase();return JSON.stringify({title:String(t.name()),"
        + "artist:String(t.artist()),player:\"Music\",status:s.indexOf(\"play\")===0?\"playing\":"
        + "s.indexOf(\"paus\")===0?\"paused\":\"stopped\",positionMs:Math.round(a.playerPosition()*1000),"
        + "durationMs:Math.round(t.duration()*1000),canPlayPause:true,canNext:true,canPrevious:true});}"
        + "catch(e){if(String(e).indexOf(\"-1743\")>=0){throw e;}return JSON.stringify({none:true});}})()";
    /** Spotify's JXA reports the duration in milliseconds already. */
    static final String JXA_SPOTIFY = "(function(){try{var a=Application(\"Spotify\");var t=a.currentTrack;"
        + "var s=String(a.playerState()).toLowerCase();return JSON.stringify({title:String(t.name()),"
        + "artist:String(t.artist()),player:\"Spotify\",status:s.indexOf(\"play\")===0?\"playing\":"
        + "s.indexOf(\"paus\")===0?\"paused\":\"stopped\",positionMs:Math.round(a.playerPosition()*1000),"
        + "durationMs:Math.round(t.duration()),canPlayPause:true,canNext:true,canPrevious:true});}"
        + "catch(e){if(String(e).indexOf(\"-1743\")>=0){throw e;}return JSON.stringify({none:true});}})()";

    /* ----- the only polling path ----------------------------------------------- */

    private volatile String activeApp;

    private static String readScript(final String app) {
        return "Music".equals(app) ? JXA_MUSIC : "Spotify".equals(app) ? JXA_SPOTIFY : null;
    }

    @Override
    public MediaReading poll(final Runner runner, final long nowMs) {
        MediaSnapshot best = null;
        String bestApp = null;
        for (final String app : APPS) {
            final String running;
            try {
                running = runner.run(pgrep(app));
            } catch (final IOException e) {
                continue;   // pgrep unavailable/failed: cannot prove it runs — never dispatch
            } catch (final RuntimeException e) {
                continue;   // a tool fault must not break the loop
            }
            // ^ a non-running process gives empty output: absence stays neutral, and the
            //   app is never started (Application(app) is reachable only below).
            if (running == null || running.trim().isEmpty()) {
                continue;
            }
            final String out;
            try {
                out = runner.run(osascript(readScript(app)));
            } catch (final IOException e) {
                // -1743 = the user declined this app's Automation permission
                if (isPermission(e.getMessage())) {
                    return MediaReading.unavailable(PERMISSION);
                }
                continue;
            } catch (final RuntimeException e) {
                if (isPermission(e.getMessage())) {
                    return MediaReading.unavailable(PERMISSION);
                }
                continue;
            }
            final MediaReading r = MediaJson.parse(out, nowMs);
            if (r.kind == MediaReading.Kind.UNAVAILABLE) {
                return r;
            }
            if (r.kind == MediaReading.Kind.ERROR && isPermission(r.message)) {
                return MediaReading.unavailable(PERMISSION);
            }
            if (r.kind == MediaReading.Kind.SNAPSHOT
                && (best == null
                    || (r.snapshot.status == MediaSnapshot.Status.PLAYING
                        && best.status != MediaSnapshot.Status.PLAYING))) {
                best = r.snapshot;
                bestApp = app;
            }
        }
        activeApp = bestApp;
        return best == null ? MediaReading.none() : MediaReading.snapshot(best);
    }

    /** A refused Automation permission shows as error {@code -1743}. */
    static boolean isPermission(final String text) {
        return text != null && text.contains("-1743");
    }

    /* ----- transport ------------------------------------------------------------ */

    @Override
    public Command command(final MediaCommand c) {
        final String app = activeApp;
        if (app == null) {
            return null;    // nothing known to be running: no call, so no launch
        }
        final String script;
        switch (c) {
            case PLAY_PAUSE:
                script = "Music".equals(app) ? "Application(\"Music\").playpause()"
                    : "Application(\"Spotify\").playpause()";
                break;
            case NEXT:
                script = "Music".equals(app) ? "Application(\"Music\").nextTrack()"
                    : "Application(\"Spotify\").nextTrack()";
                break;
            case PREVIOUS:
                script = "Music".equals(app) ? "Application(\"Music\").previousTrack()"
                    : "Application(\"Spotify\").previousTrack()";
                break;
            default:
                return null;
        }
        return Command.argv(osascript(script));
    }
}
