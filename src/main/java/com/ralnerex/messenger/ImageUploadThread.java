package com.ralnerex.messenger;

import unnamed.Buddy;
import unnamed.MessengerConnection;
import unnamed.ProgressBar;
import unnamed.UploadContent;

/**
 * Sends a picture to a buddy off the UI thread (Base64 encoding takes a while); the progress bar
 * follows the upload.
 */
public final class ImageUploadThread extends Thread {
    private final ChatController controller;
    private final Buddy buddy;
    private final UploadContent content;
    private final ProgressBar progressBar;

    public ImageUploadThread(ChatController controller, Buddy buddy, UploadContent content, ProgressBar progressBar) {
        this.controller = controller;
        this.buddy = buddy;
        this.content = content;
        this.progressBar = progressBar;
    }

    public void run() {
        MessengerConnection connection = ChatController.getAppState(this.controller).getConnection();
        if (connection == null) {
            this.progressBar.cancel();
            return;
        }
        connection.sendFile(this.content, this.buddy, this.progressBar);
    }
}
