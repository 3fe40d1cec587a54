package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.UiTheme;

/**
 * One line of a conversation. Its type says how it stands to the line before: 0 same sender,
 * 5 new sender, 3/4 own account (same/new), 1/2 received while offline (continuation/first),
 * 6 the "received while offline" header, 7 any other (system) line. A line that starts a new
 * sender (5, 4, 2) shows the sender's name above the text. FIRE posts code 1.
 */
public class ChatMessage extends TextItem {
    /** Font types as UiTheme knows them. */
    private static final int FONT_SMALL = 0;
    private static final int FONT_BOLD = 1;
    private static final int PAD = 2;

    protected final NetworkType network;
    private final Object sender;
    private final long time;
    private int type;
    private ChatItem parentItem;

    private Object[] headerItems;
    private Object[][] lines = new Object[0][];
    private int[] lineHeights = new int[0];
    protected int textHeight;

    public ChatMessage(String text, CommandListener listener, NetworkType network, int type, Object sender, long time) {
        super("", text, listener, network);
        this.network = network;
        this.type = type;
        this.sender = sender;
        this.time = time;
        setFocusable(true);
    }

    public Object getSender() {
        return sender;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    /** The chat tab that holds the line while it sits in the thread's messages only. */
    public void setParentItem(ChatItem parentItem) {
        this.parentItem = parentItem;
    }

    public ChatItem getParentItem() {
        return parentItem != null ? parentItem : (parent instanceof ChatItem ? (ChatItem) parent : null);
    }

    /** The "received offline" header is not a focus stop. */
    public boolean isSkippable() {
        return type != 6;
    }

    /** Whether the sender's name is shown above this line. */
    protected boolean showsSender() {
        return type == 5 || type == 4 || type == 2;
    }

    /** The name shown for the sender: a buddy's display name, for an own account its nickname or user id. */
    protected String getSenderName() {
        if (sender instanceof Buddy) {
            return ((Buddy) sender).getDisplayName();
        }
        if (sender instanceof Account) {
            String nickname = ((Account) sender).getNickname();
            return nickname != null && nickname.length() > 0 ? nickname : ((Account) sender).getUserId();
        }
        return sender == null ? "" : sender.toString();
    }

    private String getTimeText() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int minute = calendar.get(Calendar.MINUTE);
        return calendar.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
    }

    /** Height of the sender line, 0 when none is shown. */
    protected int getHeaderHeight() {
        return headerItems == null ? 0 : localizer.getLineHeight(FONT_BOLD);
    }

    public void layout() {
        if (showsSender()) {
            String header = getSenderName();
            if (time != -1) {
                header = header + " (" + getTimeText() + ")";
            }
            headerItems = new RichText(header, network).getItems(false);
        } else {
            headerItems = null;
        }
        layoutText();
        height = PAD + getHeaderHeight() + textHeight + PAD;
        invalid = false;
    }

    /** Wraps the text into lines at the current width and sets textHeight. */
    protected void layoutText() {
        String[] wrapped = localizer.wrapText(text, width - 2 * PAD - 4, network, FONT_SMALL);
        lines = new Object[wrapped.length][];
        lineHeights = new int[wrapped.length];
        textHeight = 0;
        for (int i = 0; i < wrapped.length; i++) {
            lines[i] = new RichText(wrapped[i], network).getItems(false);
            lineHeights[i] = localizer.getMaxHeight(lines[i], FONT_SMALL);
            textHeight += lineHeights[i];
        }
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        int h = getHeight();
        if (active && isFocusable()) {
            g.setColor(localizer.getColor(UiTheme.paletteLight));
            g.fillRect(originX, originY, width, h);
            g.setColor(localizer.getColor(UiTheme.paletteDark));
            g.drawRect(originX, originY, width - 1, h - 1);
        }
        int y = originY + PAD;
        if (headerItems != null) {
            localizer.setTextColor(sender instanceof Account ? localizer.getColor(UiTheme.paletteDeep) : 0xA02020);
            localizer.drawItems(g, headerItems, originX + PAD, y, false, false, FONT_BOLD);
            y += getHeaderHeight();
        }
        paintContent(g, originX + PAD + 4, y);
    }

    /** Paints the text lines from the given top left corner. */
    protected void paintContent(Graphics g, int left, int top) {
        boolean system = type == 6 || type == 7;
        localizer.setTextColor(system ? 0x808080 : 0x000000);
        int y = top;
        for (int i = 0; i < lines.length; i++) {
            if (type == 6) {
                localizer.drawItems(g, lines[i], originX + width / 2, y, true, false, FONT_SMALL);
            } else {
                localizer.drawItems(g, lines[i], left, y, false, false, FONT_SMALL);
            }
            y += lineHeights[i];
        }
    }
}
