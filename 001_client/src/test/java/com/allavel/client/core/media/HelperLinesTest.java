/*
 * Runs MediaHub against a scripted child process standing in for the Windows helper, and checks
 * the bundled helper script against the provider's commands.
 */
package com.allavel.client.core.media;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A helper's output as MediaHub reads it: over-long lines are skipped, not obeyed. */
class HelperLinesTest {

    @Test
    void oversizeLineIsSkippedAndTheShutdownHookComesAndGoes() throws Exception {
        // Cut to the cap, this line would be a terminal "unavailable" reading.
        String oversize = "{\"unavailable\":\"cut\"}" + " ".repeat(MediaText.MAX_LINE);
        // The over-long line ends in CRLF and the good one in LF, so both line endings are read.
        String out = oversize + "\r\n{\"unavailable\":\"done\"}\n";
        List<String> hooks = new ArrayList<>();
        HookRegistrar registrar = new HookRegistrar() {
            public void add(Thread hook) { hooks.add("add " + hook.getState()); }
            public void remove(Thread hook) { hooks.add("remove"); }
        };
        // The child prints everything and exits at once.
        MediaHub hub = new MediaHub(new WindowsProvider("# helper", null), argv -> SystemMediaTest.child(out, false),
                registrar, () -> 5L, ms -> {});
        hub.start();
        long until = System.currentTimeMillis() + 10_000;
        while (hub.latest().unavailableReason() == null && System.currentTimeMillis() < until) Thread.sleep(10);
        assertEquals("done", hub.latest().unavailableReason());
        hub.stop();
        // "add NEW" shows the hook thread was handed over before being started, and stop removes
        // it.
        assertEquals(List.of("add NEW", "remove"), hooks);
    }

    @Test
    void bundledWindowsHelperTakesEveryCommandTheProviderWrites() {
        String script = WindowsProvider.loadScript();
        assertNotNull(script);
        WindowsProvider windows = new WindowsProvider(script, null);
        for (MediaCommand c : MediaCommand.values()) {
            MediaProvider.Command cmd = windows.command(c);
            // A null command is one the provider does not offer; each other command's stdin text
            // must appear single-quoted in the script.
            if (cmd != null) assertTrue(script.contains("'" + cmd.stdin + "'"), cmd.stdin);
        }
    }
}
