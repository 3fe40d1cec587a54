package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.UiTheme;

/**
 * The soft-key bar at the bottom of the screen with three slots: 0 left soft key, 1 centre
 * (fire) key, 2 right soft key. Each slot keeps its label, its command code and an optional
 * submenu. Pressing a slot opens its submenu as a popup, or posts its code with the label as
 * data to the application's handler (a dialog's keys go to the dialog's listener with no data).
 * A centre slot with code -1 and no submenu leaves the key to the focused widget.
 */
public class MenuBar {
    private static final int SLOTS = 3;

    private final MainScreen screen;
    private final AppState appState;
    private final UiTheme localizer = UiTheme.getInstance();
    private final String[] labels = new String[SLOTS];
    private final int[] codes = new int[SLOTS];
    private final MenuCommand[][] submenus = new MenuCommand[SLOTS][];
    private final CommandListener[] targets = new CommandListener[SLOTS];
    private int height;

    public MenuBar(MainScreen screen, AppState appState) {
        this.screen = screen;
        this.appState = appState;
        clear();
    }

    public void layout() {
        height = localizer.getLineHeight(1) + 6;
    }

    public int getHeight() {
        if (height == 0) {
            layout();
        }
        return height;
    }

    /** Empties every slot. */
    public void clear() {
        for (int i = 0; i < SLOTS; i++) {
            labels[i] = null;
            codes[i] = -1;
            submenus[i] = null;
            targets[i] = null;
        }
    }

    /** Sets a slot; its code goes to the application's handler with the label as data. */
    public void setSoftKey(int slot, String label, int code, MenuCommand[] submenu) {
        labels[slot] = label;
        codes[slot] = code;
        submenus[slot] = submenu;
        targets[slot] = null;
    }

    /** Sets a slot whose code goes to this listener with no data (a dialog's key). */
    public void setDialogKey(int slot, String label, int code, CommandListener target) {
        labels[slot] = label;
        codes[slot] = code;
        submenus[slot] = null;
        targets[slot] = target;
    }

    /** The label shown in a slot, or null for an empty slot. */
    public String getLabel(int slot) {
        return labels[slot];
    }

    /** Whether pressing the slot does something by itself. */
    private boolean isActive(int slot) {
        return labels[slot] != null && (codes[slot] >= 0 || submenus[slot] != null);
    }

    /** Carries out a slot: opens its submenu or posts its code. */
    private void press(int slot) {
        if (!isActive(slot)) {
            return;
        }
        if (submenus[slot] != null) {
            screen.getDisplayHost().showPopup(new PopupMenu(screen, submenus[slot], slot));
            return;
        }
        if (targets[slot] != null) {
            targets[slot].handleCommand(new MenuCommand(screen, codes[slot], null));
        } else {
            appState.getEventHandler().handleCommand(new MenuCommand(screen, codes[slot], labels[slot]));
        }
    }

    /**
     * Takes soft keys, the fire key when the centre slot acts by itself, and every key while a
     * popup is open.
     * @return false when the key was consumed.
     */
    public boolean acceptKey(int keyCode) {
        if (MainScreen.activePopup != null) {
            MainScreen.activePopup.handleKey(keyCode, MessengerCanvas.getAction(keyCode));
            return false;
        }
        if (keyCode == MessengerCanvas.KEY_SOFT_LEFT) {
            press(0);
            return false;
        }
        if (keyCode == MessengerCanvas.KEY_SOFT_RIGHT) {
            press(2);
            return false;
        }
        if (MessengerCanvas.getAction(keyCode) == Component.FIRE && isActive(1)) {
            press(1);
            return false;
        }
        return true;
    }

    /** Opens the left slot's menu. */
    public void openMenu() {
        if (submenus[0] != null) {
            press(0);
        }
    }

    /**
     * A press on the bar acts on the slot under it (left, centre, right third).
     * @return true when the event was used here.
     */
    public boolean handlePointer(int x, int y, int type) {
        int screenHeight = MessengerCanvas.getScreenHeight();
        if (y < screenHeight - getHeight()) {
            return false;
        }
        int width = MessengerCanvas.getScreenWidth();
        int slot = x < width / 3 ? 0 : x < width * 2 / 3 ? 1 : 2;
        if (slot == 1 && !isActive(1)) {
            // The centre slot without a command of its own is the focused widget's fire.
            return false;
        }
        if (type == 1) {
            press(slot);
        }
        return true;
    }

    public void paint(Graphics g) {
        int width = MessengerCanvas.getScreenWidth();
        int top = MessengerCanvas.getScreenHeight() - getHeight();
        UiTheme.fillGradient(g, 0, top, width, getHeight(), localizer.getColor(UiTheme.paletteAlt), localizer.getColor(UiTheme.paletteDark));
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.drawLine(0, top, width - 1, top);
        g.setFont(localizer.getFont(1));
        g.setColor(0x000000);
        int y = top + 3;
        if (labels[0] != null) {
            g.drawString(labels[0], 3, y, Graphics.TOP | Graphics.LEFT);
        }
        if (labels[1] != null) {
            g.drawString(labels[1], width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (labels[2] != null) {
            g.drawString(labels[2], width - 3, y, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
