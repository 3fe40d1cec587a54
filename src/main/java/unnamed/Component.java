package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.UiTheme;

/**
 * Base of every widget: an id, a listener, a place inside its parent and the focus, key and
 * pointer handling that the screens rely on. Positions x and y are relative to the parent's
 * content; originX and originY are absolute and are refreshed each time the parent paints.
 */
public class Component {
    /** MIDP game actions as MainScreen passes them. */
    public static final int UP = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int DOWN = 6;
    public static final int FIRE = 8;

    protected UiTheme localizer = UiTheme.getInstance();
    protected final String id;
    protected CommandListener listener;
    protected Container parent;

    public int x;
    public int y;
    protected int width;
    protected int height;
    public int scroll;
    public int originX;
    public int originY;

    protected boolean visible = true;
    protected boolean focusable;
    protected boolean active;
    protected boolean enabled = true;
    protected boolean decorated = true;
    /** Set by invalidate(); subclasses rebuild cached text or layout when they see it. */
    protected boolean invalid = true;

    public Component(String id) {
        this(id, null);
    }

    public Component(String id, CommandListener listener) {
        this.id = id == null ? "" : id;
        this.listener = listener;
    }

    public String toString() {
        return id;
    }

    /** Sends a command with this component as its source to the listener. */
    protected void post(int code, Object data) {
        if (listener != null) {
            listener.handleCommand(new MenuCommand(this, code, data));
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return visible ? height : 0;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setY(int y) {
        this.y = y;
    }

    /** Places the component at this distance from the top of the screen. */
    public void setTop(int top) {
        this.y = top;
        this.originY = top;
    }

    /** Horizontal position inside the parent. */
    public void setOffset(int offset) {
        this.x = offset;
        this.originX = offset;
    }

    /** Computes the height for the current width. */
    public void layout() {
        invalid = false;
    }

    protected void paint(Graphics g) {
        if (decorated && active && focusable) {
            g.setColor(localizer.getColor(UiTheme.paletteDark));
            g.drawRect(originX, originY, width - 1, getHeight() - 1);
        }
    }

    /**
     * @return true when the key was not consumed, so the caller may act on it.
     */
    protected boolean handleKey(int keyCode, int action) {
        return true;
    }

    /**
     * Pointer types: 1 pressed, 2 dragged, 3 released. Coordinates are relative to this
     * component. A press focuses a focusable component, a release on the focused one fires it.
     */
    public void handlePointer(int px, int py, int type) {
        if (!isFocusable()) {
            return;
        }
        MainScreen screen = AppState.getInstance().getMainScreen();
        if (type == 1 && screen.getFocused() != this) {
            screen.focus(this);
        } else if (type == 3 && screen.getFocused() == this) {
            handleKey(0, FIRE);
        }
    }

    public Component getChild(String childId) {
        return find(childId);
    }

    /** Depth-first search below this component; a leaf has nothing below it. */
    public Component find(String childId) {
        return null;
    }

    public Container getOwner() {
        return parent;
    }

    public Container getParent() {
        return parent;
    }

    public void setParent(Container parent) {
        this.parent = parent;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (parent != null) {
                parent.layoutItems();
            }
        }
    }

    public boolean isFocusable() {
        return focusable && visible && enabled;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /** Whether focus traversal may stop on this component. */
    public boolean isSkippable() {
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active && parent != null) {
            parent.ensureVisible(this);
        }
    }

    public void setDecorated(boolean decorated) {
        this.decorated = decorated;
    }

    public void invalidate() {
        invalid = true;
    }

    /** Whether the component belongs to this one's subtree, so a screen may focus it. */
    public boolean canFocus(Component component) {
        for (Component c = component; c != null; c = c.parent) {
            if (c == this) {
                return true;
            }
        }
        return false;
    }

    /** Adds the components focus may stop on, in document order. */
    protected void collectFocusable(Vector list) {
        if (isFocusable() && isSkippable()) {
            list.addElement(this);
        }
    }

    public Component nextFocus(boolean wrap) {
        return moveFocus(1, wrap);
    }

    public Component previousFocus(boolean wrap) {
        return moveFocus(-1, wrap);
    }

    private Component moveFocus(int step, boolean wrap) {
        Component root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        Vector list = new Vector();
        root.collectFocusable(list);
        int size = list.size();
        if (size == 0) {
            return this;
        }
        int index = list.indexOf(this);
        if (index < 0) {
            index = step > 0 ? -1 : size;
        }
        int next = index + step;
        if (next < 0 || next >= size) {
            if (!wrap) {
                return this;
            }
            next = (next + size) % size;
        }
        return (Component) list.elementAt(next);
    }

    /** Absolute top of the component, walking up the parents. */
    protected int getAbsoluteY() {
        int result = y;
        for (Container p = parent; p != null; p = p.parent) {
            result += p.y - p.scroll;
        }
        return result;
    }
}
