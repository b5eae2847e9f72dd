// Stand-in for the Allavel Launcher's bridge: its command line, for running the client against it here.
package com.allavel.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the bridge and reads operator commands from standard input.
 *
 * <p>Options: {@code --port N} (default: the allavel.bridge.port property, else 25599),
 * {@code --token T} (default: ALLAVEL_BRIDGE_TOKEN, else a new one), {@code --saves DIR --backups DIR},
 * {@code --friend id:name:status} and {@code --invite id:from:world:address} (repeatable).
 */
public final class Main {
    private static final String HELP = """
            commands:
              friend <id> <name> <status>          add or update a friend (status online/offline/...)
              say <friendId> <text...>             a message from that friend
              invite <id> <from> <world> <address> an invite to a world
              waypoint <from> <server> <name> <x> <y> <z> [dimension]
              heap <usedMb> <maxMb> <suggestMb>    a low-memory warning
              features <name,name,...|none> [streamer]   granted features (openWorld,overlay,backups,friends,waypoints,safety)
              status                               hosting address and requests so far
              quit""";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("allavel.bridge.port", "25599"));
        String token = System.getenv("ALLAVEL_BRIDGE_TOKEN");
        Path saves = null, backups = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--token" -> token = args[i + 1];
                case "--saves" -> saves = Path.of(args[i + 1]).toAbsolutePath();
                case "--backups" -> backups = Path.of(args[i + 1]).toAbsolutePath();
                default -> { }
            }
        }
        if (token == null) token = LauncherBridge.newToken();
        LauncherBridge bridge = new LauncherBridge(token);
        if (saves != null) bridge.backupFolders(saves, backups != null ? backups : saves.resolveSibling("backups"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            String[] v = args[i + 1].split(":", 4);
            if (args[i].equals("--friend")) bridge.friend(v[0], v[1], v.length > 2 ? v[2] : "online");
            if (args[i].equals("--invite")) bridge.invite(v[0], v[1], v[2], v[3]);
        }
        port = bridge.start(port);
        System.out.println("[launcher] bridge listening on 127.0.0.1:" + port);
        System.out.println("[launcher] start the game with -Dallavel.bridge.port=" + port
                + " and ALLAVEL_BRIDGE_TOKEN=" + token);
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "friend" -> bridge.friend(w[1], w[2], w[3]);
                    case "say" -> bridge.say(w[1], line.trim().split("\\s+", 3)[2]);
                    case "invite" -> bridge.invite(w[1], w[2], w[3], w[4]);
                    case "waypoint" -> bridge.waypoint(w[1], w[2], w[3], Integer.parseInt(w[4]),
                            Integer.parseInt(w[5]), Integer.parseInt(w[6]), w.length > 7 ? w[7] : "minecraft:overworld");
                    case "heap" -> bridge.heap(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    case "features" -> bridge.features(w[1].equals("none") ? List.of() : Arrays.asList(w[1].split(",")),
                            w.length > 2 && w[2].equals("streamer"));
                    case "status" -> System.out.println("[launcher] hosting " + bridge.hostingAddress()
                            + ", requests " + bridge.requests + ", reports " + bridge.reports + ", shared " + bridge.shared);
                    case "quit" -> {
                        bridge.close();
                        return;
                    }
                    case "" -> { }
                    default -> System.out.println(HELP);
                }
            } catch (RuntimeException e) {
                System.out.println("[launcher] " + e + "\n" + HELP);
            }
        }
        // Standard input closed (started in the background): keep serving until killed.
        Thread.currentThread().join();
    }
}
