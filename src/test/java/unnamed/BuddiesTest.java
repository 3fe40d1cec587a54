/*
 * Runs one long scenario with alice signed in on the device and other users played by Peer
 * instances. bob sets a picture and an away status before alice signs in, so her view of his
 * profile must show them. Later parts block and unblock bob, add dave through an accepted
 * authorization request, refuse erin's request and delete dave. Checks read both the screen text,
 * through ContactListTest.await, and the requests GatewayServer recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gateway.GatewayServer;

/**
 * Buddies with a second user: a profile with the picture the buddy set (the default without
 * one), block and unblock, adding a buddy (an invalid id refused, the authorization request
 * accepted), answering authorization requests, and deleting a buddy after confirming.
 */
public class BuddiesTest {
    @Test
    public void managesBuddies() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com");
        GatewayServer.addContact("MSN/alice@example.com", "bob@example.com", "Friends");
        GatewayServer.addContact("MSN/alice@example.com", "carol@example.com", "Friends");
        Peer bob = new Peer("bob11", "MSN/bob@example.com").signIn("bob11");
        // A 60 by 60 solid red PNG gives a picture whose center pixel is easy to test: pixel
        // returns 0xff0000 for it.
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(60, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 60, 60);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(red, "png", png);
        bob.send("set_picture", "", "e_data", java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
        bob.send("status", "", "e_status", "AWY", "e_message", "at lunch");
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);
        ContactListTest.await("- Friends (1/2)", "bob@example.com");

        select(screen, "bob@example.com");
        Device.menu("View profile");
        ContactListTest.await("bob@example.com", "bob@example.com", "Away", "Personal message", "at lunch");
        AvatarHolder picture = (AvatarHolder) screen.getPanel("profile").find("picture");
        // The picture loads asynchronously, so the test polls its center pixel; the failure
        // message shows the last color in hex.
        Device.until(() -> pixel(picture) == 0xff0000, () -> "picture " + Integer.toHexString(pixel(picture)));
        Device.softRight(); // Back
        select(screen, "carol@example.com");
        Device.menu("View profile"); // carol set no picture: the default one
        ContactListTest.await("carol@example.com", "carol@example.com", "Offline");
        // The same picture holder serves carol's profile, so the red must no longer be in it.
        assertNotEquals(0xff0000, pixel(picture));
        Device.softRight();

        select(screen, "bob@example.com");
        Device.menu("Block");
        Device.until(() -> GatewayServer.requests("block_contact").size() == 1, () -> "not blocked");
        bob.send("send_message", "alice@example.com", "e_message", "psst"); // dropped
        Device.menu("Unblock"); // the entry follows the state
        Device.until(() -> GatewayServer.requests("unblock_contact").size() == 1, () -> "not unblocked");
        bob.send("send_message", "alice@example.com", "e_message", "hello again");
        // The chat must hold only the message sent after unblocking; the one sent while blocked is
        // checked to be absent.
        ContactListTest.await("- Recent chats (1)");
        Device.press(Canvas.RIGHT);
        ContactListTest.await("hello again");
        assertFalse(Device.screenText().contains("psst"));
        Device.press(Canvas.LEFT);

        Peer dave = new Peer("dave11", "MSN/dave@example.com").signIn("dave11");
        Device.menu("Add contact");
        Component id = screen.getPanel("add_buddy").find("username");
        Device.type(id, "not an id");
        Device.softLeft(); // Add
        Device.waitDialog("invalidbuddy");
        Device.softRight();
        Device.type(id, "dave@example.com");
        Device.softLeft();
        // dave's peer waits for the authorization request naming alice and dave, so it never
        // accepts before the request exists.
        dave.waitLine("^9:.*:alice@example.com:dave@example.com:");
        dave.send("accept_contact", "alice@example.com", "e_add", "true");
        ContactListTest.await("- Friends (2/3)", "dave@example.com");

        Peer erin = new Peer("erin11", "MSN/erin@example.com").signIn("erin11");
        erin.send("add_contact", "alice@example.com");
        Device.waitDialog("new");
        Device.softRight(); // No
        // dave's acceptance was the first accept_contact; refusing erin sends the second, with
        // e_add false.
        Device.until(() -> GatewayServer.requests("accept_contact").size() == 2, () -> "no answer");
        assertEquals("false", GatewayServer.requests("accept_contact").get(1).get("e_add"));

        select(screen, "dave@example.com");
        Device.menu("Delete");
        Device.waitDialog("delete");
        Device.softLeft(); // Yes
        ContactListTest.await("- Friends (1/2)", "bob@example.com", "carol@example.com");
        assertFalse(Device.screenText().contains("dave@example.com"));
    }

    /**
     * Reads the pixel at the image center and masks off alpha; with no image yet rgb stays 0, so
     * black is returned.
     */
    static int pixel(PictureItem picture) {
        int[] rgb = new int[1];
        if (picture.image != null) {
            picture.image.getRGB(rgb, 0, 1, picture.image.getWidth() / 2, picture.image.getHeight() / 2, 1, 1);
        }
        return rgb[0] & 0xffffff;
    }

    /** Moves the contact list's selection to the buddy with this id. */
    static void select(MainScreen screen, String id) {
        ContactsTree tree = screen.getContactsTree();
        // Stops as soon as a Buddy with this id is selected; after 20 DOWN presses it switches to
        // UP, and after 40 in all it returns without asserting.
        for (int i = 0; i < 40 && !(tree.getSelected() instanceof Buddy && id.equals(((Buddy) tree.getSelected()).getId())); i++) {
            Device.press(i < 20 ? Canvas.DOWN : Canvas.UP);
        }
    }
}
