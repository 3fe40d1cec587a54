package com.ralnerex.messenger;

import unnamed.PhotoFileBrowser;

/**
 * Opens the photo file browser off the UI thread (creating it lists the root volumes): registers
 * the controller as its listener and shows the current (or root) directory.
 */
public final class FileBrowseThread extends Thread {
    private final ChatController controller;

    public FileBrowseThread(ChatController controller) {
        this.controller = controller;
    }

    public void run() {
        PhotoFileBrowser browser = PhotoFileBrowser.getInstance();
        browser.addListener(this.controller);
        browser.refresh(browser.getCurrentDir());
    }
}
