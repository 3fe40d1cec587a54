package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.ChatThread;
import com.ralnerex.messenger.UiTheme;

/**
 * The contact list of screen 0: the recent chats (when the settings show them), then every
 * buddy group of every account with its buddies, then the ad row while ads are shown (the
 * account has not paid) and a promotion exists. Group headers open and close their groups.
 * UP/DOWN move the selection, FIRE posts code 32 with the selected Buddy or list, LEFT/RIGHT
 * close and open the selected group.
 */
public final class ContactsTree extends Component {
    /** Sort setting 0: online buddies first, then by name. 1: by name only. */
    public static final int SORT_STATUS = 0;
    public static final int SORT_NAME = 1;

    private static final int PAD = 2;
    /** Font types of UiTheme: 0 small, 1 bold, 2 tiny. */
    private static final int FONT_SMALL = 0;
    private static final int FONT_BOLD = 1;
    private static final int FONT_TINY = 2;

    /** The shown lists (RecentChatsList, GroupNodes), in order. */
    private final Vector lists = new Vector();
    /** The shown rows: list headers, buddies and the ad row. */
    private final Vector rows = new Vector();
    /** Keys of the groups the user closed, kept across reloads. */
    private final Hashtable closedGroups = new Hashtable();
    /** The buddies of the open chats when the recent chats were last filled. */
    private final Vector recentBuddies = new Vector();
    private RecentChatsList recents;
    private AdNode adNode;
    private int selected;
    private int sortBy = SORT_STATUS;
    private int showBy = TextFormatter.SHOW_NAME;
    private boolean hideOffline;
    private boolean rootVisible = true;
    private boolean fixedHeight;

    public ContactsTree(String id, CommandListener listener) {
        super(id, listener);
        setFocusable(true);
    }

    /** Rebuilds all groups from the accounts and buddies in AppState, keeping the selection. */
    public void reload() {
        Object keep = getSelected();
        AppState app = AppState.getInstance();
        AppSettings settings = app.getSettings();
        rememberClosedGroups();
        lists.removeAllElements();

        if (settings != null && settings.isShowRecentChats()) {
            if (recents == null) {
                recents = new RecentChatsList(localizer.getString("%TXT_RECENT_CHATS%", "Recent chats"));
                recents.setView(this);
                recentBuddies.removeAllElements();
            }
            fillRecents();
            lists.addElement(recents);
        }

        Comparator order = sortBy == SORT_NAME ? (Comparator) new ItemOrderComparator() : new StatusOrder();
        Hashtable groups = new Hashtable();
        Enumeration accounts = app.getAccounts().elements();
        while (accounts.hasMoreElements()) {
            Account account = (Account) accounts.nextElement();
            // The groups of signed-out accounts stay away; their buddies are gone as well.
            Enumeration accountGroups = account.getGroups();
            while (account.isConnected() && accountGroups.hasMoreElements()) {
                BuddyGroup group = (BuddyGroup) accountGroups.nextElement();
                addGroup(groups, account, group.getName(), group.getLabel(), order);
            }
        }
        Vector buddies = app.getBuddies().getBuddies();
        synchronized (buddies) {
            for (int i = 0; i < buddies.size(); i++) {
                Buddy buddy = (Buddy) buddies.elementAt(i);
                String key = groupKey(buddy.getAccount(), buddy.getGroupName());
                GroupNode node = (GroupNode) groups.get(key);
                if (node == null) {
                    // A buddy whose group the account did not list gets a group of its own;
                    // buddies in no group are headed by the account.
                    String label = buddy.getGroupName().length() > 0 ? buddy.getGroupName() : buddy.getAccount().getLabel();
                    node = addGroup(groups, buddy.getAccount(), buddy.getGroupName(), label, order);
                }
                node.addItem(buddy);
            }
        }
        for (int i = 0; i < lists.size(); i++) {
            ((ListScreen) lists.elementAt(i)).setUpdatesPaused(false);
        }

        adNode = null;
        if (app.getPromotions() != null && app.getPromotions().getPromotion(0) != null && app.getBanner().isShowAds()) {
            adNode = new AdNode(app.getPromotions().getPromotion(0));
        }
        buildRows(keep);
        updateSoftKeys();
    }

    private GroupNode addGroup(Hashtable groups, Account account, String name, String label, Comparator order) {
        String key = groupKey(account, name);
        GroupNode node = (GroupNode) groups.get(key);
        if (node == null) {
            node = new GroupNode(account, name, label, order, this);
            node.setUpdatesPaused(true);
            node.setExpanded(closedGroups.get(key) == null);
            groups.put(key, node);
            lists.addElement(node);
        }
        return node;
    }

    private static String groupKey(Account account, String name) {
        return new StringBuffer().append(account.getNetwork()).append('\n').append(account.getUserId()).append('\n').append(name).toString();
    }

    /** Notes which groups are closed, however they were closed, so a reload keeps them closed. */
    private void rememberClosedGroups() {
        for (int i = 0; i < lists.size(); i++) {
            if (lists.elementAt(i) instanceof GroupNode) {
                GroupNode node = (GroupNode) lists.elementAt(i);
                String key = groupKey(node.getAccount(), node.getName());
                if (node.isExpanded()) {
                    closedGroups.remove(key);
                } else {
                    closedGroups.put(key, Boolean.TRUE);
                }
            }
        }
    }

    /** Fills the recent chats with the buddies of the open one-to-one chats, oldest first. */
    private boolean fillRecents() {
        Vector current = new Vector();
        MainScreen screen = AppState.getInstance().getMainScreen();
        if (screen != null) {
            Enumeration chats = screen.getConversations().elements();
            while (chats.hasMoreElements()) {
                Buddy buddy = ((ChatThread) chats.nextElement()).getContact();
                if (buddy != null && !current.contains(buddy)) {
                    current.addElement(buddy);
                }
            }
        }
        boolean same = current.size() == recentBuddies.size();
        for (int i = 0; same && i < current.size(); i++) {
            same = current.elementAt(i) == recentBuddies.elementAt(i);
        }
        if (same) {
            return false;
        }
        recentBuddies.removeAllElements();
        boolean expanded = recents.isExpanded();
        recents.setUpdatesPaused(true);
        recents.clear();
        for (int i = 0; i < current.size(); i++) {
            recentBuddies.addElement(current.elementAt(i));
            recents.addItem((Buddy) current.elementAt(i));
        }
        recents.setExpanded(expanded);
        recents.setUpdatesPaused(false);
        return true;
    }

    /** Lays the rows out again from the lists, selecting the given object when it is still shown. */
    private void buildRows(Object keep) {
        int old = selected;
        rows.removeAllElements();
        int keepRow = -1;
        for (int l = 0; l < lists.size(); l++) {
            ListScreen list = (ListScreen) lists.elementAt(l);
            Vector headers = list.getChildren();
            for (int h = 0; h < headers.size(); h++) {
                ListScreen header = (ListScreen) headers.elementAt(h);
                if (rootVisible) {
                    rows.addElement(header);
                }
                if (rootVisible && (!header.isExpanded() || header.isExplorable())) {
                    continue;
                }
                // Offline buddies are hidden from the groups, never from the recent chats.
                boolean hide = hideOffline && header.getViewType() != 1;
                int count = rootVisible ? header.getRowCount(hide) - 1 : header.getBuddyCount();
                for (Enumeration entries = header.elements(); entries.hasMoreElements() && count > 0;) {
                    Object entry = entries.nextElement();
                    if (entry instanceof Buddy && (!hide || ((Buddy) entry).isOnline())) {
                        rows.addElement(entry);
                        count--;
                    }
                }
            }
        }
        if (adNode != null) {
            if (keep instanceof AdNode) {
                keepRow = rows.size();
            }
            rows.addElement(adNode);
        }
        // The same object first; else an equal buddy (the list was read again).
        for (int i = 0; keepRow < 0 && i < rows.size(); i++) {
            if (rows.elementAt(i) == keep) {
                keepRow = i;
            }
        }
        for (int i = 0; keepRow < 0 && i < rows.size(); i++) {
            if (isSameRow(keep, rows.elementAt(i))) {
                keepRow = i;
            }
        }
        selected = keepRow >= 0 ? keepRow : Math.max(0, Math.min(old, rows.size() - 1));
        noteSelection();
        layout();
    }

    /** Whether a row read again stands for the same buddy (in the same kind of list) or group. */
    private static boolean isSameRow(Object before, Object now) {
        if (before instanceof Buddy && now instanceof Buddy) {
            return before.equals(now) && (before instanceof ChatContactItem) == (now instanceof ChatContactItem);
        }
        if (before instanceof GroupNode && now instanceof GroupNode) {
            GroupNode old = (GroupNode) before;
            GroupNode node = (GroupNode) now;
            return old.getAccount() == node.getAccount() && old.getName().equals(node.getName());
        }
        return false;
    }

    /** Shows changed lists: true reads accounts and buddies again, false only redraws the rows. */
    public void refresh(boolean reload) {
        if (reload) {
            reload();
        } else {
            buildRows(getSelected());
        }
        updateSoftKeys();
    }

    /** The selected row: a Buddy, a list header (RecentChatsList or GroupNode), the AdNode, or null. */
    public TreeNode getSelectedNode() {
        Object row = getSelected();
        return row instanceof TreeNode ? (TreeNode) row : null;
    }

    /** Same as getSelectedNode(). */
    public Object getSelected() {
        return selected >= 0 && selected < rows.size() ? rows.elementAt(selected) : null;
    }

    public boolean isHidingOffline() {
        return hideOffline;
    }

    /** Applies the contact settings: sort (0 status, 1 name), names (0 display name, 1 id), hiding offline buddies. */
    public void configure(int sort, int show, boolean hide) {
        sortBy = sort;
        showBy = show;
        hideOffline = hide;
        reload();
    }

    /** Same as configure; the last argument is not needed, the tree always shows the result at once. */
    public void setSorting(int sort, int show, boolean hide, boolean apply) {
        configure(sort, show, hide);
    }

    /** Same as configure(sort, show, hide). */
    public void setContactOptions(int sort, int show, boolean hide) {
        configure(sort, show, hide);
    }

    /** Whether the list headers are shown; without them all buddies show as one list. */
    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
        buildRows(getSelected());
    }

    /** Opens the selected group if it is closed and closes it if it is open. */
    public void toggleGroups() {
        Object row = getSelected();
        if (row instanceof ListScreen) {
            ListScreen list = (ListScreen) row;
            list.setExpanded(!list.isExpanded());
            rememberClosedGroups();
            buildRows(list);
            updateSoftKeys();
        }
    }

    /** Whether the selection is on the first row, so UP leaves the tree for the title bar. */
    public boolean canCollapse() {
        return selected <= 0;
    }

    /** Whether the selection is on the last row, so DOWN leaves the tree for the title bar. */
    public boolean canExpand() {
        return selected >= rows.size() - 1;
    }

    /** Coming back from the title bar upwards: selects the last row. */
    public void collapse() {
        select(rows.size() - 1);
    }

    /** Coming back from the title bar downwards: selects the first row. */
    public void expandAll() {
        select(0);
    }

    public void setActive(boolean active) {
        super.setActive(active);
        if (active && recents != null && lists.contains(recents) && fillRecents()) {
            buildRows(getSelected());
        }
    }

    public void setHeight(int height) {
        super.setHeight(height);
        fixedHeight = true;
    }

    /** Takes the height of its rows unless a height was set from outside, then scrolls inside it. */
    public void layout() {
        int content = getContentHeight();
        if (!fixedHeight) {
            height = content;
        }
        scroll = Math.max(0, Math.min(scroll, content - height));
        showSelected();
        invalid = false;
    }

    private int getRowHeight(int row) {
        Object entry = rows.elementAt(row);
        if (entry instanceof AdNode) {
            AdNode ad = (AdNode) entry;
            ad.setWidth(width);
            ad.layout();
            return ad.getHeight();
        }
        if (entry instanceof ListScreen) {
            return localizer.getLineHeight(FONT_BOLD) + 2 * PAD;
        }
        int rowHeight = localizer.getLineHeight(FONT_SMALL) + 2 * PAD;
        if (row == selected) {
            // The selected buddy shows its status line as well.
            rowHeight += localizer.getLineHeight(FONT_TINY);
        }
        return rowHeight;
    }

    private int getRowTop(int row) {
        int top = 0;
        for (int i = 0; i < row && i < rows.size(); i++) {
            top += getRowHeight(i);
        }
        return top;
    }

    private int getContentHeight() {
        return getRowTop(rows.size());
    }

    /** Scrolls so that the selected row is in view. */
    private void showSelected() {
        if (selected < 0 || selected >= rows.size()) {
            return;
        }
        int top = getRowTop(selected);
        int bottom = top + getRowHeight(selected);
        if (top < scroll) {
            scroll = top;
        } else if (bottom > scroll + height) {
            scroll = Math.min(top, bottom - height);
        }
    }

    private void select(int row) {
        if (rows.isEmpty()) {
            return;
        }
        selected = Math.max(0, Math.min(row, rows.size() - 1));
        noteSelection();
        showSelected();
        updateSoftKeys();
    }

    /** Marks the selected buddy in the list it belongs to. */
    private void noteSelection() {
        Object row = getSelected();
        for (int l = 0; l < lists.size(); l++) {
            ListScreen list = (ListScreen) lists.elementAt(l);
            list.select(row instanceof Buddy && list.indexOf((Buddy) row, false) >= 0 ? (Buddy) row : null);
        }
    }

    private void updateSoftKeys() {
        MainScreen screen = AppState.getInstance().getMainScreen();
        if (screen != null) {
            screen.updateSoftKeys();
        }
    }

    /** Posts code 32 with the selected buddy or list; FIRE on the ad row opens the promotion. */
    private void fire() {
        Object row = getSelected();
        if (row instanceof AdNode) {
            ((AdNode) row).open();
        } else if (row != null) {
            post(32, row);
        }
    }

    protected boolean handleKey(int keyCode, int action) {
        if (rows.isEmpty()) {
            return true;
        }
        Object row = getSelected();
        switch (action) {
            case UP:
                if (selected > 0) {
                    select(selected - 1);
                    return false;
                }
                return true;
            case DOWN:
                if (selected < rows.size() - 1) {
                    select(selected + 1);
                    return false;
                }
                return true;
            case LEFT:
            case RIGHT:
                if (row instanceof ListScreen && ((ListScreen) row).isExpanded() == (action == LEFT)) {
                    toggleGroups();
                    return false;
                }
                return true;
            case FIRE:
                fire();
                return false;
            default:
                return true;
        }
    }

    /** A press selects the row under the pointer, a release on the selected row fires it. */
    public void handlePointer(int px, int py, int type) {
        MainScreen screen = AppState.getInstance().getMainScreen();
        int y = py + scroll;
        int row = 0;
        int top = 0;
        while (row < rows.size() && top + getRowHeight(row) <= y) {
            top += getRowHeight(row);
            row++;
        }
        if (row >= rows.size()) {
            return;
        }
        if (type == 1) {
            if (screen != null && screen.getFocused() != this) {
                screen.focus(this);
            }
            if (row != selected) {
                select(row);
                layout();
            }
        } else if (type == 3 && row == selected) {
            fire();
        }
    }

    protected void paint(Graphics g) {
        // A chat opened or closed meanwhile shows in the recent chats.
        if (recents != null && lists.contains(recents) && fillRecents()) {
            buildRows(getSelected());
        }
        if (invalid) {
            layout();
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(originX, originY, width, height);
        int top = originY - scroll;
        int key = showBy == TextFormatter.SHOW_ID ? TextFormatter.SHOW_ID : TextFormatter.SHOW_NAME;
        for (int i = 0; i < rows.size(); i++) {
            int rowHeight = getRowHeight(i);
            if (top + rowHeight > originY && top < originY + height) {
                paintRow(g, i, top, rowHeight, key);
            }
            top += rowHeight;
        }
        g.setClip(cx, cy, cw, ch);
    }

    private void paintRow(Graphics g, int row, int top, int rowHeight, int key) {
        Object entry = rows.elementAt(row);
        boolean isSelected = row == selected && active;
        if (isSelected) {
            g.setColor(localizer.getColor(UiTheme.paletteLight));
            g.fillRect(originX, top, width, rowHeight);
            g.setColor(localizer.getColor(UiTheme.paletteDark));
            g.drawRect(originX, top, width - 1, rowHeight - 1);
        }
        if (entry instanceof AdNode) {
            AdNode ad = (AdNode) entry;
            ad.originX = originX;
            ad.originY = top;
            ad.setActive(isSelected);
            ad.paint(g);
            return;
        }
        int x = originX + PAD;
        if (entry instanceof ListScreen) {
            ListScreen list = (ListScreen) entry;
            if (!isSelected) {
                g.setColor(localizer.getColor(UiTheme.paletteSoft));
                g.fillRect(originX, top, width, rowHeight);
            }
            localizer.setTextColor(0x000000);
            localizer.drawItems(g, TextFormatter.format(list, key, list.getUnreadCount() > 0), x, top + PAD, false, false, FONT_BOLD);
            return;
        }
        Buddy buddy = (Buddy) entry;
        x += rootVisible ? 4 * ((ListScreen) ownerOf(row)).getViewType() : 0;
        ResultCache cache = buddy.getCache();
        localizer.setTextColor(0x000000);
        localizer.drawItems(g, cache.getItems(key, buddy.isUnread(), 0), x, top + PAD, false, false, FONT_SMALL);
        if (row == selected) {
            localizer.setTextColor(0x808080);
            localizer.drawItems(g, cache.getItems(key, buddy.isUnread(), 2), x, top + PAD + localizer.getLineHeight(FONT_SMALL), false, false, FONT_TINY);
        }
        localizer.setTextColor(0x000000);
    }

    /** The list whose header is the nearest above the row. */
    private Object ownerOf(int row) {
        for (int i = row; i >= 0; i--) {
            if (rows.elementAt(i) instanceof ListScreen) {
                return rows.elementAt(i);
            }
        }
        return null;
    }

    /** Sort 0: online buddies before offline ones, each part by name. */
    private static final class StatusOrder implements Comparator {
        private final ItemOrderComparator byName = new ItemOrderComparator();

        public int compare(Object first, Object second) {
            boolean firstOnline = ((Buddy) first).isOnline();
            boolean secondOnline = ((Buddy) second).isOnline();
            if (firstOnline != secondOnline) {
                return firstOnline ? -1 : 1;
            }
            return byName.compare(first, second);
        }
    }
}
