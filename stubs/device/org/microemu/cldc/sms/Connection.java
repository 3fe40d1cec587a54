/*
 * Stand-in for the phone's SMS service: MicroEmulator's Connector opens "sms://<number>" through
 * the class org.microemu.cldc.sms.Connection. Instead of sending, each text message is recorded:
 * appended to the file sms-outbox.txt in the JVM's temporary directory (java.io.tmpdir) as one
 * line "<address>\t<text>" (line breaks in the text written as \n), and printed on System.out.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return new OutboxConnection(name);
    }

    /** The file messages are recorded in. */
    public static java.io.File getOutboxFile() {
        return new java.io.File(System.getProperty("java.io.tmpdir"), "sms-outbox.txt");
    }

    private static final class OutboxConnection implements MessageConnection {
        private final String address;
        private boolean closed;

        OutboxConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages: " + type);
            }
            OutboxMessage message = new OutboxMessage();
            message.setAddress(address);
            return message;
        }

        public void send(Message message) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            String text = ((TextMessage) message).getPayloadText();
            String line = message.getAddress() + "\t" + (text == null ? "" : text.replace("\n", "\\n"));
            synchronized (Connection.class) {
                Writer w = new OutputStreamWriter(new FileOutputStream(getOutboxFile(), true), "UTF-8");
                try {
                    w.write(line);
                    w.write("\n");
                } finally {
                    w.close();
                }
            }
            System.out.println("SMS " + line);
        }

        public void close() {
            closed = true;
        }
    }

    private static final class OutboxMessage implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
