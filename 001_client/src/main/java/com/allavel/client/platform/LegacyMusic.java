/*
 * Implements MusicControl by reading and driving the music tracker from method_9405 and the sound
 * manager from method_6630 through mixin accessors. play stores the chosen track's class_621
 * handle in the static pending field and then asks the tracker to start music of the current
 * situation type. forcedSound hands out a copy of pending and clears it, and play clears it again
 * in a finally block, so a forced sound is consumed at most once and never outlives the call.
 * Track lists come from a sound set's weighted entries, deduplicated by normalised location. The
 * frequency methods do nothing here.
 */
package com.allavel.client.platform;

import com.allavel.client.core.music.MusicTracks;
import com.allavel.client.core.music.TrackPicker;
import com.allavel.client.mixin.MusicTrackerAccessor;
import com.allavel.client.mixin.SoundManagerAccessor;
import com.allavel.client.mixin.SoundSystemAccessor;
import com.allavel.client.mixin.WeightedSoundSetAccessor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1600;
import net.minecraft.class_1653;
import net.minecraft.class_1900;
import net.minecraft.class_1904;
import net.minecraft.class_1908;
import net.minecraft.class_1909;
import net.minecraft.class_1914;
import net.minecraft.class_1915;
import net.minecraft.class_2153;
import net.minecraft.class_621;
import net.minecraft.class_622;

/**
 * Legacy MusicControl over the music tracker and sound manager accessors. Tracks are sound file
 * locations, and starting a track makes the next sound lookup return the chosen sound.
 */
public final class LegacyMusic implements MusicControl {
	/** Draws per nested entry when listing tracks, so a random group's pool is sampled broadly. */
	private static final int NESTED_DRAWS = 400;

	/** The sound to hand out on the next lookup. */
	private static class_621 pending;

	private static class_1600 mc() { return class_1600.method_2965(); }

	private static MusicTrackerAccessor tracker() { return (MusicTrackerAccessor) mc().method_9405(); }

	private static class_1909 soundManager() { return mc().method_6630(); }

	/** Hands out a copy of the pending sound once; null when none is pending. */
	public static class_621 forcedSound(class_1900 instance) {
		class_621 s = pending;
		pending = null;
		// pending is cleared before copying, so a second call during the same play returns null.
		return s == null ? null : new class_621(s);
	}

	private static Track track(class_621 sound) {
		// Locations are normalised by MusicTracks.normalize, so tracks deduplicates on the same
		// form that open accepts.
		return new Track(MusicTracks.normalize(sound.method_7089().toString()), sound);
	}

	@Override
	public State state() {
		State state = new State();
		class_1900 current = tracker().allavel$current();
		state.instance = current;
		if (current != null) {
			state.playing = soundManager().method_7130(current);
			// Look up the sound the current instance is playing.
			class_622 system = ((SoundManagerAccessor) soundManager()).allavel$soundSystem();
			class_621 sound = system == null ? null : (class_621) ((SoundSystemAccessor) system).allavel$sources().get(current);
			// The class_1909.field_8212 sentinel is skipped, leaving state.track null.
			if (sound != null && sound != class_1909.field_8212) state.track = track(sound);
		}
		state.nextSongDelay = tracker().allavel$timeUntilNextSong();
		state.clampsDelay = false;
		class_1904.class_1905 type = mc().method_6631();
		// Without a situation type, situation and both delays keep their State defaults.
		if (type != null) {
			state.situation = type.method_7086().toString();
			state.minDelay = type.method_7087();
			state.maxDelay = type.method_7088();
		}
		return state;
	}

	private static class_1908 find(String event) {
		// A null event gives null, which tracks turns into an empty list.
		return event == null ? null : soundManager().method_7119(new class_1653(event));
	}

	@Override
	public List<Track> tracks(String event) {
		class_1908 set = find(event);
		if (set == null) return new ArrayList<>();
		Map<String, Track> out = new LinkedHashMap<>();
		for (class_1914<class_621> entry : ((WeightedSoundSetAccessor) set).allavel$sounds()) {
			// Nested entries draw randomly, so sample them many times to collect their pool.
			boolean nested = !(entry instanceof class_1915);
			// Plain class_1915 entries are read once; any other entry is drawn 400 times, so a
			// nested pool of 5 sounds is very likely to yield all 5 as distinct tracks.
			for (int i = nested ? NESTED_DRAWS : 1; i > 0; i--) {
				class_621 sound = entry.method_7137();
				if (sound == null || sound == class_1909.field_8212) continue;
				Track t = track(sound);
				// The first sighting wins, so order follows entry order, then draw order.
				if (!out.containsKey(t.location)) out.put(t.location, t);
			}
		}
		return new ArrayList<>(out.values());
	}

	@Override
	public List<String> musicEvents() {
		List<String> out = new ArrayList<>();
		for (Object key : ((SoundManagerAccessor) soundManager()).allavel$loadedSounds().method_7335()) {
			String id = String.valueOf(key);
			if (TrackPicker.isMusicEvent(id)) out.add(id);
		}
		// Sorted so the list order does not depend on the registry's iteration order.
		Collections.sort(out);
		return out;
	}

	@Override
	public boolean play(Track track) {
		class_1904 ticker = mc().method_9405();
		// Stop the current track before starting the new one.
		if (tracker().allavel$current() != null) ticker.method_10432();
		class_1904.class_1905 type = mc().method_6631();
		// A null track leaves pending null, and the tracker then picks its own sound.
		pending = track == null ? null : (class_621) track.handle;
		try {
			// Falls back to class_1905.field_8176 when no situation type is available.
			ticker.method_10433(type != null ? type : class_1904.class_1905.field_8176);
		} finally {
			pending = null;
		}
		// Success means the tracker now holds a current instance.
		return tracker().allavel$current() != null;
	}

	@Override
	public void stop(int nextSongDelay) {
		mc().method_9405().method_10432();
		// The delay is set after stopping, so the stop cannot overwrite it.
		tracker().allavel$setTimeUntilNextSong(nextSongDelay);
	}

	@Override
	public void setNextSongDelay(int ticks) { tracker().allavel$setTimeUntilNextSong(ticks); }

	@Override
	public float volume() { return mc().field_3823.method_6656(class_2153.field_9093); }

	@Override
	public float masterVolume() { return mc().field_3823.method_6656(class_2153.field_9092); }

	@Override
	public void setVolume(float volume, boolean save) {
		// The volume is clamped to 0 to 1: 1.4 is stored as 1.0 and -0.2 as 0.0.
		mc().field_3823.method_6657(class_2153.field_9093, Math.max(0.0f, Math.min(1.0f, volume)));
		if (save) mc().field_3823.method_873();
	}

	@Override
	public boolean vanillaFrequency() { return false; } // no native control

	@Override
	public String frequency() { return null; }

	@Override
	public void setFrequency(String frequency) {}

	@Override
	public InputStream open(String location) throws Exception {
		String loc = MusicTracks.normalize(location);
		int colon = loc.indexOf(':');
		// "ns:music/calm" becomes namespace "ns" and path "sounds/music/calm.ogg".
		class_1653 file = new class_1653(loc.substring(0, colon), "sounds/" + loc.substring(colon + 1) + ".ogg");
		// The caller owns the returned stream and must close it.
		return mc().method_5571().method_5893(file).method_5888();
	}

	@Override
	public String vanillaName(String location) { return null; }

	@Override
	public boolean paused() { return mc().method_6629(); }

}
