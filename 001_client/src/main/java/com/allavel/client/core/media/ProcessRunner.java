package com.allavel.client.core.media;

import com.allavel.client.core.util.DaemonThreads;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The production {@link MediaProvider.Runner}: runs one command with a
 * timeout and bounded output, returning its stdout.
 */
final class ProcessRunner implements MediaProvider.Runner {

    /** A command still running after this is killed. */
    static final long TIMEOUT_MS = 3_000L;
    /** Enough to carry a diagnostic message without unbounded memory. */
    private static final int ERR_CAP = 2 * 1024;

    private final ProcessLauncher launcher;

    ProcessRunner(ProcessLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public String run(String[] argv) throws IOException {
        Process p = launcher.start(argv);
        try {
            // With stdin closed, a child that reads input gets EOF instead of hanging until the
            // timeout.
            p.getOutputStream().close(); // nothing is interactive
        } catch (IOException ignored) {
            // already going
        }
        // One-element arrays let the lambdas hand back results; the joins below make them visible.
        final byte[][] out = new byte[1][];
        final byte[][] err = new byte[1][];
        Thread o = DaemonThreads.create("media output",
                () -> {
                    try {
                        // Drained concurrently so a child filling its pipes cannot stall waitFor.
                        // Output is capped at MAX_LINE.
                        out[0] = LineReader.drain(p.getInputStream(), MediaText.MAX_LINE);
                    } catch (IOException ignored) {
                        // child vanished mid-read: judged by its exit code
                    }
                });
        Thread errThread = DaemonThreads.create("media errors",
                () -> {
                    try {
                        err[0] = LineReader.drain(p.getErrorStream(), ERR_CAP);
                    } catch (IOException ignored) {
                        // only decorates the failure message
                    }
                });
        o.start();
        errThread.start();
        boolean done;
        try {
            done = p.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Killed because the caller is stopping. The drain threads end at EOF.
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
        if (!done) {
            p.destroyForcibly();
            throw new IOException("timed out");
        }
        try {
            // Bounded joins: a child whose pipes stay open cannot block forever. Output unfinished
            // after 500 ms each reads as empty.
            o.join(500);
            errThread.join(500);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        int code = p.exitValue();
        if (code != 0) {
            // Stderr is capped at ERR_CAP (2 KiB) and appended to the message.
            String text = err[0] == null ? "" : new String(err[0], StandardCharsets.UTF_8);
            throw new IOException("exit " + code + (text.isEmpty() ? "" : ": " + text));
        }
        return out[0] == null ? "" : new String(out[0], StandardCharsets.UTF_8);
    }
}
