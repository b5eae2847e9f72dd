package com.allavel.client.platform;

import com.allavel.client.core.map.MapMarker;
import com.allavel.client.core.map.ViewProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Live game-state observation: the read side of the port boundary. Every value is a plain
 * number, string, or view object; live instances stay port-side behind opaque handles, so the core
 * never names the game's types.
 */
public interface Game {
    int WATER_DEPTH_BASE = -100000;

    /** A feature the installed game build may ship; {@link #supports} answers for it. */
    enum Feature {
        /** A real second hand. */
        OFFHAND,
        /** A totem can hold off a death. */
        TOTEMS,
        VANILLA_EFFECT_HUD,
        SATURATION_REGEN,
        TOOLTIP_GLYPHS,
        BLOCK_OUTLINE_WIDTH,
    }

    /** Whether the installed game build has {@code feature}. */
    boolean supports(Feature feature);

    boolean hasPlayer();

    /** True once the local player has actually spawned into a loaded world. */
    boolean inWorld();

    /** True when the local server is an integrated single-player server. */
    boolean singleplayer();

    /** Current frames per second. */
    int fps();

    double playerX();

    double playerY();

    double playerZ();

    String playerName();

    String facing();

    String biomeName();

    String serverAddress();

    int ping();

    /** The live handle of the entity that moves the camera. Opaque — pass it back to
     *  {@link #position}; never read through it. */
    Object movementEntity();

    /** Where an entity handle from {@link #movementEntity} is. */
    double[] position(Object entity);

    /** Main-hand item. */
    ItemView mainHand();

    ItemView offHand();

    List<ItemView> armor();

    ItemCount countItems(String itemId);

    /** The effects on the local player. */
    List<EffectView> effects();

    /** Whether the key's binding is currently held. */
    boolean keyDown(VanillaKey key);

    /** The key's translated binding label (e.g. "Spacebar"). */
    String keyLabel(VanillaKey key);

    /** The key's raw binding name; null when unavailable. */
    String keyName(VanillaKey key);

    /** Consume one pending press of the key's binding; true when it had any to give. */
    boolean consumeKeyClick(VanillaKey key);

    /** Set / release a key binding's pressed state. */
    void setKeyDown(VanillaKey key, boolean down);

    /** Flip a vanilla toggle; returns the new state. */
    boolean vanillaToggle(VanillaKey key);

    boolean sneaking();

    boolean sprinting();

    boolean spectator();

    boolean firstPerson();

    boolean smoothCamera();

    void setSmoothCamera(boolean on);

    /** Resource-pack names enabled on the client. */
    List<String> resourcePacks();

    int foodLevel();

    float saturation();

    float exhaustion();

    float health();

    /** The food values of {@code item}. */
    FoodValues foodValues(ItemView item, boolean thirst);

    boolean canEat(FoodValues food);

    /** Whether eating this item is risky. */
    boolean riskyFood(ItemView item);

    float yaw();

    float pitch();

    double[] cameraPose();

    ViewProjection worldView();

    /** Current vanilla third-person mode as a plain ordinal (0 = first-person). */
    int cameraMode();

    /** Set the vanilla third-person mode. */
    void setCameraMode(int mode);

    String dimension();

    /** A key identifying the current world. */
    String worldKey();

    /** An older form of the world key; null where there is none. */
    default String legacyWorldKey() {
        // Null tells callers there is no older key to migrate from.
        return null;
    }

    /** True while the local player is dead. */
    boolean dead();

    default String itemName(ItemView item) {
        // Null means the port has no name to give, not an empty name.
        return null;
    }

    String serverMotd();

    /** Sample a chunk's colours and heights into the arrays; false when it could not be sampled. */
    boolean sampleChunk(int chunkX, int chunkZ, int[] colors, int[] heights);

    /** Entities within {@code maxDist} of the player, each as {@code {x, z, kind}}. */
    List<double[]> visibleEntities(double maxDist, boolean lineOfSight);

    /** {@link #visibleEntities} as unnamed map markers. */
    default List<MapMarker> visibleMarkers(double radius, boolean lineOfSight) {
        List<MapMarker> out = new ArrayList<>();
        for (double[] e : visibleEntities(radius, lineOfSight)) {
            // The kind is truncated to an int and both label strings are empty. For example {12.5,
            // -3.0, 2.0} becomes a marker at 12.5, -3 of kind 2.
            out.add(new MapMarker(e[0], e[1], (int) e[2], "", ""));
        }
        return out;
    }

    /** The client-side vanilla sidebar objective, or null when none. */
    SidebarView sidebar(Object displaySlot);

    default boolean sampleCaveChunk(int chunkX, int chunkZ, int topY, int[] colors, int[] heights) {
        // By default nothing is sampled, so callers must handle false.
        return false;
    }

    default boolean hasCeiling() {
        // By default there is never a ceiling, so checks that depend on one stay off.
        return false;
    }

    /** Sky light at the player's head; full light by default. */
    default int skyLightAtHead() {
        return 15;
    }

    default List<int[]> spawnSpots(int radius, int limit) {
        // An empty list rather than null, so callers can iterate without a check.
        return Collections.emptyList();
    }

    default List<ItemView> containerContents(ItemView item) {
        // Null here, unlike the empty lists elsewhere: callers must tell "no contents" from
        // "cannot tell".
        return null;
    }

    default String itemId(ItemView item) {
        // An empty string rather than null when the port gives no id.
        return "";
    }
}
