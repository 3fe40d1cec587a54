package unnamed;

import java.util.Vector;

/**
 * Checks the sign-up form: the id 5 to 20 characters, a password, the repeated password equal
 * to it, a valid e-mail address and a birth date. Each checked field shows whether it passed.
 */
public final class FormValidator {
    private static final int INVALID = 1;
    private static final int VALID = 2;

    /** The fields marked by the last validate(), so that clear() can unmark them. */
    private static final Vector marked = new Vector();

    private FormValidator() {
    }

    /**
     * @return the first field below root that fails its check, or null when all pass
     */
    public static Component validate(Component root) {
        Component firstInvalid = null;
        String password = null;
        TextField field;
        if ((field = findField(root, "username")) != null) {
            int length = field.getText().trim().length();
            firstInvalid = mark(field, length >= 5 && length <= 20, firstInvalid);
        }
        if ((field = findField(root, "password")) != null) {
            password = field.getText();
            firstInvalid = mark(field, password.length() > 0, firstInvalid);
        }
        if ((field = findField(root, "password2")) != null) {
            firstInvalid = mark(field, password == null || field.getText().equals(password), firstInvalid);
        }
        if ((field = findField(root, "email")) != null) {
            firstInvalid = mark(field, isValidEmail(field.getText().trim()), firstInvalid);
        }
        if ((field = findField(root, "birthdate")) != null) {
            firstInvalid = mark(field, field.getText().trim().length() > 0, firstInvalid);
        }
        return firstInvalid;
    }

    private static TextField findField(Component root, String id) {
        Component c = root.find(id);
        return c instanceof TextField && c.isVisible() ? (TextField) c : null;
    }

    private static Component mark(TextField field, boolean valid, Component firstInvalid) {
        field.setValidationState(valid ? VALID : INVALID);
        if (!marked.contains(field)) {
            marked.addElement(field);
        }
        return firstInvalid == null && !valid ? field : firstInvalid;
    }

    /** An address of the form local@domain.tld without spaces. */
    public static boolean isValidEmail(String email) {
        int at = email.indexOf('@');
        if (at <= 0 || at != email.lastIndexOf('@') || email.indexOf(' ') >= 0) {
            return false;
        }
        String domain = email.substring(at + 1);
        int dot = domain.lastIndexOf('.');
        return dot > 0 && dot < domain.length() - 1 && domain.indexOf("..") < 0 && !domain.startsWith(".");
    }

    /** Takes the marks of the last check off the fields. */
    public static void clear() {
        for (int i = 0; i < marked.size(); i++) {
            ((TextField) marked.elementAt(i)).setValidationState(0);
        }
        marked.removeAllElements();
    }
}
