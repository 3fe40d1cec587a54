package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.UiTheme;

/**
 * A square avatar picture of a fixed size with a text beside it (or below it when centred). The
 * picture is the default one until the avatar URL has been fetched by an ImageFetcher; a fetch
 * that was cancelled or belongs to an older URL is not shown. When editable, FIRE posts code 1
 * so that the user can choose a new picture.
 */
public class AvatarHolder extends PictureItem {
    /** A running fetch of one URL; cancel() makes its result be dropped. */
    static final class Fetch {
        private final String url;
        private boolean cancelled;

        Fetch(String url) {
            this.url = url;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    private final String text;
    private final int size;
    private boolean centered;
    private String url;
    /** The URL whose fetch has ended, successfully or not; it is not fetched again. */
    private String loadedUrl;
    private Fetch fetch;
    private String[] lines = new String[0];

    public AvatarHolder(String id, String text, CommandListener listener, int size) {
        super(id, (Image) null, listener);
        this.text = text == null ? "" : text;
        this.size = size;
        editable = true;
        focusable = true;
        alignment = Graphics.LEFT;
    }

    public static String getUrl(AvatarHolder holder) {
        return holder.url;
    }

    public static int getSize(AvatarHolder holder) {
        return holder.size;
    }

    /** Shows a fetched picture if it is still wanted: the fetch is current and not cancelled. */
    public static void setImage(AvatarHolder holder, Image image, String url) {
        synchronized (holder) {
            Fetch current = holder.fetch;
            if (current != null && !current.cancelled && current.url.equals(url) && url.equals(holder.url)) {
                holder.image = image;
                holder.loadedUrl = url;
            }
        }
    }

    /** Called when a fetch has ended, either way. */
    public static void finishLoading(AvatarHolder holder) {
        synchronized (holder) {
            if (holder.fetch != null && (holder.fetch.cancelled || holder.fetch.url.equals(holder.loadedUrl))) {
                holder.fetch = null;
            }
        }
    }

    /** Shows the default picture, scaled to the holder's size. */
    public static void setDefaultImage(AvatarHolder holder, Image image) {
        synchronized (holder) {
            if (image != null && (image.getWidth() != holder.size || image.getHeight() != holder.size)) {
                image = UiTheme.scaleImage(image, holder.size, holder.size);
            }
            holder.image = image;
            holder.loadedUrl = null;
        }
    }

    /** A fetch failed: the default picture stays and the URL is not tried again until a refresh. */
    public void onLoadError(String url) {
        synchronized (this) {
            if (fetch != null && fetch.url.equals(url)) {
                loadedUrl = url;
            }
        }
    }

    /** The running fetch, or null. */
    public Fetch getFetcher() {
        return fetch;
    }

    public void setAvatarUrl(String url) {
        this.url = url;
    }

    /** Drops what was loaded and loads the picture again. */
    public void refreshAvatar() {
        loadedUrl = null;
        loadAvatar();
    }

    /**
     * The avatar URL that the server announced for the shown buddy: it is loaded. Null gives up
     * waiting, so that a late picture is not shown.
     */
    public void setPendingUrl(String url) {
        if (url == null) {
            synchronized (this) {
                if (fetch != null) {
                    fetch.cancel();
                }
            }
            return;
        }
        setAvatarUrl(url);
        loadAvatar();
    }

    /** The buddy shown; a new buddy has no known URL until one is set. */
    public void setBuddy(Buddy buddy) {
        if (this.buddy != buddy) {
            url = null;
            loadedUrl = null;
        }
        this.buddy = buddy;
    }

    /**
     * Shows the default picture (which cancels an older fetch) and, when a URL is known that
     * has not been loaded yet, starts fetching it.
     */
    public void loadAvatar() {
        String wanted = url;
        DefaultImageLoader loader = new DefaultImageLoader(this);
        if (wanted == null) {
            loader.run(); // here too: started later, it would cancel a fetch begun meanwhile
            return;
        }
        if (wanted.equals(loadedUrl)) {
            return;
        }
        // Run here, before the new fetch exists, so that it cancels only the older one.
        loader.run();
        synchronized (this) {
            fetch = new Fetch(wanted);
        }
        new ImageFetcher(this).start();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        focusable = editable;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    /** Picture centred above the text, rather than the text beside the picture. */
    private boolean isStacked() {
        return centered || (alignment & Graphics.HCENTER) != 0;
    }

    public void layout() {
        boolean stacked = isStacked();
        int textWidth = stacked ? width - 2 * padding : width - 3 * padding - size - 4;
        lines = text.length() == 0 ? new String[0] : localizer.wrapText(text, textWidth, NetworkType.DEFAULT, 0);
        int textHeight = lines.length * localizer.getLineHeight(0);
        if (stacked) {
            height = 2 * padding + size + 4 + textHeight;
        } else {
            height = 2 * padding + Math.max(size + 4, textHeight);
        }
        invalid = false;
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        boolean stacked = isStacked();
        int box = size + 4;
        int x = stacked ? originX + (width - box) / 2 : originX + padding;
        int y = originY + padding;
        g.setColor(localizer.getColor(active ? UiTheme.paletteDeep : UiTheme.paletteDark));
        g.drawRect(x, y, box - 1, box - 1);
        if (active) {
            g.drawRect(x + 1, y + 1, box - 3, box - 3);
        }
        Image shown = image;
        if (shown != null) {
            g.drawImage(shown, x + box / 2, y + box / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        int lineHeight = localizer.getLineHeight(0);
        int tx;
        int ty;
        if (stacked) {
            tx = originX + width / 2;
            ty = y + box;
        } else {
            tx = x + box + padding + 2;
            ty = originY + (getHeight() - lines.length * lineHeight) / 2;
        }
        localizer.setTextColor(0x282828);
        for (int i = 0; i < lines.length; i++) {
            localizer.drawText(g, lines[i], tx, ty, stacked, false, NetworkType.DEFAULT);
            ty += lineHeight;
        }
    }

    protected boolean handleKey(int keyCode, int action) {
        if (action == FIRE && editable && isEnabled()) {
            post(1, null);
            return false;
        }
        return true;
    }
}
