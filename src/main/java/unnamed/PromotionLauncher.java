package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import com.ralnerex.messenger.AppMIDlet;

/**
 * Opens a promotion's address in the phone's browser.
 */
public final class PromotionLauncher {

    private PromotionLauncher() {
    }

    /**
     * @return true when the platform accepted the request; false without a promotion or address
     */
    public static boolean open(Promotion promotion) {
        if (promotion == null || promotion.getUrl() == null) {
            return false;
        }
        try {
            AppMIDlet.getInstance().platformRequest(promotion.getUrl());
            return true;
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }
}
