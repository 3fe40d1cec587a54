package unnamed;

/**
 * A row of the contact tree (a buddy, a contact list, a plain text line). TextFormatter builds
 * the painted row from it; getText() is the plain label used when nothing more specific applies.
 */
public interface DataSource {
    String getText();
}
