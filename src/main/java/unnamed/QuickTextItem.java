package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.NetworkType;

/**
 * One of the six quick texts on the "quicktexts" page. FIRE posts code 1 like any text item (the
 * ChatController then inserts or edits it). In edit mode the item shows its title in front of
 * the text; showOptions lets the user change the text in a TextBox and posts code 41 so the
 * ChatController stores it.
 */
public class QuickTextItem extends TextItem {
    private static final int MAX_SIZE = 200;

    private final int index;
    private final String title;
    private boolean editMode;

    public QuickTextItem(String id, int index, String title, String text, CommandListener listener, NetworkType network) {
        super(id, text, listener, network);
        this.index = index;
        this.title = title;
        setFocusable(true);
    }

    /** The slot of the text, 0 to 5. */
    public int getIndex() {
        return index;
    }

    /** In edit mode the title is shown in front of the text. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        setPrefix(editMode ? title + ": " : "");
    }

    /** For a quick text, enabled means open for editing: AppSettings builds them closed. */
    public void setEnabled(boolean enabled) {
        setEditMode(enabled);
    }

    public boolean isEnabled() {
        return editMode;
    }

    /** A quick text stays selectable whether or not it is in edit mode. */
    public boolean isFocusable() {
        return focusable && visible;
    }

    /** Opens the text in a TextBox; OK stores it (code 41), Cancel leaves it as it was. */
    public void showOptions() {
        final Display display = Display.getDisplay(AppMIDlet.getInstance());
        final Displayable previous = display.getCurrent();
        final TextBox box = new TextBox(title, getText().length() > MAX_SIZE ? getText().substring(0, MAX_SIZE) : getText(), MAX_SIZE,
                javax.microedition.lcdui.TextField.ANY);
        final Command ok = new Command(localizer.getString("%TXT_OK%"), Command.OK, 1);
        Command cancel = new Command(localizer.getString("%TXT_CANCEL%"), Command.BACK, 2);
        box.addCommand(ok);
        box.addCommand(cancel);
        box.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                display.setCurrent(previous);
                if (command == ok) {
                    // The command arrives on the system event thread; the app works under its lock.
                    synchronized (AppState.getInstance().getLock()) {
                        setText(box.getString());
                        post(41, getText());
                    }
                }
            }
        });
        display.setCurrent(box);
    }
}
