/*
 * Adapts one game version's client API to the Platform and Game interfaces, so the rest of the
 * client can read player state, screens, keys, chat, scoreboard and world blocks through plain
 * types such as ItemView, FoodValues and int arrays. Most methods fetch fresh state through the
 * static mc() accessor on every call. Only the menu key binding, the music control, the map
 * textures and the local world object are kept in fields. Screens and text cross the interface as
 * Object and are tested with instanceof or cast back here, so callers must pass objects that came
 * from this class. Many player readers dereference player() without a null check, so hasPlayer()
 * must be true before they are called.
 */
package com.allavel.client.platform;

import com.allavel.client.Hooks;
import com.allavel.client.core.food.FoodMath;
import com.allavel.client.core.map.SpawnLight;
import com.allavel.client.core.map.ViewProjection;
import com.allavel.client.mixin.ChatHudAccessor;
import com.allavel.client.mixin.ChatScreenAccessor;
import com.allavel.client.mixin.DisconnectedScreenAccessor;
import com.allavel.client.mixin.FoodItemAccessor;
import com.allavel.client.mixin.HandledScreenAccessor;
import com.allavel.client.mixin.HungerManagerAccessor;
import com.allavel.client.mixin.KeyBindingAccessor;
import com.allavel.client.mixin.MinecraftClientAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.torriria.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1026;
import net.minecraft.class_1065;
import net.minecraft.class_1069;
import net.minecraft.class_1071;
import net.minecraft.class_1150;
import net.minecraft.class_1161;
import net.minecraft.class_1170;
import net.minecraft.class_1196;
import net.minecraft.class_1442;
import net.minecraft.class_1467;
import net.minecraft.class_1468;
import net.minecraft.class_1469;
import net.minecraft.class_1471;
import net.minecraft.class_1479;
import net.minecraft.class_1600;
import net.minecraft.class_1653;
import net.minecraft.class_1657;
import net.minecraft.class_1664;
import net.minecraft.class_1699;
import net.minecraft.class_1732;
import net.minecraft.class_1734;
import net.minecraft.class_1752;
import net.minecraft.class_1845;
import net.minecraft.class_1895;
import net.minecraft.class_1980;
import net.minecraft.class_1982;
import net.minecraft.class_1984;
import net.minecraft.class_1986;
import net.minecraft.class_1989;
import net.minecraft.class_1990;
import net.minecraft.class_2232;
import net.minecraft.class_234;
import net.minecraft.class_2346;
import net.minecraft.class_236;
import net.minecraft.class_2552;
import net.minecraft.class_326;
import net.minecraft.class_327;
import net.minecraft.class_347;
import net.minecraft.class_357;
import net.minecraft.class_359;
import net.minecraft.class_364;
import net.minecraft.class_376;
import net.minecraft.class_385;
import net.minecraft.class_388;
import net.minecraft.class_409;
import net.minecraft.class_413;
import net.minecraft.class_415;
import net.minecraft.class_422;
import net.minecraft.class_426;
import net.minecraft.class_472;
import net.minecraft.class_475;
import net.minecraft.class_485;
import net.minecraft.class_518;
import net.minecraft.class_601;
import net.minecraft.class_624;
import net.minecraft.class_63;
import net.minecraft.class_65;
import net.minecraft.class_798;
import net.minecraft.class_861;
import net.minecraft.class_864;
import net.minecraft.class_971;
import net.minecraft.class_988;

import org.lwjgl.input.Keyboard;

public final class PlatformImpl implements Platform, Game {
    /**
     * Null until registerMenuKey runs; consumeMenuKey and menuKeyName both check for null, so they
     * can be called safely before registration.
     */
    private class_327 menuKey;

    public void registerMenuKey() {
        // Right shift is only the default key. The binding object returned by the helper is the
        // one kept, so a later rebinding is read back through method_6623 in menuKeyName.
        menuKey = KeyBindingHelper.registerKeyBinding(new class_327(
                "key.enzonicclient.menu", Keyboard.KEY_RSHIFT, "key.categories.enzonicclient"));
    }

    /**
     * Fetched again on every call, so no method here holds a reference from an earlier tick.
     */
    private static class_1600 mc() {
        return class_1600.method_2965();
    }

    /**
     * Null outside a world; the unchecked readers below such as playerX, mainHand and effects
     * would throw NullPointerException then.
     */
    private static class_518 player() {
        return mc().field_10310;
    }

    // The hunger and health bars belong to whoever the camera follows,
    // which in spectator can be another player.
    private static class_988 barPlayer() {
        // Falls back to the local player when method_9388 returns null or an entity that is not a
        // class_988.
        class_864 viewed = mc().method_9388();
        return viewed instanceof class_988 ? (class_988) viewed : player();
    }

    /**
     * An empty slot, a stack without an item, or a count of zero or less all map to null, so an
     * ItemView always has a positive count. The third value is method_3441 only when method_3436
     * holds, and 0 otherwise.
     */
    public static ItemView view(class_1071 stack) {
        if (stack == null || stack.method_3421() == null || stack.field_4376 <= 0) return null;
        return new ItemView(stack, stack.field_4376,
                stack.method_3436() ? stack.method_3441() : 0,
                stack.method_3439());
    }

    /**
     * Any VanillaKey without its own case reaches the default branch and maps to field_941.
     */
    private static class_327 binding(VanillaKey key) {
        class_347 o = mc().field_3823;
        switch (key) {
            case FORWARD:     return o.field_993;
            case LEFT:        return o.field_994;
            case BACK:        return o.field_995;
            case RIGHT:       return o.field_934;
            case JUMP:        return o.field_935;
            case SNEAK:       return o.field_939;
            case SPRINT:      return o.field_7657;
            case ATTACK:      return o.field_940;
            case SCREENSHOT:  return o.field_7658;
            case PLAYER_LIST: return o.field_942;
            default:          return o.field_941;
        }
    }

    /**
     * Game and Platform are the same object, so state held here serves both interfaces.
     */
    public Game game() { return this; }

    public Object wrap(UiRoot root) { return new BridgeScreen(root); }

    public Object currentScreen() { return mc().field_3816; }

    /**
     * class_422 screens always get a view, built with the flag true. The other three screen types
     * get one only when field_4087 holds more than 36 entries: 63 entries give a view, while
     * exactly 36 give null. Every other screen gives null.
     */
    public ContainerView containerView(Object screen) {
        if (screen instanceof class_422) {
            return new LegacyContainerView((class_409) screen, true);
        }
        if (screen instanceof class_413 || screen instanceof class_1479
                || screen instanceof class_426) {
            class_409 s = (class_409) screen;
            if (s.field_1349.field_4087.size() <= 36) return null;
            return new LegacyContainerView(s, false);
        }
        return null;
    }

    /**
     * Created once per instance and returned as the same object on each call to music().
     */
    private final MusicControl music = new LegacyMusic();
    public MusicControl music() { return music; }

    /**
     * Any class_409 screen qualifies except class_415 and its subclasses.
     */
    public TweakView tweakView(Object screen) {
        if (screen instanceof class_409 && !(screen instanceof class_415)) {
            return new LegacyTweakView((class_409) screen);
        }
        return null;
    }

    /**
     * A non-null argument that is not a class_388 throws ClassCastException here. Objects from
     * wrap() are passed on through this cast.
     */
    public void setScreen(Object screen) { mc().method_2928((class_388) screen); }

    public boolean isTitleScreen(Object screen) { return screen instanceof class_624; }
    public boolean isPauseMenu(Object screen) { return screen instanceof class_385; }

    public boolean consumeMenuKey() { return menuKey != null && menuKey.method_841(); }
    public String menuKeyName() {
        // This fixed name is reported until registerMenuKey has run.
        return menuKey == null ? "key.keyboard.right.shift"
                : LegacyKeys.name(menuKey.method_6623());
    }
    public boolean isKeyboardKeyDown(String keyName) {
        // Only codes 1 to 255 reach Keyboard.isKeyDown. A code of 0, or any code outside that
        // range, reports false without polling.
        int code = LegacyKeys.code(keyName);
        return code > 0 && code < 256 && Keyboard.isKeyDown(code);
    }
    public String mouseButtonName(int button) { return LegacyKeys.mouseName(button); }

    public String keyDisplayName(String keyName) {
        // A code of 0 returns the given name unchanged, so callers always get a string to show.
        int code = LegacyKeys.code(keyName);
        return code == 0 ? keyName : class_347.method_877(code);
    }

    public String translate(String key, Object... args) { return class_1664.method_5934(key, args); }
    public int textWidth(String text) { return mc().field_3814.method_954(text); }

    public boolean hudHidden() { return mc().field_3823.field_948; }
    /**
     * Exactly one feature is reported as supported; every other Feature answers false.
     */
    public boolean supports(Feature feature) { return feature == Feature.BLOCK_OUTLINE_WIDTH; }

    public boolean hasPlayer() { return player() != null; }
    public boolean inWorld() { return mc().field_3803 != null; }
    public boolean singleplayer() { return mc().method_2907(); }
    public int fps() { return class_1600.method_9393(); }
    public double playerX() { return player().field_3252; }
    public double playerY() { return player().field_3253; }
    public double playerZ() { return player().field_3254; }
    public String playerName() { return player().method_8429().getName(); }
    public String facing() { return player().method_10943().method_10537(); }

    public String biomeName() {
        // Outside a world this returns null. With a world but no player, the position constructor
        // receives null.
        if (mc().field_3803 == null) return null;
        class_1170 biome = mc().field_3803.method_8577(new class_2552(player()));
        return biome == null ? null : biome.field_4660;
    }

    public String serverAddress() {
        class_485 info = mc().method_6625();
        return info == null ? null : info.field_1687;
    }

    // The tab-list latency, -1 when it is not available.
    public int ping() {
        // Returns -1 in three cases: there is no connection, there is no player, or the list has
        // no entry for the player's method_6099.
        class_1845 conn = mc().method_2960();
        if (conn == null || player() == null) return -1;
        class_2346 info = conn.method_9655(player().method_6099());
        return info == null ? -1 : info.method_9683();
    }

    /**
     * Follows field_3247 until it is null and returns the last entity in that chain, which is the
     * local player itself when the chain is empty.
     */
    public Object movementEntity() {
        class_864 entity = player();
        while (entity.field_3247 != null) entity = entity.field_3247;
        return entity;
    }

    public double[] position(Object entity) {
        class_864 e = (class_864) entity;
        // The caller must pass a class_864; anything else throws ClassCastException.
        return new double[]{e.field_3252, e.field_3253, e.field_3254};
    }

    public ItemView mainHand() { return view(player().field_3999.method_3142()); }
    /**
     * Always null, so callers must handle a missing off-hand item.
     */
    public ItemView offHand() { return null; }

    public java.util.List<ItemView> armor() {
        java.util.List<ItemView> worn = new java.util.ArrayList<>(4);
        class_1071[] armor = player().field_3999.field_3965;
        // Walks the array from its last index to its first, so the list comes out in reverse slot
        // order. Empty slots are skipped, which means the list can be shorter than the array or
        // empty.
        for (int i = armor.length - 1; i >= 0; i--) {
            ItemView piece = view(armor[i]);
            if (piece != null) worn.add(piece);
        }
        return worn;
    }

    /**
     * Three kinds map to fixed items. "held" matches the held stack's item, and also pins the
     * damage value when method_3436 is false and method_3437 is true, so only stacks with that
     * same value are counted. Any other kind, or an empty hand for "held", returns null.
     */
    public ItemCount countItems(String kind) {
        class_1069 filter; int damage = -1;
        switch (kind) {
            case "gapples": filter = class_1734.field_7042; break;
            case "pearls":  filter = class_1734.field_7089; break;
            case "arrows":  filter = class_1734.field_7126; break;
            case "held": {
                class_1071 held = player().field_3999.method_3142();
                if (held == null) return null;
                filter = held.method_3421();
                if (!held.method_3436() && held.method_3437()) damage = held.method_3440();
                break;
            }
            default: return null;
        }
        class_1071 first = null; int total = 0;
        // Sums counts over every slot from 0 to method_2388 and keeps the first match as the one
        // to display. For example, two matching stacks of 16 give a total of 32, shown with the
        // earlier stack.
        for (int i = 0; i < player().field_3999.method_2388(); i++) {
            class_1071 s = player().field_3999.method_2381(i);
            if (s == null || s.method_3421() != filter) continue;
            if (damage >= 0 && s.method_3440() != damage) continue;
            total += s.field_4376;
            if (first == null) first = s;
        }
        // When nothing matched, a fresh stack of the filter item is passed to view, so the count
        // still has something to show next to a total of 0.
        return new ItemCount(view(first != null ? first : new class_1071(filter)), total);
    }

    public java.util.List<EffectView> effects() {
        java.util.List<EffectView> list = new java.util.ArrayList<>();
        // Each name is translated from the effect's method_2456 key through the same method_5934
        // that translate() uses.
        for (class_861 e : player().method_6120())
            list.add(new EffectView(e, class_1664.method_5934(e.method_2456()),
                    e.method_2455(), e.method_2453(), e.method_5376()));
        return list;
    }

    public boolean keyDown(VanillaKey key) { return binding(key).method_6619(); }
    public String keyLabel(VanillaKey key) { return class_347.method_877(binding(key).method_6623()); }
    public String keyName(VanillaKey key) { return LegacyKeys.name(binding(key).method_6623()); }
    public boolean consumeKeyClick(VanillaKey key) { return binding(key).method_841(); }
    /**
     * Writes the pressed state through the accessor. The pressed value set here is the one that
     * keyDown reads back through method_6619.
     */
    public void setKeyDown(VanillaKey key, boolean down) {
        ((KeyBindingAccessor) binding(key)).allavel$setPressed(down);
    }
    // This version has no vanilla sneak/sprint toggle.
    public boolean vanillaToggle(VanillaKey key) { return false; }

    public boolean sneaking() { return player().method_2513(); }
    public boolean sprinting() { return player().method_2514(); }
    public boolean spectator() { return player().method_11249(); }
    /**
     * Mode 0 of field_949 counts as first person. cameraMode() exposes the same field, and
     * cameraPose() treats mode 2 as the front-facing view.
     */
    public boolean firstPerson() { return mc().field_3823.field_949 == 0; }
    public boolean smoothCamera() { return mc().field_3823.field_954; }
    public void setSmoothCamera(boolean on) { mc().field_3823.field_954 = on; }

    public java.util.List<String> resourcePacks() {
        java.util.List<class_1657.class_1659> selected =
                mc().method_5572().method_5905();
        java.util.List<String> names = new java.util.ArrayList<>();
        // Walks the selected list backwards, so the names come out in reverse of the list's order.
        for (int i = selected.size() - 1; i >= 0; i--) {
            String name = class_1442.method_5488(selected.get(i).method_5914());
            // A trailing ".zip" is dropped, so "pack.zip" becomes "pack"; other names are kept as
            // they are.
            if (name.endsWith(".zip")) name = name.substring(0, name.length() - 4);
            names.add(name);
        }
        return java.util.Collections.unmodifiableList(names);
    }

    public int foodLevel() { return barPlayer().method_3188().method_3238(); }
    public float saturation() { return barPlayer().method_3188().method_3249(); }

    // Exhaustion is only tracked on the server, so it can be read through the
    // integrated server in singleplayer; otherwise NaN.
    public float exhaustion() {
        // With no integrated server, as in multiplayer, this returns NaN before any server lookup
        // is made.
        class_601 server = mc().method_2909();
        if (server == null) return Float.NaN;
        class_798 serverPlayer =
                server.method_3004().method_10779(barPlayer().method_6099());
        return serverPlayer == null ? Float.NaN
                : ((HungerManagerAccessor) serverPlayer.method_3188()).allavel$exhaustion();
    }
    public float health() { return barPlayer().method_6122(); }

    public FoodValues foodValues(ItemView item, boolean includeCake) {
        class_1071 stack = (class_1071) item.stack;
        // With includeCake set, the field_7022 item gets fixed values of 2 nutrition and 0.4
        // saturation without any further lookup.
        if (includeCake && stack.method_3421() == class_1734.field_7022)
            return new FoodValues(2, 0.4f, false); // a slice per bite
        // The cast to Object lets the compiler accept an instanceof test between types it treats
        // as unrelated. Items that are not class_1065 return null.
        if (!((Object) stack.method_3421() instanceof class_1065)) return null;
        class_1065 food = (class_1065) (Object) stack.method_3421();
        int nutrition = food.method_6360(stack);
        // The raw modifier from method_6361 is turned into a saturation amount by FoodMath, using
        // the nutrition value computed just above.
        return new FoodValues(nutrition,
                FoodMath.saturationFromModifier(nutrition, food.method_6361(stack)),
                ((FoodItemAccessor) food).allavel$alwaysEdible());
    }

    /**
     * The alwaysEdible flag is passed through, so the game's own check decides whether a full bar
     * still allows eating.
     */
    public boolean canEat(FoodValues food) { return barPlayer().method_3205(food.alwaysEdible); }

    public void copyToClipboard(String text) { class_388.method_1036(text); }
    /**
     * A null clipboard is reported as an empty string.
     */
    public String clipboardText() { String t = class_388.method_1038(); return t == null ? "" : t; }

    public int richTextWidth(Object text) {
        // A class_1982 is measured by its method_7472 string, any other object by its toString(),
        // and null counts as width 0.
        return text instanceof class_1982 ? mc().field_3814.method_954(((class_1982) text).method_7472())
                : text == null ? 0 : mc().field_3814.method_954(text.toString());
    }

    public String plainText(Object text) {
        // Follows the same three cases as richTextWidth: it uses method_7471 for class_1982,
        // toString() for other objects and "" for null.
        return text instanceof class_1982 ? ((class_1982) text).method_7471()
                : text == null ? "" : text.toString();
    }

    public boolean isChatScreen(Object screen) { return screen instanceof class_359; }

    public String chatInput() {
        Object screen = currentScreen();
        // Returns null whenever the chat screen is not the one open.
        return screen instanceof class_359
                ? ((ChatScreenAccessor) screen).allavel$chatField().method_924() : null;
    }

    public void setChatInput(String text) {
        Object screen = currentScreen();
        // Does nothing when the current screen is not the chat screen.
        if (screen instanceof class_359)
            ((ChatScreenAccessor) screen).allavel$chatField().method_922(text);
    }

    public Object decorateChat(Object message, String prefix, String suffix, String copyText) {
        // With neither part given, the original message object is returned untouched. Otherwise a
        // new empty root holds the prefix, the message and the suffix in that order, with the
        // prefix and suffix styled with field_5490.
        if (prefix == null && suffix == null) return message;
        class_1982 root = new class_1989("");
        if (prefix != null)
            root.method_7467(new class_1989(prefix).method_7468(new class_1986().method_7486(class_1442.field_5490)));
        // The message must be a class_1982; anything else throws ClassCastException.
        root.method_7467((class_1982) message);
        if (suffix != null)
            root.method_7467(new class_1989(suffix).method_7468(new class_1986().method_7486(class_1442.field_5490)));
        return root;
    }

    public boolean removeNewestChat(Object expected) {
        class_357 chat = mc().field_3820.method_983();
        java.util.List<class_326> list = ((ChatHudAccessor) chat).allavel$messages();
        // Compares entry 0 by identity with expected, so an equal but distinct message is not
        // removed. An empty list also returns false.
        if (list.isEmpty() || list.get(0).method_6615() != expected) return false;
        list.remove(0);
        // Called after the removal so the chat display is rebuilt from the shortened list.
        chat.method_4934();
        return true;
    }

    public float yaw() { return player().field_3258; }
    public float pitch() { return player().field_3193; }

    public double[] cameraPose() {
        class_864 eye = mc().method_9388();
        if (eye == null) eye = player();
        // The partial tick from the ticker blends the previous position with the current one. With
        // a previous x of 10, a current x of 11 and a partial of 0.25, x becomes 10.25. y also
        // adds method_2544.
        float partial = ((MinecraftClientAccessor) mc()).allavel$ticker().field_1038;
        double x = eye.field_3249 + (eye.field_3252 - eye.field_3249) * partial;
        double y = eye.field_3250 + (eye.field_3253 - eye.field_3250) * partial + eye.method_2544();
        double z = eye.field_3251 + (eye.field_3254 - eye.field_3251) * partial;
        // Yaw and pitch are interpolated the same way, then passed through the Hooks so they can
        // adjust them before use.
        float yaw = com.allavel.client.Hooks.cameraYaw(
                eye.field_3194 + (eye.field_3258 - eye.field_3194) * partial);
        float pitch = com.allavel.client.Hooks.cameraPitch(
                eye.field_3195 + (eye.field_3193 - eye.field_3195) * partial);
        // Front-facing third person looks back at the body.
        if (mc().field_3823.field_949 == 2) { yaw += 180.0f; pitch = -pitch; }
        // An overriding world camera position takes precedence.
        double[] cam = LegacyView.cameraPosition();
        // The override replaces only x, y and z. Yaw and pitch, including the mode 2 flip, are
        // kept in every case.
        return cam != null ? new double[]{cam[0], cam[1], cam[2], yaw, pitch}
                : new double[]{x, y, z, yaw, pitch};
    }

    private final MapTextures mapTextures = new MapTexturesImpl();

    public MapTextures mapTextures() { return mapTextures; }

    private final LocalWorld localWorld = new LegacyLocalWorld();

    public LocalWorld localWorld() { return localWorld; }

    public ViewProjection worldView() { return LegacyView.view(mc()); }

    public int cameraMode() { return mc().field_3823.field_949; }
    public void setCameraMode(int mode) { mc().field_3823.field_949 = mode; }

    public String dimension() {
        if (mc().field_3803 == null) return null;
        // The values -1, 0 and 1 map to named ids, and any other value gets a numbered id, so 7
        // becomes "minecraft:dim7". Outside a world this returns null.
        int type = mc().field_3803.field_4558.method_9179();
        return type == -1 ? "minecraft:the_nether"
                : type == 1 ? "minecraft:the_end"
                : type == 0 ? "minecraft:overworld" : "minecraft:dim" + type;
    }

    public String worldKey() {
        if (mc().field_3803 == null) return null;
        class_601 server = mc().method_2909();
        // A singleplayer world is keyed by the integrated server's method_2028.
        if (server != null) return "sp/" + server.method_2028();
        class_485 info = mc().method_6625();
        // In multiplayer the address is trimmed and lowercased, so " Host " becomes "mp/host".
        // Without server info the key is "mp/unknown".
        return info == null ? "mp/unknown"
                : "mp/" + info.field_1687.trim().toLowerCase(java.util.Locale.ROOT);
    }

    public boolean dead() {
        // True when health is at or below zero, or when the death screen is open. Without a player
        // this is always false.
        return player() != null && (player().method_6122() <= 0f
                || mc().field_3816 instanceof class_364);
    }

    public String serverMotd() {
        class_485 info = mc().method_6625();
        return info == null ? null : info.field_1689;
    }

    // Per column: the map color and height of the topmost colored block.
    // Snow surfaces are encoded as a negative height (-100000 - depth).
    public boolean sampleChunk(int chunkX, int chunkZ, int[] colors, int[] heights) {
        // Returns false without writing to the arrays when there is no world, the chunk is
        // missing, or method_3914 is true. Both arrays need at least 256 entries, indexed as z *
        // 16 + x.
        class_1150 world = mc().field_3803;
        if (world == null) return false;
        class_1196 chunk = world.method_3688(chunkX, chunkZ);
        if (chunk == null || chunk.method_3914()) return false;
        class_2552.class_2553 scratch = new class_2552.class_2553();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int i = z * 16 + x, wx = (chunkX << 4) + x, wz = (chunkZ << 4) + z;
                colors[i] = 0;
                // The scan starts one block below method_3898. That starting height is written in
                // advance, so a column with no colored block keeps color 0 and that height.
                int y = chunk.method_3898(x, z);
                heights[i] = y;
                for (y--; y >= 0; y--) {
                    scratch.method_10512(wx, y, wz);
                    class_2232 state = world.method_8580(scratch);
                    class_65 color = state.method_9028().method_8680(state);
                    // Null and field_150 colors are treated as see-through, and the scan keeps
                    // going down past them.
                    if (color == null || color == class_65.field_150) continue;
                    if (state.method_9028().method_6456() == class_63.field_129) {
                        // Counts how many cells of the same material run downwards, capped at 16.
                        // A run of three cells gives a depth of 3 and a height of -100003; a run
                        // of 16 or more gives -100016.
                        int depth = 1;
                        for (; depth < 16 && y - depth >= 0; depth++) {
                            scratch.method_10512(wx, y - depth, wz);
                            if (world.method_8580(scratch).method_9028().method_6456()
                                    != class_63.field_129) break;
                        }
                        colors[i] = class_65.field_162.field_164;
                        heights[i] = -100000 - depth;
                        break;
                    }
                    colors[i] = color.field_164;
                    heights[i] = y;
                    break;
                }
            }
        }
        return true;
    }

    public java.util.List<double[]> visibleEntities(double radius, boolean lineOfSight) {
        java.util.List<double[]> out = new java.util.ArrayList<>();
        class_518 player = player();
        if (player == null || mc().field_3803 == null) return out;
        // Only x and z are compared. With a radius of 32 the limit is 1024, so an entity 30 east
        // and 10 south of the player (900 + 100 = 1000) is kept.
        double range2 = radius * radius; // horizontal
        // The loop walks a copy, so changes to the world's entity list during the loop cannot
        // break the iteration.
        for (class_864 e : new java.util.ArrayList<>(mc().field_3803.field_4541)) {
            if (e == player || !((Object) e instanceof class_1699) || !e.method_2476()) continue;
            // class_988 entities for which method_11249 holds are skipped; this is the same check
            // that spectator() uses.
            if (e instanceof class_988 && ((class_988) e).method_11249()) continue;
            if (e.method_5383(player)) continue;
            double dx = e.field_3252 - player.field_3252;
            double dz = e.field_3254 - player.field_3254;
            if (dx * dx + dz * dz > range2) continue;
            if (!e.method_2486(e.method_2548(player))) continue;
            // The line-of-sight test runs only when it is asked for, and last, after the cheaper
            // filters.
            if (lineOfSight && !player.method_6155(e)) continue;
            // Category 0 is class_988, 1 is class_971 and 2 is everything else. Each entry holds
            // x, z and the category, with no y.
            int category = e instanceof class_988 ? 0 : (Object) e instanceof class_971 ? 1 : 2;
            out.add(new double[]{e.field_3252, e.field_3254, category});
        }
        return out;
    }

    public boolean hasCeiling() {
        // True only for dimension type -1, which is the value dimension() names the nether.
        return mc().field_3803 != null && mc().field_3803.field_4558.method_9179() == -1;
    }

    public int skyLightAtHead() {
        // Reports 15 when there is no world or no player.
        if (mc().field_3803 == null || player() == null) return 15;
        return mc().field_3803.method_8529(class_1161.field_9219,
                new class_2552(player()).method_10485());
    }

    /**
     * A cell counts as open when its material is field_123 or its color is null or field_150.
     */
    private static boolean open(class_2232 state) {
        class_65 color = state.method_9028().method_8680(state);
        return state.method_9028().method_6456() == class_63.field_123 || color == null
                || color == class_65.field_150;
    }

    // Cave layer from topY down: skip the solid cells, then the open ones;
    // the first solid cell below is the floor that gets drawn.
    public boolean sampleCaveChunk(int chunkX, int chunkZ, int topY,
                                   int[] colors, int[] heights) {
        class_1150 world = mc().field_3803;
        if (world == null) return false;
        class_1196 chunk = world.method_3688(chunkX, chunkZ);
        if (chunk == null || chunk.method_3914()) return false;
        class_2552.class_2553 scratch = new class_2552.class_2553();
        // The search reaches at most this far below topY.
        final int depth = 48;
        // The bottom is clamped at 0. A topY of 100 gives a bottom of 52, and a topY of 30 gives
        // 0.
        int bottom = Math.max(0, topY - depth);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int i = z * 16 + x, wx = (chunkX << 4) + x, wz = (chunkZ << 4) + z;
                colors[i] = 0;
                // These defaults stay in place for any column whose search finds no floor within
                // range.
                heights[i] = topY;
                int y = topY;
                class_2232 state = world.method_8580(scratch.method_10512(wx, y, wz));
                // This first loop also stops at a field_129 cell. Such a cell is not open, so the
                // second loop is skipped and the cell becomes the floor at once.
                while (y >= bottom && !open(state) && state.method_9028().method_6456()
                        != class_63.field_129) {
                    y--;
                    state = world.method_8580(scratch.method_10512(wx, y, wz));
                }
                while (y >= bottom && open(state)) {
                    y--;
                    state = world.method_8580(scratch.method_10512(wx, y, wz));
                }
                if (y < bottom) continue; // no floor within range
                // Counts the run of cells below the same way sampleChunk does, but the run is also
                // cut off at bottom.
                if (state.method_9028().method_6456() == class_63.field_129) {
                    int d = 1;
                    for (; d < 16 && y - d >= bottom; d++) {
                        scratch.method_10512(wx, y - d, wz);
                        if (world.method_8580(scratch).method_9028().method_6456()
                                != class_63.field_129) break;
                    }
                    colors[i] = class_65.field_162.field_164;
                    heights[i] = -100000 - d;
                    continue;
                }
                // Colors here are never null, because open() has already treated a null color as
                // open and the second loop passed over it.
                colors[i] = state.method_9028().method_8680(state).field_164;
                heights[i] = y;
            }
        }
        return true;
    }

    // Cells around the player where a mob could spawn, nearest first, keeping
    // only those with an unobstructed line from the player's eye.
    public java.util.List<int[]> spawnSpots(int radius, int limit) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        class_518 player = player();
        class_1150 world = mc().field_3803;
        if (player == null || world == null) return out;
        class_2552 feet = new class_2552(player);
        // The vertical reach is half the radius, but at least 2: a radius of 3 gives 2, and a
        // radius of 10 gives 5.
        int ry = Math.max(2, radius / 2);
        class_2552.class_2553 pos = new class_2552.class_2553();
        class_2552.class_2553 below = new class_2552.class_2553();
        class_2552.class_2553 above = new class_2552.class_2553();
        java.util.List<int[]> found = new java.util.ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Keeps a disc rather than a square. With a radius of 4, the offset dx = 3, dz = 3
                // gives 18, which is more than 16, so it is skipped.
                if (dx * dx + dz * dz > radius * radius) continue;
                int x = feet.method_10572() + dx, z = feet.method_10574() + dz;
                // Columns in chunks where method_3914 is true are skipped before any block is
                // read.
                if (world.method_3688(x >> 4, z >> 4).method_3914()) continue;
                for (int dy = -ry; dy <= ry; dy++) {
                    int y = feet.method_10573() + dy;
                    // Only y values from 1 to 255 are tried, so the cell below and the cell above
                    // stay in range.
                    if (y < 1 || y > 255) continue;
                    if (!passable(world.method_8580(pos.method_10512(x, y, z)))) continue;
                    if (!passable(world.method_8580(above.method_10512(x, y + 1, z)))) continue;
                    class_2232 floor = world.method_8580(below.method_10512(x, y - 1, z));
                    // Floors of field_7426 or field_9321 are rejected before the general
                    // method_8489 test runs.
                    if (floor.method_9028() == class_1752.field_7426
                            || floor.method_9028() == class_1752.field_9321) continue;
                    if (!class_1150.method_8489(world, below)) continue;
                    // Light from field_9220 and field_9219 at the cell, together with a threshold
                    // of 7, decides the kind. A kind of 0 is dropped.
                    int kind = com.allavel.client.core.map.SpawnLight.classify(
                            world.method_8529(class_1161.field_9220, pos),
                            world.method_8529(class_1161.field_9219, pos), 7);
                    if (kind != 0)
                        found.add(new int[]{x, y, z, kind, dx * dx + dy * dy + dz * dz});
                }
            }
        }
        java.util.Collections.sort(found, (a, b) -> Integer.compare(a[4], b[4]));
        // Skip spots whose line from the eye is obstructed.
        class_236 eye = player.method_10958(1.0f);
        for (int[] spot : found) {
            // A limit of 0 or less returns an empty list, even when spots were found.
            if (out.size() >= limit) break;
            class_234 blocked = world.method_3615(eye,
                    new class_236(spot[0] + 0.5, spot[1] + 0.05, spot[2] + 0.5),
                    false, true, false);
            if (blocked == null || blocked.field_595 == class_234.class_235.field_7608)
                out.add(new int[]{spot[0], spot[1], spot[2], spot[3]});
        }
        return out;
    }

    // Whether a mob's body could occupy this cell.
    private static boolean passable(class_2232 state) {
        class_63 m = state.method_9028().method_6456();
        // The cell must not be method_6458, and its material must be neither method_126 nor
        // method_125.
        return !state.method_9028().method_6458() && !m.method_126() && !m.method_125();
    }

    public String itemId(ItemView item) {
        Object id = class_1069.field_6973.method_10555(((class_1071) item.stack).method_3421());
        // An item missing from the registry gives an empty string.
        return id == null ? "" : id.toString();
    }

    public String itemName(ItemView item) { return ((class_1071) item.stack).method_4623(); }

    public boolean slotScreen(Object screen) { return screen instanceof class_409; }

    public ItemView hoveredItem(Object screen) {
        if (!(screen instanceof class_409)) return null;
        // The focused slot is read through the accessor. A missing slot or an empty stack both
        // give null.
        class_1026 slot = ((HandledScreenAccessor) screen).allavel$focusedSlot();
        return slot == null ? null : view(slot.method_3299());
    }

    public Object chatLink(Object message, String label, String hover, String clipboardValue) {
        class_1982 root = new class_1989("");
        root.method_7467((class_1982) message);
        // The label is styled with field_5493, carries a click event of kind field_8480 with
        // clipboardValue, and shows the hover text on hover. The message itself is appended before
        // the label.
        root.method_7467(new class_1989(label).method_7468(new class_1986()
                .method_7486(class_1442.field_5493)
                .method_7487(new class_1980(class_1980.class_1981.field_8480, clipboardValue))
                .method_7488(new class_1984(class_1984.class_1985.field_8488, new class_1989(hover)))));
        return root;
    }

    public void openChat(String text) { setScreen(new class_359(text)); }

    public SidebarView sidebar(Object handle) {
        class_1467 objective = (class_1467) handle;
        class_1471 scoreboard = objective.method_4845();
        java.util.List<class_1469> scores = new java.util.ArrayList<>();
        // Entries with a null name, or a name starting with "#", are left out.
        for (class_1469 s : scoreboard.method_4903(objective))
            if (s.method_4872() != null && !s.method_4872().startsWith("#")) scores.add(s);
        // Only the last 15 entries are kept. With 20 entries, indices 5 to 19 remain.
        if (scores.size() > 15) scores = scores.subList(scores.size() - 15, scores.size());

        SidebarView view = new SidebarView(objective.method_4849());
        // Added in reverse, so the last kept entry is the first row. Each label comes from the
        // entry's method_4904 team, and each value is prefixed with field_5495.
        for (int i = scores.size() - 1; i >= 0; i--) {
            class_1469 s = scores.get(i);
            view.add(class_1468.method_5565(scoreboard.method_4904(s.method_4872()), s.method_4872()),
                    class_1442.field_5495 + Integer.toString(s.method_4869()));
        }
        return view;
    }

    // Foods whose eating can apply a harmful effect.
    public boolean riskyFood(ItemView item) {
        class_1071 stack = (class_1071) item.stack;
        class_1069 i = stack.method_3421();
        // Because && binds tighter than ||, the method_6350 variant check applies only to
        // field_7017. The other four items count as risky in every case.
        return i == class_1734.field_7088 || i == class_1734.field_7096
                || i == class_1734.field_7062 || i == class_1734.field_7086
                || i == class_1734.field_7017
                   && class_1732.class_1733.method_6350(stack) == class_1732.class_1733.field_6961;
    }

    public void playAlert(float pitch) {
        mc().method_6630().method_7121(class_1895.method_7052(new class_1653("note.pling"), pitch));
    }

    public boolean isDeathScreen(Object screen) { return screen instanceof class_364; }

    public java.util.List<String> disconnectKeys(Object screen) {
        // Returns null for any screen that is not a class_475. Otherwise the title key comes
        // first, followed by the keys from the reason.
        if (!(screen instanceof class_475)) return null;
        DisconnectedScreenAccessor s = (DisconnectedScreenAccessor) screen;
        java.util.List<String> keys = new java.util.ArrayList<>();
        if (s.allavel$titleKey() != null) keys.add(s.allavel$titleKey());
        collectKeys(s.allavel$reason(), keys, 0);
        return keys;
    }

    private static void collectKeys(class_1982 text, java.util.List<String> out, int depth) {
        // Text nested more than 8 levels deep is ignored, which bounds the recursion. Keys already
        // in the list are not added again.
        if (text == null || depth > 8) return;
        if (text instanceof class_1990) {
            class_1990 t = (class_1990) text;
            if (!out.contains(t.method_7531())) out.add(t.method_7531());
            // Goes depth-first: a node's own key is added first, then the keys from its class_1982
            // arguments, then those from its siblings.
            for (Object arg : t.method_7532())
                if (arg instanceof class_1982) collectKeys((class_1982) arg, out, depth + 1);
        }
        for (class_1982 sibling : text.method_7466()) collectKeys(sibling, out, depth + 1);
    }

    public boolean connectTo(String address) {
        // The address is used as both the name and the address. A new class_624, the same type
        // isTitleScreen() checks for, becomes the parent. This returns true whether or not the
        // connection later succeeds.
        mc().method_2928(new class_472(
                new class_376(new class_624()), mc(), new class_485(address, address, false)));
        return true;
    }

}
