package unnamed;

/**
 * Receives the commands that widgets, dialogs, soft keys and loaders post.
 */
public interface CommandListener {
    void handleCommand(MenuCommand command);
}
