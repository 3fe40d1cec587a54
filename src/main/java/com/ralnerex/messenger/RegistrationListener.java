package com.ralnerex.messenger;

/**
 * Connection listener of an account creation (ea_create): a refusal brings back the sign-up form
 * (screen 9) with its fields editable again; success goes on as a sign-in of the new account,
 * which has no network accounts yet.
 */
public class RegistrationListener extends ConnectionPresenter {

    public RegistrationListener(ChatController controller) {
        super(controller);
    }

    public void onCreateResult(String result) {
        synchronized (app().getLock()) {
            screens().unlockEditFields(SCREEN_SIGNUP);
        }
        super.onCreateResult(result);
    }

    protected void signInFailed() {
        app().setRegistering(false);
        synchronized (app().getLock()) {
            screens().switchScreen(SCREEN_SIGNUP, true);
        }
    }
}
