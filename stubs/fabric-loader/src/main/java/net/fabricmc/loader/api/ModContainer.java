// Stand-in for Fabric Loader's loaded-mod handle (the game's mod loader), for building and running the client here.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /** The roots the mod's files are read from: the folder or jar holding its fabric.mod.json. */
    List<Path> getRootPaths();
}
