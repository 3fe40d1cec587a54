package unnamed;

import java.util.Vector;

/**
 * The entries of a choice field and which one is selected. Each entry is a TextItem whose text is
 * the label and whose data is the value behind it.
 */
public final class ChoiceModel {
    private final Vector items = new Vector();
    private int selected = -1;

    /** The entries, as TextItems. */
    public Vector getItems() {
        return items;
    }

    public int getSelectedIndex() {
        return selected;
    }

    void setSelectedIndex(int index) {
        selected = index >= 0 && index < items.size() ? index : -1;
    }

    /** The data of the selected entry, or null without a selection. */
    public Object getSelectedData() {
        return selected < 0 ? null : ((TextItem) items.elementAt(selected)).getData();
    }

    /** The label of the selected entry, or "" without a selection. */
    String getSelectedLabel() {
        return selected < 0 ? "" : ((TextItem) items.elementAt(selected)).getText();
    }

    int indexOf(String label) {
        for (int i = 0; i < items.size(); i++) {
            if (((TextItem) items.elementAt(i)).getText().equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds an entry; the first entry of an empty model becomes selected. */
    public void addItem(String label, Object data) {
        TextItem item = new TextItem("", label, null);
        item.setData(data);
        items.addElement(item);
        if (selected < 0) {
            selected = 0;
        }
    }

    /** Adds an entry whose value is its label. */
    public void addLabel(String label) {
        addItem(label, label);
    }

    public void append(String label) {
        addLabel(label);
    }

    public void removeAll() {
        items.removeAllElements();
        selected = -1;
    }

    public void reset() {
        removeAll();
    }

    public void clear() {
        removeAll();
    }
}
