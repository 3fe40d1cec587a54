/*
 * Draws a titled group of options, each a circle with its text, and moves the choice with keys.
 * Options live in two parallel Vectors (shown text, returned value) indexed by selected. addOption
 * asks for a relayout, layout derives the height from the line height and option count, and paint
 * walks the same rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiTheme;

/**
 * A title over a group of options of which exactly one is chosen, e.g. the gender. FIRE and
 * RIGHT choose the next option, LEFT the previous one; each change posts code 1.
 */
public class RadioButton extends Component {
    private static final int PAD = 2;

    private final String title;
    private final Vector texts = new Vector();
    private final Vector values = new Vector();
    /**
     * Index into texts and values; it starts at 0, so the first added option is chosen until a key
     * moves it.
     */
    private int selected;
    private int titleFontColor = 0x282828;
    /**
     * A negative colour means no shadow is drawn under the title.
     */
    private int titleShadowColor = -1;

    public RadioButton(String id, String title, CommandListener listener) {
        super(id, listener);
        this.title = title == null ? "" : title;
        focusable = true;
    }

    public void addOption(String text, String value) {
        texts.addElement(text);
        values.addElement(value);
        TextItem.relayout(this);
    }

    /** The value of the chosen option, or null when there are no options. */
    public String getSelectedValue() {
        return values.isEmpty() ? null : (String) values.elementAt(selected);
    }

    public void setTitleFontColor(int color) {
        this.titleFontColor = color;
    }

    public void setTitleShadowColor(int color) {
        this.titleShadowColor = color;
    }

    public void layout() {
        int lineHeight = localizer.getLineHeight(0);
        // One line per option plus one for a non-empty title, with PAD above and below; e.g. line
        // height 16, a title and 3 options give 4 + 16 + 48 = 68.
        height = 2 * PAD + (title.length() == 0 ? 0 : lineHeight) + texts.size() * lineHeight;
        invalid = false;
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        int lineHeight = localizer.getLineHeight(0);
        int x = originX + PAD;
        int y = originY + PAD;
        if (title.length() > 0) {
            if (titleShadowColor >= 0) {
                localizer.setTextColor(titleShadowColor);
                localizer.drawText(g, title, x + 1, y + 1, false, false, null);
            }
            localizer.setTextColor(titleFontColor);
            localizer.drawText(g, title, x, y, false, false, null);
            y += lineHeight;
        }
        // The circle is 4 pixels smaller than a row and drawn 2 pixels down, so it sits centred in
        // its row.
        int size = lineHeight - 4;
        for (int i = 0; i < texts.size(); i++) {
            if (active && i == selected) {
                g.setColor(localizer.getColor(UiTheme.paletteLight));
                g.fillRect(originX, y, width, lineHeight);
            }
            g.setColor(localizer.getColor(UiTheme.paletteBlank));
            g.fillArc(x, y + 2, size, size, 0, 360);
            g.setColor(localizer.getColor(UiTheme.paletteDark));
            g.drawArc(x, y + 2, size, size, 0, 360);
            if (i == selected) {
                g.setColor(0x000000);
                // The dot is about half the circle, offset by a quarter, so it stays centred
                // inside the ring.
                g.fillArc(x + size / 4, y + 2 + size / 4, size - size / 2, size - size / 2, 0, 360);
            }
            localizer.setTextColor(0x000000);
            localizer.drawText(g, (String) texts.elementAt(i), x + size + 4, y, false, false, null);
            y += lineHeight;
        }
        super.paint(g);
    }

    protected boolean handleKey(int keyCode, int action) {
        int step = action == LEFT ? -1 : (action == RIGHT || action == FIRE ? 1 : 0);
        // Other keys, a group with fewer than two options, or a disabled control leave the choice
        // alone and return true; a handled step returns false.
        if (step == 0 || texts.size() < 2 || !isEnabled()) {
            return true;
        }
        // Adding size before the modulo keeps the index non-negative, so LEFT from the first
        // option wraps to the last: with 3 options, (0 - 1 + 3) % 3 = 2.
        selected = (selected + step + texts.size()) % texts.size();
        post(1, getSelectedValue());
        return false;
    }
}
