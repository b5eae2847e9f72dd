package com.allavel.client.host;

import com.allavel.client.mixin.WeightedSoundSetAccessor;
import com.allavel.client.platform.LegacyMusic;

import java.util.List;

import net.minecraft.class_1653;
import net.minecraft.class_1908;
import net.minecraft.class_1914;
import net.minecraft.class_1915;
import net.minecraft.class_621;

/**
 * A music event's sound set as the client's accessor and SoundPickMixin leave it: its entries are
 * readable, and a track the client forces ({@link LegacyMusic#forcedSound}) wins the pick over the
 * random one. Put it in the client's sound manager ({@code soundManager.field_8216.put}).
 */
public final class HostMusic extends class_1908 implements WeightedSoundSetAccessor {
    public HostMusic(String event, String... tracks) {
        super(new class_1653(event));
        for (String t : tracks) add(t);
    }

    public void add(String track) {
        field_8206.add(new class_1915(new class_621(new class_1653(track))));
    }

    public List<class_1914<class_621>> allavel$sounds() { return field_8206; }

    @Override
    public class_621 method_7116() {
        class_621 forced = LegacyMusic.forcedSound(null);
        return forced != null ? forced : super.method_7116();
    }
}
