package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiTheme;

/**
 * A text promotion (advert) as shown in a dialog: its text centred in a framed box.
 */
public class PromotionTextItem extends TextItem {
    public PromotionTextItem(Promotion promotion) {
        super("promotion", promotion.getText(), null);
        setCentered(true);
        setPadding(4);
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        g.setColor(localizer.getColor(UiTheme.paletteLight));
        g.fillRect(originX + 1, originY + 1, width - 2, getHeight() - 2);
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.drawRect(originX + 1, originY + 1, width - 3, getHeight() - 3);
        super.paint(g);
    }
}
