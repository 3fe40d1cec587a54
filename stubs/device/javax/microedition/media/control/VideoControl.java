/*
 * Stand-in for MMAPI (JSR-135) javax.microedition.media.control.VideoControl (called members
 * only), which MicroEmulator does not provide. The capture player of the stand-in Manager
 * (stubs/device/javax/microedition/media/Manager.java) implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    /** Display mode: the video is drawn by the device onto the given Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    /** Takes a picture; the bytes are an encoded image (PNG here, whatever the type asked). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
