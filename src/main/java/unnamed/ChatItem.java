package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.ChatThread;

/**
 * A page of an ItemList (a tab): the contacts page or a chat. A chat keeps its ChatThread, and its
 * children are the thread's messages, or for a while the thread's info items instead
 * (setMessages swaps the vector). The tab strip shows its title, or the short title when space is
 * short.
 */
public class ChatItem extends Container {
    private String title;
    private String shortTitle;
    private Object thread;
    private Component focusTarget;
    private boolean unread;
    private int scrollX;

    public ChatItem(String id, String title, String shortTitle, CommandListener listener) {
        super(id, listener);
        this.title = title == null ? "" : title;
        this.shortTitle = shortTitle == null ? this.title : shortTitle;
    }

    public Object getThread() {
        return thread;
    }

    public void setThread(Object thread) {
        this.thread = thread;
    }

    /** The components the page shows: a chat's messages. */
    public Vector getMessages() {
        return children;
    }

    /** Shows another vector of components in place of the current one (messages or info items). */
    public void setMessages(Vector items) {
        children = items;
        for (int i = 0; i < items.size(); i++) {
            ((Component) items.elementAt(i)).setParent(this);
        }
        scroll = 0;
        invalid = true;
    }

    public void append(ChatMessage message) {
        addItem(message);
    }

    public void setTitles(String title, String shortTitle) {
        this.title = title == null ? "" : title;
        this.shortTitle = shortTitle == null ? this.title : shortTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * The buddies of this chat: the thread's contact and every participant found in the buddy
     * list of the thread's account.
     */
    public Vector getBuddies() {
        Vector result = new Vector();
        if (thread instanceof ChatThread) {
            ChatThread chatThread = (ChatThread) thread;
            if (chatThread.getContact() != null) {
                result.addElement(chatThread.getContact());
            }
            Enumeration e = chatThread.getMemberNames().elements();
            while (e.hasMoreElements()) {
                Buddy buddy = AppState.getInstance().getBuddies().getBuddy((String) e.nextElement(), chatThread.getAccount());
                if (buddy != null && !result.contains(buddy)) {
                    result.addElement(buddy);
                }
            }
        }
        return result;
    }

    /**
     * The component that takes focus when the page is shown: the one last set while it is still
     * on the page, otherwise the first focusable one.
     */
    public Component getFocusTarget() {
        if (focusTarget != null && focusTarget != this && canFocus(focusTarget) && focusTarget.isFocusable()) {
            return focusTarget;
        }
        Vector list = new Vector();
        collectFocusable(list);
        list.removeElement(this);
        return list.isEmpty() ? focusTarget : (Component) list.firstElement();
    }

    public void setFocusTarget(Component focusTarget) {
        this.focusTarget = focusTarget;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    public void setScrollY(int scrollY) {
        this.scroll = Math.max(0, Math.min(scrollY, Math.max(0, contentHeight - height)));
    }

    public void paint(Graphics g) {
        int left = originX;
        originX -= scrollX;
        super.paint(g);
        originX = left;
    }
}
