package unnamed;

/**
 * Lists one directory of the photo file browser off the UI thread; the browser then shows it to
 * its listeners.
 */
public final class LoadDirThread extends Thread {
    private final PhotoFileBrowser browser;
    private final DirNode dir;

    public LoadDirThread(PhotoFileBrowser browser, DirNode dir) {
        this.browser = browser;
        this.dir = dir;
    }

    public void run() {
        // the listing is short; the listeners rebuild the screen under the UI lock
        synchronized (com.ralnerex.messenger.AppState.getInstance().getLock()) {
            PhotoFileBrowser.loadDirectoryFor(this.browser, this.dir);
        }
    }
}
