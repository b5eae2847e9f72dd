package com.allavel.client.ui;

import com.allavel.client.core.util.DaemonThreads;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;

/**
 * Swing {@link JFileChooser} folder picker for the music folder, shown on its own
 * thread. Not offered on macOS or headless systems.
 */
final class FolderChooser {
    private FolderChooser() {}

    // showing = dialog open on its own thread. result crosses dialog thread -> render thread.
    private static final AtomicBoolean showing = new AtomicBoolean();
    /**
     * Holds at most one pending path; a newer pick replaces one not yet taken.
     */
    private static final AtomicReference<String> result = new AtomicReference<>();

    // True if this environment can show the dialog.
    static boolean available() { return available(System.getProperty("os.name", "")); }

    // Never on macOS; elsewhere only when a display is present.
    static boolean available(String osName) {
        // macOS is rejected before the display check is tried.
        if (osName.toLowerCase(Locale.ROOT).contains("mac")) return false;
        // If the headless check itself fails, the dialog counts as unavailable.
        try { return !GraphicsEnvironment.isHeadless(); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    static boolean isShowing() { return showing.get(); }

    /** Open the folder picker on its own thread. No-op if unavailable or already showing. */
    static void open(String start) {
        // available() comes first so a refusal never leaves showing set. The compareAndSet allows
        // only one dialog at a time.
        if (!available() || !showing.compareAndSet(false, true)) return;
        DaemonThreads.create("Music Folder Chooser", new Runnable() { public void run() {
            try {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setDialogTitle(T.tr("enzonicclient.music.folder_browse_title"));
                // A null, empty or non-directory start keeps the chooser's default folder.
                if (start != null && !start.isEmpty()) {
                    File s = new File(start);
                    if (s.isDirectory()) fc.setCurrentDirectory(s);
                }
                if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION
                        && fc.getSelectedFile() != null) {
                    // Cancel or no selection leaves result unchanged.
                    result.set(fc.getSelectedFile().getAbsolutePath());
                }
            } catch (Throwable ignored) {
                // Dialog failures are ignored; no folder is chosen.
            } finally {
                // Cleared in finally so a failed dialog does not block later opens.
                showing.set(false);
            }
        }}).start();
    }

    /** One-shot poll from the render thread; null = nothing to apply. */
    static String takeResult() { return result.getAndSet(null); }
}
