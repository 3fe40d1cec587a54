package unnamed;

/**
 * A date typed as eight digits, day, month and year (DDMMYYYY), shown as DD.MM.YYYY. While the
 * field is empty it shows its initial content from the layout as the prompt. setInputMode(2)
 * locks it, 0 unlocks it (TextField).
 */
public final class DateField extends TextField {
    private static final int DIGITS = 8;

    public DateField(String id, String title, CommandListener listener, String initialContent) {
        super(id, title, "", listener);
        setDefaultText(initialContent);
        setConstraints(javax.microedition.lcdui.TextField.NUMERIC);
        setMaxLength(DIGITS);
    }

    protected String getDisplayText() {
        String shown = super.getDisplayText();
        if (text.length() == 0) {
            return shown;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < shown.length(); i++) {
            if (i == 2 || i == 4) {
                sb.append('.');
            }
            sb.append(shown.charAt(i));
        }
        return sb.toString();
    }
}
