/*
 * Drives the messenger through group conversations against the gateway stub, with alice on the
 * device and bob and carol signed in as peers. It first starts a conversation from a chat, invites
 * carol as well, takes the room name from bob's invite line and has both peers accept. It then
 * exchanges room messages, views the participants and leaves by closing the conversation. Last, it
 * answers two incoming invitations, accepting one and declining the other. Peer lines are matched
 * with regexes on their numbered prefixes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import gateway.GatewayServer;

/**
 * Group conversations: one started from a chat (checked invite list, joins, messages to every
 * participant, the participant list, leaving by closing it), and invitations to the user, one
 * accepted and one declined.
 */
public class ConferenceTest {
    @Test
    public void holdsGroupConversations() throws Exception {
        MainScreen screen = Device.startWithServer();
        GatewayServer.addAccount("alice1", "secret", "YAHOO/alice");
        GatewayServer.addContact("YAHOO/alice", "bob", "Friends");
        GatewayServer.addContact("YAHOO/alice", "carol", "Friends");
        Peer bob = new Peer("bob11", "YAHOO/bob").signIn("bob11");
        Peer carol = new Peer("carol1", "YAHOO/carol").signIn("carol1");
        Device.signIn("alice1", "secret");
        Device.waitScreen(0);
        ContactListTest.await("- Friends (2/2)", "bob", "carol");
        BuddiesTest.select(screen, "bob");
        Device.fire(); // a chat with bob
        Device.enter("hi bob");
        Device.command("Send");
        Device.waitScreen(0);

        Device.menu("Start group conversation"); // bob is checked already
        // Focuses carol's check box, found by the buddy id each box holds as its data; the
        // following FIRE checks it.
        for (Object box : screen.getPanel("invite_buddy").getChildren()) {
            if ("carol".equals(((Buddy) ((CheckBox) box).getData()).getId())) {
                Device.focus((Component) box);
            }
        }
        Device.fire();
        Device.softLeft(); // Invite
        // The regex keeps what lies between "room=" and the next ";", so "room=r1;text=Please
        // join;" gives "r1"; the waits, accepts and room messages after this use that name.
        String room = bob.waitLine("^10:.*:alice:bob:.*text=Please join").replaceAll(".*room=([^;]*);.*", "$1");
        carol.waitLine("^10:.*room=" + room + ";");
        bob.send("accept_invitation", "", "e_room", room);
        carol.send("accept_invitation", "", "e_room", room);
        Device.press(Canvas.RIGHT); // the new conversation's tab
        ContactListTest.await("Inviting bob...", "Inviting carol...", "bob joined the conversation", "carol joined the conversation");

        Device.fire();
        Device.enter("hi all");
        Device.command("Send");
        bob.waitLine("^13:.*:alice:bob:.*room=" + room + ";text=hi all;");
        carol.waitLine("^13:.*text=hi all;");
        bob.send("send_message_room", "", "e_room", room, "e_message", "hi everyone");
        carol.waitLine("^13:.*:bob:carol:.*text=hi everyone;");
        ContactListTest.await("hi all", "hi everyone");
        Device.menu("View participants");
        ContactListTest.await("Participants", "bob", "carol");
        Device.softRight(); // Back
        ContactListTest.await("hi all", "hi everyone");
        Device.menu("Close chat");
        bob.waitLine("^12:.*:alice:bob:.*room=" + room + ";");

        // Carol sends her invitation only after bob's is answered with Yes, so the two dialogs
        // come one after the other.
        bob.send("invite_contact", "alice", "e_room", "den", "e_message", "come in");
        Device.waitDialog("invitation");
        Device.softLeft(); // Yes
        carol.send("invite_contact", "alice", "e_room", "attic");
        bob.waitLine("^11:.*:alice:bob:.*room=den;");
        bob.send("send_message_room", "", "e_room", "den", "e_message", "welcome");
        ContactListTest.await("bob joined the conversation", "welcome");
        Device.waitDialog("invitation");
        Device.softRight(); // No
        // Waits for the stub to record the decline before reading its room.
        Device.until(() -> GatewayServer.requests("decline_invitation").size() == 1, () -> "not declined");
        assertEquals("attic", GatewayServer.requests("decline_invitation").get(0).get("e_room"));
        // The closed conversation is no longer counted.
        assertEquals(2, screen.getConversations().size()); // the chat with bob and the den
    }
}
