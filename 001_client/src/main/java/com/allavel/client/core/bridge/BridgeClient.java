package com.allavel.client.core.bridge;

import com.allavel.client.core.util.DaemonThreads;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The game end of the launcher bridge.
 *
 * <p>The transport is a TCP socket to the launcher on loopback, and the protocol is line-JSON.
 *
 * <p>Listener callbacks and reply callbacks are handed to an {@link Executor}. The socket and JSON
 * only ever touch the background thread.
 *
 * <p>Input from the launcher is untrusted. Incoming lines are capped and malformed frames are
 * dropped rather than trusted. The connection is authenticated with a mutual challenge/response
 * using the session token before any request is sent — so a process that happens to bind the port
 * cannot impersonate the launcher.
 */
public final class BridgeClient {
    /** Longest outgoing line, in bytes. */
    public static final int MAX_REQUEST_BYTES = 4 * 1024;
    /** Longest incoming line, in bytes. */
    public static final int MAX_INCOMING_BYTES = 256 * 1024;

    /**
     * Every call is posted to the callbacks executor, never made on the bridge thread.
     */
    public interface Listener {
        void state(State next, String detail);

        void ready(JsonObject session);

        void event(String name, JsonObject message);
    }

    public interface Callback {
        /** {@code reply} is non-null iff {@code error} is null. */
        void done(JsonObject reply, String error, String message);
    }

    public enum State {
        /** Trying to connect. */
        CONNECTING,
        /** Authenticated and usable. */
        READY,
        /** The connection dropped; reconnecting in the background. */
        OFFLINE,
        /** The launcher rejected us permanently. */
        REJECTED,
        /** Shut down; will not reconnect. */
        STOPPED
    }

    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS = 5_000;
    private static final long INITIAL_BACKOFF_MS = 1_000;
    private static final long MAX_BACKOFF_MS = 30_000;

    public static final int PROTOCOL_VERSION = 1;

    private final int port;
    private final String token;
    private final Listener listener;
    private final Executor callbacks;

    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Object writeLock = new Object();

    private volatile State state = State.STOPPED;
    private volatile boolean stopped;
    private volatile Socket socket;
    private volatile OutputStream out;
    /**
     * Never cleared, so once started, a later start() does nothing, even after stop().
     */
    private Thread thread;

    /**
     * @param port the loopback port, 1–65535
     * @param token the per-session token
     * @param callbacks where listener and reply callbacks run
     */
    public BridgeClient(int port, String token, Listener listener, Executor callbacks) {
        // Any port is accepted here; BridgeConfig.parse additionally requires at least 1024.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port");
        }
        this.port = port;
        this.token = token;
        this.listener = listener;
        this.callbacks = callbacks;
    }

    public State state() {
        return state;
    }

    /** Starts the background connection loop. Idempotent. */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        stopped = false;
        thread = DaemonThreads.create("launcher bridge", this::run);
        thread.start();
    }

    /** Stops the loop and fails every pending request with {@code "offline"}. */
    public void stop() {
        // Set first so the loop, woken by the closed socket, returns instead of reporting OFFLINE
        // and reconnecting.
        stopped = true;
        closeSocket();
        Thread t = thread;
        if (t != null) {
            // Wakes the loop from its backoff sleep.
            t.interrupt();
        }
        setState(State.STOPPED, null);
        failAll("offline", "stopped");
    }

    /** Sends a request over the authenticated connection. The callback runs on the callback executor. */
    public void request(String op, JsonObject args, long timeoutMillis, Callback callback) {
        // Callers always learn of failure through the callback, never as an exception.
        if (state != State.READY || out == null) {
            post(() -> callback.done(null, "offline", "not connected to the Allavel Launcher"));
            return;
        }
        // Masked so the id stays non-negative after the counter wraps.
        int id = ids.incrementAndGet() & 0x7fffffff;
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("op", op);
        if (args != null) {
            for (Map.Entry<String, JsonElement> e : args.entrySet()) {
                // id and op are set by the bridge; args cannot override them.
                if (!e.getKey().equals("id") && !e.getKey().equals("op")) {
                    message.add(e.getKey(), e.getValue());
                }
            }
        }
        byte[] line = (message.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        // Checked before registering, so an oversized request never sits waiting for a timeout.
        if (line.length > MAX_REQUEST_BYTES) {
            post(() -> callback.done(null, "too_large", "request too large"));
            return;
        }

        // Registered before writing, so a reply that arrives at once finds its entry. Only
        // expire() checks the deadline, and it runs about once a second, so a timeout can fire up
        // to roughly a second late.
        pending.put(id, new Pending(callback, System.currentTimeMillis() + timeoutMillis));
        try {
            write(line);
        } catch (IOException e) {
            // Whoever removes an entry from pending answers its callback. Null means the reader,
            // expire() or failAll() already did.
            Pending p = pending.remove(id);
            if (p != null) {
                post(() -> p.callback.done(null, "offline", e.getMessage()));
            }
            closeSocket();
        }
    }

    private void write(byte[] line) throws IOException {
        // All writers share this lock, so lines from different threads never interleave.
        synchronized (writeLock) {
            OutputStream o = out;
            if (o == null) {
                throw new IOException("not connected");
            }
            o.write(line);
            o.flush();
        }
    }

    // ── Connection loop ──────────────────────────────────────────────────────

    private void run() {
        // Waits between attempts run 1, 2, 4, 8, 16, then 30 s.
        long backoff = INITIAL_BACKOFF_MS;
        while (!stopped) {
            setState(State.CONNECTING, null);
            long started = System.currentTimeMillis();
            try {
                session();
            } catch (Rejected e) {
                // A hard refusal; retrying will not help.
                closeSocket();
                failAll("offline", e.getMessage());
                setState(State.REJECTED, e.getMessage());
                return;
            } catch (IOException | RuntimeException e) {
                // Set by stop(), which has already reported STOPPED.
                if (stopped) {
                    return;
                }
                setState(State.OFFLINE, e.getMessage());
            } finally {
                closeSocket();
                // Runs on every exit, including the returns above, so no request is left waiting
                // on a dead connection.
                failAll("offline", "connection to the Allavel Launcher closed");
            }

            // A session that stayed up for a while resets the backoff.
            if (System.currentTimeMillis() - started > 30_000) {
                backoff = INITIAL_BACKOFF_MS;
            }
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                return;
            }
            backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
        }
    }

    /** Runs one connect → authenticate → read session. Returns or throws; the loop reconnects. */
    private void session() throws IOException {
        // Published before connecting so stop() can close it and abort a connect in progress.
        Socket s = new Socket();
        socket = s;
        // stop() may have run before the socket was published, and could not close it then; the
        // loop's cleanup closes it.
        if (stopped) {
            throw new IOException("stopped");
        }
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT_MS);
        // The 5 s timeout covers the handshake. A silent launcher there counts as a dropped
        // connection, not a refusal.
        s.setSoTimeout(READ_TIMEOUT_MS);
        LineReader reader = new LineReader(s.getInputStream(), MAX_INCOMING_BYTES);
        synchronized (writeLock) {
            // Set under the write lock so a writer sees either null or this stream, never a
            // half-set state.
            out = s.getOutputStream();
        }

        // ── Handshake ────────────────────────────────────────────────────────
        String gameNonce = BridgeAuth.nonce();
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "hello");
        hello.addProperty("v", PROTOCOL_VERSION);
        hello.addProperty("nonce", gameNonce);
        write((hello + "\n").getBytes(StandardCharsets.UTF_8));

        JsonObject challenge = readObject(reader);
        if (challenge == null) {
            throw new IOException("launcher closed the connection");
        }
        if ("error".equals(str(challenge, "type"))) {
            throw new Rejected("launcher refused: " + str(challenge, "error"));
        }
        String launcherNonce = str(challenge, "nonce");
        if (!"challenge".equals(str(challenge, "type")) || !BridgeAuth.validNonce(launcherNonce)) {
            throw new Rejected("unexpected handshake reply");
        }
        // Verify the launcher before sending our own proof.
        if (!BridgeAuth.matches(
                BridgeAuth.launcherProof(token, gameNonce, launcherNonce),
                str(challenge, "proof"))) {
            // Thrown before the game's proof is written, so a process that cannot prove the token
            // never receives one.
            throw new Rejected("the process on the bridge port is not the Allavel Launcher");
        }

        JsonObject auth = new JsonObject();
        auth.addProperty("type", "auth");
        auth.addProperty("proof", BridgeAuth.gameProof(token, launcherNonce, gameNonce));
        write((auth + "\n").getBytes(StandardCharsets.UTF_8));

        JsonObject ready = readObject(reader);
        if (ready == null) {
            throw new IOException("launcher closed the connection");
        }
        if (!"ready".equals(str(ready, "type"))) {
            throw new Rejected("launcher refused: " + str(ready, "error"));
        }

        // From here on, the 1 s timeout is a tick for expiring requests rather than a failure.
        s.setSoTimeout(1_000);
        // READY is set before the ready callback is posted, so requests made from that callback go
        // out.
        setState(State.READY, null);
        post(() -> listener.ready(ready));

        // ── Steady state ─────────────────────────────────────────────────────
        while (!stopped) {
            String line;
            try {
                line = reader.readLine();
            } catch (SocketTimeoutException e) {
                // A quiet connection is normal here; use the tick to expire timed-out requests.
                expire();
                continue;
            }
            if (line == null) {
                throw new IOException("launcher closed the connection");
            }
            // Also expire on traffic, so a busy connection still times requests out.
            expire();

            JsonObject message = parse(line);
            if (message == null) {
                continue; // a bad frame is dropped, never trusted
            }

            String type = str(message, "type");
            if ("reply".equals(type)) {
                Integer id = message.has("id") && message.get("id").isJsonPrimitive()
                        ? message.get("id").getAsInt() : null;
                Pending p = id == null ? null : pending.remove(id);
                if (p == null) {
                    continue; // late reply for a request we already timed out, or a stray id
                }
                // A missing or non-primitive ok counts as failure.
                boolean ok = message.has("ok") && message.get("ok").isJsonPrimitive()
                        && message.get("ok").getAsBoolean();
                if (ok) {
                    post(() -> p.callback.done(message, null, null));
                } else {
                    // A failed reply with no error code is reported as "error".
                    post(() -> p.callback.done(null, orDefault(str(message, "error"), "error"),
                            str(message, "message")));
                }
            } else if ("event".equals(type)) {
                String name = str(message, "event");
                if (name != null) {
                    post(() -> listener.event(name, message));
                }
            }
            // Anything else is ignored.
        }
    }

    /**
     * A timeout here becomes a plain IOException, so the loop retries. A malformed message becomes
     * Rejected, which ends the loop.
     */
    private JsonObject readObject(LineReader reader) throws IOException {
        String line;
        try {
            line = reader.readLine();
        } catch (SocketTimeoutException e) {
            throw new IOException("launcher did not answer the handshake");
        }
        if (line == null) {
            return null;
        }
        JsonObject o = parse(line);
        if (o == null) {
            throw new Rejected("malformed handshake message");
        }
        return o;
    }

    /**
     * Null for anything that is not a single JSON object, including unparseable text.
     */
    static JsonObject parse(String line) {
        try {
            JsonElement e = new JsonParser().parse(line);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Null when absent or not a primitive; numbers and booleans come back as their text.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String orDefault(String s, String d) {
        return s == null ? d : s;
    }

    /** Sends every now-late request its timeout. */
    private void expire() {
        long now = System.currentTimeMillis();
        List<Pending> late = new ArrayList<>();
        // Late entries are collected first and posted afterwards. Removing through the iterator
        // means a reply and a timeout cannot both answer one request.
        Iterator<Map.Entry<Integer, Pending>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Pending> e = it.next();
            if (e.getValue().deadline <= now) {
                late.add(e.getValue());
                it.remove();
            }
        }
        for (Pending p : late) {
            post(() -> p.callback.done(null, "timeout", "the Allavel Launcher did not answer in time"));
        }
    }

    private void failAll(String error, String message) {
        List<Pending> all = new ArrayList<>(pending.values());
        pending.clear();
        for (Pending p : all) {
            post(() -> p.callback.done(null, error, message));
        }
    }

    private void closeSocket() {
        synchronized (writeLock) {
            // Later writes fail with "not connected" instead of using the closing stream.
            out = null;
        }
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                // Closing also unblocks a read in progress on the bridge thread.
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void setState(State next, String detail) {
        // A repeat of the same state is posted only when it carries detail, so repeated OFFLINE
        // errors still reach the listener.
        if (state == next && detail == null) {
            return;
        }
        state = next;
        post(() -> listener.state(next, detail));
    }

    private void post(Runnable r) {
        try {
            callbacks.execute(r);
        } catch (RuntimeException ignored) {
            // An executor that has gone away must not take the bridge thread with it.
        }
    }

    private static final class Pending {
        final Callback callback;
        final long deadline;

        Pending(Callback callback, long deadline) {
            this.callback = callback;
            this.deadline = deadline;
        }
    }

    /** A permanent refusal — retrying cannot succeed. */
    private static final class Rejected extends IOException {
        Rejected(String message) {
            super(message);
        }
    }
}
