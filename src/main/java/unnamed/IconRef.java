package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiTheme;

/**
 * An icon named after an image of the theme, drawn in front of a text. A name the theme has no
 * image for draws nothing and takes no room.
 */
public final class IconRef implements Paintable {
    private final String iconName;
    private final int spacing;

    /**
     * @param spacing pixels left free after the icon
     */
    public IconRef(String iconName, int spacing) {
        this.iconName = iconName;
        this.spacing = spacing;
    }

    private Image getImage() {
        return iconName == null || iconName.length() == 0 ? null : UiTheme.getInstance().getImage(iconName);
    }

    public void paint(Graphics g, int x, int y, int anchor) {
        Image image = getImage();
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    public int getWidth() {
        Image image = getImage();
        return image == null ? 0 : image.getWidth() + spacing;
    }

    public int getHeight() {
        Image image = getImage();
        return image == null ? 0 : image.getHeight();
    }
}
