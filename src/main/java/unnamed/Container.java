/*
 * Holds child elements in a vertical stack and tracks which one has focus. measure sizes the
 * children, setPosition then stacks them from the top and centres those with alignment 2, and
 * paint draws the visible ones against a scroll offset. Focus is an index into items: addItem
 * seeds it, setFocused and handleKey pass it to that child, and UP/DOWN keys move it to the next
 * focusable, non-hidden child. Lookups, styling and highlight calls recurse into the children.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Container extends Element {

  protected FeedData items = new FeedData();

  /**
   * Becomes true when any focusable child is added; isFocusable reports it, which lets an
   * enclosing container move focus into this one.
   */
  private boolean hasFocusable = false;

  /**
   * Index in items of the focused child, or -1 when none has focus.
   */
  private int focusIndex = -1;
  private int maxItemWidth = 0;
  private int totalItemHeight = 0;

  protected int itemSpacing = 1;

  private int highlightLevel;

  public Container(Page page) {
    super(page);
    setType("container");
  }

  public final void addItem(Element item) {
    items.add(item);
    if (item.isFocusable()) {
      hasFocusable = true;
      // Only the first focusable child added becomes the initial focus; later ones leave it
      // unchanged.
      if (focusIndex == -1) {
        focusIndex = items.size()-1;
      }
    }
  }

  public final Element getItem(int index) {
    return (Element)items.get(index);
  }

  /**
   * Depth-first search: this container's own id is checked before its children, and the first
   * match in item order wins.
   */
  public final Element findItem(String id) {
    if (this.id != null && this.id.equals(id)) {
      return this;
    }
    for (int i = 0; i < items.size(); i++) {
      Element item = (Element)items.get(i);
      Element found = item.findItem(id);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Children are styled before the container itself.
   */
  public final void applyStyle(Page page) {
    for (int i = 0; i < items.size(); i++) {
      Element item = (Element)items.get(i);
      item.applyStyle(page);
    }
    super.applyStyle(page);
  }

  /**
   * Children are measured first so their sizes are current when summed. Example: three children of
   * height 20 with itemSpacing 1 give 20*3 + 2*1 = 62.
   */
  protected final void measure() {
    totalItemHeight = 0;
    for (int i = 0; i < items.size(); i++) {
      Element item = (Element)items.get(i);
      item.measure();
      maxItemWidth = Math.max(maxItemWidth, item.getWidth());
      totalItemHeight += item.getHeight();
    }
    totalItemHeight += (items.size()-1) * itemSpacing;
  }

  /**
   * Relies on measure having run, since child heights and widths decide where each child lands.
   */
  public final void setPosition(int x, int y) {
    super.setPosition(x, y);
    int ypos = y;
    for (int i = 0; i < items.size(); i++) {
      Element item = (Element)items.get(i);
      int xpos = this.x;
      if (item.getAlignment() == 2) {
        // Centres the child: with this container at x 10, width 200, and a child of width 60, xpos
        // = 100 + 10 - 30 = 80.
        xpos = (getWidth() >> 1) + this.x - (item.getWidth() >> 1);
      }
      item.setPosition(xpos, ypos);
      // The next child starts below this one's bottom edge plus the spacing.
      ypos += item.getHeight()+itemSpacing;
    }
  }

  /**
   * ypos is the scroll offset; subtracting it from a child's absolute y gives its screen y.
   */
  public final void paint(int ypos, Graphics g) {
    Element item;
    Element focItem = getFocusedItem();
    for (int i = 0; i < items.size(); i++) {
      item = (Element)items.get(i);
      int realypos = item.y-ypos;
      // Skips children wholly above or below the view: a child at y 300 with height 20 under
      // offset 250 lands at 50 and is drawn if the view is at least 50 high.
      boolean isVisible = (realypos+item.getHeight()) >= 0 && realypos <= page.getViewHeight();
      if (!item.hidden && isVisible) {
        // The focused child gets the fill of its focus style, others their normal fill; a
        // fillColor of -1 means no background is drawn.
        Style style = (item == focItem) ? item.focusStyle : item.normalStyle;
        if (style.fillColor != -1) {
          int w = item.getWidth();
          int h = item.getHeight();
          int xp = item.x;
          // Full-width children get a fill spanning the whole container rather than just the
          // child.
          if (item.normalStyle.fullWidth) {
            xp = x;
            w = getWidth();
          }
          g.setColor(style.fillColor);
          g.fillRoundRect(xp, realypos, w, h, 4, 4);
        }
        item.paint(ypos, g);
      }
    }
    // The focus outline is drawn after all children so it lies on top, and only while this
    // container itself has focus.
    if (focItem != null) {
      Style style = focItem.getFocusStyle();
      if (style != null && focused) {
        int w = focItem.getWidth();
        int h = focItem.getHeight();
        int xp = focItem.x;
        int yp = focItem.y-ypos;
        if (style.fullWidth) {
          xp = x;
          w = getWidth();
        }
        if (style.border) {
          g.setColor(style.borderColor);
          // The outline colour is a grey with highlightLevel for red, green and blue.
          g.setColor(highlightLevel, highlightLevel, highlightLevel);
          g.drawRoundRect(xp, yp, w-1, h-1, 4, 4);
        }
      }
    }
  }

  public final int getWidth() {
    // widthMode 2 uses the widest child found by measure; other modes use baseWidth.
    return widthMode == 2 ? maxItemWidth : baseWidth;
  }

  public final int getHeight() {
    return hidden ? 0 : totalItemHeight;
  }

  public final boolean isFocusable() {
    return hasFocusable;
  }

  /**
   * Losing focus clears it on the focused child; gaining focus picks the first focusable,
   * non-hidden child when none is set, then focuses that child.
   */
  public final void setFocused(boolean focused) {
    super.setFocused(focused);
    if (!focused && focusIndex != -1) {
      getFocusedItem().setFocused(false);
    } else if (focused) {
      if (focusIndex == -1) {
        focusIndex = findFocusIndex(1);
      }
      Element item = null;
      if (focusIndex != -1) {
        item = (Element)items.get(focusIndex);
      }
      if (item != null) {
        item.setFocused(true);
      }
    }
  }

  /**
   * The focused child sees the key first, so a nested container moves its own focus before this
   * one does. Returning false on an unhandled key lets the caller act on it.
   */
  public final boolean handleKey(int key) {
    if (focusIndex != -1 && getFocusedItem().handleKey(key)) {
      return true;
    }
    if (key == Canvas.DOWN || key == Canvas.UP) {
      int newIndex = findFocusIndex(key == Canvas.DOWN ? 1 : -1);
      Element newItem = null;
      if (newIndex != -1) {
        newItem = (Element)items.get(newIndex);
      }
      // Focus moves only to a child the page reports as visible; otherwise the key is left
      // unhandled.
      if (newItem != null && page.isItemVisible(newItem)) {
        if (focusIndex != -1) {
          getFocusedItem().setFocused(false);
        }
        focusIndex = newIndex;
        newItem.setFocused(true);
        return true;
      }
    }
    return false;
  }

  /**
   * Scans from the item after (direction 1) or before (direction -1) the current focus for a
   * focusable, non-hidden child, returning -1 if the scan runs off either end. With no focus and
   * direction 1 the scan starts at index 0.
   */
  private int findFocusIndex(int direction) {
    int newIndex = focusIndex+direction;
    int end = direction == 1 ? items.size() : -1;
    if (newIndex < 0) {
      return -1;
    }
    Element item;
    while (newIndex != end) {
      item = (Element)items.get(newIndex);
      if (item.isFocusable() && !item.hidden) {
        break;
      }
      newIndex += direction;
    }
    if (newIndex == end) {
      return -1;
    }
    return newIndex;
  }

  private Element getFocusedItem() {
    if (focusIndex == -1) return null;
    return (Element)items.get(focusIndex);
  }

  /**
   * Focus stays on the item that had it; removing that item leaves none focused.
   */
  public final void removeItem(Element item) {
    Element focusedItem = getFocusedItem();
    items.remove(item);
    focusIndex = items.indexOf(focusedItem);
  }

  public final int getFocusIndex() {
    return focusIndex;
  }

  public final void setFocusIndex(int newIndex) {
    // Out-of-range indices are ignored and focus stays where it was.
    if (newIndex >= items.size() || newIndex < 0) {
      return;
    }
    if (focusIndex != -1) {
      getFocusedItem().setFocused(false);
    }
    Element newItem = (Element)items.get(newIndex);
    focusIndex = newIndex;
    newItem.setFocused(true);
  }

  /**
   * Returns the first hit in item order; each child decides whether the point is on it.
   */
  public final Element findItemAt(int x, int y) {
    for (int i = 0; i < items.size(); i++) {
      Element item = (Element)items.get(i);
      Element found = item.findItemAt(x, y);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  public final void setHighlight(int level) {
    // For non-negative level this folds it into a triangle wave between 0 and 255: level 0 gives
    // |0 - 255| = 255, level 1020 gives |255 - 255| = 0, level 2040 gives |510 - 255| = 255.
    highlightLevel = Math.abs(((level >> 2) % 511)-255);
    // Children receive the raw level, not the folded value.
    for (int i = 0; i < items.size(); i++) {
      ((Element)items.get(i)).setHighlight(level);
    }
  }

  public final int getItemCount() {
    return items.size();
  }

}
