package unnamed;

/**
 * Exposes a chat view's index, enabled state, contact and title.
 */
public interface ChatView {
    int getIndex();

    void setIndex(int index);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    Component getContact();

    void setTitle(String title);
}
