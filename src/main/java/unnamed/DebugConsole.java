package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.AppState;

/**
 * The debug log: keeps the most recent log lines and shows them on the "log" screen (screen 4),
 * in the screen's text area (the screen content itself, or its child "logtext").
 */
public final class DebugConsole {

    /** How many lines are kept. */
    private static final int MAX_LINES = 100;

    private static final Vector lines = new Vector();

    private DebugConsole() {
    }

    /** Prints a line and adds it to the log, dropping the oldest beyond {@link #MAX_LINES}. */
    public static void log(String line) {
        System.out.println(line);
        synchronized (lines) {
            lines.addElement(line);
            while (lines.size() > MAX_LINES) {
                lines.removeElementAt(0);
            }
        }
    }

    /** The kept lines, oldest first, one per line. */
    public static String getText() {
        StringBuffer b = new StringBuffer();
        synchronized (lines) {
            for (int i = 0; i < lines.size(); i++) {
                b.append((String) lines.elementAt(i)).append('\n');
            }
        }
        return b.toString();
    }

    /** Fills the log screen with the kept lines and switches to it. */
    public static void show() {
        MainScreen screens = AppState.getInstance().getMainScreen();
        Component content = screens.getScreen(4).getContent();
        Component text = content instanceof TextArea ? content : content.find("logtext");
        if (text instanceof TextArea) {
            ((TextArea) text).setText(getText());
        }
        screens.switchScreen(4, true);
    }
}
