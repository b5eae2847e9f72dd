package com.allavel.client.host;

import com.allavel.client.core.util.DaemonThreads;
import com.allavel.client.hud.HudRenderer;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1071;
import net.minecraft.class_1170;
import net.minecraft.class_1196;
import net.minecraft.class_1354;
import net.minecraft.class_1600;
import net.minecraft.class_1734;
import net.minecraft.class_197;
import net.minecraft.class_327;
import net.minecraft.class_370;
import net.minecraft.class_388;
import net.minecraft.class_478;
import net.minecraft.class_485;
import net.minecraft.class_518;
import net.minecraft.class_63;
import net.minecraft.class_65;
import net.torriria.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.torriria.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.torriria.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.torriria.fabric.api.client.rendering.v1.HudRenderCallback;
import net.torriria.fabric.api.event.Event;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * The game's part of running the client here, for tests and the host example. {@code new GameHost(dir)}
 * sets up the game stand-in in game folder {@code dir} (sets {@code fabric.gameDir}, so the config is
 * {@code dir/config/enzonicclient.json}): a client ({@link #client}, at 60 fps), a world
 * ({@link #world}: 3x3 chunks around 0,0 of flat terrain, grass at y 63, biome "Plains"), a player
 * ({@link #player} "Steve" at 8.5, 64, 8.5 facing north, health 20, food 20/5, arrows and pearls in the
 * hotbar) and a server address ({@link #SERVER}). Everything is public; change it before or after
 * {@link #start()}, which loads the mod as the loader does (the {@code client} entrypoints of the
 * {@code fabric.mod.json} files through the loader stand-in). Then {@link #tick(int)} runs game ticks
 * (the torriria START/END client tick events), {@link #renderHud()} and {@link #renderScreen()} draw a
 * frame and return the strings drawn, {@link #press(int)} / {@link #click(int, int, int)} send input the
 * way the game reads it (LWJGL state and the key bindings, or the open screen), {@link #openScreen}
 * shows a screen, {@link #stop()} fires CLIENT_STOPPING, and {@link #log()} holds the client's log lines
 * ("LEVEL message"). Mixins are not applied: the game objects handed to the client implement the
 * client's accessor interfaces (see {@link HostGame}), and a job whose path runs through an injected
 * hook starts at that hook. Each test class runs in its own JVM (this module's surefire settings);
 * within one, a new GameHost drops what the previous start registered with the API, as a new game
 * process would start without it.
 */
public final class GameHost {
    public static final String SERVER = "mc.example.net";
    /** Lines the client logged through log4j since this host was made. */
    private static final List<String> LOG = new ArrayList<>();

    public final Path gameDir;
    public final class_1600 client;
    public final class_478 world = new class_478();
    public final class_518 player = new class_518();

    public GameHost(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
        System.setProperty("fabric.gameDir", this.gameDir.toString());
        resetStatics();
        captureLog();

        client = new HostGame.Client();
        class_1600.currentFps = 60;
        client.serverInfo = new class_485("Host server", SERVER, false);

        class_197 stone = block(0x707070), dirt = block(0x976D4D), grass = block(0x7FB238);
        world.defaultBiome = new class_1170("Plains");
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                class_1196 chunk = world.putChunk(new class_1196(world, cx, cz));
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        for (int y = 0; y < 64; y++) {
                            class_197 b = y == 63 ? grass : y >= 60 ? dirt : stone;
                            chunk.setBlockState(x, y, z, () -> b);
                        }
                    }
                }
            }
        }
        client.field_3803 = world;

        player.hungerManager = new HostGame.Hunger();
        player.gameProfile = new GameProfile(UUID.nameUUIDFromBytes("Steve".getBytes()), "Steve");
        player.facing = class_1354.NORTH;
        player.field_3258 = 180f;
        moveTo(8.5, 64, 8.5);
        player.field_3999.main[0] = new class_1071(class_1734.field_7126, 32, 0);
        player.field_3999.main[1] = new class_1071(class_1734.field_7089, 8, 0);
        world.field_4541.add(player);
        client.field_10310 = player;
        client.cameraEntity = player;
    }

    private static class_197 block(int color) {
        class_197 block = new class_197(new class_63(false, true), new class_65(color));
        block.normalCube = true;
        return block;
    }

    /** Places the player (now and at the previous tick, so nothing interpolates). */
    public void moveTo(double x, double y, double z) {
        player.field_3252 = player.field_3249 = x;
        player.field_3253 = player.field_3250 = y;
        player.field_3254 = player.field_3251 = z;
    }

    /** Loads the mod: every {@code client} entrypoint, as the loader does at game start. */
    public GameHost start() {
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        return this;
    }

    /**
     * Loads the mod on the title screen, then joins the world: the client's per-world state (waypoints,
     * map tiles) starts fresh in this game folder rather than in an earlier test's.
     */
    public GameHost startThenJoin() {
        client.method_2929(null);
        start().tick(1);
        client.method_2929(world);
        client.cameraEntity = client.field_10310 = player;
        tick(1);
        return this;
    }

    /** Runs n game ticks: START_CLIENT_TICK, the open screen's tick, END_CLIENT_TICK. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            if (client.field_3816 != null) client.field_3816.method_1033();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
    }

    /**
     * Draws one HUD frame and returns the strings drawn: the client's frame-start hook (its HUD mixin's
     * head inject), then HudRenderCallback at the end of the HUD render.
     */
    public List<String> renderHud() {
        class_370.clearDrawn();
        HudRenderer.beginFrame();
        HudRenderCallback.EVENT.invoker().onHudRender(client, 0f);
        return new ArrayList<>(class_370.DRAWN);
    }

    /** Shows a screen (null closes it), as the game does. */
    public void openScreen(Object screen) {
        client.method_2928((class_388) screen);
    }

    public class_388 screen() {
        return client.field_3816;
    }

    /** Draws the open screen with the mouse at its last position and returns the strings drawn. */
    public List<String> renderScreen() {
        class_370.clearDrawn();
        class_388 screen = client.field_3816;
        if (screen != null) {
            screen.method_1025(Mouse.getX() * screen.field_1230 / client.field_3801,
                    screen.field_1231 - Mouse.getY() * screen.field_1231 / client.field_3802 - 1, 0f);
        }
        return new ArrayList<>(class_370.DRAWN);
    }

    /** Presses and releases a key (LWJGL code, e.g. {@link Keyboard#KEY_RSHIFT}); tick to let the client react. */
    public void press(int code) {
        key(code, true, '\0');
        key(code, false, '\0');
    }

    /** Types a character (a key event with code 0) into the open screen. */
    public void type(char c) {
        key(0, true, c);
    }

    /**
     * One key event as the game handles it: with a screen open, the screen reads the LWJGL event;
     * otherwise the key bindings on that code change state and a press counts once for each.
     */
    public void key(int code, boolean down, char c) {
        Keyboard.setKeyDown(code, down);
        Keyboard.setEvent(code, down, c);
        if (client.field_3816 != null) {
            client.field_3816.method_6755();
        } else if (code != 0) {
            class_327.method_839(code, down);
            if (down) {
                for (class_327 binding : class_327.ALL) {
                    if (binding.code == code) binding.timesPressed++;
                }
            }
        }
    }

    /** Clicks (press and release) at scaled screen coordinates on the open screen. */
    public void click(int x, int y, int button) {
        class_388 screen = client.field_3816;
        int px = x * client.field_3801 / screen.field_1230;
        int py = (screen.field_1231 - y - 1) * client.field_3802 / screen.field_1231;
        Mouse.setCursorPosition(px, py);
        Mouse.setEvent(button, true, px, py, 0);
        screen.method_1035();
        if (client.field_3816 == screen) {
            Mouse.setEvent(button, false, px, py, 0);
            screen.method_1035();
        }
    }

    /**
     * Game shutdown: CLIENT_STOPPING. The game process would end after it; the host goes on, so it
     * also ends the exit watchdog the client arms there.
     */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(DaemonThreads.PREFIX + "exit watchdog")) t.interrupt();
        }
    }

    public Path configFile() {
        return gameDir.resolve("config").resolve("enzonicclient.json");
    }

    public static List<String> log() {
        return LOG;
    }

    /** What a new game process starts without: the API's registered callbacks, key bindings, drawn text. */
    private static void resetStatics() {
        try {
            for (Event<?> event : List.of(ClientTickEvents.START_CLIENT_TICK, ClientTickEvents.END_CLIENT_TICK,
                    ClientLifecycleEvents.CLIENT_STOPPING, HudRenderCallback.EVENT)) {
                ((Collection<?>) field(Event.class, "callbacks").get(event)).clear();
            }
            ((Map<?, ?>) field(ClientPlayNetworking.class, "RECEIVERS").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        class_327.ALL.clear();
        class_370.clearDrawn();
        LOG.clear();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The client's log4j logger writes into {@link #LOG} (and only there). */
    private static void captureLog() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        if (config.getLoggers().containsKey("Allavel Client")) return;
        AbstractAppender appender = new AbstractAppender("host", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOG.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        LoggerConfig logger = new LoggerConfig("Allavel Client", Level.INFO, false);
        logger.addAppender(appender, Level.INFO, null);
        config.addLogger("Allavel Client", logger);
        context.updateLoggers();
    }
}
