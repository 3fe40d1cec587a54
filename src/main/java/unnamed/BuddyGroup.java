package unnamed;

/**
 * A contact group of one account: the name the server knows it by ("" for no group) and the
 * label shown to the user.
 */
public final class BuddyGroup {

    private final String name;
    private final String label;

    /**
     * @param name group name on the server, "" for no group
     * @param label text shown for the group; null shows the name
     */
    public BuddyGroup(String name, String label) {
        this.name = name;
        this.label = label == null ? name : label;
    }

    public final String getName() {
        return name;
    }

    public final String getLabel() {
        return label;
    }

    public final String toString() {
        return label;
    }
}
