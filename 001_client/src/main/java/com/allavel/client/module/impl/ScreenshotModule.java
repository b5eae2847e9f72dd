package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.util.ClipboardImage;
import com.allavel.client.core.util.DaemonThreads;
import com.allavel.client.input.Keys;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.LoaderEnv;
import com.allavel.client.platform.VanillaKey;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Screenshot as an image on the clipboard.
 *
 * <p>The screenshot is saved as a PNG in {@code screenshots/}; this module
 * additionally puts the image itself on the clipboard.
 *
 * <p>Detection: the screenshot key is read from the user's keymap
 * ({@link VanillaKey#SCREENSHOT}) and polled for presses. When it matches:
 * watch for a PNG newer than the press appearing in {@code screenshots/}
 * for a few seconds, and copy the first file to stay steady for two checks
 * via the platform command (see {@link ClipboardImage}). Note: every
 * keypress counts.
 */
public final class ScreenshotModule extends Module {

    /** How long to watch after the keypress (hard timeout: a screenshot
     *  that takes longer is not copied). */
    private static final long WATCH_MS = 6_000;
    /** Ticks between directory scans (4 = 5×/second). */
    private static final int POLL_TICKS = 4;

    private final BoolSetting copy = setting(new BoolSetting("screenshotCopy", true));
    private final BoolSetting toast = setting(new BoolSetting("screenshotToast", true));

    private String trackedKey;
    private int seenPresses;
    private long watchSince;
    private long watchUntil;
    private File candidate;
    private long candidateSize = -1;
    private int ticks;
    private volatile boolean copying;

    public ScreenshotModule() {
        super("screenshots", Category.GAMEPLAY, "pack", false, null);
    }

    @Override
    public boolean beta() {
        return true;
    }

    @Override
    public void tick(Game game) {
        // Always tracked, even disabled: enabling must not suddenly count
        // earlier keypresses.
        String keyName = game.keyName(VanillaKey.SCREENSHOT);
        int presses = Keys.pressCount(keyName);
        // A press counts only if the key name is unchanged since the last tick. The first tick or
        // a rebind just sets a new baseline.
        boolean pressed = keyName.equals(trackedKey) && presses != seenPresses;
        trackedKey = keyName;
        seenPresses = presses;

        long now = System.currentTimeMillis();
        // Presses while disabled or with copy off are consumed without starting a watch.
        if (pressed && enabled() && copy.on()) {
            // watchSince one second before the keypress: screenshots can be
            // stamped slightly earlier than they go to disk.
            watchSince = now - 1000;
            watchUntil = now + WATCH_MS;
            candidate = null;
            candidateSize = -1;
            // A new keypress restarts a still-running watch.
        }
        // watchUntil 0 means idle. ticks only advances during a watch, so scans run every fourth
        // tick of it.
        if (watchUntil == 0 || (ticks++ % POLL_TICKS) != 0) {
            return;
        }
        if (now > watchUntil || !enabled()) { // also expires when disabled
            watchUntil = 0;
            return;
        }

        File newest = newestScreenshot(watchSince);
        if (newest == null) {
            return;
        }
        // Two consecutive equal file sizes with a positive size: PNG writing
        // is not atomic.
        if (newest.equals(candidate) && newest.length() == candidateSize
                && candidateSize > 0) {
            watchUntil = 0;
            copyImage(newest);
        } else {
            candidate = newest;
            candidateSize = newest.length();
        }
    }

    /** Newest *.png in screenshots/ that is not older than {@code since}. */
    private static File newestScreenshot(long since) {
        // screenshots/ sits next to the config directory.
        File dir = LoaderEnv.get().configDir().getParent().resolve("screenshots").toFile();
        File[] files = dir.listFiles((d, name) ->
                name.toLowerCase(Locale.ROOT).endsWith(".png"));
        // listFiles gives null when the directory is missing or cannot be read.
        if (files == null) {
            return null;
        }
        File best = null;
        for (File f : files) {
            // On equal timestamps the file found first wins.
            if (f.lastModified() >= since
                    && (best == null || f.lastModified() > best.lastModified())) {
                best = f;
            }
        }
        return best;
    }

    private void copyImage(File file) {
        // The watch already ended before this call, so a skipped screenshot is not retried.
        if (copying) {
            return; // the previous copy is still running
        }
        ClipboardImage.Command cmd = ClipboardImage.command(
                System.getProperty("os.name"),
                System.getenv("WAYLAND_DISPLAY") != null,
                file.getAbsolutePath());
        // Read at copy time so toasts follow the current setting; both texts
        // are translated here and the daemon thread only displays them.
        boolean show = toast.on();
        String done = T.tr("enzonicclient.screenshots.copied", file.getName());
        String failed = T.tr("enzonicclient.screenshots.failed", file.getName());
        // No clipboard command for this system: report failure and start no thread.
        if (cmd == null) {
            if (show) {
                Toast.show(failed, 3000);
            }
            return;
        }
        // Set on the game thread before the thread starts, so the next tick already sees it.
        copying = true;
        // Runs off the game thread while waiting for the clipboard tool.
        DaemonThreads.create("screenshot clipboard", () -> {
            boolean ok = false;
            try {
                ProcessBuilder pb = new ProcessBuilder(cmd.args)
                        .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                        .redirectError(ProcessBuilder.Redirect.INHERIT); // -> launcher log
                if (cmd.fileOnStdin) {
                    // For tools that read the image from standard input instead of a path
                    // argument.
                    pb.redirectInput(file);
                }
                Process p = pb.start();
                // A hung clipboard tool should not block us forever.
                ok = p.waitFor(15, TimeUnit.SECONDS) && p.exitValue() == 0;
                if (!ok) {
                    p.destroy();
                    AllavelClient.LOGGER.warn(
                            "Copying {} to the clipboard failed ({} did not succeed)",
                            file.getName(), cmd.args.get(0));
                }
            } catch (Exception e) {
                AllavelClient.LOGGER.warn("Copying {} to the clipboard failed: {}",
                        file.getName(), e.toString());
            } finally {
                // Cleared even after an exception, so later screenshots can still be copied.
                copying = false;
            }
            if (show) {
                Toast.show(ok ? done : failed, 3000);
            }
        }).start();
    }
}
