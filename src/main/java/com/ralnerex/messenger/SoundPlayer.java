package com.ralnerex.messenger;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Sound and vibration output: plays the message tones at the volume from the settings and
 * vibrates the phone when vibration is on and the device has a vibrator.
 */
public final class SoundPlayer {
    /** MIDI note numbers of the two-note tone for a message that starts a conversation. */
    private static final int NOTE_NEW_CHAT_1 = 72;
    private static final int NOTE_NEW_CHAT_2 = 79;
    /** MIDI note number of the short tone for a further message. */
    private static final int NOTE_MESSAGE = 76;
    private static final int TONE_MS = 120;
    private static final int VIBRA_MS = 400;

    private static SoundPlayer instance;

    private int volume = 100;
    private boolean vibra;

    private SoundPlayer() {
    }

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /** Sets the tone volume, 0 (silent) to 100. */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
    }

    /** Turns vibration on incoming messages on or off. */
    public void setVibra(boolean vibra) {
        this.vibra = vibra;
    }

    /** Whether the device lets the application control a vibrator. */
    public boolean isVibraSupported() {
        Display display = getDisplay();
        // vibrate(0) stops any vibration and answers whether the vibrator can be controlled.
        return display != null && display.vibrate(0);
    }

    /**
     * Signals an incoming message: a rising two-note tone for the first message of a chat, a
     * single short tone for a further one, and a vibration when it is turned on.
     */
    public void playMessage(boolean newChat) {
        if (volume > 0) {
            new ToneThread(newChat ? new int[] { NOTE_NEW_CHAT_1, NOTE_NEW_CHAT_2 } : new int[] { NOTE_MESSAGE }, volume).start();
        }
        if (vibra) {
            Display display = getDisplay();
            if (display != null) {
                display.vibrate(VIBRA_MS);
            }
        }
    }

    private static Display getDisplay() {
        AppMIDlet midlet = AppMIDlet.getInstance();
        return midlet == null ? null : Display.getDisplay(midlet);
    }

    /** Plays the notes one after the other without holding up the caller. */
    private static final class ToneThread extends Thread {
        private final int[] notes;
        private final int volume;

        ToneThread(int[] notes, int volume) {
            this.notes = notes;
            this.volume = volume;
        }

        public void run() {
            try {
                for (int i = 0; i < notes.length; i++) {
                    Manager.playTone(notes[i], TONE_MS, volume);
                    // playTone does not block; wait for the note before the next one.
                    Thread.sleep(TONE_MS);
                }
            } catch (MediaException e) {
                // The device cannot play tones now; the message is still shown.
            } catch (InterruptedException e) {
            }
        }
    }
}
