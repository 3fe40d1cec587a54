package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.UiTheme;

/**
 * The one-line text input under the messages of a chat tab when direct text input is on. The
 * phone keys type with multi-tap (press a key again within a second for its next letter, '#'
 * switches between small and capital letters); a qwerty keyboard, and any key that gives a
 * character of its own, types that character. FIRE with text sends it: the field posts code 23
 * with its chat tab as the source.
 */
public class ChatInputField extends Component {
    private static final String[] KEY_LETTERS = { " 0", ".,?!'\"1-()@/:", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9",
            "*+=&%<>;" };
    /** Time within which a press of the same key picks its next letter. */
    private static final long MULTITAP_MS = 1000;
    private static final int PAD = 3;

    private final ContactChat chat;
    private final StringBuffer text = new StringBuffer();
    private boolean capitals;
    private boolean showingParticipants;
    private int lastKey = -1;
    private int letterIndex;
    private long lastKeyTime;

    public ChatInputField(String id, CommandListener listener, ContactChat chat) {
        super(id, listener);
        this.chat = chat;
    }

    public String getText() {
        return text.toString();
    }

    public void setText(String value) {
        text.setLength(0);
        if (value != null) {
            text.append(value);
        }
        lastKey = -1;
    }

    public boolean isEmpty() {
        return text.length() == 0;
    }

    /** Adds the text at the end of what was typed, e.g. an emoticon code or a quick text. */
    public void insertText(String value) {
        if (value != null && value.length() > 0) {
            text.append(value);
            lastKey = -1;
            chat.inputChanged();
        }
    }

    /**
     * The Delete soft key of a chat with direct input (code 103): takes back the last character
     * typed.
     */
    public void insertQuote() {
        if (text.length() > 0) {
            text.setLength(text.length() - 1);
            lastKey = -1;
            chat.inputChanged();
        }
    }

    /** While the tab lists its participants the field takes no typing. */
    public void setShowingParticipants(boolean showingParticipants) {
        this.showingParticipants = showingParticipants;
    }

    public void layout() {
        height = localizer.getLineHeight(0) + 2 * PAD + 2;
        invalid = false;
    }

    /**
     * Types the key. FIRE with text sends it. Returns false when the key was used.
     */
    protected boolean handleKey(int keyCode, int action) {
        if (showingParticipants || !enabled) {
            return true;
        }
        if (keyCode == 8) {
            if (isEmpty()) {
                return true;
            }
            insertQuote();
            return false;
        }
        int letters = letterKey(keyCode);
        if (letters >= 0 && !AppSettings.isQwertyEnabled()) {
            typeMultiTap(keyCode, letters);
            return false;
        }
        if (keyCode >= 32) {
            text.append((char) keyCode);
            lastKey = -1;
            chat.inputChanged();
            return false;
        }
        if (action == FIRE && !isEmpty()) {
            if (listener != null) {
                listener.handleCommand(new MenuCommand(chat, 23, getText()));
            }
            return false;
        }
        return true;
    }

    /** Index into KEY_LETTERS for a phone key, or -1 ('#' is handled in typeMultiTap). */
    private static int letterKey(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode - '0';
        }
        if (keyCode == '*') {
            return 10;
        }
        if (keyCode == '#') {
            return 11;
        }
        return -1;
    }

    private void typeMultiTap(int keyCode, int letters) {
        long now = System.currentTimeMillis();
        if (letters == 11) {
            capitals = !capitals;
            lastKey = -1;
            return;
        }
        String choices = KEY_LETTERS[letters];
        if (keyCode == lastKey && now - lastKeyTime < MULTITAP_MS && text.length() > 0) {
            letterIndex = (letterIndex + 1) % choices.length();
            text.setCharAt(text.length() - 1, letterCase(choices.charAt(letterIndex)));
        } else {
            letterIndex = 0;
            text.append(letterCase(choices.charAt(0)));
        }
        lastKey = keyCode;
        lastKeyTime = now;
        chat.inputChanged();
    }

    private char letterCase(char c) {
        return capitals && c >= 'a' && c <= 'z' ? (char) (c - 'a' + 'A') : c;
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        int h = getHeight();
        g.setColor(localizer.getColor(UiTheme.paletteLight));
        g.fillRect(originX, originY, width, h);
        g.setColor(0xFFFFFF);
        g.fillRect(originX + 1, originY + 1, width - 2, h - 2);
        g.setColor(localizer.getColor(UiTheme.paletteDark));
        g.drawRect(originX + 1, originY + 1, width - 3, h - 3);

        Font font = localizer.getFont(0);
        g.setFont(font);
        String mode = AppSettings.isQwertyEnabled() ? "" : (capitals ? "ABC" : "abc");
        int modeWidth = font.stringWidth(mode);
        int left = originX + PAD + 1;
        int room = width - 2 * PAD - 2 - modeWidth - 4;
        // Only the end of a long text is shown, so the caret stays in view.
        String shown = getText();
        int start = 0;
        while (start < shown.length() && font.substringWidth(shown, start, shown.length() - start) > room) {
            start++;
        }
        shown = shown.substring(start);
        int textY = originY + PAD + 1;
        g.setColor(showingParticipants ? 0x808080 : 0x000000);
        g.drawString(shown, left, textY, Graphics.TOP | Graphics.LEFT);
        if (!showingParticipants && System.currentTimeMillis() / 500 % 2 == 0) {
            int caretX = left + font.stringWidth(shown);
            g.drawLine(caretX, textY, caretX, textY + font.getHeight() - 1);
        }
        if (mode.length() > 0) {
            g.setColor(0x808080);
            g.drawString(mode, originX + width - PAD - 1, textY, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
