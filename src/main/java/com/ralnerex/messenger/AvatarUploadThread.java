package com.ralnerex.messenger;

import unnamed.MessengerConnection;
import unnamed.UploadContent;

/**
 * Uploads a picture picked from a file as the user's own avatar, off the UI thread.
 */
public final class AvatarUploadThread extends Thread {
    private final ChatController controller;
    private final UploadContent content;

    public AvatarUploadThread(ChatController controller, UploadContent content) {
        this.controller = controller;
        this.content = content;
    }

    public void run() {
        MessengerConnection connection = ChatController.getAppState(this.controller).getConnection();
        if (connection != null) {
            connection.setPicture(this.content);
        }
    }
}
