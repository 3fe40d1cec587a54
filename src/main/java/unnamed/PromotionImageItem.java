/*
 * Shows an image promotion's picture centred, scaled down to fit inside the padding with its
 * aspect ratio kept; paint redoes the layout when the item is marked invalid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiTheme;

/**
 * An image promotion (advert) as shown in a dialog: its picture centred, made smaller when it
 * is wider than the item.
 */
public class PromotionImageItem extends Component {
    private static final int PAD = 2;

    private final Image image;
    private Image shown;

    public PromotionImageItem(Promotion promotion) {
        super("promotion");
        this.image = promotion.getImage();
    }

    public void layout() {
        shown = image;
        // Narrower pictures, or an item with no inner width, keep the original picture.
        if (image != null && width - 2 * PAD > 0 && image.getWidth() > width - 2 * PAD) {
            int w = width - 2 * PAD;
            // E.g. a 200x100 picture with w = 100 gets height 100*100/200 = 50; Math.max keeps
            // very flat pictures at least 1 pixel high.
            shown = UiTheme.scaleImage(image, w, Math.max(1, image.getHeight() * w / image.getWidth()));
        }
        height = shown == null ? 0 : shown.getHeight() + 2 * PAD;
        invalid = false;
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        if (shown != null) {
            g.drawImage(shown, originX + width / 2, originY + PAD, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
