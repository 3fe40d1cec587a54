/*
 * Stand-in for JSR-234 (Advanced Multimedia Supplements) javax.microedition.amms.GlobalManager,
 * which MicroEmulator does not provide. Compile-only: this host has no media processors, so
 * creating one fails as on a device without JSR-234 image post-processing.
 */
package javax.microedition.amms;

import javax.microedition.media.MediaException;

public class GlobalManager {
    private GlobalManager() {
    }

    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        throw new MediaException("JSR-234 is not available: no media processor for " + contentType);
    }
}
