/*
 * Drives one signed-in session through the settings to the about panel, reveals its connection
 * details with three '#' presses, and checks that an update check finds none. It then returns to
 * the contact list and opens help from the group row.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import gateway.GatewayServer;

/** About (the connection details after '#' three times), check for update without one, help. */
public class AboutTest {
    @Test
    public void aboutShowsConnectionDetailsNoUpdateThenHelp() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com");
        GatewayServer.addContact("MSN/alice@example.com", "bob@example.com", "Friends");
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);
        Device.softRight(); // Settings
        Device.waitScreen(2);
        Device.focus(screen.findAccountItem("settings_general_main").find("about"));
        Device.fire();
        TextArea about = (TextArea) screen.findAccountItem("aboutpanel").find("text");
        assertTrue(screen.isAccountsScreenNamed("aboutpanel"));
        for (int i = 0; i < 3; i++) {
            Device.pressKey('#');
        }
        // The expected label comes from the messenger.mode system property: '2' or 'socket'
        // expects SOCKET, any other value, including the default '1', expects HTTP.
        String mode = System.getProperty("messenger.mode", "1").matches("2|socket") ? "SOCKET" : "HTTP";
        assertTrue(about.getText(), about.getText().contains("Connection: " + mode + "\nServer: 127.0.0.1:"));
        Device.menu("Check for updates");
        Device.waitDialog("noupdate");
        Device.softRight(); // OK
        Device.softRight(); // Back
        assertTrue(screen.isAccountsScreenNamed("settings_general_main"));
        Device.softLeft(); // Cancel
        Device.waitScreen(0);
        // The contact list reloads after the settings close, so the test waits for the group
        // header before moving down onto it.
        Device.until(() -> Device.screenText().contains("Friends"), Device::screenText);
        Device.press(javax.microedition.lcdui.Canvas.DOWN); // the group
        Device.menu("Help");
        Device.waitScreen(25);
        assertTrue(Device.screenText().contains("Use the soft keys to open the"));
        Device.softRight(); // Back
        Device.waitScreen(0);
    }
}
