package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A list of buddies shown as one group of the contacts tree: a header row with the title and,
 * while expanded, one row per buddy in the order of its comparator. Subclasses are the buddy
 * groups of an account (GroupNode) and the recent chats (RecentChatsList).
 * State: 0 = nothing but a placeholder line, 2 = holds buddies.
 */
public class ListScreen implements TreeNode, DataSource {
    protected final SortedList items;
    protected int buddyCount;
    protected int unreadCount;
    /** While set, changes do not refresh the view (used while the tree fills the list). */
    protected boolean updatesPaused;
    protected ContactsTree view;
    protected String title;
    private int state;
    private boolean expanded = true;

    public ListScreen(String title, Comparator comparator, ContactsTree view) {
        this.title = title;
        this.items = new SortedList(comparator);
        this.view = view;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return title;
    }

    public void setView(ContactsTree view) {
        this.view = view;
    }

    public void setUpdatesPaused(boolean paused) {
        this.updatesPaused = paused;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getBuddyCount() {
        return buddyCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /** Adds a buddy row in sorted place. */
    public void addItem(Buddy buddy) {
        items.add(buddy);
        ++buddyCount;
        if (buddy.isUnread()) {
            ++unreadCount;
        }
        setState(2);
        refreshView();
    }

    /** Removes the row of the buddy equal to this one; returns whether there was one. */
    public boolean remove(Buddy buddy) {
        Object removed = items.remove(buddy);
        if (!(removed instanceof Buddy)) {
            return false;
        }
        --buddyCount;
        if (((Buddy) removed).isUnread()) {
            --unreadCount;
        }
        refreshView();
        return true;
    }

    /** Removes every row. */
    public void clear() {
        items.removeAll();
        buddyCount = 0;
        unreadCount = 0;
        setState(0);
        refreshView();
    }

    /** 2: a header row over the buddy rows; RecentChatsList answers 1. */
    public int getViewType() {
        return 2;
    }

    /** The header row plus, while expanded, the buddy rows (without offline ones when hiding them). */
    public int getRowCount(boolean hideOffline) {
        if (!isExpanded()) {
            return 1;
        }
        return 1 + (hideOffline ? buddyCount - getOfflineCount() : buddyCount);
    }

    /** Whether the list has no rows of its own, so there is nothing to open. */
    public boolean isExplorable() {
        return items.isEmpty();
    }

    /**
     * The row index of the item below the header (0 = first buddy row), -1 when it is not
     * shown. Hidden offline buddies do not count when hideOffline is set.
     */
    public int indexOf(DataSource target, boolean hideOffline) {
        if (target == null) {
            return 0;
        }
        int index = 0;
        for (Enumeration entries = items.elements(); entries.hasMoreElements();) {
            Object entry = entries.nextElement();
            if (hideOffline && entry instanceof Buddy && !((Buddy) entry).isOnline()) {
                continue;
            }
            if (entry == target || target.equals(entry)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /** The item selected in this list, or null. */
    public DataSource getCurrentDir() {
        return (DataSource) items.getSelected();
    }

    /** Marks the item selected in this list (null clears it). */
    public void select(DataSource item) {
        items.select(item);
    }

    /** The group headers this list shows in the tree: the list itself. */
    public Vector getChildren() {
        Vector children = new Vector(1);
        children.addElement(this);
        return children;
    }

    /** The rows below the header, in order. */
    public Enumeration elements() {
        return items.elements();
    }

    public boolean isContainer() {
        return true;
    }

    /** The number of offline buddies in the list. */
    public int getOfflineCount() {
        int count = 0;
        for (Enumeration entries = items.elements(); entries.hasMoreElements();) {
            Object entry = entries.nextElement();
            if (entry instanceof Buddy && !((Buddy) entry).isOnline()) {
                ++count;
            }
        }
        return count;
    }

    protected void refreshView() {
        if (!updatesPaused && view != null) {
            view.refresh(false);
        }
    }
}
