package unnamed;

/**
 * Unchecked failure of a network request step, thrown when the {@link Dispatcher} has taken the
 * network away from the requesting thread.
 */
public class RequestFailedException extends RuntimeException {
    public RequestFailedException(String message) {
        super(message);
    }
}
