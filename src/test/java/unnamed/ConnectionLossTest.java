package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/**
 * Losing the server while signed in and idle: the app says so by itself ("reconnecting", screen
 * disconnected with Connect/Cancel) and recovers the session when the server is back; Connect signs
 * in anew, Cancel goes back to the sign-in screen.
 */
public class ConnectionLossTest {
    @Test
    public void tellsTheLossAndReconnects() throws Exception {
        MainScreen screen = Device.startWithServer();
        int port = Integer.parseInt(System.getProperty("messenger.server").split(":")[1]);
        GatewayServer.addAccount("dave11", "secret", "MSN/dave@example.com");
        Device.signIn("dave11", "secret");
        Device.waitScreen(0);
        Device.until(() -> !screen.getDisplay().isShowing(), () -> "dialog " + screen.getDisplay().getDialogId());

        GatewayServer.stop();
        Device.waitDialog("reconnecting");
        assertTrue(screen.isDisconnected());
        GatewayServer.start(port);
        Device.until(() -> !screen.isDisconnected() && !screen.getDisplay().isShowing(), () -> "still disconnected");
        assertEquals(1, GatewayServer.requests("recover").size());
        assertEquals("Quit", Device.key(0));

        GatewayServer.stop();
        Device.waitDialog("reconnecting");
        Device.softRight(); // OK: the screen stays disconnected
        assertEquals("Connect", Device.key(0));
        assertEquals("Cancel", Device.key(2));
        GatewayServer.start(port);
        Device.softLeft(); // Connect
        Device.until(() -> GatewayServer.requests("ea_login").size() == 2, () -> "no new sign-in");
        Device.waitScreen(0);
        assertTrue(AppState.get().isConnected());

        Device.until(() -> !screen.getDisplay().isShowing(), () -> "dialog " + screen.getDisplay().getDialogId());
        GatewayServer.stop();
        Device.waitDialog("reconnecting");
        Device.softRight();
        Device.softRight(); // Cancel
        Device.waitScreen(10);
        assertEquals("Sign in", Device.key(2));
    }
}
