package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.ralnerex.messenger.EmoticonSet;
import com.ralnerex.messenger.NetworkType;
import gateway.GatewayServer;

/**
 * The emoticon panel of a network with its own emoticons asks for its pack: the size is shown,
 * the pack is fetched, stored and used; a pack the server lacks shows the code's notice.
 */
public class EmoticonPackTest {
    @Test
    public void packIsDownloadedWhenThePanelAsksAndAMissingOneIsNotAvailable() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addEmoticonPack("msn", ":) :( ;) :D :P :O :S :@ :'( (L) (Y) (N)");
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com", "Yahoo/alice_y");
        GatewayServer.addContact("MSN/alice@example.com", "bob@example.com", "Friends");
        GatewayServer.addContact("Yahoo/alice_y", "carol_y", "Friends");
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);

        emoticonsFor(screen, "bob@example.com");
        assertEquals("Download", Device.key(1));
        Device.fire();
        Device.waitScreen(17); // the size and the free space
        assertTrue(Device.screenText(), Device.screenText().contains("Space required: 0 kB"));
        Device.fire(); // Yes
        Device.waitDialog("emosuccess");
        Device.softRight();
        assertTrue(screen.isContactsScreenNamed("emoselect"));
        assertEquals("Insert", Device.key(1));
        assertEquals("(L)", EmoticonSet.forNetwork(NetworkType.MSN).encode("<3"));
        Device.softRight(); // Cancel
        Device.waitScreen(1);
        Device.command("Cancel");

        emoticonsFor(screen, "carol_y");
        Device.fire(); // Download
        Device.waitDialog("emopackna");
        assertTrue(screen.isContactsScreenNamed("emoselect"));
    }

    /** Opens the compose screen for the (offline) contact and its emoticon panel. */
    private static void emoticonsFor(MainScreen screen, String contact) throws Exception {
        Device.waitScreen(0);
        Device.until(() -> Device.screenText().contains(contact), Device::screenText);
        while (!contact.equals(String.valueOf(screen.getContactsTree().getSelected()))) {
            Device.press(Canvas.DOWN);
        }
        Device.fire(); // Chat
        Device.fire(); // Send offline message
        Device.waitScreen(1);
        Device.command("Insert emoticon");
        Device.until(() -> screen.isContactsScreenNamed("emoselect"), () -> "no emoticons");
    }
}
