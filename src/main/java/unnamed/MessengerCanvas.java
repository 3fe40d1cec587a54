package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.ChatController;
import com.ralnerex.messenger.ConnectionPresenter;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.UiTheme;

/**
 * The one full-screen canvas of the application. Making it builds the application (state,
 * theme and texts, controller, main screen, settings) and shows the first screen; a thread then
 * has it repainted about 20 times a second, on the display's event thread like every key (the
 * emulator's repaint() races with that thread when called from another one). It hands keys and
 * pointer events to the main screen and tells everybody the screen size and the time since start.
 */
public class MessengerCanvas extends Canvas implements Runnable {
    /** Soft key codes (MicroEmulator and most phones). */
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    private static final int FRAME_DELAY = 50;

    private static MessengerCanvas instance;
    private static int screenWidth;
    private static int screenHeight;
    private static long startTime = System.currentTimeMillis();

    private final AppState appState;
    private final MainScreen mainScreen;
    private volatile boolean running;
    private final Runnable repainter = new Runnable() {
        public void run() {
            repaint();
        }
    };

    public MessengerCanvas() {
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        startTime = System.currentTimeMillis();

        appState = new AppState(this);
        UiTheme.getInstance().load();
        appState.reloadLanguage();
        ChatController controller = new ChatController(appState);
        appState.setEventHandler(controller);
        mainScreen = new MainScreen(appState);
        appState.setMainScreen(mainScreen);
        mainScreen.initialize();
        AppSettings settings = new AppSettings(appState, mainScreen.getScreenSlots());
        appState.setSettings(settings);
        settings.loadSettings();
        ConnectionPresenter presenter = new ConnectionPresenter(controller);
        appState.setUiListener(presenter);
        controller.bind(mainScreen, settings, presenter);
        mainScreen.relayout();
        showFirstScreen();
        start();
    }

    /** Stored credentials lead to the sign-in screen with its fields filled, else the start screen. */
    private void showFirstScreen() {
        if (!appState.getSettings().isConnectionTested()) {
            // first start: the soft-key test (screens 21 to 23), then the connection test (code
            // 105); once it passes the language choice follows
            mainScreen.switchScreen(21, false);
            return;
        }
        Credentials credentials = appState.getCredentials();
        if (credentials == null) {
            mainScreen.switchScreen(24, false);
            return;
        }
        Component signIn = mainScreen.getScreen(10).getComponent();
        Component field = signIn.find("username");
        if (field instanceof TextField) {
            ((TextField) field).setText(credentials.getUsername());
        }
        field = signIn.find("password");
        if (field instanceof TextField) {
            ((TextField) field).setText(credentials.getPassword());
        }
        field = signIn.find("remember");
        if (field instanceof CheckBox) {
            ((CheckBox) field).setChecked(credentials.isRemember());
        }
        field = signIn.find("silentlogin");
        if (field instanceof CheckBox) {
            ((CheckBox) field).setChecked(credentials.isSilent());
        }
        mainScreen.switchScreen(10, false);
    }

    private synchronized void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void run() {
        while (running) {
            Display.getDisplay(AppMIDlet.getInstance()).callSerially(repainter);
            try {
                Thread.sleep(FRAME_DELAY);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    protected void showNotify() {
        start();
    }

    protected void hideNotify() {
        running = false;
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        if (mainScreen != null) {
            mainScreen.relayout();
        }
    }

    protected void paint(Graphics g) {
        if (mainScreen != null) {
            mainScreen.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        if (mainScreen != null) {
            mainScreen.handleKey(softKey(keyCode), getAction(keyCode));
            repaint();
        }
    }

    /**
     * The code the application sees for a key: on the soft-key test screens (22 left, 23 right)
     * the key pressed, unless it is a direction or fire key, is recorded as that soft key; a key
     * recorded so counts as KEY_SOFT_LEFT or KEY_SOFT_RIGHT.
     */
    private int softKey(int keyCode) {
        AppSettings settings = appState.getSettings();
        int screen = mainScreen.getCurrentScreenIndex();
        if ((screen == 22 || screen == 23) && getAction(keyCode) == 0) {
            if (screen == 22) {
                settings.setLeftKey(keyCode);
                return KEY_SOFT_LEFT;
            }
            settings.setRightKey(keyCode);
            return KEY_SOFT_RIGHT;
        }
        if (keyCode != 0 && keyCode == settings.getLeftKey()) {
            return KEY_SOFT_LEFT;
        }
        return keyCode != 0 && keyCode == settings.getRightKey() ? KEY_SOFT_RIGHT : keyCode;
    }

    /** Held direction keys repeat. */
    protected void keyRepeated(int keyCode) {
        int action = getAction(keyCode);
        if (mainScreen != null && action != 0 && action != Component.FIRE) {
            mainScreen.handleKey(keyCode, action);
            repaint();
        }
    }

    protected void pointerPressed(int x, int y) {
        pointer(x, y, 1);
    }

    protected void pointerDragged(int x, int y) {
        pointer(x, y, 2);
    }

    protected void pointerReleased(int x, int y) {
        pointer(x, y, 3);
    }

    private void pointer(int x, int y, int type) {
        if (mainScreen != null) {
            synchronized (appState.getLock()) {
                mainScreen.handlePointer(x, y, type);
            }
            repaint();
        }
    }

    /** The main screen's action for a key: Component.UP, LEFT, RIGHT, DOWN, FIRE, or 0. */
    public static int getAction(int keyCode) {
        if (instance == null || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT) {
            return 0;
        }
        int gameAction;
        try {
            gameAction = instance.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (gameAction) {
            case UP:
                return Component.UP;
            case LEFT:
                return Component.LEFT;
            case RIGHT:
                return Component.RIGHT;
            case DOWN:
                return Component.DOWN;
            case FIRE:
                return Component.FIRE;
            default:
                return 0;
        }
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /** Milliseconds since the canvas was made. */
    public static int getFrameTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Takes the bytes as they are; no hidden text is decoded here. Its one caller ignores the
     * result.
     */
    public static String decodeString(byte[] data) {
        return new String(data);
    }
}
