package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * First start without stored credentials: the connection test passes against the stub, the language is
 * installed, then the startup screen and the sign-in screen.
 */
public class StartTest {
    private static MainScreen screen;

    @BeforeClass
    public static void startApp() throws Exception {
        screen = Device.startWithServer();
    }

    @Test
    public void firstStartShowsStartupScreenThenSignInWithItsKeys() {
        assertEquals(24, screen.getCurrentScreenIndex());
        Device.focus(screen.getScreen(24).getComponent().find("login_btn"));
        Device.fire();
        assertEquals(10, screen.getCurrentScreenIndex());
        assertEquals("Options", Device.key(0));
        assertEquals("Sign in", Device.key(2));
        assertEquals(true, ((CheckBox) screen.getScreen(10).getComponent().find("remember")).isChecked());
    }
}
