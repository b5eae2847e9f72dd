package com.allavel.client.host;

import com.allavel.client.AllavelClient;
import com.allavel.client.module.Module;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.input.Keyboard;

/**
 * Runs the client on the game stand-in: loads the mod, runs game ticks, draws one HUD frame, presses
 * the menu key and draws the menu, stops, then prints the client's log and what each frame drew.
 * Game folder: the first argument or {@code -Dhost.dir}, default {@code run}. Properties:
 * {@code host.pos=x,y,z} (player position), {@code host.modules=fps,coords} (exactly these modules
 * on; otherwise the saved or default set), {@code host.ticks} (40), {@code host.tickMillis} (50, one
 * game tick); {@code allavel.bridge.port} with {@code ALLAVEL_BRIDGE_TOKEN} in the environment
 * connects to a launcher bridge.
 */
public final class HostExample {
    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : System.getProperty("host.dir", "run"));
        GameHost host = new GameHost(dir);
        String pos = System.getProperty("host.pos");
        if (pos != null) {
            double[] p = Arrays.stream(pos.split(",")).mapToDouble(Double::parseDouble).toArray();
            host.moveTo(p[0], p[1], p[2]);
        }
        host.start();

        String modules = System.getProperty("host.modules");
        if (modules != null) {
            List<String> on = Arrays.asList(modules.split(","));
            for (Module m : AllavelClient.modules().all()) m.setEnabled(on.contains(m.id()));
        }
        int ticks = Integer.getInteger("host.ticks", 40);
        long tickMillis = Long.getLong("host.tickMillis", 50);
        for (int i = 0; i < ticks; i++) {
            host.tick(1);
            Thread.sleep(tickMillis);
        }
        List<String> hud = host.renderHud();

        host.press(Keyboard.KEY_RSHIFT);
        host.tick(1);
        Object screen = host.screen();
        List<String> menu = host.renderScreen();
        host.stop();

        print("Client log", GameHost.log());
        print("HUD frame", hud);
        print("Screen after the menu key (" + (screen == null ? "none" : screen.getClass().getSimpleName()) + ")", menu);
        Path config = host.configFile();
        System.out.println("== " + config + (Files.exists(config) ? ": " + Files.size(config) + " bytes" : ": missing"));
    }

    private static void print(String title, List<String> lines) {
        System.out.println("== " + title);
        for (String line : lines) System.out.println("  " + line);
    }
}
