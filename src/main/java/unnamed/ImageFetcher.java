/*
 * Background thread that downloads an avatar image over HTTP through a proxy URL, scales it to a
 * square of the holder's size and stores it along with its source URL. On an I/O failure the
 * holder is told of the error for that URL. Whether or not the download succeeds, the stream and
 * connection are closed and the holder is marked as done loading.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiTheme;

final class ImageFetcher extends Thread {
    private final AvatarHolder owner;

    ImageFetcher(AvatarHolder owner) {
        this.owner = owner;
        MessengerCanvas.decodeString("".getBytes());
    }

    public final void run() {
        String url = AvatarHolder.getUrl(this.owner);
        HttpConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpConnection) Connector.open(MessengerConnection.buildProxyUrl(url));
            ConnectionSettings.applyProxy(conn);
            is = conn.openInputStream();
            Image img = Image.createImage(is);
            AvatarHolder.setImage(this.owner, UiTheme.scaleImage(img, AvatarHolder.getSize(this.owner), AvatarHolder.getSize(this.owner)), url);
        } catch (IOException e) {
            this.owner.onLoadError(url);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e3) {
                }
            }
            // Runs last, after both closes, even when the download failed.
            AvatarHolder.finishLoading(this.owner);
        }
    }
}
