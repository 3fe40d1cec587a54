/*
 * Stand-in for JSR-234 javax.microedition.amms.control.ImageFormatControl (called members only),
 * which MicroEmulator does not provide. Compile-only; see GlobalManager.
 */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface ImageFormatControl extends Control {
    void setFormat(String format);

    void setParameter(String parameter, String value);

    int setParameter(String parameter, int value);
}
