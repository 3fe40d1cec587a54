package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.UiTheme;

/**
 * A block of wrapped text that may be longer than the screen. It takes focus so that UP and DOWN
 * scroll the screen through it before focus moves on.
 */
public class TextArea extends Component {
    private static final int PAD = 3;

    private String text;
    private boolean centered;
    private String[] lines = new String[0];

    public TextArea(String id, String text, CommandListener listener) {
        super(id, listener);
        this.text = text == null ? "" : text;
        focusable = true;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        TextItem.relayout(this);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void layout() {
        lines = localizer.wrapText(text, width - 2 * PAD, NetworkType.DEFAULT, 0);
        height = lines.length * localizer.getLineHeight(0) + 2 * PAD;
        invalid = false;
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        int x = centered ? originX + width / 2 : originX + PAD;
        int y = originY + PAD;
        localizer.setTextColor(0x282828);
        for (int i = 0; i < lines.length; i++) {
            y += localizer.drawText(g, lines[i], x, y, centered, false, NetworkType.DEFAULT);
        }
        if (active && isFocusable()) {
            // A thin bar on the left marks the focus without boxing in long text.
            g.setColor(localizer.getColor(UiTheme.paletteDark));
            g.fillRect(originX, originY, 2, getHeight());
        }
    }

    /**
     * UP and DOWN scroll the nearest scrolling panel while this text reaches beyond its view in
     * that direction; only then may focus move on.
     */
    protected boolean handleKey(int keyCode, int action) {
        if (action != UP && action != DOWN) {
            return true;
        }
        for (Container p = parent; p != null; p = p.getParent()) {
            if (!p.isScrollable()) {
                continue;
            }
            int top = getAbsoluteY() - p.getAbsoluteY();
            boolean beyond = action == DOWN ? top + getHeight() > p.getHeight() : top < 0;
            return !beyond || p.handleKey(keyCode, action);
        }
        return true;
    }
}
