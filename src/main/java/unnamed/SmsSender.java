package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message (SMS) on its own thread through the wireless messaging API and reports
 * the outcome to a listener: code 99 when sent, 100 when it failed, with the caller's marker as
 * the command data.
 */
public final class SmsSender extends Thread {

    private final String phoneNumber;
    private final String text;
    private final MainScreen source;
    private final CommandListener listener;
    private final Integer marker;

    private SmsSender(String phoneNumber, String text, MainScreen source, CommandListener listener, Integer marker) {
        this.phoneNumber = phoneNumber;
        this.text = text;
        this.source = source;
        this.listener = listener;
        this.marker = marker;
    }

    /**
     * Starts sending.
     * @param source the main screen, the source of the result command
     * @param marker handed back as the result command's data; may be null
     */
    public static void send(String phoneNumber, String text, MainScreen source, CommandListener listener, Integer marker) {
        new SmsSender(phoneNumber, text, source, listener, marker).start();
    }

    public final void run() {
        boolean sent;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            sent = true;
        } catch (Throwable t) {
            sent = false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    // nothing more to do
                }
            }
        }
        listener.handleCommand(new MenuCommand(source, sent ? 99 : 100, marker));
    }
}
