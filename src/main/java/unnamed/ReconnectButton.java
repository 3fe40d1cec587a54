package unnamed;

/**
 * The button of the "reconnecting" dialog that starts a new connection at once instead of
 * waiting for the automatic retry. ChatController reconnects for any command it posts.
 */
public final class ReconnectButton extends TextItem {
    public ReconnectButton(String text, CommandListener listener) {
        super("reconnect", text, listener);
        setStyle(STYLE_BUTTON);
        setFocusable(true);
    }
}
