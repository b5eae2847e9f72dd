package com.allavel.client.core.info;

import java.util.Locale;

/**
 * The client's own session statistics, pure and time-injected: the {@code client.info} layer
 * samples one {@code tick} per frame with the current time, the world state and
 * the player's position; this class counts real play time, deaths (the alive→dead EDGE, so a
 * death is counted once and a respawn re-arms it), mined blocks, and walked distance.
 */
public final class SessionStats {
	/** Movement larger than this between two frames is a teleport/respawn, not walking — not counted. */
	public static final double TELEPORT_BLOCKS = 20.0;

	private long playedMs, lastTickMs = -1;
	private int deaths, blocksMined;
	private double distance;
	private boolean wasDead;
	private double lastX, lastY, lastZ;
	private Object lastMover;
	private boolean hasPosition;

	/**
	 * One frame of sampling: {@code nowMs} a monotonic clock, {@code inWorld} whether
	 * the player is in a level, {@code mover} a stable identity of the player (a new
	 * mover resets the position baseline — no phantom
	 * teleport), position and the death state. Play time accrues between consecutive in-world
	 * frames, capped at a second so a pause in rendering is not counted as played.
	 */
	public void tick(long nowMs, boolean inWorld, Object mover, double x, double y, double z, boolean dead) {
		// Clamped to 0–1000 per frame: a 5 s stall adds 1 s, and a clock going backward adds
		// nothing.
		if (inWorld && lastTickMs >= 0) playedMs += Math.max(0, Math.min(1000, nowMs - lastTickMs));
		// Leaving the world sets -1, so the first frame back accrues no time.
		lastTickMs = inWorld ? nowMs : -1;
		if (!inWorld || mover == null) {
			hasPosition = false;
			// Cleared on leaving, so a frame that re-enters already dead counts as a new death.
			wasDead = false;
			return;
		}
		if (dead && !wasDead) deaths++; // one death per alive→dead edge
		wasDead = dead;
		// Mover is compared by identity. Dead frames add no distance but still move the baseline.
		if (hasPosition && mover == lastMover && !dead) {
			double dx = x - lastX, dy = y - lastY, dz = z - lastZ;
			double step = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// The baseline below still updates, so only the jump itself is dropped.
			if (step <= TELEPORT_BLOCKS) distance += step; // larger jumps are teleports, not walking
		}
		lastX = x;
		lastY = y;
		lastZ = z;
		lastMover = mover;
		hasPosition = true;
	}

	/** One mined block. */
	public void blockMined() {
		blocksMined++;
	}

	/** Fresh session — clean numbers. */
	public void reset() {
		playedMs = 0;
		lastTickMs = -1;
		deaths = 0;
		blocksMined = 0;
		distance = 0;
		wasDead = false;
		hasPosition = false;
		lastMover = null;
	}

	/** Real play time this session, ms. */
	public long playedMs() { return playedMs; }
	/** Deaths this session. */
	public int deaths() { return deaths; }
	/** Mined blocks this session. */
	public int blocksMined() { return blocksMined; }
	/** Walked distance this session, blocks. */
	public double distance() { return distance; }

	/** {@code H:MM:SS} (or {@code M:SS} under an hour) — the shared session clock format. */
	public static String duration(long ms) {
		// Truncates to whole seconds; a negative ms shows as 0:00.
		long s = Math.max(0, ms / 1000);
		long h = s / 3600, m = s / 60 % 60, sec = s % 60;
		return h > 0
				? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
				: String.format(Locale.ROOT, "%d:%02d", m, sec);
	}

	/** Distance with a unit that fits the number: metres up to 1 km, km with one decimal up to 100 km, whole km beyond. */
	public static String distance(double blocks) {
		// Example: 999.6 shows "1000 m", 1500 shows "1.5 km", and 99960 rounds to "100.0 km".
		if (blocks < 1000) return Math.round(blocks) + " m";
		return String.format(Locale.ROOT, blocks < 100_000 ? "%.1f km" : "%.0f km", blocks / 1000);
	}
}
