package unnamed;

import java.util.Enumeration;

import com.ralnerex.messenger.RichText;

/**
 * Builds the text of contact-tree rows: the status line under a buddy, and the items (text runs,
 * colours, status icons) of a row as UiTheme.drawItems paints them.
 */
public final class TextFormatter {
    /** Row key: show the name the buddy goes by. */
    public static final int SHOW_NAME = 0;
    /** Row key: show the buddy's id. */
    public static final int SHOW_ID = 1;

    private static final String GREY = "`c808080`";
    private static final String BLACK = "`c000000`";
    private static final String RED = "`ccc0000`";

    private TextFormatter() {
    }

    /**
     * The buddy's status line: the status label and, when withMessage is set and the buddy has
     * one, its personal message.
     */
    public static String format(Buddy buddy, boolean withMessage) {
        StringBuffer line = new StringBuffer(GREY).append(buddy.getStatus().getLabel());
        String message = buddy.getPersonalMessage();
        if (withMessage && message != null && message.length() > 0) {
            line.append(": ").append(message);
        }
        return line.toString();
    }

    /**
     * The items of one tree row.
     *
     * @param key SHOW_NAME or SHOW_ID, how buddies are named
     * @param highlight draw the row in the highlight colour (a buddy or list with unread messages)
     */
    public static Object[] format(DataSource source, int key, boolean highlight) {
        if (source instanceof Buddy) {
            Buddy buddy = (Buddy) source;
            StringBuffer row = new StringBuffer();
            row.append("`i").append(buddy.getStatus().getIndex()).append("` ");
            row.append(highlight ? RED : (buddy.isOnline() ? BLACK : GREY));
            row.append(key == SHOW_ID ? buddy.getId() : buddy.getDisplayName());
            if (buddy.isBlocked()) {
                row.append(GREY).append(" (x)");
            }
            return new RichText(row.toString(), buddy.getAccount().getNetwork()).getItems(false);
        }
        if (source instanceof ListScreen) {
            ListScreen list = (ListScreen) source;
            StringBuffer row = new StringBuffer(highlight ? RED : BLACK);
            row.append(list.isExpanded() ? "- " : "+ ").append(list.getTitle());
            if (list.getViewType() == 1) {
                row.append(" (").append(list.getBuddyCount()).append(")");
            } else {
                row.append(" (").append(list.getBuddyCount() - list.getOfflineCount()).append("/").append(list.getBuddyCount()).append(")");
            }
            if (list.getState() == 0) {
                // An empty list names its placeholder line in the header.
                for (Enumeration entries = list.elements(); entries.hasMoreElements();) {
                    Object entry = entries.nextElement();
                    if (!(entry instanceof Buddy) && entry instanceof DataSource) {
                        row.append(GREY).append(" ").append(((DataSource) entry).getText());
                        break;
                    }
                }
            }
            return new RichText(row.toString()).getItems(false);
        }
        return new RichText((highlight ? RED : BLACK) + source.getText()).getItems(false);
    }
}
