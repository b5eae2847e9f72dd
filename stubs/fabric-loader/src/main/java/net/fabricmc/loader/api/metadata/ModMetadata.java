// Stand-in for Fabric Loader's mod metadata (the game's mod loader), for building and running the client here.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();
}
