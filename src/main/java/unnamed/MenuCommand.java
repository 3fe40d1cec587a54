package unnamed;

/**
 * A command: who posted it, its code, its data (a menu label or a payload) and an optional value.
 */
public final class MenuCommand {
    private final Component source;
    private final int code;
    private final Object data;
    private final Object value;

    public MenuCommand(Component source, int code, Object data) {
        this(source, code, data, null);
    }

    public MenuCommand(Component source, int code, Object data, Object value) {
        this.source = source;
        this.code = code;
        this.data = data;
        this.value = value;
    }

    public final Component getSource() {
        return source;
    }

    public final int getCode() {
        return code;
    }

    public final Object getData() {
        return data;
    }

    public final Object getValue() {
        return value;
    }

    /** The menu label, when the data is one. */
    public final String getLabel() {
        return data instanceof String ? (String) data : "";
    }
}
