package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.AppState;

/**
 * The contacts of all signed-in accounts, as the server reported them. The listener for server
 * events adds, replaces and removes buddies here; each change reloads the contacts tree.
 */
public final class BuddyList {
    private final Vector buddies = new Vector();

    /** The buddy with this id (ignoring case) on this account, or null. */
    public Buddy getBuddy(String id, Account account) {
        if (id == null) {
            return null;
        }
        String key = id.toLowerCase();
        synchronized (buddies) {
            for (int i = 0; i < buddies.size(); i++) {
                Buddy buddy = (Buddy) buddies.elementAt(i);
                if (buddy.getAccount() == account && buddy.getId().toLowerCase().equals(key)) {
                    return buddy;
                }
            }
        }
        return null;
    }

    /** Same as getBuddy(id, account). */
    public Buddy findBuddy(String id, Account account) {
        return getBuddy(id, account);
    }

    /** The live vector of all buddies. */
    public Vector getBuddies() {
        return buddies;
    }

    /** Adds a buddy; one equal to it (same account and id) is replaced. */
    public void add(Buddy buddy) {
        synchronized (buddies) {
            int index = buddies.indexOf(buddy);
            if (index >= 0) {
                buddies.setElementAt(buddy, index);
            } else {
                buddies.addElement(buddy);
            }
        }
        changed();
    }

    /** Removes the buddy equal to this one; returns whether there was one. */
    public boolean remove(Buddy buddy) {
        boolean removed;
        synchronized (buddies) {
            removed = buddies.removeElement(buddy);
        }
        if (removed) {
            changed();
        }
        return removed;
    }

    /** Removes every buddy of the account, as after it signed out. */
    public void clear(Account account) {
        boolean removed = false;
        synchronized (buddies) {
            for (int i = buddies.size() - 1; i >= 0; i--) {
                if (((Buddy) buddies.elementAt(i)).getAccount() == account) {
                    buddies.removeElementAt(i);
                    removed = true;
                }
            }
        }
        if (removed) {
            changed();
        }
    }

    /** Shows the change in the contacts tree, once the tree exists. */
    private void changed() {
        MainScreen screen = AppState.getInstance().getMainScreen();
        if (screen != null && screen.getContactsTree() != null) {
            screen.reloadContacts();
        }
    }
}
