package com.allavel.client.core.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Media source backed by a Windows PowerShell helper
 * ({@code assets/enzonicclient/media/windows-media.ps1}).
 *
 * <p>The script is bundled in the client jar and run with {@code -EncodedCommand}. It is
 * read from the classpath via {@link #loadScript()}; when it is missing the provider
 * reports {@link #MISSING_SCRIPT} as its unavailable reason instead of failing.
 */
public final class WindowsProvider implements MediaProvider {

    public static final String SCRIPT_RESOURCE = "assets/enzonicclient/media/windows-media.ps1";

    public static final String MISSING_SCRIPT = "The Windows media helper script is missing from this build";

    private final String script; // null if the resource is absent or blank
    private final String systemRoot; // "C:\Windows" when the given root is null or blank

    public WindowsProvider(final String script, final String systemRoot) {
        // A blank script counts as absent, so unavailableReason() reports MISSING_SCRIPT and
        // helperArgv() returns null instead of starting an empty command.
        this.script = (script == null || script.trim().isEmpty()) ? null : script;
        // An unset or blank root, such as a missing SystemRoot variable, falls back to the
        // default. A given root is trimmed so the executable path built in helperArgv() has no
        // stray whitespace.
        this.systemRoot =
                (systemRoot == null || systemRoot.trim().isEmpty())
                        ? "C:\\Windows"
                        : systemRoot.trim();
    }

    /** Factory that loads the script from the classpath. */
    public static WindowsProvider create() {
        return new WindowsProvider(loadScript(), System.getenv("SystemRoot"));
    }

    /** Reads the script from the classpath (at most about 64 KiB); null when it is missing
     * or cannot be read, rather than throwing. */
    public static String loadScript() {
        // The class loader can be null when the class is loaded by the bootstrap loader, so the
        // system loader is used instead.
        final ClassLoader cl = WindowsProvider.class.getClassLoader();
        try (InputStream in =
                cl == null
                        ? ClassLoader.getSystemResourceAsStream(SCRIPT_RESOURCE)
                        : cl.getResourceAsStream(SCRIPT_RESOURCE)) {
            if (in == null) return null;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The 64 KiB limit is checked before each write, so the text can run up to one
            // 4096-byte buffer past it. A UTF-8 character cut at that point decodes to a
            // replacement character.
            final byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0 && out.size() < 65536) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // Runtime failures are caught too, so any read problem shows up as MISSING_SCRIPT
            // rather than an exception from create().
            return null;
        }
    }

    @Override
    public String id() {
        return "windows";
    }

    @Override
    public Style style() {
        return Style.LONG_LIVED;
    }

    @Override
    public String capabilityNote() {
        return "";
    }

    @Override
    public String unavailableReason() {
        return script == null ? MISSING_SCRIPT : null;
    }

    @Override
    public String[] helperArgv() {
        // With no script there is nothing to run, so the result is null rather than an argv.
        if (script == null) return null;
        // -EncodedCommand is base64 of the script's UTF-16LE bytes.
        final String encoded =
                Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        // PowerShell is addressed by its full path under the system root rather than through PATH.
        // With the default root it is C:\Windows\System32\WindowsPowerShell\v1.0\powershell.exe.
        return new String[] {
            systemRoot + "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe",
            "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
            "-EncodedCommand", encoded
        };
    }

    @Override
    public MediaReading parseLine(final String line, final long nowMs) {
        return MediaJson.parse(line, nowMs);
    }

    @Override
    public Command command(final MediaCommand c) {
        // Commands are written to the helper's stdin.
        switch (c) {
            case PLAY_PAUSE:
                return Command.stdin("playpause");
            case NEXT:
                return Command.stdin("next");
            case PREVIOUS:
                return Command.stdin("previous");
            // Any other command has no helper equivalent and yields null.
            default:
                return null;
        }
    }
}
