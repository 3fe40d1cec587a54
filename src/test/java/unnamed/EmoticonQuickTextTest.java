package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/**
 * Emoticons and quick texts: inserted on the compose screen and, with direct text input, in the
 * chat tab; a received emoticon code shows as the emoticon; a quick text edited in the settings
 * is kept in the settings record.
 */
public class EmoticonQuickTextTest {
    @Test
    public void insertsEmoticonsAndQuickTexts() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "GTALK/alice@example.com");
        GatewayServer.addContact("GTALK/alice@example.com", "bob@example.com", "");
        Peer bob = new Peer("bob11", "GTALK/bob@example.com").signIn("bob11");
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);
        Device.until(() -> Device.screenText().contains("bob@example.com"), Device::screenText);
        ContactsTree tree = screen.getContactsTree();
        while (!(tree.getSelected() instanceof Buddy)) {
            Device.press(Canvas.DOWN);
        }
        Device.fire(); // compose screen
        Device.enter("fine ");
        Device.command("Insert emoticon");
        Device.waitScreen(0);
        assertEquals("Insert", Device.key(1));
        Device.fire(); // Insert the first one, :)
        Device.waitScreen(1);
        assertEquals("fine :)", Device.textBox().getString());
        Device.command("Insert quick text");
        Device.waitScreen(0);
        Device.fire(); // Insert the first one
        Device.waitScreen(1);
        assertEquals("fine :)Hi!", Device.textBox().getString());
        Device.command("Send");
        assertTrue(bob.waitLine("^5:").endsWith("text=fine :)Hi!;"));
        bob.send("send_message", "alice@example.com", "e_message", "great :)");
        Device.until(() -> Device.screenText().contains("great \n[arc]"), Device::screenText); // the face, not the code
        assertTrue(Device.screenText().contains("fine \n[arc]"));

        Device.press(Canvas.LEFT); // the contacts tab
        ContactListTest.settings("directTextInput");
        while (!(tree.getSelected() instanceof Buddy)) {
            Device.press(Canvas.DOWN);
        }
        Device.fire(); // the chat tab
        for (char c : "ok ".toCharArray()) {
            Device.pressKey(c);
        }
        Device.menu("Insert emoticon");
        Device.fire(); // into the chat's own input line
        assertTrue(Device.screenText(), Device.screenText().contains("ok :)\n"));
        assertEquals("Send", Device.key(1));
        Device.fire();
        assertTrue(bob.waitLine("text=ok").endsWith("text=ok :);"));

        Device.press(Canvas.LEFT);
        Device.softRight(); // Settings
        Device.waitScreen(2);
        Device.focus(screen.findPanel("settings_general_main").find("edit_quicktexts"));
        Device.fire();
        assertTrue(Device.screenText().contains("Quick text 1: Hi!\n"));
        Device.fire(); // Edit
        Device.enter("See you at 8");
        Device.command("OK");
        String record = new String(FileUtils.readFile("settings14"), "UTF-8");
        assertTrue(record, record.contains("See you at 8"));
        new AppSettings(AppState.get(), screen.getScreenSlots()).loadSettings(); // as at the next start
        assertEquals("See you at 8", ((TextItem) screen.findContactItem("quicktexts").find("qt1")).getText());
    }
}
