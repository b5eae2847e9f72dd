package com.allavel.client.core.info;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * The data behind the death screen: the captured death location plus a
 * 3-second rolling buffer of system chat so the killing message can be shown verbatim. Pure
 * logic — the parts that read Minecraft types (packets, the entity) live in the
 * {@code client.info} layer; this keeps the selection rules unit-testable and dependency-free.
 */
public final class DeathRecap {
	/** Where the player died, rounded to the block (what the death screen shows). */
	public final int x, y, z;
	/** The level key, e.g. {@code minecraft:overworld}. */
	public final String dimension;
	/** When the player died. */
	public final long at;
	/** How long the player had been alive, milliseconds. */
	public final long aliveMs;

	public DeathRecap(double x, double y, double z, String dimension, long at, long aliveMs) {
		// Floor, not a cast, so negatives round toward the block: -0.5 becomes -1, where a cast
		// would give 0.
		this.x = (int) Math.floor(x);
		this.y = (int) Math.floor(y);
		this.z = (int) Math.floor(z);
		this.dimension = dimension;
		this.at = at;
		this.aliveMs = aliveMs;
	}

	/** {@code X … Y … Z …} — the coordinates as shown to the player. */
	public String coordinates() {
		return "X " + x + "  Y " + y + "  Z " + z;
	}

	/**
	 * Holds the most recent system-chat lines with the time they arrived, and picks out the one
	 * that most likely names the death: received within {@link #WINDOW_MS} of the client
	 * detecting the death, mentioning the player's name.
	 */
	public static final class ChatLines {
		/** The buffer's horizon: only lines this fresh are candidates for a death message. */
		public static final long WINDOW_MS = 3000;
		private static final int KEEP = 12;
		private final ArrayDeque<String> lines = new ArrayDeque<>();
		private final ArrayDeque<Long> times = new ArrayDeque<>();

		/** Remember a system-chat line received at {@code now} (same clock as {@link #deathMessage}). */
		public synchronized void add(String text, long now) {
			// Blank lines are dropped here and never take one of the KEEP slots.
			if (text == null || text.trim().isEmpty()) return;
			lines.addLast(text.trim());
			times.addLast(now);
			// lines and times are parallel deques, so every add or remove must touch both.
			while (lines.size() > KEEP) {
				lines.removeFirst();
				times.removeFirst();
			}
		}

		/**
		 * The killing message, if the buffer holds one: the NEWEST line within
		 * {@link #WINDOW_MS} of {@code now} that mentions {@code player} and does not look like
		 * player chat — death messages and "you were slain by…"-style announcements name the
		 * victim; chat lines lead with the sender's name.
		 */
		public synchronized String deathMessage(String player, long now) {
			// An empty name would match at every index in namesPlayer.
			if (player == null || player.isEmpty()) return null;
			Iterator<String> l = lines.descendingIterator();
			Iterator<Long> t = times.descendingIterator();
			while (l.hasNext()) {
				String line = l.next();
				// Advances in step with l; the deques are always the same length.
				long at = t.next();
				// Uses abs, so a line stamped slightly after now still counts. It uses continue
				// rather than stopping, so the whole buffer is scanned.
				if (Math.abs(now - at) > WINDOW_MS) continue;
				if (line.startsWith("<")) continue; // player chat, never a death message
				if (namesPlayer(line, player)) return line;
			}
			return null;
		}

		/** Whether {@code line} mentions {@code player} as a whole word, not as a chat sender. */
		static boolean namesPlayer(String line, String player) {
			int from = 0;
			while (true) {
				int i = line.indexOf(player, from);
				if (i < 0) return false;
				int end = i + player.length();
				// Whole-word check: "Bob" inside "Bobby" fails endOk.
				boolean startOk = i == 0 || !nameChar(line.charAt(i - 1));
				boolean endOk = end == line.length() || !nameChar(line.charAt(end));
				// A name right after '<' is the sender of a chat line, not a death victim.
				boolean chat = i > 0 && line.charAt(i - 1) == '<';
				if (startOk && endOk && !chat) return true;
				// Step one char, not past the match, so a later whole-word hit is still found
				// after a partial one.
				from = i + 1;
			}
		}

		private static boolean nameChar(char c) {
			return Character.isLetterOrDigit(c) || c == '_';
		}
	}
}
