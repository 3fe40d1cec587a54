package com.ralnerex.messenger;

/**
 * Connection listener of one sign-in attempt with the master account credentials typed on the
 * sign-in screen: keeps the session hash in those credentials; everything else is handled as by
 * {@link ConnectionPresenter}.
 */
public class LoginListener extends ConnectionPresenter {
    private final Credentials credentials;

    public LoginListener(ChatController controller, Credentials credentials) {
        super(controller);
        this.credentials = credentials;
    }

    public void onLoginHash(String hash) {
        this.credentials.setHash(hash);
        super.onLoginHash(hash);
    }
}
