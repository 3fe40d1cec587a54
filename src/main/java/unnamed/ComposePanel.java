package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.UiTheme;

/**
 * The full-screen text entry of screen 1 ("edittext"), a native TextBox. It knows whom the text
 * is for (a chat's contact or room id, or a buddy from the contacts tree, and the account), shows
 * the latest line of the conversation as its title, and posts its commands to the ChatController
 * as source-less commands: 2 send (data = the text), 3 emoticons, 4 quick texts, 5 cancel.
 */
public class ComposePanel extends TextBox implements javax.microedition.lcdui.CommandListener {
    private static final int MAX_SIZE = 1000;
    /** Longest title shown; a longer line is cut and ends in "...". */
    private static final int MAX_TITLE = 60;

    private final CommandListener listener;
    private final Command sendCommand;
    private final Command emoticonCommand;
    private final Command quickTextCommand;
    private final Command cancelCommand;

    private String contactId;
    private Buddy buddy;
    private Account account;

    /**
     * @param storage what AppState.getStorage() gives (the settings, still null while the app
     *            starts); the text box keeps nothing there, what is typed goes to the listener.
     */
    public ComposePanel(CommandListener listener, Object storage) {
        super(UiTheme.getInstance().getString("%TXT_MESSAGE%"), "", MAX_SIZE, javax.microedition.lcdui.TextField.ANY);
        this.listener = listener;
        UiTheme localizer = UiTheme.getInstance();
        sendCommand = new Command(localizer.getString("%TXT_SEND%"), Command.OK, 1);
        emoticonCommand = new Command(localizer.getString("%TXT_INSERT_EMOTICON%"), Command.SCREEN, 2);
        quickTextCommand = new Command(localizer.getString("%TXT_INSERT_QUICKTEXT%"), Command.SCREEN, 3);
        cancelCommand = new Command(localizer.getString("%TXT_CANCEL%"), Command.BACK, 4);
        addCommand(sendCommand);
        addCommand(emoticonCommand);
        addCommand(quickTextCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        int code;
        if (command == sendCommand) {
            code = 2;
        } else if (command == emoticonCommand) {
            code = 3;
        } else if (command == quickTextCommand) {
            code = 4;
        } else if (command == cancelCommand) {
            code = 5;
        } else {
            return;
        }
        // Commands arrive on the system event thread; the app handles them under its lock.
        synchronized (AppState.getInstance().getLock()) {
            listener.handleCommand(new MenuCommand(null, code, code == 2 ? getString() : null));
        }
    }

    /** The contact or room id the text goes to, null when it goes to a buddy from the tree. */
    public String getRecipient() {
        return contactId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /** The buddy the text goes to when no contact id is set. */
    public Buddy getContact() {
        return buddy;
    }

    public Buddy getBuddy() {
        return buddy;
    }

    public void setBuddy(Buddy buddy) {
        this.buddy = buddy;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /** Shows the line being answered (the last message) as the title; empty shows "Message". */
    public void setQuotedText(String quotedText) {
        showLine(quotedText);
    }

    /** Shows a line that arrived in the conversation while the user writes. */
    public void appendMessage(String message) {
        showLine(message);
    }

    private void showLine(String line) {
        String plain = line == null ? "" : stripMarkup(line).trim();
        if (plain.length() == 0) {
            setTitle(UiTheme.getInstance().getString("%TXT_MESSAGE%"));
        } else {
            setTitle(plain.length() > MAX_TITLE ? plain.substring(0, MAX_TITLE - 3) + "..." : plain);
        }
    }

    /** Removes the `...` colour and icon marks, which a TextBox title cannot show. */
    private static String stripMarkup(String text) {
        StringBuffer out = new StringBuffer(text.length());
        boolean inMark = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '`') {
                inMark = !inMark;
            } else if (!inMark) {
                out.append(c == '\n' ? ' ' : c);
            }
        }
        return out.toString();
    }

    /** Inserts text (an emoticon code or a quick text) at the caret, as far as there is room. */
    public void insertText(String text) {
        if (text == null) {
            return;
        }
        int room = getMaxSize() - size();
        if (room <= 0) {
            return;
        }
        insert(text.length() > room ? text.substring(0, room) : text, getCaretPosition());
    }
}
