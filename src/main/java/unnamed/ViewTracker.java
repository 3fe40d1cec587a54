package unnamed;

import java.util.Vector;

/**
 * The view history: the tracked items the user has left, oldest first, at most MAX_SIZE of them.
 */
public final class ViewTracker {
    private static final int MAX_SIZE = 20;
    private static final Vector history = new Vector();

    private ViewTracker() {
    }

    /** Forgets the whole history. */
    public static synchronized void reset() {
        history.removeAllElements();
    }

    /** Adds an item the user has just left; the oldest entry goes when the history is full. */
    public static synchronized void record(TrackableItem item) {
        history.removeElement(item);
        history.addElement(item);
        if (history.size() > MAX_SIZE) {
            history.removeElementAt(0);
        }
    }
}
