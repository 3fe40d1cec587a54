package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/**
 * Sign up: bad entries are refused on the form, a taken name by the server; a free name is created
 * and signed in, and a later Connect signs it in.
 */
public class SignUpTest {
    @Test
    public void signUpRefusesBadEntriesThenCreatesTheAccount() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("takenname", "secret");
        Device.focus(screen.getScreen(24).getComponent().find("create_ea_btn"));
        Device.fire();
        Device.waitScreen(9);
        Component form = screen.getScreen(9).getComponent();
        Device.type("username", "takenname");
        Device.type("password", "secret1");
        Device.type("password2", "secret2");
        Device.type("email", "new@example.com");
        Device.type("birthdate", "01021990");
        Device.type("age", "30");
        send(screen, form);
        assertEquals(form.find("password2"), screen.getFocused());
        Device.type("password2", "secret1");
        Device.type("email", "new-at-example.com");
        send(screen, form);
        assertEquals(form.find("email"), screen.getFocused());
        Device.type("email", "new@example.com");
        send(screen, form);
        Device.waitDialog("error"); // the server's refusal, back on the form
        assertEquals(9, screen.getCurrentScreenIndex());
        Device.softRight();
        assertEquals(1, GatewayServer.requests("ea_create").size());
        Device.menu("Handler Menu"); // the log: each request sent, each answer with its error
        Device.waitScreen(4);
        String log = ((TextArea) screen.getScreen(4).getComponent().find("logtext")).getText();
        int sent = log.indexOf("-> ea_create\n");
        assertTrue(log, sent >= 0 && sent < log.indexOf("<- ea_create KO: The user name takenname is already taken.\n"));
        Device.softRight(); // Back
        Device.waitScreen(9);
        Device.type("username", "freename");
        send(screen, form);
        Device.waitScreen(18);
        assertTrue(GatewayServer.requests("ea_create").get(1).get("e_user").equals("freename"));

        GatewayServer.stop(); // Connect after losing the server signs the new account in
        Device.waitDialog("reconnecting");
        Device.softRight();
        GatewayServer.start(Integer.parseInt(System.getProperty("messenger.server").split(":")[1]));
        Device.softLeft();
        Device.until(() -> GatewayServer.requests("ea_login").size() == 2, () -> "no sign-in"); // after the sign-up's, the one of Connect
        assertEquals(2, GatewayServer.requests("ea_create").size());
    }

    private static void send(MainScreen screen, Component form) throws Exception {
        Device.focus(form.find("gobtn"));
        Device.fire();
        Thread.sleep(300);
    }
}
