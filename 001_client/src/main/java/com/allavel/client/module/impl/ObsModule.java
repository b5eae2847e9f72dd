/*
 * Runs a local HTTP endpoint for streaming overlays and keeps a JSON snapshot of client stats for
 * it. tick drives everything: it rebinds the server whenever the port setting differs from
 * boundPort, then every REFRESH_TICKS rebuilds the snapshot with build and stores it in json,
 * which the server reads through snapshot. stop releases the port from onToggle, shutdown and each
 * rebind. failedPort holds the last port that refused to bind, so the next attempt waits for a new
 * port value or a toggle.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.info.SessionStats;
import com.allavel.client.core.music.MusicSession;
import com.allavel.client.core.music.MusicTracks;
import com.allavel.client.core.obs.ObsServer;
import com.allavel.client.input.ClickStats;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.MusicControl;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * OBS widgets: live numbers as small transparent panels a streamer can capture as a
 * Browser Source. {@link ObsServer} serves an embedded page and the module's JSON
 * on 127.0.0.1.
 *
 * <p>The JSON is rebuilt every ten ticks. The port setting rebinds live; an
 * unbindable port produces one toast, not a crash.
 */
public final class ObsModule extends Module {
    /** Rebuild cadence in ticks; the page polls twice a second. */
    private static final int REFRESH_TICKS = 10;

    /**
     * Default 25599, range 25500 to 25700 in steps of 1; tick compares it with boundPort on every
     * tick, so any change triggers a rebind.
     */
    private final NumberSetting port = setting(new NumberSetting("obsPort", 25599, 25500, 25700, 1));

    /**
     * Built once per module and given snapshot as its data source, the page as HTML text, and a
     * warning logger. The page polls /stats.json and hides a ping below 0 and any music object
     * without a title, which is how build marks those values as unavailable.
     */
    private final ObsServer server = new ObsServer(this::snapshot,
            "<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>Allavel Client widgets</title>\n<style>\nhtml,body{margin:0;background:transparent;font-family:'Segoe UI',system-ui,sans-serif;color:#f5f5f5}\n#w{display:flex;flex-direction:column;align-items:flex-start;gap:6px;padding:8px;transform-origin:0 0}\n#w.row{flex-direction:row;flex-wrap:wrap}\n.p{background:rgba(12,12,12,.78);border:1px solid #262626;border-radius:8px;padding:6px 10px;font-size:15px;line-height:1.25;text-shadow:0 1px 2px #000;white-space:nowrap}\n.l{color:#a3a3a3;margin-right:6px}.v{font-weight:600;font-variant-numeric:tabular-nums}\n.a{color:#22c55e}.bar{height:3px;background:#333;border-radius:2px;margin-top:4px}.bar>i{display:block;height:3px;background:#22c55e;border-radius:2px}\n.off{display:none}\n</style></head><body><div id=\"w\"></div>\n<script>\nconst q=new URLSearchParams(location.search);\nconst show=(q.get('show')||'fps,cps,ping,music,session').split(',').map(s=>s.trim().toLowerCase());\nconst w=document.getElementById('w');\nconst scale=Math.max(1,Math.min(4,parseFloat(q.get('scale'))||1));w.style.transform='scale('+scale+')';\nif(q.get('layout')==='row')w.classList.add('row');\nfunction el(t,c,x){const e=document.createElement(t);if(c)e.className=c;if(x!==undefined)e.textContent=x;return e}\nfunction pill(label,value){const p=el('div','p');p.append(el('span','l',label),el('span','v',value));return p}\nfunction draw(s){const L=s.labels||{};const out=[];\n for(const k of show){\n  if(k==='fps'&&s.fps!=null)out.push(pill(L.fps||'FPS',String(s.fps)));\n  if(k==='cps'&&s.cps)out.push(pill(L.cps||'CPS',s.cps.left+' | '+s.cps.right));\n  if(k==='ping'&&s.ping!=null&&s.ping>=0)out.push(pill(L.ping||'Ping',s.ping+' ms'));\n  if(k==='music'&&s.music&&s.music.title){const p=el('div','p');p.append(el('span','l',L.music||'Now playing'),el('span','v',s.music.title));\n   if(s.music.artist)p.append(el('span','l',' \\u00b7 '+s.music.artist));\n   if(s.music.length>0){const b=el('div','bar'),i=el('i');i.style.width=Math.min(100,100*s.music.elapsed/s.music.length)+'%';b.append(i);p.append(b)}\n   out.push(p)}\n  if(k==='session'&&s.session){const x=s.session;\n   out.push(pill(L.time||'Time',x.time));out.push(pill(L.deaths||'Deaths',String(x.deaths)));\n   out.push(pill(L.blocks||'Blocks mined',String(x.blocks)));out.push(pill(L.distance||'Distance',x.distance))}\n }\n w.replaceChildren(...out)}\nasync function poll(){try{const r=await fetch('/stats.json',{cache:'no-store'});if(r.ok)draw(await r.json())}catch(e){w.replaceChildren()}\n setTimeout(poll,500)}\npoll();\n</script></body></html>\n",
            AllavelClient.LOGGER::warn);

    /**
     * Replaced whole on each rebuild and never mutated, and volatile so a read through snapshot
     * sees the latest assignment; it stays "{}" until the first rebuild after binding.
     */
    private volatile String json = "{}";
    private int ticks;
    /**
     * -1 means nothing is bound; it is set only after start succeeds.
     */
    private int boundPort = -1;
    /**
     * The last port whose bind failed, or -1; cleared on every toggle.
     */
    private int failedPort = -1;

    public ObsModule() {
        super("obs", Category.HUD, "play", false, null);
    }

    @Override
    public boolean beta() {
        return true;
    }

    @Override
    public String actionLabel() {
        return T.tr("enzonicclient.obs.copy_url");
    }

    @Override
    public void action(Object parent) {
        AllavelClient.platform().copyToClipboard(url());
        Toast.show(T.tr("enzonicclient.obs.copied", url()), 3000L);
    }

    private String url() {
        return "http://127.0.0.1:" + port.intValue() + "/";
    }

    private String snapshot() {
        return json;
    }

    @Override
    protected void onToggle(boolean enabled) {
        if (!enabled) {
            stop();
        }
        // Cleared in both directions so that enabling again retries a port that failed before.
        failedPort = -1;
    }

    @Override
    public void tick(Game game) {
        if (!enabled()) {
            return;
        }
        int wanted = port.intValue();
        // Example: moving the setting from 25599 to 25600 makes boundPort differ, so the old
        // listener is stopped before the new port is bound; after a failure boundPort stays -1 and
        // this branch runs on every tick.
        if (boundPort != wanted) {
            stop();
            if (failedPort == wanted) {
                return; // one toast per dead port, not one per tick
            }
            try {
                server.start(wanted);
                boundPort = wanted;
                AllavelClient.LOGGER.info("OBS widgets at {}", url());
            } catch (IOException e) {
                // Recording the port makes later ticks return at the check above until the setting
                // changes or the module is toggled.
                failedPort = wanted;
                AllavelClient.LOGGER.warn("OBS widgets could not listen on 127.0.0.1:{}: {}",
                        wanted, e.getMessage());
                Toast.show(T.tr("enzonicclient.obs.port_taken", wanted), 4000L);
                // Returning here means the tick counter does not advance while nothing is bound.
                return;
            }
        }
        // Pre-increment: the rebuild happens on the tenth counted tick, then the count restarts
        // from zero.
        if (++ticks >= REFRESH_TICKS) {
            ticks = 0;
            json = build(game);
        }
    }

    private void stop() {
        // The running check lets stop be called with nothing bound, as tick does on every retry;
        // boundPort is reset either way.
        if (server.running()) {
            server.stop();
        }
        boundPort = -1;
    }

    public void shutdown() {
        stop();
    }

    private static String build(Game game) {
        JsonObject o = new JsonObject();
        o.addProperty("fps", game.fps());

        JsonObject cps = new JsonObject();
        cps.addProperty("left", ClickStats.left());
        cps.addProperty("right", ClickStats.right());
        o.add("cps", cps);

        // -1 outside a world or in singleplayer; the page skips negative pings, so the ping panel
        // disappears there.
        o.addProperty("ping", game.inWorld() && !game.singleplayer() ? game.ping() : -1);

        MusicModule music = AllavelClient.modules().music;
        // Music is included only when the music module is enabled, its status is PLAYING, and
        // track info is found for the current location; otherwise the music key is absent.
        MusicControl.State state = music.enabled()
                && music.status() == MusicSession.Status.PLAYING ? music.musicState() : null;
        MusicTracks.Info track = state != null && state.track != null
                ? music.info(state.track.location) : null;
        if (track != null) {
            JsonObject m = new JsonObject();
            m.addProperty("title", track.title);
            if (track.artist != null) m.addProperty("artist", track.artist);
            m.addProperty("elapsed", Math.round(music.elapsedSeconds()));
            // Both are in whole seconds; the page sizes its progress bar as elapsed over length,
            // capped at 100%, so 30 of 120 seconds gives 25%.
            m.addProperty("length", Math.round(music.lengthSeconds(state.track.location)));
            o.add("music", m);
        }

        SessionStats s = AllavelClient.modules().session.stats();
        JsonObject session = new JsonObject();
        // Session fields are always present; time and distance are sent preformatted as strings,
        // deaths and blocks as numbers.
        session.addProperty("time", SessionStats.duration(s.playedMs()));
        session.addProperty("deaths", s.deaths());
        session.addProperty("blocks", s.blocksMined());
        session.addProperty("distance", SessionStats.distance(s.distance()));
        o.add("session", session);

        // Labels travel with the data so the page shows translated text.
        JsonObject labels = new JsonObject();
        labels.addProperty("fps", T.tr("enzonicclient.module.fps"));
        labels.addProperty("cps", T.tr("enzonicclient.module.cps"));
        labels.addProperty("ping", T.tr("enzonicclient.module.ping"));
        labels.addProperty("music", T.tr("enzonicclient.obs.now_playing"));
        labels.addProperty("time", T.tr("enzonicclient.session.time"));
        labels.addProperty("deaths", T.tr("enzonicclient.session.deaths"));
        labels.addProperty("blocks", T.tr("enzonicclient.session.blocks"));
        labels.addProperty("distance", T.tr("enzonicclient.session.distance"));
        o.add("labels", labels);
        return o.toString();
    }
}
