package com.allavel.client.core.media;

import java.io.IOException;

/**
 * Spawns a child process from an argv. Launch failures surface as
 * IOException.
 */
public interface ProcessLauncher {

    Process start(String[] argv) throws IOException;

    /** The real child: stdin, stdout and stderr each piped separately. */
    ProcessLauncher SYSTEM = argv -> new ProcessBuilder(argv)
            .redirectErrorStream(false)
            .start();
}
