package com.allavel.client.core.obs;

import com.allavel.client.core.util.DaemonThreads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The OBS browser-source endpoint: a plain HTTP server on the loopback
 * interface — {@code /} (the page) and {@code /stats.json} (the payload) — so
 * OBS's built-in browser source can render the live widgets.
 *
 * <p>Every response is sent with {@code Connection: close}; requests are served
 * one at a time by a single daemon thread.
 */
public final class ObsServer {

    /** Largest request head accepted. */
    static final int MAX_REQUEST = 8192;
    /** Per-read timeout on a client connection. */
    private static final int READ_TIMEOUT_MS = 2000;

    private final Supplier<String> stats;
    private final String page;
    private final Consumer<String> log;

    /**
     * volatile so running() and port() on other threads see the change made by stop().
     */
    private volatile ServerSocket socket;   // null = not started; stop() nulls it
    private Thread thread;

    public ObsServer(Supplier<String> stats, String page, Consumer<String> log) {
        this.stats = stats;
        this.page = page;
        this.log = log;
    }

    /** Binds the loopback address and starts the accept loop; a no-op when already up. */
    public synchronized void start(int port) throws IOException {
        if (socket != null) return;
        // Bound to the loopback address only, with a backlog of 8 pending connections.
        ServerSocket s = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        this.socket = s;
        // The loop gets its own socket reference, so nulling the field does not end it; closing
        // that socket does.
        this.thread = DaemonThreads.create("OBS widgets", () -> serve(s));
        thread.start();
    }

    public synchronized void stop() {
        ServerSocket s = this.socket;
        this.socket = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
        // Interrupting does not unblock accept(); the close above does, by raising
        // SocketException. Returns once the serving thread has ended, so no connection is
        // answered after stop(); a request it is still reading ends within one read timeout.
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(READ_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        this.thread = null;
    }

    public boolean running() {
        return socket != null;
    }

    /** The bound port, or -1 when not running. */
    public int port() {
        ServerSocket s = this.socket;
        return s == null ? -1 : s.getLocalPort();
    }

    private void serve(ServerSocket s) {
        while (!s.isClosed()) {
            // Each connection is closed after one response, which matches the Connection: close
            // header.
            try (Socket c = s.accept()) {
                // A read timeout raises an IOException that is not a SocketException. It is logged
                // and the loop goes on to the next client.
                c.setSoTimeout(READ_TIMEOUT_MS);
                handle(c.getInputStream(), c.getOutputStream(), s.getLocalPort());
            } catch (SocketException closed) {
                // A SocketException while the listener is still open, such as a client reset, is
                // ignored without logging.
                if (s.isClosed()) return;   // stop() closed the listener
            } catch (IOException | RuntimeException e) {
                log.accept("OBS widget request failed: " + e);
            }
        }
    }

    void handle(InputStream in, OutputStream out, int port) throws IOException {
        String head = readHead(in);
        if (head == null) {
            // Discard whatever is still queued, then still answer.
            while (in.available() > 0 && in.skip(in.available()) > 0) {}
            respond(out, 431, "text/plain", "Request too large", true);
            return;
        }
        // A head cut short by EOF is still parsed. An empty one splits to a single "" and gets
        // 400.
        String[] lines = head.split("\r\n");
        String[] request = lines[0].split(" ");
        if (request.length < 3) {
            respond(out, 400, "text/plain", "Bad request", true);
            return;
        }
        // DNS-rebinding defence: only a loopback Host with this listener's port
        // is accepted; a rebound attacker domain still sends its own host name.
        String host = null;
        // If Host appears more than once, the last one is checked.
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim()
                    .equalsIgnoreCase("host")) {
                host = lines[i].substring(colon + 1).trim();
            }
        }
        // Host is checked before the method, so a foreign Host gets 403 whatever it asks for.
        if (!localHost(host, port)) {
            respond(out, 403, "text/plain", "Forbidden", true);
            return;
        }
        String method = request[0];
        // HEAD gets the same status and Content-Length as GET, but no body.
        boolean body = !method.equals("HEAD");
        if (!method.equals("GET") && !method.equals("HEAD")) {
            respond(out, 405, "text/plain", "Method not allowed", true);
            return;
        }
        String path = request[1];
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        if (path.equals("/") || path.equals("/widget") || path.equals("/index.html")) {
            respond(out, 200, "text/html; charset=utf-8", page, body);
        } else if (path.equals("/stats.json")) {
            respond(out, 200, "application/json; charset=utf-8", stats.get(), body);
        } else {
            respond(out, 404, "text/plain", "Not found", body);
        }
    }

    /** True when the {@code Host} header is this listener's own loopback
     *  address with its port. */
    static boolean localHost(String host, int port) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        String p = ":" + port;
        // An exact match is required. For example, on port 4455 "localhost:4455" passes, while
        // "localhost" or another port is refused.
        return h.equals("127.0.0.1" + p) || h.equals("localhost" + p)
                || h.equals("[::1]" + p);
    }

    /** Reads up to and including the end-of-headers CRLFCRLF, bounded; {@code null}
     *  when the bound is reached first. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int matched = 0;
        while (buf.size() < MAX_REQUEST) {
            int b = in.read();
            if (b < 0) break;   // EOF
            buf.write(b);
            // matched counts progress through CR LF CR LF (0 to 4), and any other byte resets it
            // to 0.
            matched = (b == '\r' && (matched == 0 || matched == 2)
                    || b == '\n' && (matched == 1 || matched == 3)) ? matched + 1 : 0;
            if (matched == 4) return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
        }
        // null only when the 8192-byte bound fills without the terminator. EOF before that returns
        // the partial head.
        return buf.size() >= MAX_REQUEST ? null : new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void respond(OutputStream out, int status, String type, String text, boolean body) throws IOException {
        // Content-Length counts the UTF-8 bytes, not the characters.
        byte[] b = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        // Any status not listed is labelled "Bad Request"; handle only passes 400 here.
        String reason = status == 200 ? "OK"
                : status == 403 ? "Forbidden"
                : status == 404 ? "Not Found"
                : status == 405 ? "Method Not Allowed"
                : status == 431 ? "Request Header Fields Too Large" : "Bad Request";
        String headers = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + b.length + "\r\n"
                // Never let a browser source cache a stale widget.
                + "Cache-Control: no-store\r\n"
                + "X-Content-Type-Options: nosniff\r\n"
                + "Referrer-Policy: no-referrer\r\n"
                + "Content-Security-Policy: default-src 'self'; script-src 'unsafe-inline' 'self'; style-src 'unsafe-inline'; "
                + "connect-src 'self'\r\n"
                + (status == 405 ? "Allow: GET, HEAD\r\n" : "")
                + "Connection: close\r\n\r\n";
        // Header text is ASCII, so ISO-8859-1 writes one byte per character.
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        if (body) out.write(b);
        out.flush();
    }
}
