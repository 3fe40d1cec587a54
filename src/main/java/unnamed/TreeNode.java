package unnamed;

/**
 * A node the contacts tree can select: a buddy, a group (list) header or the ad row.
 */
public interface TreeNode {
    /** Whether the node holds other rows and can be opened and closed. */
    boolean isContainer();
}
