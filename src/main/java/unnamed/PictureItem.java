package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiTheme;

/**
 * A picture on a screen, e.g. a logo or a snapshot preview, framed unless style 1 is set.
 */
public class PictureItem extends Component {
    /** Style without the frame. */
    public static final int STYLE_NO_BORDER = 1;

    protected Image image;
    protected int style;
    protected int alignment = Graphics.HCENTER;
    protected int padding = 2;
    protected Buddy buddy;
    protected boolean editable;

    /** An image of the theme by name; an empty name leaves the item empty. */
    public PictureItem(String id, String imageName, CommandListener listener) {
        this(id, loadImage(imageName), listener);
    }

    public PictureItem(String id, Image image, CommandListener listener) {
        super(id, listener);
        this.image = image;
    }

    private static Image loadImage(String imageName) {
        return imageName == null || imageName.length() == 0 ? null : UiTheme.getInstance().getImage(imageName);
    }

    public void setImage(Image image) {
        this.image = image;
        TextItem.relayout(this);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /** Graphics anchor bits: HCENTER (1) centres the picture, RIGHT (8) right-aligns it. */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /** The buddy whose picture this is, or null. */
    public Buddy getBuddy() {
        return buddy;
    }

    /** Whether FIRE lets the user choose a new picture. */
    public boolean isEditable() {
        return editable;
    }

    protected boolean hasBorder() {
        return style != STYLE_NO_BORDER;
    }

    public void layout() {
        int border = hasBorder() ? 2 : 0;
        height = image == null ? 0 : image.getHeight() + 2 * padding + 2 * border;
        invalid = false;
    }

    /** Left edge of a box of the given width inside the item, following the alignment. */
    protected int alignX(int boxWidth) {
        if ((alignment & Graphics.HCENTER) != 0) {
            return originX + (width - boxWidth) / 2;
        }
        if ((alignment & Graphics.RIGHT) != 0) {
            return originX + width - padding - boxWidth;
        }
        return originX + padding;
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        if (image != null) {
            int border = hasBorder() ? 2 : 0;
            int x = alignX(image.getWidth() + 2 * border);
            int y = originY + padding;
            if (border > 0) {
                g.setColor(localizer.getColor(active ? UiTheme.paletteDeep : UiTheme.paletteDark));
                g.drawRect(x, y, image.getWidth() + 3, image.getHeight() + 3);
                g.setColor(localizer.getColor(UiTheme.paletteBlank));
                g.drawRect(x + 1, y + 1, image.getWidth() + 1, image.getHeight() + 1);
            }
            g.drawImage(image, x + border, y + border, Graphics.TOP | Graphics.LEFT);
        }
    }
}
