/*
 * Stand-in for javax.wireless.messaging.MessageConnection of JSR-120 (Wireless Messaging API),
 * which MicroEmulator does not ship: only the members the app's SmsSender uses. Connector.open
 *("sms://<number>") reaches the stand-in implementation org.microemu.cldc.sms.Connection, which
 * records each sent message instead of sending it.
 */
package javax.wireless.messaging;

import java.io.IOException;

/** A connection that creates and sends messages. */
public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
