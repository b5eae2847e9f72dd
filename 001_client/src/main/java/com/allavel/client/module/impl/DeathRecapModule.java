package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.info.DeathRecap;
import com.allavel.client.core.info.SessionStats;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.CardButtons;
import com.allavel.client.ui.Draw;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;
import com.allavel.client.ui.WaypointsUi;
import com.allavel.client.ui.WorldMapUi;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles a death recap from tracked state: the cause line (the platform's
 * death message, else a matching chat line); the coordinates; the local time
 * and the alive duration; and a shortcut to the matching death waypoint when
 * one exists.
 *
 * <p>Death detection is edge-triggered: when the player transitions to dead we
 * capture the coordinates and dimension, so the recap describes the moment of
 * death. The card is drawn as a floating widget with its own title.
 */
public final class DeathRecapModule extends Module {

    /**
     * Card width cap in pixels; narrower screens shrink it in render.
     */
    private static final int CARD_W = 240;

    private final BoolSetting showTime = setting(new BoolSetting("recapTime", true));

    private final BoolSetting copyButton = setting(new BoolSetting("recapCopy", true));

    private final DeathRecap.ChatLines chat = new DeathRecap.ChatLines();
    /** The recap captured at the moment of death (renders while dead). */
    private DeathRecap recap;
    /**
     * Previous tick's dead state; a recap is captured only on the alive-to-dead edge, so one death
     * yields one recap however long the death screen stays.
     */
    private boolean wasDead;
    /** Client-clock time the current life started (installed or respawned). */
    private long lifeStart = -1L;
    // Local-clock formatting is presentation, not observable game state.
    private String clock = "";
    private final CardButtons cardButtons = new CardButtons();

    public DeathRecapModule() {
        super("deathrecap", Category.GAMEPLAY, "waypoints", false, null);
    }

    /** Non-consuming tap of every client chat line. */
    public void onChat(String message) {
        if (enabled()) chat.add(message, System.currentTimeMillis());
    }

    @Override
    public void tick(Game game) {
        // With no player, all state resets, so the next join starts a fresh life and an old recap
        // is never shown.
        if (!game.hasPlayer()) {
            wasDead = false;
            lifeStart = -1L;
            recap = null;
            return;
        }
        boolean dead = game.dead();
        long now = System.currentTimeMillis();
        // Life start tracks every live stretch so re-enabling mid-session can
        // never attribute a death to a stale timestamp.
        if (!dead && (wasDead || lifeStart < 0)) lifeStart = now;
        // The capture needs both the edge and the module being on, while the life-start
        // bookkeeping above runs whenever a player exists.
        if (dead && !wasDead && enabled()) {
            recap = new DeathRecap(game.playerX(), game.playerY(), game.playerZ(),
                    game.dimension(), now, lifeStart < 0 ? -1 : now - lifeStart);
            clock = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(now));
            AllavelClient.LOGGER.info("Death recap: {} in {}", recap.coordinates(), recap.dimension);
        }
        if (!dead) recap = null; // respawned — dismiss
        wasDead = dead;
    }

    /** True when the module is on and the screen is the death screen. */
    public boolean appliesTo(Object screen) {
        return enabled() && AllavelClient.platform().isDeathScreen(screen);
    }

    /** Cause line: the platform's death message, else a matching chat line;
     *  null if neither is known. */
    private String cause(Object deathScreen) {
        String message = AllavelClient.platform().deathMessage(deathScreen);
        if (message == null && recap != null) {
            message = chat.deathMessage(AllavelClient.game().playerName(), recap.at);
        }
        return message;
    }

    /** The newest death waypoint at the death coordinates. */
    private com.allavel.client.core.waypoint.Waypoint deathWaypoint() {
        if (recap == null) return null;
        com.allavel.client.core.waypoint.Waypoint best = null;
        for (com.allavel.client.core.waypoint.Waypoint w : WaypointManager.all()) {
            if (!w.death) continue;
            // X and Z must match exactly while Y may differ by one block, e.g. a death at y 64
            // matches waypoints at y 63 to 65.
            if (w.x == recap.x && w.z == recap.z && Math.abs(w.y - recap.y) <= 1) {
                // The newest one at that spot is the most recent death.
                if (best == null || w.created > best.created) best = w;
            }
        }
        return best;
    }

    /** Floating widget drawn over the death screen. Mouse coordinates for
     *  the buttons arrive in this screen's pixel space. */
    public void render(Object deathScreen, Canvas c, int mouseX, int mouseY) {
        // Called before the early return so every frame resets the button set, even when no card
        // is drawn.
        cardButtons.begin();
        if (recap == null) return;
        List<String> lines = new ArrayList<>();
        String cause = cause(deathScreen);
        if (cause != null) lines.add(cause);
        String dim = recap.dimension == null ? "" : "  " + WorldMapUi.dimensionName(recap.dimension);
        lines.add(recap.coordinates() + dim);
        if (showTime.on()) {
            lines.add(recap.aliveMs >= 0
                    ? T.tr("enzonicclient.deathrecap.time_alive", clock, SessionStats.duration(recap.aliveMs))
                    : T.tr("enzonicclient.deathrecap.time", clock));
        }
        com.allavel.client.core.waypoint.Waypoint wp = deathWaypoint();
        boolean buttons = wp != null || copyButton.on();

        // Keeps a 6 px margin each side on narrow screens, e.g. a 200 px canvas gives a 188 px
        // card.
        int w = Math.min(CARD_W, c.width() - 12);
        // 20 px for title and padding, 10 px per line, 18 px for the button row, e.g. three lines
        // with buttons give 68.
        int h = 20 + lines.size() * 10 + (buttons ? 18 : 0);
        int x = (c.width() - w) / 2;
        // Bottom-anchored with a 4 px gap, but never above a quarter height plus 124, e.g. height
        // 480 and h 68 give max(244, 408) = 408.
        int y = Math.max(c.height() / 4 + 124, c.height() - h - 4);
        // If the lower bound pushes the card past the bottom, pin it 2 px above the edge.
        if (y + h > c.height()) y = c.height() - h - 2;

        c.nextLayer(); // above the death screen's own content
        Draw.roundBox(c, x, y, x + w, y + h, 4, 0xF20C0C0C, 0xFF262626);
        c.text(T.tr("enzonicclient.deathrecap.title"), x + 6, y + 5, 0xFF22C55E, false);
        int ty = y + 17;
        for (String line : lines) {
            c.text(Draw.ellipsize(line, w - 12), x + 6, ty, 0xFFF5F5F5, false);
            ty += 10;
        }
        if (!buttons) return;
        int bx = x + 6, by = y + h - 14 - 4;
        // The returned x plus a 4 px gap places the copy button after this one.
        if (wp != null) bx = cardButtons.button(c, bx, by,
                T.tr("enzonicclient.deathrecap.show_waypoint"), mouseX, mouseY,
                () -> showWaypoint(deathScreen, wp)) + 4;
        if (copyButton.on()) {
            // The clipboard gets plain space-separated coordinates, e.g. "12 64 -30".
            String text = recap.x + " " + recap.y + " " + recap.z;
            cardButtons.button(c, bx, by, T.tr("enzonicclient.deathrecap.copy"), mouseX, mouseY, () -> {
                AllavelClient.platform().copyToClipboard(text);
                Toast.show(T.tr("enzonicclient.chat.copied"));
            });
        }
    }

    /** True when a recap button consumed the click. */
    public boolean click(double mx, double my, int button) {
        // Only button 0 (the primary button) can press a recap button.
        return button == 0 && cardButtons.click(mx, my);
    }

    /** Opens the world map centred on the waypoint — or the waypoint list when
     *  the map is off or unavailable on this server. */
    private static void showWaypoint(Object deathScreen, com.allavel.client.core.waypoint.Waypoint wp) {
        com.allavel.client.platform.Platform p = AllavelClient.platform();
        if (AllavelClient.modules().worldMap.enabled()
                && WorldMapModule.allowed() && p.mapTextures() != null) {
            // Adding 0.5 centres the map on the middle of the waypoint's block.
            p.setScreen(p.wrap(WorldMapUi.centredOn(deathScreen,
                    wp.x + 0.5, wp.z + 0.5, wp.dimension)));
        } else {
            p.setScreen(p.wrap(new WaypointsUi(deathScreen)));
        }
    }
}
