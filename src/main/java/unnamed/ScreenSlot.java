package unnamed;

import com.ralnerex.messenger.UiTheme;

/**
 * One screen of the application: the component tree built from the layout element whose id is
 * the screen's name, the component that had focus when the screen was left, and what the title
 * bar shows over it: the element's "title" text, and no title bar at all when the element says
 * titlebar="false".
 */
public class ScreenSlot {
    /** Title bar states (getHeight): hidden or shown. */
    public static final int TITLEBAR_HIDDEN = 0;
    public static final int TITLEBAR_SHOWN = 1;

    private final String name;
    private final Component component;
    private final String title;
    private final int titleBarState;
    private Component focus;

    public ScreenSlot(String name, CommandListener handler) {
        this.name = name;
        UiTheme theme = UiTheme.getInstance();
        XmlNode element = theme.findElement(name, null);
        Component built = element == null ? null : theme.createComponent(element, handler);
        // A screen the layout does not describe is an empty panel.
        this.component = built != null ? built : new Container(name, handler);
        this.title = element == null ? "" : theme.getLocalizedText(element, "title");
        this.titleBarState = element != null && "false".equals(element.getAttributeOrEmpty("titlebar")) ? TITLEBAR_HIDDEN
                : TITLEBAR_SHOWN;
    }

    public Component getComponent() {
        return component;
    }

    public Component getContent() {
        return getComponent();
    }

    /** Remembers the component to focus when the screen shows again. */
    public void saveFocus(Component focus) {
        this.focus = focus;
    }

    public void setFocused(Component focus) {
        saveFocus(focus);
    }

    /** The saved focus while it is still part of the screen, else the first focusable component. */
    public Component getFocus() {
        if (focus != null && component.canFocus(focus)) {
            return focus;
        }
        Component first = component.nextFocus(false);
        return first == component ? null : first;
    }

    /** The title the title bar shows over this screen. */
    public String getTop() {
        return title;
    }

    /** How the title bar shows over this screen: TITLEBAR_HIDDEN or TITLEBAR_SHOWN. */
    public int getHeight() {
        return titleBarState;
    }

    public String toString() {
        return name;
    }
}
