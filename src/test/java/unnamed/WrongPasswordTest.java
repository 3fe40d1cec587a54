/*
 * Signs in with a password the gateway rejects, expects screen 13 and an error dialog, then
 * presses Retry and waits for a second ea_login, still ending on screen 13.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import gateway.GatewayServer;

/** A wrong password shows the failed-sign-in screen; Retry sends the sign-in again. */
public class WrongPasswordTest {
    @Test
    public void wrongPasswordFailsAndRetrySignsInAgain() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("bobby1", "secret");
        Device.focus(screen.getScreen(24).getComponent().find("login_btn"));
        Device.fire();
        Device.waitScreen(10);
        Device.type("username", "bobby1");
        Device.type("password", "wrong");
        Device.softRight(); // Sign in
        Device.waitScreen(13);
        Device.waitDialog("error");
        Device.softRight(); // OK
        assertEquals("Retry", Device.key(2));
        Device.softRight();
        // Counts sign-in requests rather than waiting for a screen, because screen 13 is already
        // showing before Retry.
        Device.until(() -> GatewayServer.requests("ea_login").size() == 2, () -> "no second sign-in");
        Device.waitScreen(13);
    }
}
