package com.allavel.client.platform;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The Fabric {@link LoaderEnv}: every answer comes from the Fabric Loader. Installed by
 * {@link Entrypoint}.
 */
final class FabricEnv extends LoaderEnv {
    @Override
    public String name() {
        return "Fabric";
    }

    /** The game folder's config/, as on Fabric; callers take its parent as the game folder. */
    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /** An absent mod gives "unknown", never null. */
    @Override
    public String modVersion(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }
}
