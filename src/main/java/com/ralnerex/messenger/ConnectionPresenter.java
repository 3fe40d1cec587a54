package com.ralnerex.messenger;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.Account;
import unnamed.Buddy;
import unnamed.BuddyList;
import unnamed.ChatItem;
import unnamed.ChatView;
import unnamed.ChoiceField;
import unnamed.Component;
import unnamed.DebugConsole;
import unnamed.DisplayHost;
import unnamed.InfoAlert;
import unnamed.MainScreen;
import unnamed.MenuCommand;
import unnamed.MessengerConnection;
import unnamed.MessengerCore;
import unnamed.ReconnectButton;
import unnamed.ProgressBar;
import unnamed.ProgressContainer;

/**
 * The program's {@link UiListener}: turns what the connection reports into screens, dialogs and
 * model changes (accounts, buddies, chats).
 *
 * <h3>Server events</h3>
 * Message lines {@code <id>:<time>:<f2>:<f3>:<params>} (see {@link unnamed.StreamReader}) reach
 * {@link #onMessage}. For every event below, f3 is the user's own login on the IM network and the
 * param {@code network} names that network (NetworkType name, e.g. "MSN"); together they pick the
 * {@link Account}. f2 is the other party (a contact id), or "" where none. Param values are
 * URL-encoded on the wire. Ids:
 * <ul>
 * <li>{@value #EV_ACCOUNT} account state: {@code state} (0 offline, 1 signing in, 2 online,
 * 3 failed), {@code hash} (the account's session hash, sent back as e_hash), optional
 * {@code error}, {@code signin} (auto sign-in, true/false), {@code nick} (its nickname). An unknown account is added. After an ea_login succeeds the server sends this
 * event for every network login stored with it, and signs in (1, then 2) the ones stored with
 * e_signin=true; the client does not send ea_login_network on its own.</li>
 * <li>{@value #EV_CONTACT} contact f2 added or updated: {@code name}, {@code group} ("" none),
 * {@code status} (presence code, e.g. NLN), optional {@code pmsg}, {@code blocked} (true/false),
 * optional {@code avatar} (URL).</li>
 * <li>{@value #EV_PRESENCE} presence of contact f2: {@code status}, optional {@code pmsg},
 * optional {@code name}.</li>
 * <li>{@value #EV_CONTACT_REMOVED} contact f2 removed.</li>
 * <li>{@value #EV_MESSAGE} chat message from f2: {@code text}.</li>
 * <li>{@value #EV_OFFLINE_MESSAGE} message from f2 received while offline: {@code text},
 * {@code sent} (ms since 1970).</li>
 * <li>{@value #EV_TYPING} f2 is typing: {@code mode} on/off.</li>
 * <li>{@value #EV_NUDGE} nudge from f2 (in a room when {@code room} is given).</li>
 * <li>{@value #EV_AUTH_REQUEST} f2 asks to add the user: optional {@code name}.</li>
 * <li>{@value #EV_INVITATION} f2 invites to room {@code room}: optional {@code text}.</li>
 * <li>{@value #EV_ROOM_JOIN} f2 joined room {@code room}.</li>
 * <li>{@value #EV_ROOM_LEAVE} f2 left room {@code room}.</li>
 * <li>{@value #EV_ROOM_MESSAGE} f2 wrote {@code text} in room {@code room}.</li>
 * <li>{@value #EV_AVATAR} avatar of f2 is at {@code url}.</li>
 * <li>{@value #EV_FILE} f2 sent a file or picture, fetched from {@code url} (http://).</li>
 * <li>{@value #EV_PROFILE} the master account's profile (f3 its name, network MASTER), the
 * answer to ea_get_profile: {@code email}, {@code newsletter} (true/false).</li>
 * </ul>
 * Id 36 is the batch envelope that the connection unpacks itself.
 */
public class ConnectionPresenter implements UiListener {
    public static final int EV_ACCOUNT = 1;
    public static final int EV_CONTACT = 2;
    public static final int EV_PRESENCE = 3;
    public static final int EV_CONTACT_REMOVED = 4;
    public static final int EV_MESSAGE = 5;
    public static final int EV_OFFLINE_MESSAGE = 6;
    public static final int EV_TYPING = 7;
    public static final int EV_NUDGE = 8;
    public static final int EV_AUTH_REQUEST = 9;
    public static final int EV_INVITATION = 10;
    public static final int EV_ROOM_JOIN = 11;
    public static final int EV_ROOM_LEAVE = 12;
    public static final int EV_ROOM_MESSAGE = 13;
    public static final int EV_AVATAR = 14;
    public static final int EV_FILE = 15;
    public static final int EV_PROFILE = 16;

    /** Screens of the sign-in flow. */
    static final int SCREEN_CONNECTION_TEST = 6;
    static final int SCREEN_LANGUAGE = 7;
    static final int SCREEN_SIGNUP = 9;
    static final int SCREEN_CREATING = 11;
    static final int SCREEN_SIGNING_IN = 12;
    static final int SCREEN_LOGIN_FAILED = 13;
    static final int SCREEN_ADD_ACCOUNT = 18;

    protected final ChatController controller;

    public ConnectionPresenter(ChatController controller) {
        this.controller = controller;
    }

    protected final AppState app() {
        return ChatController.getAppState(this.controller);
    }

    protected final MainScreen screens() {
        return ChatController.getScreens(this.controller);
    }

    protected final DisplayHost display() {
        return ChatController.getDisplayHost(this.controller);
    }

    protected final String text(String key) {
        return UiTheme.getInstance().getString(key);
    }

    protected final void showDialog(String id, String titleKey, String message, String icon, int buttons, Object data) {
        synchronized (app().getLock()) {
            display().showDialog(new MessengerCore(id, text(titleKey), message == null ? "" : message, icon, buttons, this.controller, data));
        }
    }

    /** True while the sign-in (or account creation) screen waits for the server. */
    protected final boolean isSigningIn() {
        int screen = screens().getCurrentScreenIndex();
        return screen == SCREEN_SIGNING_IN || screen == SCREEN_CREATING;
    }

    // ----------------------------------------------------------------- request / login results

    /**
     * Counts the request. During the connection test, a request after the check has been
     * answered (the handshake) means the gateway is reachable: the test has passed.
     */
    public void onRequestStart() {
        EventCounter.getInstance().increment("requests");
        if (!app().isDiagnosticsRunning()) {
            return;
        }
        MessengerConnection connection = app().getConnection();
        if (connection != null && connection.getServerHost() != null) {
            app().stopDiagnostics();
            connection.setStopped(true);
            new Thread() {
                public void run() {
                    loadLanguages();
                }
            }.start();
        }
    }

    /**
     * After a passed connection test: loads the language matrix (once) into the "language" choice
     * of screen 7 and shows that screen, unless the user has left the test screen (6) meanwhile.
     * A failed download counts as a failed test (command 48).
     */
    protected void loadLanguages() {
        LanguageDownloader loader = app().getResourceLoader();
        try {
            if (loader.getValues().isEmpty()) {
                Component screen = screens().getScreen(SCREEN_CONNECTION_TEST).getComponent();
                ProgressBar bar = screen instanceof ProgressContainer ? ((ProgressContainer) screen).getProgressBar() : null;
                loader.loadMatrix(bar != null ? bar : new ProgressBar("ct_pb", this.controller));
            }
        } catch (Throwable t) {
            if (screens().getCurrentScreenIndex() == SCREEN_CONNECTION_TEST) {
                this.controller.handleCommand(new MenuCommand(screens(), 48, null));
            }
            return;
        }
        synchronized (app().getLock()) {
            if (screens().getCurrentScreenIndex() != SCREEN_CONNECTION_TEST) {
                return;
            }
            ChoiceField choice = (ChoiceField) screens().getScreen(SCREEN_LANGUAGE).getComponent().find("language");
            choice.getModel().removeAll();
            Vector names = loader.getNames();
            for (int i = 0; i < names.size(); i++) {
                choice.getModel().addItem((String) names.elementAt(i), loader.getValues().elementAt(i));
            }
            choice.setSelectedIndex(0);
            choice.refresh();
        }
        this.controller.handleCommand(new MenuCommand(screens(), 49, null));
    }

    public void onLoginHash(String hash) {
        Credentials credentials = app().getCredentials();
        if (credentials != null) {
            credentials.setHash(hash);
        }
        signedIn();
    }

    /**
     * The master account is signed in: the contacts when there are network accounts, else the
     * add-account screen.
     */
    protected void signedIn() {
        if (app().isRegistering()) { // a later Connect signs the new account in instead of creating it again
            app().setRegistering(false);
            app().getPendingRequests().removeAllElements();
            app().getPendingRequests().addElement(app().getConnection().createLoginRequest());
        }
        app().setConnected(true);
        synchronized (app().getLock()) {
            screens().setDisconnected(false);
            if (app().getSessions().isEmpty()) {
                screens().switchScreen(SCREEN_ADD_ACCOUNT, true);
            } else {
                screens().initContacts();
            }
            screens().getAccountList().refresh(); // the settings list: the master login's row
        }
        // a tip when tips are on, and whether there is a survey to offer on quitting
        MessengerConnection connection = app().getConnection();
        if (connection != null && app().getCredentials() != null) {
            if (app().getSettings().isShowDyk()) {
                connection.requestDidYouKnow();
            }
            connection.requestSurvey(app().getCredentials());
            connection.getProfile(); // the e-mail and newsletter choice the profile panel starts from
        }
    }

    public void onCreateResult(String result) {
        // "KO_<error>": the form is shown again; the error dialog follows with showError
        synchronized (app().getLock()) {
            screens().switchScreen(SCREEN_SIGNUP, true);
        }
    }

    public void onLoginFailed() {
        signInFailed();
    }

    /** Sign-in refused: the login-failed screen (the registration form while registering). */
    protected void signInFailed() {
        boolean registering = app().isRegistering();
        synchronized (app().getLock()) {
            screens().switchScreen(registering ? SCREEN_SIGNUP : SCREEN_LOGIN_FAILED, true);
        }
    }

    public void showError(String message, boolean fatal) {
        showDialog(fatal ? "error" : "notice", "%TXT_ALERT%", message == null ? text("%TXT_CT_FAILED2%") : message,
                fatal ? "warning" : "info", 0, null);
    }

    public void onNetworkLoginResult(Account account, boolean ok) {
        if (account == null) {
            return;
        }
        account.setState(ok ? 2 : 0);
        if (!ok) {
            showDialog("notice", "%TXT_T_NOTADDNW%", account.getUserId(), "warning", 0, null);
        }
    }

    public void onRecoverFailed() {
        connectionLost();
    }

    /** Asks whether to stay (offline) or to end the session ("connectionlost"). */
    protected void connectionLost() {
        app().setConnected(false);
        synchronized (app().getLock()) {
            screens().setDisconnected(true);
            if (!"connectionlost".equals(display().getDialogId())) {
                display().showDialog(new MessengerCore("connectionlost", text("%TXT_ALERT%"), text("%TXT_CONN_LOST%"), "warning", 2, this.controller, null));
            }
        }
    }

    public void onAvailabilityResult(String error) {
        if (error != null) {
            showDialog("notice", "%TXT_INVALIDENTRY%", error, "warning", 0, null);
        } else {
            EventCounter.getInstance().increment("name_available");
        }
    }

    public void onRetrieveFailed(Hashtable request) {
        EventCounter.getInstance().increment("retrieve_failed");
    }

    public void onFileSent() {
        EventCounter.getInstance().increment("file_sent");
    }

    public void onFileSendFailed(String message) {
        synchronized (app().getLock()) {
            display().closeDialog("img_upload");
        }
        showDialog("notice", "%TXT_ALERT%", message, "warning", 0, null);
    }

    public void onFileSizeMismatch() {
        onFileSendFailed(text("%TXT_SEND_FAILED%"));
    }

    public void onAddContactFailed(String error) {
        showDialog("notice", "%TXT_T_NOTADDBUDDY%", error, "warning", 0, null);
    }

    public void showDidYouKnow(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        synchronized (app().getLock()) {
            display().showDialog(new InfoAlert("dyk", text, "info", this.controller, null, display()));
        }
    }

    public void onNetworksReceived(String networks) {
        if (networks != null) {
            showDialog("notice", "%TXT_NW_SUP%", networks, "info", 0, null);
        }
    }

    /** A retrieved picture is shown in the selected chat. */
    public void onBinaryData(byte[] data, Hashtable request) {
        Image image;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (RuntimeException e) {
            showError(text("%TXT_REC_FAILED%") + ": " + request.get("url"), false);
            return;
        }
        synchronized (app().getLock()) {
            ChatItem chat = screens().getScreenList().getSelected();
            if (chat != null && chat.getThread() instanceof ChatThread) {
                screens().addMessage(chat, image, null);
            }
        }
    }

    public void onSocketConnectFailed() {
        connectFailed();
    }

    public void onHttpConnectFailed() {
        connectFailed();
    }

    /**
     * The gateway could not be reached: the connection test fails (command 48), or the sign-in
     * ends with the connection test dialog (retry runs the test).
     */
    protected void connectFailed() {
        if (app().isDiagnosticsRunning()) {
            this.controller.handleCommand(new MenuCommand(screens(), 48, null));
            return;
        }
        app().setConnection((MessengerConnection) null);
        synchronized (app().getLock()) {
            if (isSigningIn()) {
                screens().switchScreen(screens().getPreviousScreenIndex(), true);
            }
            display().showDialog(new MessengerCore("connTestFailed", text("%TXT_CT_FAILED1%"), text("%TXT_CT_FAILED2%"), "warning", 5, this.controller, null));
        }
    }

    public void onReconnecting() {
        synchronized (app().getLock()) {
            screens().setDisconnected(true);
            if (!"reconnecting".equals(display().getDialogId())) {
                MessengerCore dialog = new MessengerCore("reconnecting", text("%TXT_ALERT%"), text("%TXT_RECONNECTING%"), "warning", 0, this.controller, null);
                dialog.addItem(new ReconnectButton(text("%TXT_CONNECT%"), this.controller));
                display().showDialog(dialog);
            }
        }
    }

    public void onReconnected() {
        app().setConnected(true);
        synchronized (app().getLock()) {
            screens().setDisconnected(false);
            display().closeDialog("reconnecting");
        }
    }

    public void onBatchReceived() {
        EventCounter.getInstance().increment("messages");
    }

    // ----------------------------------------------------------------------- session actions

    /**
     * A live connection is woken to retry at once; a finished one is replaced and the pending
     * sign-in requests are sent again.
     */
    public void reconnect() {
        MessengerConnection connection = app().getConnection();
        if (connection != null && !connection.hasFinished()) {
            connection.sendPending();
            return;
        }
        this.controller.handleCommand(new MenuCommand(screens(), 77, null));
    }

    public void closeAccount(Account account, boolean signOut) {
        account.setState(0);
        app().getBuddyList().clear(account);
        synchronized (app().getLock()) {
            Vector chats = screens().getConversations();
            for (int i = 0; i < chats.size(); i++) {
                ChatThread thread = (ChatThread) chats.elementAt(i);
                if (thread.getAccount() == account) {
                    screens().addMessage(thread.getThreadNode(), "`c808080`" + account.getUserId() + ": " + text("%TXT_SIGNOUT%"), null);
                }
            }
        }
    }

    public void onSignedOut() {
        Vector accounts = app().getSessions();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.elementAt(i);
            account.setState(0);
            app().getBuddyList().clear(account);
        }
        app().setConnected(false);
        // Connect on the disconnected screen (which has just left that mode) signs in anew; Cancel
        // in the "connectionlost" dialog leaves the screen disconnected
        if (!screens().isDisconnected() && app().getCredentials() != null) {
            this.controller.handleCommand(new MenuCommand(screens(), 77, null));
        }
    }

    // ------------------------------------------------------------------------- server events

    public void onMessage(int id, String from, String to, Hashtable params) {
        String network = (String) params.get("network");
        if (network == null) {
            return;
        }
        if (id == EV_PROFILE) {
            onProfile(params);
            return;
        }
        NetworkType type = NetworkType.fromName(network);
        Account account = app().findAccount(to, type);
        if (id == EV_ACCOUNT) {
            onAccountState(account, type, to, params);
            return;
        }
        if (account == null) {
            return;
        }
        BuddyList buddies = app().getBuddyList();
        Buddy buddy = buddies.getBuddy(from, account);
        switch (id) {
            case EV_CONTACT:
                onContact(account, buddy, from, params);
                break;
            case EV_PRESENCE:
                if (buddy != null) {
                    applyPresence(buddy, params);
                    buddies.add(buddy);
                }
                break;
            case EV_CONTACT_REMOVED:
                if (buddy != null) {
                    buddies.remove(buddy);
                }
                break;
            case EV_MESSAGE:
                incoming(account, buddy, from, (String) params.get("text"), -1L);
                break;
            case EV_OFFLINE_MESSAGE:
                incoming(account, buddy, from, (String) params.get("text"), parseTime((String) params.get("sent")));
                break;
            case EV_TYPING:
                onTyping(account, buddy, from, "on".equals(params.get("mode")));
                break;
            case EV_NUDGE:
                onNudge(account, buddy, from, (String) params.get("room"));
                break;
            case EV_AUTH_REQUEST:
                onAuthRequest(account, from, (String) params.get("name"));
                break;
            case EV_INVITATION:
                onInvitation(account, buddy, from, (String) params.get("room"), (String) params.get("text"));
                break;
            case EV_ROOM_JOIN:
                onRoomMember(account, buddy, from, (String) params.get("room"), true);
                break;
            case EV_ROOM_LEAVE:
                onRoomMember(account, buddy, from, (String) params.get("room"), false);
                break;
            case EV_ROOM_MESSAGE:
                onRoomMessage(account, buddy, from, (String) params.get("room"), (String) params.get("text"));
                break;
            case EV_AVATAR:
                if (buddy != null) {
                    buddy.setAvatarUrl((String) params.get("url"));
                    buddies.add(buddy);
                    synchronized (app().getLock()) { // the profile shown for this buddy loads it
                        unnamed.AvatarHolder picture = (unnamed.AvatarHolder) screens().getPanel("profile").find("picture");
                        if (buddy.equals(picture.getBuddy())) {
                            picture.setPendingUrl(buddy.getAvatarUrl());
                        }
                    }
                }
                break;
            case EV_FILE:
                incoming(account, buddy, from, (String) params.get("url"), -1L);
                break;
            default:
                DebugConsole.log("unknown server event " + id);
        }
    }

    private void onAccountState(Account account, NetworkType type, String login, Hashtable params) {
        if (account == null) {
            account = new Account(type, login);
            account.setNetworkName((String) params.get("network"));
            app().storeAccount(account.getKey(), login, account);
        }
        String hash = (String) params.get("hash");
        if (hash != null && hash.length() > 0) {
            account.setHash(hash);
        }
        if (params.containsKey("signin")) {
            account.setAutoSignIn("true".equals(params.get("signin")));
        }
        if (params.containsKey("nick")) {
            account.setNickname("".equals(params.get("nick")) ? null : (String) params.get("nick")); // none: null
        }
        int state = parseInt((String) params.get("state"), 0);
        account.setState(state);
        if (state == 0 || state == 3) {
            app().getBuddyList().clear(account);
        }
        String error = (String) params.get("error");
        if (state == 3 && error != null) {
            showDialog("notice", "%TXT_T_NOTADDNW%", account.getUserId() + ": " + error, "warning", 0, null);
        }
        synchronized (app().getLock()) {
            screens().getAccountList().refresh();
        }
        if (state == 2 || state == 3) {
            synchronized (app().getLock()) {
                // the first account to come online replaces the add-account screen (or the
                // signing-in screen its sign-in button leads to); a failed one leads back to it
                int screen = screens().getCurrentScreenIndex();
                if (state == 2 && (screen == SCREEN_ADD_ACCOUNT || screen == SCREEN_SIGNING_IN) && !this.controller.isAddingAccount()) {
                    screens().initContacts();
                } else if (state == 3 && screen == SCREEN_SIGNING_IN) {
                    screens().switchScreen(SCREEN_ADD_ACCOUNT, true);
                }
            }
        }
    }

    /** The master account's e-mail address and newsletter choice, as the server keeps them. */
    private void onProfile(Hashtable params) {
        Credentials credentials = app().getCredentials();
        if (credentials != null) {
            credentials.setEmail(params.get("email") == null ? "" : (String) params.get("email"));
            credentials.setNewsletter("true".equals(params.get("newsletter")));
        }
    }

    private void onContact(Account account, Buddy old, String id, Hashtable params) {
        Buddy buddy = new Buddy(account, id, (String) params.get("name"), (String) params.get("group"));
        if (buddy.getGroupName().length() > 0) { // the account's groups, offered when adding a buddy
            account.addGroup(new unnamed.BuddyGroup(buddy.getGroupName(), null));
        }
        if (old != null) {
            buddy.setNickname(old.getNickname());
            buddy.setUnread(old.isUnread());
            buddy.setAvatarUrl(old.getAvatarUrl());
        }
        applyPresence(buddy, params);
        buddy.setBlocked("true".equals(params.get("blocked")));
        String avatar = (String) params.get("avatar");
        if (avatar != null && avatar.length() > 0) {
            buddy.setAvatarUrl(avatar);
        }
        app().getBuddyList().add(buddy);
    }

    private static void applyPresence(Buddy buddy, Hashtable params) {
        String status = (String) params.get("status");
        if (status != null) {
            PresenceStatus presence = PresenceStatus.fromCode(status);
            buddy.setStatus(presence == null ? PresenceStatus.UNKNOWN : presence);
        }
        if (params.containsKey("pmsg")) {
            buddy.setPersonalMessage((String) params.get("pmsg"));
        }
        String name = (String) params.get("name");
        if (name != null && name.length() > 0) {
            buddy.setName(name);
        }
    }

    /** The chat with the contact, opened (without selecting it) when there is none. */
    private ChatItem chatWith(Account account, Buddy buddy, String id) {
        ChatItem chat = screens().findChat(account, id);
        if (chat == null) {
            chat = screens().openChat(id, account, buddy == null ? id : buddy.getDisplayName(), false);
        }
        return chat;
    }

    private void incoming(Account account, Buddy buddy, String from, String text, long sent) {
        if (text == null) {
            return;
        }
        if (buddy != null && buddy.isBlocked()) {
            return;
        }
        Object sender = buddy == null ? (Object) from : (Object) buddy;
        synchronized (app().getLock()) {
            ChatItem chat = chatWith(account, buddy, from);
            if (chat instanceof ChatView) {
                // a message ends the typing mark in the tab title
                ((ChatView) chat).setTitle(buddy == null ? from : buddy.getDisplayName());
            }
            if (sent >= 0) {
                screens().addOfflineMessage(chat, text, sender, sent);
            } else {
                screens().addMessage(chat, text, sender);
            }
            if (screens().getScreenList().getSelected() != chat) {
                if (buddy != null) {
                    buddy.setUnread(true);
                }
                chat.setUnread(true);
                ChatNotifier.getInstance().notifyMessage(chat);
            }
        }
    }

    private void onTyping(Account account, Buddy buddy, String from, boolean typing) {
        synchronized (app().getLock()) {
            ChatItem chat = screens().findChat(account, from);
            if (chat instanceof ChatView) {
                String name = buddy == null ? from : buddy.getDisplayName();
                ((ChatView) chat).setTitle(typing ? name + " ..." : name);
            }
        }
    }

    private void onNudge(Account account, Buddy buddy, String from, String room) {
        String name = buddy == null ? from : buddy.getDisplayName();
        synchronized (app().getLock()) {
            ChatItem chat = room != null ? screens().findChat(account, room) : chatWith(account, buddy, from);
            if (chat != null) {
                screens().addMessage(chat, "`c808080`" + name + " " + text("%TXT_NUDGED%"), null);
                ChatNotifier.getInstance().notifyMessage(chat);
            }
        }
    }

    private void onAuthRequest(Account account, String from, String name) {
        Buddy buddy = new Buddy(account, from, name, "");
        showDialog("new", "%TXT_ADD_BUDDY%", (name == null || name.length() == 0 ? from : name) + " " + text("%TXT_AUTH_REQUEST%"),
                "question", 1, buddy);
    }

    private void onInvitation(Account account, Buddy buddy, String from, String room, String message) {
        Hashtable invitation = new Hashtable();
        invitation.put("session", account);
        invitation.put("user", from);
        if (room != null) {
            invitation.put("room", room);
        }
        String name = buddy == null ? from : buddy.getDisplayName();
        showDialog("invitation", "%TXT_INVITE%", name + " " + text("%TXT_INVITED%") + (message == null ? "" : "\n" + message),
                "question", 1, invitation);
    }

    private void onRoomMember(Account account, Buddy buddy, String member, String room, boolean joined) {
        if (room == null) {
            return;
        }
        synchronized (app().getLock()) {
            ChatItem chat = screens().findChat(account, room);
            if (chat == null || !(chat.getThread() instanceof ChatThread)) {
                return;
            }
            ChatThread thread = (ChatThread) chat.getThread();
            if (joined) {
                if (!thread.addMember(member, room)) {
                    return; // known already: the inviter, added on accepting
                }
            } else {
                thread.removeMember(member);
            }
            String name = buddy == null ? member : buddy.getDisplayName();
            screens().addMessage(chat, "`c808080`" + name + " " + text(joined ? "%TXT_JOINEDROOM%" : "%TXT_LEFTROOM%"), null);
        }
    }

    private void onRoomMessage(Account account, Buddy buddy, String from, String room, String text) {
        if (room == null || text == null) {
            return;
        }
        synchronized (app().getLock()) {
            ChatItem chat = screens().findChat(account, room);
            if (chat == null) {
                chat = screens().openChat(room, account, "conference", false);
                ((ChatThread) chat.getThread()).addMember(from, room);
            }
            screens().addMessage(chat, text, buddy == null ? (Object) from : (Object) buddy);
            if (screens().getScreenList().getSelected() != chat) {
                ChatNotifier.getInstance().notifyMessage(chat);
            }
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long parseTime(String value) {
        try {
            return Long.parseLong(value);
        } catch (RuntimeException e) {
            return System.currentTimeMillis();
        }
    }
}
