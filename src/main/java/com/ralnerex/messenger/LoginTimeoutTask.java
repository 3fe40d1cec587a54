package com.ralnerex.messenger;

import java.util.TimerTask;

import unnamed.MessengerCore;

/**
 * Fires when the server has not answered a sign-in in time: if the sign-in screen is still
 * waiting, the connection is dropped, the previous screen comes back and the connection-test
 * dialog is offered.
 */
public final class LoginTimeoutTask extends TimerTask {
    private final ChatController controller;

    public LoginTimeoutTask(ChatController controller) {
        this.controller = controller;
    }

    public void run() {
        AppState app = ChatController.getAppState(this.controller);
        int screen = ChatController.getScreens(this.controller).getCurrentScreenIndex();
        if (screen != ConnectionPresenter.SCREEN_SIGNING_IN && screen != ConnectionPresenter.SCREEN_CREATING) {
            return;
        }
        synchronized (app.getLock()) {
            ChatController.closeConnection(this.controller);
            UiTheme theme = ChatController.getTheme(this.controller);
            ChatController.getDisplayHost(this.controller).showDialog(new MessengerCore("connTestFailed",
                    theme.getString("%TXT_CT_FAILED1%"), theme.getString("%TXT_LOGIN_TIMEOUT%"), "warning", 5, this.controller, null));
        }
    }
}
