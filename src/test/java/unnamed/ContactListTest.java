package unnamed;

import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gateway.GatewayServer;

/**
 * The contact list: the groups and buddies the stub holds, presence and names it pushes, a group
 * closed and opened, the recent chats, and sort, show-by, hide offline and recent chats set in
 * the settings.
 */
public class ContactListTest {
    @Test
    public void showsContactsAsTheStubAndTheSettingsSay() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com");
        GatewayServer.addContact("MSN/alice@example.com", "bob@example.com", "Friends");
        GatewayServer.addContact("MSN/alice@example.com", "adam@example.com", "Friends");
        GatewayServer.addContact("MSN/alice@example.com", "carol@example.com", "Work");
        Peer bob = new Peer("bob11", "MSN/bob@example.com").signIn("bob11");
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);
        await("- Recent chats (0)", "- Friends (1/2)", "bob@example.com", "adam@example.com", "- Work (0/1)", "carol@example.com");

        bob.send("screen", "", "e_screen", "Bobby");
        bob.send("status", "", "e_status", "AWY", "e_message", "at lunch");
        bob.send("send_message", "alice@example.com", "e_message", "hi");
        await("- Recent chats (1)", "Bobby", "- Friends (1/2)", "Bobby", "adam@example.com");
        ContactsTree tree = screen.getContactsTree();
        while (!(tree.getSelected() instanceof GroupNode)) {
            Device.press(Canvas.DOWN);
        }
        Device.press(Canvas.DOWN); // bob in Friends shows his status line
        await("- Friends (1/2)", "Bobby", "Away: at lunch", "adam@example.com");

        Device.press(Canvas.UP); // the Friends group: closed and opened again
        Device.press(Canvas.LEFT);
        await("+ Friends (1/2)", "- Work (0/1)");
        assertFalse(Device.screenText().contains("adam@example.com"));
        Device.fire();
        await("- Friends (1/2)", "Bobby", "adam@example.com", "- Work (0/1)");

        settings("sortby", "showby"); // by name, with ids
        await("- Friends (1/2)", "adam@example.com", "bob@example.com", "- Work (0/1)");
        assertFalse(Device.screenText().contains("Bobby"));
        settings("hideoffline", "showrecentchats");
        await("- Friends (1/2)", "bob@example.com", "- Work (0/1)");
        assertFalse(Device.screenText().contains("adam@example.com"));
        assertFalse(Device.screenText().contains("Recent chats"));
        bob.signOut();
        await("- Friends (0/2)", "- Work (0/1)");
        assertFalse(Device.screenText().contains("bob@example.com"));
    }

    /** Waits until the screen shows these lines in this order. */
    static void await(String... lines) throws InterruptedException {
        Device.until(() -> {
            String text = Device.screenText();
            int at = 0;
            for (String line : lines) {
                at = text.indexOf(line + "\n", at);
                if (at < 0) {
                    return false;
                }
            }
            return true;
        }, Device::screenText);
    }

    /** Changes these items of the general settings (FIRE on each) and confirms. */
    static void settings(String... ids) throws Exception {
        MainScreen screen = com.ralnerex.messenger.AppState.get().getMainScreen();
        Device.softRight(); // Settings
        Device.waitScreen(2);
        for (String id : ids) {
            Device.focus(screen.findPanel("settings_general_main").find(id));
            Device.fire();
        }
        Device.softRight(); // OK
        Device.waitScreen(0);
    }
}
