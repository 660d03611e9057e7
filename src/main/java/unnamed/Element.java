package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything a page lays out. Keys arrive as MIDP game actions (FIRE 8, UP 1, DOWN 6);
 * handleKey returns false for a key it leaves to its parent. Elements added after their page was
 * built get no applyStyle, so the constructor gives working default styles.
 */
public abstract class Element {

  protected Page page;
  public String id;
  public int x;
  public int y;
  public boolean hidden = false;
  protected boolean focused = false;

  public Style normalStyle = new Style();
  public Style focusStyle = normalStyle;
  protected Style activeStyle = normalStyle;

  // Width mode 2 takes the widest child's width, any other mode baseWidth.
  protected int widthMode = 0;
  protected int baseWidth;

  // 1 left, 2 centered.
  protected int alignment = 1;

  public Element(Page page) {
    this.page = page;
    baseWidth = page.getContentWidth();
  }

  protected abstract void measure();

  public abstract int getWidth();

  public abstract int getHeight();

  public abstract void paint(int scroll, Graphics g);

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Fills styles that the page's records left unset.
   */
  public void applyStyle(Page page) {
    if (normalStyle == null) {
      normalStyle = new Style();
    }
    if (focusStyle == null) {
      focusStyle = normalStyle;
    }
    activeStyle = focused ? focusStyle : normalStyle;
  }

  public boolean isFocusable() {
    return false;
  }

  public void setFocused(boolean focused) {
    this.focused = focused;
    activeStyle = focused && focusStyle != null ? focusStyle : normalStyle;
  }

  public boolean handleKey(int gameAction) {
    return false;
  }

  public Element findItem(String id) {
    return id.equals(this.id) ? this : null;
  }

  /**
   * Only visible focusable elements take taps.
   */
  public Element findItemAt(int px, int py) {
    if (!hidden && isFocusable() && px >= x && px < x + getWidth() && py >= y && py < y + getHeight()) {
      return this;
    }
    return null;
  }

  public void setHighlight(int level) {
  }

  public final int getAlignment() {
    return alignment;
  }

  public final void setAlignment(int alignment) {
    this.alignment = alignment;
  }

  public final Style getFocusStyle() {
    return focusStyle;
  }

  public final void setFocusStyle(Style style) {
    focusStyle = style;
  }

  public final void setType(String type) {
    id = type;
  }

}
