package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/** First start without a server: the connection test fails (screen 19); Retry passes once the server is up. */
public class ConnectionTest {
    @Test
    public void failedTestThenRetryReachesLanguageAndStartScreens() throws Exception {
        int port = Device.freePort();
        System.setProperty("messenger.server", "127.0.0.1:" + port);
        MainScreen screen = Device.start();
        Device.waitScreen(19);
        assertEquals("Retry", Device.key(0)); // the failure notice over screen 19
        Device.softRight(); // its OK
        assertEquals("Go to", Device.key(0));
        assertEquals("Retry", Device.key(1));
        GatewayServer.start(port);
        Device.press(javax.microedition.lcdui.Canvas.FIRE); // Retry (centre key)
        Device.waitScreen(7);
        Device.softLeft(); // OK: install the language
        Device.softLeft(); // confirm
        Device.waitScreen(24);
        assertEquals(true, AppState.get().getSettings().isConnectionTested());
    }
}
