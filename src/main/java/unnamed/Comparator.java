package unnamed;

/**
 * Orders two objects for a SortedList: negative when the first goes before the second, zero
 * when they tie, positive otherwise.
 */
public interface Comparator {
    int compare(Object first, Object second);
}
