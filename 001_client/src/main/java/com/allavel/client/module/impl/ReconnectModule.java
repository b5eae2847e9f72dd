/*
 * Decides, on each client tick, whether the player is in a world, on a disconnect screen or
 * somewhere else, and reports that to a Reconnector, which tracks the connection state and says
 * when a reconnect is due; connect() then asks the platform to open the connection. While the
 * player is in a multiplayer world, it watches the movement entity and dimension so that world
 * changes reach QueueWatch. onChat feeds chat lines to QueueWatch, and its events become toasts
 * and optional alert sounds. On the disconnect screen, render() draws a countdown card with
 * buttons and click() forwards left clicks to them; the reconnector and ownScreen are shared by
 * the tick path and the render/click path.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.info.QueueWatch;
import com.allavel.client.core.info.Reconnector;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.Platform;
import com.allavel.client.ui.CardButtons;
import com.allavel.client.ui.Draw;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;

import java.util.List;
import java.util.Objects;

/**
 * Auto-reconnect on server drops, plus queue detection.
 *
 * <h3>Auto-reconnect</h3>
 * On the disconnect screen a small card counts down and reconnects to the
 * last server, either when the countdown is due or on a click.
 *
 * <h3>Queue detection</h3>
 * From chat ({@link QueueWatch}). On entry into the world:
 * {@code "enzonicclient.reconnect.let_in"} plus an optional sound.
 */
public final class ReconnectModule extends Module {

    /**
     * Card size in pixels; render narrows the width to the canvas width minus 12, while the height
     * stays 40.
     */
    private static final int CARD_W = 240;
    private static final int CARD_H = 40;
    /** Ticks on another screen (config, settings, a menu) before
     *  "voluntarily left" applies. */
    private static final int ELSEWHERE_TICKS = 10;

    private final BoolSetting autoReconnect = setting(new BoolSetting("autoReconnect", true));
    /**
     * Either "dropped" or "any"; the value is handed unchanged to Reconnector.disconnected
     * together with the screen's reason keys.
     */
    private final ChoiceSetting reconnectOn =
            setting(new ChoiceSetting("reconnectOn", "dropped", "dropped", "any"));
    /**
     * Delay in seconds (3 to 60, default 5); tick multiplies it by 1000L, so 5 becomes 5000 ms.
     */
    private final NumberSetting delay = setting(
            new NumberSetting("reconnectDelay", 5, 3, 60, 1, "s"));
    /**
     * Allowed attempts (1 to 20); the card also shows it as the total in "attempt n of total".
     */
    private final NumberSetting attempts = setting(
            new NumberSetting("reconnectAttempts", 5, 1, 20, 1));
    private final BoolSetting queueAlerts = setting(new BoolSetting("queueAlerts", true));
    private final BoolSetting queueSound = setting(new BoolSetting("queueSound", true));

    /**
     * Read and changed by both tick() and the card buttons, so the click path sees the same state
     * as the tick.
     */
    private final Reconnector reconnector = new Reconnector();
    private final QueueWatch queue = new QueueWatch();

    // -- client tick (read-only, Game access) ------------------------------

    private String server;
    /**
     * Baseline for watchWorldChange; cleared on every server change so that the first observation
     * afterwards never counts as a world change.
     */
    private Object mover;
    private String dimension;

    // -- screen tick (Screen context) --------------------------------------

    /** Screen opened by our own {@code connect()}; being on it does not
     *  count as having left. */
    private Object ownScreen;
    /**
     * Consecutive ticks spent on a screen that is neither a disconnect screen nor ownScreen; reset
     * when in a world or on a disconnect screen.
     */
    private int elsewhereTicks;
    /**
     * Buttons are registered afresh each frame in render and hit-tested in click.
     */
    private final CardButtons buttons = new CardButtons();

    public ReconnectModule() {
        super("reconnect", Category.GAMEPLAY, "server", false, null);
    }

    // -- game tick ---------------------------------------------------------

    @Override
    public void tick(Game game) {
        Platform platform = AllavelClient.platform();
        long now = System.currentTimeMillis();
        // Null both outside a world and in a world without a server address, so singleplayer and
        // menus look the same to the change check below.
        String address = game.inWorld() ? game.serverAddress() : null;

        // Also fires when leaving a server (address becomes null), which resets the queue state
        // and the world-change baseline.
        if (!Objects.equals(address, server)) {
            server = address; // null (singleplayer) or another server
            queue.reset();
            mover = null;
            dimension = null;
        }

        if (game.inWorld()) {
            if (address != null) {
                reconnector.connected(address, now);
            } else {
                // Being in a world without an address is reported as leaving on purpose.
                reconnector.leftOnPurpose();
            }
            // Reaching a world ends any connection opened by connect(), so the screen it opened no
            // longer needs excusing.
            ownScreen = null;
            elsewhereTicks = 0;
            if (address != null && game.hasPlayer()) {
                watchWorldChange(game);
            }
            // Returning here keeps the disconnect logic below from running while in a world.
            return;
        }

        Object screen = platform.currentScreen();
        // A null key list marks any screen that is not a disconnect screen, and also the case of
        // no screen at all.
        List<String> keys = (screen == null) ? null : platform.disconnectKeys(screen);

        if (keys == null) {
            // Outside of gameplay and not on the disconnect screen. A few
            // ticks of patience: config/settings open for a moment while connecting.
            if (screen != null && screen != ownScreen && ++elsewhereTicks >= ELSEWHERE_TICKS) {
                reconnector.leftOnPurpose();
            }
            return;
        }

        elsewhereTicks = 0;
        Reconnector.State before = reconnector.state();
        // The enabled flag is passed instead of skipping the call, so the reconnector still
        // records disconnects while auto-reconnect is off.
        Reconnector.State state = reconnector.disconnected(screen, keys,
                reconnectOn.get(), enabled() && autoReconnect.on(),
                attempts.intValue(), delay.intValue() * 1000L, now);
        // Logging only on a state change avoids one log line per tick.
        if (state != before) {
            AllavelClient.LOGGER.info("Auto-reconnect: {} (reasons {}, attempt {})",
                    state, keys, reconnector.attempts());
        }
        if (reconnector.due(now)) {
            connect(platform);
        }
    }

    private void watchWorldChange(Game game) {
        Object m = game.movementEntity();
        String dim = game.dimension();
        // Precedence: && binds tighter than ||, so a change means either a new movement entity
        // while the player is alive, or a different dimension.
        boolean changed = mover != null
                && (m != mover && !game.dead() || !Objects.equals(dim, dimension));
        mover = m;
        dimension = dim;
        // onWorldChange is only called when a change was seen, because && short-circuits.
        if (changed && queue.onWorldChange() == QueueWatch.Event.LET_IN) {
            letIn();
        }
    }

    /** Called with each incoming chat message. */
    public void onChat(String plain) {
        // With no server (singleplayer or no world), queue messages are ignored.
        if (!enabled() || !queueAlerts.on() || server == null) {
            return;
        }
        QueueWatch.Event e = queue.onChat(stripFormatting(plain));
        if (e == QueueWatch.Event.QUEUED) {
            AllavelClient.LOGGER.info("Queue detected on {} (position {})",
                    server, queue.position());
            // A negative position means it is unknown, and the message without a number is shown.
            Toast.show(queue.position() >= 0
                    ? T.tr("enzonicclient.reconnect.queued_position", queue.position())
                    : T.tr("enzonicclient.reconnect.queued"), 3000);
        } else if (e == QueueWatch.Event.LET_IN) {
            letIn();
        }
    }

    private void letIn() {
        // Checked again here because watchWorldChange reaches letIn without checking these
        // settings.
        if (!enabled() || !queueAlerts.on()) {
            return;
        }
        AllavelClient.LOGGER.info("Queue on {} let the player in", server);
        Toast.show(T.tr("enzonicclient.reconnect.let_in", server), 5000);
        if (queueSound.on()) {
            AllavelClient.platform().playAlert(1.0f);
            AllavelClient.platform().playAlert(1.5f);
        }
    }

    /**
     * "§." removes each section sign and the character after it, e.g. "§aQueue §7#5" becomes
     * "Queue #5"; null passes through.
     */
    private static String stripFormatting(String s) {
        // Removes {@code §} formatting codes.
        return (s == null) ? null : s.replaceAll("§.", "");
    }

    /** Open a new connection to {@link Reconnector#address()}. */
    private void connect(Platform platform) {
        String address = reconnector.address();
        AllavelClient.LOGGER.info("Auto-reconnect: connecting to {} (attempt {})",
                address, reconnector.attempts());
        if (address == null) {
            return;
        }
        // On success the connecting screen is stored as ownScreen, so tick's "left on purpose"
        // count ignores it.
        if (platform.connectTo(address)) {
            // The connecting screen is ours; it does not count as leaving.
            ownScreen = platform.currentScreen();
        } else {
            AllavelClient.LOGGER.warn("Auto-reconnect: this version cannot connect from here");
        }
    }

    // -- screen render (Canvas context) ------------------------------------

    /** Check if this screen is a disconnect screen and whether the card
     *  applies. */
    public boolean appliesTo(Object screen) {
        return enabled() && autoReconnect.on()
                && AllavelClient.platform().disconnectKeys(screen) != null;
    }

    private boolean showsCard() {
        Reconnector.State s = reconnector.state();
        // The card needs a target address and one of the three states that the switch in render
        // handles.
        return reconnector.address() != null
                && (s == Reconnector.State.WAITING
                    || s == Reconnector.State.CANCELLED
                    || s == Reconnector.State.GAVE_UP);
    }

    public void render(Canvas c, int mouseX, int mouseY) {
        // Called before the visibility check, so button registration restarts even on frames where
        // the card is hidden.
        buttons.begin();
        if (!showsCard()) {
            return;
        }

        long now = System.currentTimeMillis();
        // E.g. a 400-pixel canvas gives w=240 and x=80; a 200-pixel canvas gives w=188 and x=6.
        int w = Math.min(CARD_W, c.width() - 12);
        int x = (c.width() - w) / 2;
        int y = 6;
        c.nextLayer(); // above the screen's own content
        Draw.roundBox(c, x, y, x + w, y + CARD_H, 4, 0xF20C0C0C, 0xFF262626);

        String line;
        switch (reconnector.state()) {
            // attempts()+1 is the upcoming attempt, so after 2 attempts with a limit of 5 it reads
            // "3 of 5".
            case WAITING -> line = T.tr("enzonicclient.reconnect.countdown",
                    reconnector.address(), reconnector.secondsLeft(now),
                    reconnector.attempts() + 1, attempts.intValue());
            case GAVE_UP -> line = T.tr("enzonicclient.reconnect.gave_up", reconnector.attempts());
            // Given showsCard, this branch covers CANCELLED.
            default -> line = T.tr("enzonicclient.reconnect.cancelled");
        }
        c.text(Draw.ellipsize(line, w - 12), x + 6, y + 6, 0xFFF5F5F5, false);

        buttons.button(c, x + 6, y + 20, T.tr("enzonicclient.reconnect.now"), mouseX, mouseY,
                () -> {
                    long t = System.currentTimeMillis();
                    // The click connects right away when due, instead of waiting for the next
                    // tick.
                    reconnector.now(t);
                    if (reconnector.due(t)) { // click = an event, not a tick
                        connect(AllavelClient.platform());
                    }
                });
        // Cancel is offered only during the countdown and is right-aligned 6 pixels inside the
        // card.
        if (reconnector.state() == Reconnector.State.WAITING) {
            String cancel = T.tr("enzonicclient.reconnect.cancel");
            buttons.button(c, x + w - 6 - CardButtons.width(cancel), y + 20, cancel,
                    mouseX, mouseY, reconnector::cancel);
        }
    }

    public boolean click(double mx, double my, int button) {
        // Only the left button (0) reaches the card buttons.
        return button == 0 && buttons.click(mx, my);
    }
}
