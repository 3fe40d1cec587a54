package unnamed;

import com.ralnerex.messenger.PresenceStatus;

/**
 * A buddy's row in the recent-chats list. It stands for the buddy it wraps, so name, presence
 * and the unread flag are always the buddy's own; it also knows the list it belongs to and when
 * it was added, which ConversationComparator orders by.
 */
public final class ChatContactItem extends Buddy {
    private static int counter;

    private final Buddy buddy;
    private final int sequence;
    private ListScreen owner;

    public ChatContactItem(Buddy buddy, ListScreen owner) {
        super(buddy.getAccount(), buddy.getId(), buddy.getName(), buddy.getGroupName());
        this.buddy = buddy;
        this.owner = owner;
        this.sequence = ++counter;
    }

    public Buddy getBuddy() {
        return buddy;
    }

    public void setOwner(ListScreen owner) {
        this.owner = owner;
    }

    public ListScreen getOwner() {
        return owner;
    }

    /** The order in which items were made; later items sort further down. */
    public int getSequence() {
        return sequence;
    }

    public String getName() {
        return buddy.getName();
    }

    public void setName(String name) {
        buddy.setName(name);
    }

    public String getNickname() {
        return buddy.getNickname();
    }

    public void setNickname(String nickname) {
        buddy.setNickname(nickname);
    }

    public PresenceStatus getStatus() {
        return buddy.getStatus();
    }

    public void setStatus(PresenceStatus status) {
        buddy.setStatus(status);
    }

    public String getPersonalMessage() {
        return buddy.getPersonalMessage();
    }

    public void setPersonalMessage(String personalMessage) {
        buddy.setPersonalMessage(personalMessage);
    }

    public String getAvatarUrl() {
        return buddy.getAvatarUrl();
    }

    public void setAvatarUrl(String avatarUrl) {
        buddy.setAvatarUrl(avatarUrl);
    }

    public boolean isBlocked() {
        return buddy.isBlocked();
    }

    public void setBlocked(boolean blocked) {
        buddy.setBlocked(blocked);
    }

    public boolean isUnread() {
        return buddy.isUnread();
    }

    public void setUnread(boolean unread) {
        buddy.setUnread(unread);
    }

    /** The wrapped buddy's rows, which its setters keep up to date. */
    public ResultCache getCache() {
        return buddy.getCache();
    }
}
