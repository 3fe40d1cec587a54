package unnamed;

/**
 * A field for a number typed in groups of digits, e.g. a code or a phone number. The group
 * sizes come from the layout (digits_0, digits_1, ...); the digits are shown with a space
 * between groups and at most as many as the groups hold together are taken.
 */
public final class NumberField extends TextField {
    private final int[] groups;

    public NumberField(String id, String title, CommandListener listener, int[] groups, String initialContent) {
        super(id, title, initialContent, listener);
        this.groups = groups;
        setConstraints(javax.microedition.lcdui.TextField.NUMERIC);
        int total = 0;
        for (int i = 0; i < groups.length; i++) {
            total += groups[i];
        }
        if (total > 0) {
            setMaxLength(total);
        }
    }

    protected String getDisplayText() {
        String digits = super.getDisplayText();
        if (text.length() == 0 || groups.length == 0) {
            return digits;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        for (int i = 0; i < groups.length && pos < digits.length(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            int end = Math.min(digits.length(), pos + groups[i]);
            sb.append(digits.substring(pos, end));
            pos = end;
        }
        return sb.toString();
    }
}
