/*
 * Stacks the visible children from top to bottom at the full inner width and scrolls them when the
 * height was set from outside. layoutItems places each child, lets it lay itself out and adds up
 * the heights into contentHeight. paint then sets each child's screen origin from its own origin,
 * the child's offset and scroll, and pointer and key handling convert coordinates with the same
 * scroll. ensureVisible walks up the parents so that every enclosing fixed-height container
 * scrolls as well.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiTheme;

/**
 * A panel that stacks its children from top to bottom. A container whose height was set from
 * outside keeps it and scrolls its content; any other takes the height of its content.
 */
public class Container extends Component {
    public static final int LAYOUT_CENTER = 2;
    public static final int STYLE_GRADIENT = 9;
    public static final int STYLE_NONE = 11;

    protected Vector children = new Vector();
    protected int layoutMode;
    protected int style;
    protected boolean innerPanel;
    protected boolean opaque;
    protected boolean fixedHeight;
    protected int contentHeight;

    public Container(String id, CommandListener listener) {
        super(id, listener);
    }

    public void add(Component c) {
        addItem(c);
    }

    public void addItem(Component c) {
        insert(c, children.size());
    }

    public void insert(Component c, int index) {
        c.setParent(this);
        // Math.min turns an index past the end into an append: with 3 children, index 10 inserts
        // at 3.
        children.insertElementAt(c, Math.min(index, children.size()));
        // Marks the layout as stale; any add or remove does this, so positions and contentHeight
        // must be computed again.
        invalid = true;
    }

    public boolean hasItem(Component c) {
        return children.contains(c);
    }

    public void remove(Component c) {
        if (children.removeElement(c)) {
            c.setParent(null);
            invalid = true;
        }
    }

    public void removeItem(Component c) {
        remove(c);
    }

    public void removeAll() {
        for (int i = 0; i < children.size(); i++) {
            ((Component) children.elementAt(i)).setParent(null);
        }
        children.removeAllElements();
        // Scroll goes back to the top because the old offset means nothing for new content.
        scroll = 0;
        invalid = true;
    }

    public void clear() {
        removeAll();
    }

    public Vector getChildren() {
        return children;
    }

    public Vector getItems() {
        return children;
    }

    public void setLayout(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setInnerPanel(boolean innerPanel) {
        this.innerPanel = innerPanel;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public void setHeight(int height) {
        super.setHeight(height);
        // From now on layoutItems keeps this height instead of taking contentHeight, which makes
        // the container scroll.
        fixedHeight = true;
    }

    public boolean isScrollable() {
        return fixedHeight && contentHeight > height;
    }

    public void layout() {
        layoutItems();
    }

    /** Places the visible children one below the other at the full inner width. */
    public void layoutItems() {
        // The inner panel pads every side by 4: a width of 100 gives children a width of 92, and
        // the content grows by 8 in height.
        int pad = innerPanel ? 4 : 0;
        int top = pad;
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (!c.isVisible()) {
                continue;
            }
            c.x = pad;
            c.y = top;
            c.setWidth(width - 2 * pad);
            c.layout();
            top += c.getHeight();
        }
        contentHeight = top + pad;
        if (!fixedHeight) {
            height = contentHeight;
        } else if (layoutMode == LAYOUT_CENTER && contentHeight < height) {
            int shift = (height - contentHeight) / 2;
            for (int i = 0; i < children.size(); i++) {
                ((Component) children.elementAt(i)).y += shift;
            }
        }
        // Clamps scroll when the content shrank: content 150 and height 100 allow at most 50, and
        // content that fits allows 0.
        if (scroll > Math.max(0, contentHeight - height)) {
            scroll = Math.max(0, contentHeight - height);
        }
        invalid = false;
    }

    /** Scrolls so that the child, somewhere below this container, is in view. */
    protected void ensureVisible(Component c) {
        if (fixedHeight) {
            // Turns the child's on-screen offset into a position within the scrolled content.
            int top = c.getAbsoluteY() - getAbsoluteY() + scroll;
            if (top < scroll) {
                scroll = top;
            } else if (top + c.getHeight() > scroll + height) {
                // Scrolling to min(top, bottom - height) keeps the child's top in view when the
                // child is taller than the container.
                scroll = Math.min(top, top + c.getHeight() - height);
            }
        }
        if (parent != null) {
            // The same child is passed up, so outer scrolling containers bring it into view too.
            parent.ensureVisible(c);
        }
    }

    public void paint(Graphics g) {
        if (opaque || style == STYLE_GRADIENT) {
            if (style == STYLE_GRADIENT) {
                UiTheme.fillGradient(g, originX, originY, width, height, localizer.getColor(UiTheme.paletteLight),
                        localizer.getColor(UiTheme.paletteAlt));
            } else {
                g.setColor(localizer.getColor(UiTheme.paletteBlank));
                g.fillRect(originX, originY, width, height);
            }
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(originX, originY, width, height);
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (!c.isVisible()) {
                continue;
            }
            c.originX = originX + c.x;
            // Child origins are set here on each paint, so they are only up to date after a paint.
            c.originY = originY + c.y - scroll;
            // Skips children that lie wholly outside the current clip.
            if (c.originY + c.getHeight() >= g.getClipY() && c.originY <= g.getClipY() + g.getClipHeight()) {
                c.paint(g);
            }
        }
        // Restores the caller's clip, which clipRect narrowed above.
        g.setClip(cx, cy, cw, ch);
    }

    public Component find(String childId) {
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            // Depth first: a child is matched by its toString before its own children are
            // searched.
            if (childId.equals(c.toString())) {
                return c;
            }
            Component found = c.find(childId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void handlePointer(int px, int py, int type) {
        // Only the vertical position is scrolled; the first visible child under the point gets
        // coordinates relative to itself.
        int cy = py + scroll;
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (c.isVisible() && cy >= c.y && cy < c.y + c.getHeight() && px >= c.x && px < c.x + c.getWidth()) {
                c.handlePointer(px - c.x, cy - c.y, type);
                return;
            }
        }
    }

    protected void collectFocusable(Vector list) {
        // The container comes first, then its visible children in stacking order, so focus order
        // follows the layout.
        super.collectFocusable(list);
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (c.isVisible()) {
                c.collectFocusable(list);
            }
        }
    }

    /** Keys that no focused child used scroll the content. */
    protected boolean handleKey(int keyCode, int action) {
        if (fixedHeight && (action == UP || action == DOWN)) {
            int max = Math.max(0, contentHeight - height);
            int step = localizer.getLineHeight(0);
            int old = scroll;
            // One key press moves by one line height of font 0.
            scroll = Math.max(0, Math.min(max, scroll + (action == DOWN ? step : -step)));
            // Returns true when scroll did not change, either at an end or in a container without
            // a fixed height.
            return scroll == old;
        }
        return true;
    }
}
