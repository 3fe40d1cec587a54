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

    static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket a = new java.net.ServerSocket(0)) {
            return a.getLocalPort() % 2 == 0 ? a.getLocalPort() : freePort();
        }
    }

    /** Waits (up to 20 s) until the screen is shown. */
    static void waitScreen(int index) throws InterruptedException {
        until(() -> AppState.get().getMainScreen().getCurrentScreenIndex() == index,
                () -> "screen " + AppState.get().getMainScreen().getCurrentScreenIndex() + " instead of " + index);
    }

    /** Waits (up to 20 s) until the dialog with this id is on top. */
    static void waitDialog(String id) throws InterruptedException {
        until(() -> id.equals(AppState.get().getMainScreen().getDisplay().getDialogId()),
                () -> gateway.GatewayServer.requests(null) + " screen " + AppState.get().getMainScreen().getCurrentScreenIndex() + " dialog '" + AppState.get().getMainScreen().getDisplay().getDialogId() + "' instead of " + id);
    }

    static void until(java.util.function.BooleanSupplier condition, java.util.function.Supplier<String> failure)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(failure.get());
            }
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /** Starts the stub on a free port, points the app at it and starts the app: the first-start connection test passes. */
    static MainScreen startWithServer() throws Exception {
        int port = freePort();
        gateway.GatewayServer.start(port);
        System.setProperty("messenger.server", "127.0.0.1:" + port);
        MainScreen screen = start();
        waitScreen(7);
        softLeft(); // the language: OK
        softLeft(); // confirm
        waitScreen(24);
        return screen;
    }

    /** Types into a field of the current screen as a user: FIRE opens the system TextBox, then OK. */
    static void type(String id, String text) throws Exception {
        MainScreen screen = AppState.get().getMainScreen();
        screen.focus(screen.getScreen(screen.getCurrentScreenIndex()).getComponent().find(id));
        fire();
        javax.microedition.lcdui.Displayable box = null;
        for (int i = 0; i < 100 && !(box instanceof javax.microedition.lcdui.TextBox); i++) {
            Thread.sleep(20);
            box = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        ((javax.microedition.lcdui.TextBox) box).setString(text);
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(box)) {
            if (((javax.microedition.lcdui.Command) c).getCommandType() == javax.microedition.lcdui.Command.OK) {
                org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) c, box);
            }
        }
        Thread.sleep(100);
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
