/*
 * Draws a two-tone horizontal rule through the middle of a fixed 7-pixel row, inset 4 pixels from
 * each side.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiTheme;

/**
 * A horizontal rule between parts of a form.
 */
public final class Separator extends Component {
    private static final int HEIGHT = 7;

    public Separator(String id, CommandListener listener) {
        super(id, listener);
    }

    public void layout() {
        height = HEIGHT;
        invalid = false;
    }

    protected void paint(Graphics g) {
        int y = originY + HEIGHT / 2;
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        // A dark line with a light line one pixel under it; width - 5 ends it 4 pixels in from the
        // right edge, matching the left inset.
        g.drawLine(originX + 4, y, originX + width - 5, y);
        g.setColor(localizer.getColor(UiTheme.paletteLight));
        g.drawLine(originX + 4, y + 1, originX + width - 5, y + 1);
    }
}
