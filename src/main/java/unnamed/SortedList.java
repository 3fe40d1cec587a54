package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A list kept in the order of its comparator, with one optional selected element. The elements
 * sit in a ring of Node cells around a head cell: payload is the element, flag marks the
 * selected cell and parent points at the head, so a cell knows the list it belongs to.
 */
public final class SortedList {
    private final Node head = new Node();
    private final Comparator comparator;
    private int size;

    public SortedList(Comparator comparator) {
        this.comparator = comparator;
    }

    /** Inserts after every element that does not sort after it, so equal elements keep their order. */
    public void add(Object element) {
        Node cell = new Node();
        cell.payload = element;
        cell.parent = head;
        Node before = head.next;
        while (before != head && (comparator == null || comparator.compare(before.payload, element) <= 0)) {
            before = before.next;
        }
        cell.next = before;
        cell.prev = before.prev;
        before.prev.next = cell;
        before.prev = cell;
        size++;
    }

    /** Removes the first element equal to the given one and returns it, or null when none is. */
    public Object remove(Object element) {
        Node cell = find(element);
        if (cell == null) {
            return null;
        }
        cell.prev.next = cell.next;
        cell.next.prev = cell.prev;
        cell.prev = cell;
        cell.next = cell;
        cell.parent = cell;
        cell.selected = false;
        size--;
        return cell.payload;
    }

    public boolean contains(Object element) {
        return find(element) != null;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public void removeAll() {
        head.next = head;
        head.prev = head;
        size = 0;
    }

    /** The elements in order; a snapshot, so the list may change while it is walked. */
    public Enumeration elements() {
        Vector copy = new Vector(size);
        for (Node cell = head.next; cell != head; cell = cell.next) {
            copy.addElement(cell.payload);
        }
        return copy.elements();
    }

    public Object getSelected() {
        for (Node cell = head.next; cell != head; cell = cell.next) {
            if (cell.selected) {
                return cell.payload;
            }
        }
        return null;
    }

    /** Marks the element equal to the given one as selected; null or an absent element clears it. */
    public void select(Object element) {
        Node chosen = element == null ? null : find(element);
        for (Node cell = head.next; cell != head; cell = cell.next) {
            cell.selected = cell == chosen;
        }
    }

    private Node find(Object element) {
        for (Node cell = head.next; cell != head; cell = cell.next) {
            if (cell.payload == element || (element != null && element.equals(cell.payload))) {
                return cell;
            }
        }
        return null;
    }
}
