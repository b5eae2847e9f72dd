package com.allavel.client.core.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The OS commands that put an image file onto the system clipboard, one per
 * platform. Pure: no IO, no game types.
 */
public final class ClipboardImage {

    private ClipboardImage() {
    }

    /**
     * The command for {@code os} (a system {@code os.name}), or {@code null} when
     * the platform can't paste a file image. {@code wayland} is only consulted on
     * Linux/BSD and selects {@code wl-copy} over {@code xclip}.
     */
    public static Command command(String os, boolean wayland, String path) {
        // A null os name becomes empty, which matches no platform below, so the result is null.
        String o = os == null ? "" : os.toLowerCase(Locale.ROOT);
        if (o.startsWith("windows")) {
            // FromFile keeps the source open until the image is disposed, so
            // dispose in a finally.
            String p = path.replace("'", "''");
            return new Command(false, "powershell.exe", "-NoProfile", "-NonInteractive", "-STA",
                    "-Command",
                    "Add-Type -AssemblyName System.Windows.Forms,System.Drawing; $i = [System.Drawing.Image]::FromFile('" + p + "'); try { [System.Windows.Forms.Clipboard]::SetImage($i) } finally { $i.Dispose() }");
        }
        if (o.startsWith("mac") || o.contains("os x") || o.contains("darwin")) {
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled again.
            String p = path.replace("\\", "\\\\").replace("\"", "\\\"");
            return new Command(false, "osascript", "-e",
                    "set the clipboard to (read (POSIX file \"" + p + "\") as «class PNGf»)");
        }
        if (o.contains("linux") || o.contains("bsd")) {
            // wl-copy needs an explicit MIME type and reads the PNG bytes from stdin;
            // xclip covers X11 by path.
            if (wayland) return new Command(true, "wl-copy", "--type", "image/png");
            return new Command(false, "xclip", "-selection", "clipboard", "-t", "image/png", "-i",
                    path);
        }
        return null;
    }

    /** An argv for the process plus whether the PNG bytes go to stdin. */
    public static final class Command {

        /** The argv to spawn. */
        public final List<String> args;

        /** True when the PNG bytes go to stdin ({@code wl-copy}) instead of a path arg. */
        public final boolean fileOnStdin;

        Command(boolean fileOnStdin, String... argv) {
            // Arrays.asList yields a fixed-size list backed by argv, so add and remove throw.
            this.args = Arrays.asList(argv);
            this.fileOnStdin = fileOnStdin;
        }
    }
}
