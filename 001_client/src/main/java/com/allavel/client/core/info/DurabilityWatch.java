package com.allavel.client.core.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure durability-state tracking for the durability alerts: "your tool is
 * about to break", fired once per worn piece per wear-down, plus a critical stage for the last
 * uses. Pure logic with value-type inputs so it is unit-testable without vanilla inventory
 * types; the {@code client.info} layer converts live item stacks into {@link Piece}s and
 * passes them to {@link #update}, which returns the new {@link Warning}s.
 *
 * <p>Identity of a worn piece is its (slot, max-durability, name) tuple. Repairs, swaps and
 * identical items produce the same tuple, so a piece must climb cleanly back above the
 * re-arm level ({@link #REARM_MARGIN} above the warning threshold) to be warned about again.
 */
public final class DurabilityWatch {
	/** Remaining uses at and below which a piece becomes critical. */
	public static final int CRITICAL_LEFT = 5;
	/** Remaining percent above the warning level a piece must climb to re-arm its warnings. */
	public static final double REARM_MARGIN = 5.0;
	/** Piece records kept bounded: the oldest are forgotten beyond this many distinct ones. */
	private static final int MAX_REMEMBERED = 64;

	/** One worn durability piece: its stable slot id, display name and wear. */
	public static final class Piece {
		public final String slot;
		public final String name;
		public final int left, max;
		public Piece(String slot, String name, int left, int max) {
			this.slot = slot;
			this.name = name == null ? "" : name;
			this.left = left;
			this.max = max;
		}
		/** Remaining wear, 0–100. */
		double percent() { return left * 100.0 / max; }
		/** The re-arm identity: slot plus the piece tuple (no remaining counts). */
		String key() { return slot + "|" + max + "|" + name; }
	}

	/** A fired warning: the piece that crossed its threshold (critical = the last few uses). */
	public static final class Warning {
		public final Piece piece;
		public final boolean critical;
		Warning(Piece piece, boolean critical) { this.piece = piece; this.critical = critical; }
		/** The whole-percent wear shown in the message (never negative). */
		public int percent() { return (int) Math.max(0, Math.floor(piece.percent())); }
	}

	private final Map<String, Integer> stages = new LinkedHashMap<>();

	/**
	 * Diff the worn pieces against the last update: pieces that crossed into a higher alert
	 * stage (toward 0%) come back as warnings exactly once, pieces that repaired cleanly
	 * forget their stage. Stage {@code 0} = healthy, 1 = warned below {@code thresholdPercent},
	 * 2 = critical. Items without durability (max ≤ 0) are ignored.
	 */
	public List<Warning> update(List<Piece> pieces, double thresholdPercent) {
		List<Warning> out = new ArrayList<>();
		Map<String, Boolean> seen = new HashMap<>();
		for (Piece p : pieces) {
			// Also guards the division by max in percent().
			if (p == null || p.max <= 0) continue;
			String key = p.key();
			// A piece repeated in the list counts once.
			if (seen.put(key, Boolean.TRUE) != null) continue;
			double percent = p.percent();
			// Pieces with 20 or fewer uses in total skip the fixed critical floor.
			int stage = (p.left <= CRITICAL_LEFT && p.max > 20) ? 2 : (percent <= thresholdPercent ? 1 : 0);
			Integer had = stages.get(key);
			int previous = had == null ? 0 : had;
			// Only upward moves warn, so 1 to 2 fires again as critical. A lower, uncleared stage
			// leaves the stored stage as it is. With threshold 10 a piece must exceed 15% to be
			// forgotten, so a dip between 10% and 15% cannot re-warn.
			if (stage > previous) {
				// Re-insert so the map keeps least-recently-warned first for the bounded trim.
				stages.remove(key);
				stages.put(key, stage);
				out.add(new Warning(p, stage == 2));
			} else if (stage == 0 && previous > 0 && percent > thresholdPercent + REARM_MARGIN) {
				// Repaired cleanly (a real repair, not a swap blip): re-arm the piece.
				stages.remove(key);
			}
		}
		// Bound the bookkeeping: drop the oldest-inserted pieces beyond the cap.
		while (stages.size() > MAX_REMEMBERED) {
			// LinkedHashMap iterates in insertion order, so the first key is the least-recently
			// warned.
			Iterator<String> it = stages.keySet().iterator();
			it.next();
			it.remove();
		}
		// Most-worn first.
		out.sort((a, b) -> Integer.compare(a.piece.left, b.piece.left));
		return out;
	}

	/** Forget every piece — a respawn restores all uses, so all pieces may warn again. */
	public void reset() {
		stages.clear();
	}
}
