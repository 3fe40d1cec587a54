package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.UiTheme;

/**
 * A gauge with an optional text above it, for uploads, downloads and the splash screen.
 * setProgress takes 0..100; a negative value means the total is unknown, and a block then runs
 * back and forth. complete() posts code 1 to the listener, cancel() code 2.
 */
public class ProgressBar extends Component {
    private String text;
    private int progress;
    private int barHeight = 8;

    public ProgressBar(String id, String text, CommandListener listener) {
        super(id, listener);
        this.text = text == null ? "" : text;
    }

    public ProgressBar(String id, CommandListener listener) {
        this(id, "", listener);
    }

    public void setProgress(int progress) {
        this.progress = Math.min(100, progress);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalid = true;
        if (parent != null) {
            parent.layoutItems();
        }
    }

    public void setBarHeight(int barHeight) {
        this.barHeight = barHeight;
        invalid = true;
    }

    /** The work finished: progress is full and the listener gets code 1. */
    public void complete() {
        progress = 100;
        post(1, null);
    }

    /** The work ended without success: the listener gets code 2. */
    public void cancel() {
        post(2, null);
    }

    private int getTextHeight() {
        return text.length() == 0 ? 0 : localizer.getLineHeight(0) + 2;
    }

    public void layout() {
        height = 2 + getTextHeight() + barHeight + 2;
        invalid = false;
    }

    protected void paint(Graphics g) {
        int x = originX + 4;
        int y = originY + 2;
        int w = Math.max(0, width - 8);
        if (text.length() > 0) {
            localizer.setTextColor(0x000000);
            localizer.drawText(g, text, originX + width / 2, y, true, false, NetworkType.DEFAULT);
            y += getTextHeight();
        }
        g.setColor(localizer.getColor(UiTheme.paletteBlank));
        g.fillRect(x, y, w, barHeight);
        g.setColor(localizer.getColor(UiTheme.paletteDeep));
        if (progress >= 0) {
            g.fillRect(x, y, w * progress / 100, barHeight);
        } else {
            // Unknown total: a block a fifth of the bar wide moves across it.
            int block = w / 5;
            int span = Math.max(1, w - block);
            int pos = (MessengerCanvas.getFrameTime() / 20) % (2 * span);
            if (pos > span) {
                pos = 2 * span - pos;
            }
            g.fillRect(x + pos, y, block, barHeight);
        }
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.drawRect(x, y, Math.max(0, w - 1), Math.max(0, barHeight - 1));
    }
}
