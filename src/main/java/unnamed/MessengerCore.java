package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.UiTheme;

/**
 * A modal dialog shown by DisplayHost: a framed box with an icon and title, a wrapped text and
 * any items added below it, and a set of soft keys chosen by the buttons number. Each key posts
 * MenuCommand(main screen, code, null) to the dialog's listener; the listener decides when the
 * dialog goes (DisplayHost.dismiss / closeDialog). UP and DOWN scroll a dialog taller than the
 * screen.
 *
 * Button sets (left / centre / right, label key and code): 0: - / - / OK 9; 1: YES 8 / - /
 * CANCEL 9; 2: OK 6 / - / CANCEL 7; 4: - / - / CANCEL 7; 5: RETRY 47 / - / OK 9; 6: SEND 6 /
 * RETRY 53 / CANCEL 7; 7: OK 10 / - / BACK 9; 8: YES 8 / VISITAD 11 / CANCEL 9; 9: SNAP 12 /
 * OPEN 13 / CANCEL 7.
 */
public class MessengerCore extends Container {
    private static final int PAD = 4;

    private final String title;
    private final String text;
    private final String icon;
    private final int buttons;
    private final Object data;
    private String[] lines = new String[0];
    private int maxHeight = Integer.MAX_VALUE;

    public MessengerCore(String id, String title, String text, String icon, int buttons, CommandListener listener, Object data) {
        super(id, listener);
        this.title = title == null ? "" : title;
        this.text = text == null ? "" : text;
        this.icon = icon;
        this.buttons = buttons;
        this.data = data;
    }

    /** A warning whose text is the string %TXT_<textKey>%, titled %TXT_ALERT%. */
    public MessengerCore(String id, String textKey, int buttons, CommandListener listener, Object data) {
        this(id, UiTheme.getInstance().getString("%TXT_ALERT%"), UiTheme.getInstance().getString("%TXT_" + textKey + "%"), "warning",
                buttons, listener, data);
    }

    public Object getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    /** Width the dialog's items get: the dialog's width (or the default one) less the padding. */
    public int getContentWidth() {
        int w = width > 0 ? width : getDefaultWidth();
        return Math.max(0, w - 2 * PAD);
    }

    static int getDefaultWidth() {
        return MessengerCanvas.getScreenWidth() - 12;
    }

    /** DisplayHost limits the height to the space on screen; the rest scrolls. */
    void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    private int getTitleHeight() {
        return title.length() == 0 ? 0 : localizer.getLineHeight(1) + 4;
    }

    public void layoutItems() {
        if (width <= 0) {
            width = getDefaultWidth();
        }
        int contentWidth = getContentWidth();
        lines = text.length() == 0 ? new String[0] : localizer.wrapText(text, contentWidth, NetworkType.DEFAULT, 0);
        int top = getTitleHeight() + PAD + lines.length * localizer.getLineHeight(0) + PAD;
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (!c.isVisible()) {
                continue;
            }
            c.x = PAD;
            c.y = top;
            c.setWidth(contentWidth);
            c.layout();
            top += c.getHeight() + 2;
        }
        contentHeight = top + PAD;
        height = Math.min(contentHeight, maxHeight);
        scroll = Math.max(0, Math.min(scroll, contentHeight - height));
        invalid = false;
    }

    /** Puts this dialog's keys on the menu bar. */
    public boolean applySoftKeys(MenuBar menuBar) {
        switch (buttons) {
            case 0:
                key(menuBar, 2, "%TXT_OK%", 9);
                break;
            case 1:
                key(menuBar, 0, "%TXT_YES%", 8);
                key(menuBar, 2, "%TXT_CANCEL%", 9);
                break;
            case 2:
                key(menuBar, 0, "%TXT_OK%", 6);
                key(menuBar, 2, "%TXT_CANCEL%", 7);
                break;
            case 4:
                key(menuBar, 2, "%TXT_CANCEL%", 7);
                break;
            case 5:
                key(menuBar, 0, "%TXT_RETRY%", 47);
                key(menuBar, 2, "%TXT_OK%", 9);
                break;
            case 6:
                key(menuBar, 0, "%TXT_SEND%", 6);
                key(menuBar, 1, "%TXT_RETRY%", 53);
                key(menuBar, 2, "%TXT_CANCEL%", 7);
                break;
            case 7:
                key(menuBar, 0, "%TXT_OK%", 10);
                key(menuBar, 2, "%TXT_BACK%", 9);
                break;
            case 8:
                key(menuBar, 0, "%TXT_YES%", 8);
                key(menuBar, 1, "%TXT_VISITAD%", 11);
                key(menuBar, 2, "%TXT_CANCEL%", 9);
                break;
            case 9:
                key(menuBar, 0, "%TXT_SNAP%", 12);
                key(menuBar, 1, "%TXT_OPEN%", 13);
                key(menuBar, 2, "%TXT_CANCEL%", 7);
                break;
            default:
                break;
        }
        return true;
    }

    private void key(MenuBar menuBar, int slot, String labelKey, int code) {
        menuBar.setDialogKey(slot, localizer.getString(labelKey), code, listener);
    }

    /** The dialog is modal: it keeps every key; UP and DOWN scroll it. */
    protected boolean handleKey(int keyCode, int action) {
        if (action == UP || action == DOWN) {
            int step = localizer.getLineHeight(0);
            scroll = Math.max(0, Math.min(contentHeight - height, scroll + (action == DOWN ? step : -step)));
        }
        return false;
    }

    public void paint(Graphics g) {
        g.setColor(localizer.getColor(UiTheme.paletteBlank));
        g.fillRect(originX, originY, width, height);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(originX, originY, width, height);
        int y = originY - scroll;
        int titleHeight = getTitleHeight();
        if (titleHeight > 0) {
            g.setColor(localizer.getColor(UiTheme.paletteAlt));
            g.fillRect(originX, y, width, titleHeight);
            int x = originX + PAD;
            Image image = icon == null ? null : localizer.getImage(icon);
            if (image != null) {
                g.drawImage(image, x, y + titleHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                x += image.getWidth() + 3;
            }
            g.setFont(localizer.getFont(1));
            g.setColor(0x000000);
            g.drawString(title, x, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        y += titleHeight + PAD;
        localizer.setTextColor(0x000000);
        for (int i = 0; i < lines.length; i++) {
            localizer.drawText(g, lines[i], originX + PAD, y, false, false, NetworkType.DEFAULT);
            y += localizer.getLineHeight(0);
        }
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (c.isVisible()) {
                c.originX = originX + c.x;
                c.originY = originY + c.y - scroll;
                c.paint(g);
            }
        }
        g.setClip(cx, cy, cw, ch);
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.drawRect(originX, originY, width - 1, height - 1);
    }
}
