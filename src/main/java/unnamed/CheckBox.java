/*
 * Draws and drives a labelled check box. layout() wraps the label into rich-text lines in font 0
 * and the optional info text into lines in font 2, then sets the height from them. paint() first
 * calls layout() while the component is invalid, then draws the box, a tick when checked, the
 * label lines and the grey info lines. FIRE flips the state and posts code 1 with the data object,
 * unless the box is disabled or inputMode is 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.UiTheme;

/**
 * A check box with a label and an optional info line below it. FIRE toggles it and posts code 1.
 */
public class CheckBox extends Component {
    /**
     * Pixel gap around the box and text; it enters the width in layout() and the offsets in
     * paint().
     */
    private static final int PAD = 2;

    private final String label;
    private String info;
    private boolean checked;
    private Object data;
    private int inputMode;
    private int titleFontColor = 0x282828;
    /**
     * A negative value turns the shadow off, because paint() draws the shadow pass only for
     * colours of 0 or more.
     */
    private int titleShadowColor = -1;

    /**
     * Caches built by layout() and read by paint().
     */
    private Object[][] labelLines = new Object[0][];
    private String[] infoLines = new String[0];

    public CheckBox(String id, String label, CommandListener listener) {
        super(id, listener);
        this.label = label == null ? "" : label;
        focusable = true;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The object the box stands for, e.g. a buddy in the invite list. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** A hint shown in the tiny font below the label. */
    public void setInfo(String info) {
        this.info = info;
        TextItem.relayout(this);
    }

    public void setTitleFontColor(int color) {
        this.titleFontColor = color;
    }

    public void setTitleShadowColor(int color) {
        this.titleShadowColor = color;
    }

    /** 2 locks the box against changes, 0 unlocks it. */
    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }

    private int getBoxSize() {
        // The box side is one font-0 line minus two pixels, so a line height of 14 gives a
        // 12-pixel box.
        return localizer.getLineHeight(0) - 2;
    }

    public void layout() {
        // The label width leaves out the padding, the box and the 4-pixel gap that paint() adds at
        // bx + size + 4; with width 176 and a 12-pixel box this gives 176 - 6 - 12 - 4 = 154.
        int textWidth = width - 3 * PAD - getBoxSize() - 4;
        String[] lines = localizer.wrapText(label, textWidth, null, 0);
        labelLines = new Object[lines.length][];
        int h = 0;
        for (int i = 0; i < lines.length; i++) {
            labelLines[i] = new RichText(lines[i]).getItems(false);
            h += localizer.getLineHeight(0);
        }
        infoLines = info == null || info.length() == 0 ? new String[0] : localizer.wrapText(info, textWidth, null, 2);
        h += infoLines.length * localizer.getLineHeight(2);
        // The box may be taller than the text; one 14-pixel label line with no info gives max(14,
        // 12) + 4 = 18.
        height = Math.max(h, getBoxSize()) + 2 * PAD;
        invalid = false;
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        if (active) {
            g.setColor(localizer.getColor(UiTheme.paletteLight));
            g.fillRect(originX, originY, width, getHeight());
        }
        int size = getBoxSize();
        int bx = originX + PAD;
        int by = originY + PAD + 1;
        g.setColor(enabled && inputMode != 2 ? localizer.getColor(UiTheme.paletteBlank) : 0xe0e0e0);
        g.fillRect(bx, by, size, size);
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.drawRect(bx, by, size - 1, size - 1);
        if (checked) {
            g.setColor(0x000000);
            // Each stroke of the tick is drawn twice, one pixel apart, for a two-pixel line; with
            // size 12, m is 3.
            int m = size / 4;
            g.drawLine(bx + m, by + size / 2, bx + size / 2 - 1, by + size - m - 1);
            g.drawLine(bx + m, by + size / 2 + 1, bx + size / 2 - 1, by + size - m);
            g.drawLine(bx + size / 2 - 1, by + size - m - 1, bx + size - m, by + m);
            g.drawLine(bx + size / 2 - 1, by + size - m, bx + size - m, by + m + 1);
        }
        int x = bx + size + 4;
        int y = originY + PAD;
        for (int i = 0; i < labelLines.length; i++) {
            if (titleShadowColor >= 0) {
                localizer.setTextColor(titleShadowColor);
                // The shadow is drawn one pixel down and right first, so the label painted next
                // covers it.
                localizer.drawItems(g, labelLines[i], x + 1, y + 1, false, false, 0);
            }
            localizer.setTextColor(titleFontColor);
            localizer.drawItems(g, labelLines[i], x, y, false, false, 0);
            y += localizer.getLineHeight(0);
        }
        localizer.setTextColor(0x808080);
        for (int i = 0; i < infoLines.length; i++) {
            localizer.drawItems(g, new RichText(infoLines[i]).getItems(false), x, y, false, false, 2);
            y += localizer.getLineHeight(2);
        }
        super.paint(g);
    }

    protected boolean handleKey(int keyCode, int action) {
        if (action == FIRE) {
            if (isEnabled() && inputMode != 2) {
                checked = !checked;
                post(1, data);
            }
            // FIRE counts as consumed even when the box is locked; other keys return true so the
            // caller may handle them.
            return false;
        }
        return true;
    }
}
