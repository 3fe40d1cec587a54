/*
 * Shows a picture inside a chat, either one given directly or one fetched on demand from an http
 * link in the message text. A call to toggle with no picture yet starts a Downloader thread. Once
 * a picture is present, toggle instead flips between showing the picture and showing the address.
 * The thread opens the link through the proxy settings, decodes the data, then records the result
 * and lays the chat out again. Both layoutText and paintContent go through getShownImage, which
 * caches a copy fitted to the line width. The fields image, scaled, expanded and downloading are
 * shared between the UI and the thread and are read and written under this object's monitor.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.UiTheme;

/**
 * A picture in a conversation: either one at hand (sent or received as an image) or a link to
 * one. A link shows as its address until the user downloads it; a shown picture collapses to its
 * address and expands again on toggle.
 */
public class ImageMessage extends ChatMessage implements ExpandableItem {
    /**
     * Matched against the lowercased link with any query string removed.
     */
    private static final String[] IMAGE_ENDINGS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };

    private final String url;
    private Image image;
    private Image scaled;
    private boolean expanded;
    /**
     * Set when a Downloader starts and cleared in downloaded, so repeated toggles start only one
     * thread; while set, paintContent draws a progress bar.
     */
    private boolean downloading;

    /**
     * With no url, toggle can never start a download; the picture is shown from the start.
     */
    public ImageMessage(CommandListener listener, NetworkType network, int type, Object sender, long time, Image image) {
        super("", listener, network, type, sender, time);
        this.url = null;
        this.image = image;
        this.expanded = true;
    }

    /**
     * The address is the message text, and it is what shows until a download succeeds.
     */
    public ImageMessage(CommandListener listener, NetworkType network, int type, Object sender, long time, String url) {
        super(url, listener, network, type, sender, time);
        this.url = url;
    }

    /** Whether the text holds an "http://" link whose path names an image file. */
    public static boolean isImageLink(String text) {
        int start = text.indexOf("http://");
        if (start < 0) {
            return false;
        }
        int end = start;
        while (end < text.length() && text.charAt(end) > ' ') {
            end++;
        }
        String link = text.substring(start, end).toLowerCase();
        int query = link.indexOf('?');
        if (query >= 0) {
            link = link.substring(0, query);
        }
        for (int i = 0; i < IMAGE_ENDINGS.length; i++) {
            if (link.endsWith(IMAGE_ENDINGS[i])) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isDownloaded() {
        return image != null;
    }

    public synchronized boolean isExpanded() {
        return expanded;
    }

    /** Downloads the linked picture and shows it; a downloaded one is shown or hidden. */
    public void toggle() {
        synchronized (this) {
            if (image == null) {
                if (!downloading && url != null) {
                    downloading = true;
                    new Downloader().start();
                }
            } else {
                expanded = !expanded;
            }
        }
        relayoutChat();
    }

    private void relayoutChat() {
        invalidate();
        ChatItem chat = getParentItem();
        if (chat != null) {
            // The whole chat is laid out because this item's height changes; without a parent the
            // item lays itself out only once it has a width.
            chat.layout();
        } else if (width > 0) {
            layout();
        }
    }

    private synchronized void downloaded(Image loaded) {
        // Cleared on failure too, so a later toggle can retry; a failed load keeps the address
        // shown.
        downloading = false;
        if (loaded != null) {
            image = loaded;
            // Dropping the cached copy makes getShownImage fit the new picture.
            scaled = null;
            expanded = true;
        }
    }

    protected void layoutText() {
        Image shown = getShownImage();
        if (shown != null) {
            // The picture is drawn one pixel down, leaving a pixel above and below it.
            textHeight = shown.getHeight() + 2;
        } else {
            super.layoutText();
        }
    }

    /** The picture fitted to the line's width while expanded, else null. */
    private synchronized Image getShownImage() {
        if (!expanded || image == null || width <= 0) {
            return null;
        }
        // The cached copy is rebuilt only when it is wider than the room, which is the width less
        // 8. For example, a width of 128 gives a room of 120, and a fitted picture of 240x180 is
        // scaled to 120x90.
        if (scaled == null || scaled.getWidth() > width - 8) {
            Image fitted = UiTheme.fitToScreen(image);
            int max = width - 8;
            if (max > 0 && fitted.getWidth() > max) {
                fitted = UiTheme.scaleImage(fitted, max, fitted.getHeight() * max / fitted.getWidth());
            }
            scaled = fitted;
        }
        return scaled;
    }

    protected void paintContent(Graphics g, int left, int top) {
        Image shown = getShownImage();
        if (shown != null) {
            g.drawImage(shown, left, top + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            super.paintContent(g, left, top);
            if (downloading) {
                g.setColor(localizer.getColor(UiTheme.paletteDeep));
                // The bar grows by a tenth of the free width every 100 ms and starts over each
                // second.
                g.fillRect(left, top + textHeight - 2, (width - left + originX) * (int) (System.currentTimeMillis() / 100 % 10) / 10, 2);
            }
        }
    }

    /** Fetches the picture over HTTP (through the proxy settings) and shows it when it arrives. */
    private final class Downloader extends Thread {
        public void run() {
            HttpConnection conn = null;
            InputStream in = null;
            Image loaded = null;
            try {
                // The proxy settings are applied before the input stream is opened.
                conn = (HttpConnection) Connector.open(MessengerConnection.buildProxyUrl(url));
                ConnectionSettings.applyProxy(conn);
                in = conn.openInputStream();
                loaded = Image.createImage(in);
            } catch (IOException e) {
                loaded = null;
            } catch (IllegalArgumentException e) {
                // The data is no picture the device can decode.
                loaded = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (IOException e) {
                    }
                }
            }
            // The result is recorded and the chat laid out under the application's lock, the same
            // lock the other background threads take before changing the screen.
            synchronized (AppState.getInstance().getLock()) {
                downloaded(loaded);
                relayoutChat();
            }
        }
    }
}
