package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.UiTheme;

/**
 * A tab control: a strip with the selected page's title at the top and the selected page (a
 * ChatItem) below it. LEFT and RIGHT switch to the neighbouring page and post code 1 with the
 * newly selected page as data. Screens 0 (contacts and chats) and 2 (settings) are ItemLists.
 */
public class ItemList extends Container {
    private ChatItem selected;

    public ItemList(String id, CommandListener listener) {
        super(id, listener);
    }

    /** Adds a page at the end; with select it also becomes the selected page. */
    public void insertItem(ChatItem item, boolean select) {
        addItem(item);
        if (select || selected == null) {
            selected = item;
        }
        layoutItems();
    }

    public void addPage(ChatItem item, boolean select) {
        insertItem(item, select);
    }

    public ChatItem getSelected() {
        return selected;
    }

    public ChatItem getCurrent() {
        return getSelected();
    }

    /** Shows this page; a component that is not one of the pages is ignored. */
    public void setSelected(ChatItem item) {
        if (item != null && children.contains(item)) {
            selected = item;
            layoutItems();
        }
    }

    /** Shows this page as a user's choice does: posts code 1, so it gets the focus and loses its unread mark. */
    public void select(ChatItem item) {
        setSelected(item);
        if (item != null && selected == item) {
            post(1, item);
        }
    }

    /** The top-level page with this id, or null. */
    public ChatItem findItem(String itemId) {
        for (int i = 0; i < children.size(); i++) {
            ChatItem item = (ChatItem) children.elementAt(i);
            if (itemId.equals(item.toString())) {
                return item;
            }
        }
        return null;
    }

    /** A component with this id anywhere below the list, in any page. */
    public Component getItemByName(String itemId) {
        return find(itemId);
    }

    public Component getItem(String itemId) {
        return getItemByName(itemId);
    }

    /** Removes a page; when it was the selected one its neighbour is selected as by {@link #select}. */
    public void close(ChatItem item) {
        int index = children.indexOf(item);
        if (index < 0) {
            return;
        }
        remove(item);
        if (selected == item) {
            selected = children.isEmpty() ? null : (ChatItem) children.elementAt(Math.min(index, children.size() - 1));
            select(selected); // the page now shown gets the focus and its soft keys
        }
        layoutItems();
    }

    /** Removes every page. */
    public void reset() {
        removeAll();
        selected = null;
    }

    /** Lays the list out again, e.g. after titles or the theme changed. */
    public void rebuild() {
        layoutItems();
    }

    public void refresh() {
        layoutItems();
    }

    /** Height of the tab strip. */
    public int getItemHeight() {
        return localizer.getLineHeight(0) + 4;
    }

    /** The strip on top, the selected page below it at the remaining height. */
    public void layoutItems() {
        int strip = getItemHeight();
        // Chat tabs know their position in the strip.
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (c instanceof ChatView) {
                ((ChatView) c).setIndex(i);
            }
        }
        if (selected != null) {
            selected.x = 0;
            selected.y = strip;
            selected.setWidth(width);
            if (fixedHeight) {
                selected.setHeight(Math.max(0, height - strip));
            }
            selected.layout();
            contentHeight = strip + selected.getHeight();
        } else {
            contentHeight = strip;
        }
        if (!fixedHeight) {
            height = contentHeight;
        }
        scroll = 0;
        invalid = false;
    }

    protected boolean handleKey(int keyCode, int action) {
        if ((action == LEFT || action == RIGHT) && children.size() > 1 && selected != null) {
            int index = children.indexOf(selected);
            int size = children.size();
            index = action == LEFT ? (index + size - 1) % size : (index + 1) % size;
            setSelected((ChatItem) children.elementAt(index));
            post(1, selected);
            return false;
        }
        return true;
    }

    public void paint(Graphics g) {
        int strip = getItemHeight();
        g.setColor(localizer.getColor(UiTheme.paletteAlt));
        g.fillRect(originX, originY, width, strip);
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.drawLine(originX, originY + strip - 1, originX + width - 1, originY + strip - 1);
        if (selected != null) {
            int size = children.size();
            int index = children.indexOf(selected);
            g.setColor(0x000000);
            if (size > 1) {
                g.drawString("<", originX + 2, originY + 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(">", originX + width - 2, originY + 2, Graphics.TOP | Graphics.RIGHT);
            }
            String title = selected.getTitle();
            if (localizer.measureText(title, NetworkType.DEFAULT, 0) > width - 24) {
                title = selected.getShortTitle();
            }
            localizer.setTextColor(0x000000);
            localizer.drawText(g, title, originX + width / 2, originY + 2, true, false, NetworkType.DEFAULT);
            // Other pages with unread messages are marked on the side they lie on.
            for (int i = 0; i < size; i++) {
                ChatItem page = (ChatItem) children.elementAt(i);
                if (page != selected && page.isUnread()) {
                    g.setColor(0xcc0000);
                    int x = i < index ? originX + 12 : originX + width - 16;
                    g.fillRect(x, originY + strip / 2 - 2, 4, 4);
                }
            }
            selected.originX = originX + selected.x;
            selected.originY = originY + selected.y;
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(originX, originY + strip, width, height - strip);
            selected.paint(g);
            g.setClip(cx, cy, cw, ch);
        }
    }

    protected void collectFocusable(Vector list) {
        if (selected != null) {
            selected.collectFocusable(list);
        }
    }

    public void handlePointer(int px, int py, int type) {
        int strip = getItemHeight();
        if (py < strip) {
            // A tap on the left or right third of the strip switches pages like LEFT and RIGHT.
            if (type == 1) {
                if (px < width / 3) {
                    handleKey(0, LEFT);
                } else if (px > width * 2 / 3) {
                    handleKey(0, RIGHT);
                }
            }
            return;
        }
        if (selected != null) {
            selected.handlePointer(px - selected.x, py - selected.y, type);
        }
    }

    protected void ensureVisible(Component c) {
        if (parent != null) {
            parent.ensureVisible(c);
        }
    }
}
