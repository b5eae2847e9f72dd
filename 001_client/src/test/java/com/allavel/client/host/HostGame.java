/*
 * Gives the client's accessor-mixin interfaces working bodies on real game subclasses, so code
 * that casts game objects to those accessors runs in tests. Client's constructor swaps its
 * options, chat HUD, texture manager, sound manager and music tracker for the accessor-capable
 * subclasses below, and the order matters: Music is built last and handed the client itself.
 * Sounds installs its own SoundSystem, so the nested sound system accessor works without extra
 * setup. Options replaces eleven key bindings with settable Key copies and rebuilds its key array
 * from them.
 */
package com.allavel.client.host;

import com.allavel.client.mixin.ChatHudAccessor;
import com.allavel.client.mixin.HungerManagerAccessor;
import com.allavel.client.mixin.KeyBindingAccessor;
import com.allavel.client.mixin.MinecraftClientAccessor;
import com.allavel.client.mixin.MusicTrackerAccessor;
import com.allavel.client.mixin.SoundManagerAccessor;
import com.allavel.client.mixin.SoundSystemAccessor;
import com.allavel.client.mixin.TextureManagerAccessor;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1001;
import net.minecraft.class_1532;
import net.minecraft.class_1600;
import net.minecraft.class_1653;
import net.minecraft.class_1900;
import net.minecraft.class_1904;
import net.minecraft.class_1909;
import net.minecraft.class_1913;
import net.minecraft.class_319;
import net.minecraft.class_326;
import net.minecraft.class_327;
import net.minecraft.class_347;
import net.minecraft.class_354;
import net.minecraft.class_357;
import net.minecraft.class_621;
import net.minecraft.class_622;

/**
 * The game objects as the client's accessor mixins would leave them: each implements its accessor
 * by reading or writing the stand-in's field. {@link Client} is made with the others in place.
 */
public final class HostGame {
    /**
     * Only a holder for the nested types; it is never instantiated.
     */
    private HostGame() {
    }

    public static final class Client extends class_1600 implements MinecraftClientAccessor {
        /**
         * Each assignment replaces an inherited default before anything can read it.
         */
        public Client() {
            field_3823 = new Options();
            field_3820.chatHud = new ChatHud();
            textureManager = new Textures();
            soundManager = new Sounds();
            // Music comes last, so it receives a client whose other parts are already swapped in.
            musicTracker = new Music(this);
        }

        /**
         * The ticker is read straight from the inherited field.
         */
        public class_354 allavel$ticker() { return field_3778; }
    }

    /** The options with key bindings that take the pressed-flag setter. */
    public static final class Options extends class_347 {
        public Options() {
            // Each binding is swapped through key(), so all of these fields hold Key instances
            // afterwards.
            field_993 = key(field_993); field_994 = key(field_994); field_995 = key(field_995);
            field_934 = key(field_934); field_935 = key(field_935); field_939 = key(field_939);
            field_7657 = key(field_7657); field_940 = key(field_940); field_941 = key(field_941);
            field_942 = key(field_942); field_7658 = key(field_7658);
            // The array is rebuilt from the swapped fields; otherwise it would still point at the
            // removed originals.
            field_945 = new class_327[]{field_940, field_941, field_993, field_994, field_995, field_934, field_935,
                    field_939, field_7657, field_942, field_7658};
        }

        /**
         * The original is taken out of ALL before its copy is made, so it no longer appears there.
         * The copy keeps the same translation key, code and category.
         */
        private static class_327 key(class_327 plain) {
            class_327.ALL.remove(plain);
            return new Key(plain.translationKey, plain.code, plain.category);
        }
    }

    public static final class Key extends class_327 implements KeyBindingAccessor {
        public Key(String translationKey, int code, String category) { super(translationKey, code, category); }

        /**
         * Writes the pressed flag directly, so tests can press and release a key without real
         * input.
         */
        public void allavel$setPressed(boolean value) { field_908 = value; }
    }

    public static final class ChatHud extends class_357 implements ChatHudAccessor {
        /**
         * Both lists are returned as the field objects themselves, so changes a caller makes show
         * up in the HUD.
         */
        public List<class_326> allavel$messages() { return field_1059; }
        public List<class_326> allavel$visibleMessages() { return field_5713; }
    }

    public static final class Hunger extends class_1001 implements HungerManagerAccessor {
        public float allavel$exhaustion() { return field_4083; }
    }

    public static final class Textures extends class_1532 implements TextureManagerAccessor {
        public Map<class_1653, class_319> allavel$textures() { return field_6575; }
    }

    public static final class Sounds extends class_1909 implements SoundManagerAccessor {
        /**
         * Set here so that allavel$soundSystem returns a SoundSystemAccessor from the start.
         */
        public Sounds() { field_8217 = new SoundSystem(); }

        public class_1913 allavel$loadedSounds() { return field_8216; }
        public class_622 allavel$soundSystem() { return field_8217; }
    }

    public static final class SoundSystem extends class_622 implements SoundSystemAccessor {
        public Map<class_1900, class_621> allavel$sources() { return field_8197; }
    }

    public static final class Music extends class_1904 implements MusicTrackerAccessor {
        public Music(class_1600 client) { super(client); }

        /**
         * The getter and the setter both work on field_8174, so a test can read the countdown and
         * also reset it.
         */
        public class_1900 allavel$current() { return field_8173; }
        public int allavel$timeUntilNextSong() { return field_8174; }
        public void allavel$setTimeUntilNextSong(int value) { field_8174 = value; }
    }
}
