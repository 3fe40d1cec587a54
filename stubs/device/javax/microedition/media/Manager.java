/*
 * Stand-in for the MMAPI javax.microedition.media.Manager of MicroEmulator (called members only),
 * whose createPlayer(String) answers null for every locator, so there is no camera. This one
 * plays tones through MicroEmulator's own tone generator as the original does, and answers
 * "capture://video" with a capture player whose viewfinder shows nothing and whose snapshot is a
 * generated picture (a PNG: a gradient with the shot number and time).
 * This class must come before the MicroEmulator jars on the class path.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    private static final PCTone pcTone = new PCTone();

    private Manager() {
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator)) {
            return new CapturePlayer();
        }
        throw new MediaException("No player for " + locator);
    }

    /** The stand-in camera: a player with a VideoControl that takes generated pictures. */
    private static final class CapturePlayer implements Player, VideoControl {
        private static final int SHOT_WIDTH = 320;
        private static final int SHOT_HEIGHT = 240;
        private static int shots;

        private int state = UNREALIZED;
        private boolean displayed;

        public void realize() throws MediaException {
            check();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() throws MediaException {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() throws MediaException {
            prefetch();
            state = STARTED;
        }

        public void stop() throws MediaException {
            check();
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        private void check() {
            if (state == CLOSED) {
                throw new IllegalStateException("Player is closed");
            }
        }

        /**
         * Ignores the requested time and returns 0, unlike MMAPI, where the time actually set is
         * returned.
         */
        public long setMediaTime(long now) throws MediaException {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/raw";
        }

        public void setLoopCount(int count) {
        }

        /**
         * Listeners are dropped, so no player events are ever delivered, unlike MMAPI, where
         * listeners receive events such as started and closed.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public Control getControl(String type) {
            return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
        }

        /**
         * Mode and argument are ignored and a second call does not throw, unlike MMAPI, which
         * throws IllegalStateException when initDisplayMode is called again.
         */
        public Object initDisplayMode(int mode, Object arg) {
            check();
            displayed = false;
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Display size must be positive");
            }
        }

        public void setVisible(boolean visible) {
            displayed = visible;
        }

        /**
         * The image type is ignored and the bytes are always a PNG, unlike MMAPI, where the type
         * selects the encoding.
         */
        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state != STARTED || !displayed) {
                throw new IllegalStateException("The viewfinder is not running");
            }
            int shot;
            synchronized (CapturePlayer.class) {
                shot = ++shots;
            }
            BufferedImage picture = new BufferedImage(SHOT_WIDTH, SHOT_HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            for (int y = 0; y < SHOT_HEIGHT; y++) {
                int blue = 255 - y * 120 / SHOT_HEIGHT;
                g.setColor(new Color(40 + (shot * 37) % 100, 90 + y / 4, blue));
                g.drawLine(0, y, SHOT_WIDTH - 1, y);
            }
            g.setColor(Color.YELLOW);
            g.fillOval(SHOT_WIDTH - 90, 20, 60, 60);
            g.setColor(Color.WHITE);
            g.drawString("Snapshot " + shot, 16, SHOT_HEIGHT - 40);
            g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 16, SHOT_HEIGHT - 20);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "png", out);
            } catch (IOException e) {
                throw new MediaException("Snapshot failed: " + e.getMessage());
            }
            return out.toByteArray();
        }
    }
}
