package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gateway.GatewayServer;

/**
 * With a tip, an update and a survey on the server: the tip shows after signing in, the update
 * is offered and opened, and quitting offers the survey and opens it.
 */
public class ExtrasTest {
    @Test
    public void tipUpdateAndSurveyOnQuit() throws Exception {
        List<String> opened = platformRequests();
        MainScreen screen = Device.startWithServer();
        GatewayServer.setTips(true);
        GatewayServer.setUpdate("http://127.0.0.1/update.jad");
        GatewayServer.setSurvey("http://127.0.0.1/survey", "Messenger on the go");
        GatewayServer.addAccount("alice1", "secret", "MSN/alice@example.com");
        GatewayServer.addContact("MSN/alice@example.com", "bob@example.com", "Friends");
        Device.signIn("alice1", "secret");
        Device.waitDialog("dyk");
        assertTrue(Device.screenText(), Device.screenText().contains("You can sign in to several"));
        Device.softRight(); // OK

        Device.softRight(); // Settings
        Device.waitScreen(2);
        Device.focus(screen.findAccountItem("settings_general_main").find("about"));
        Device.fire();
        Device.menu("Check for updates");
        Device.waitDialog("updatemessage");
        Device.softLeft(); // OK: get it
        Device.until(() -> opened.contains("http://127.0.0.1/update.jad"), opened::toString);
        Device.softRight(); // Back
        Device.softLeft(); // Cancel
        Device.waitScreen(0);

        Device.until(() -> Device.screenText().contains("Friends"), Device::screenText);
        Device.press(Canvas.DOWN); // the group
        Device.menu("Quit");
        Device.waitDialog("surveyexit");
        assertTrue(Device.screenText().contains("'Messenger on the go'"));
        Device.softLeft(); // Yes
        Device.until(() -> opened.contains("http://127.0.0.1/survey"), opened::toString);
    }

    /** The addresses the MIDlet hands to the phone (platformRequest): MicroEmulator reports each as a message. */
    static List<String> platformRequests() {
        List<String> opened = new CopyOnWriteArrayList<>();
        org.microemu.app.ui.Message.addListener((level, title, text, thrown) -> {
            int at = text.indexOf("handle the following URL:");
            if (at >= 0) {
                opened.add(text.substring(at + 25).trim());
            }
        });
        return opened;
    }
}
