package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Reads one picked image file off the UI thread (downscaled when large), makes a preview image of
 * it when it is small enough to decode, and hands bytes and preview to the browser's listeners.
 * Null bytes mean the file could not be read.
 */
public final class LoadThumbsThread extends Thread {
    /** Files above this size are downscaled (JSR-234) before upload. */
    private static final int MAX_BYTES = 200 * 1024;
    /** JPEGs above this many pixels get no preview. */
    private static final int MAX_PIXELS = 640 * 480;

    private final PhotoFileBrowser browser;
    private final DirNode file;

    public LoadThumbsThread(PhotoFileBrowser browser, DirNode file) {
        this.browser = browser;
        this.file = file;
    }

    public void run() {
        byte[] data = PhotoFileBrowser.readFileOf(this.browser, this.file, MAX_BYTES);
        Image image = null;
        if (data != null && data.length > 0) {
            try {
                boolean jpeg = data.length > 1 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
                if (!jpeg || PhotoFileBrowser.isSmallJpeg(this.browser, data, MAX_PIXELS)) {
                    image = Image.createImage(data, 0, data.length);
                }
            } catch (Throwable t) {
                // not decodable here: the upload can still go ahead without a preview
                image = null;
            }
        }
        synchronized (com.ralnerex.messenger.AppState.getInstance().getLock()) {
            PhotoFileBrowser.notifyThumbnail(this.browser, data, image); // the listeners show a dialog
        }
    }
}
