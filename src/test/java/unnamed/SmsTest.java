package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gateway.GatewayServer;

/**
 * SMS a friend and a text message to an offline buddy: the form refuses empty fields, the SMS
 * stand-in records number and text, the success notice follows.
 */
public class SmsTest {
    @Test
    public void inviteByTextAndTextMessageToOfflineBuddy() throws Exception {
        java.io.File outbox = org.microemu.cldc.sms.Connection.getOutboxFile();
        long before = outbox.length();
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com");
        GatewayServer.addContact("MSN/alice@example.com", "bob@example.com", "Friends");
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);
        Device.until(() -> Device.screenText().contains("bob@example.com"), Device::screenText);
        while (!"bob@example.com".equals(String.valueOf(screen.getContactsTree().getSelected()))) {
            Device.press(Canvas.DOWN);
        }

        Device.menu("Invite a friend by SMS");
        assertTrue(screen.isContactsScreenNamed("send_sms"));
        Device.softLeft(); // Send, without a number
        Device.waitDialog("smsfailed");
        Device.softRight(); // OK
        Device.type("phonenumber", "+31612345678");
        Device.softLeft(); // Send
        Device.waitDialog("smsok");
        Device.softRight();

        Device.fire(); // Chat: offline message or text message
        Device.press(Canvas.DOWN);
        Device.fire(); // Send text message (SMS)
        assertTrue(screen.isContactsScreenNamed("send_sms"));
        Device.type("phonenumber", "+31687654321");
        Device.type("textmessage", "");
        Device.softLeft(); // Send, without a text
        Device.waitDialog("smsfailed");
        Device.softRight();
        Device.type("textmessage", "See you at eight");
        Device.softLeft();
        Device.waitDialog("smsok");

        String sent = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8).substring((int) before);
        String[] lines = sent.split("\n");
        assertEquals(sent, 2, lines.length);
        assertTrue(sent, lines[0].startsWith("sms://+31612345678\tChat with me on your phone"));
        assertEquals("sms://+31687654321\tSee you at eight", lines[1]);
    }
}
