package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.Buddy;
import unnamed.ChatItem;
import unnamed.ContactChat;

/**
 * Tells the user about incoming chat messages with the tone and vibration that the settings give
 * SoundPlayer, and remembers which chat tabs it has notified until they are closed.
 */
public final class ChatNotifier {
    private static ChatNotifier instance;

    /** The chat tabs a notification was given for, as long as they are open. */
    private final Vector notified = new Vector();

    private ChatNotifier() {
    }

    public static synchronized ChatNotifier getInstance() {
        if (instance == null) {
            instance = new ChatNotifier();
        }
        return instance;
    }

    /**
     * Notifies a message that arrived in the chat tab. The first message of a tab gets the
     * new-chat tone, later ones the short message tone.
     */
    public synchronized void notifyMessage(ChatItem chat) {
        boolean newChat = !notified.contains(chat);
        SoundPlayer.getInstance().playMessage(newChat);
        if (newChat) {
            notified.addElement(chat);
        }
        if (chat instanceof ContactChat) {
            ((ContactChat) chat).setPendingNotification(true);
        }
    }

    /**
     * Forgets the chat tabs with this buddy (null: the tabs without a single buddy, i.e. rooms),
     * so that a new chat with the buddy is again announced with the new-chat tone.
     */
    public synchronized void notifyClosed(Buddy buddy) {
        for (int i = notified.size() - 1; i >= 0; i--) {
            ChatItem chat = (ChatItem) notified.elementAt(i);
            Object thread = chat.getThread();
            if (thread instanceof ChatThread && ((ChatThread) thread).getBuddy() == buddy) {
                notified.removeElementAt(i);
                if (chat instanceof ContactChat) {
                    ((ContactChat) chat).setPendingNotification(false);
                }
            }
        }
    }
}
