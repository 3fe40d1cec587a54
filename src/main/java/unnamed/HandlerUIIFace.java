package unnamed;

/**
 * What the start code needs of the MIDlet: show the current screen, resume the UI and quit.
 */
public interface HandlerUIIFace {
    void showCurrentScreen();

    void exitApp();

    void resumeUI();
}
