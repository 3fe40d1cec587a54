package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The advert row at the end of the contacts tree, shown while the account is not paid and a
 * promotion for the tree exists. It paints the promotion's text; FIRE opens the promotion.
 */
public final class AdNode extends Component implements TreeNode {
    private static final int PAD = 2;
    /** UiTheme font types: 0 small. */
    private static final int FONT_SMALL = 0;

    private final Promotion promotion;

    public AdNode(Promotion promotion) {
        super("adnode");
        this.promotion = promotion;
        setFocusable(true);
    }

    public Promotion getPromotion() {
        return promotion;
    }

    /** Opens the promotion's target. */
    public void open() {
        PromotionLauncher.open(promotion);
    }

    public boolean isContainer() {
        return false;
    }

    public void layout() {
        height = localizer.getLineHeight(FONT_SMALL) + 2 * PAD;
        invalid = false;
    }

    protected void paint(Graphics g) {
        localizer.setTextColor(0x0000cc);
        localizer.drawText(g, promotion.getText(), originX + PAD, originY + PAD, false, false, null);
        localizer.setTextColor(0x000000);
    }

    protected boolean handleKey(int keyCode, int action) {
        if (action == FIRE) {
            open();
            return false;
        }
        return true;
    }
}
