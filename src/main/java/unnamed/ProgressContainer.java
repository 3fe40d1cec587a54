package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Provides a "loading" screen container made from a thumbnail screen + progress animation on the bottom
 */
public final class ProgressContainer extends Container
{
  private static MainScreen mainScreen;
  private ProgressPanel thumbnail;
  private ProgressBar progressBar;


  /**
   * @param progressOnly If true, this page will just be a progress bar, with no thumbnail content
   */
  public ProgressContainer(boolean progressOnly, String title, CommandListener listener)
  {
    super(title, listener);

    if(!progressOnly)
      this.thumbnail = new ProgressPanel(mainScreen, false, title);

    this.progressBar = new ProgressBar("pbar", "", listener);
    this.progressBar.setVisible(false);
  }


  public final void layoutItems()
  {
    // The bar joins the children only once it is visible, and the hasItem check keeps repeated
    // layouts from adding it twice.
    if(this.progressBar.isVisible() && !this.hasItem(this.progressBar))
      this.addItem(this.progressBar);

    // Child heights are only known after this pass, so it must come before the height sum below.
    super.layoutItems(); // calculate all child positions

    // fit the scrollable child into the space left over by the other children

    if(this.thumbnail == null) {
      // find the last scrollable child and sum up the heights of all other children
      int usedHeight = 0;
      Container scrollable = null;
      Vector items = this.getItems();

      for(int i = 0; i < items.size(); ++i) {
        Component item = (Component)items.elementAt(i);

        // The last scrollable child found is the one resized to fill the remaining space.
        if(item instanceof Container && ((Container)item).isScrollable())
          scrollable = (Container)item;
        else
          usedHeight += item.getHeight();
      }

      if(scrollable != null) {
        // Example: height 320, other children 60, menu bar 40 gives the scrollable 220.
        int reservedHeight = usedHeight + mainScreen.getMenuBar().getHeight();
        scrollable.setHeight(this.height - reservedHeight); // reduce the container to fit only the available space
        scrollable.setWidth(this.width);
        scrollable.layoutItems(); // calculate child positions inside this one too
      }
    }

    // Half the bar sits above the menu bar's top edge. A 20px bar over a 40px menu bar on a 320px
    // screen gets y 270.
    this.progressBar.setY(this.height - mainScreen.getMenuBar().getHeight() - this.progressBar.getHeight() / 2);
  }


  public final void showProgress(boolean flag)
  {
    this.progressBar.setVisible(true);

    // Relayout lets layoutItems add the now-visible bar.
    if(this.progressBar.getParent() != null)
      this.progressBar.getParent().layoutItems();
  }


  public final ProgressBar getProgressBar()
  {
    return this.progressBar;
  }

  
  public final void paint(Graphics g)
  {
    if(this.thumbnail != null) {
      // The thumbnail is initialised on first paint, once the main screen has been set.
      if(!this.thumbnail.isInitialized() && mainScreen != null)
        this.thumbnail.init(mainScreen);

      this.thumbnail.paint(g);
    }

    super.paint(g);
  }


  /**
   * This is shared by every instance and must be set before layoutItems runs, since layout reads
   * its menu bar.
   */
  public static void setMainScreen(MainScreen screen)
  {
    mainScreen = screen;
  }
}
