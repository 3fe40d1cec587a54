package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The layer above the screens: a stack of dialogs (the top one is current and takes the keys and
 * soft keys), an optional overlay, and the open popup menu. Switching screens with suspend drops
 * the overlay until the next show.
 */
public class DisplayHost {
    private final MainScreen screen;
    private final Vector dialogs = new Vector();
    private Overlay overlay;
    private boolean suspended;

    public DisplayHost(MainScreen screen) {
        this.screen = screen;
    }

    private MessengerCore current() {
        return dialogs.isEmpty() ? null : (MessengerCore) dialogs.lastElement();
    }

    /** Shows a dialog on top of any others; it gets the soft keys. */
    public void showDialog(MessengerCore dialog) {
        dialogs.removeElement(dialog);
        dialogs.addElement(dialog);
        place(dialog);
        screen.updateSoftKeys();
    }

    /** Closes the current dialog, or with all every dialog; the screen's soft keys come back. */
    public void dismiss(boolean all) {
        if (dialogs.isEmpty()) {
            return;
        }
        if (all) {
            dialogs.removeAllElements();
        } else {
            dialogs.removeElementAt(dialogs.size() - 1);
        }
        screen.updateSoftKeys();
    }

    /** Closes every dialog with this id, wherever it is in the stack. */
    public void closeDialog(String id) {
        boolean closed = false;
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (id.equals(dialogs.elementAt(i).toString())) {
                dialogs.removeElementAt(i);
                closed = true;
            }
        }
        if (closed) {
            screen.updateSoftKeys();
        }
    }

    /** Id of the current dialog, "" when none shows. */
    public String getDialogId() {
        MessengerCore dialog = current();
        return dialog == null ? "" : dialog.toString();
    }

    public Object getDialogData() {
        MessengerCore dialog = current();
        return dialog == null ? null : dialog.getData();
    }

    /** The current dialog, or null. */
    public MessengerCore getDialog() {
        return current();
    }

    public boolean isShowing() {
        return !dialogs.isEmpty() || (overlay != null && !suspended);
    }

    /** Puts the current dialog's keys on the bar; true when a dialog supplied them. */
    public boolean applySoftKeys(MenuBar menuBar) {
        MessengerCore dialog = current();
        return dialog != null && dialog.applySoftKeys(menuBar);
    }

    public void show(Overlay overlay) {
        this.overlay = overlay;
        this.suspended = false;
        screen.updateSoftKeys();
    }

    /** Opens a popup menu, or closes the open one with null. */
    public void showPopup(PopupMenu popup) {
        MainScreen.activePopup = popup;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (suspended) {
            overlay = null;
        }
    }

    /** Centres a dialog in the band between the title bar and the menu bar. */
    private void place(MessengerCore dialog) {
        int top = screen.getTitleBar().getHeight();
        int bottom = MessengerCanvas.getScreenHeight() - screen.getMenuBar().getHeight();
        dialog.setMaxHeight(Math.max(0, bottom - top - 8));
        dialog.layoutItems();
        dialog.x = (MessengerCanvas.getScreenWidth() - dialog.getWidth()) / 2;
        dialog.y = top + (bottom - top - dialog.getHeight()) / 2;
        dialog.originX = dialog.x;
        dialog.originY = dialog.y;
    }

    public void relayout() {
        for (int i = 0; i < dialogs.size(); i++) {
            place((MessengerCore) dialogs.elementAt(i));
        }
    }

    /**
     * @return false when the key was consumed: a dialog keeps every key.
     */
    public boolean handleKey(int keyCode, int action) {
        MessengerCore dialog = current();
        if (dialog != null) {
            dialog.handleKey(keyCode, action);
            return false;
        }
        if (overlay != null && !suspended) {
            return overlay.handleKey(keyCode, action);
        }
        return true;
    }

    /**
     * @return true when the event was used here: a dialog takes every pointer event.
     */
    public boolean handlePointer(int x, int y, int type) {
        MessengerCore dialog = current();
        if (dialog == null) {
            return false;
        }
        int px = x - dialog.x;
        int py = y - dialog.y;
        if (px >= 0 && py >= 0 && px < dialog.getWidth() && py < dialog.getHeight()) {
            dialog.handlePointer(px, py, type);
        }
        return true;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, MessengerCanvas.getScreenWidth(), MessengerCanvas.getScreenHeight());
        if (overlay != null && !suspended) {
            overlay.paint(g);
        }
        MessengerCore dialog = current();
        if (dialog != null) {
            if (dialog.invalid) {
                place(dialog);
            }
            dialog.originX = dialog.x;
            dialog.originY = dialog.y;
            dialog.paint(g);
        }
        if (MainScreen.activePopup != null) {
            MainScreen.activePopup.paint(g);
        }
    }
}
