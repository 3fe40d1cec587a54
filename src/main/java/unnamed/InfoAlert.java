package unnamed;

/**
 * A short notice without a title: its text, an OK key (code 9) and it closes itself on any
 * other key.
 */
public class InfoAlert extends MessengerCore {
    private final DisplayHost host;

    public InfoAlert(String id, String text, String icon, CommandListener listener, Object data, DisplayHost host) {
        super(id, "", text, icon, 0, listener, data);
        this.host = host;
    }

    protected boolean handleKey(int keyCode, int action) {
        host.closeDialog(toString());
        return false;
    }
}
