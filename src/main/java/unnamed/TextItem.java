/*
 * Holds a piece of marked-up text and turns it into painted lines. layout() puts prefix and text
 * together, wraps them to the width left over after padding, indent, icon, action images and
 * button inset, and parses each line into rich-text items with its height, caching both for
 * paint(). paint() re-runs layout while the item is invalid, draws the background for its style or
 * focus, then the icon, action images and lines. Content setters call the static relayout, which
 * TextArea and TextField also use, so that parent containers resize.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.UiTheme;

/**
 * A piece of text on a screen: a label, a button (style 5), a blue button (style 6) or a chat
 * line. The text may carry colour and icon markup. A focusable item posts code 1 on FIRE.
 */
public class TextItem extends Component implements DataSource {
    /**
     * Style values kept in style and returned by getKind; the default 0 is neither a button nor
     * STYLE_NONE, so it paints like 11.
     */
    public static final int STYLE_BUTTON = 5;
    public static final int STYLE_BLUE_BUTTON = 6;
    public static final int STYLE_NONE = 11;

    private static final int DEFAULT_COLOR = 0x282828;

    protected String text;
    private String prefix = "";
    private Object data;
    private final NetworkType network;
    private int fontType;
    private int fontColor = DEFAULT_COLOR;
    private int style;
    private boolean singleLine;
    private boolean centered;
    private boolean opaque;
    private boolean hideFocusColors;
    private int contentX;
    private int alignment;
    private int padding = 2;
    private IconRef icon;
    private ListScreen owner;
    private Vector actions;

    /**
     * Parallel caches of equal length, one entry per wrapped line, rebuilt by layout and read by
     * paint.
     */
    private Object[][] lineItems = new Object[0][];
    private int[] lineHeights = new int[0];

    public TextItem(String text) {
        this("", text, null);
    }

    public TextItem(String id, String text, CommandListener listener) {
        this(id, text, listener, null);
    }

    public TextItem(String id, String text, CommandListener listener, NetworkType network) {
        super(id, listener);
        this.text = text == null ? "" : text;
        this.network = network;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        relayout(this);
        if (owner != null) {
            // As a row of a list, the list's view shows the new text.
            owner.refreshView();
        }
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The style set last: 5 button, 6 blue button, 11 none. */
    public int getKind() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    /** Font type as UiTheme knows it: 0 small, 1 bold, 2 tiny. */
    public void setFontType(int fontType) {
        this.fontType = fontType;
        relayout(this);
    }

    public void setFontStyle(int fontStyle) {
        setFontType(fontStyle);
    }

    public void setFontColor(int color) {
        this.fontColor = color;
    }

    public void setTextColor(int color) {
        setFontColor(color);
    }

    public void setIcon(IconRef icon) {
        this.icon = icon;
        relayout(this);
    }

    /** Text drawn in front of the item's own text, e.g. a bullet or an icon. */
    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
        relayout(this);
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public void setHideFocusColors(boolean hideFocusColors) {
        this.hideFocusColors = hideFocusColors;
    }

    /** Indent of the text from the left edge, in pixels. */
    public void setContentX(int contentX) {
        this.contentX = contentX;
    }

    /** Graphics anchor bits: HCENTER (1) centres the text, RIGHT (8) right-aligns it. */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    /** The list this item belongs to when it stands as a row of a ListScreen. */
    public void setOwner(ListScreen owner) {
        this.owner = owner;
    }

    /** Attaches an action; its image of the theme (named after the action) is drawn at the right. */
    public void addAction(ActionRequest action) {
        // The vector is created on the first action, so a null actions field means none; every
        // loop over it checks for null first.
        if (actions == null) {
            actions = new Vector();
        }
        actions.addElement(action);
    }

    private boolean isButton() {
        return style == STYLE_BUTTON || style == STYLE_BLUE_BUTTON;
    }

    /** Width the action images take at the right edge. */
    private int getActionsWidth() {
        // Missing images are skipped here as in paint, so the reserved width matches what is
        // drawn; e.g. images 16 and 12 wide reserve 16+2+12+2 = 32 pixels.
        int w = 0;
        for (int i = 0; actions != null && i < actions.size(); i++) {
            Image image = localizer.getImage(((ActionRequest) actions.elementAt(i)).getAction());
            if (image != null) {
                w += image.getWidth() + 2;
            }
        }
        return w;
    }

    private int getIconAdvance() {
        // An icon of zero width takes no room, though its height still counts in layout.
        return icon == null || icon.getWidth() == 0 ? 0 : icon.getWidth() + 2;
    }

    public void layout() {
        // E.g. width 120, padding 2, no indent, an icon 16 wide (advance 18), actions of 32 and a
        // button style (8, its 4-pixel inset on each side) leave 120-4-0-18-32-8 = 58 pixels per
        // line.
        int inner = width - 2 * padding - contentX - getIconAdvance() - getActionsWidth() - (isButton() ? 8 : 0);
        String full = prefix + text;
        // A single-line item is not wrapped; the whole prefix and text form one line whatever its
        // width.
        String[] lines = singleLine ? new String[] { full } : localizer.wrapText(full, inner, network, fontType);
        lineItems = new Object[lines.length][];
        lineHeights = new int[lines.length];
        int total = 0;
        for (int i = 0; i < lines.length; i++) {
            lineItems[i] = new RichText(lines[i], network).getItems(false);
            // Each line is as tall as its tallest item, so an icon in the markup makes that line
            // taller.
            lineHeights[i] = localizer.getMaxHeight(lineItems[i], fontType);
            total += lineHeights[i];
        }
        if (icon != null) {
            // An icon taller than all lines sets the content height instead.
            total = Math.max(total, icon.getHeight());
        }
        // The extra 6 for buttons gives the 3-pixel inset of the text above and below inside the
        // button frame.
        height = total + 2 * padding + (isButton() ? 6 : 0);
        invalid = false;
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        int h = getHeight();
        boolean focused = active && isFocusable();
        if (isButton()) {
            int bx = originX + 2;
            int by = originY + 1;
            int bw = width - 4;
            int bh = h - 2;
            // A blue button is a flat rounded fill; other buttons get a gradient; both get the
            // same dark rounded border, drawn one pixel smaller so it stays inside the fill.
            if (style == STYLE_BLUE_BUTTON) {
                g.setColor(localizer.getColor(focused ? UiTheme.paletteDark : UiTheme.paletteDeep));
                g.fillRoundRect(bx, by, bw, bh, 8, 8);
            } else {
                UiTheme.fillGradient(g, bx, by, bw, bh, localizer.getColor(focused ? UiTheme.paletteAlt : UiTheme.paletteLight),
                        localizer.getColor(focused ? UiTheme.paletteDark : UiTheme.paletteAlt));
            }
            g.setColor(localizer.getColor(UiTheme.paletteDark));
            g.drawRoundRect(bx, by, bw - 1, bh - 1, 8, 8);
        } else if (focused && !hideFocusColors) {
            g.setColor(localizer.getColor(UiTheme.paletteLight));
            g.fillRect(originX, originY, width, h);
            g.setColor(localizer.getColor(UiTheme.paletteDark));
            g.drawRect(originX, originY, width - 1, h - 1);
        } else if (opaque) {
            g.setColor(localizer.getColor(UiTheme.paletteBlank));
            g.fillRect(originX, originY, width, h);
        }

        // Text starts after padding and indent, and 4 more pixels inside a button; the icon then
        // moves it further right.
        int left = originX + padding + contentX + (isButton() ? 4 : 0);
        int y = originY + padding + (isButton() ? 3 : 0);
        if (icon != null) {
            icon.paint(g, left, y, Graphics.TOP | Graphics.LEFT);
            left += getIconAdvance();
        }
        int right = originX + width - padding - (isButton() ? 4 : 0);
        // Action images are placed from the right edge leftwards with 2-pixel gaps, each centred
        // on the item's height; right ends up as the text's right bound.
        for (int i = 0; actions != null && i < actions.size(); i++) {
            Image image = localizer.getImage(((ActionRequest) actions.elementAt(i)).getAction());
            if (image != null) {
                right -= image.getWidth();
                g.drawImage(image, right, originY + h / 2, Graphics.LEFT | Graphics.VCENTER);
                right -= 2;
            }
        }
        // Centring wins over right alignment, and buttons are always centred, between the text's
        // left start and the leftmost action image.
        boolean center = centered || isButton() || (alignment & Graphics.HCENTER) != 0;
        boolean alignRight = !center && (alignment & Graphics.RIGHT) != 0;
        localizer.setTextColor(fontColor);
        for (int i = 0; i < lineItems.length; i++) {
            Object[] items = lineItems[i];
            if (center) {
                localizer.drawItems(g, items, (left + right) / 2, y, true, false, fontType);
            } else if (alignRight) {
                // Right alignment starts each line at its own width before the right bound, so
                // lines of different length end flush.
                localizer.drawItems(g, items, right - localizer.getTotalWidth(items, fontType), y, false, false, fontType);
            } else {
                localizer.drawItems(g, items, left, y, false, false, fontType);
            }
            y += lineHeights[i];
        }
    }

    protected boolean handleKey(int keyCode, int action) {
        // FIRE is used only when the item can take focus; it posts code 1 with the attached data
        // and returns false to mark the key as used.
        if (action == FIRE && isFocusable()) {
            post(1, data);
            return false;
        }
        return true;
    }

    /**
     * Lays the component out again after its content changed, and its parents as long as their
     * height follows from their content.
     */
    static void relayout(Component c) {
        Container p = c.getParent();
        // A component without a parent is laid out at once if it already has a width; otherwise it
        // is only marked invalid, since wrapping needs a width.
        if (p == null) {
            if (c.getWidth() > 0) {
                c.layout();
            } else {
                c.invalidate();
            }
            return;
        }
        // Each container lays out its items again; once its height stays the same, containers
        // above it keep their layout and the walk stops, as it does after the topmost one.
        while (p != null) {
            int old = p.getHeight();
            p.layoutItems();
            if (p.getHeight() == old) {
                break;
            }
            p = p.getParent();
        }
    }
}
