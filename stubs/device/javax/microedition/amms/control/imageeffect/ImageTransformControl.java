/*
 * Stand-in for JSR-234 javax.microedition.amms.control.imageeffect.ImageTransformControl (called
 * members only), which MicroEmulator does not provide. Compile-only; see GlobalManager.
 */
package javax.microedition.amms.control.imageeffect;

import javax.microedition.media.Control;

public interface ImageTransformControl extends Control {
    int getSourceWidth();

    int getSourceHeight();

    void setTargetSize(int width, int height, int rotation);
}
