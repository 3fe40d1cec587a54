package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A tab page made of several sub-pages (its direct children) of which one shows at a time: the
 * one whose id equals the group's name. Renaming the group (setName) switches the sub-page; a
 * group without a name shows its first sub-page.
 */
public class Group extends ChatItem {
    /** Id of the sub-page that setTreeRoot puts the contacts tree in. */
    private static final String TREE_PAGE = "contactstree_main";

    private String name;

    public Group(String id, String title, String shortTitle, CommandListener listener) {
        super(id, title, shortTitle, listener);
    }

    public void setName(String name) {
        if (name == null ? this.name != null : !name.equals(this.name)) {
            this.name = name;
            scroll = 0;
            Component page = getShownPage();
            if (page != null) {
                page.scroll = 0;
            }
            layoutItems();
        }
    }

    /** The name of the shown sub-page. */
    public String getName() {
        if (name == null && !children.isEmpty()) {
            return children.firstElement().toString();
        }
        return name;
    }

    /** The direct child page with this id, or null. */
    public Container findChild(String childId) {
        for (int i = 0; i < children.size(); i++) {
            Object c = children.elementAt(i);
            if (c instanceof Container && childId.equals(c.toString())) {
                return (Container) c;
            }
        }
        return null;
    }

    /** Puts the contacts tree in as the first sub-page, "contactstree_main", in place of an older one. */
    public void setTreeRoot(ContactsTree tree) {
        Container old = findChild(TREE_PAGE);
        if (old != null) {
            remove(old);
        }
        insert(new TreePage(tree, listener), 0);
        layoutItems();
    }

    /** The sub-page that shows now. */
    private Component getShownPage() {
        String shown = getName();
        if (shown == null) {
            return null;
        }
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (shown.equals(c.toString())) {
                return c;
            }
        }
        return null;
    }

    /** The shown sub-page fills the group. */
    public void layoutItems() {
        Component page = getShownPage();
        if (page != null) {
            page.x = 0;
            page.y = 0;
            page.setWidth(width);
            if (fixedHeight) {
                page.setHeight(height);
            }
            page.layout();
            contentHeight = page.getHeight();
        } else {
            contentHeight = 0;
        }
        if (!fixedHeight) {
            height = contentHeight;
        }
        scroll = 0;
        invalid = false;
    }

    public void paint(Graphics g) {
        Component page = getShownPage();
        if (page != null) {
            page.originX = originX + page.x;
            page.originY = originY + page.y;
            page.paint(g);
        }
    }

    protected void collectFocusable(Vector list) {
        Component page = getShownPage();
        if (page != null) {
            page.collectFocusable(list);
        }
    }

    public void handlePointer(int px, int py, int type) {
        Component page = getShownPage();
        if (page != null) {
            page.handlePointer(px - page.x, py - page.y, type);
        }
    }

    protected boolean handleKey(int keyCode, int action) {
        Component page = getShownPage();
        return page == null || page.handleKey(keyCode, action);
    }

    protected void ensureVisible(Component c) {
        if (parent != null) {
            parent.ensureVisible(c);
        }
    }

    /** The sub-page holding the contacts tree; the tree gets the whole page. */
    private static final class TreePage extends Container {
        private final ContactsTree tree;

        TreePage(ContactsTree tree, CommandListener listener) {
            super(TREE_PAGE, listener);
            this.tree = tree;
            addItem(tree);
        }

        public void layoutItems() {
            tree.x = 0;
            tree.y = 0;
            tree.setWidth(width);
            if (fixedHeight) {
                tree.setHeight(height);
            }
            tree.layout();
            contentHeight = tree.getHeight();
            if (!fixedHeight) {
                height = contentHeight;
            }
            scroll = 0;
            invalid = false;
        }

        protected void ensureVisible(Component c) {
            if (parent != null) {
                parent.ensureVisible(c);
            }
        }
    }
}
