/*
 * Signs in from the startup screen through the sign-in form without ticking silent sign-in, then
 * checks the gateway's ea_login status, the number of sessions, and that the settings record holds
 * the user name and a remember flag of true.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/** Sign in with "remember me" the contact screen; the settings record keeps the account for the next start. */
public class SignInTest {
    @Test
    public void signInReachesContactsAndRemembersTheAccount() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com");
        Device.focus(screen.getScreen(24).getComponent().find("login_btn"));
        Device.fire();
        Device.waitScreen(10);
        Device.type("username", "alice1");
        Device.type("password", "secret");
        Device.softRight(); // Sign in
        Device.waitScreen(0);
        // The first ea_login the gateway logged; NLN, not the HDN of a silent sign-in.
        assertEquals("NLN", GatewayServer.requests("ea_login").get(0).get("e_status"));
        assertEquals(1, AppState.get().getSessions().size());
        // The record is read as UTF-8 and matched by substrings, with the whole record as the
        // failure message.
        String record = new String(FileUtils.readFile("settings14"), "UTF-8");
        assertTrue(record, record.contains("\"alice1\"") && record.contains("<remember value=\"true\""));
    }
}
