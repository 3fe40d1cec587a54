package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.UiTheme;

/**
 * The submenu of a soft key, opened above the menu bar on the side of its key. UP and DOWN move
 * the selection; FIRE or the same soft key posts the selected MenuCommand to the application's
 * handler; the other soft key closes the menu. With a pointer, dragging over an entry selects
 * it and releasing on it posts it; a new press anywhere closes it (MainScreen). While open it is MainScreen.activePopup.
 */
public class PopupMenu {
    private final MainScreen screen;
    private final MenuCommand[] items;
    private final int slot;
    private final UiTheme localizer = UiTheme.getInstance();
    private int selected;
    private int left;
    private int top;
    private int width;
    private int height;
    private int rowHeight;

    public PopupMenu(MainScreen screen, MenuCommand[] items, int slot) {
        this.screen = screen;
        this.items = items;
        this.slot = slot;
        layout();
    }

    private void layout() {
        rowHeight = localizer.getLineHeight(0) + 4;
        int textWidth = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                textWidth = Math.max(textWidth, localizer.getFont(0).stringWidth(items[i].getLabel()));
            }
        }
        int screenWidth = MessengerCanvas.getScreenWidth();
        width = Math.min(screenWidth - 4, textWidth + 12);
        height = Math.min(items.length * rowHeight + 4, MessengerCanvas.getScreenHeight() - screen.getMenuBar().getHeight() - 4);
        top = MessengerCanvas.getScreenHeight() - screen.getMenuBar().getHeight() - height;
        if (slot == 0) {
            left = 2;
        } else if (slot == 2) {
            left = screenWidth - width - 2;
        } else {
            left = (screenWidth - width) / 2;
        }
    }

    /** Screen x as a distance from the menu's right edge (add getWidth() for the menu's own x). */
    public int getX(int x) {
        return x - left - width;
    }

    /** Screen y as a distance from the menu's bottom edge (add getHeight() for the menu's own y). */
    public int getY(int y) {
        return y - top - height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Closes the menu and posts the entry. */
    private void choose(int index) {
        close();
        if (index >= 0 && index < items.length && items[index] != null) {
            AppState.getInstance().getEventHandler().handleCommand(items[index]);
        }
    }

    private void close() {
        if (MainScreen.activePopup == this) {
            MainScreen.activePopup = null;
        }
    }

    public void handleKey(int keyCode, int action) {
        if (keyCode == MessengerCanvas.KEY_SOFT_LEFT || keyCode == MessengerCanvas.KEY_SOFT_RIGHT) {
            int pressed = keyCode == MessengerCanvas.KEY_SOFT_LEFT ? 0 : 2;
            if (pressed == slot) {
                choose(selected);
            } else {
                close();
            }
        } else if (action == Component.UP) {
            selected = (selected + items.length - 1) % items.length;
        } else if (action == Component.DOWN) {
            selected = (selected + 1) % items.length;
        } else if (action == Component.FIRE) {
            choose(selected);
        }
    }

    /** Coordinates relative to the menu; 2 drags the selection, 3 releases on an entry. */
    public void handlePointer(int px, int py, int type) {
        int row = (py - 2) / rowHeight;
        boolean inside = px >= 0 && px < width && py >= 2 && row < items.length;
        if (!inside) {
            return;
        }
        selected = row;
        if (type == 3) {
            choose(row);
        }
    }

    public void paint(Graphics g) {
        g.setColor(localizer.getColor(UiTheme.paletteBlank));
        g.fillRect(left, top, width, height);
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.drawRect(left, top, width - 1, height - 1);
        g.setFont(localizer.getFont(0));
        for (int i = 0; i < items.length; i++) {
            int y = top + 2 + i * rowHeight;
            if (i == selected) {
                g.setColor(localizer.getColor(UiTheme.paletteAlt));
                g.fillRect(left + 1, y, width - 2, rowHeight);
            }
            g.setColor(0x000000);
            if (items[i] != null) {
                g.drawString(items[i].getLabel(), left + 6, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
