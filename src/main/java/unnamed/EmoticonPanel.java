package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.EmoticonSet;
import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.UiTheme;

/**
 * The emoticon picker (sub-page "emoselect"): a grid of the emoticons, moved through with the
 * arrow keys. FIRE posts the chosen one. It knows the network of the chat it picks for, and
 * whether that network's emoticon pack (its own codes) still has to be downloaded. A null target chat means the
 * emoticon goes into the compose panel.
 */
public class EmoticonPanel extends Container implements CommandListener {
    private static final int GAP = 4;

    private NetworkType network;
    private ChatItem targetChat;
    private boolean downloading;
    private int selected;
    private int columns = 1;
    private int cell;

    public EmoticonPanel(String id, CommandListener listener) {
        super(id, listener);
        setFocusable(true);
    }

    /** Sets the network whose codes are offered and the chat they go to (null: compose panel). */
    public void setContext(NetworkType network, ChatItem targetChat) {
        this.network = network;
        this.targetChat = targetChat;
        invalidate();
    }

    public ChatItem getTargetChat() {
        return targetChat;
    }

    /** The standard code of the chosen emoticon; sending turns it into the network's code. */
    public String getSelectedText() {
        return EmoticonSet.CODES[selected];
    }

    /** The name of the current network's emoticon pack. */
    public String getPackName() {
        return network == null ? "default" : network.toString().toLowerCase();
    }

    /** Whether the network has its own emoticons and their pack is not installed yet. */
    public boolean needsDownload() {
        return network != null && network.hasEmoticonMapping() && !EmoticonSet.isPackInstalled(getPackName());
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /** Code 2: the pack was downloaded; the picker starts again without the download notice. */
    public void handleCommand(MenuCommand command) {
        if (command.getCode() == 2) {
            EmoticonSet.reloadPacks();
            selected = 0;
            scroll = 0;
            invalidate();
        }
    }

    /** The notice above the grid while the pack is missing or being fetched, else null. */
    private String getNotice() {
        if (downloading) {
            return localizer.getString("%TXT_DOWNLOADING_EMO%");
        }
        if (needsDownload()) {
            return localizer.getString("%TXT_SURE_TO_DL%");
        }
        return null;
    }

    private int getNoticeHeight() {
        return getNotice() == null ? 0 : localizer.getLineHeight(0) + GAP;
    }

    public void layout() {
        layoutItems();
    }

    public void layoutItems() {
        cell = EmoticonSet.getIcon(0).getWidth() + 2 * GAP;
        columns = Math.max(1, (width - GAP) / cell);
        int rows = (EmoticonSet.CODES.length + columns - 1) / columns;
        contentHeight = GAP + getNoticeHeight() + rows * cell + GAP;
        if (!fixedHeight) {
            height = contentHeight;
        }
        scroll = Math.max(0, Math.min(scroll, contentHeight - height));
        invalid = false;
    }

    private int cellTop(int index) {
        return GAP + getNoticeHeight() + (index / columns) * cell;
    }

    private int gridLeft() {
        return (width - columns * cell) / 2;
    }

    /** Scrolls so the chosen emoticon is in view. */
    private void showSelected() {
        int top = cellTop(selected);
        if (top < scroll) {
            scroll = top;
        } else if (top + cell > scroll + height) {
            scroll = top + cell - height;
        }
    }

    public void paint(Graphics g) {
        if (invalid) {
            layoutItems();
        }
        g.setColor(localizer.getColor(UiTheme.paletteBlank));
        g.fillRect(originX, originY, width, height);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(originX, originY, width, height);
        String notice = getNotice();
        if (notice != null) {
            localizer.setTextColor(0x808080);
            localizer.drawItems(g, new Object[] { notice }, originX + width / 2, originY + GAP - scroll, true, false, 0);
        }
        int left = originX + gridLeft();
        for (int i = 0; i < EmoticonSet.CODES.length; i++) {
            int x = left + (i % columns) * cell;
            int y = originY + cellTop(i) - scroll;
            if (i == selected) {
                g.setColor(localizer.getColor(active ? UiTheme.paletteAlt : UiTheme.paletteLight));
                g.fillRoundRect(x, y, cell, cell, 6, 6);
                g.setColor(localizer.getColor(UiTheme.paletteDark));
                g.drawRoundRect(x, y, cell - 1, cell - 1, 6, 6);
            }
            EmoticonSet.getIcon(i).paint(g, x + GAP, y + GAP, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Arrows move through the grid, FIRE posts the chosen emoticon. */
    protected boolean handleKey(int keyCode, int action) {
        int count = EmoticonSet.CODES.length;
        int next = selected;
        switch (action) {
            case LEFT:
                next = selected > 0 ? selected - 1 : count - 1;
                break;
            case RIGHT:
                next = selected < count - 1 ? selected + 1 : 0;
                break;
            case UP:
                if (selected - columns < 0) {
                    return true;
                }
                next = selected - columns;
                break;
            case DOWN:
                if (selected + columns >= count) {
                    return true;
                }
                next = selected + columns;
                break;
            case FIRE:
                if (needsDownload()) {
                    // the pack's size is asked for first (screen 16); its answer offers the download
                    if (!downloading) {
                        AppState.getInstance().getMainScreen().switchScreen(16, true);
                        AppState.getInstance().getEmoticonDownloader().check(listener, EmoticonSet.getPackPath(getPackName()));
                    }
                    return false;
                }
                post(1, getSelectedText());
                return false;
            default:
                return true;
        }
        selected = next;
        showSelected();
        return false;
    }

    /** A tap chooses an emoticon; releasing on the chosen one posts it. */
    public void handlePointer(int px, int py, int type) {
        int gy = py + scroll - GAP - getNoticeHeight();
        int gx = px - gridLeft();
        if (gx < 0 || gy < 0 || gx >= columns * cell) {
            return;
        }
        int index = (gy / cell) * columns + gx / cell;
        if (index >= EmoticonSet.CODES.length) {
            return;
        }
        if (type == 1) {
            MainScreen screen = AppState.getInstance().getMainScreen();
            if (screen.getFocused() != this) {
                screen.focus(this);
            }
            selected = index;
        } else if (type == 3 && index == selected) {
            post(1, getSelectedText());
        }
    }
}
