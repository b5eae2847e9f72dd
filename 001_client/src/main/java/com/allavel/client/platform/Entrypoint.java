package com.allavel.client.platform;

import com.allavel.client.AllavelClient;
import com.allavel.client.Hooks;
import com.allavel.client.Log;
import com.allavel.client.core.fairplay.FairPlay;
import com.allavel.client.hud.HudRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.torriria.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.torriria.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.torriria.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.torriria.fabric.api.client.rendering.v1.HudRenderCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Fabric client entrypoint: installs the loader environment, builds the {@link PlatformImpl},
 * initializes the loader-agnostic {@link AllavelClient}, then registers the tick, stopping, HUD and
 * FairPlay channel hooks. Hook callbacks forward to the client and {@link Hooks} entry points.
 */
public final class Entrypoint implements ClientModInitializer {
    /**
     * The order matters: the loader environment and platform exist before init, and hooks are
     * registered only after init, so no callback reaches an uninitialised client.
     */
    public void onInitializeClient() {
        Logger logger = LogManager.getLogger("Allavel Client");

        // loader environment first
        LoaderEnv.install(new FabricEnv());

        PlatformImpl platform = new PlatformImpl();
        platform.registerMenuKey();

        // ERROR and WARN map to their own levels; every other level logs at info.
        AllavelClient.init(platform, (level, format, args) -> {
            String msg = Log.format(format, args);
            switch (level) {
                case ERROR: logger.error(msg); break;
                case WARN:  logger.warn(msg);  break;
                default:    logger.info(msg);  break;
            }
        });

        //   client ticks
        ClientTickEvents.START_CLIENT_TICK.register(client -> AllavelClient.startTick());
        ClientTickEvents.END_CLIENT_TICK.register(client -> AllavelClient.endTick());

        //   client stopping
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> AllavelClient.stopping());

        //   HUD
        HudRenderCallback.EVENT.register((client, tickDelta) ->
                HudRenderer.renderAtEnd(new CanvasImpl()));

        //   FairPlay payloads: copied off the network buffer, handled on the client thread
        for (String channel : FairPlay.CHANNELS) {
            // Each lambda captures its own channel name, so the hook can tell the FairPlay
            // channels apart.
            ClientPlayNetworking.registerGlobalReceiver(channel, (client, handler, buf, sender) -> {
                // The copy is sized from the readable bytes before the read advances the buffer.
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                client.method_6635(() -> Hooks.fairPlayPayload(channel, data));
            });
        }
    }
}
