package com.allavel.client.core.info;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The PURE reconnection policy of the server window: a small state machine
 * with injected numbers and an injected clock, so every transition is unit-testable with no
 * Minecraft types — values in, {@link State} out. Everything here answers "should we
 * connect again, and in how long"; nothing here ever disconnects a player — this only acts on
 * the disconnect screen Minecraft already shows.
 */
public final class Reconnector {
	/** Mode: reconnect only after failures we can plausibly recover from. */
	public static final String MODE_DROPPED = "dropped";
	/** Mode: reconnect after any disconnect not on the never-list. */
	public static final String MODE_ANY = "any";

	/** How long a connection must stay up for the campaign to count as recovered — earlier disconnects are failures, not drops. */
	public static final long STABLE_MS = 30_000;
	/** The backoff ceiling: the delay doubles per attempt but never exceeds this. */
	public static final long MAX_DELAY_MS = 120_000;

	/** Minecraft translation keys of disconnects where coming back may help. */
	static final Set<String> DROPPED_KEYS = new HashSet<>(Arrays.asList(
			"disconnect.timeout",
			"disconnect.genericReason",
			"disconnect.endOfStream",
			"disconnect.closed",
			"disconnect.overflow",
			"multiplayer.disconnect.server_shutdown",
			"multiplayer.disconnect.authservers_down",
			"disconnect.loginFailedInfo.serversUnavailable",
			"connect.failed.transfer"));

	/** Minecraft translation keys the client must NEVER reconnect behind. */
	static final Set<String> NEVER_KEYS = new HashSet<>(Arrays.asList(
			"multiplayer.disconnect.banned",
			"multiplayer.disconnect.banned.reason",
			"multiplayer.disconnect.banned.expiration",
			"multiplayer.disconnect.banned_ip.reason",
			"multiplayer.disconnect.banned_ip.expiration",
			"multiplayer.disconnect.duplicate_login",
			"multiplayer.disconnect.not_whitelisted",
			"multiplayer.disconnect.outdated_client",
			"multiplayer.disconnect.outdated_server",
			"multiplayer.disconnect.incompatible",
			"multiplayer.disconnect.unverified_username",
			"multiplayer.disconnect.name_taken",
			"disconnect.loginFailedInfo.invalidSession",
			"disconnect.loginFailedInfo.insufficientPrivileges",
			"disconnect.loginFailedInfo.userBanned",
			"multiplayer.disconnect.expired_public_key",
			"multiplayer.disconnect.missing_public_key",
			"multiplayer.disconnect.invalid_public_key_signature",
			"multiplayer.disconnect.transfers_disabled"));

	/** The campaign state, as the window renders it. */
	public enum State { IDLE, WAITING, NOT_ELIGIBLE, GAVE_UP, CANCELLED }

	private String address; // the campaign's address key
	private long connectedSince = -1;
	private int attempts;
	private Object screen; // the disconnect screen this instance answers — one decision per screen
	private State state = State.IDLE;
	private long dueAt;

	/**
	 * Whether a disconnect should trigger an automatic reconnect, by its keys:
	 * a never-key always vetoes; mode {@link #MODE_ANY} otherwise reconnects on anything;
	 * mode {@link #MODE_DROPPED} (and the unknown-mode fallback) requires a dropped-key.
	 */
	public static boolean shouldReconnect(Collection<String> keys, String mode) {
		// Never-keys are checked before the mode, so MODE_ANY cannot override a ban.
		for (String k : keys) if (NEVER_KEYS.contains(k)) return false;
		// Any mode other than MODE_ANY falls through to the dropped-key rule.
		if (MODE_ANY.equals(mode)) return true;
		for (String k : keys) if (DROPPED_KEYS.contains(k)) return true;
		return false;
	}

	/**
	 * The backoff delay for a 1-based attempt: {@code baseMs * 2^(attempt-1)}, at least the
	 * base, at most {@link #MAX_DELAY_MS}. Monotonic and exact integer math — identical
	 * campaigns wait identical times.
	 */
	public static long delayMs(long baseMs, int attempt) {
		// Shift capped at 10 to stay below the 64-bit shift range and keep the value small.
		// Attempt 0 or less shifts by 0. Example with base 5000: 5000, 10000, 20000, 40000, 80000,
		// then 160000, capped to 120000.
		long d = baseMs << Math.max(0, Math.min(attempt - 1, 10));
		return Math.min(MAX_DELAY_MS, Math.max(baseMs, d));
	}

	/**
	 * Join events: {@code address} is the key of the joined server. A DIFFERENT address
	 * restarts the campaign; the same address keeps it — only
	 * SURVIVING {@link #STABLE_MS} earns the budget back (connect-and-drop loops must walk down
	 * to giving up). Any join dismisses the countdown: we are back in a world.
	 */
	public void connected(String address, long now) {
		if (address == null) return;
		// A new address starts a fresh campaign with a full budget.
		if (!address.equals(this.address)) {
			this.address = address;
			this.attempts = 0;
			this.connectedSince = now;
		} else if (connectedSince < 0) {
			connectedSince = now; // resumed without an observed join — count stability from here
		}
		if (now - connectedSince >= STABLE_MS) {
			attempts = 0;
		}
		screen = null;
		state = State.IDLE;
	}

	/** Deliberate leave: ends the campaign. */
	public void leftOnPurpose() {
		address = null;
		connectedSince = -1;
		attempts = 0;
		screen = null;
		state = State.IDLE;
	}

	/**
	 * Open a disconnect screen at {@code now} and decide the campaign step — once per screen
	 * instance (each disconnect opens a fresh one). Eligibility runs cheapest-first: feature
	 * toggle, key set against the mode, attempt budget; the delay is only computed once
	 * an attempt will actually happen, with the next attempt's index. {@code enabled} is the
	 * auto-reconnect toggle of THIS server.
	 */
	public State disconnected(Object screen, Collection<String> keys, String mode,
			boolean enabled, int maxAttempts, long baseDelayMs, long now) {
		// Compared by identity: the same screen object returns the cached decision. A new screen
		// instance decides again.
		if (screen == this.screen) return state; // same screen on every tick — decide once
		this.screen = screen;
		// Forces the next join to restart the stability clock.
		connectedSince = -1; // no occupancy in progress while the screen is up
		if (address == null || !enabled) {
			state = State.IDLE; // never in a campaign / feature turned off
		} else if (!shouldReconnect(keys, mode)) {
			state = State.NOT_ELIGIBLE; // a ban or auth failure — no automatic retry
		} else if (attempts >= maxAttempts) {
			state = State.GAVE_UP;
		} else {
			state = State.WAITING;
			// attempts + 1 is the 1-based index of the attempt about to run. attempts only grows
			// in due().
			dueAt = now + delayMs(baseDelayMs, attempts + 1);
		}
		return state;
	}

	/** The countdown check, called each window tick: true exactly once when the attempt is due. */
	public boolean due(long now) {
		if (state == State.WAITING && now >= dueAt) {
			// Counted when the attempt fires, not when scheduled, so a cancelled countdown spends
			// nothing.
			attempts++;
			state = State.IDLE; // back to plain disconnect-screen watching until the next screen answers
			return true;
		}
		return false;
	}

	/** Reconnect-now: begins an attempt from ANY reconnect-eligible state, due immediately. */
	public void now(long now) {
		// A manual request skips eligibility and the budget, even from GAVE_UP or NOT_ELIGIBLE.
		// IDLE is excluded.
		if (state == State.WAITING || state == State.CANCELLED
				|| state == State.GAVE_UP || state == State.NOT_ELIGIBLE) {
			if (address == null) return;
			state = State.WAITING;
			dueAt = now; // the attempt is counted when due() fires
		}
	}

	/** Cancel: the campaign goes quiet. */
	public void cancel() {
		// Only a pending countdown can be cancelled; other states are left as they are.
		if (state == State.WAITING) state = State.CANCELLED;
	}

	/** The current state. */
	public State state() { return state; }
	/** The campaign's address key (null between campaigns). */
	public String address() { return address; }
	/** The attempts spent in the current stretch. */
	public int attempts() { return attempts; }

	/** Seconds left to the pending attempt, for the countdown — 0 unless waiting. */
	public int secondsLeft(long now) {
		// Rounds up so a pending attempt never shows 0: 1 ms left shows 1, 1001 ms shows 2.
		return state == State.WAITING ? (int) Math.max(0, (dueAt - now + 999) / 1000) : 0;
	}
}
