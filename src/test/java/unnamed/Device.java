package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import com.ralnerex.messenger.AppState;

/**
 * Test helper: starts the MIDlet headless in MicroEmulator inside the test JVM (one MIDlet per
 * JVM, so each test class runs in its own fork) and presses keys on its canvas as a user does.
 */
final class Device {
    private Device() {
    }

    static MainScreen start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "messenger.jad", "com.ralnerex.messenger.AppMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                MainScreen screen = AppState.get().getMainScreen();
                if (screen != null && screen.getCurrentScreenIndex() >= 0) {
                    return screen;
                }
            } catch (IllegalStateException e) {
                // not built yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not show a screen");
    }

    static MessengerCanvas canvas() {
        return AppState.get().getCanvas();
    }

    /** Presses the key of an lcdui game action (Canvas.FIRE, Canvas.DOWN, ...). */
    static void press(int gameAction) {
        MessengerCanvas canvas = canvas();
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    static void softLeft() {
        canvas().keyPressed(MessengerCanvas.KEY_SOFT_LEFT);
    }

    static void softRight() {
        canvas().keyPressed(MessengerCanvas.KEY_SOFT_RIGHT);
    }

    static void fire() {
        press(Canvas.FIRE);
    }

    /** The label the menu bar shows in a slot: 0 left, 1 centre, 2 right. */
    static String key(int slot) {
        return AppState.get().getMainScreen().getMenuBar().getLabel(slot);
    }
}
