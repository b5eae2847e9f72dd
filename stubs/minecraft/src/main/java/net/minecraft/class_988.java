// Stand-in for the game's player entity (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_988 extends class_1699 {
    public class_987 field_3999 = new class_987();
    /** The player's own inventory handler. */
    public class_1002 playerScreenHandler;
    public class_1001 hungerManager = new class_1001();
    public GameProfile gameProfile;
    public UUID uuid = UUID.randomUUID();
    public boolean spectator;
    public float health = 20.0f;
    public float absorption;
    public List<class_861> effects = new ArrayList<>();
    /** Attribute instances by attribute. */
    public Map<class_1702, class_1703> attributes = new HashMap<>();
    /** Entities in the player's line of sight. */
    public Set<class_864> seen = new HashSet<>();

    public class_988() {
        eyeHeight = 1.62f;
        attributes.put(class_1715.field_6917, () -> 20.0); // maximum health: the attribute's default
    }

    public boolean method_11249() {
        return spectator;
    }

    public class_1001 method_3188() {
        return hungerManager;
    }

    /** Whether the player may eat: always for always-edible food, otherwise while not full. */
    public boolean method_3205(boolean alwaysEdible) {
        return alwaysEdible || hungerManager.method_3238() < 20;
    }

    public GameProfile method_8429() {
        return gameProfile;
    }

    public UUID method_6099() {
        return uuid;
    }

    public float method_6122() {
        return health;
    }

    public float method_6134() {
        return absorption;
    }

    public Collection<class_861> method_6120() {
        return effects;
    }

    public boolean method_6107(class_860 effect) {
        for (class_861 active : effects) {
            if (active.method_2450() == effect.id) return true;
        }
        return false;
    }

    public class_1703 method_6110(class_1702 attribute) {
        return attributes.get(attribute);
    }

    public boolean method_6155(class_864 entity) {
        return seen.contains(entity);
    }
}
