package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.UiTheme;

/**
 * The bar at the top of the screen. It shows a notice set with setTitle (e.g. "disconnected")
 * or else the current screen's title, and on the contacts page the signed-in user and status.
 * Over the contacts tree it can be expanded: it then lists the user's own login and accounts one
 * at a time; LEFT and RIGHT pick one and FIRE posts code 2 with it (edit account) to the
 * application's handler.
 */
public class TitleBar {
    private final MainScreen screen;
    private final UiTheme localizer = UiTheme.getInstance();
    private String screenTitle = "";
    private String notice = "";
    private Credentials credentials;
    private boolean visible = true;
    private boolean expanded;
    private int selectedEntry;
    private int lineHeight;

    public TitleBar(MainScreen screen) {
        this.screen = screen;
    }

    public void layout() {
        lineHeight = localizer.getLineHeight(1) + 6;
    }

    public int getHeight() {
        if (!visible) {
            return 0;
        }
        if (lineHeight == 0) {
            layout();
        }
        return expanded ? 2 * lineHeight : lineHeight;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            selectedEntry = 0;
        }
    }

    /** The title of the screen that is now shown. */
    public void setTop(String title) {
        this.screenTitle = title == null ? "" : title;
    }

    /** ScreenSlot.TITLEBAR_HIDDEN hides the bar over the screen, anything else shows it. */
    public void setState(int state) {
        this.visible = state != ScreenSlot.TITLEBAR_HIDDEN;
    }

    /** A notice (may carry colour markup) shown instead of the title; "" clears it. */
    public void setTitle(String title) {
        this.notice = title == null ? "" : title;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /** The user's own login followed by the accounts. */
    private Vector getEntries() {
        Vector entries = new Vector();
        if (credentials != null) {
            entries.addElement(credentials);
        }
        AppState appState = AppState.getInstance();
        Vector accounts = appState.getAccounts();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                entries.addElement(accounts.elementAt(i));
            }
        }
        return entries;
    }

    private String describe(Object entry) {
        if (entry instanceof Credentials) {
            Credentials c = (Credentials) entry;
            return c.getUsername() + " (" + c.getStatus().getLabel() + ")";
        }
        if (entry instanceof Account) {
            Account a = (Account) entry;
            return a.getNetworkLabel() + ": " + a.getDisplayName();
        }
        return String.valueOf(entry);
    }

    /**
     * Acts on a key action while expanded.
     * @return true when the action was not used.
     */
    public boolean handleAction(int action) {
        if (!expanded) {
            return true;
        }
        Vector entries = getEntries();
        if (action == Component.LEFT || action == Component.RIGHT) {
            if (!entries.isEmpty()) {
                int size = entries.size();
                selectedEntry = (selectedEntry + (action == Component.LEFT ? size - 1 : 1)) % size;
            }
            return false;
        }
        if (action == Component.FIRE) {
            if (selectedEntry < entries.size()) {
                CommandListener handler = AppState.getInstance().getEventHandler();
                handler.handleCommand(new MenuCommand(screen, 2, entries.elementAt(selectedEntry)));
            }
            return false;
        }
        return true;
    }

    /**
     * @return true when the bar was painted.
     */
    public boolean paint(Graphics g) {
        if (!visible) {
            return false;
        }
        int width = MessengerCanvas.getScreenWidth();
        int height = getHeight();
        UiTheme.fillGradient(g, 0, 0, width, height, localizer.getColor(UiTheme.paletteAlt), localizer.getColor(UiTheme.paletteDark));
        String text = notice;
        if (text.length() == 0) {
            text = screenTitle;
            if (screen.getCurrentScreenIndex() == 0 && credentials != null) {
                text = describe(credentials);
            }
        }
        localizer.setTextColor(0x000000);
        localizer.drawText(g, text, width / 2, 3, true, false, NetworkType.DEFAULT);
        if (expanded) {
            Vector entries = getEntries();
            int y = lineHeight + 3;
            g.setColor(localizer.getColor(UiTheme.paletteLight));
            g.fillRect(0, lineHeight, width, lineHeight);
            g.setColor(0x000000);
            if (entries.size() > 1) {
                g.drawString("<", 2, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(">", width - 2, y, Graphics.TOP | Graphics.RIGHT);
            }
            if (selectedEntry < entries.size()) {
                localizer.setTextColor(0x000000);
                localizer.drawText(g, describe(entries.elementAt(selectedEntry)), width / 2, y, true, false, NetworkType.DEFAULT);
            }
        }
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.drawLine(0, height - 1, width - 1, height - 1);
        return true;
    }
}
