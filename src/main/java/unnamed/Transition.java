package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slides one page image across another; offset is the x where the right image begins.
 */
public final class Transition
  extends ScreenTransition
{
  // The offset at where the right page starts.
  private int offset;

  // Left and right screen images
  private Image leftImage;
  private Image rightImage;

  // Direction.
  private int direction = -1;

  // The start time.
  private int startTime = -1;

  public Transition(int step)
  {
    // The sign is flipped, so a positive step takes the shrinking-offset path in update.
    direction = -step;
  }

  /**
   * The first call fixes the start time. Returns false once the slide ends. A full width takes 400
   * time units: width 240 at t=200 gives offset 120.
   */
  public final boolean update(int time)
  {
    if (startTime == -1)
      startTime = time;

    int t = time - startTime;

    if (direction > 0)
    {
      offset = t * leftImage.getWidth() / 400;

      if (offset >= leftImage.getWidth())
        return false;

      return true;
    }

    offset = leftImage.getWidth() - (t * leftImage.getWidth() / 400);

    if (offset < 0)
    {
      offset = 0;
      return false;
    }

    return true;
  }

  /**
   * Must run before update or paint, which both read leftImage.
   */
  protected final void blend(Image first, Image second)
  {
    if (direction > 0)
    {
      offset = 0;

      leftImage = second;
      rightImage = first;
    }

    else
    {
      offset = first.getWidth();
      leftImage = first;
      rightImage = second;
    }
  }

  public final void paint(Graphics graphics)
  {
    graphics.drawImage(leftImage, offset - leftImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(rightImage, offset, 0, Graphics.TOP | Graphics.LEFT);
  }
}
