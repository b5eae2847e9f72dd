/*
 * Tests the FairPlay policy through which servers switch client features off. One test delivers a
 * payload through the network handler mixin of a started GameHost. The others feed each input form
 * straight into a new FairPlay. The protobuf bytes for applyApollo are built by hand with field,
 * concat and apollo, and each check reads the result back through the policy's toString.
 */
package com.allavel.client.core.fairplay;

import com.allavel.client.feature.FairPlayManager;
import com.allavel.client.host.GameHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.class_1845;
import net.minecraft.class_1967;
import net.minecraft.class_2015;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A server's payload switches features off; the policy's rules for each source of it. */
class FairPlayTest {
    @TempDir
    Path dir;

    @Test
    void payloadOnTheChannelAppliesToTheJoinedServer() throws Exception {
        GameHost host = new GameHost(dir).start();
        host.tick(1);
        byte[] payload = "{\"disable\":[\"minimap\",\"radar\"],\"allow\":[\"cave\"]}".getBytes(StandardCharsets.UTF_8);
        // The API's network handler mixin hands the server's packet on, and cancels it when taken.
        Method receive = Class.forName("net.torriria.fabric.mixin.client.networking.ClientPlayNetworkHandlerMixin")
                .getDeclaredMethod("api$receive", class_1845.class, class_2015.class);
        // api$receive is made accessible and invoked with a null receiver, so it must be static.
        receive.setAccessible(true);
        class_1845 handler = new class_1845();
        // A packet on another channel is passed on (false), while one on FairPlay.CHANNEL is taken
        // (true) and applied to the policy.
        assertEquals(false, receive.invoke(null, handler, new class_2015("MC|Brand", new class_1967(new byte[0]))));
        assertEquals(true, receive.invoke(null, handler, new class_2015(FairPlay.CHANNEL, new class_1967(payload))));
        String applied = "freelook=true minimap=false worldmap=true radar=false sounds=true cave=true";
        assertEquals(applied, FairPlayManager.policy().toString());
        assertTrue(GameHost.log().contains("INFO Fair play payload on allavel:fairplay applied: " + applied));
        // worldmap still reads true in the string, yet worldMapAllowed is false because the
        // minimap is off.
        assertFalse(FairPlayManager.policy().worldMapAllowed(), "no world map without the minimap");
    }

    /** A length-delimited protobuf field. */
    static byte[] field(int number, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag is the field number shifted left by 3 with wire type 2, and the length is a
        // single byte, so values must stay under 128 bytes. For example, field(1, "ab") gives
        // 0x0A, 0x02, 'a', 'b'.
        out.write(number << 3 | 2);
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    static byte[] field(int number, String value) {
        return field(number, value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** An Apollo Any message overriding one {@code mod_setting} property with a bool. */
    static byte[] apollo(String key, boolean on) {
        // 0x20 is the tag of field 4 with varint wire type (4 << 3 | 0), followed by the bool as 0
        // or 1.
        byte[] entry = concat(field(1, key), field(2, new byte[] {0x20, (byte) (on ? 1 : 0)}));
        byte[] settings = field(1, concat(field(1, "mod_setting"), field(3, entry)));
        // This is an Any message: field 1 holds the type URL and field 2 the packed settings.
        return concat(field(1, "type.googleapis.com/" + Apollo.OVERRIDE_SETTINGS), field(2, settings));
    }

    @Test
    void ownChannelTakesNamesOrJsonAndIgnoresTheRest() {
        FairPlay p = new FairPlay();
        assertFalse(p.caveAllowed(false));
        // The argument is whether the game is singleplayer, where the cave map is always allowed.
        assertTrue(p.caveAllowed(true), "the cave map is the player's own in singleplayer");
        // Plain names are split on commas and spaces, and world_map switches the world map off.
        assertTrue(p.applyPayload("freelook, world_map sounds"));
        assertEquals("freelook=false minimap=true worldmap=false radar=true sounds=false cave=false", p.toString());
        // An unknown name or a non-string entry, truncated JSON and blank text are each refused
        // without change.
        assertFalse(p.applyPayload("{\"disable\":[\"flying\", 3]}"));
        assertFalse(p.applyPayload("{\"disable\":[\"minimap\""));
        assertFalse(p.applyPayload("   "));
        // reset restores every switch before entities turns the radar off, and cave stays false.
        assertTrue(p.applyPayload("{\"reset\":true,\"disable\":[\"entities\"]}"));
        assertEquals("freelook=true minimap=true worldmap=true radar=false sounds=true cave=false", p.toString());
    }

    @Test
    void otherClientsChannelsMarkersAndHostsEachSwitchTheirPart() {
        FairPlay p = new FairPlay();
        // A disabled flag of true turns freelook off, while false leaves the minimap as it already
        // was.
        assertTrue(p.applyBadlion("{\"modsDisallowed\":{\"Perspective\":{\"disabled\":true},\"MiniMap\":{\"disabled\":false}}}"));
        assertFalse(p.freelookAllowed());
        assertTrue(p.minimapAllowed(), "Badlion only switches off");
        assertFalse(p.applyBadlion("[]"));

        assertTrue(p.applyApollo(apollo("freelook.enabled", true)));
        assertTrue(p.freelookAllowed(), "Apollo can switch back on");
        assertTrue(p.applyApollo(apollo("minimap.enabled", false)));
        assertFalse(p.minimapAllowed());
        // A message with any other type URL is ignored.
        assertFalse(p.applyApollo(concat(field(1, "type/other.Message"), field(2, new byte[0]))));

        // Marker texts made of formatting codes are recognised even after ordinary text, while
        // plain text is refused.
        assertTrue(p.applyText("§r§e§s§e§t§x§a§e§r§o"));
        assertTrue(p.minimapAllowed(), "Xaero reset");
        assertTrue(p.applyText("Welcome §f§a§i§r§x§a§e§r§o"));
        assertFalse(p.radarAllowed());
        assertTrue(p.applyText("§n§o§m§i§n§i§m§a§p"));
        assertFalse(p.minimapAllowed());
        assertFalse(p.applyText("plain MOTD"));

        // Host matching ignores case, a trailing dot and the port, but the name must match whole
        // labels, so a longer name ending in the same text fails.
        assertTrue(FairPlay.isCompetitiveHost("MC.Hypixel.NET.:25565"));
        assertFalse(FairPlay.isCompetitiveHost("xhypixel.net"));
        // Entering the first world keeps what arrived during login and rates the host; moving on resets.
        p.contextChanged(null, "mp/mc.hypixel.net", "mc.hypixel.net");
        // The switches received during login survive, and the competitive host turns freelook off
        // as well.
        assertEquals("freelook=false minimap=false worldmap=true radar=false sounds=true cave=false (competitive host)", p.toString());
        p.contextChanged("mp/mc.hypixel.net", "mp/other", "other.example");
        // Moving to another server resets every switch, and cave stays false.
        assertEquals("freelook=true minimap=true worldmap=true radar=true sounds=true cave=false", p.toString());
    }
}
