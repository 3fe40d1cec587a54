package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gateway.GatewayServer;

/**
 * One-to-one chat with a second user: offline messages at sign-in, sending through the compose
 * screen (a blank one is not sent), typing both ways, a reply with the unread mark and notification,
 * a nudge, and closing the chat.
 */
public class ChatTest {
    @Test
    public void chatsWithASecondUser() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com");
        GatewayServer.addContact("MSN/alice@example.com", "bob@example.com", "Friends");
        Peer bob = new Peer("bob11", "MSN/bob@example.com").signIn("bob11");
        bob.send("send_message", "alice@example.com", "e_message", "are you there?"); // alice is offline
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);
        Device.until(() -> Device.screenText().contains("bob@example.com"), Device::screenText);
        ContactsTree tree = screen.getContactsTree();
        while (!"bob@example.com".equals(String.valueOf(tree.getSelected()))) {
            Device.press(Canvas.DOWN);
        }
        Device.fire(); // the chat the offline message opened
        Device.until(() -> Device.screenText().contains("are you there?"), Device::screenText);
        assertTrue(Device.screenText(), Device.screenText().contains("Received while you were"));

        Device.fire(); // Chat: the compose screen; bob sees alice typing
        Device.waitScreen(1);
        bob.waitLine("^7:.*mode=on");
        Device.enter("   ");
        Device.command("Send");
        Device.waitScreen(0);
        Device.fire();
        Device.enter("hello bob");
        Device.command("Send");
        assertTrue(bob.waitLine("^5:").endsWith("text=hello bob;"));
        assertEquals(1, GatewayServer.requests("send_message").stream().filter(r -> (r.get("sid") != null || r.get("Cookie") != null) && !r.get("e_user").equals("alice@example.com")).count());
        Device.until(() -> Device.screenText().contains("hello bob"), Device::screenText);

        bob.send("typing", "alice@example.com", "e_mode", "on");
        Device.until(() -> Device.screenText().contains("bob@example.com ..."), Device::screenText);
        ChatItem chat = screen.getScreenList().getSelected();
        Device.press(Canvas.LEFT); // back to the contacts tab
        bob.send("send_message", "alice@example.com", "e_message", "hi alice");
        Device.until(chat::isUnread, () -> "no unread mark");
        assertTrue(((ChatView) chat).hasPendingNotification()); // the tone (and vibration when on) was given
        Device.press(Canvas.RIGHT);
        Device.until(() -> Device.screenText().contains("hi alice"), Device::screenText);
        assertFalse(chat.isUnread());

        Device.menu("Send nudge");
        bob.waitLine("^8:");
        Device.until(() -> Device.screenText().contains("You sent a nudge"), Device::screenText);
        Device.softRight(); // Close chat
        bob.waitLine("^7:.*mode=off");
        assertEquals(1, GatewayServer.requests("leave").size());
        assertEquals(1, screen.getScreenList().getItems().size());
        // the contacts tab shown next has its own keys (bob's recent-chat row went with the chat: a group is focused)
        assertEquals("Options|Collapse|Settings", Device.key(0) + "|" + Device.key(1) + "|" + Device.key(2));
    }
}
