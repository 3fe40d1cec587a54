package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.UiTheme;

/**
 * Implements a simple list of chat buddies with no hierarchy levels. Used to show the
 * user's recent chat list
 */
public final class RecentChatsList extends ListScreen
{
  private final TextItem emptyMessage;


  public RecentChatsList(String title)
  {
    super(title, new ConversationComparator(), null);

    this.emptyMessage = new TextItem(UiTheme.getInstance().getString("%TXT_EMPTY_RECENT_CHAT_LIST%"));
    this.emptyMessage.setOwner(this);

    this.items.add(this.emptyMessage); // added directly, so the empty message is not counted as a buddy
    this.setState(0); // mark the list as empty
  }


  public final void addItem(Buddy buddy)
  {
    // State 0 means only the empty message is shown. The first buddy replaces it and sets state 2.
    if(this.getState() == 0) {
      this.setState(2);
      this.items.remove(this.emptyMessage);
    }

    // make sure it is a ChatContactItem
    ChatContactItem item = (buddy instanceof ChatContactItem) ? (ChatContactItem)buddy : new ChatContactItem(buddy, this);

    // add the new buddy into recent chats at the last row
    this.items.add(item);
    ++this.buddyCount;
    item.setOwner(this);

    // unreadCount tracks how many added items are unread.
    if(item.isUnread())
      ++this.unreadCount;

    // While updates are paused, the view is not refreshed.
    if(!this.updatesPaused && this.view != null)
      this.view.refresh(false);
  }


  public final int getViewType()
  {
    return 1; // a chatcontact list is a 1-level list
  }


  public final int getRowCount(boolean hideOffline)
  {
    // One header row, plus one row per buddy when expanded.
    if(this.isExpanded())
      return 1 + this.getBuddyCount();
    else
      return 1;
  }


  public final boolean isExplorable()
  {
    return this.items.isEmpty();
  }


  public final void clear()
  {
    // The empty message is restored and the list collapsed after clearing.
    super.clear();

    this.items.add(this.emptyMessage);
    this.setState(0); // mark the list as empty
    this.setExpanded(false);
  }


  public final boolean remove(Buddy buddy)
  {
    boolean removed;

    // The empty message returns only when the last buddy is removed.
    if(removed = super.remove(buddy))
      if(this.items.isEmpty() && this.getState() != 0) { // show the "no recent chats" message again
        this.items.add(this.emptyMessage);
        this.setState(0);
      }

    return removed;
  }


  public final int indexOf(DataSource target, boolean hideOffline)
  {
    // A null target maps to the first row.
    if(target == null)
      return 0;
    if(!this.items.contains(target))
      return -1;
    int index = 0;
    // The scan matches by reference, not by equals.
    for(Enumeration entries = this.items.elements(); entries.hasMoreElements(); ++index)
      if(((DataSource)entries.nextElement()) == target) // reference comparison
        return index;
    return index;
  }


  public final DataSource getCurrentDir()
  {
    return (DataSource)this.items.getSelected();
  }


  public final Vector getChildren()
  {
    // The list is its own single child, consistent with its one-level view type.
    Vector children = new Vector(1);
    children.addElement(this);
    return children;
  }


  public final boolean isContainer()
  {
    return true;
  }
}
