package unnamed;

/**
 * An action attached to a list item: a name (e.g. "edit_acc") and a type.
 */
public final class ActionRequest {
    private final String action;
    private final int type;

    public ActionRequest(String action, int type) {
        this.action = action;
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public int getType() {
        return type;
    }

    public String toString() {
        return action;
    }
}
