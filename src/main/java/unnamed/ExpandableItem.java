package unnamed;

/**
 * A chat item that shows a short form until the user expands it (an image link that is
 * downloaded and shown).
 */
public interface ExpandableItem {
    boolean isExpanded();

    /** Expands a collapsed item or collapses an expanded one. */
    void toggle();
}
