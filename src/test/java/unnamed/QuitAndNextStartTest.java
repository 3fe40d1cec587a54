package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/**
 * Silent sign-in with "remember me", quitting, and the next start. Ticking "sign in invisible"
 * shows its warning first (modal: its right key is Back, not Sign in). Quitting signs out at the
 * server and ends the MIDlet: MicroEmulator (started without --quit) does not exit the JVM on
 * notifyDestroyed but shows its launcher, so the test sees the MIDlet replaced by the launcher.
 * The next start is the launcher's Start (Common.initMIDlet, a new AppMIDlet) with the record
 * stores of this JVM; as on a phone, where a new start loads the classes afresh, the MIDlet's
 * static first-run flag is set back first.
 */
public class QuitAndNextStartTest {
    @Test
    public void silentRememberedSignInIsUsedAtTheNextStart() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("erin11", "secret", "MSN/erin@example.com");
        Device.focus(screen.getScreen(24).getComponent().find("login_btn"));
        Device.fire();
        Device.waitScreen(10);
        Device.type("username", "erin11");
        Device.type("password", "secret");
        Device.focus(screen.getScreen(10).getComponent().find("silentlogin"));
        Device.fire();
        Device.waitDialog("silent_warning");
        Device.softLeft(); // OK
        Device.softRight(); // Sign in
        Device.waitScreen(0);
        assertEquals("HDN", GatewayServer.requests("ea_login").get(0).get("e_status"));

        Device.until(() -> !screen.getDisplay().isShowing(), () -> "dialog " + screen.getDisplay().getDialogId());
        assertEquals("Quit", Device.key(0));
        Device.softLeft();
        Device.waitDialog("exit");
        assertEquals("Yes Visit Cancel", Device.key(0) + " " + Device.key(1) + " " + Device.key(2));
        Device.softLeft(); // Yes
        Device.until(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof AppMIDlet), () -> "the MIDlet runs on");
        assertEquals(1, GatewayServer.requests("logout").size());
        assertTrue(AppState.get().isClosing());

        AppState old = AppState.get();
        java.lang.reflect.Field firstRun = AppMIDlet.class.getDeclaredField("firstRun");
        firstRun.setAccessible(true);
        firstRun.setBoolean(null, true);
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Device.until(() -> AppState.getInstance() != old && AppState.get().getMainScreen() != null
                && AppState.get().getMainScreen().getCurrentScreenIndex() == 10, () -> "not on the sign-in screen");
        MainScreen next = AppState.get().getMainScreen();
        Component form = next.getScreen(10).getComponent();
        assertEquals("erin11", ((TextField) form.find("username")).getText());
        assertEquals("secret", ((TextField) form.find("password")).getText());
        assertTrue(((CheckBox) form.find("silentlogin")).isChecked() && ((CheckBox) form.find("remember")).isChecked());
        Device.softRight(); // Sign in
        Device.waitScreen(0);
        assertEquals("HDN", GatewayServer.requests("ea_login").get(1).get("e_status"));
    }
}
