package com.ralnerex.messenger;

/**
 * The stored login: the main account's credentials kept with the app settings, so the sign-in
 * screen can be filled on the next start.
 */
public final class SessionStore {

    private static SessionStore instance;

    private SessionStore() {
    }

    public static synchronized SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    /** Forgets the stored password unless the user asked to remember it. */
    public final void clear() {
        Credentials credentials = AppState.getInstance().getCredentials();
        if (credentials != null && !credentials.isRemember()) {
            credentials.setPassword("");
        }
    }

    /**
     * Stores these credentials as the login (null stores none) and writes the settings.
     */
    public final void save(Credentials credentials) {
        AppState appState = AppState.getInstance();
        appState.setCredentials(credentials);
        if (appState.getSettings() != null) {
            appState.getSettings().saveSettings();
        }
    }
}
