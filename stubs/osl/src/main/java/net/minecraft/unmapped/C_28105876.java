// Stand-in for the game's biome under its Calamus name (Minecraft 1.8.9), kept with the Ornithe stand-in that gives it BiomeExtension.
package net.minecraft.unmapped;

/**
 * Ornithe's build gives the game's biome its BiomeExtension interface, and with it the static
 * {@code REGISTRY}; this stand-in declares that interface directly.
 */
public class C_28105876 implements net.ornithemc.osl.biomes.api.biome.BiomeExtension {
    public String name;

    public C_28105876(String name) {
        this.name = name;
    }
}
