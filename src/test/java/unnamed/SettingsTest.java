package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.UiTheme;
import gateway.GatewayServer;

/** General settings: changed on the settings page, applied at once and kept in the settings record. */
public class SettingsTest {
    @Test
    public void generalSettingsAreAppliedAndKept() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com");
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);
        Device.softRight(); // Settings
        Device.waitScreen(2);
        Device.fire(); // colour scheme: pink
        for (int i = 0; i < 4; i++) { // sort by name, show ids, hide offline, direct text input
            Device.press(Canvas.DOWN);
            Device.fire();
        }
        Device.press(Canvas.DOWN);
        Device.press(Canvas.LEFT); // volume 9
        for (int i = 0; i < 3; i++) { // tips, recent chats, block spam: off
            Device.press(Canvas.DOWN);
            Device.fire();
        }
        Device.softRight(); // OK
        Device.waitScreen(0);
        assertEquals(UiTheme.paletteDark[1], UiTheme.getInstance().getColor(UiTheme.paletteDark));
        assertTrue(screen.getContactsTree().isHidingOffline());

        AppSettings kept = new AppSettings(AppState.get(), screen.getScreenSlots());
        kept.loadSettings(); // as at the next start
        assertEquals(1, kept.getCustomColor());
        assertEquals(1, kept.getContactSort());
        assertEquals(1, kept.getNameShow());
        assertTrue(kept.isHideOffline() && kept.isDirectTextInput());
        assertEquals(9, kept.getSoundVolume());
        assertFalse(kept.isShowDyk() || kept.isShowRecentChats() || kept.isBlockSpimMsgs() || kept.isVibraOn());
    }
}
