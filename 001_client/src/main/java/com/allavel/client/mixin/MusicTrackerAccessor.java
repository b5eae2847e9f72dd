package com.allavel.client.mixin;

import net.minecraft.class_1900;
import net.minecraft.class_1904;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Music tracker internals: the current track and the countdown to the next song. */
@Mixin(class_1904.class)
public interface MusicTrackerAccessor {
    @Accessor("field_8173")
    class_1900 allavel$current();

    @Accessor("field_8174")
    int allavel$timeUntilNextSong();

    /**
     * Same field as the getter above. Writing it changes when the tracker moves to its next song.
     */
    @Accessor("field_8174")
    void allavel$setTimeUntilNextSong(int value);
}
