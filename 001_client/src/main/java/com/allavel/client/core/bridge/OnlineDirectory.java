package com.allavel.client.core.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure model of the account friends, invitations and messages. Everything is clamped (names, counts,
 * text) before it is stored, because it originates from the network.
 */
public final class OnlineDirectory {

    /** A friend's play state as reported, with the game and hosting details when present. */
    public static final class Friend {
        public final String id;
        public final String name;
        /** Reported status; "offline" when missing. */
        public final String status;
        /** Game display name when reported, otherwise null. */
        public final String game;
        /** Reported instance id, otherwise null. */
        public final String instance;
        /** Whether the friend is reported as hosting. */
        public final boolean hosting;
        /**
         * Never negative: a negative report becomes 0, and a missing, non-primitive or non-numeric
         * value also gives 0.
         */
        public final int unread;

        public Friend(String id, String name, String status, String game) {
            // Builds a friend with no instance, not hosting and no unread messages.
            this(id, name, status, game, null, false, 0);
        }
        public Friend(String id, String name, String status, String game,
                String instance, boolean hosting, int unread) {
            this.id = id; this.name = name; this.status = status; this.game = game;
            this.instance = instance; this.hosting = hosting; this.unread = unread;
        }
        /**
         * Any status other than exactly "offline" counts as online, including unknown values.
         */
        public boolean online() { return !"offline".equals(status); }
    }

    public static final class Invite {
        public final String id;
        public final String from;
        public final String world;
        public final String game;
        public final boolean compatible;
        public final List<String> mods;
        /**
         * The reported count is taken as is; the length of mods is used only when the count is
         * absent or not a number.
         */
        public final int modCount;

        public Invite(String id, String from, String world, String game, boolean compatible, List<String> mods, int modCount) {
            this.id = id; this.from = from; this.world = world; this.game = game;
            this.compatible = compatible; this.mods = mods; this.modCount = modCount;
        }
    }

    /** Maximum recent messages kept per conversation. */
    public static final int MAX_MESSAGES = 50;
    /**
     * Maximum message text length; a longer text is cut to MAX_TEXT - 1 characters plus an
     * ellipsis.
     */
    public static final int MAX_TEXT = 500;

    /** A remembered message: the peer's, or `mine` (authored by this account). */
    public static final class Message {
        public final String id;
        public final boolean mine;
        /** Message kind; "text" when missing. */
        public final String kind;
        public final String text;

        public Message(String id, boolean mine, String kind, String text) {
            this.id = id; this.mine = mine; this.kind = kind; this.text = text;
        }
    }

    /** Bounds that protect the client from a malformed coordinator reply. */
    public static final int MAX_NAME = 64;

    /**
     * Both lists are always unmodifiable and are swapped out whole on each report, never changed
     * in place, so callers can keep a returned list.
     */
    private List<Friend> friends = Collections.emptyList();
    private List<Invite> invites = Collections.emptyList();
    private final Map<String, List<Message>> messages = new HashMap<>();
    private final List<String> invited = new ArrayList<>();
    private String context;

    public List<Friend> friends() { return friends; }
    public List<Invite> invites() { return invites; }
    /** Whether a given friend was just sent an invitation (session-only). */
    public boolean invited(String friendId) { return invited.contains(friendId); }

    /** Remember that an invitation was sent, so the screen can show a confirmation. */
    public void markInvited(String friendId) {
        // Only current friends are remembered, each id at most once.
        if (friendId != null && friend(friendId) != null && !invited.contains(friendId)) invited.add(friendId);
    }

    /** Forget the "invited" confirmations. */
    public void clearInvited() { invited.clear(); }

    /** The friend with that id, or null. */
    public Friend friend(String id) {
        if (id == null) return null;
        for (Friend f : friends) if (f.id.equals(id)) return f;
        return null;
    }

    /** The invitation with that id, or null. */
    public Invite invite(String id) {
        if (id == null) return null;
        for (Invite i : invites) if (i.id.equals(id)) return i;
        return null;
    }

    /**
     * Bind the store to a context key and wipe on change, so a different context never inherits the
     * previous one's remembered messages. True when the key changed and the store was cleared.
     */
    public boolean context(String key) {
        // A null key matches only a null context, so the first non-null key always clears the
        // store.
        boolean same = key == null ? context == null : key.equals(context);
        if (same) return false;
        context = key;
        // The context key stays set; only friends, invitations, confirmations and messages are
        // dropped.
        clear();
        return true;
    }

    /** Forget friends, invitations and messages. */
    public void clear() {
        friends = Collections.emptyList();
        invites = Collections.emptyList();
        invited.clear();
        messages.clear();
    }

    /** Recent messages with one friend, in stored order. Empty for an unknown friend. */
    public List<Message> messages(String friendId) {
        // Checked against the current friends list, so history can never be read for an id that is
        // no longer a friend.
        if (friend(friendId) == null) return Collections.emptyList();
        List<Message> list = messages.get(friendId);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    /** Store a wholesale `messages` report for one friend (dropped when the friend is unknown). */
    public void replaceMessages(JsonObject report) {
        String friendId = str(report, "friend", null);
        if (friend(friendId) == null) return;
        List<Message> list = new ArrayList<>();
        JsonElement arr = report.get("messages");
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                Message m = parseMessage(e.getAsJsonObject());
                if (m != null) list.add(m);
            }
        }
        while (list.size() > MAX_MESSAGES) list.remove(0);
        // The stored list replaces any earlier history for this friend, even when the report has
        // no messages.
        messages.put(friendId, list);
    }

    /**
     * Append a live peer message; returns the stored message, or null when it was ignored (own echo,
     * unknown friend, duplicate, or malformed).
     */
    public Message addIncoming(JsonObject event) {
        String friendId = str(event, "friend", null);
        if (friend(friendId) == null) return null;
        Message m = parseMessage(event);
        if (m == null || m.mine) return null; // never render this account's own echo
        List<Message> list = messages.get(friendId);
        if (list == null) messages.put(friendId, list = new ArrayList<>());
        // Ids are compared only within this friend's conversation.
        for (Message x : list) if (x.id.equals(m.id)) return null; // de-duplicate by id
        list.add(m);
        while (list.size() > MAX_MESSAGES) list.remove(0);
        // After the oldest entries are dropped, the list holds at most MAX_MESSAGES messages.
        return m;
    }

    private static Message parseMessage(JsonObject o) {
        String id = str(o, "id", null);
        // An empty id is rejected because de-duplication keys on the id.
        if (id == null || id.isEmpty()) return null;
        // A missing or non-primitive value means the peer's message; Gson reads a string primitive
        // as true only for "true".
        JsonElement mine = o.get("mine");
        return new Message(id,
                mine != null && mine.isJsonPrimitive() && mine.getAsBoolean(),
                str(o, "kind", "text"),
                SafeText.clean(str(o, "text", ""), MAX_TEXT));
    }

    /** Replace the friends list from a report. */
    public void replaceFriends(JsonObject report) {
        List<Friend> list = new ArrayList<>();
        JsonElement arr = report.get("friends");
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject f = e.getAsJsonObject();
                String id = str(f, "id", null);
                if (id == null || id.isEmpty()) continue;
                String instance = str(f, "instance", null);
                JsonElement hosting = f.get("hosting");
                JsonElement unread = f.get("unread");
                list.add(new Friend(id,
                        SafeText.clean(str(f, "name", "?"), MAX_NAME),
                        str(f, "status", "offline"),
                        str(f, "game", null),
                        instance == null ? null : SafeText.clean(instance, MAX_NAME),
                        hosting != null && hosting.isJsonPrimitive() && hosting.getAsBoolean(),
                        Math.max(0, intOr(unread, 0))));
            }
        }
        // Assign the new list first: the pruning below calls friend(), which reads this field.
        friends = Collections.unmodifiableList(list);
        // A conversation is meaningless with a non-friend: drop its history with the removed ones.
        messages.keySet().removeIf(fid -> friend(fid) == null);
        // Keep only the confirmations whose friend still exists in the refreshed list.
        List<String> keep = new ArrayList<>();
        for (String id : invited) if (friend(id) != null) keep.add(id);
        invited.clear();
        invited.addAll(keep);
    }

    /** Replace the pending invitations from an `invites` report. */
    public void replaceInvites(JsonObject report) {
        List<Invite> list = new ArrayList<>();
        JsonElement arr = report.get("invites");
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                Invite i = parseInvite(e.getAsJsonObject());
                // parseInvite turns a missing id into "", so this drops invitations without an id.
                if (!i.id.isEmpty()) list.add(i);
            }
        }
        invites = Collections.unmodifiableList(list);
    }

    /** Remove one invitation. */
    public void removeInvite(String id) {
        List<Invite> rest = new ArrayList<>();
        // An unknown or null id matches nothing, and the list is rebuilt with the same contents.
        for (Invite i : invites) if (!i.id.equals(id)) rest.add(i);
        invites = Collections.unmodifiableList(rest);
    }

    /** Parse a single invitation. */
    public static Invite parseInvite(JsonObject i) {
        List<String> mods = new ArrayList<>();
        JsonElement m = i.get("mods");
        if (m != null && m.isJsonArray()) {
            for (JsonElement e : m.getAsJsonArray()) {
                if (!e.isJsonPrimitive()) continue;
                mods.add(SafeText.clean(e.getAsString(), MAX_NAME));
            }
        }
        JsonElement count = i.get("modCount");
        JsonElement compatible = i.get("compatible");
        String world = str(i, "world", null);
        // world stays null when absent, but a missing game becomes "" and a missing sender becomes
        // "?".
        return new Invite(str(i, "id", ""),
                SafeText.clean(str(i, "from", "?"), MAX_NAME),
                world == null ? null : SafeText.clean(world, MAX_NAME),
                SafeText.clean(str(i, "game", ""), MAX_NAME),
                compatible != null && compatible.isJsonPrimitive() && compatible.getAsBoolean(),
                Collections.unmodifiableList(mods),
                intOr(count, mods.size()));
    }

    /** The element's int value, or the fallback when it is missing, non-primitive or not a number. */
    private static int intOr(JsonElement e, int fallback) {
        if (e == null || !e.isJsonPrimitive()) return fallback;
        try {
            return e.getAsInt();
        } catch (NumberFormatException x) {
            return fallback;
        }
    }

    /**
     * A missing key, JSON null, an object or an array all yield the fallback; a number or boolean
     * is returned as its text.
     */
    static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }
}
