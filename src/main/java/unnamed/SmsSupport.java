package unnamed;

/**
 * Tells whether the phone can send text messages (the JSR-120 wireless messaging API is present).
 */
public final class SmsSupport {

    private static int available = -1;

    private SmsSupport() {
    }

    public static synchronized boolean isAvailable() {
        if (available == -1) {
            try {
                Class.forName("javax.wireless.messaging.MessageConnection");
                Class.forName("javax.wireless.messaging.TextMessage");
                available = 1;
            } catch (Throwable t) {
                available = 0;
            }
        }
        return available == 1;
    }
}
