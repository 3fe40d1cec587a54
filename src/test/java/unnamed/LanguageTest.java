package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.ralnerex.messenger.AppState;
import gateway.GatewayServer;

/**
 * The language list comes from the server's matrix; a missing file and one with too few entries
 * fail, one larger than the free record store space does not fit; a good one is installed with
 * progress and the app restarts with its texts.
 */
public class LanguageTest {
    @Test
    public void failedTooShortAndTooLargeLanguagesThenInstallOne() throws Exception {
        int port = Device.freePort();
        GatewayServer.start(port);
        String english = new String(Files.readAllBytes(Paths.get("src/main/resources/en_GB.txt")), StandardCharsets.UTF_8);
        GatewayServer.addLanguage("Deutsch", "de_DE", null);
        GatewayServer.addLanguage("Frysk", "fy_NL", english.substring(0, english.indexOf("%TXT_CLOSE_CHAT%")));
        // the memory record store of MicroEmulator has the free heap as its space
        GatewayServer.addLanguage("Italiano", "it_IT", Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory()));
        GatewayServer.addLanguage("Nederlands", "nl_NL", english.replace("=Sign in\n", "=Aanmelden\n").replace("=Create account\n", "=Account aanmaken\n"));
        System.setProperty("messenger.server", "127.0.0.1:" + port);
        MainScreen screen = Device.start();
        Device.waitScreen(7);
        ChoiceField list = (ChoiceField) screen.getScreen(7).getComponent().find("language");
        assertEquals(5, list.getModel().getItems().size());
        for (String failure : new String[] {"languagefailed", "languagefailed", "languagenospace"}) {
            Device.fire(); // the next language
            Device.softLeft(); // OK
            Device.waitDialog("confirmlanguage");
            Device.softLeft(); // OK
            Device.waitDialog(failure);
            assertEquals(7, screen.getCurrentScreenIndex());
            Device.softRight(); // OK
        }
        Device.fire(); // Nederlands
        Device.softLeft();
        Device.waitDialog("confirmlanguage");
        ProgressBar bar = ((ProgressContainer) screen.getScreen(8).getComponent()).getProgressBar();
        Device.softLeft();
        Device.waitScreen(24);
        java.lang.reflect.Field progress = ProgressBar.class.getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(100, progress.getInt(bar));
        assertEquals("nl_NL", AppState.get().getSettings().getLanguage());
        String shown = Device.screenText();
        assertTrue(shown, shown.contains("Aanmelden") && shown.contains("Account aanmaken"));
    }
}
