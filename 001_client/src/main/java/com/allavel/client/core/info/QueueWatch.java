package com.allavel.client.core.info;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure login-queue tracking for the queue mode: detects "you
 * were queued at position N" in the system chat and "you were let in" (a world change
 * or a let-in message), with the position kept current from progress messages. The values are
 * client-only display numbers from the server text. The {@code
 * client.info} layer feeds chat lines and world changes and reacts to a {@link Event#LET_IN}.
 *
 * <p>Deliberately narrow: an "in queue" notice has to name the QUEUE itself (a position-style
 * phrase or the queue's own name), so ordinary chat containing the word "queue" does not light up the
 * tile.
 */
public final class QueueWatch {
	/** Queue-entered shapes: "you were added to the queue", "position 2 in queue", "in the 2b2t queue", "queued", "#5 in queue". */
	private static final Pattern QUEUED = Pattern.compile(
			"\\b(position|place|spot)\\b.{0,24}\\bqueue\\b"
			+ "|\\bqueue\\b.{0,12}\\b(position|place|spot)\\b"
			+ "|\\b(in|joined|added to|entered|placed in|waiting in) (the |a )?(\\w+ )?queue\\b"
			+ "|\\bqueued\\b"
			+ "|#\\d+ in (the )?queue");
	/** A position number: "#5", "position 5", "5 / 12". */
	private static final Pattern NUMBER = Pattern.compile("#?\\s*(\\d{1,6})(?:\\s*/\\s*\\d+)?");
	/** Let-in shapes: connecting/transfer messages, "left the queue", "it's your turn". */
	private static final Pattern LET_IN = Pattern.compile("\\b(connecting to|sending you to|you are being sent|you have been (sent|moved|connected|transferred)|you are now (playing|connected|in)|joining (the )?server|connected to the server|finished queu|left the queue|it's your turn|your turn to join)");

	/** A state-changing event for the alert layer. */
	public enum Event { NONE, QUEUED, LET_IN }

	private boolean queued;
	private int position = -1;

	/** Feed one system-chat line (lowercased here). Returns the state-changing event, if any. */
	public Event onChat(String text) {
		if (text == null || text.isEmpty()) return Event.NONE;
		// Locale.ROOT so the lowercase patterns match regardless of the default locale's case
		// rules.
		String t = text.toLowerCase(Locale.ROOT);
		// QUEUED is tested first, so a line matching both patterns counts as queue progress, not a
		// let-in.
		if (QUEUED.matcher(t).find()) {
			boolean first = !queued;
			queued = true;
			int p = position(t);
			// A line without a number keeps the last known position.
			if (p >= 0) position = p;
			return first ? Event.QUEUED : Event.NONE; // repeated progress lines are not news
		}
		// Let-in text is ignored unless queued, so ordinary connect messages cause no event.
		if (queued && LET_IN.matcher(t).find()) return letIn();
		return Event.NONE;
	}

	/** Feed a world change: landing in a level ends the queue. */
	public Event onWorldChange() {
		return queued ? letIn() : Event.NONE;
	}

	/** Forget everything — a new server (or leaving for the menu) starts outside the queue. */
	public void reset() {
		queued = false;
		position = -1;
	}

	public boolean queued() { return queued; }
	/** The last announced queue position, or -1 when unknown / outside the queue. */
	public int position() { return position; }

	private Event letIn() {
		reset();
		return Event.LET_IN;
	}

	/** The queue position a line announces, searching from "position", '#' or "queue"; -1 when none is named. */
	static int position(String lower) {
		// Anchor priority is "position", then '#', then "queue", and the number is taken at or
		// after it. Example: "queue 3, position 12" yields 12, and "5 / 12" yields 5. At most 6
		// digits, so the value fits an int.
		int anchor = lower.indexOf("position");
		if (anchor < 0) anchor = lower.indexOf('#');
		if (anchor < 0) anchor = lower.indexOf("queue");
		if (anchor < 0) return -1;
		Matcher m = NUMBER.matcher(lower);
		if (m.find(anchor)) {
			try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException ignored) { }
		}
		return -1;
	}
}
