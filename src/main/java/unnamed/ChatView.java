package unnamed;

import java.util.Vector;

/**
 * Exposes a chat view's index, enabled state, contact, title, inline input and conversation.
 */
public interface ChatView {
    int getIndex();

    void setIndex(int index);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    Component getContact();

    void setTitle(String title);

    /** The inline text input of a chat tab, or null when it has none. */
    ChatInputField getInputField();

    /** The conversation the view shows (a ChatThread). */
    Object getThread();

    /** Whether the user is typing in the view (the typing state was sent). */
    boolean isComposing();

    void setComposing(boolean composing);

    /** Whether an incoming-message notification was given for the view. */
    boolean hasPendingNotification();

    Vector getMessages();
}
