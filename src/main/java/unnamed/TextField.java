package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.UiTheme;

/**
 * An edit box: a title line above a one-line box with the text. FIRE posts code 2 and, when the
 * field is editable and enabled, opens a full-screen TextBox; after an edit it posts code 1.
 */
public class TextField extends Component {
    /** Validation states shown by the box border. */
    public static final int INVALID = 1;
    public static final int VALID = 2;

    /** setInputMode value that locks the field against editing. */
    private static final int MODE_LOCKED = 2;

    private static final int COLOR_INVALID = 0xcc0000;
    private static final int COLOR_VALID = 0x339933;

    protected String title;
    protected String text;
    private String defaultText = "";
    private boolean password;
    private boolean editable = true;
    private boolean modified;
    private int inputMode;
    private int maxLength = 256;
    private int constraints = javax.microedition.lcdui.TextField.ANY;
    private int validationState;
    protected int titleFontColor = 0x282828;
    protected int titleShadowColor = -1;

    public TextField(String id, String title, String text, CommandListener listener) {
        super(id, listener);
        this.title = title == null ? "" : title;
        this.text = text == null ? "" : text;
        focusable = true;
    }

    public String getText() {
        return text;
    }

    /** Sets the text from code; the field counts as not modified by the user afterwards. */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        modified = false;
    }

    public String getValue() {
        return getText();
    }

    public void setValue(String value) {
        setText(value);
    }

    /** The field whose text the user edits: the field itself. */
    public TextField getEditor() {
        return this;
    }

    public void setLabel(String label) {
        this.title = label == null ? "" : label;
        TextItem.relayout(this);
    }

    /** 0 neutral, 1 invalid, 2 valid. */
    public void setValidationState(int state) {
        this.validationState = state;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable && inputMode != MODE_LOCKED;
    }

    /** Whether the user changed the text since it was last set from code. */
    public boolean isModified() {
        return modified;
    }

    /** Marks the text as changed (or not) by the user, e.g. not once a form is loaded again. */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    /** Prompt shown greyed while the field is empty. */
    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText == null ? "" : defaultText;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /** lcdui TextField constraints: 2 NUMERIC, 3 PHONENUMBER. */
    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public void setTitleFontColor(int color) {
        this.titleFontColor = color;
    }

    public void setTitleShadowColor(int color) {
        this.titleShadowColor = color;
    }

    /** 2 locks the field against editing, 0 unlocks it. */
    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }

    public void setShown(boolean shown) {
        setVisible(shown);
    }

    /** The text the box shows: dots for a password, the prompt for an empty field. */
    protected String getDisplayText() {
        if (text.length() == 0) {
            return defaultText;
        }
        if (password) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                sb.append('*');
            }
            return sb.toString();
        }
        return text;
    }

    protected int getTitleHeight() {
        return title.length() == 0 ? 0 : localizer.getLineHeight(0);
    }

    protected int getBoxHeight() {
        return localizer.getLineHeight(0) + 6;
    }

    public void layout() {
        height = 2 + getTitleHeight() + getBoxHeight() + 2;
        invalid = false;
    }

    protected void paintTitle(Graphics g, int x, int y) {
        if (title.length() == 0) {
            return;
        }
        if (titleShadowColor >= 0) {
            localizer.setTextColor(titleShadowColor);
            localizer.drawText(g, title, x + 1, y + 1, false, false, null);
        }
        localizer.setTextColor(titleFontColor);
        localizer.drawText(g, title, x, y, false, false, null);
    }

    protected int getBorderColor() {
        if (validationState == INVALID) {
            return COLOR_INVALID;
        }
        if (validationState == VALID) {
            return COLOR_VALID;
        }
        return localizer.getColor(active ? UiTheme.paletteDeep : UiTheme.paletteDark);
    }

    protected void paint(Graphics g) {
        if (invalid) {
            layout();
        }
        int x = originX + 2;
        int y = originY + 2;
        paintTitle(g, x, y);
        y += getTitleHeight();
        int w = width - 4;
        int h = getBoxHeight();
        g.setColor(enabled ? localizer.getColor(UiTheme.paletteBlank) : 0xe0e0e0);
        g.fillRect(x, y, w, h);
        g.setColor(getBorderColor());
        g.drawRect(x, y, w - 1, h - 1);
        if (active) {
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        paintValue(g, x + 3, y + 3, w - 6);
    }

    /** Draws the box content, clipped to the box. */
    protected void paintValue(Graphics g, int x, int y, int w) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, localizer.getLineHeight(0));
        Font font = localizer.getFont(0);
        g.setFont(font);
        g.setColor(text.length() == 0 || !enabled ? 0x999999 : 0x000000);
        String shown = getDisplayText();
        int textWidth = font.stringWidth(shown);
        // While focused, a text longer than the box shows its end, where the user types.
        int start = active && textWidth > w ? x + w - textWidth : x;
        g.drawString(shown, start, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    protected boolean handleKey(int keyCode, int action) {
        if (action == FIRE) {
            post(2, null);
            if (isEditable() && isEnabled()) {
                openEditor();
                return false;
            }
        }
        return true;
    }

    /** Shows a system TextBox with the text; OK takes the edit, both keys return to the canvas. */
    private void openEditor() {
        final Display display = Display.getDisplay(AppMIDlet.getInstance());
        final Displayable previous = display.getCurrent();
        int mode = constraints | (password ? javax.microedition.lcdui.TextField.PASSWORD : 0);
        int size = Math.max(1, maxLength);
        String initial = text.length() > size ? text.substring(0, size) : text;
        TextBox box;
        try {
            box = new TextBox(title, initial, size, mode);
        } catch (IllegalArgumentException e) {
            // The old text does not fit the constraints (e.g. letters in a numeric field).
            box = new TextBox(title, "", size, mode);
        }
        final Command ok = new Command(UiTheme.getInstance().getString("%TXT_OK%"), Command.OK, 1);
        Command cancel = new Command(UiTheme.getInstance().getString("%TXT_CANCEL%"), Command.CANCEL, 2);
        box.addCommand(ok);
        box.addCommand(cancel);
        final TextBox editor = box;
        box.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                display.setCurrent(previous);
                if (command == ok) {
                    onEdited(editor.getString());
                }
            }
        });
        display.setCurrent(box);
    }

    /** Takes the text the user typed. */
    protected void onEdited(String newText) {
        if (!newText.equals(text)) {
            text = newText;
            modified = true;
        }
        post(1, text);
    }
}
