package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.Buddy;

/**
 * An instant-messaging network (the app's own network and the ones its accounts can sign in to):
 * its name, icon, what kind of user id it takes and what it supports.
 */
public final class NetworkType {

    // capabilities
    private static final int CONFERENCE = 1;
    private static final int BLOCKING = 1 << 1;
    private static final int OFFLINE_CHAT = 1 << 2;
    private static final int DELETION = 1 << 3;
    private static final int NUDGE = 1 << 4;
    private static final int ROOM_NUDGE = 1 << 5;
    private static final int EMOTICON_MAPPING = 1 << 6;
    private static final int CLEAR_CACHE = 1 << 7;
    private static final int CLOSES_ON_SERVER = 1 << 8;
    private static final int BATCH_INVITE = 1 << 9;
    private static final int OPENS_ROOM = 1 << 10;
    private static final int ADD_BUDDY = 1 << 11;
    private static final int NICKNAME = 1 << 12;
    private static final int TYPING_MODE = 1 << 13;
    private static final int ROOM_TYPING = 1 << 14;
    private static final int STATUS_TEXT = 1 << 15;

    // kinds of user id
    private static final int ID_NAME = 0;
    private static final int ID_EMAIL = 1;
    private static final int ID_NUMBER = 2;
    private static final int ID_JID = 3;
    private static final int ID_ANY = 4;

    /** The app's own network, on which the main account lives. */
    public static final NetworkType RALNEREX = new NetworkType("Ralnerex", "ralnerex", ID_NAME,
            CONFERENCE | BLOCKING | OFFLINE_CHAT | DELETION | NUDGE | ROOM_NUDGE | CLOSES_ON_SERVER | BATCH_INVITE
            | OPENS_ROOM | ADD_BUDDY | NICKNAME | TYPING_MODE | ROOM_TYPING | STATUS_TEXT);
    public static final NetworkType MSN = new NetworkType("MSN", "msn", ID_EMAIL,
            CONFERENCE | BLOCKING | OFFLINE_CHAT | DELETION | NUDGE | EMOTICON_MAPPING | CLOSES_ON_SERVER
            | BATCH_INVITE | ADD_BUDDY | NICKNAME | ROOM_TYPING | STATUS_TEXT);
    public static final NetworkType YAHOO = new NetworkType("Yahoo", "yahoo", ID_NAME,
            CONFERENCE | BLOCKING | OFFLINE_CHAT | DELETION | NUDGE | EMOTICON_MAPPING | BATCH_INVITE | OPENS_ROOM
            | ADD_BUDDY | STATUS_TEXT);
    public static final NetworkType AIM = new NetworkType("AIM", "aim", ID_NAME,
            CONFERENCE | BLOCKING | OFFLINE_CHAT | DELETION | OPENS_ROOM | ADD_BUDDY | STATUS_TEXT);
    public static final NetworkType ICQ = new NetworkType("ICQ", "icq", ID_NUMBER,
            BLOCKING | OFFLINE_CHAT | DELETION | ADD_BUDDY | NICKNAME | STATUS_TEXT);
    public static final NetworkType GTALK = new NetworkType("GTalk", "gtalk", ID_EMAIL,
            CONFERENCE | BLOCKING | OFFLINE_CHAT | DELETION | CLEAR_CACHE | CLOSES_ON_SERVER | OPENS_ROOM | ADD_BUDDY
            | TYPING_MODE | STATUS_TEXT);
    public static final NetworkType JABBER = new NetworkType("Jabber", "jabber", ID_JID,
            CONFERENCE | BLOCKING | OFFLINE_CHAT | DELETION | CLOSES_ON_SERVER | OPENS_ROOM | ADD_BUDDY | NICKNAME
            | TYPING_MODE | ROOM_TYPING | STATUS_TEXT);
    public static final NetworkType FACEBOOK = new NetworkType("Facebook", "facebook", ID_ANY,
            CLEAR_CACHE | TYPING_MODE);
    /** A network the server reports but this client does not know. */
    public static final NetworkType UNSUPPORTED = new NetworkType("Unsupported", "unsupported", ID_ANY, 0);

    /** The network of text that belongs to no account (quick texts, system lines). */
    public static final NetworkType DEFAULT = RALNEREX;

    /** The networks an account can be added for, in the order of the provider choice. */
    private static final NetworkType[] PROVIDERS = { MSN, YAHOO, AIM, ICQ, GTALK, JABBER, FACEBOOK };

    /** Counter that keeps room ids made in the same millisecond apart. */
    private static int roomCounter;

    private final String name;
    private final String iconName;
    private final int idKind;
    private final int flags;

    private NetworkType(String name, String iconName, int idKind, int flags) {
        this.name = name;
        this.iconName = iconName;
        this.idKind = idKind;
        this.flags = flags;
    }

    private boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /** The network's name; upper-cased it is the network name on the wire. */
    public final String toString() {
        return name;
    }

    /** Name of the network's icon image; upper-cased inside %TXT_..% it names the network's label. */
    public final String getIconName() {
        return iconName;
    }

    public final boolean isRalnerex() {
        return this == RALNEREX;
    }

    public final boolean supportsConference() {
        return has(CONFERENCE);
    }

    public final boolean supportsBlocking() {
        return has(BLOCKING);
    }

    /** Whether messages can be sent to offline contacts. */
    public final boolean allowsOfflineChat() {
        return has(OFFLINE_CHAT);
    }

    /** Same as {@link #allowsOfflineChat()}. */
    public final boolean supportsOfflineMessages() {
        return allowsOfflineChat();
    }

    public final boolean supportsDeletion() {
        return has(DELETION);
    }

    /**
     * @param conference true for a nudge into a room, false for a one-to-one chat
     */
    public final boolean supportsNudge(boolean conference) {
        return has(conference ? ROOM_NUDGE : NUDGE);
    }

    /** Whether the network writes emoticons with codes of its own. */
    public final boolean hasEmoticonMapping() {
        return has(EMOTICON_MAPPING);
    }

    /** Whether the cached contacts of an account are dropped when it signs out. */
    public final boolean clearsCacheOnSignOut() {
        return has(CLEAR_CACHE);
    }

    /** Whether closing a one-to-one chat is reported to the server. */
    public final boolean closesOnServer() {
        return has(CLOSES_ON_SERVER);
    }

    /** Whether several contacts are invited in one request (ids separated by commas). */
    public final boolean invitesInBatch() {
        return has(BATCH_INVITE);
    }

    /** Whether inviting to a conference opens a new room; otherwise the chat itself grows. */
    public final boolean opensRoomOnInvite() {
        return has(OPENS_ROOM);
    }

    public final boolean supportsAddBuddy() {
        return has(ADD_BUDDY);
    }

    public final boolean supportsNickname() {
        return has(NICKNAME);
    }

    /** Whether typing is sent once as on/off; otherwise it is repeated while the user types. */
    public final boolean hasTypingMode() {
        return has(TYPING_MODE);
    }

    public final boolean supportsRoomTyping() {
        return has(ROOM_TYPING);
    }

    /**
     * Whether a text is a well-formed user id on this network: an e-mail address, a number of 5
     * to 10 digits, a name of 3 to 32 letters, digits, '.', '_' or '-' starting with a letter
     * (the app's own network takes 5 to 20), or user@host.
     */
    public final boolean isValidId(String id) {
        if (id == null) {
            return false;
        }
        id = id.trim();
        switch (idKind) {
        case ID_EMAIL:
            return isEmail(id);
        case ID_NUMBER:
            if (id.length() < 5 || id.length() > 10) {
                return false;
            }
            for (int i = 0; i < id.length(); i++) {
                if (!Character.isDigit(id.charAt(i))) {
                    return false;
                }
            }
            return true;
        case ID_NAME:
            int min = isRalnerex() ? 5 : 3;
            int max = isRalnerex() ? 20 : 32;
            if (id.length() < min || id.length() > max || !isLetter(id.charAt(0))) {
                return false;
            }
            for (int i = 1; i < id.length(); i++) {
                char c = id.charAt(i);
                if (!isLetter(c) && !Character.isDigit(c) && c != '.' && c != '_' && c != '-') {
                    return false;
                }
            }
            return true;
        case ID_JID:
            int at = id.indexOf('@');
            return at > 0 && at < id.length() - 1 && id.indexOf('@', at + 1) == -1 && id.indexOf(' ') == -1;
        default:
            return id.length() > 0;
        }
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isEmail(String id) {
        int at = id.indexOf('@');
        if (at <= 0 || id.indexOf('@', at + 1) != -1 || id.indexOf(' ') != -1) {
            return false;
        }
        int dot = id.lastIndexOf('.');
        return dot > at + 1 && dot < id.length() - 1;
    }

    /**
     * The room id for a conference started from a chat with this buddy: a new room where the
     * network opens one, else the buddy's own conversation.
     */
    public final String createRoomId(Buddy buddy) {
        if (!opensRoomOnInvite()) {
            return buddy.getId();
        }
        int n;
        synchronized (NetworkType.class) {
            n = ++roomCounter;
        }
        return new StringBuffer().append(iconName).append('_').append(buddy.getAccount().getUserId()).append('_')
                .append(Long.toString(System.currentTimeMillis(), 36)).append(n).toString();
    }

    /**
     * The status message to send to one account of this network after the user changed status.
     * @param status the new status
     * @param accountState the account's state; only signed-in accounts (2) take a message
     * @param custom the user's status text
     * @return the message, or null when this account gets none
     */
    public final String getStatusMessage(PresenceStatus status, int accountState, String custom) {
        if (accountState != 2 || !has(STATUS_TEXT) || status == PresenceStatus.OFFLINE) {
            return null;
        }
        return custom == null ? "" : custom;
    }

    /** The networks an account can be added for, in the order of the provider choice. */
    public static Enumeration elements() {
        Vector v = new Vector(PROVIDERS.length);
        for (int i = 0; i < PROVIDERS.length; i++) {
            v.addElement(PROVIDERS[i]);
        }
        return v.elements();
    }

    /**
     * The network at a position of the provider choice ({@link #elements()} order).
     * @return the network, or UNSUPPORTED for an index outside the list
     */
    public static NetworkType fromIndex(int index) {
        return index >= 0 && index < PROVIDERS.length ? PROVIDERS[index] : UNSUPPORTED;
    }

    /**
     * The network with this name, ignoring case (the wire uses upper case).
     * @return the network, or UNSUPPORTED for a name this client does not know
     */
    public static NetworkType fromName(String name) {
        if (name != null) {
            if (RALNEREX.name.equalsIgnoreCase(name)) {
                return RALNEREX;
            }
            for (int i = 0; i < PROVIDERS.length; i++) {
                if (PROVIDERS[i].name.equalsIgnoreCase(name)) {
                    return PROVIDERS[i];
                }
            }
        }
        return UNSUPPORTED;
    }

    /** The names of the networks accounts can be added for, separated by ", ". */
    public static String getSupportedList() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < PROVIDERS.length; i++) {
            if (i > 0) {
                b.append(", ");
            }
            b.append(PROVIDERS[i].name);
        }
        return b.toString();
    }

    /** The service name the main account logs in with. */
    public static String getDefaultService() {
        return RALNEREX.name.toUpperCase();
    }
}
