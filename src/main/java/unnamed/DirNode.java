package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One entry of the photo file browser tree: a root volume, a directory or an image file. Type codes:
 * 0 directory, 1 JPEG, 2 GIF, 3 PNG. Directory names end with '/'; {@link #getPath()} gives the full
 * {@code file:///} URL. The tree root has no parent and the empty name.
 */
public final class DirNode {
    private final DirNode parent;
    private final String name;
    private final int type;
    private final Vector children = new Vector();
    private boolean listed;
    private boolean refresh;
    private boolean expanded;

    public DirNode(DirNode parent, String name, int type) {
        this.parent = parent;
        this.name = name;
        this.type = type;
    }

    public DirNode getParent() {
        return this.parent;
    }

    public String getName() {
        return this.name;
    }

    /** @return the full URL, e.g. "file:///c/Photos/a.jpg"; "file:///" for the tree root */
    public String getPath() {
        return this.parent == null ? "file:///" + this.name : this.parent.getPath() + this.name;
    }

    /** @return the path shown above the listing, e.g. "c/Photos/" */
    public String getHeader() {
        String path = getPath().substring("file:///".length());
        return path.length() == 0 ? "/" : path;
    }

    public boolean isImage() {
        return this.type >= 1 && this.type <= 3;
    }

    /**
     * Adds a child. A child with the name of an existing one is not added twice (a path restored
     * at start-up creates nodes that the later listing finds again).
     */
    public synchronized void addChild(DirNode child) {
        for (int i = 0; i < this.children.size(); i++) {
            if (((DirNode) this.children.elementAt(i)).getName().equals(child.getName())) {
                return;
            }
        }
        this.children.addElement(child);
    }

    public synchronized Enumeration getChildren() {
        return ((Vector) this.children.clone()).elements();
    }

    public synchronized void clearChildren() {
        this.children.removeAllElements();
        this.listed = false;
        this.refresh = false;
    }

    /**
     * Whether the directory was already listed. The first call after creation or
     * {@link #clearChildren()} answers false and marks the listing as taken by the caller.
     */
    public synchronized boolean isLoaded() {
        boolean was = this.listed;
        this.listed = true;
        return was;
    }

    public synchronized boolean needsRefresh() {
        return this.refresh;
    }

    /** @return true for a directory on a volume, which can be listed again */
    public boolean canGoUp() {
        return this.type == 0 && this.parent != null;
    }

    /** Marks the directory to be listed afresh the next time it is opened. */
    public synchronized void goUp() {
        this.refresh = true;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}
