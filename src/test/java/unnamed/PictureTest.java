/*
 * Drives picture sending on one emulated phone signed in against the stub server, with a Peer as
 * the buddy. signIn builds a temporary home whose MicroEmulator file system holds c/photos, with
 * beach.png, big.jpg and an empty trip folder, and opens a chat with bob. The tests run in name
 * order and share that screen, bob and the folder. The gateway's request log and bob's received
 * lines build up across them, so the later counts include the earlier uploads. browse and pick
 * move through the file browser. fetch downloads the picture behind a URL in one of bob's lines,
 * so bytes can be compared end to end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/**
 * Pictures (in name order, on one app): sending one from the camera and receiving one, sending one
 * picked in the file browser, and setting the own picture that a buddy then gets. The device has a
 * camera and a file system whose folder c/photos the test fills.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PictureTest {
    private static MainScreen screen;
    private static Peer bob;
    private static Path photos;

    @BeforeClass
    public static void signIn() throws Exception {
        Path home = Files.createTempDirectory("pictures");
        System.setProperty("user.home", home.toString()); // MicroEmulator's file system: ~/.microemulator/filesystem
        // createDirectories makes c/photos/trip, and getParent keeps c/photos as the photos
        // folder, so trip exists as a subfolder for test b.
        photos = Files.createDirectories(home.resolve(".microemulator/filesystem/c/photos/trip")).getParent();
        javax.imageio.ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photos.resolve("beach.png").toFile());
        // Only the first two bytes are set, so the file starts like a JPEG; the other 299998 stay
        // zero. Its size alone makes sending it fail.
        byte[] big = new byte[300000]; // a JPEG too large to send as it is, and no scaler on the device
        big[0] = (byte) 0xFF;
        big[1] = (byte) 0xD8;
        Files.write(photos.resolve("big.jpg"), big);
        // These properties must be set before the app starts so that the emulated device reports a
        // camera with PNG snapshots and a photos folder.
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=png");
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com");
        GatewayServer.addContact("MSN/alice@example.com", "bob@example.com", "");
        bob = new Peer("bob11", "MSN/bob@example.com");
        GatewayServer.addContact("MSN/bob@example.com", "alice@example.com", "");
        bob.signIn("bob11");
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);
        Device.until(() -> Device.screenText().contains("bob@example.com"), Device::screenText);
        // The buddy node's text is its address, so DOWN moves the selection until bob is selected.
        while (!"bob@example.com".equals(String.valueOf(screen.getContactsTree().getSelected()))) {
            Device.press(Canvas.DOWN);
        }
        Device.fire(); // the compose screen of a new chat
        Device.enter("show me");
        Device.command("Send");
        Device.until(() -> Device.screenText().contains("show me"), Device::screenText);
    }

    @Test
    public void a_cameraPictureGoesToTheBuddyAndOneComesBack() throws Exception {
        CameraView camera = (CameraView) screen.getScreen(20).getContent();
        Device.menu("Send image");
        Device.waitDialog("selectpicsrc");
        Device.softLeft(); // Snap: the viewfinder
        Device.waitScreen(20);
        Device.fire(); // Snap
        Device.waitDialog("tp_ok");
        assertTrue(screen.getDisplay().getDialog().getText(), screen.getDisplay().getDialog().getText()
                .endsWith("Send this image? (" + camera.getImageSize() / 1024 + "kB)"));
        Device.fire(); // Retake
        Device.waitScreen(20);
        Device.fire();
        Device.waitDialog("tp_ok");
        Device.softRight(); // Cancel
        Device.until(() -> camera.getImageData() == null && screen.getDisplay().getDialogId().equals(""), () -> "not cancelled");
        assertEquals(0, GatewayServer.requests("send_file").size());

        Device.menu("Send image");
        Device.waitDialog("selectpicsrc");
        Device.softLeft();
        Device.waitScreen(20);
        Device.fire();
        Device.waitDialog("tp_ok");
        byte[] shot = camera.getImageData();
        Device.softLeft(); // Send: the upload dialog until it is sent
        bob.waitLine("^5:.*text=alice@example.com is sending you an image;");
        // The picture bob downloads from the URL in his type-15 line must be byte for byte the
        // snapshot taken before Send.
        assertArrayEquals(shot, fetch(bob.waitLine("^15:.*url=")));
        Device.until(() -> lastMessage() instanceof ImageMessage && ((ImageMessage) lastMessage()).isDownloaded()
                && screen.getDisplay().getDialogId().equals(""), Device::screenText);

        // e_length is the length of the Base64 text, not of the raw bytes: 3 bytes give 4
        // characters.
        bob.send("send_file", "alice@example.com", "e_data", Base64.getEncoder().encodeToString(shot), "e_length",
                String.valueOf(Base64.getEncoder().encodeToString(shot).length()));
        // A picture that is received but not yet downloaded must be focused before the right soft
        // key offers Download.
        Device.until(() -> lastMessage() instanceof ImageMessage && !((ImageMessage) lastMessage()).isDownloaded(), Device::screenText);
        while (screen.getFocused() != lastMessage()) {
            Device.press(Canvas.DOWN);
        }
        assertEquals("Download", Device.key(1));
        Device.fire();
        Device.until(((ImageMessage) lastMessage())::isDownloaded, Device::screenText);
    }

    @Test
    public void b_filePictureIsPickedInTheBrowser() throws Exception {
        // waitLine scans bob's lines from the first each time, so old type-15 lines from test a
        // would match unless they are cleared.
        bob.lines.clear();
        browse();
        assertTrue(Device.screenText(), Device.screenText().contains("big.jpg"));
        pick("trip/"); // Open
        Device.until(() -> Device.screenText().contains("c/photos/trip/"), Device::screenText);
        Device.softRight(); // Cancel
        // Reopening the browser starts in the folder it was left in, c/photos/trip. Refresh must
        // then show sea.png, which was copied in after the listing.
        browse(); // the last folder again
        Device.until(() -> Device.screenText().contains("c/photos/trip/"), Device::screenText);
        Files.copy(photos.resolve("beach.png"), photos.resolve("trip/sea.png"));
        Device.softLeft(); // Refresh
        Device.until(() -> Device.screenText().contains("sea.png"), Device::screenText);
        // The entry with an empty name is the one that leads up, back to c/photos.
        pick(""); // the up entry
        pick("big.jpg");
        Device.waitDialog("fileimagefail");
        Device.softRight();
        browse();
        pick("beach.png");
        Device.waitDialog("fileimageok");
        Device.softLeft(); // Yes
        assertArrayEquals(Files.readAllBytes(photos.resolve("beach.png")), fetch(bob.waitLine("^15:.*url=.*png")));
        // Three uploads: the camera shot from test a, bob's picture and beach.png.
        assertEquals(3, GatewayServer.requests("send_file").size()); // with bob's
        // The browser's start folder is saved as the folder the sent picture came from.
        assertEquals("file:///c/photos/", AppState.get().getSettings().getDefaultFileExplorerPath());
    }

    @Test
    public void c_ownPictureFromCameraOrFileReachesABuddy() throws Exception {
        Device.press(Canvas.LEFT); // the contacts tab
        Device.softRight(); // Settings
        Device.waitScreen(2);
        while (!(screen.getFocused() instanceof CheckBox)) {
            Device.press(Canvas.DOWN);
        }
        Device.press(Canvas.RIGHT);
        Device.focus(screen.findPanel("settings_ea_main").find("picture"));
        Device.fire();
        Device.waitDialog("selectpicsrc");
        Device.softLeft(); // the camera
        // On this path the viewfinder is screen 15, not the chat's screen 20.
        Device.waitScreen(15);
        Device.fire(); // Snap
        Device.waitDialog("imageok");
        byte[] shot = ((CameraView) screen.getScreen(15).getContent()).getImageData();
        Device.softLeft(); // Yes
        Device.until(() -> GatewayServer.requests("set_picture").size() == 1, () -> "no picture set");
        bob.send("request_picture", "alice@example.com");
        assertArrayEquals(shot, fetch(bob.waitLine("^14:.*url=")));

        Device.focus(screen.findPanel("settings_ea_main").find("picture"));
        Device.fire();
        Device.waitDialog("selectpicsrc");
        Device.fire(); // Open: the file browser
        Device.until(() -> screen.isContactsScreenNamed("fileexplorer"), Device::screenText);
        pick("beach.png");
        Device.waitDialog("fileimageok");
        Device.softLeft();
        Device.until(() -> GatewayServer.requests("set_picture").size() == 2, () -> "no picture set");
        // Cleared so that waitLine returns the type-14 line with the new picture, not the camera
        // one.
        bob.lines.clear();
        bob.send("request_picture", "alice@example.com");
        assertArrayEquals(Files.readAllBytes(photos.resolve("beach.png")), fetch(bob.waitLine("^14:.*url=")));
        assertEquals(3, GatewayServer.requests("send_file").size()); // with bob's
    }

    /** In the chat: Send image, Open: the file browser. */
    private static void browse() throws Exception {
        Device.menu("Send image");
        Device.waitDialog("selectpicsrc");
        Device.fire(); // Open
        Device.until(() -> screen.isContactsScreenNamed("fileexplorer"), Device::screenText);
    }

    /** Moves to the file browser entry of this name and presses FIRE. */
    private static void pick(String name) throws Exception {
        // The browser loads its listing asynchronously, so this waits until an entry with this
        // name exists before moving the focus.
        Device.until(() -> {
            for (Object item : screen.getPanel("fileexplorer").getChildren()) {
                if (name.equals(item.toString())) {
                    return true;
                }
            }
            return false;
        }, Device::screenText);
        // Presses UP for the first 20 steps and DOWN after that, until the focused entry's text is
        // the name. Entries above and below the start can both be reached this way.
        for (int i = 0; !name.equals(String.valueOf(screen.getFocused())); i++) {
            Device.press(i < 20 ? Canvas.UP : Canvas.DOWN);
        }
        Device.fire();
    }

    private static Object lastMessage() {
        // The chat shown is the selected entry of the screen list, and its messages are kept in
        // arrival order.
        java.util.Vector<?> messages = ((ChatView) screen.getScreenList().getSelected()).getMessages();
        return messages.isEmpty() ? null : messages.lastElement();
    }

    private static byte[] fetch(String line) throws Exception {
        try (InputStream in = new URL(line.substring(line.indexOf("url=") + 4, line.indexOf(';', line.indexOf("url=")))).openStream()) {
            return in.readAllBytes();
        }
    }
}
