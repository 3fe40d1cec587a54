package unnamed;

/**
 * Started by the MIDlet on its first startApp: it gets the first screen shown, which builds the
 * application, and keeps the MIDlet for later calls.
 */
public class UiHandler {
    private final HandlerUIIFace handler;

    public UiHandler(HandlerUIIFace handler) {
        this.handler = handler;
        this.handler.showCurrentScreen();
    }
}
