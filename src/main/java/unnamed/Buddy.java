package unnamed;

import com.ralnerex.messenger.PresenceStatus;

/**
 * A contact of one IM account: its id, the name it goes by, the nickname the user gave it, its
 * group, presence, personal message and avatar, and the blocked and unread flags. It is a row of
 * the contacts tree; two buddies are equal when they have the same account and, ignoring case,
 * the same id.
 */
public class Buddy implements TreeNode, DataSource {
    private final Account account;
    private final String id;
    private String name;
    private String nickname;
    private String groupName;
    private PresenceStatus status = PresenceStatus.OFFLINE;
    private String personalMessage;
    private String avatarUrl;
    private boolean blocked;
    private boolean unread;
    private ResultCache cache;

    /**
     * @param name the name the contact goes by, or null/"" to show the id
     * @param groupName the group on the account, "" for none
     */
    public Buddy(Account account, String id, String name, String groupName) {
        this.account = account;
        this.id = id;
        this.name = name;
        this.groupName = groupName == null ? "" : groupName;
    }

    public String getId() {
        return id;
    }

    /** Same as getId(). */
    public String getUserId() {
        return getId();
    }

    /** Same as getId(). */
    public String getContactId() {
        return getId();
    }

    public Account getAccount() {
        return account;
    }

    /** The name the contact goes by, or its id when it has none. */
    public String getName() {
        return name == null || name.length() == 0 ? id : name;
    }

    public void setName(String name) {
        this.name = name;
        invalidate();
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
        invalidate();
    }

    /** The nickname the user gave the contact, else its own name, else its id. */
    public String getDisplayName() {
        String nick = getNickname();
        return nick != null && nick.length() > 0 ? nick : getName();
    }

    public String getGroupName() {
        return groupName;
    }


    public PresenceStatus getStatus() {
        return status;
    }

    public void setStatus(PresenceStatus status) {
        this.status = status == null ? PresenceStatus.OFFLINE : status;
        invalidate();
    }

    /** The presence as shown in the profile: the status icon and its label. */
    public String getStatusText() {
        PresenceStatus current = getStatus();
        return new StringBuffer().append("`i").append(current.getIndex()).append("` ").append(current.getLabel()).toString();
    }

    public String getPersonalMessage() {
        return personalMessage;
    }

    public void setPersonalMessage(String personalMessage) {
        this.personalMessage = personalMessage;
        invalidate();
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
        invalidate();
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
        invalidate();
    }

    public boolean isOnline() {
        return getStatus() != PresenceStatus.OFFLINE;
    }

    /** The formatted rows the contacts tree paints for this buddy. */
    public ResultCache getCache() {
        if (cache == null) {
            cache = new ResultCache(this);
        }
        return cache;
    }

    /** Drops the formatted rows, so the next paint rebuilds them. */
    protected void invalidate() {
        if (cache != null) {
            cache.invalidate();
        }
    }

    public String getText() {
        return getDisplayName();
    }

    public boolean isContainer() {
        return false;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Buddy)) {
            return false;
        }
        Buddy buddy = (Buddy) other;
        return buddy.getAccount() == getAccount() && buddy.getId().toLowerCase().equals(getId().toLowerCase());
    }

    public int hashCode() {
        return getId().toLowerCase().hashCode();
    }

    public String toString() {
        return getId();
    }
}
