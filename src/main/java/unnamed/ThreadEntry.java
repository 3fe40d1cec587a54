package unnamed;

/**
 * The information entry of a chat thread, e.g. its participant list, shown inside the thread's
 * chat tab in place of the messages.
 */
public final class ThreadEntry extends TextArea {
    public ThreadEntry(String id, String text, CommandListener listener) {
        super(id, text, listener);
    }

    /** The chat tab the entry is shown in; it is the entry's parent for layout and scrolling. */
    public void setThreadNode(ChatItem threadNode) {
        setParent(threadNode);
    }
}
