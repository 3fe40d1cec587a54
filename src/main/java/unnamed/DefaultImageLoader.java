/*
 * Background thread that sets the bundled placeholder image as the holder's default, then cancels
 * the holder's fetcher if one exists.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppState;

final class DefaultImageLoader extends Thread {
    private final AvatarHolder holder;

    DefaultImageLoader(AvatarHolder holder) {
        this.holder = holder;
    }

    public final void run() {
        try {
            synchronized (this.holder) {
                AvatarHolder.setDefaultImage(this.holder, Image.createImage("/no_dp.png"));
            }
            // The null check and the cancel run under one hold of the application lock.
            synchronized (AppState.getInstance().getLock()) {
                if (this.holder.getFetcher() != null) {
                    this.holder.getFetcher().cancel();
                }
            }
        } catch (IOException e) {
        }
    }
}
