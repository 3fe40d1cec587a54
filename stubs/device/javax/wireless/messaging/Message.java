/*
 * Stand-in for javax.wireless.messaging.Message of JSR-120 (Wireless Messaging API), which
 * MicroEmulator does not ship: only the members the app's SmsSender and the stand-in "sms"
 * protocol handler use.
 */
package javax.wireless.messaging;

/** A message with a destination address. */
public interface Message {
    String getAddress();

    void setAddress(String address);
}
