package unnamed;

/**
 * A component whose visits are kept in the view history (see ViewTracker).
 */
public interface TrackableItem {
    boolean isTracked();
}
