package com.allavel.client;

import com.allavel.client.core.info.SoundRadar;
import com.allavel.client.feature.Benchmark;
import com.allavel.client.feature.FairPlayManager;
import com.allavel.client.input.ClickStats;
import com.allavel.client.input.Keys;
import com.allavel.client.module.ModuleRegistry;
import com.allavel.client.platform.Canvas;
import com.allavel.client.ui.ChatSearch;

import java.util.Locale;

/**
 * Static entry points for the loader-specific mixins. Every hook does nothing until the
 * client is ready, and most catch their own failures so one broken feature never breaks
 * the game.
 */
public final class Hooks {
    /** Mouse Tweaks failures so far; only the first few are logged. */
    private static int tweakFailures;

    /** Whether the first Mouse Tweaks hook call has been logged. */
    private static boolean tweakSeen;

    private Hooks() {
    }

    /** Logs the first Mouse Tweaks hook call, once. */
    private static void tweakSeen(String what, Object screen) {
        // Once set, later calls return here; the flag is never reset.
        if (tweakSeen) {
            return;
        }
        tweakSeen = true;
        AllavelClient.LOGGER.info("Allavel Client: Mouse Tweaks hook reached ({} on {})",
                what, screen == null ? "null" : screen.getClass().getName());
    }

    /**
     * Every failure is counted but only the first five are logged; the gesture reset runs each
     * time.
     */
    private static void tweakFailure(RuntimeException e) {
        tweakFailures++;
        if (tweakFailures <= 5) {
            AllavelClient.LOGGER.error("Allavel Client: Mouse Tweaks failed"
                    + " (failure " + tweakFailures + "); the module stays on", e);
        }
        try {
            // Guarded on its own because this already runs inside a hook's catch block.
            m().mouseTweaks.resetGesture();   // drop a half-open drag
        } catch (RuntimeException ignored) {
            // nothing may escape the mixin
        }
    }

    public static void onMouseButton(int button, boolean pressed) {
        if (!AllavelClient.isReady()) {
            return;
        }
        // In game means no screen is open; the same flag goes to Keys and gates the click count.
        boolean inGame = AllavelClient.platform().currentScreen() == null;
        Keys.event(AllavelClient.platform().mouseButtonName(button), pressed, inGame);
        // only clicks made in game, with no screen open, are counted
        if (pressed && inGame) {
            ClickStats.press(button);
        }
    }

    public static void onKey(String name, boolean pressed) {
        if (AllavelClient.isReady()) {
            Keys.event(name, pressed, AllavelClient.platform().currentScreen() == null);
        }
    }

    /** Container closing hook. True = veto. */
    public static boolean beforeContainerClose(Object screen) {
        try {
            // Before the client is ready this is false, so the container closes as vanilla would.
            return AllavelClient.isReady() && AllavelClient.modules().containers.beforeClose(screen);
        } catch (RuntimeException e) {
            // when this guard fails, the container closes
            AllavelClient.LOGGER.warn("Allavel Client: container close hook failed", e);
            return false;
        }
    }

    // --- Mouse Tweaks hooks --------------------------------------------------------

    public static void tweakPress(Object screen, double x, double y, int button) {
        if (!AllavelClient.isReady()) {
            return;
        }
        // Logged before the try, so the first call is recorded even when the module then throws.
        tweakSeen("press", screen);
        try {
            m().mouseTweaks.press(screen, x, y, button);
        } catch (RuntimeException e) {
            tweakFailure(e);
        }
    }

    /**
     * Unlike press and scroll, a drag does not count as the first hook call for the log.
     */
    public static void tweakDrag(Object screen, double x, double y, int button) {
        if (!AllavelClient.isReady()) {
            return;
        }
        try {
            m().mouseTweaks.drag(screen, x, y, button);
        } catch (RuntimeException e) {
            tweakFailure(e);
        }
    }

    public static void tweakRelease(int button) {
        if (!AllavelClient.isReady()) {
            return;
        }
        m().mouseTweaks.release(button);
    }

    public static boolean tweakScroll(Object screen, double x, double y, double amount) {
        // A zero scroll never reaches the module and lets the event continue.
        if (!AllavelClient.isReady() || amount == 0) {
            return false;
        }
        tweakSeen("scroll", screen);   // false result lets the event continue
        try {
            return m().mouseTweaks.scroll(screen, x, y, amount);
        } catch (RuntimeException e) {
            tweakFailure(e);
        }
        return false;
    }

    /**
     * Whether the music module holds vanilla music. A failure leaves the music free
     * rather than silenced.
     */
    public static boolean holdMusic() {
        try {
            return AllavelClient.isReady() && m().music.holdsMusic();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** True = consumed by a module (zoom step), so vanilla must not also use it. */
    public static boolean onScroll(double vertical) {
        return AllavelClient.isReady()
                && AllavelClient.platform().currentScreen() == null
                && AllavelClient.modules().zoom.onScroll(vertical);
    }

    // --- mixin read hooks (return the possibly-modified value) -------------------

    /** Last FOV handed out by {@link #fov}. */
    public static volatile double lastFov = 70;

    /** column-major 4x4 projection the current world render used (index 5 gives the vertical FOV) */
    private static volatile float[] worldProjection;

    private static boolean projectionLogged;

    /**
     * Remembers the world projection matrix of the frame; a matrix with NaN or infinite
     * entries is ignored.
     */
    public static void worldProjection(float[] columnMajor) {
        // Every entry is checked before anything is stored; a rejected matrix keeps the previous
        // frame's one and skips Benchmark.onFrame.
        for (float v : columnMajor) {
            if (Float.isNaN(v) || Float.isInfinite(v)) {
                return;                               // unusable matrix
            }
        }
        // Kept by reference, not copied; worldProjection() hands out this same array.
        worldProjection = columnMajor;
        // Logged once, on the first valid frame after the client is ready.
        if (!projectionLogged && AllavelClient.isReady()) {
            projectionLogged = true;
            // Index 5 of a perspective matrix is 1/tan(fovY/2), so fovY = 2*atan(1/m[5]); m[5] =
            // 1.0 gives 90.0 degrees, and m[5] of about 1.732 gives 60.0.
            AllavelClient.LOGGER.info("Beacons project with the world's own projection matrix"
                    + " (vertical FOV {} degrees in the first frame)",
                    String.format(Locale.ROOT, "%.1f",
                            Math.toDegrees(2 * Math.atan(1.0f / columnMajor[5]))));
        }
        // Runs for every accepted frame, whether or not the client is ready.
        Benchmark.onFrame();
    }

    public static float[] worldProjection() {
        return worldProjection;
    }

    public static double fov(double value) {
        double fov = AllavelClient.isReady() ? AllavelClient.modules().zoom.modifyFov(value) : value;
        // Recorded even before the client is ready, then as the value passed in.
        lastFov = fov;
        return fov;
    }

    public static double gamma(double value) {
        return AllavelClient.isReady() ? AllavelClient.modules().fullbright.modifyGamma(value) : value;
    }

    /** Mouse sensitivity as the camera reads it; the zoom module lowers it while zoomed. */
    public static double sensitivity(double value) {
        return AllavelClient.isReady() ? AllavelClient.modules().zoom.modifySensitivity(value) : value;
    }

    /** Vanilla crosshair suppressed once our overlay draws its own. */
    public static boolean crosshair(Canvas c) {
        if (!AllavelClient.isReady()) {
            return false;
        }
        // while the camera is detached the player is not aiming at anything
        if (m().freelook.cameraDetached()) {
            return true;
        }
        if (!AllavelClient.modules().crosshair.replacesVanilla()) {
            return false;
        }
        // Our crosshair is drawn inside the hook; returning true then stops the vanilla one.
        AllavelClient.modules().crosshair.render(c);
        return true;
    }

    /** Whether the vanilla effect display is hidden. */
    public static boolean hideVanillaEffects() {
        return AllavelClient.isReady() && AllavelClient.modules().potions.hidesVanilla();
    }

    private static ModuleRegistry m() {
        return AllavelClient.modules();
    }

    // --- freelook camera hooks ----------------------------------------------------

    /** Cursor movement that turns the free camera; true = eat it. */
    public static boolean freelookTurn(double yawDelta, double pitchDelta) {
        return AllavelClient.isReady() && m().freelook.onTurn(yawDelta, pitchDelta);
    }

    public static float cameraYaw(float original) {
        float yaw = AllavelClient.isReady() ? m().freelook.cameraYaw(original) : original;
        // the benchmark sees the yaw whether or not the client is ready
        return Benchmark.cameraYaw(yaw);
    }

    public static float cameraPitch(float original) {
        // As with yaw, freelook adjusts first and the benchmark sees the result.
        float pitch = AllavelClient.isReady() ? m().freelook.cameraPitch(original) : original;
        return Benchmark.cameraPitch(pitch);
    }

    // --- mixin hooks (return the possibly-modified chat line) ----------------------

    /**
     * Every incoming chat line passes through here; returns the line the client shows.
     * If the chat module fails, it is disabled and the original line is shown.
     */
    public static Object chatMessage(Object component) {
        // A null line is returned as is and no module sees it.
        if (!AllavelClient.isReady() || component == null) {
            return component;
        }
        // Runs before the chat module and in its own try, so reconnect and death recap get the
        // incoming line, and a failure there never disables chat.
        chatSeen(component);
        try {
            return m().chat.onMessage(component);
        } catch (RuntimeException e) {
            AllavelClient.LOGGER.error("Chat module failed on a message; disabling it", e);
            m().chat.setEnabled(false);
            return component;
        }
    }

    /** Hands the plain text of a chat line to the reconnect and death recap modules. */
    private static void chatSeen(Object component) {
        // Skips the plain-text conversion when neither module is enabled.
        if (!m().reconnect.enabled() && !m().deathRecap.enabled()) {
            return;
        }
        try {
            String text = AllavelClient.platform().plainText(component);
            m().reconnect.onChat(text);
            m().deathRecap.onChat(text);
        } catch (RuntimeException e) {
            AllavelClient.LOGGER.warn("Allavel Client: chat line hook failed", e);
        }
    }

    /** Key pressed in an open screen, for the container search; true = consumed. */
    public static boolean screenKey(String name, boolean control) {
        try {
            // Only while a screen is open; otherwise the result is false and the key is not
            // consumed.
            return AllavelClient.isReady() && AllavelClient.platform().currentScreen() != null
                    && m().containerSearch.key(name, control);
        } catch (RuntimeException e) {
            AllavelClient.LOGGER.warn("Allavel Client: container search key failed", e);
            return false;
        }
    }

    /** Character typed in an open screen, for the container search; true = consumed. */
    public static boolean screenChar(int codepoint) {
        try {
            return AllavelClient.isReady() && AllavelClient.platform().currentScreen() != null
                    && m().containerSearch.typed(codepoint);
        } catch (RuntimeException e) {
            AllavelClient.LOGGER.warn("Allavel Client: container search input failed", e);
            return false;
        }
    }

    public static void blockMined() {
        if (AllavelClient.isReady()) {
            m().session.blockMined();
        }
    }

    /** Every sound the client plays, for the sound indicator. */
    public static void soundPlayed(double x, double y, double z,
                                   SoundRadar.Kind kind, String label) {
        // A sound without a kind is ignored.
        if (kind == null || !AllavelClient.isReady()) {
            return;
        }
        try {
            m().soundRadar.onSound(x, y, z, kind, label);
        } catch (RuntimeException e) {
            AllavelClient.LOGGER.warn("Allavel Client: sound indicator hook failed", e);
        }
    }

    public static int chatLimit(int original) {
        // Before the client is ready, the vanilla limit stays.
        return AllavelClient.isReady() ? m().chat.historyLimit(original) : original;
    }

    public static boolean keepChatOnDisconnect() {
        return AllavelClient.isReady() && m().chat.keepsHistory();
    }

    public static void clipboardSet() {
        if (AllavelClient.isReady()) {
            m().chat.onClipboardSet();
        }
    }

    /** The text on its way into the clipboard; true when the chat link module handled it. */
    public static boolean clipboard(String text) {
        try {
            return AllavelClient.isReady() && m().chatCoords.clipboard(text);
        } catch (RuntimeException e) {
            AllavelClient.LOGGER.warn("Allavel Client: chat link failed", e);
            return false;
        }
    }

    /** Custom payload for the fair-play policy. */
    public static void fairPlayPayload(String channel, byte[] payload) {
        if (AllavelClient.isReady()) {
            FairPlayManager.onPayload(channel, payload);
        }
    }

    public static boolean noHurtCam() {
        return AllavelClient.isReady() && m().visuals.noHurtCam();
    }

    /** Fire overlay offset from the visuals module. */
    public static float fireOffset(float original) {
        return AllavelClient.isReady() ? m().visuals.fireOffset(original) : original;
    }

    /** Held item scale from the visuals module. */
    public static float heldItemScale() {
        return AllavelClient.isReady() ? m().visuals.heldItemScale() : 1f;
    }

    /** The outline color. */
    public static int outlineColor(int original) {
        return AllavelClient.isReady() ? m().visuals.outlineColor(original) : original;
    }

    /** The outline width. */
    public static float outlineWidth(float original, int originalColor) {
        return AllavelClient.isReady() ? m().visuals.outlineWidth(original, originalColor) : original;
    }

    /** The hit tint, or null = vanilla. */
    public static Integer hitColor() {
        return AllavelClient.isReady() ? m().visuals.hitColor() : null;
    }

    /** Calls into {@link #fluidFog} since launch; not synchronized, so only approximate. */
    public static volatile int fluidFogCalls;

    public static void fluidFog(boolean lava, float[] startEnd) {
        // Counted on every call, including before the client is ready.
        fluidFogCalls++;
        if (AllavelClient.isReady()) {
            m().visuals.fluidFog(lava, startEnd);
        }
    }

    public static float fluidFogDensity(boolean lava, float original) {
        return AllavelClient.isReady() ? m().visuals.fluidFogDensity(lava, original) : original;
    }

    /** Hands the sidebar objective to the scoreboard module; true cancels the vanilla sidebar. */
    public static boolean sidebar(Object objective) {
        return AllavelClient.isReady() && m().scoreboard.captureSidebar(objective);
    }

    /** Whether the player's own nametag is shown. */
    public static boolean showOwnNametag() {
        return AllavelClient.isReady() && m().nametags.showOwnNametag();
    }

    /** Tab list ping display; true cancels the vanilla one. */
    public static boolean tabPing(Canvas c, int slotWidth, int x, int y, int latency) {
        return AllavelClient.isReady() && m().nametags.drawPing(c, slotWidth, x, y, latency);
    }

    /** Tab entry padding plus the room the ping display needs. */
    public static int tabEntryPadding(int vanillaPadding, int maxLatency) {
        // Before the client is ready, the vanilla padding is returned unchanged; otherwise the
        // module's ping room is added to it.
        return AllavelClient.isReady()
                ? vanillaPadding + m().nametags.pingReserve(maxLatency) : vanillaPadding;
    }

    /** Whether the tab list shows player heads. */
    public static boolean tabHeads(boolean vanilla) {
        // A vanilla true always wins; the module can only turn heads on, never off.
        return vanilla || AllavelClient.isReady() && m().nametags.forceHeads();
    }

    /** Chat search hooks of the chat screen. */
    public static void chatScreenOpened() {
        if (AllavelClient.isReady()) {
            ChatSearch.reset();
        }
    }

    public static void chatScreenRender(Canvas c, int mouseX, int mouseY) {
        if (AllavelClient.isReady()) {
            ChatSearch.render(c, mouseX, mouseY);
        }
    }

    public static boolean chatScreenClick(double x, double y, int button) {
        return AllavelClient.isReady() && ChatSearch.click(x, y, button);
    }

    public static boolean chatScreenKey(String name, boolean control) {
        return AllavelClient.isReady() && ChatSearch.key(name, control);
    }
}
