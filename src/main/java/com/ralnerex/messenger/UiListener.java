package com.ralnerex.messenger;

import java.util.Hashtable;

import unnamed.Account;

/**
 * Connection-to-UI events: what {@link unnamed.MessengerConnection} reports about requests,
 * responses and server messages, plus the session actions ChatController asks for.
 */
public interface UiListener {
    /** Before every request goes out. */
    void onRequestStart();

    /** ea_login / ea_create succeeded with a session hash. */
    void onLoginHash(String hash);

    /** ea_create failed: "KO_" + e_error. */
    void onCreateResult(String result);

    /** ea_login (without a silent retry) or ea_create failed. */
    void onLoginFailed();

    /** @param fatal true for login, poll and blocking check errors, false for notices */
    void showError(String message, boolean fatal);

    void onNetworkLoginResult(Account account, boolean ok);

    void onRecoverFailed();

    /** @param error null when the name is available, else the reason */
    void onAvailabilityResult(String error);

    /** @param request {url} of the file that could not be retrieved */
    void onRetrieveFailed(Hashtable request);

    void onFileSent();

    void onFileSendFailed(String message);

    void onFileSizeMismatch();

    void onAddContactFailed(String error);

    void showDidYouKnow(String text);

    /** @param networks the supported networks, or null on failure */
    void onNetworksReceived(String networks);

    /** @param request {url, command} of the request the bytes answer */
    void onBinaryData(byte[] data, Hashtable request);

    void onSocketConnectFailed();

    void onHttpConnectFailed();

    void onReconnecting();

    void onReconnected();

    /** Before every server message line. */
    void onBatchReceived();

    /** One server event; the ids are defined by the implementation (ConnectionPresenter). */
    void onMessage(int id, String from, String to, Hashtable params);

    /** The user asked to reconnect after the connection was lost. */
    void reconnect();

    /**
     * Takes an account off the screens.
     * @param signOut true when the user signed it out (it stays configured), false when it goes
     */
    void closeAccount(Account account, boolean signOut);

    /**
     * The user dropped the connection after it was lost: with Connect (a new sign-in follows) or
     * with Cancel in the "connectionlost" dialog.
     */
    void onSignedOut();
}
