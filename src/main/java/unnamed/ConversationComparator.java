package unnamed;

/**
 * Orders the recent-chats list: rows that are not chat items (the "no recent chats" line) first,
 * then chat items in the order they were added, the newest last.
 */
public final class ConversationComparator implements Comparator {
    public int compare(Object first, Object second) {
        boolean firstItem = first instanceof ChatContactItem;
        boolean secondItem = second instanceof ChatContactItem;
        if (!firstItem || !secondItem) {
            return (firstItem ? 1 : 0) - (secondItem ? 1 : 0);
        }
        return ((ChatContactItem) first).getSequence() - ((ChatContactItem) second).getSequence();
    }
}
