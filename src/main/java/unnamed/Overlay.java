package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something DisplayHost shows above the current screen (see MainScreen.addOverlay).
 */
public interface Overlay {
    void paint(Graphics g);

    /**
     * @return true when the key was not consumed.
     */
    boolean handleKey(int keyCode, int action);
}
