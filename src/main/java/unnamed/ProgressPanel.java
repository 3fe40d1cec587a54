package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.UiTheme;

/**
 * A plain waiting picture: a message in the middle of its area and, when asked for, a block that
 * runs along a bar under it. Made with no arguments it covers the whole screen (signing out);
 * behind a splash page (ProgressContainer) it covers the band between the title bar and the menu
 * bar of the screen it was initialised with.
 */
public class ProgressPanel {
    private String message;
    private final boolean animated;
    private MainScreen screen;
    private boolean initialized;

    public ProgressPanel() {
        this(null, true, "");
        initialized = true;
    }

    public ProgressPanel(MainScreen screen, boolean animated, String message) {
        this.animated = animated;
        this.message = message == null ? "" : message;
        if (screen != null) {
            init(screen);
        }
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Ties the panel to the screen whose bars bound its area. */
    public void init(MainScreen screen) {
        this.screen = screen;
        initialized = true;
    }

    public void paint(Graphics g) {
        UiTheme localizer = UiTheme.getInstance();
        int top = 0;
        int bottom = MessengerCanvas.getScreenHeight();
        if (screen != null) {
            top = screen.getTitleBar().getHeight();
            bottom -= screen.getMenuBar().getHeight();
        }
        int width = MessengerCanvas.getScreenWidth();
        int height = Math.max(0, bottom - top);
        g.setColor(localizer.getColor(UiTheme.paletteLight));
        g.fillRect(0, top, width, height);
        int lineHeight = localizer.getLineHeight(0);
        int y = top + height / 2 - lineHeight;
        localizer.setTextColor(0x000000);
        localizer.drawText(g, message, width / 2, y, true, false, NetworkType.DEFAULT);
        if (animated) {
            int barWidth = width * 2 / 3;
            int x = (width - barWidth) / 2;
            int barY = y + lineHeight + 6;
            g.setColor(localizer.getColor(UiTheme.paletteDark));
            g.drawRect(x, barY, barWidth - 1, 6);
            int block = barWidth / 5;
            int span = Math.max(1, barWidth - block);
            int pos = (MessengerCanvas.getFrameTime() / 20) % (2 * span);
            if (pos > span) {
                pos = 2 * span - pos;
            }
            g.setColor(localizer.getColor(UiTheme.paletteDeep));
            g.fillRect(x + pos, barY + 1, block, 5);
        }
    }
}
