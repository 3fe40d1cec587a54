package com.ralnerex.messenger;

import java.util.Timer;
import java.util.Vector;

import unnamed.Account;
import unnamed.AccountsPanel;
import unnamed.AppConfig;
import unnamed.Buddy;
import unnamed.BuddyList;
import unnamed.CommandListener;
import unnamed.MainScreen;
import unnamed.MessengerCanvas;
import unnamed.MessengerConnection;
import unnamed.ScreenSlot;

/**
 * The application's global state, one object for the whole run: the canvas and main screen, the
 * controller, settings and stored credentials, the IM accounts and their buddies, the connection
 * to the gateway with the requests sent on it, and what the server told about updates, surveys
 * and ads.
 */
public final class AppState {

    private static AppState instance;

    private final MessengerCanvas canvas;
    private final Object lock = new Object();
    private final Vector accounts = new Vector();
    private final Vector pendingRequests = new Vector();
    private final BuddyList buddies = new BuddyList();
    private final Promotions promotions = new Promotions();
    private final AdBanner banner = new AdBanner();
    private final EmoticonDownloader emoticonDownloader = new EmoticonDownloader();
    private final LanguageDownloader resourceLoader = new LanguageDownloader();
    private final UiManager uiManager = new UiManager(this);

    private MainScreen mainScreen;
    private CommandListener eventHandler;
    private AppSettings settings;
    private Credentials credentials;

    private MessengerConnection connection;
    /** Set by reset(): the next getConnection() opens a new connection. */
    private boolean connectionDue;
    /** What connections report to when no connection listener is set. */
    private UiListener uiListener;
    /** What the next session's connection reports to (the login or registration listener). */
    private UiListener connectionListener;
    private Timer loginTimer;

    private boolean busy;
    private boolean registering;
    private boolean connected;
    private boolean diagnostics;
    private boolean closing;
    private boolean updateAvailable;
    private String surveyUrl;
    private String surveyName;

    public AppState(MessengerCanvas canvas) {
        this.canvas = canvas;
        instance = this;
    }

    /**
     * The application state.
     * @throws IllegalStateException before the state has been created
     */
    public static AppState get() {
        AppState state = instance;
        if (state == null) {
            throw new IllegalStateException("application not started");
        }
        return state;
    }

    /** The application state, or null before it has been created. */
    public static AppState getInstance() {
        return instance;
    }

    /**
     * Checks an account before it is added or changed.
     * @return 0 when usable, 1 when the id is not valid on its network, 2 when id or password is
     *         missing
     */
    public static int validateAccount(Account account) {
        String id = account.getUserId();
        String password = account.getPassword();
        if (id == null || id.trim().length() == 0 || password == null || password.length() == 0) {
            return 2;
        }
        return account.getNetwork().isValidId(id) ? 0 : 1;
    }

    // --- screens and listeners

    public final MessengerCanvas getCanvas() {
        return canvas;
    }

    public final MainScreen getMainScreen() {
        return mainScreen;
    }

    public final void setMainScreen(MainScreen mainScreen) {
        this.mainScreen = mainScreen;
    }

    /** The monitor that painting and the loaders synchronize on. */
    public final Object getLock() {
        return lock;
    }

    /** The controller that receives every command (the ChatController). */
    public final CommandListener getEventHandler() {
        return eventHandler;
    }

    public final void setEventHandler(CommandListener eventHandler) {
        this.eventHandler = eventHandler;
    }

    /** Same as {@link #getEventHandler()}: the listener dialogs answer to. */
    public final CommandListener getDialogListener() {
        return getEventHandler();
    }

    /** The screen side of the application, for the loaders. */
    public final UiManager getUiManager() {
        return uiManager;
    }

    /** Detaches an account list from its panel before a new one is made; null is ignored. */
    public final void removeAccountsPanel(AccountsPanel panel) {
        if (panel != null) {
            panel.detach();
        }
    }

    // --- settings and credentials

    public final AppSettings getSettings() {
        return settings;
    }

    public final void setSettings(AppSettings settings) {
        this.settings = settings;
    }

    /** Same as {@link #getSettings()}. */
    public final AppSettings getDeviceSettings() {
        return getSettings();
    }

    /** Same as {@link #getSettings()}: where the compose screen keeps what it stores. */
    public final AppSettings getStorage() {
        return getSettings();
    }

    /** The main account's credentials, or null when there are none. */
    public final Credentials getCredentials() {
        return credentials;
    }

    public final void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /** Whether no main account is known (the check request then goes out without a user). */
    public final boolean isAnonymous() {
        return credentials == null || credentials.getUsername() == null || credentials.getUsername().length() == 0;
    }

    // --- accounts and buddies

    /** The IM accounts: the live vector, changed by storeAccount and removeAccount. */
    public final Vector getSessions() {
        return accounts;
    }

    /** Same as {@link #getSessions()}. */
    public final Vector getAccounts() {
        return getSessions();
    }

    /** The account with this user id (ignoring case) on this network, or null. */
    public final Account findAccount(String user, NetworkType network) {
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = (Account) accounts.elementAt(i);
                if (account.getNetwork() == network && account.getUserId().equalsIgnoreCase(user)) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Keeps an account: it takes the place of one stored under the same key or with the same
     * login on its network, else it is added at the end.
     */
    public final void storeAccount(String key, String login, Account account) {
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                Account stored = (Account) accounts.elementAt(i);
                if (stored.getKey().equals(key)
                        || stored.getNetwork() == account.getNetwork() && stored.getUserId().equalsIgnoreCase(login)) {
                    accounts.setElementAt(account, i);
                    return;
                }
            }
            accounts.addElement(account);
        }
    }

    /** Forgets an account and its buddies. */
    public final void removeAccount(Account account) {
        synchronized (accounts) {
            accounts.removeElement(account);
        }
        buddies.clear(account);
    }

    /** Marks every signed-in (or signing-in) account as signing out, as the whole session ends. */
    public final void closeAccounts() {
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = (Account) accounts.elementAt(i);
                if (account.isActive()) {
                    account.setState(4);
                }
            }
        }
    }

    /** Whether there are accounts but none is signed in, signing in or set to sign in by itself. */
    public final boolean allAccountsDisabled() {
        synchronized (accounts) {
            if (accounts.isEmpty()) {
                return false;
            }
            for (int i = 0; i < accounts.size(); i++) {
                Account account = (Account) accounts.elementAt(i);
                if (account.isActive() || account.isAutoSignIn()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether some signed-in account's network lets the user add buddies. */
    public final boolean canAddBuddy() {
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = (Account) accounts.elementAt(i);
                if (account.getState() == 2 && account.getNetwork().supportsAddBuddy()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drops what is cached for an account: its buddies and groups. */
    public final void clearAccountCache(Account account) {
        buddies.clear(account);
        account.clearGroups();
    }

    /** The buddies of all accounts. */
    public final BuddyList getBuddies() {
        return buddies;
    }

    /** Same as {@link #getBuddies()}. */
    public final BuddyList getBuddyList() {
        return getBuddies();
    }

    public final void removeBuddy(Buddy buddy) {
        buddies.remove(buddy);
    }

    // --- connection

    /**
     * The connection to the gateway, or null. After reset() the first call opens a new one,
     * reporting to the connection listener if one is set, else to the UI listener.
     */
    public final MessengerConnection getConnection() {
        synchronized (lock) {
            if (connection == null && connectionDue) {
                connectionDue = false;
                connection = new MessengerConnection(getTransportMode(),
                        connectionListener != null ? connectionListener : uiListener);
            }
            return connection;
        }
    }

    /** Sets the connection; null drops it (without stopping it) and cancels a due one. */
    public final void setConnection(MessengerConnection connection) {
        synchronized (lock) {
            this.connection = connection;
            connectionDue = false;
        }
    }

    /** What connections report to when no login or registration listener is set. */
    public final void setUiListener(UiListener uiListener) {
        this.uiListener = uiListener;
    }


    /** The listener the next connection reports to: the login or registration in progress. */
    public final void setConnectionListener(UiListener listener) {
        this.connectionListener = listener;
    }


    /** The requests of the current login or registration, kept to send them again on retry. */
    public final Vector getPendingRequests() {
        return pendingRequests;
    }

    /**
     * Starts a new session: stops the current connection, forgets the accounts, buddies and
     * session flags, and lets the next getConnection() open a new connection. The pending
     * requests, the connection listener and the registering flag (set just before by a sign-up) are kept.
     */
    public final void reset() {
        MessengerConnection old;
        synchronized (lock) {
            old = connection;
            connection = null;
            connectionDue = true;
        }
        if (old != null) {
            old.setStopped(true);
        }
        synchronized (accounts) {
            for (int i = accounts.size() - 1; i >= 0; i--) {
                buddies.clear((Account) accounts.elementAt(i));
            }
            accounts.removeAllElements();
        }
        setLoginTimer(null);
        busy = false;
        connected = false;
        diagnostics = false;
    }

    /** Restarts after a language change: the session is reset; the UI is rebuilt by the controller. */
    public final void restart() {
        reset();
    }


    /** The login or registration was answered (false) or sent (true); an answer ends the login timer. */
    public final void setBusy(boolean busy) {
        this.busy = busy;
        if (!busy) {
            setLoginTimer(null);
        }
    }

    public final boolean isRegistering() {
        return registering;
    }

    public final void setRegistering(boolean registering) {
        this.registering = registering;
        if (registering) {
            busy = true;
        }
    }

    /** Keeps the timer that ends a login that gets no answer; the previous one is cancelled. */
    public final void setLoginTimer(Timer timer) {
        Timer previous = loginTimer;
        loginTimer = timer;
        if (previous != null && previous != timer) {
            previous.cancel();
        }
        if (timer != null) {
            busy = true;
        }
    }

    /** Whether the session with the gateway is up. */
    public final boolean isConnected() {
        return connected;
    }

    public final void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Starts the connection test: a new connection to the configured gateway, reporting to the UI
     * listener, which sees {@link #isDiagnosticsRunning()} while the test runs.
     */
    public final void startDiagnostics() {
        MessengerConnection old;
        synchronized (lock) {
            old = connection;
            diagnostics = true;
            connectionDue = false;
            connection = new MessengerConnection(getTransportMode(), uiListener);
        }
        if (old != null) {
            old.setStopped(true);
        }
    }

    /** Ends the connection test (the caller closes its connection). */
    public final void stopDiagnostics() {
        diagnostics = false;
    }

    public final boolean isDiagnosticsRunning() {
        return diagnostics;
    }

    private static int getTransportMode() {
        return AppConfig.getInstance().getMode();
    }

    // --- what the server told

    public final boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public final void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    /** Keeps the survey the server offers; it is proposed when the user quits. */
    public final void showSurvey(String url, String name) {
        this.surveyUrl = url;
        this.surveyName = name;
    }

    /** The offered survey's address, or null when none is offered. */
    public final String getSurveyUrl() {
        return surveyUrl;
    }

    public final String getSurveyName() {
        return surveyName;
    }

    public final Promotions getPromotions() {
        return promotions;
    }

    public final AdBanner getBanner() {
        return banner;
    }

    public final EmoticonDownloader getEmoticonDownloader() {
        return emoticonDownloader;
    }

    /** The language list and language file downloader. */
    public final LanguageDownloader getResourceLoader() {
        return resourceLoader;
    }

    // --- language

    /** Loads the English texts, then the downloaded language over them. */
    public final void reloadLanguage() {
        UiTheme theme = UiTheme.getInstance();
        theme.loadStrings("en_GB.txt", false);
        theme.loadStrings("language.txt", true);
    }

    /**
     * Lays every screen out again, so texts are measured with the strings and fonts just loaded,
     * and repaints the screen background.
     */
    public final void refreshTexts() {
        if (mainScreen == null) {
            return;
        }
        ScreenSlot[] slots = mainScreen.getScreenSlots();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                slots[i].getComponent().layout();
            }
        }
        mainScreen.refresh();
    }

    // --- quitting

    /** Whether the application is quitting. */
    public final boolean isClosing() {
        return closing;
    }

    /** Quits the application. */
    public final void exit() {
        closing = true;
        AppMIDlet.getInstance().exitApp();
    }

    /** Same as {@link #exit()}. */
    public final void quit() {
        exit();
    }
}
