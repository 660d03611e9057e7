package unnamed;

/**
 * A news feed: a header item whose action "rss" carries this feed, then the feed's items.
 */
public final class Feed extends Container {

  public String url;

  private Item header;

  public Feed(Page page) {
    super(page);
  }

  /**
   * Adds the header.
   */
  public final void load() {
    NamedResource action = new NamedResource();
    action.name = "rss";
    action.data = this;
    Style focus = new Style();
    focus.border = true;
    header = new Item(page, "Update news", null, new Style(), focus);
    header.action = action;
    header.setAlignment(2);
    addItem(header);
  }

  /**
   * Shows the items below the header, in place of the ones shown before.
   */
  public final void setItems(FeedData data) {
    reset();
    items = new FeedData();
    items.add(header);
    for (int i = 0; i < data.size(); i++) {
      addItem((Element)data.get(i));
    }
  }

  /**
   * Puts the focus back on the header.
   */
  public final void reset() {
    setFocusIndex(0);
  }

}
