/*
 * Signs in to a gateway account with no network logins, which opens screen 18 to add one. An id
 * that is not an address and an empty password are each refused on the device without sending
 * ea_add_login. A wrong password reaches the server and comes back as a notice, and the right one
 * leads to the contact list with the MSN session online.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/** First sign-in without network accounts: the add-account screen refuses bad entries, then signs the account in. */
public class AddAccountTest {
    @Test
    public void addAccountScreenRefusesBadEntriesThenShowsTheContacts() throws Exception {
        Device.startWithServer();
        GatewayServer.addAccount("carol1", "secret");
        GatewayServer.addNetworkUser("MSN/carol@example.com", "msnpass");
        GatewayServer.addContact("MSN/carol@example.com", "dave@example.com", "Friends");
        Device.signIn("carol1", "secret");
        Device.waitScreen(18);
        Device.type("username", "carol-at-example");
        Device.type("password", "msnpass");
        refused("Please enter a valid e-mail address or user id.");
        Device.type("username", "carol@example.com");
        Device.type("password", "");
        refused("Please fill in all details.");
        Device.type("password", "wrong");
        signInButton();
        Device.waitDialog("notice"); // the network refuses the password: back on the add-account screen
        Device.waitScreen(18);
        // Dismisses the notice before the password is retyped.
        Device.softRight();
        Device.type("password", "msnpass");
        signInButton();
        Device.waitScreen(0);
        Device.until(() -> Device.screenText().contains("dave@example.com"), Device::screenText);
        assertEquals("MSN", GatewayServer.requests("ea_add_login").get(0).get("e_service"));
        assertEquals(Account.ONLINE, ((Account) AppState.get().getSessions().elementAt(0)).getState());
    }

    private static void refused(String message) throws Exception {
        signInButton();
        Device.waitDialog("details");
        assertEquals(message, AppState.get().getMainScreen().getDisplay().getDialog().getText());
        Device.softRight();
        // Both refusals happen on the device: not one ea_add_login may have reached the server.
        assertEquals(0, GatewayServer.requests("ea_add_login").size());
    }

    private static void signInButton() {
        MainScreen screen = AppState.get().getMainScreen();
        // The button is looked up on screen 18 and focused directly, so it is pressed whichever
        // field had focus.
        Device.focus(screen.getScreen(18).getComponent().find("signinbtn"));
        Device.fire();
    }
}
