package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.Account;
import unnamed.Buddy;
import unnamed.ChatItem;
import unnamed.ContactChat;
import unnamed.ThreadEntry;

/**
 * A chat representation. Manages the chat item in the contact list.
 */
public final class ChatThread {

    private final String contactId;
    private final Account account;
    private final Vector memberNames;
    private final ChatItem threadNode;
    private final Vector messages;
    private final Vector items;
    private final Buddy contact;
    private String displayName;
    private String subtitle;
    private boolean updated;
    
    public ChatThread(String contactId, Account account, String displayName) {
        this.contactId = contactId;
        this.account = account;
        this.displayName = displayName;
        this.contact = AppState.get().getBuddies().getBuddy(contactId, account);
        this.subtitle = null;
        this.memberNames = new Vector();

        threadNode = new ContactChat(contactId);
        threadNode.setThread(this);
        messages = threadNode.getMessages();

        items = new Vector();

        ThreadEntry item = new ThreadEntry("", "", null);
        item.setThreadNode(threadNode);
        items.addElement(item);

        updateTitle();
    }
    
    private void updateTitle() {
        String normalTitle = null;
        String collapsedTitle = null;
        if (memberNames.size() > 1) {
            normalTitle = "`i" + account.getStatus().getIndex() + "``c0` ("
                    + memberNames.size() + ")";
            collapsedTitle = "`c0`(" + memberNames.size() + ")";
        } else {
            String name = displayName.length() < 5 ? displayName : displayName.substring(
                    0, 5);
            normalTitle = "`i" + account.getStatus().getIndex() + "``c0` " + name;
            name = displayName.length() < 3 ? displayName : displayName.substring(0, 3);
            collapsedTitle = "`c0`" + name;
        }
        threadNode.setTitles(normalTitle, collapsedTitle);
    }
    
    /**
     * Add a new member to the chat.
     * @param m new member
     * @param subtitle optional subtitle
     * @return true if the member did not exist previously
     */
    public final boolean addMember(String m, String subtitle) {
        updated = true;
        boolean added = false;
        if (!memberNames.contains(m)) {
            memberNames.addElement(m);
            added = true;
        }

        if (subtitle != null) {
            this.subtitle = subtitle;
        }
        updateTitle();
        return added;
    }
    
    /**
     * Remove a member from the chat.
     * @param m member to remove
     */
    public final void removeMember(String m) {
        memberNames.removeElement(m);
        
        // if only one member left, might need to re-set the chat item's title
        if (memberNames.size() == 1) {
            m = (String) memberNames.firstElement();
            Buddy buddy = AppState.get().getBuddies().getBuddy(m, account);
            displayName = (buddy != null) ? buddy.getDisplayName() : m;
        }
        updateTitle();
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getContactId() {
        return contactId;
    }

    public final Vector getMemberNames() {
        return memberNames;
    }

    public final ChatItem getThreadNode() {
        return threadNode;
    }

    public final Account getAccount() {
        return account;
    }

    public final Vector getMessages() {
        return messages;
    }

    public final Vector getItems() {
        return items;
    }

    public final Buddy getContact() {
        return contact;
    }

    public final boolean isUpdated() {
        return updated;
    }

    /** Same as {@link #getContact()}. */
    public final Buddy getBuddy() {
        return getContact();
    }

    /** Same as {@link #getThreadNode()}. */
    public final ChatItem getChatItem() {
        return getThreadNode();
    }

    /** Same as {@link #getMemberNames()}. */
    public final Vector getParticipants() {
        return getMemberNames();
    }

    /** The room id (null for a one-to-one chat); same as {@link #getSubtitle()}. */
    public final String getRoomId() {
        return getSubtitle();
    }

    /** Same as {@link #getSubtitle()}. */
    public final String getRoom() {
        return getSubtitle();
    }

    /** The user id of a one-to-one chat; same as {@link #getContactId()}. */
    public final String getRecipient() {
        return getContactId();
    }

}
