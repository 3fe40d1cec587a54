/*
 * Draws and edits a value from 0 to MAX under an optional title, with arrows at both ends and MAX
 * bars of rising height, the first value of them filled. Keys step by one; pointer events step at
 * the arrows or set the value from the bar position. Every change goes through setValue's clamp,
 * and code 1 is posted only when the value really moved.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiTheme;

/**
 * A slider from 0 to 10 under a title, e.g. the sound volume. LEFT and RIGHT move it by one step
 * and post code 1.
 */
public class Slider extends Component {
    private static final int MAX = 10;
    private static final int PAD = 2;

    private final String title;
    private int value = MAX;

    public Slider(String id, String title, CommandListener listener) {
        super(id, listener);
        this.title = title == null ? "" : title;
        focusable = true;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Clamps to 0..MAX, so stepping past either end changes nothing; e.g. setValue(11) gives
        // 10.
        this.value = Math.max(0, Math.min(MAX, value));
    }

    private int getBarHeight() {
        return localizer.getLineHeight(0);
    }

    public void layout() {
        // Three PADs in all, plus the title line when there is one and one line for the bar row.
        height = 2 * PAD + (title.length() == 0 ? 0 : localizer.getLineHeight(0)) + getBarHeight() + PAD;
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
        int x = originX + PAD;
        int y = originY + PAD;
        if (title.length() > 0) {
            localizer.setTextColor(0x282828);
            localizer.drawText(g, title, x, y, false, false, null);
            y += localizer.getLineHeight(0);
        }
        int arrow = getBarHeight() / 3;
        int mid = y + getBarHeight() / 2;
        int right = originX + width - PAD;
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.fillTriangle(x, mid, x + arrow, mid - arrow, x + arrow, mid + arrow);
        g.fillTriangle(right, mid, right - arrow, mid - arrow, right - arrow, mid + arrow);
        // Ten steps rising from left to right; the first value steps are filled.
        int left = x + arrow + 3;
        int span = right - arrow - 3 - left;
        // Width of each bar slot, at least 2 so the fill width step - 1 and outline width step - 2
        // never go negative; e.g. span 100 gives 10-pixel slots.
        int step = Math.max(2, span / MAX);
        for (int i = 0; i < MAX; i++) {
            // Heights rise from about 2 pixels to the full row; e.g. a 16-pixel row gives 2 +
            // 14*1/10 = 3 for the first bar and 2 + 14 = 16 for the last.
            int barHeight = 2 + (getBarHeight() - 2) * (i + 1) / MAX;
            int bx = left + i * step;
            int by = y + getBarHeight() - barHeight;
            if (i < value) {
                g.setColor(localizer.getColor(UiTheme.paletteDeep));
                g.fillRect(bx, by, step - 1, barHeight);
            } else {
                g.setColor(localizer.getColor(UiTheme.paletteLight));
                g.fillRect(bx, by, step - 1, barHeight);
                g.setColor(localizer.getColor(UiTheme.paletteDark));
                // The outline is one pixel narrower and shorter than the fill, so it stays inside
                // the filled area.
                g.drawRect(bx, by, step - 2, barHeight - 1);
            }
        }
        super.paint(g);
    }

    /** A tap or drag on the bar sets the value at that point; a tap on an arrow steps. */
    public void handlePointer(int px, int py, int type) {
        super.handlePointer(px, py, type);
        // Only pointer types 1 and 2 act, and only while enabled; at the arrows only type 1
        // changes the value.
        if ((type != 1 && type != 2) || !isEnabled()) {
            return;
        }
        int arrow = getBarHeight() / 3;
        // Mirrors paint's bar geometry without originX, so px is treated as relative to the
        // component; both must change together.
        int left = PAD + arrow + 3;
        int span = width - PAD - arrow - 3 - left;
        int old = value;
        if (px < left) {
            setValue(value - (type == 1 ? 1 : 0));
        } else if (px >= left + span) {
            setValue(value + (type == 1 ? 1 : 0));
        } else if (span > 0) {
            // Maps the point to 1..MAX; e.g. span 100: offset 0 gives 1, 55 gives 6, 99 gives 10,
            // so a tap on the bar never gives 0.
            setValue((px - left) * MAX / span + 1);
        }
        // Posting only on a real change keeps drags within one bar and taps at an end from posting
        // repeats.
        if (value != old) {
            post(1, null);
        }
    }

    protected boolean handleKey(int keyCode, int action) {
        // LEFT and RIGHT on an enabled slider are consumed (false) even at an end where the value
        // cannot move; everything else returns true.
        if ((action == LEFT || action == RIGHT) && isEnabled()) {
            int old = value;
            setValue(value + (action == RIGHT ? 1 : -1));
            if (value != old) {
                post(1, null);
            }
            return false;
        }
        return true;
    }
}
