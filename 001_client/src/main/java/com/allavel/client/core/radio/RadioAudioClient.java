/*
 * Runs one loop iteration per hop, with a fresh connection each time. A 3xx response moves the
 * loop to the resolved target, and any other status than 200 ends it with an error. A 200 body is
 * buffered fully in memory and returned.
 */
package com.allavel.client.core.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Fetches one song's AAC/MP4 into memory. Implements
 * {@link RadioStreamPlayer.Downloader}'s contract (URL in, bytes out,
 * IOException for every failure). Every address, including each redirect
 * target, must pass {@link RadioClient#allowed}; redirects are followed by
 * hand, at most {@link RadioClient#MAX_REDIRECTS} times.
 */
public final class RadioAudioClient implements RadioStreamPlayer.Downloader {
    /** Hard cap: a download growing beyond this is aborted. */
    public static final int MAX_BYTES = 32 * 1024 * 1024;

    /**
     * The read timeout bounds each blocking read, not the whole download.
     */
    private static final int CONNECT_MS = 8_000;
    private static final int READ_MS = 20_000;

    private final String userAgent;

    public RadioAudioClient(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public byte[] get(String streamUrl) throws IOException {
        URI uri;
        // Counts followed redirects. With MAX_REDIRECTS of 2, a third 3xx at hops 2 throws.
        int hops;
        try {
            uri = new URI(streamUrl);
            hops = 0;
        } catch (URISyntaxException e) {
            throw new IOException("bad stream address");
        }
        while (true) {
            if (!RadioClient.allowed(uri)) {
                throw new IOException("blocked host");
            }
            // One connection per hop, always disconnected.
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            try {
                // Redirects are handled by the loop, so each Location passes the allowed check
                // before it is requested.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(CONNECT_MS);
                c.setReadTimeout(READ_MS);
                c.setUseCaches(false);
                c.setRequestProperty("User-Agent", userAgent);
                c.setRequestProperty("Accept", "audio/mp4, audio/*");

                int status = c.getResponseCode();
                if (status >= 300 && status < 400) {
                    String loc = c.getHeaderField("Location");
                    // A 3xx without a Location header is reported the same way as too many hops.
                    if (hops >= RadioClient.MAX_REDIRECTS || loc == null) {
                        throw new IOException("too many redirects");
                    }
                    URI target;
                    try {
                        target = uri.resolve(new URI(loc.trim()));
                    } catch (URISyntaxException | RuntimeException e) {
                        throw new IOException("bad redirect");
                    }
                    uri = target;
                    hops++;
                    continue;
                }
                if (status != 200) {
                    throw new IOException("status " + status);
                }
                try (InputStream in = c.getInputStream()) {
                    // Presizes from Content-Length, clamped to 1024..MAX_BYTES. An unknown length
                    // (-1) gives 1024.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(
                            1024, Math.min(MAX_BYTES, c.getContentLength())));
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        // The check runs after each write, so up to one 16 KiB chunk beyond the
                        // cap is buffered before aborting.
                        if (out.size() > MAX_BYTES) {
                            throw new IOException("song too large");
                        }
                    }
                    return out.toByteArray();
                }
            } finally {
                // Runs on every path, including the redirect continue and thrown errors.
                c.disconnect();
            }
        }
    }
}
