package com.allavel.client.core.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Client for the radio's now-playing API.
 *
 * <ul>
 *   <li><b>Read-only</b>: one GET, no request body.</li>
 *   <li><b>Redirects</b> are followed by hand, at most {@link #MAX_REDIRECTS}
 *       hops, and every address is checked with {@link #allowed} before it
 *       is requested.</li>
 *   <li>The answer is size-bounded ({@link #MAX_BYTES}).</li>
 * </ul>
 */
public final class RadioClient {
    /** The only host requests may go to. */
    public static final String HOST = "radio.station.example";
    /**
     * Must itself pass allowed(), or every fetch fails with "blocked host".
     */
    public static final String ENDPOINT = "https://radio.station.example/api/now-playing";
    /** Maximum number of redirects followed. */
    public static final int MAX_REDIRECTS = 2;
    /** Hard cap over the JSON document: never buffer without bound. */
    public static final int MAX_BYTES = 128 * 1024;
    /**
     * Used for both the connect and the read timeout.
     */
    private static final int TIMEOUT_MS = 5_000;

    /** The captured answer of one request. */
    public static final class Response {
        public final int status;
        public final String location;
        public final String body;

        public Response(int status, String location, String body) {
            this.status = status;
            this.location = location;
            this.body = body;
        }
    }

    /** Performs one GET of the given URI and returns its answer. */
    public interface Transport {
        Response get(URI uri) throws IOException;
    }

    private final Transport transport;

    public RadioClient(String userAgent) {
        this(new HttpTransport(userAgent));
    }

    /** Uses the given transport for all requests. */
    public RadioClient(Transport transport) {
        this.transport = transport;
    }

    /**
     * The address check: HTTPS, exactly {@link #HOST}, no userinfo, and no
     * port other than the default or 443.
     */
    public static boolean allowed(URI u) {
        // The scheme is compared case-insensitively. A null URI or a missing scheme is refused.
        if (u == null || u.getScheme() == null || !u.getScheme().equalsIgnoreCase("https")) {
            return false;
        }
        // Any userinfo is refused, even an empty one.
        if (u.getRawUserInfo() != null) {
            return false;
        }
        // -1 means no explicit port, so the https default applies.
        if (u.getPort() != -1 && u.getPort() != 443) {
            return false;
        }
        String host = u.getHost();
        // A missing host, as with an authority that does not parse as a server, is refused. Case
        // is ignored via Locale.ROOT.
        return host != null && host.toLowerCase(Locale.ROOT).equals(HOST);
    }

    /**
     * One fetch with checked redirects.
     *
     * @param nowMs the local receive time
     * @return The parsed answer (never null)
     * @throws IOException network error, non-200, too many or bad redirects,
     *                     blocked host, too large or unreadable answer
     */
    public RadioNowPlaying fetch(long nowMs) throws IOException {
        // The loop checks even this first address with allowed().
        URI uri = URI.create(ENDPOINT);
        int hops = 0;
        while (true) {
            if (!allowed(uri)) {
                throw new IOException("blocked host");
            }
            Response r = transport.get(uri);
            if (r.status >= 300 && r.status < 400) {
                // Allows MAX_REDIRECTS hops in total. A 3xx without Location fails with the same
                // message.
                if (hops >= MAX_REDIRECTS || r.location == null) {
                    throw new IOException("too many redirects");
                }
                URI target;
                try {
                    // trim() tolerates padded headers. Syntax and runtime errors from resolve both
                    // become IOException.
                    target = uri.resolve(new URI(r.location.trim()));
                } catch (URISyntaxException | RuntimeException e) {
                    throw new IOException("bad redirect");
                }
                uri = target;
                hops++;
                continue;
            }
            // HttpTransport only fills body on 200, but another Transport may return 200 with a
            // null body. That is refused too.
            if (r.status != 200 || r.body == null) {
                throw new IOException("status " + r.status);
            }
            // parse returns null for an unreadable payload or a non-object root.
            RadioNowPlaying parsed = RadioNowPlaying.parse(r.body, nowMs);
            if (parsed == null) {
                throw new IOException("unreadable answer");
            }
            return parsed;
        }
    }

    /** The real transport: plain {@code HttpURLConnection}, size-bounded. */
    static final class HttpTransport implements Transport {
        private final String userAgent;

        HttpTransport(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response get(URI uri) throws IOException {
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            try {
                // A redirect comes back as a Response, so fetch() can check each target.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setUseCaches(false);
                c.setRequestMethod("GET");
                c.setRequestProperty("User-Agent", userAgent);
                c.setRequestProperty("Accept", "application/json");
                int status = c.getResponseCode();
                // Read for every status, so fetch() gets the redirect target.
                String location = c.getHeaderField("Location");
                // The body of a non-200 answer is never read.
                if (status != 200) {
                    return new Response(status, location, null);
                }
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        // Checked after each write, so up to MAX_BYTES plus 4095 bytes is buffered
                        // before the refusal.
                        if (out.size() > MAX_BYTES) {
                            throw new IOException("answer too large");
                        }
                    }
                    // Always decoded as UTF-8, whatever charset the server declares.
                    return new Response(status, location,
                            new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
            } finally {
                c.disconnect();
            }
        }
    }
}
