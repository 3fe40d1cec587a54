package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiTheme;

/**
 * A wink in a text: its picture inside a ring that stands out of the line. The ring adds
 * getDiameter() pixels to the picture's size: getWidth() counts it, getHeight() is the picture's.
 */
public final class WinkItem implements Paintable {
    private static final int RING = 4;

    private final Image image;

    public WinkItem(Image image) {
        this.image = image;
    }

    /** What the ring adds to the picture, in pixels. */
    public int getDiameter() {
        return RING;
    }

    public void paint(Graphics g, int x, int y, int anchor) {
        int w = image.getWidth() + RING;
        int h = image.getHeight() + RING;
        g.setColor(UiTheme.getInstance().getColor(UiTheme.paletteDeep));
        g.drawArc(x, y, w - 1, h - 1, 0, 360);
        g.drawImage(image, x + RING / 2, y + RING / 2, Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        return image.getWidth() + RING;
    }

    public int getHeight() {
        return image.getHeight();
    }
}
