package unnamed;

/**
 * Sorts buddies case-insensitively by display name, then by user id, then by account protocol.
 */
public final class ItemOrderComparator implements Comparator
{
  /**
   * Ties on both names fall back to protocol, so one contact on two accounts still gets a fixed
   * order.
   */
  public final int compare(Object first, Object second)
  {
    int result;

    if((result = ((Buddy)first).getDisplayName().toLowerCase().compareTo(((Buddy)second).getDisplayName().toLowerCase())) != 0)
      return result;

    if((result = ((Buddy)first).getUserId().toLowerCase().compareTo(((Buddy)second).getUserId().toLowerCase())) != 0)
      return result;

    return ((Buddy)first).getAccount().getNetwork().toString().compareTo(((Buddy)second).getAccount().getNetwork().toString());
  }
}
