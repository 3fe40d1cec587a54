/*
 * Drives the forgot-password form on the emulated device against the stub server. It checks that a
 * three-letter name is refused on the device and that a padded valid name is sent trimmed, exactly
 * once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gateway.GatewayServer;

/** Forgot password (sign-in screen, Options): a name of the wrong length is refused, a valid one reaches the server. */
public class ForgotPasswordTest {
    @Test
    public void refusesAShortNameAndSendsAValidOne() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("carol1", "secret");
        Device.focus(screen.getScreen(24).getComponent().find("login_btn"));
        Device.fire();
        Device.waitScreen(10);
        Device.softLeft(); // Options
        Device.press(Canvas.DOWN);
        Device.fire(); // Forgot password
        Device.waitScreen(14);
        Device.type("username", "abc");
        Device.softRight(); // Retrieve password
        // The refusal is a dialog, so the test polls until one exists before it reads its text.
        Device.until(() -> screen.getDisplay().getDialog() != null, () -> "no refusal");
        assertEquals("Your user name must be 5 to 20 characters long.", screen.getDisplay().getDialog().getText());
        Device.softRight(); // OK
        Device.type("username", " carol1 ");
        Device.softRight();
        Device.waitDialog("ea_forgot_go");
        Device.until(() -> GatewayServer.requests("ea_retrieve_password").size() == 1, () -> "no request");
        assertEquals("carol1", GatewayServer.requests("ea_retrieve_password").get(0).get("e_user"));
        // After the request the app returns to the screen the form was opened from.
        assertEquals(10, screen.getCurrentScreenIndex());
    }
}
