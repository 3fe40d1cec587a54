package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/** Settings → accounts, one job per step (in name order, on one signed-in app). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest {
    /**
     * Shared by every step; set once in signIn.
     */
    private static MainScreen screen;

    @BeforeClass
    public static void signIn() throws Exception {
        screen = Device.startWithServer();
        GatewayServer.addAccount("erin1", "secret", "MSN/erin@example.com", "SKYPE/erin.s");
        GatewayServer.addNetworkUser("Yahoo/erinyahoo", "ypass");
        Device.signIn("erin1", "secret");
        Device.waitScreen(0);
        Device.softRight(); // Settings
        Device.waitScreen(2);
        // Focus is moved down to the first CheckBox because LEFT from there is what reaches the
        // accounts tab.
        while (!(screen.getFocused() instanceof CheckBox)) {
            Device.press(Canvas.DOWN);
        }
        Device.press(Canvas.LEFT); // the accounts tab
        assertTrue(screen.isAccountsScreenNamed("settings_accounts_main"));
    }

    @Test
    public void a_addsAnAccount() throws Exception {
        row("addaccount");
        Device.fire();
        assertTrue(screen.isAccountsScreenNamed("addaccount_ea"));
        Device.fire(); // the provider: MSN → Yahoo
        type("addaccount_ea", "username", "erinyahoo");
        type("addaccount_ea", "password", "ypass");
        Device.softLeft(); // Sign in
        assertTrue(screen.isAccountsScreenNamed("settings_accounts_main"));
        // Signing in completes asynchronously, so the step polls the session state instead of
        // asserting at once.
        Device.until(() -> state("erinyahoo") == Account.ONLINE, () -> "not signed in");
        row("erinyahoo");
    }

    @Test
    public void b_signsInAndOutFromOptionsAndEditPanel() throws Exception {
        row("erin@example.com");
        Device.fire(); // an online account: the presence panel
        assertTrue(screen.isAccountsScreenNamed("edit_presence"));
        Device.focus(screen.findPanel("edit_presence").find("signbutton_pres"));
        Device.fire(); // Sign out
        assertEquals(Account.OFFLINE, state("erin@example.com"));
        // Before any logout request, last returns an empty map, so the poll keeps waiting instead
        // of failing on null.
        Device.until(() -> "MSN".equals(last("logout").get("e_network")), () -> "no sign-out sent");
        row("erin@example.com");
        Device.menu("Connect [erin@example.com]");
        Device.until(() -> state("erin@example.com") == Account.ONLINE, () -> "not signed in");
        row("erin@example.com");
        Device.menu("Sign out [erin@example.com]");
        assertEquals(Account.OFFLINE, state("erin@example.com"));
        row("erin@example.com");
        Device.fire(); // an offline account: the network panel
        assertTrue(screen.isAccountsScreenNamed("edit_network"));
        Device.focus(screen.findPanel("edit_network").find("signbutton_net"));
        Device.fire(); // Sign in
        Device.until(() -> state("erin@example.com") == Account.ONLINE, () -> "not signed in");
        // The Connect menu entry and the network panel's Sign in button each send one
        // ea_login_network request.
        assertEquals(2, GatewayServer.requests("ea_login_network").size());
    }

    @Test
    public void c_editsIdPasswordAndAutoSignIn() throws Exception {
        // Signing out first makes fire open the network panel rather than the presence panel, as
        // b_ showed.
        row("erin@example.com");
        Device.menu("Sign out [erin@example.com]");
        row("erin@example.com");
        Device.fire();
        type("edit_network", "username", "erin2@example.com");
        type("edit_network", "password", "newpass");
        Device.focus(screen.findPanel("edit_network").find("autosignin"));
        Device.fire(); // off
        Device.softLeft(); // OK
        assertTrue(screen.isAccountsScreenNamed("settings_accounts_main"));
        Device.until(() -> !GatewayServer.requests("ea_update_login").isEmpty(), () -> "nothing sent");
        Map<String, String> update = last("ea_update_login");
        // The update names the account by its old id in e_user and the new one in e_newuser; auto
        // sign-in turned off goes out as the string "false".
        assertEquals("erin@example.com", update.get("e_user"));
        assertEquals("erin2@example.com", update.get("e_newuser"));
        assertEquals("newpass", update.get("e_password"));
        assertEquals("false", update.get("e_signin"));
        row("erin2@example.com");
    }

    @Test
    public void d_switchingTheNetworkReplacesTheAccount() throws Exception {
        row("erinyahoo");
        Device.menu("Sign out [erinyahoo]");
        row("erinyahoo");
        Device.fire();
        Device.focus(screen.findPanel("edit_network").find("provider"));
        Device.fire(); // Yahoo → AIM
        type("edit_network", "username", "erinaim");
        type("edit_network", "password", "apass");
        Device.softLeft(); // OK
        Device.until(() -> state("erinaim") == Account.ONLINE, () -> "not signed in");
        // -1 means no session has that id: changing the provider removed the Yahoo account and
        // added an AIM one rather than editing it in place.
        assertEquals(-1, state("erinyahoo"));
        assertEquals("YAHOO", last("ea_remove_login").get("e_service"));
        assertEquals("AIM", last("ea_add_login").get("e_service"));
        row("erinaim");
    }

    @Test
    public void e_deletesAnAccountAfterConfirming() throws Exception {
        row("erinaim");
        Device.menu("Delete");
        Device.waitDialog("remove_account");
        Device.softLeft(); // Yes
        // The session is gone right after Yes, while the removal request arrives later, hence the
        // poll that follows.
        assertEquals(-1, state("erinaim"));
        Device.until(() -> "erinaim".equals(last("ea_remove_login").get("e_user")), () -> "not removed");
        assertFalse(rowTexts().contains("erinaim"));
    }

    @Test
    public void f_unsupportedNetworkOpensTheNotSupportedPanel() throws Exception {
        row("erin.s");
        Device.fire();
        assertTrue(screen.isAccountsScreenNamed("nw_not_sup"));
        assertTrue(((TextArea) screen.findPanel("nw_not_sup").find("scroll")).getText().contains("SKYPE is not supported")); // as the server names it
        Device.softRight(); // OK
        assertTrue(screen.isAccountsScreenNamed("settings_accounts_main"));
    }

    @Test
    public void g_withEveryAccountDisabledTheDialogShows() throws Exception {
        row("erin.s");
        Device.menu("Delete");
        Device.waitDialog("remove_account");
        Device.softLeft();
        assertEquals(Account.OFFLINE, state("erin2@example.com")); // and its auto sign-in is off since c_
        // Leaving the settings with no account able to sign in raises all_accounts_disabled, and
        // the app stays on screen 2, the settings.
        Device.softRight(); // OK: leave the settings
        Device.waitDialog("all_accounts_disabled");
        assertEquals(2, screen.getCurrentScreenIndex());
    }

    /** Focuses the account row whose text ends with this id (or the add row), pressing DOWN as a user. */
    private static void row(String id) throws Exception {
        // Waits for the row to exist, then presses DOWN at most 20 times; the assertion message
        // lists every row text when the id is never reached.
        Device.until(() -> rowTexts().contains(id), () -> rowTexts());
        // Matching by suffix lets a row carry more text before the id.
        for (int i = 0; i < 20 && !String.valueOf(text(screen.getFocused())).endsWith(id); i++) {
            Device.press(Canvas.DOWN);
        }
        assertTrue(rowTexts(), String.valueOf(text(screen.getFocused())).endsWith(id));
    }

    private static void type(String panel, String id, String text) throws Exception {
        Device.type(screen.findPanel(panel).find(id), text);
    }

    private static String rowTexts() {
        StringBuilder b = new StringBuilder();
        for (Object c : screen.findPanel("settings_accounts_main").getChildren()) {
            b.append(text(c)).append('\n');
        }
        return b.toString();
    }

    private static String text(Object c) {
        // The add row is reported as "addaccount", found by its toString, so row can look it up
        // like an account id; any child that is not a TextItem yields null.
        return c instanceof TextItem ? (((TextItem) c).toString().equals("addaccount") ? "addaccount" : ((TextItem) c).getText()) : null;
    }

    /**
     * Returns the state of the session whose user id equals id, or -1 when no session has it.
     */
    private static int state(String id) {
        for (Object a : AppState.get().getSessions()) {
            if (((Account) a).getUserId().equals(id)) {
                return ((Account) a).getState();
            }
        }
        return -1;
    }

    /**
     * Returns the parameters of the most recent request for action, or an empty map when none was
     * recorded, so callers need no null check.
     */
    private static Map<String, String> last(String action) {
        java.util.List<Map<String, String>> all = GatewayServer.requests(action);
        return all.isEmpty() ? java.util.Collections.<String, String>emptyMap() : all.get(all.size() - 1);
    }
}
