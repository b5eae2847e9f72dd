package com.allavel.client.online;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.bridge.BridgeClient;
import com.allavel.client.core.bridge.BridgeConfig;
import com.allavel.client.core.bridge.OnlineDirectory;
import com.allavel.client.core.bridge.SafeText;
import com.allavel.client.core.bridge.SharedWaypoints;
import com.allavel.client.core.util.DaemonThreads;
import com.allavel.client.core.waypoint.Waypoint;
import com.allavel.client.feature.WaypointManager;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.LocalWorld;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The opt-in half of the mod: everything that talks to the Allavel Launcher's localhost bridge.
 *
 * <p>This only asks the launcher to do things and reflects back what it says. Bridge callbacks
 * are funnelled through {@link #QUEUE} and drained by {@link #tick} on the game thread.
 */
public final class Online {

    /** Shared with the bridge client, which hands its callbacks over through it. */
    private static final ConcurrentLinkedQueue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();

    private static BridgeClient client;
    private static BridgeClient.State state = BridgeClient.State.STOPPED;

    /** Which online features the launcher currently grants to this instance (in-memory). */
    private static boolean openWorldOn;
    private static boolean overlayOn;
    private static boolean backupsOn;
    private static boolean friendsOn;
    private static boolean waypointsOn;
    private static boolean safetyOn;
    /** Shared-waypoint fetch cadence: a bridge round trip every minute, not every tick. */
    private static int waypointCheckIn;
    private static boolean waypointCheckRunning;
    /**
     * At 20 ticks a second, 1200 ticks is one minute.
     */
    private static final int WAYPOINT_CHECK_TICKS = 1200;
    private static boolean launcherStreamer;

    private static String hostingState = "stopped";
    private static String hostingAddress;
    /** Last human-readable message for opening this world to friends (cleared on each new attempt). */
    private static String hostingMessage;
    /** Folder of the world we asked the launcher to open - to auto-close when the player leaves it. */
    private static String hostedFolder;
    private static boolean opening;

    private static final OnlineDirectory DIR = new OnlineDirectory();
    private static String friendsError;
    /** Bumps whenever the connection/world context changes; refresh callbacks carry the value they
     *  were fired under, and one that no longer matches is ignored. */
    private static int epoch;
    /** The bridge connection's generation, part of the directory context. */
    private static int session;

    private static boolean backupRunning;
    private static float backupProgress;
    private static String backupResult;
    private static boolean backupOk;

    /** The friend whose chat is open. */
    private static String chatFriend;
    private static boolean sending;
    /** Longest chat message sent to the bridge. */
    public static final int MAX_MESSAGE = 256;

    private Online() {}

    // -- lifecycle ------------------------------------------------------------

    /** Called once at client init: connect to the bridge if this session was launched by it. */
    public static void init() {
        BridgeConfig config = BridgeConfig.fromEnvironment();
        if (config == null) {
            // A player launching the jar directly, or the launcher with every beta feature off:
            // they are a normal player, not a broken install.
            AllavelClient.LOGGER.info(
                    "Allavel online features: no launcher bridge (start the game from the "
                            + "Allavel Launcher with a beta feature on)");
            return;
        }
        // Without a LocalWorld the client is never created, so code past the null-client checks
        // can assume localWorld() is non-null.
        if (AllavelClient.platform().localWorld() == null) {
            AllavelClient.LOGGER.info("Allavel online features are not available on this Minecraft version");
            return;
        }
        // The bridge client hands every callback to QUEUE instead of running it, so replies and
        // events take effect in tick on the game thread, in arrival order.
        client = new BridgeClient(config.port, config.token, new Listener(), QUEUE::add);
        client.start();
        AllavelClient.LOGGER.info(
                "Allavel online features: connecting to the launcher bridge on 127.0.0.1:{}",
                config.port);
    }

    public static void stop() {
        if (client != null) client.stop();
    }

    public static boolean hasBridge() {
        return client != null;
    }

    public static boolean connected() {
        return state == BridgeClient.State.READY;
    }

    public static BridgeClient.State state() {
        return state;
    }

    // -- features -------------------------------------------------------------

    public static boolean openWorldEnabled() {
        // Each feature needs three things at once: a READY bridge, the launcher's grant and the
        // local module toggle.
        return connected() && openWorldOn && AllavelClient.modules().openWorld.enabled();
    }

    public static boolean overlayEnabled() {
        // The overlay needs both the overlay and the friends grant, and the waypoint and safety
        // features build on it.
        return connected() && overlayOn && friendsOn && AllavelClient.modules().overlay.enabled();
    }

    public static boolean waypointSharingEnabled() {
        return overlayEnabled() && waypointsOn && AllavelClient.modules().waypoints.enabled();
    }

    public static boolean safetyEnabled() {
        return overlayEnabled() && safetyOn;
    }

    public static boolean launcherStreamer() {
        return launcherStreamer;
    }

    public static boolean backupsEnabled() {
        return connected() && backupsOn && AllavelClient.modules().worldBackup.enabled();
    }

    /** Why a launcher-granted feature is unavailable, if it is: bridge gone, bridge refused, bridge
     *  still connecting, or the grant is off. Null means the feature works. */
    public static String launcherProblem(String feature) {
        if (client == null) return T.tr("enzonicclient.online.no_launcher");
        if (state == BridgeClient.State.REJECTED)
            return T.tr("enzonicclient.online.rejected");
        if (!connected()) return T.tr("enzonicclient.online.connecting");
        // Any feature name other than "open" or "backup" is judged by the overlay and friends
        // grants. The name also forms the translation key suffix.
        boolean on = "open".equals(feature) ? openWorldOn
                : "backup".equals(feature) ? backupsOn : overlayOn && friendsOn;
        return on ? null : T.tr("enzonicclient.online.feature_off." + feature);
    }

    // -- open world to friends ------------------------------------------------

    public static String hostingState() {
        return hostingState;
    }

    public static String hostingAddress() {
        return hostingAddress;
    }

    public static String hostingMessage() {
        return hostingMessage;
    }

    public static boolean opening() {
        return opening;
    }

    public static boolean hosting() {
        // Every state other than "stopped" counts as hosting, including states still in progress.
        return !"stopped".equals(hostingState);
    }

    // -- friends and invites --------------------------------------------------

    public static List<OnlineDirectory.Friend> friends() {
        return DIR.friends();
    }

    public static List<OnlineDirectory.Invite> invites() {
        return DIR.invites();
    }

    public static boolean invited(OnlineDirectory.Friend friend) {
        return DIR.invited(friend.id);
    }

    /** The last friends or chat error, if any. */
    public static String friendsError() {
        return friendsError;
    }

    // -- in-game backup -------------------------------------------------------

    public static boolean backupRunning() {
        return backupRunning;
    }

    public static float backupProgress() {
        return backupProgress;
    }

    /** Outcome of the last in-game backup, for the panel. */
    public static String backupResult() {
        return backupResult;
    }

    public static boolean backupOk() {
        return backupOk;
    }

    // -- ticking and bridge work ----------------------------------------------

    public static void tick(Game game) {
        Runnable r;
        // A throwing callback is logged and the drain goes on, so one bad reply can neither stall
        // the queue nor escape into the game tick. Errors other than RuntimeException still
        // propagate.
        while ((r = QUEUE.poll()) != null) {
            try {
                r.run();
            } catch (RuntimeException e) {
                AllavelClient.LOGGER.error("Allavel online callback failed", e);
            }
        }
        if (client == null) return; // no bridge: the hot paths stop here
        // The context is the connection generation plus the world; when it changes the epoch
        // bumps, so callbacks fired under the old one are ignored.
        if (DIR.context(connected() ? session + "|" + game.worldKey() : null)) {
            epoch++;
            // At 20 ticks a second this brings the next check to about two seconds instead of up
            // to a minute.
            waypointCheckIn = 40; // a world change is worth an early look for shared waypoints
            if (overlayEnabled()) refreshFriends();
        }
        // waypointCheckIn starts at 0, so the first tick with a bridge already runs a check.
        if (--waypointCheckIn <= 0) {
            waypointCheckIn = WAYPOINT_CHECK_TICKS;
            checkSharedWaypoints(game);
        }
        // Reaching here means init saw a LocalWorld, so lw is non-null.
        if (hostedFolder == null) return;
        LocalWorld lw = AllavelClient.platform().localWorld();
        // Outside singleplayer the folder is null, which never equals hostedFolder, so leaving for
        // a server also closes the tunnel.
        String folder = game.singleplayer() ? lw.folder() : null;
        if (!hostedFolder.equals(folder)) {
            AllavelClient.LOGGER.info("Left the world that was open to friends; closing the tunnel");
            hostedFolder = null;
            // hostedFolder is cleared first so the next tick does not send a second close. A
            // failed close is not reported.
            request("close_world", null, 10_000L, (reply, error, message) -> {});
        }
    }

    /** Relay to the bridge with one uniform failure shape for "the bridge is gone". */
    private static void request(String op, JsonObject args, long timeout, BridgeClient.Callback callback) {
        // With no client the callback runs at once on the calling thread, not through QUEUE. The
        // epoch captured by the caller is still current then, so the failure is applied.
        if (client == null) {
            callback.done(null, "offline", T.tr("enzonicclient.online.no_launcher"));
            return;
        }
        client.request(op, args, timeout, callback);
    }

    /** A translated error when one exists for the error code, the bridge's own message otherwise. */
    private static String errorText(String error, String message) {
        String key = "enzonicclient.online.error." + error;
        String tr = T.tr(key);
        // This relies on T.tr returning the key unchanged when it has no translation. Fallback
        // order: translation, then a non-empty bridge message, then the raw error code.
        if (!tr.equals(key)) return tr;
        return message != null && !message.isEmpty() ? message : error;
    }

    public static void openToFriends(int gameMode, boolean cheats) {
        if (!openWorldEnabled() || opening || hosting()) return;
        LocalWorld lw = AllavelClient.platform().localWorld();
        String folder = lw.folder();
        if (folder == null) {
            Toast.show(T.tr("enzonicclient.online.need_singleplayer"));
            return;
        }
        // An already published LAN world keeps its port. A port of 0 or below from either call
        // means publishing failed.
        int port = lw.published() ? lw.publishedPort() : lw.publish(gameMode, cheats);
        if (port <= 0) {
            Toast.show(T.tr("enzonicclient.online.lan_failed"));
            return;
        }
        AllavelClient.LOGGER.info(
                "World {} published to LAN on port {}; asking the launcher to open it to friends",
                folder, port);
        // opening blocks a second attempt until the reply arrives. Listener.state also clears it
        // when the bridge drops.
        opening = true;
        hostingMessage = null; // a fresh attempt wipes the last message
        JsonObject args = new JsonObject();
        args.addProperty("port", port);
        args.addProperty("world", folder);
        String name = lw.levelName();
        if (name != null && !name.trim().isEmpty())
            args.addProperty("name", name.length() > 64 ? name.substring(0, 64) : name);
        request("open_world", args, 20_000L, (reply, error, message) -> {
            opening = false;
            if (reply == null) {
                hostingMessage = errorText(error, message);
                Toast.show(hostingMessage, 4000);
                AllavelClient.LOGGER.warn("Open to friends refused: {} {}", error, message);
                return;
            }
            // hostedFolder is set only on success and holds the folder captured when the request
            // was made. tick watches it to close the tunnel when the player leaves.
            hostedFolder = folder;
            applyHosting(reply);
        });
    }

    public static void closeToFriends() {
        // This is cleared before the request so tick does not also send close_world. The local
        // state below is reset at once and does not wait for the reply.
        hostedFolder = null;
        request("close_world", null, 10_000L, (reply, error, message) -> {
            if (reply == null) Toast.show(errorText(error, message));
        });
        LocalWorld lw = AllavelClient.platform().localWorld();
        if (lw != null && lw.canUnpublish()) lw.unpublish();
        hostingState = "stopped";
        hostingAddress = null;
        DIR.clearInvited(); // the invites pointed at the closed tunnel
    }

    private static void applyHosting(JsonObject o) {
        // New addresses are copied and toasted only on a change, so repeated hosting events with
        // the same address stay quiet.
        String before = hostingAddress;
        hostingState = str(o, "state", "stopped");
        hostingAddress = str(o, "address", null);
        // A reply without "message" clears the previous one.
        hostingMessage = str(o, "message", null);
        if (hostingAddress != null && !hostingAddress.equals(before)) {
            // Copy the new address for the player; the toast shows it through the streamer filter.
            AllavelClient.platform().copyToClipboard(hostingAddress);
            Toast.show(T.tr("enzonicclient.online.world_open",
                    AllavelClient.modules().streamer.address(hostingAddress)), 5000);
            AllavelClient.LOGGER.info("World open to friends at {}", hostingAddress);
        }
        // Once stopped there is no tunnel left to auto-close and no invites pointing at it.
        if ("stopped".equals(hostingState)) {
            hostedFolder = null;
            DIR.clearInvited();
        }
    }

    // -- friends, invites and joining -----------------------------------------

    /** Reload the friend list and the invites. */
    public static void refreshFriends() {
        if (!overlayEnabled()) return;
        // The epoch is captured at send time. The callback drops the reply if a context change
        // happened meanwhile.
        int at = epoch;
        request("friends", null, 15_000L, (reply, error, message) -> {
            if (at != epoch) return; // the connection or world changed while this was out
            if (reply == null) friendsError = errorText(error, message);
            else {
                friendsError = null;
                DIR.replaceFriends(reply);
            }
        });
        refreshInvites();
    }

    private static void refreshInvites() {
        int at = epoch;
        request("invites", null, 15_000L, (reply, error, message) -> {
            // Invite failures are silent and leave friendsError untouched.
            if (reply != null && at == epoch) DIR.replaceInvites(reply);
        });
    }

    /** Invite a friend to the world we are hosting. */
    public static void invite(String friendId) {
        OnlineDirectory.Friend friend = DIR.friend(friendId);
        // Inviting needs both a known friend and a live address. Without a message, errorText
        // falls back to the translation or the code itself.
        if (friend == null || hostingAddress == null) {
            Toast.show(errorText(friend == null ? "not_friends" : "not_hosting", null), 3000);
            return;
        }
        JsonObject args = new JsonObject();
        args.addProperty("friend", friend.id);
        int at = epoch;
        request("invite", args, 20_000L, (reply, error, message) -> {
            if (at != epoch) return;
            if (reply == null) {
                Toast.show(errorText(error, message), 4000);
            } else {
                DIR.markInvited(friend.id);
                Toast.show(T.tr("enzonicclient.online.invited", SafeText.clean(
                        AllavelClient.modules().streamer.name(str(reply, "name", friend.name), friend.id), 64)), 3000);
            }
        });
    }

    /**
     * Accept an incoming invite.
     *
     * <p>The launcher hands the join address over and the game makes the connection itself.
     */
    public static void join(String inviteId) {
        OnlineDirectory.Invite invite = DIR.invite(inviteId);
        if (invite == null) {
            Toast.show(errorText("no_invite", null), 3000);
            return;
        }
        int at = epoch;
        JsonObject args = new JsonObject();
        args.addProperty("invite", invite.id);
        request("join_invite", args, 20_000L, (reply, error, message) -> {
            if (at != epoch) return;
            if (reply == null) {
                Toast.show(errorText(error, message), 4000);
                return;
            }
            String address = str(reply, "address", null);
            // A reply without an address is dropped silently.
            if (address == null) return;
            // Our own tunnel is closed before leaving the world it belongs to.
            if (hosting()) closeToFriends(); // joining a friend closes ours
            AllavelClient.LOGGER.info("Joining {}'s world", invite.from);
            AllavelClient.platform().localWorld().leaveAndConnect(address, str(reply, "name", invite.from));
        });
    }

    // -- chat -----------------------------------------------------------------

    public static String chatFriend() {
        // The friend may have been unfriended while their chat was open.
        return chatFriend != null && DIR.friend(chatFriend) != null ? chatFriend : null;
    }

    public static List<OnlineDirectory.Message> messages(String friendId) {
        return DIR.messages(friendId);
    }

    public static boolean sending() {
        return sending;
    }

    public static void openChat(String friendId) {
        if (!overlayEnabled() || DIR.friend(friendId) == null) return;
        chatFriend = friendId;
        refreshChat();
    }

    public static void closeChat() {
        chatFriend = null;
    }

    /** (Re)fetch the open chat and mark it read at the launcher. */
    public static void refreshChat() {
        // chatFriend() rather than the field, so a chat whose friend was removed is not refetched.
        String friendId = chatFriend();
        if (friendId == null || !overlayEnabled()) return;
        int at = epoch;
        JsonObject args = new JsonObject();
        args.addProperty("friend", friendId);
        request("messages", args, 15_000L, (reply, error, message) -> {
            if (at != epoch) return;
            if (reply == null) friendsError = errorText(error, message);
            else DIR.replaceMessages(reply);
        });
        // Best-effort: a refused read mark is ignored.
        request("read_messages", args, 15_000L, (reply, error, message) -> {});
    }

    /** Send a message; it shows once the launcher's reply replaces the chat. */
    public static void sendMessage(String friendId, String text) {
        OnlineDirectory.Friend friend = DIR.friend(friendId);
        String clean = SafeText.clean(text, MAX_MESSAGE);
        // The text is cleaned before the empty check, so text that cleans to nothing is not sent.
        // Only one send may be in flight.
        if (friend == null || clean.isEmpty() || sending || !overlayEnabled()) return;
        sending = true;
        int at = epoch;
        JsonObject args = new JsonObject();
        args.addProperty("friend", friend.id);
        args.addProperty("text", clean);
        request("send_message", args, 20_000L, (reply, error, message) -> {
            // This is cleared before the epoch check. A reply from an old context must still
            // release the one-at-a-time lock, or every later sendMessage would return early.
            sending = false;
            if (at != epoch) return;
            if (reply == null) {
                Toast.show(errorText(error, message), 4000);
                return;
            }
            DIR.replaceMessages(reply);
        });
    }

    // -- shared waypoints -----------------------------------------------------

    /** Share a waypoint with a friend, with the server address when on a server. */
    public static void shareWaypoint(String friendId, Waypoint w) {
        OnlineDirectory.Friend friend = DIR.friend(friendId);
        if (friend == null || !waypointSharingEnabled()) {
            Toast.show(errorText("not_friends", null), 3000);
            return;
        }
        Game game = AllavelClient.game();
        JsonObject args = new JsonObject();
        args.addProperty("friend", friend.id);
        // The server address is sent only in multiplayer and only when non-empty.
        String server = game.singleplayer() ? null : game.serverAddress();
        if (server != null && !server.isEmpty()) args.addProperty("server", server);
        args.addProperty("name", SafeText.clean(w.name, 32));
        args.addProperty("x", w.x);
        args.addProperty("y", w.y);
        args.addProperty("z", w.z);
        args.addProperty("dimension", w.dimension);
        // Only the RGB bits are sent. For example 0x80FF0000 becomes 0xFF0000 (16711680).
        args.addProperty("color", w.color & 0xffffff);
        int at = epoch;
        request("share_waypoint", args, 20_000L, (reply, error, message) -> {
            if (at != epoch) return;
            if (reply == null) {
                Toast.show(errorText(error, message), 4000);
            } else {
                Toast.show(T.tr("enzonicclient.waypoints.shared_with", w.name,
                        SafeText.clean(str(reply, "name", friend.name), 64)), 3000);
            }
        });
    }

    /** Pull friends' waypoints for the server we are on and acknowledge each one that gets added. */
    private static void checkSharedWaypoints(Game game) {
        // waypointCheckRunning keeps checks from overlapping. It is cleared in the callback before
        // the epoch check, for the same reason as sending.
        if (waypointCheckRunning || !waypointSharingEnabled()
                || !AllavelClient.modules().waypoints.receiveFromFriends()) return;
        if (!game.inWorld() || game.singleplayer() || !WaypointManager.available()) return;
        String server = game.serverAddress();
        if (server == null || server.isEmpty()) return;
        JsonObject args = new JsonObject();
        args.addProperty("server", server);
        int at = epoch;
        waypointCheckRunning = true;
        request("shared_waypoints", args, 20_000L, (reply, error, message) -> {
            waypointCheckRunning = false; // failures are silent: the next check covers them
            if (at != epoch || reply == null) return;
            for (SharedWaypoints.Entry e : SharedWaypoints.parse(reply, System.currentTimeMillis())) {
                // Only waypoints the manager accepts are toasted and acknowledged. A rejected one
                // gets no ack.
                if (!WaypointManager.addShared(e.waypoint)) continue; // not added: no toast, no ack
                Toast.show(T.tr("enzonicclient.waypoints.received", e.waypoint.sharedBy, e.waypoint.name), 4000);
                JsonObject ack = new JsonObject();
                ack.addProperty("waypoint", e.id);
                request("ack_waypoint", ack, 15_000L, (r, err, msg) -> {});
            }
        });
    }

    /** Block a friend through the launcher. */
    public static void blockFriend(String friendId) {
        OnlineDirectory.Friend friend = DIR.friend(friendId);
        if (friend == null || !safetyEnabled()) return;
        JsonObject args = new JsonObject();
        args.addProperty("friend", friend.id);
        request("block_friend", args, 20_000L, (reply, error, message) -> {
            if (reply == null) {
                Toast.show(errorText(error, message), 4000);
                return;
            }
            if (friend.id.equals(chatFriend)) closeChat();
            Toast.show(T.tr("enzonicclient.online.blocked", AllavelClient.modules().streamer.name(
                    str(reply, "name", friend.name), friend.id)), 3000);
            refreshFriends();
        });
    }

    public static void reportFriend(String friendId, String reason, boolean block) {
        OnlineDirectory.Friend friend = DIR.friend(friendId);
        if (friend == null || !safetyEnabled()) return;
        JsonObject args = new JsonObject();
        args.addProperty("friend", friend.id);
        args.addProperty("reason", reason);
        // The block flag is sent as the number 1, and only when blocking.
        if (block) args.addProperty("block", 1);
        // Attach the newest message the friend sent us that carries a numeric id.
        List<OnlineDirectory.Message> list = DIR.messages(friend.id);
        for (int i = list.size() - 1; i >= 0; i--) {
            OnlineDirectory.Message m = list.get(i);
            // Only 1 to 18 digits with no leading zero are attached, so the id always fits a
            // signed 64-bit integer. "42" passes, "007" does not.
            if (!m.mine && m.id != null && m.id.matches("[1-9][0-9]{0,17}")) {
                args.addProperty("message", m.id);
                break;
            }
        }
        request("report_friend", args, 20_000L, (reply, error, message) -> {
            if (reply == null) {
                Toast.show(errorText(error, message), 4000);
                return;
            }
            Toast.show(T.tr(block ? "enzonicclient.online.reported_blocked"
                    : "enzonicclient.online.reported"), 3000);
            if (block) {
                if (friend.id.equals(chatFriend)) closeChat();
                refreshFriends();
            }
        });
    }

    /** Dismiss an invite we decided not to use. Best-effort. */
    public static void dismiss(String inviteId) {
        if (DIR.invite(inviteId) == null) return;
        JsonObject args = new JsonObject();
        args.addProperty("invite", inviteId);
        // The invite is removed locally before the request, and a failed dismiss does not bring it
        // back.
        DIR.removeInvite(inviteId); // gone from the screen now, whatever the bridge says
        request("dismiss_invite", args, 15_000L, (reply, error, message) -> {});
    }

    // -- world backup ---------------------------------------------------------

    public static void backupNow() {
        // A second backup is refused while one is running.
        if (!backupsEnabled() || backupRunning) return;
        LocalWorld lw = AllavelClient.platform().localWorld();
        String folder = lw.folder();
        if (folder == null) {
            Toast.show(T.tr("enzonicclient.online.need_singleplayer"));
            return;
        }
        backupRunning = true;
        backupProgress = 0f;
        backupResult = null;
        Toast.show(T.tr("enzonicclient.online.backup_saving"));

        // Off-thread: saving blocks until the world is on disk.
        Thread worker = DaemonThreads.create("backup", () -> {
            try {
                lw.saveAndHold(); // returns once the world is saved and saving is held off
            } catch (Exception e) {
                lw.releaseSaving(); // if the hold did take, dropping the flag keeps saving flowing
                QUEUE.add(() -> finishBackup(
                        false, T.tr("enzonicclient.online.backup_failed", String.valueOf(e.getMessage()))));
                return;
            }
            QUEUE.add(() -> {
                // saving is currently OFF: from here the world may not change until we say so
                AllavelClient.LOGGER.info("World {} saved with saving held off; asking the launcher for the backup", folder);
                JsonObject args = new JsonObject();
                args.addProperty("world", folder);
                // The timeout is 15 minutes (900,000 ms), because the launcher copies the whole
                // world while saving stays held.
                request("backup_world", args, 15 * 60_000L, (reply, error, message) -> {
                    // Saving is released first, whatever the outcome, so the world never stays
                    // frozen after the reply.
                    lw.releaseSaving();
                    if (reply == null) {
                        finishBackup(false, T.tr("enzonicclient.online.backup_failed", errorText(error, message)));
                    } else {
                        finishBackup(true, T.tr("enzonicclient.online.backup_done", str(reply, "file", "?")));
                    }
                });
            });
        });
        worker.start();
    }

    private static void finishBackup(boolean ok, String text) {
        backupRunning = false;
        backupOk = ok;
        backupResult = text;
        Toast.show(text, 4000);
        AllavelClient.LOGGER.info("In-game backup: {}", text);
    }

    // -- bridge events --------------------------------------------------------

    private static final class Listener implements BridgeClient.Listener {

        @Override
        public void state(BridgeClient.State s, String detail) {
            state = s;
            // Any state other than READY drops the directory context and bumps the epoch, so
            // in-flight replies are discarded.
            if (s != BridgeClient.State.READY) {
                DIR.context(null); // queued callbacks are now ignored, not applied
                epoch++;
                opening = false;
                // A running backup is ended here, because its reply can no longer arrive on this
                // connection. Saving is released so the world keeps saving.
                if (backupRunning) { // a backup cannot survive the bridge that performs it
                    AllavelClient.platform().localWorld().releaseSaving();
                    finishBackup(false, T.tr("enzonicclient.online.backup_failed",
                            T.tr("enzonicclient.online.connecting")));
                }
            }
            if (s == BridgeClient.State.REJECTED) {
                AllavelClient.LOGGER.warn("Launcher bridge refused: {}", detail);
            }
        }

        @Override
        public void ready(JsonObject info) {
            // Bumping session changes the context string, so the next tick treats the reconnect as
            // a new context.
            session++; // a new connection generation
            applyFeatures(info);
            AllavelClient.LOGGER.info(
                    "Connected to the Allavel Launcher bridge (instance {})",
                    str(info, "instance", "?"));
        }

        @Override
        public void event(String name, JsonObject data) {
            switch (name) {
                case "features" -> applyFeatures(data);
                case "hosting" -> applyHosting(data);
                case "heap" -> Toast.show(heapText(data), 8000);
                case "friends" -> {
                    // A new context bumps the epoch, as in tick
                    if (DIR.context(session + "|" + AllavelClient.game().worldKey())) epoch++;
                    DIR.replaceFriends(data);
                    refreshInvites();
                }
                case "message" -> {
                    OnlineDirectory.Message m = DIR.addIncoming(data);
                    if (m != null && overlayEnabled()) {
                        String from = str(data, "friend", "");
                        if (from.equals(chatFriend())) {
                            refreshChat(); // the open chat marks it read
                        } else if (bool(data, "notify")) {
                            OnlineDirectory.Friend f = DIR.friend(from);
                            // Non-text kinds are shown by a translated label per kind instead of
                            // their content.
                            String text = "text".equals(m.kind) ? m.text
                                    : T.tr("enzonicclient.online.message_" + m.kind);
                            String shown = SafeText.clean(text, 60);
                            // the streamer mode hides message content
                            Toast.show(T.tr("enzonicclient.online.message_toast",
                                    f == null ? "?" : AllavelClient.modules().streamer.name(f.name, f.id),
                                    AllavelClient.modules().streamer.hidesMessages() ? "•••" : shown), 5000);
                        }
                    }
                }
                case "invite" -> {
                    // The parsed invite supplies only the sender's name for the toast.
                    OnlineDirectory.Invite i = OnlineDirectory.parseInvite(data);
                    // Re-fetch the list rather than use the payload.
                    refreshInvites();
                    if (overlayEnabled())
                        Toast.show(T.tr("enzonicclient.online.invite_received",
                                AllavelClient.modules().streamer.name(i.from), AllavelClient.modules().overlay.keyLabel()), 5000);
                }
                case "friend_online" -> {
                    if (overlayEnabled() && AllavelClient.modules().overlay.friendToasts())
                        Toast.show(T.tr("enzonicclient.online.friend_online", SafeText.clean(
                                AllavelClient.modules().streamer.name(str(data, "name", "?")), 64)), 3000);
                }
                case "backup" -> {
                    JsonElement p = data.get("progress");
                    if (p != null && p.isJsonPrimitive()) backupProgress = p.getAsFloat();
                }
                default -> { /* unknown events are ignored */ }
            }
        }
    }

    private static void applyFeatures(JsonObject o) {
        JsonElement f = o.get("features");
        // Without a "features" object the previous grants stay as they were.
        if (f == null || !f.isJsonObject()) return;
        JsonObject features = f.getAsJsonObject();
        openWorldOn = bool(features, "openWorld");
        overlayOn = bool(features, "overlay");
        backupsOn = bool(features, "backups");
        friendsOn = bool(features, "friends");
        waypointsOn = bool(features, "waypoints");
        safetyOn = bool(features, "safety");
        JsonElement s = features.get("streamer");
        // The launcher's streamer mode is on only when features.streamer.on is true.
        launcherStreamer = s != null && s.isJsonObject() && bool(s.getAsJsonObject(), "on");
    }

    /** The low-memory warning: concrete numbers, and a bigger allocation when one would help. */
    static String heapText(JsonObject o) {
        int used = num(o, "usedMb");
        int max = num(o, "maxMb");
        int suggest = num(o, "suggestMb");
        // A suggestion is offered only when it exceeds the current maximum. For example used 3900,
        // max 4096, suggest 6144 gives 3.8 GB, 4.0 GB and 6.0 GB.
        return suggest > max
                ? T.tr("enzonicclient.online.heap_low_suggest", gb(used), gb(max), gb(suggest))
                : T.tr("enzonicclient.online.heap_low", gb(used), gb(max));
    }

    /** Megabytes as gigabytes with one decimal. */
    private static String gb(int mb) {
        // Locale.ROOT keeps the decimal point a '.' whatever the player's locale.
        return String.format(Locale.ROOT, "%.1f GB", mb / 1024.0);
    }

    /** A bridge number, bounded: a hostile or buggy launcher must not overflow our arithmetic. */
    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            // Values are clamped to 0..4,194,304 MB, which gb() shows at most as "4096.0 GB".
            // Negatives become 0.
            return e != null && e.isJsonPrimitive() ? Math.max(0, Math.min(e.getAsInt(), 4_194_304)) : 0;
        } catch (RuntimeException ex) {
            return 0; // a string that is not a number
        }
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A non-boolean primitive is parsed from its text, so "true" counts as true while 1 counts
        // as false. A missing key, JSON null, object or array gives false.
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        // Numbers come back as their text. A missing key, JSON null, object or array gives the
        // fallback.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }
}
