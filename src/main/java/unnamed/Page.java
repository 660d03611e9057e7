/*
 * Runs one screen of the client: it places a root Element under a header of title and icon, routes
 * key and touch input, and paints the content together with a loading bar, page dots, a scroll bar
 * and an optional popup list of actions. Input goes to the popup list when it is open and
 * otherwise to the root. Keys or taps the root does not take either scroll the view or become
 * left, right, main, about or back actions sent to the midlet. update(time) is meant to run each
 * frame; it eases scrollPos toward scrollTarget and drives the loading, scroll bar and dot
 * animations that paint reads. screenWidth and screenHeight must be set before layout, since
 * relayout and the header geometry read them.
 */
package unnamed;

import com.weldetra.eventclient.EventMidlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Page
{
  // Background image and color
  private Image background = null;
  public int backgroundColor = 0xFFFFFF;

  // Margin
  private int margin = 0;

  // Scroll target/value.
  private int scrollTarget = 0;
  /**
   * scrollTarget is where key moves, drags and scrollToItem aim; scrollPos is the offset actually
   * drawn, which update eases toward the target.
   */
  private int scrollPos = 0;

  // The view height.
  private int viewHeight = screenHeight;

  // Midlet.
  private EventMidlet midlet;

  // The list of menu items.
  private FeedData items = new FeedData(4);

  // Flag indicating whether menu is open
  private boolean listOpen = false;

  // The list width and font.
  private int listWidth = 0;

  /**
   * Shared by every page; its height plus 4 is the row height that openList, paint and getListRow
   * each use, so the drawn rows and the hit test line up.
   */
  private static Font listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  // The selected item index in the list.
  private int selectedIndex = 0;

  // Title.
  private String title = null;

  // Icon.
  private Image icon = null;

  // Title color
  private int titleColor = 0xFFFFFF;

  // Title and hint fonts
  private Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private Font hintFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * When set, openList builds a translucent image drawn behind the popup list; otherwise paint
   * fills a solid box.
   */
  public static boolean useCache = true;
  public static boolean debugMode = false;
  private static NamedResource selectResource;
  /**
   * Sent to the midlet for the left and right keys and for horizontal swipes.
   */
  public static final NamedResource leftResource;
  public static final NamedResource rightResource;

  // Alignment mode.
  private int alignMode = 2;

  // Flag indicating whether we're loading.
  private boolean loading = false;

  // Offset into current loading thing.
  private int progressOffset = 0;

  // Subtitle, hint, and progress variables.
  public String subtitle;
  public String hint;
  /**
   * -1 shows a sliding block; otherwise the bar fills progressValue out of progressMax.
   */
  public int progressMax = -1;

  public int progressValue;

  // Press position.
  private int pressY;
  private int pressX;

  /**
   * Last touch y, updated on press and on each drag step, so handleScroll scrolls by the movement
   * since the previous event.
   */
  private int lastY;

  // The page count and index.
  public int pageCount = 1;
  /**
   * 1-based index of the highlighted page dot.
   */
  public int pageIndex = 1;

  /**
   * Grey level of the current page dot, pulsed by update.
   */
  private int dotShade;

  public String name;
  /**
   * Sent when a key or tap is left unhandled; null sends nothing.
   */
  public NamedResource backAction = null;
  /**
   * While set, any key only sends a stopvideo action.
   */
  public boolean videoActive = false;

  public final void openList()
  {
    if (items.size() <= 0)
      return;

    if (listOpen)
      return;

    // The shadow is sized at open time from the item count and widest label, with a 20 pixel
    // border on each side: row height 24, three items and listWidth 100 give a 140 by 112 image.
    if (useCache)
    {
      int rowHeight = listFont.getHeight() + 4;

      int[] pixels = new int[(rowHeight * items.size() + 40) * (listWidth + 40)];

      for (int i = 0; i < pixels.length; i += 1)
        pixels[i] = 0xE3FFFFFF;

      listShadow = Image.createRGBImage(pixels, listWidth + 40, rowHeight * items.size() + 40, true);
    }

    listOpen = true;
  }

  public final void addAction(NamedResource action)
  {
    items.add(action);

    int labelWidth;

    // listWidth only grows, tracking the widest label in listFont.
    if ((labelWidth = listFont.stringWidth(action.label)) > listWidth)
      listWidth = labelWidth;
  }

  public final void setSelectedIndex(int index)
  {
    selectedIndex = index;
  }

  public final void resetScroll()
  {
    scrollTarget = 0;
    scrollPos = 0;
  }

  public final int getContentWidth()
  {
    // The width ListPanel wraps its text against.
    return screenWidth - margin - margin;
  }

  public final int getViewHeight()
  {
    return viewHeight;
  }

  protected final void handleKey(int keyCode, int gameAction)
  {
    if (loading)
      return;

    if (videoActive)
    {
      NamedResource stopAction = new NamedResource();

      stopAction.name = "stopvideo";
      midlet.handleAction(stopAction, this, null);
      return;
    }

    // While the list is open every key is consumed here; up and down wrap around, so up from 0
    // with three items selects 2.
    if (listOpen)
    {
      if (gameAction == Canvas.UP)
      {
        --selectedIndex;

        if (selectedIndex < 0)
          selectedIndex = items.size() - 1;

      }

      else if (gameAction == Canvas.DOWN)
      {
        selectedIndex = (selectedIndex + 1) % items.size();

      }
      else if (gameAction == Canvas.FIRE)
        midlet.handleAction((NamedResource)items.get(selectedIndex), this, null);

      return;
    }

    else if (keyCode == Canvas.KEY_STAR)
    {
      // The star key opens the about link without consulting the root.
      NamedResource aboutAction = new NamedResource();

      aboutAction.name = "link:about";
      midlet.handleAction(aboutAction, this, null);
      return;
    }

    else if (root != null)
      if (!root.handleKey(gameAction))
      {
        // Keys the root refuses scroll the view only when the content is taller than the view.
        if (root.getHeight() > viewHeight)
        {
          if (gameAction == Canvas.DOWN)
          {
            int remaining;

            // Scrolling may run 10 pixels past the bottom and moves at most 60 per press: root
            // 500, view 300 and target 150 give remaining 60 and target 210, after which remaining
            // is 0 and the view stops.
            if ((remaining = root.getHeight() - scrollTarget - viewHeight + 10) > 0)
              scrollTarget += Math.min(remaining, 60);

          }
          else if (gameAction == Canvas.UP)
            scrollTarget -= Math.min(60, scrollTarget);

          // In simple mode the view jumps at once instead of being eased by update.
          if (GameLoopCanvas.simpleMode)
            scrollPos = scrollTarget;
        }

        // The same key is still checked after any scroll: every unhandled key other than left,
        // right or 1, the scroll keys included, sends backAction when one is set.
        if (gameAction == Canvas.LEFT)
          midlet.handleAction(leftResource, this, null);
        else if (gameAction == Canvas.RIGHT)
          midlet.handleAction(rightResource, this, null);
        else if (keyCode == Canvas.KEY_NUM1)
        {
          NamedResource mainAction = new NamedResource();

          mainAction.name = "main";
          midlet.handleAction(mainAction, this, null);
        }
        else if (backAction != null)
          midlet.handleAction(backAction, this, null);
      }
  }

  protected final void handleKeyRepeat(int keyCode, int gameAction)
  {
    // Repeats act exactly like fresh presses, list moves and actions included.
    handleKey(keyCode, gameAction);
  }

  protected final void handleScroll(int y)
  {
    // A positive delta means the finger moved up, which scrolls the content down.
    int delta = lastY - y;

    lastY = y;
    if (root.getHeight() > viewHeight)
    {
      int remaining;

      if (delta > 0)
      {
        if ((remaining = root.getHeight() - scrollTarget - viewHeight + 10) > 0)
          scrollTarget += Math.min(remaining, delta);
      }

      else
        scrollTarget -= Math.min(-delta, scrollTarget);

      // Drag scrolling applies at once, with no easing.
      scrollPos = scrollTarget;
    }
  }

  protected final void handlePress(int x, int y)
  {
    pressX = x;
    pressY = y;

    // Seeds lastY so the first drag step measures from the press point.
    lastY = y;

    if (listOpen)
    {
      int row;

      // On the open list a press only highlights the row; the action waits for a release on the
      // same row.
      if ((row = getListRow(x, y)) != -1)
        selectedIndex = row;

    }
    else
    {
      Element item;

      // Adding scrollPos turns the screen y into a content y; only a Container root can take focus
      // from a touch.
      if (root != null && (item = root.findItemAt(x, y + scrollPos)) != null)
        if (root instanceof Container)
        {
          Container container = (Container)root;

          container.setFocusIndex(container.items.indexOf(item));
        }
    }
  }

  protected final void handleRelease(int x, int y)
  {
    int dx = pressX - x;
    int dy = pressY - y;
    int distance;

    distance = Math.abs(dx);

    // A mostly horizontal drag counts as a swipe.
    boolean swipe = distance > Math.abs(dy) * 5 && distance > 20;

    if (swipe)
    {
      // dx is press minus release, so dragging right makes dx negative and sends the left action:
      // a press at 100 and a release at 160 with dy 5 give 60 > 25 and 60 > 20, a left swipe.
      if (dx < 0)
        midlet.handleAction(leftResource, this, null);
      else
        midlet.handleAction(rightResource, this, null);

      return;
    }

    // Swipes are checked first, so they act even while the list is open.
    if (listOpen)
    {
      // The release must land on the row the press highlighted.
      if (getListRow(x, y) == selectedIndex)
        midlet.handleAction((NamedResource)items.get(selectedIndex), this, null);

      return;
    }

    if (root != null)
    {
      Element item;

      // Like an unused key, a tap that no item takes sends backAction when one is set.
      if ((item = root.findItemAt(x, y + scrollPos)) == null || !item.handleKey(Canvas.FIRE))
        if (backAction != null)
          midlet.handleAction(backAction, this, null);
    }
  }

  /**
   * Height above the content: the title font height plus 2, or the icon height if that is taller,
   * plus the margin.
   */
  private int getTitleBlockHeight()
  {
    int height = 0;

    if (title != null)
      height += titleFont.getHeight() + 1 + 1;

    if (icon != null)
      height = Math.max(height, icon.getHeight());

    height += margin;

    return height;
  }

  public final int getBottomY()
  {
    // Last usable y above the bottom margin; isItemVisible and isYVisible test against it.
    return screenHeight - 1 - margin;
  }

  public final void setRoot(Element element)
  {
    root = element;

    relayout();
    element.applyStyle(this);
    element.setFocused(true);
  }

  public final void relayout()
  {
    // Measuring first gives getHeight and getWidth the values the positioning below needs.
    root.measure();

    int top = getTitleBlockHeight();
    int bottom = getBottomY();

    int titleHeight = 0;
    int iconHeight = 0;

    if (title != null)
      titleHeight = titleFont.getHeight() + 1 + 1;

    if (icon != null)
      iconHeight = icon.getHeight();

    // The view height leaves a margin above and below, besides the header.
    viewHeight = screenHeight - margin - Math.max(titleHeight, iconHeight) - margin;

    int posY = top;

    // Center vertically when the content fits.
    if (alignMode == 2)
    {
      int rootHeight;

      // Centers the root between header and bottom: header 22, bottom 319 and height 100 give posY
      // (297 >> 1) + 22 - 50 = 120.
      if ((rootHeight = root.getHeight()) < viewHeight)
        posY = (bottom - top >> 1) + top - (rootHeight >> 1);
    }

    int posX;

    // Left aligned, otherwise centered horizontally.
    if (root.getAlignment() == 1)
      posX = margin;
    else
      posX = (screenWidth - 1 - margin - margin >> 1) + margin - (root.getWidth() >> 1);

    root.setPosition(posX, posY);
  }

  public final void setBackground(Image image)
  {
    background = image;
  }

  public final void paint(Graphics graphics)
  {
    int width;

    width = screenWidth;

    int height;

    height = screenHeight;

    // Clears the whole screen to backgroundColor before the optional background image is centered
    // on it.
    graphics.setClip(0, 0, width, height);
    graphics.setColor(backgroundColor);
    graphics.fillRect(0, 0, width, height);

    if (background != null)
      graphics.drawImage(background, (width >> 1) - (background.getWidth() >> 1), (height >> 1) - (background.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

    if (icon != null)
      graphics.drawImage(icon, (width >> 1), 0, Graphics.TOP | Graphics.HCENTER);

    if (title != null)
    {
      graphics.setFont(titleFont);

      int titleHeight;
      int titleY;

      titleHeight = titleFont.getHeight() + 2;
      titleY = 0;

      // With an icon, the title is centered vertically on the icon's height.
      if (icon != null)
        titleY = (icon.getHeight() >> 1) - (titleHeight >> 1);

      graphics.setColor(titleColor);
      graphics.drawString(title, (width >> 1), titleY + 1, Graphics.TOP | Graphics.HCENTER);
    }

    // While loading, only the header, hint and progress bar are drawn; content, dots and the list
    // are skipped.
    if (loading)
    {
      int centerX;
      int centerY;

      centerX = width >> 1;

      centerY = height >> 1;

      if (hint != null)
      {
        graphics.setFont(hintFont);
        graphics.setColor(0);

        int hintHeight = hintFont.getHeight();

        graphics.drawString(hint, centerX, centerY - hintHeight - 4, Graphics.TOP | Graphics.HCENTER);
      }

      graphics.setColor(0xBBBBBB);
      graphics.drawRect(centerX - 50, centerY - 5, 100, 10);
      graphics.setColor(0xFF9999);

      // The 20 pixel block slides by progressOffset, 0 to 79, so it stays inside the 100 pixel
      // frame.
      if (progressMax == -1)
        graphics.fillRect(centerX - 50 + progressOffset, centerY - 4, 20, 9);
      else
      {
        // Fills in proportion: value 30 of 120 gives 25 pixels.
        graphics.fillRect(centerX - 50, centerY - 4, 100 * progressValue / progressMax, 9);
      }
      return;
    }

    int clipY = margin;
    int clipHeight;

    clipHeight = viewHeight;

    if (title != null)
      clipY = titleFont.getHeight() + 2 + margin;

    if (icon != null)
      clipY = Math.max(clipY, icon.getHeight() + margin);

    // Clips the content to the area below the header, where relayout places it.
    graphics.setClip(0, clipY, width, clipHeight);

    if (root != null)
      root.paint(scrollPos, graphics);

    graphics.setClip(0, 0, width, height);

    // Scroll bar, shown while scrolling.
    if (animating)
    {
      if (root != null)
      {
        if (root.getHeight() > viewHeight)
        {
          int contentHeight = root.getHeight();
          int track;
          int barY;

          // The scroll bar uses 8 fractional bits: with viewHeight 303 and content 600, track is
          // 300 << 8 and track / content is 128, so the bar is 150 high, and at scrollPos 200 it
          // starts 99 pixels below the header.
          track = (viewHeight - 3) << 8;

          int barHeight = track * (track / contentHeight) >> 16;

          barY = track * ((scrollPos << 8) / contentHeight) >> 16;

          graphics.setColor(0xFF9955);
          graphics.fillRect(width - 5, getTitleBlockHeight() + barY, width - 5 + 4, barHeight);
        }
      }
    }

    if (pageCount > 1)
    {
      graphics.setColor(0x555555);

      // Dots are 6 pixels wide on a 10 pixel pitch, so pageCount * 10 - 4 is the width of the row
      // of dots, which is centered on the screen.
      int dotsX = (width >> 1) - (pageCount * 10 - 4 >> 1);

      int dotsY = height - 16;

      for (int dot = 0; dot < pageCount; dot += 1)
        graphics.fillRect(dotsX + dot * 10, dotsY, 6, 6);

      // The current dot is redrawn over the grey in the pulsing shade; pageIndex is 1-based.
      graphics.setColor(dotShade, dotShade, dotShade);
      graphics.fillRect(dotsX + (pageIndex - 1) * 10, dotsY, 6, 6);
    }

    if (listOpen)
    {
      int rowHeight = listFont.getHeight() + 4;
      int count = items.size();

      int listHeight = count * rowHeight;

      int listX;

      // The same centering as getListRow, which must match for taps to land on the drawn rows.
      listX = (screenWidth >> 1) - (listWidth >> 1) - 2;

      int listY;

      listY = (screenHeight >> 1) - (listHeight >> 1);

      if (listShadow == null)
      {
        graphics.setColor(0x772222);
        graphics.fillRect(listX, listY, listWidth + 4, listHeight);
      }
      else
      {
        graphics.setColor(0);
        graphics.drawRect(listX - 21, listY - 21, listWidth + 41, listHeight + 41);
        graphics.drawImage(listShadow, listX - 20, listY - 20, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setColor(0xFF7800);
      // The highlight bar extends past the list box on both sides.
      graphics.fillRect(listX - 6, listY + rowHeight * selectedIndex, listWidth + 16, rowHeight);
      graphics.setColor(0);
      graphics.setFont(listFont);
      listY += 2;

      listX += 2;

      for (int index = 0; index < count; index += 1)
      {
        NamedResource item = (NamedResource)items.get(index);

        if (index == selectedIndex)
          graphics.setColor(0xFFFFFF);
        else
          graphics.setColor(0);

        graphics.drawString(item.label, listX, listY, Graphics.TOP | Graphics.LEFT);
        listY = listY + rowHeight;
      }
    }
  }

  private int getListRow(int x, int y)
  {
    int rowHeight = listFont.getHeight() + 4;
    int count = items.size();
    int listX = (screenWidth >> 1) - (listWidth >> 1) - 2;
    int listY = (screenHeight >> 1) - (rowHeight * count >> 1);
    // A y above the list is caught here because integer division would round a small negative
    // offset to row 0.
    int row = y < listY ? -1 : (y - listY) / rowHeight;
    int offsetX = x - listX;

    // The hit area spans listWidth from the box's left edge.
    if (row >= 0 && row < count && offsetX >= 0 && offsetX < listWidth)
      return row;

    return -1;
  }

  public final void setMargin(int value)
  {
    margin = value;
  }

  public final void setMidlet(EventMidlet value)
  {
    midlet = value;
  }

  public final void setAlignMode(int value)
  {
    alignMode = value;
  }

  public final void setTitleColor(int value)
  {
    titleColor = value;
  }

  public final void setTitle(String value)
  {
    title = value;
  }

  public final void setIcon(Image value)
  {
    icon = value;
  }

  public final boolean isItemVisible(Element element)
  {
    // True when any part of the element lies between the header and the bottom edge after
    // scrolling.
    if (element.y + element.getHeight() - scrollPos > getTitleBlockHeight())
      if (element.y - scrollPos < getBottomY())
        return true;

    return false;
  }

  public final boolean isYVisible(int y)
  {
    // ListPanel uses this to accept a selection only on a row whose top is on screen.
    if (y - scrollPos >= getTitleBlockHeight() && y - scrollPos < getBottomY())
      return true;

    return false;
  }

  public final int getFocusIndex()
  {
    if (root != null && root instanceof Container)
    {
      Container container = (Container)root;

      return container.getFocusIndex();
    }

    // -1 when there is no Container root.
    return -1;
  }

  public final void setFocusIndex(int index)
  {
    if (root != null && root instanceof Container)
    {
      Container container = (Container)root;

      container.setFocusIndex(index);
    }
  }

  public final void handleItemAction(Element element, NamedResource action)
  {
    // Passing the element tells the midlet which item produced the action.
    midlet.handleAction(action, this, element);
  }

  public final void update(int time)
  {
    // progressOffset advances once every 16 time units and cycles from 0 to 79.
    if (loading)
      progressOffset = (time >> 4) % 80;

    if (root != null)
      root.setHighlight(time);

    if (scrollPos < scrollTarget)
    {
      int step;

      // Easing moves a tenth of the distance per tick, but at least 3, and is clamped so it never
      // overshoots: 100 away steps 10, 20 away steps 3.
      if ((step = (scrollTarget - scrollPos) / 10) < 3)
        step = 3;

      scrollPos += step;

      if (scrollPos > scrollTarget)
        scrollPos = scrollTarget;

      // Stamps the last scroll movement; paint shows the scroll bar for 1000 time units after it.
      lastTickTime = time;
    }

    else if (scrollPos > scrollTarget)
    {
      int step;

      if ((step = (scrollPos - scrollTarget) / 10) < 3)
        step = 3;

      scrollPos -= step;

      if (scrollPos < scrollTarget)
        scrollPos = scrollTarget;

      lastTickTime = time;
    }

    animating = time - lastTickTime < 1000;

    // A triangle wave that runs from 255 down to 0 and back as time grows.
    dotShade = Math.abs((time >> 2) % 511 - 255);
  }

  public final boolean isLoading()
  {
    return loading;
  }

  public final void setLoading(boolean value)
  {
    // Each call resets the bar to the sliding block; callers set progressMax afterwards for a
    // measured bar.
    progressMax = -1;
    loading = value;
  }

  public final void scrollToItem(Element element)
  {
    // Aims the scroll offset at the element's y, eased in by update; an element already visible
    // leaves the scroll alone.
    if (!isItemVisible(element))
      scrollTarget = element.y;
  }

  public static int screenWidth;
  public static int screenHeight;
  public static Hashtable cache = new Hashtable();

  // The platform codes for selection.
  private static final Object[][] PLATFORM_CODES = { { "Nokia", new Integer( -6), new Integer( -7) }, { "ricsson", new Integer( -6), new Integer( -7) }, { "iemens", new Integer( -1), new Integer( -4) }, { "otorola", new Integer( -21), new Integer( -22) }, { "harp", new Integer( -21), new Integer( -22) }, { "j2me", new Integer( -6), new Integer( -7) } };

  /**
   * Builds the shared resources named select, left and right once, when the class loads.
   */
  static
  {
    // Select.
    selectResource = new NamedResource();
    selectResource.label = "Select";
    selectResource.name = "select";

    // Left/right.
    leftResource = new NamedResource();
    leftResource.name = "left";
    rightResource = new NamedResource();
    rightResource.name = "right";

    // Get platform code.
    String platform = System.getProperty("microedition.platform");

    for ( int index = 0; index < PLATFORM_CODES.length; index++ )
    {
      if ( platform.indexOf( (String) PLATFORM_CODES[index][0] ) != -1 )
      {
        // Check alternate platform.
        if ( index == 1 )
        {
          if (platform.indexOf("P900") != -1 || platform.indexOf("P908") != -1)
          {
            // P900.
            int rightKey = ( ( Integer ) PLATFORM_CODES[index][2] ).intValue();
            int leftKey = ( ( Integer ) PLATFORM_CODES[index][1] ).intValue();
            break;
          }
        }

        // Get codes.
        int leftKey = ( ( Integer ) PLATFORM_CODES[ index ][1] ).intValue();
        int rightKey = ( ( Integer ) PLATFORM_CODES[ index ][2] ).intValue();
        break;
      }
    }
  }

  /**
   * Created by openList when useCache is set; while it is null, paint draws a plain box instead.
   */
  private Image listShadow = null;
  private int lastTickTime = 0;
  /**
   * Set by update while scrolling has moved within the last 1000 time units; it gates the scroll
   * bar.
   */
  private boolean animating = false;
  /**
   * The content element; relayout, setRoot and handleScroll read it without a null check.
   */
  public Element root;
}
