package unnamed;

/**
 * A buddy group of one account in the contacts tree. Its header opens and closes the group; the
 * buddies are sorted by the tree's sort setting.
 */
public final class GroupNode extends ListScreen {
    private final Account account;
    private final String name;

    /**
     * @param name the group's name on the account ("" for buddies in no group)
     * @param label the header text
     */
    public GroupNode(Account account, String name, String label, Comparator comparator, ContactsTree view) {
        super(label, comparator, view);
        this.account = account;
        this.name = name == null ? "" : name;
    }

    public Account getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    /** Opens a closed group and closes an open one. */
    public void toggle() {
        setExpanded(!isExpanded());
        refreshView();
    }

    public int getChildCount() {
        return getBuddyCount();
    }
}
