package com.ralnerex.messenger;

import unnamed.Component;
import unnamed.ProgressBar;
import unnamed.ProgressContainer;

/**
 * Downloads and installs a language off the UI thread, showing the progress on the bar of the
 * language-install screen (8). The result comes back to the controller as command 21, 22 or 23.
 */
public final class LanguageDownloadThread extends Thread {
    private final ChatController controller;
    private final LanguageDownloader downloader;
    private final String languageCode;

    public LanguageDownloadThread(ChatController controller, LanguageDownloader downloader, String languageCode) {
        this.controller = controller;
        this.downloader = downloader;
        this.languageCode = languageCode;
    }

    public void run() {
        Component screen = ChatController.getScreens(this.controller).getScreen(8).getComponent();
        ProgressBar bar = screen instanceof ProgressContainer ? ((ProgressContainer) screen).getProgressBar() : null;
        if (bar == null) {
            // the screen has no gauge: an unshown one takes the progress
            bar = new ProgressBar("langinstall_pb", this.controller);
        }
        this.downloader.downloadLanguage(this.controller, this.languageCode, bar);
    }
}
