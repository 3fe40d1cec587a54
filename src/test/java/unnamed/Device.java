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

    /** Starts the MIDlet; at a first start it passes the soft-key test with MicroEmulator's soft keys. */
    static MainScreen start() throws Exception {
        MainScreen screen = launch();
        if (screen.getCurrentScreenIndex() == 21) {
            fire();
            softLeft();
            softRight();
        }
        return screen;
    }

    /** Starts the MIDlet and returns once it shows its first screen. */
    static MainScreen launch() throws Exception {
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
        // a free pair (HTTP port, socket-mode port + 1) below the ephemeral ports the clients use
        for (int port = 20000 + new java.util.Random().nextInt(6000) * 2;; port = 20000 + (port - 19998) % 12000) {
            try (java.net.ServerSocket http = new java.net.ServerSocket(port);
                    java.net.ServerSocket socket = new java.net.ServerSocket(port + 1)) {
                return port;
            } catch (java.net.BindException e) {
                // taken: the next pair
            }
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

    /** From the startup screen (24): Sign in, the name and password, Sign in. */
    static void signIn(String user, String password) throws Exception {
        MainScreen screen = AppState.get().getMainScreen();
        focus(screen.getScreen(24).getComponent().find("login_btn"));
        fire();
        waitScreen(10);
        type("username", user);
        type("password", password);
        softRight();
    }

    /** Types into a field of the current screen as a user: FIRE opens the system TextBox, then OK. */
    static void type(String id, String text) throws Exception {
        MainScreen screen = AppState.get().getMainScreen();
        type(screen.getScreen(screen.getCurrentScreenIndex()).getComponent().find(id), text);
    }

    /** Types into this field (e.g. of a settings panel, whose ids repeat) as a user. */
    static void type(Component field, String text) throws Exception {
        focus(field);
        fire();
        enter(text);
        choose(c -> c.getCommandType() == javax.microedition.lcdui.Command.OK, "OK");
    }

    static MessengerCanvas canvas() {
        return AppState.get().getCanvas();
    }

    /** Presses the key of an lcdui game action (Canvas.FIRE, Canvas.DOWN, ...). */
    static void press(int gameAction) {
        pressKey(canvas().getKeyCode(gameAction));
    }

    static void softLeft() {
        pressKey(MessengerCanvas.KEY_SOFT_LEFT);
    }

    static void softRight() {
        pressKey(MessengerCanvas.KEY_SOFT_RIGHT);
    }

    /** Presses a key on the display's event thread, as the device delivers it, and waits until it is handled. */
    static void pressKey(int keyCode) {
        onEventThread(() -> canvas().keyPressed(keyCode));
    }

    /** Moves the focus to this component, on the event thread as a key press would. */
    static void focus(Component component) {
        onEventThread(() -> AppState.get().getMainScreen().focus(component));
    }

    static void onEventThread(Runnable action) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(20, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("event thread busy");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void fire() {
        press(Canvas.FIRE);
    }

    /** The texts the canvas paints now, top to bottom, one per drawString ("[img]" per small picture). */
    static String screenText() {
        StringBuilder text = new StringBuilder();
        javax.microedition.lcdui.Graphics r = javax.microedition.lcdui.Image.createImage(canvas().getWidth(), canvas().getHeight()).getGraphics();
        javax.microedition.lcdui.Graphics g = new javax.microedition.lcdui.Graphics() {
            boolean shown(int y) {
                return y >= r.getClipY() - 4 && y < r.getClipY() + r.getClipHeight();
            }
            public void drawString(String s, int x, int y, int a) { if (shown(y)) text.append(s).append('\n'); r.drawString(s, x, y, a); }
            public void drawImage(javax.microedition.lcdui.Image i, int x, int y, int a) { if (i.getWidth() < 30 && shown(y)) text.append("[img]\n"); r.drawImage(i, x, y, a); }
            public void drawRegion(javax.microedition.lcdui.Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { if (w < 30 && shown(y)) text.append("[img]\n"); r.drawRegion(i, sx, sy, w, h, t, x, y, a); }
            public int getClipHeight() { return r.getClipHeight(); }
            public int getClipWidth() { return r.getClipWidth(); }
            public int getClipX() { return r.getClipX(); }
            public int getClipY() { return r.getClipY(); }
            public int getColor() { return r.getColor(); }
            public javax.microedition.lcdui.Font getFont() { return r.getFont(); }
            public int getTranslateX() { return r.getTranslateX(); }
            public int getTranslateY() { return r.getTranslateY(); }
            public void translate(int x, int y) { r.translate(x, y); }
            public void clipRect(int x, int y, int w, int h) { r.clipRect(x, y, w, h); }
            public void setClip(int x, int y, int w, int h) { r.setClip(x, y, w, h); }
            public void setColor(int c) { r.setColor(c); }
            public void setColor(int red, int green, int blue) { r.setColor(red, green, blue); }
            public void setFont(javax.microedition.lcdui.Font f) { r.setFont(f); }
            public void drawArc(int x, int y, int w, int h, int s, int a) { if (shown(y)) text.append("[arc]\n"); }
            public void drawLine(int x, int y, int x2, int y2) { }
            public void drawRGB(int[] c, int o, int sc, int x, int y, int w, int h, boolean a) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
            public void fillArc(int x, int y, int w, int h, int s, int a) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
        };
        synchronized (AppState.get().getLock()) {
            canvas().paint(g);
        }
        return text.toString();
    }

    /** Waits (up to 20 s) for a system TextBox (the compose screen, a field's editor) to be shown. */
    static javax.microedition.lcdui.TextBox textBox() throws InterruptedException {
        until(() -> org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof javax.microedition.lcdui.TextBox,
                () -> "no text box");
        return (javax.microedition.lcdui.TextBox) org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Writes this text into the shown TextBox, on the event thread as a user's keys do. */
    static void enter(String text) throws InterruptedException {
        javax.microedition.lcdui.TextBox box = textBox();
        onEventThread(() -> box.setString(text));
    }

    /** Chooses the command with this label on the shown TextBox, as its menu does. */
    static void command(String label) throws Exception {
        choose(c -> c.getLabel().equals(label), label);
    }

    private static void choose(java.util.function.Predicate<javax.microedition.lcdui.Command> wanted, String name) throws Exception {
        javax.microedition.lcdui.TextBox box = textBox();
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(box)) {
            if (wanted.test((javax.microedition.lcdui.Command) c)) {
                onEventThread(() -> org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) c, box));
                Thread.sleep(100);
                return;
            }
        }
        throw new AssertionError("no command " + name);
    }

    /** Opens the left soft key's menu and chooses the entry with this label (DOWN, then FIRE). */
    static void menu(String label) throws Exception {
        softLeft();
        java.lang.reflect.Field items = PopupMenu.class.getDeclaredField("items");
        items.setAccessible(true);
        MenuCommand[] entries = (MenuCommand[]) items.get(MainScreen.activePopup);
        int i = 0;
        while (!label.equals(entries[i].getLabel())) {
            press(Canvas.DOWN);
            i++;
        }
        fire();
    }

    /** The label the menu bar shows in a slot: 0 left, 1 centre, 2 right. */
    static String key(int slot) {
        return AppState.get().getMainScreen().getMenuBar().getLabel(slot);
    }
}
