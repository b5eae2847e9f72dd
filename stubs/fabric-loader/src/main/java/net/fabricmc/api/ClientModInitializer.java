// Stand-in for Fabric Loader's client entrypoint type (the game's mod loader), for building and running the client here.
package net.fabricmc.api;

/** A class named under the "client" entrypoint key of a fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
