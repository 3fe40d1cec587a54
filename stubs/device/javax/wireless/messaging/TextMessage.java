/*
 * Stand-in for javax.wireless.messaging.TextMessage of JSR-120 (Wireless Messaging API), which
 * MicroEmulator does not ship: only the members the app's SmsSender and the stand-in "sms"
 * protocol handler use.
 */
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
