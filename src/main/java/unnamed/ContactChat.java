package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.ChatThread;

/**
 * The tab of one conversation (a ChatThread): its messages and, when direct text input is on, an
 * inline input field under them. Keys typed while the tab is shown go to that field; the first
 * typed character tells the other side that the user is typing.
 */
public class ContactChat extends ChatItem implements ChatView {
    private final ChatInputField inputField;
    private boolean composing;
    private boolean pendingNotification;
    private int index;

    public ContactChat(String contactId) {
        super(contactId, contactId, contactId, AppState.getInstance().getEventHandler());
        inputField = new ChatInputField(contactId + "_input", listener, this);
    }

    /** Whether the inline input is shown: direct text input is on in the settings. */
    private boolean isInputShown() {
        AppSettings settings = AppState.getInstance().getSettings();
        return settings != null && settings.isDirectTextInput();
    }

    public ChatInputField getInputField() {
        return inputField;
    }

    public boolean isComposing() {
        return composing;
    }

    public void setComposing(boolean composing) {
        this.composing = composing;
    }

    public boolean hasPendingNotification() {
        return pendingNotification;
    }

    /** Set by ChatNotifier when it notified a message of this tab, cleared when the tab closes. */
    public void setPendingNotification(boolean pendingNotification) {
        this.pendingNotification = pendingNotification;
    }

    /** Position of the tab in the tab strip. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The component the user writes in: the inline input field. */
    public Component getContact() {
        return inputField;
    }

    public void setTitle(String title) {
        setTitles(title, title);
    }

    /**
     * Called by the input field after its text changed. Typing into an empty field starts the
     * composing state and tells the other side; emptying the field ends it.
     */
    void inputChanged() {
        boolean typing = !inputField.isEmpty();
        if (typing != composing) {
            composing = typing;
            sendTyping(typing);
        }
        MainScreen screen = AppState.getInstance().getMainScreen();
        if (screen != null) {
            screen.updateSoftKeys();
        }
    }

    /** Same rules as ChatController uses for the compose screen: a room or a single buddy. */
    private void sendTyping(boolean typing) {
        MessengerConnection connection = AppState.getInstance().getConnection();
        Object thread = getThread();
        if (connection == null || !(thread instanceof ChatThread)) {
            return;
        }
        ChatThread chatThread = (ChatThread) thread;
        if (chatThread.getParticipants().size() >= 2) {
            if (chatThread.getRoomId() != null) {
                connection.sendRoomTyping(chatThread, typing);
            }
            return;
        }
        Buddy buddy = chatThread.getBuddy();
        if (buddy != null) {
            connection.sendTyping(buddy, typing);
        }
    }

    /** Typing keys go to the inline input field while it is shown. */
    protected boolean handleKey(int keyCode, int action) {
        if (isInputShown()) {
            return inputField.handleKey(keyCode, action);
        }
        return super.handleKey(keyCode, action);
    }

    /** Height left for the messages above the input field. */
    private int getInputHeight() {
        if (!isInputShown()) {
            return 0;
        }
        inputField.setWidth(width);
        inputField.layout();
        return inputField.getHeight();
    }

    public void layoutItems() {
        int inputHeight = getInputHeight();
        if (inputHeight == 0 || !fixedHeight) {
            super.layoutItems();
            if (inputHeight > 0) {
                // A tab that takes the height of its content puts the field below it.
                height += inputHeight;
            }
            return;
        }
        int full = height;
        height = Math.max(0, full - inputHeight);
        super.layoutItems();
        height = full;
    }

    protected void ensureVisible(Component c) {
        int inputHeight = fixedHeight ? getInputHeight() : 0;
        int full = height;
        height = Math.max(0, full - inputHeight);
        super.ensureVisible(c);
        height = full;
    }

    public void paint(Graphics g) {
        int inputHeight = getInputHeight();
        if (inputHeight == 0) {
            super.paint(g);
            return;
        }
        int full = height;
        height = Math.max(0, full - inputHeight);
        super.paint(g);
        height = full;
        inputField.originX = originX;
        inputField.originY = originY + full - inputHeight;
        inputField.paint(g);
    }

    public void handlePointer(int px, int py, int type) {
        int inputHeight = getInputHeight();
        if (inputHeight > 0 && py >= height - inputHeight) {
            // A tap on the field sends what was typed, as FIRE does.
            if (type == 3) {
                inputField.handleKey(0, FIRE);
            }
            return;
        }
        super.handlePointer(px, py, type);
    }
}
