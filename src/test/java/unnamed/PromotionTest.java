package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gateway.GatewayServer;

/**
 * The contact list's ad entry opens its link; minimize; without a survey the exit dialog shows
 * the promotion, whose Visit opens it and quits.
 */
public class PromotionTest {
    @Test
    public void adEntryMinimizeAndPromotionOnQuit() throws Exception {
        List<String> opened = ExtrasTest.platformRequests();
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com");
        GatewayServer.addContact("MSN/alice@example.com", "bob@example.com", "Friends");
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);
        Device.until(() -> Device.screenText().contains("Friends"), Device::screenText);
        String promotion = "http://" + System.getProperty("messenger.server") + "/res/promotion";
        while (!(screen.getContactsTree().getSelected() instanceof AdNode)) {
            Device.press(Canvas.DOWN);
        }
        assertEquals("Visit", Device.key(1));
        Device.fire();
        Device.until(() -> opened.contains(promotion), opened::toString);

        Device.menu("Minimize");
        Thread.sleep(300);
        // MicroEmulator has no background: it keeps the canvas shown (MIDP lets a device do so)
        assertTrue(org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == Device.canvas());

        Device.menu("Quit");
        Device.waitDialog("exit");
        assertTrue(screen.getDisplay().getDialogData() instanceof Promotion);
        assertEquals("Visit", Device.key(1));
        Device.fire(); // Visit
        Device.until(() -> opened.size() == 2 && opened.get(1).equals(promotion), opened::toString);
        Device.until(() -> GatewayServer.requests("logout").size() == 1, () -> "no sign-out");
    }
}
