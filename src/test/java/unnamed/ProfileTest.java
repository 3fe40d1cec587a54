/*
 * Runs settings tests on one emulated phone signed in as frank1, with a Peer, bob, on the same
 * network who sees frank1's presence. The tests run in name order: test a changes status, status
 * message and nickname and reads bob's presence lines. Test b edits the messenger account's
 * profile and reads the stub server's logged ea_update_profile requests. profileTab and
 * editProfile move through the settings tabs. strip and last turn the logged requests into stable
 * strings to compare.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/** Settings: own presence seen by a buddy, and the messenger account's profile (in name order, on one app). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
    private static MainScreen screen;
    private static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        screen = Device.startWithServer();
        GatewayServer.addAccount("frank1", "secret", "RALNEREX/frank1");
        GatewayServer.setProfile("frank1", "frank@example.org", false);
        bob = new Peer("bobby2", "RALNEREX/bobby2");
        GatewayServer.addContact("RALNEREX/bobby2", "frank1", "");
        bob.signIn("bobby2");
        Device.signIn("frank1", "secret");
        Device.waitScreen(0);
        // Waiting for bob to see frank1 as signed in makes sure later presence lines come from the
        // settings changes, not from the sign-in.
        bob.waitLine("status=NLN");
    }

    @Test
    public void a_statusMessageAndNicknameReachABuddy() throws Exception {
        profileTab();
        Device.fire(); // status: online → away
        Device.type(screen.findPanel("settings_ea_main").find("custom"), "At lunch");
        Device.type(screen.findPanel("settings_ea_main").find("nick"), "Franky");
        Device.softRight(); // OK
        Device.waitScreen(0);
        String line = bob.waitLine("name=Franky");
        assertTrue(line, line.contains("status=AWY;pmsg=At lunch;"));
        profileTab();
        Device.fire(); // busy
        Device.fire(); // invisible
        Device.softRight();
        // The status message set before stays in the presence line, even though bob is shown
        // offline.
        bob.waitLine("status=FLN;pmsg=At lunch;"); // invisible: offline to others
        // The app sends HDN for invisible, while bob receives FLN.
        assertEquals("HDN", last("status").get("e_status"));
    }

    @Test
    public void b_profileSendsOnlyWhatChangedAndRefusesBadEntries() throws Exception {
        editProfile();
        assertEquals("frank@example.org", field("email").getText()); // as the server keeps it
        Device.focus(screen.findPanel("edit_ralnerex").find("newsletter"));
        Device.fire();
        Device.softLeft(); // OK
        Device.until(() -> !GatewayServer.requests("ea_update_profile").isEmpty(), () -> "nothing sent");
        // strip removes the per-request parameters and sorts the keys, so only the toggled
        // newsletter flag appears besides action and network.
        assertEquals("{e_action=ea_update_profile, e_network=MASTER, e_newsletter=true}", strip(last("ea_update_profile")));
        editProfile();
        Device.type(field("email"), "frank-at-example");
        Device.type(field("password"), "newpass1");
        Device.type(field("password2"), "newpass2");
        Device.softLeft();
        Device.waitDialog("invalidentry");
        // Both errors appear in one dialog, in field order and joined by a newline, and nothing is
        // sent.
        assertEquals("Please enter a valid e-mail address or user id.\nThe passwords do not match.",
                screen.getDisplay().getDialog().getText());
        Device.softRight();
        Device.type(field("email"), "frank@example.com");
        // The first password field still holds "newpass1", so matching the second is enough; the
        // request then has only the changed email and password.
        Device.type(field("password2"), "newpass1");
        Device.softLeft();
        Device.until(() -> GatewayServer.requests("ea_update_profile").size() == 2, () -> "nothing sent");
        assertEquals("{e_action=ea_update_profile, e_email=frank@example.com, e_network=MASTER, e_password=newpass1}",
                strip(last("ea_update_profile")));
        assertTrue(screen.isAccountsScreenNamed("settings_accounts_main"));
    }

    /** Settings, then the profile tab (right of the general tab), the status choice focused. */
    private static void profileTab() throws Exception {
        Device.softRight(); // Settings
        Device.waitScreen(2);
        while (!(screen.getFocused() instanceof CheckBox)) {
            Device.press(Canvas.DOWN);
        }
        Device.press(Canvas.RIGHT);
        assertTrue(screen.isAccountsScreenNamed("settings_ea_main"));
        Device.focus(screen.findPanel("settings_ea_main").find("status"));
    }

    /** Settings → accounts → the messenger account's row. */
    private static void editProfile() throws Exception {
        // After OK in the profile the app stays on the settings screen (index 2), so the second
        // call in test b skips the navigation.
        if (screen.getCurrentScreenIndex() != 2) {
            Device.softRight();
            Device.waitScreen(2);
            while (!(screen.getFocused() instanceof CheckBox)) {
                Device.press(Canvas.DOWN);
            }
            // LEFT from the general tab's checkbox goes to the accounts tab, whose first row is
            // the messenger account.
            Device.press(Canvas.LEFT);
        }
        Device.focus((Component) screen.findPanel("settings_accounts_main").getChildren().elementAt(0));
        Device.fire();
        assertTrue(screen.isAccountsScreenNamed("edit_ralnerex"));
    }

    private static TextField field(String id) {
        return (TextField) screen.findPanel("edit_ralnerex").find(id);
    }

    /** The request without the params every request carries. */
    private static String strip(Map<String, String> request) {
        // The TreeMap copy leaves the logged request unchanged and sorts its keys, so toString
        // gives a fixed order to compare.
        Map<String, String> copy = new java.util.TreeMap<>(request);
        copy.keySet().removeAll(List.of("e_time", "sid", "Cookie"));
        return copy.toString();
    }

    private static Map<String, String> last(String action) {
        List<Map<String, String>> all = GatewayServer.requests(action);
        // Fails with the action's name if nothing was logged. Otherwise it returns the most recent
        // request.
        assertFalse(action, all.isEmpty());
        return all.get(all.size() - 1);
    }
}
