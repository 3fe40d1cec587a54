package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A presence status (online, away, busy, ...): its wire code, its text key, its icon index and
 * its localized label.
 */
public final class PresenceStatus {

    public static final PresenceStatus ONLINE = new PresenceStatus("NLN", "status_online", 0);
    public static final PresenceStatus AWAY = new PresenceStatus("AWY", "status_away", 1);
    public static final PresenceStatus BUSY = new PresenceStatus("BSY", "status_busy", 2);
    public static final PresenceStatus INVISIBLE = new PresenceStatus("HDN", "status_invisible", 3);
    public static final PresenceStatus OFFLINE = new PresenceStatus("FLN", "status_offline", 4);
    public static final PresenceStatus UNKNOWN = new PresenceStatus("UNK", "status_unknown", 5);
    public static final PresenceStatus BLOCKED = new PresenceStatus("BLK", "status_blocked", 6);
    /** No status of its own: a status update without a message. */
    public static final PresenceStatus NONE = new PresenceStatus("NON", "status_none", 7);

    /** Every status, in icon-index order. */
    private static final PresenceStatus[] ALL = { ONLINE, AWAY, BUSY, INVISIBLE, OFFLINE, UNKNOWN, BLOCKED, NONE };

    /** The statuses a user can choose; OFFLINE comes last so that lists without it keep the order. */
    private static final PresenceStatus[] SELECTABLE = { ONLINE, AWAY, BUSY, INVISIBLE, OFFLINE };

    private final String code;
    private final String key;
    private final int index;

    private PresenceStatus(String code, String key, int index) {
        this.code = code;
        this.key = key;
        this.index = index;
    }

    /** The code the server uses for this status, e.g. "NLN". */
    public final String getCode() {
        return code;
    }

    /** The status key, e.g. "status_busy". */
    public final String getKey() {
        return key;
    }

    /** The icon index; the status icon is the image named by this number. */
    public final int getIndex() {
        return index;
    }

    /** The localized label, from the text %TXT_STATUS_xxx%. */
    public final String getLabel() {
        return UiTheme.getInstance().getString("%TXT_" + key.toUpperCase() + "%");
    }

    /** Same as {@link #getLabel()}. */
    public final String getName() {
        return getLabel();
    }

    public final String toString() {
        return key;
    }

    /**
     * The statuses a user can choose, OFFLINE last. Every network offers the same set.
     * @param network the network, or null for the main account
     */
    public static Enumeration valuesFor(NetworkType network) {
        Vector v = new Vector(SELECTABLE.length);
        for (int i = 0; i < SELECTABLE.length; i++) {
            v.addElement(SELECTABLE[i]);
        }
        return v.elements();
    }

    /**
     * The status at a position of a status choice, which lists {@link #valuesFor} without
     * OFFLINE.
     * @return the status, or null when the index is out of range
     */
    public static PresenceStatus fromIndex(int index, NetworkType network) {
        int i = 0;
        for (Enumeration e = valuesFor(network); e.hasMoreElements();) {
            PresenceStatus status = (PresenceStatus) e.nextElement();
            if (status == OFFLINE) {
                continue;
            }
            if (i == index) {
                return status;
            }
            i++;
        }
        return null;
    }

    /**
     * The status with this wire code.
     * @return the status, or UNKNOWN for a code no status has
     */
    public static PresenceStatus fromCode(String code) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].code.equals(code)) {
                return ALL[i];
            }
        }
        return UNKNOWN;
    }
}
