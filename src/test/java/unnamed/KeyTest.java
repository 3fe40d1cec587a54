package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * First start: the soft-key test records the keys pressed as the left and right soft keys (here
 * -21 and -22, as on phones whose soft keys differ from MicroEmulator's), which then act as soft
 * keys; the debug console opens from the sign-in screen's menu.
 */
public class KeyTest {
    @Test
    public void recordedSoftKeysActAsSoftKeysAndDebugConsoleOpens() throws Exception {
        int port = Device.freePort();
        gateway.GatewayServer.start(port);
        System.setProperty("messenger.server", "127.0.0.1:" + port);
        MainScreen screen = Device.launch();
        assertEquals(21, screen.getCurrentScreenIndex());
        Device.fire(); // OK
        Device.waitScreen(22);
        Device.pressKey(-21); // "press the left soft key"
        Device.waitScreen(23);
        Device.pressKey(-22);
        Device.waitScreen(7); // the connection test passed
        Device.pressKey(-21); // OK
        Device.waitDialog("confirmlanguage");
        Device.pressKey(-21); // OK
        Device.waitScreen(24);
        String record = new String(FileUtils.readFile("settings14"), "UTF-8");
        assertTrue(record, record.contains("<leftkey value=\"-21\"") && record.contains("<rightkey value=\"-22\""));

        Device.focus(screen.getScreen(24).getComponent().find("login_btn"));
        Device.fire();
        Device.waitScreen(10);
        Device.menu("Handler Menu");
        Device.waitScreen(4);
        Device.pressKey(-22); // Back
        Device.waitScreen(10);
    }
}
