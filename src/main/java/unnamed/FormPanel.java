package unnamed;

/**
 * A sub-page with a title line on top (child 0) and its fields below it, e.g. "send_sms" or the
 * file explorer, whose title shows the current folder (setHeader). removeAll keeps the title.
 */
public class FormPanel extends Container {
    private final TextItem titleItem;

    public FormPanel(String id, CommandListener listener, String title) {
        super(id, listener);
        titleItem = new TextItem(id + "_title", title == null ? "" : title, null);
        titleItem.setFocusable(false);
        addItem(titleItem);
    }

    /** The item that shows the panel's title. */
    public TextItem getTitleItem() {
        return titleItem;
    }

    /** Shows this text as the title. */
    public void setHeader(String header) {
        titleItem.setText(header);
        invalid = true;
    }

    public void removeAll() {
        super.removeAll();
        addItem(titleItem);
    }
}
