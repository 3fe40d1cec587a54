package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.UiTheme;

/**
 * A combo box: a title above a box showing the selected entry between arrows. FIRE and RIGHT
 * select the next entry, LEFT the previous one; each change posts code 11 with the new label.
 */
public class ChoiceField extends TextField {
    private final ChoiceModel model = new ChoiceModel();
    private Account account;

    public ChoiceField(String id, String title, String[] items, CommandListener listener) {
        super(id, title, "", listener);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                model.addLabel(items[i]);
            }
        }
    }

    public ChoiceModel getModel() {
        return model;
    }

    /** The entries as MainScreen fills them (clear and append). */
    public ChoiceModel getChoices() {
        return model;
    }

    /** The label of the selected entry. */
    public String getText() {
        return model.getSelectedLabel();
    }

    /** Selects without telling the listener; refresh() tells it. */
    public void setSelectedIndex(int index) {
        model.setSelectedIndex(index);
    }

    public void selectByLabel(String label) {
        int index = model.indexOf(label);
        if (index >= 0) {
            model.setSelectedIndex(index);
        }
    }

    /** Selects the entry that stands for the usual choice. */
    public void setDefault(String label) {
        selectByLabel(label);
    }

    public boolean hasSelection() {
        return model.getSelectedIndex() >= 0;
    }

    /** Tells the listener the current selection, so fields that depend on it follow. */
    public void refresh() {
        if (hasSelection()) {
            post(11, model.getSelectedLabel());
        }
    }

    /** The account being edited with this choice (the provider choice of edit_network). */
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /** Fills the list with every network, icon and name, the first one selected. */
    public void init() {
        model.removeAll();
        Enumeration networks = NetworkType.elements();
        while (networks.hasMoreElements()) {
            NetworkType network = (NetworkType) networks.nextElement();
            String label = new StringBuffer().append("`i").append(network.getIconName()).append("` ")
                    .append(localizer.getString(new StringBuffer().append("%TXT_").append(network.getIconName().toUpperCase()).append("%").toString()))
                    .toString();
            model.addItem(label, network);
        }
    }

    public boolean isEditable() {
        return super.isEditable() && model.getItems().size() > 1;
    }

    protected void paintValue(Graphics g, int x, int y, int w) {
        int lineHeight = localizer.getLineHeight(0);
        int arrow = lineHeight / 2;
        g.setColor(localizer.getColor(enabled ? UiTheme.paletteDark : UiTheme.paletteLight));
        int mid = y + lineHeight / 2;
        g.fillTriangle(x, mid, x + arrow, mid - arrow, x + arrow, mid + arrow);
        g.fillTriangle(x + w, mid, x + w - arrow, mid - arrow, x + w - arrow, mid + arrow);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x + arrow + 2, y, w - 2 * arrow - 4, lineHeight);
        localizer.setTextColor(enabled ? 0x000000 : 0x999999);
        localizer.drawItems(g, new RichText(model.getSelectedLabel()).getItems(false), x + w / 2, y, true, false, 0);
        g.setClip(cx, cy, cw, ch);
    }

    protected boolean handleKey(int keyCode, int action) {
        int step = action == LEFT ? -1 : (action == RIGHT || action == FIRE ? 1 : 0);
        if (step == 0) {
            return true;
        }
        int size = model.getItems().size();
        if (!isEnabled() || !super.isEditable() || size < 2) {
            return action != FIRE;
        }
        int index = model.getSelectedIndex() + step;
        model.setSelectedIndex((index + size) % size);
        post(11, model.getSelectedLabel());
        return false;
    }
}
