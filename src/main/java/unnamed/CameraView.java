package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.UiTheme;

/**
 * The camera viewfinder of screens 15 (avatar) and 20 (picture to send). start shows the camera
 * picture in the view area, capture takes a snapshot on its own thread and posts it as
 * MenuCommand(this, 1, tag, image); release frees the camera and the picture.
 */
public class CameraView extends Container {
    private Player player;
    private VideoControl video;
    private int viewWidth;
    private int viewHeight;
    /** Where the device draws the video, relative to the screen, as set last. */
    private int videoX = -1;
    private int videoY = -1;
    private byte[] imageData;
    private Image image;
    private Object recipient;
    private String error;
    private boolean capturing;

    public CameraView(String id, CommandListener listener) {
        super(id, listener);
    }

    /** The size of the viewfinder picture; without one it takes the width of the view. */
    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void setRecipient(Object recipient) {
        this.recipient = recipient;
    }

    /** The buddy a picture taken on screen 20 goes to. */
    public Object getRecipient() {
        return recipient;
    }

    /** The encoded picture (as the camera gives it), null before a capture. */
    public synchronized byte[] getImageData() {
        return imageData;
    }

    /** Size of the encoded picture in bytes. */
    public synchronized int getImageSize() {
        return imageData == null ? 0 : imageData.length;
    }

    /** The picture, fitted to the screen for showing. */
    public synchronized Image getImage() {
        return image;
    }

    private int getViewWidth() {
        return viewWidth > 0 ? Math.min(viewWidth, width) : Math.max(0, width - 8);
    }

    private int getViewHeight() {
        int available = height - localizer.getLineHeight(0) - 4;
        return viewHeight > 0 ? Math.min(viewHeight, available) : Math.min(getViewWidth() * 3 / 4, available);
    }

    private int getViewLeft() {
        return (width - getViewWidth()) / 2;
    }

    private int getViewTop() {
        return layoutMode == LAYOUT_CENTER ? Math.max(0, (height - getViewHeight()) / 2) : 2;
    }

    /** A view whose height is not set from outside is as tall as its picture and a text line. */
    public void layoutItems() {
        if (!fixedHeight) {
            int w = getViewWidth();
            height = (viewHeight > 0 ? viewHeight : w * 3 / 4) + localizer.getLineHeight(0) + 8;
        }
        contentHeight = height;
        invalid = false;
    }

    /** Opens the camera if needed and shows its picture. */
    public synchronized void start() {
        error = null;
        try {
            if (player == null) {
                player = Manager.createPlayer("capture://video");
                player.realize();
                video = (VideoControl) player.getControl("VideoControl");
                if (video == null) {
                    throw new MediaException("no video control");
                }
                video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, AppState.getInstance().getCanvas());
                videoX = -1;
            }
            placeVideo();
            video.setVisible(true);
            player.start();
        } catch (MediaException e) {
            fail(e.getMessage());
        } catch (IOException e) {
            fail(e.getMessage());
        } catch (SecurityException e) {
            // The user did not allow the camera.
            fail(e.getMessage());
        }
    }

    private void fail(String message) {
        error = message == null ? "camera" : message;
        release();
    }

    /** Moves the video to the view area when the view has moved on the screen. */
    private void placeVideo() throws MediaException {
        int x = originX + getViewLeft();
        int y = originY + getViewTop();
        if (video != null && (x != videoX || y != videoY) && getViewWidth() > 0 && getViewHeight() > 0) {
            video.setDisplayLocation(x, y);
            video.setDisplaySize(getViewWidth(), getViewHeight());
            videoX = x;
            videoY = y;
        }
    }

    /** Hides the camera picture and stops the camera; start shows it again. */
    public synchronized void stop() {
        if (player != null) {
            video.setVisible(false);
            try {
                player.stop();
            } catch (MediaException e) {
                fail(e.getMessage());
            }
        }
    }

    /** Closes the camera and forgets the picture. */
    public synchronized void release() {
        if (player != null) {
            player.close();
        }
        player = null;
        video = null;
        imageData = null;
        image = null;
    }

    /**
     * Takes a picture on a thread of its own (a snapshot may take a while) and then posts it with
     * the tag: getData() is the tag, getValue() the picture.
     */
    public void capture(final String tag) {
        synchronized (this) {
            if (video == null || capturing) {
                return;
            }
            capturing = true;
        }
        new Thread() {
            public void run() {
                Image shot = null;
                synchronized (CameraView.this) {
                    try {
                        byte[] data = video.getSnapshot(null);
                        imageData = data;
                        image = UiTheme.fitToScreen(Image.createImage(data, 0, data.length));
                        shot = image;
                        video.setVisible(false);
                        player.stop();
                    } catch (MediaException e) {
                        error = e.getMessage();
                    } catch (IllegalArgumentException e) {
                        // The camera gave data that is no picture.
                        error = e.getMessage();
                    } catch (IllegalStateException e) {
                        error = e.getMessage();
                    } finally {
                        capturing = false;
                    }
                }
                if (shot != null && listener != null) {
                    synchronized (AppState.getInstance().getLock()) {
                        listener.handleCommand(new MenuCommand(CameraView.this, 1, tag, shot));
                    }
                }
            }
        }.start();
    }

    public void paint(Graphics g) {
        g.setColor(localizer.getColor(UiTheme.paletteBlank));
        g.fillRect(originX, originY, width, height);
        int x = originX + getViewLeft();
        int y = originY + getViewTop();
        int w = getViewWidth();
        int h = getViewHeight();
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        synchronized (this) {
            try {
                placeVideo();
            } catch (MediaException e) {
                error = e.getMessage();
            }
            String text = error != null ? error : capturing ? "..." : null;
            if (text != null) {
                localizer.setTextColor(error != null ? 0xcc0000 : 0x808080);
                localizer.drawItems(g, new Object[] { text }, originX + width / 2, y + h + 3, true, false, 0);
            }
        }
    }
}
