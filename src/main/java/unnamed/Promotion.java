package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An advertisement shown in an ad spot: a text (type 0) or an image (type 1), and the address
 * it leads to.
 */
public final class Promotion {

    public static final int TYPE_TEXT = 0;

    private final int type;
    private final String text;
    private final Image image;
    private final String url;

    public Promotion(int type, String text, Image image, String url) {
        this.type = type;
        this.text = text;
        this.image = image;
        this.url = url;
    }

    /** 0 for a text promotion, 1 for an image promotion. */
    public final int getType() {
        return type;
    }

    public final String getText() {
        return text;
    }

    /** The picture of an image promotion, or null. */
    public final Image getImage() {
        return image;
    }

    public final String getUrl() {
        return url;
    }
}
