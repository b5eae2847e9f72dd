// Stand-in for Fabric Loader's mod version type (the game's mod loader), for building and running the client here.
package net.fabricmc.loader.api;

public interface Version {
    /** The version as the mod's fabric.mod.json writes it. */
    String getFriendlyString();
}
