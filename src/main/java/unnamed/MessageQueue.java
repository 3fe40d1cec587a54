package unnamed;

import java.util.Vector;

/**
 * FIFO double-ended queue of request Hashtables used by {@link MessengerConnection}. Callers also
 * use the queue object as a monitor (wait/notifyAll).
 */
public final class MessageQueue {
    private final Vector items = new Vector();

    public synchronized void add(Object item) {
        this.items.addElement(item);
    }

    public synchronized void addFirst(Object item) {
        this.items.insertElementAt(item, 0);
    }

    /** @return the head, or null when empty */
    public synchronized Object peek() {
        return this.items.isEmpty() ? null : this.items.elementAt(0);
    }

    /** @return the removed head, or null when empty */
    public synchronized Object removeFirst() {
        if (this.items.isEmpty()) {
            return null;
        }
        Object head = this.items.elementAt(0);
        this.items.removeElementAt(0);
        return head;
    }

    /** @return the removed tail, or null when empty */
    public synchronized Object removeLast() {
        if (this.items.isEmpty()) {
            return null;
        }
        Object tail = this.items.lastElement();
        this.items.removeElementAt(this.items.size() - 1);
        return tail;
    }

    public synchronized boolean isEmpty() {
        return this.items.isEmpty();
    }

    public synchronized int size() {
        return this.items.size();
    }

    public synchronized void clear() {
        this.items.removeAllElements();
    }
}
