// Stand-in for the Allavel Launcher's bridge (the game's localhost link to the launcher), for building and running the client here.
package com.allavel.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The launcher end of the bridge: listens on 127.0.0.1, authenticates the game with the
 * hello/challenge/auth/ready handshake and answers its requests from a small state of its own
 * (friends, invites, messages, shared waypoints, hosting, backup) that the command line or a test sets.
 */
public final class LauncherBridge implements AutoCloseable {
    public static final String[] FEATURES = {"openWorld", "overlay", "backups", "friends", "waypoints", "safety"};

    private final String token;
    private ServerSocket server;
    private final List<Conn> ready = new CopyOnWriteArrayList<>();
    /** Every request op in arrival order, for the operator and tests. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final List<String> features = new ArrayList<>(List.of(FEATURES));
    private boolean streamer;
    private final Map<String, JsonObject> friends = new LinkedHashMap<>();
    private final Map<String, JsonObject> invites = new LinkedHashMap<>();
    private final Map<String, String> inviteAddresses = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> messages = new LinkedHashMap<>();
    private final List<JsonObject> waypoints = new ArrayList<>();
    /** What the game reported or shared, for the operator and tests. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>(), shared = new CopyOnWriteArrayList<>();
    private JsonObject hosting = hostingState("stopped", null);
    private int messageIds;
    private Path saves, backups;

    public LauncherBridge(String token) {
        this.token = token;
    }

    /** A fresh token in the form the game accepts (64 lowercase hex digits). */
    public static String newToken() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** HMAC-SHA256 keyed with the token over role, peer nonce and own nonce, as lowercase hex. */
    static String proof(String token, String role, String first, String second) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sum = mac.doFinal((role + "\n" + first + "\n" + second).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(sum);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts listening (port 0 picks a free one) and returns the bound port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> new Conn(s).run(), "bridge connection");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "bridge accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Conn c : ready) c.close();
    }

    // -- state the command line or a test sets --------------------------------

    /** Which features the launcher grants; sent as a features event to a connected game. */
    public synchronized void features(List<String> on, boolean streamerOn) {
        features.clear();
        features.addAll(on);
        streamer = streamerOn;
        event("features", featuresObject());
    }

    /** Adds or updates a friend; a friend coming online is announced. */
    public synchronized void friend(String id, String name, String status) {
        JsonObject old = friends.get(id);
        JsonObject f = new JsonObject();
        f.addProperty("id", id);
        f.addProperty("name", name);
        f.addProperty("status", status);
        f.addProperty("unread", old == null ? 0 : old.get("unread").getAsInt());
        friends.put(id, f);
        event("friends", friendsObject());
        if (!"offline".equals(status) && (old == null || "offline".equals(old.get("status").getAsString()))) {
            JsonObject o = new JsonObject();
            o.addProperty("friend", id);
            o.addProperty("name", name);
            event("friend_online", o);
        }
    }

    /** A message from a friend to the player. */
    public synchronized void say(String friendId, String text) {
        JsonObject f = friends.get(friendId);
        if (f == null) throw new IllegalArgumentException("no friend " + friendId);
        JsonObject m = message(friendId, false, text);
        f.addProperty("unread", f.get("unread").getAsInt() + 1);
        JsonObject e = m.deepCopy();
        e.addProperty("friend", friendId);
        e.addProperty("notify", true);
        event("message", e);
    }

    /** An invite from a friend to a world at the given address. */
    public synchronized void invite(String id, String from, String world, String address) {
        JsonObject i = new JsonObject();
        i.addProperty("id", id);
        i.addProperty("from", from);
        i.addProperty("world", world);
        i.addProperty("game", "1.8.9");
        i.addProperty("compatible", true);
        i.add("mods", new JsonArray());
        invites.put(id, i);
        inviteAddresses.put(id, address);
        event("invite", i);
    }

    /** A waypoint a friend shared for a server, until the game acknowledges it. */
    public synchronized void waypoint(String from, String server, String name, int x, int y, int z, String dimension) {
        JsonObject w = new JsonObject();
        w.addProperty("id", UUID.randomUUID().toString());
        w.addProperty("server", server);
        w.addProperty("from", from);
        w.addProperty("name", name);
        w.addProperty("x", x);
        w.addProperty("y", y);
        w.addProperty("z", z);
        w.addProperty("dimension", dimension);
        w.addProperty("color", 0x22C55E);
        waypoints.add(w);
    }

    /** A low-memory warning for the game. */
    public void heap(int usedMb, int maxMb, int suggestMb) {
        JsonObject o = new JsonObject();
        o.addProperty("usedMb", usedMb);
        o.addProperty("maxMb", maxMb);
        o.addProperty("suggestMb", suggestMb);
        event("heap", o);
    }

    /** Where world folders are read from and backups are written to; without it backups fail. */
    public synchronized void backupFolders(Path savesDir, Path backupsDir) {
        saves = savesDir;
        backups = backupsDir;
    }

    public synchronized String hostingAddress() {
        return str(hosting, "address");
    }

    public synchronized List<JsonObject> messages(String friendId) {
        return new ArrayList<>(messages.getOrDefault(friendId, List.of()));
    }

    public synchronized int pendingWaypoints() {
        return waypoints.size();
    }

    // -- requests -------------------------------------------------------------

    private synchronized JsonObject answer(String op, JsonObject r) {
        JsonObject o = new JsonObject();
        JsonObject f = friends.get(str(r, "friend"));
        switch (op) {
            case "open_world" -> {
                if (!features.contains("openWorld")) return error("feature_off", "open world is off");
                if (!r.has("port")) return error("bad_request", "no port");
                hosting = hostingState("open", "127.0.0.1:" + r.get("port").getAsInt());
                event("hosting", hosting);
                return hosting.deepCopy();
            }
            case "close_world" -> {
                hosting = hostingState("stopped", null);
                event("hosting", hosting);
                return hosting.deepCopy();
            }
            case "friends" -> { return friendsObject(); }
            case "invites" -> {
                JsonArray a = new JsonArray();
                invites.values().forEach(a::add);
                o.add("invites", a);
            }
            case "invite" -> {
                if (f == null) return error("not_friends", null);
                if (hostingAddress() == null) return error("not_hosting", null);
                o.add("name", f.get("name"));
            }
            case "join_invite", "dismiss_invite" -> {
                String id = str(r, "invite");
                if (invites.remove(id) == null) return error("no_invite", null);
                String address = inviteAddresses.remove(id);
                if (op.equals("join_invite")) o.addProperty("address", address);
            }
            case "messages", "read_messages" -> {
                if (f == null) return error("not_friends", null);
                if (op.equals("read_messages")) f.addProperty("unread", 0);
                else o = messagesObject(f);
            }
            case "send_message" -> {
                if (f == null) return error("not_friends", null);
                String text = str(r, "text");
                if (text == null || text.isEmpty()) return error("bad_request", "empty message");
                message(f.get("id").getAsString(), true, text);
                System.out.println("[launcher] to " + f.get("name").getAsString() + ": " + text);
                o = messagesObject(f);
            }
            case "share_waypoint" -> {
                if (f == null) return error("not_friends", null);
                shared.add(r);
                o.add("name", f.get("name"));
            }
            case "shared_waypoints" -> {
                JsonArray a = new JsonArray();
                for (JsonObject w : waypoints) if (w.get("server").getAsString().equals(str(r, "server"))) a.add(w);
                o.add("waypoints", a);
            }
            case "ack_waypoint" -> waypoints.removeIf(w -> w.get("id").getAsString().equals(str(r, "waypoint")));
            case "block_friend", "report_friend" -> {
                if (f == null) return error("not_friends", null);
                if (op.equals("report_friend")) reports.add(r);
                o.add("name", f.get("name"));
                if (op.equals("block_friend") || r.has("block")) {
                    friends.remove(f.get("id").getAsString());
                    messages.remove(f.get("id").getAsString());
                }
            }
            default -> { return error("unknown_op", op); }
        }
        return o;
    }

    /** Zips the world folder into the backups folder, reporting progress as backup events (0..1). */
    private JsonObject backup(JsonObject r) {
        Path from, to;
        synchronized (this) {
            if (!features.contains("backups")) return error("feature_off", "backups are off");
            if (saves == null) return error("no_backup_folder", "no saves folder was given to the launcher");
            from = saves.resolve(String.valueOf(str(r, "world"))).normalize();
            to = backups;
        }
        if (!from.startsWith(saves) || !Files.isDirectory(from)) return error("no_world", String.valueOf(str(r, "world")));
        Path zip = to.resolve(from.getFileName() + "-" + System.currentTimeMillis() + ".zip");
        try (Stream<Path> walk = Files.walk(from)) {
            List<Path> files = walk.filter(Files::isRegularFile).toList();
            Files.createDirectories(to);
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
                for (int i = 0; i < files.size(); i++) {
                    out.putNextEntry(new ZipEntry(from.relativize(files.get(i)).toString().replace('\\', '/')));
                    Files.copy(files.get(i), out);
                    out.closeEntry();
                    JsonObject p = new JsonObject();
                    p.addProperty("progress", (i + 1f) / files.size());
                    event("backup", p);
                }
            }
        } catch (IOException e) {
            return error("backup_failed", e.getMessage());
        }
        JsonObject o = new JsonObject();
        o.addProperty("file", zip.getFileName().toString());
        return o;
    }

    // -- shapes ---------------------------------------------------------------

    private JsonObject featuresObject() {
        JsonObject f = new JsonObject();
        for (String name : FEATURES) f.addProperty(name, features.contains(name));
        JsonObject s = new JsonObject();
        s.addProperty("on", streamer);
        f.add("streamer", s);
        JsonObject o = new JsonObject();
        o.add("features", f);
        return o;
    }

    private JsonObject friendsObject() {
        JsonArray a = new JsonArray();
        for (JsonObject f : friends.values()) {
            JsonObject c = f.deepCopy();
            c.addProperty("hosting", false);
            a.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("friends", a);
        return o;
    }

    private JsonObject messagesObject(JsonObject f) {
        JsonArray a = new JsonArray();
        messages.getOrDefault(f.get("id").getAsString(), List.of()).forEach(a::add);
        JsonObject o = new JsonObject();
        o.add("friend", f.get("id"));
        o.add("messages", a);
        return o;
    }

    private JsonObject message(String friendId, boolean mine, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(++messageIds));
        m.addProperty("mine", mine);
        m.addProperty("kind", "text");
        m.addProperty("text", text);
        messages.computeIfAbsent(friendId, k -> new ArrayList<>()).add(m);
        return m;
    }

    private static JsonObject hostingState(String state, String address) {
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        if (address != null) o.addProperty("address", address);
        return o;
    }

    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private void event(String name, JsonObject data) {
        JsonObject e = data.deepCopy();
        e.addProperty("type", "event");
        e.addProperty("event", name);
        for (Conn c : ready) c.send(e);
    }

    /** One game connection: the handshake, then a request per line. */
    private final class Conn {
        private final Socket socket;
        private OutputStream out;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (socket; BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                out = socket.getOutputStream();
                JsonObject hello = read(in);
                String gameNonce = str(hello, "nonce");
                if (hello == null || !"hello".equals(str(hello, "type")) || gameNonce == null) {
                    send(handshakeError("bad_hello"));
                    return;
                }
                String nonce = newToken();
                JsonObject challenge = new JsonObject();
                challenge.addProperty("type", "challenge");
                challenge.addProperty("nonce", nonce);
                challenge.addProperty("proof", proof(token, "allavel-bridge/launcher", gameNonce, nonce));
                send(challenge);
                JsonObject auth = read(in);
                String expected = proof(token, "allavel-bridge/game", nonce, gameNonce);
                String got = str(auth, "proof");
                if (got == null || !"auth".equals(str(auth, "type")) || !MessageDigest.isEqual(
                        expected.getBytes(StandardCharsets.UTF_8), got.getBytes(StandardCharsets.UTF_8))) {
                    System.out.println("[launcher] refused a game: wrong proof");
                    send(handshakeError("unauthorized"));
                    return;
                }
                JsonObject readyMsg;
                synchronized (LauncherBridge.this) {
                    readyMsg = featuresObject();
                }
                readyMsg.addProperty("type", "ready");
                readyMsg.addProperty("instance", "stand-in");
                send(readyMsg);
                ready.add(this);
                System.out.println("[launcher] game connected");
                JsonObject r;
                while ((r = read(in)) != null) {
                    String op = String.valueOf(str(r, "op"));
                    requests.add(op);
                    JsonObject req = r;
                    if (op.equals("backup_world")) {
                        // Off this thread, so the game's other requests are answered meanwhile.
                        Thread b = new Thread(() -> reply(req, backup(req)), "bridge backup");
                        b.setDaemon(true);
                        b.start();
                    } else {
                        reply(r, answer(op, r));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the game went away or sent a broken frame
            } finally {
                ready.remove(this);
            }
        }

        private void reply(JsonObject request, JsonObject body) {
            JsonObject o = body.deepCopy();
            o.addProperty("type", "reply");
            o.add("id", request.get("id"));
            o.addProperty("ok", !body.has("error"));
            send(o);
        }

        private JsonObject handshakeError(String code) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "error");
            o.addProperty("error", code);
            return o;
        }

        private JsonObject read(BufferedReader in) throws IOException {
            String line;
            do {
                line = in.readLine();
                if (line == null) return null;
            } while (line.isBlank());
            JsonElement e = JsonParser.parseString(line);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        synchronized void send(JsonObject o) {
            try {
                out.write((o + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException | RuntimeException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
