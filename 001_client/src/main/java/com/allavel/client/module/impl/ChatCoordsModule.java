/*
 * Handles coordinates in chat in three ways. decorate() appends a hover link to incoming messages
 * that contain coordinates; ChatModule.onMessage calls it. clipboard() turns a copied link back
 * into a waypoint. A bound key opens chat prefilled with the player's block position. decorate()
 * and the key action do nothing while the module is disabled, but clipboard() does not check
 * enabled().
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.chat.ChatCoords;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.waypoint.Waypoint;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.input.KeyTrigger;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;

public final class ChatCoordsModule extends Module {
    private final BoolSetting links = setting(new BoolSetting("coordLinks", true));
    private final KeySetting shareKey = setting(new KeySetting("shareCoordsKey", "key.keyboard.unknown"));
    private final KeyTrigger share = new KeyTrigger(shareKey);

    public ChatCoordsModule() {
        super("chatcoords", Category.GAMEPLAY, "coords", false, null);
    }

    @Override public boolean beta() {
        return true;
    }

    /**
     * Returns the original message object when disabled, when links are off, or when
     * ChatCoords.find finds nothing; a missing Y shows as "~" in the hover text.
     */
    public Object decorate(Object message, String plain) {
        if (!enabled() || !links.on()) return message;
        ChatCoords.Coords c = ChatCoords.find(plain);
        if (c == null) return message;
        String where = c.x + " " + (c.y == null ? "~" : String.valueOf(c.y)) + " " + c.z;
        return AllavelClient.platform().chatLink(message, " " + T.tr("enzonicclient.chatcoords.link"),
                T.tr("enzonicclient.chatcoords.link_hover", where), ChatCoords.link(c));
    }

    /**
     * Returns true whenever the text parses as a link, even if no waypoint ends up being added;
     * false means the text was not a coordinate link.
     */
    public boolean clipboard(String text) {
        ChatCoords.Coords c = ChatCoords.parseLink(text);
        if (c == null) return false;
        Game game = AllavelClient.game();
        if (!game.hasPlayer() || !WaypointManager.available()) {
            Toast.show(T.tr("enzonicclient.waypoints.need_world"));
            return true;
        }
        String name = c.name != null ? c.name : T.tr("enzonicclient.chatcoords.name", c.x, c.z);
        // Without a Y in the link, the player's current height is floored; e.g. -0.5 becomes -1,
        // where an int cast would give 0.
        int y = c.y != null ? c.y : (int) Math.floor(game.playerY());
        Waypoint w = new Waypoint(name, c.x, y, c.z, game.dimension(), WaypointManager.nextColor());
        w.created = System.currentTimeMillis();
        // If WaypointManager.add rejects the waypoint, no toast is shown.
        if (!WaypointManager.add(w)) return true;
        // The toast wording depends on whether the waypoints module is enabled.
        Toast.show(T.tr(AllavelClient.modules().waypoints.enabled()
                ? "enzonicclient.waypoints.added" : "enzonicclient.chatcoords.added_hidden", name));
        return true;
    }

    @Override public void tick(Game game) {
        if (share.pressed() && enabled() && game.hasPlayer()) {
            // Floor rather than a cast, so negative positions round down to the block the player
            // stands in: -3.2 becomes -4.
            AllavelClient.platform().openChat(ChatCoords.share(
                    (int) Math.floor(game.playerX()), (int) Math.floor(game.playerY()), (int) Math.floor(game.playerZ())));
        }
    }
}
