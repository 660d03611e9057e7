/*
 * An Item wraps its caption into lines once, when the text is set, and caches the width and height
 * the layout reads back. measure sizes with the normal style while paint draws with the active
 * style, so a focus style with other padding or font draws inside the box measured for the normal
 * one. FIRE hands the action to the page and saves the caption; FIRE on a playing item sends
 * "stopvideo" and brings that caption back.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An icon and a wrapped caption. FIRE on a clickable item hands its action to the page; on a
 * playing item it stops the playback instead.
 */
public class Item extends Element {

  public String caption;
  public Image icon;
  public NamedResource action;
  public boolean clickable = true;
  public boolean playing = false;
  // The caption before the action ran; playback shows "Stop Playback" in its place.
  private String ownCaption;

  private String[] lines = new String[0];
  private int width;
  private int height;

  public Item(Page page) {
    super(page);
  }

  public Item(Page page, String text, Image icon, Style normal, Style focus) {
    super(page);
    this.icon = icon;
    normalStyle = normal;
    focusStyle = focus;
    activeStyle = normal;
    setText(text);
  }

  public final void setText(String text) {
    caption = text;
    measure();
  }

  static Font fontOf(Style style) {
    return style.font != null ? style.font : Font.getDefaultFont();
  }

  protected void measure() {
    Font font = fontOf(normalStyle);
    int padding = normalStyle.padding;
    int iconWidth = icon == null ? 0 : icon.getWidth() + padding;
    // The text column is the content width less padding on both sides and the icon column: 240
    // content, padding 2 and a 16-pixel icon give 240-2-2-18 = 218.
    int textWidth = page.getContentWidth() - padding - padding - iconWidth;
    // Both widths are equal, so every line wraps to the text column; a null caption gives no lines
    // at all.
    lines = caption == null ? new String[0] : wrapText(caption, font, textWidth, textWidth);
    int widest = 0;
    for (int i = 0; i < lines.length; i++) {
      widest = Math.max(widest, font.stringWidth(lines[i]));
    }
    width = iconWidth + widest + padding + padding;
    // Three lines of a 14-pixel font beside a 16-pixel icon with padding 2 give max(16, 42) + 4 =
    // 46.
    height = Math.max(icon == null ? 0 : icon.getHeight(), lines.length * font.getHeight()) + padding + padding;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void paint(int scroll, Graphics g) {
    int px = x + activeStyle.padding;
    // Subtracting scroll turns the layout position into a screen position.
    int py = y - scroll + activeStyle.padding;
    if (icon != null) {
      g.drawImage(icon, px, py, Graphics.TOP | Graphics.LEFT);
      px += icon.getWidth() + activeStyle.padding;
    }
    Font font = fontOf(activeStyle);
    g.setFont(font);
    g.setColor(activeStyle.color);
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], px, py + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  public boolean isFocusable() {
    return clickable;
  }

  /**
   * Returns true only when the key was used, so any other key, and FIRE on a non-clickable or
   * action-less item, goes to the parent.
   */
  public boolean handleKey(int gameAction) {
    if (gameAction == Canvas.FIRE && clickable && action != null) {
      if (playing) {
        NamedResource stop = new NamedResource();
        stop.name = "stopvideo";
        page.handleItemAction(this, stop);
        playing = false;
        setText(ownCaption);
      } else {
        // Saved before the page runs the action, since the action may replace the caption through
        // setText.
        ownCaption = caption;
        page.handleItemAction(this, action);
      }
      return true;
    }
    return false;
  }

  /**
   * Breaks text at spaces and newlines: the first line fits firstLineWidth, the others width. A
   * line that starts where no word fits is left empty. A trailing newline stays on the last line.
   */
  public static String[] wrapText(String text, Font font, int firstLineWidth, int width) {
    FeedData lines = new FeedData();
    int limit = firstLineWidth;
    int start = 0;
    // Each pass emits one line and moves start past it; after the first pass limit becomes width.
    while (start < text.length()) {
      int end = start;
      int lastSpace = -1;
      // Grows the line while the characters from start through end still fit and no newline comes;
      // lastSpace keeps the last space inside.
      while (end < text.length() && text.charAt(end) != '\n'
          && font.substringWidth(text, start, end - start + 1) <= limit) {
        if (text.charAt(end) == ' ') {
          lastSpace = end;
        }
        end++;
      }
      // A final newline stays on the last line instead of opening an empty one: "ab\n" gives the
      // single line "ab\n".
      if (end == text.length() - 1 && text.charAt(end) == '\n') {
        lines.add(text.substring(start));
        start = text.length();
      } else if (end == text.length() || text.charAt(end) == '\n') {
        lines.add(text.substring(start, end));
        start = end + 1;
      } else if (lastSpace != -1) {
        lines.add(text.substring(start, lastSpace));
        start = lastSpace + 1;
      } else if (end > start || limit < width) {
        lines.add(text.substring(start, end));
        start = end;
      } else {
        lines.add(text.substring(start, start + 1));
        start++;
      }
      limit = width;
    }
    // Empty text still yields one line, so it keeps one line of height.
    if (lines.size() == 0) {
      lines.add("");
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (String)lines.get(i);
    }
    return result;
  }

}
