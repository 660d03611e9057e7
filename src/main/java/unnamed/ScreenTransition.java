/*
 * Base for page transitions: renderTransition paints both pages into offscreen images of the
 * screen size and hands them to the subclass's blend, after which the subclass draws frames
 * through paint and advances them through update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenTransition {

  public final void renderTransition(Page from, Page to) {
    int width = Page.screenWidth;
    int height = Page.screenHeight;
    Image screenBefore = Image.createImage(width, height);
    from.paint(screenBefore.getGraphics());
    Image screenNext = Image.createImage(width, height);
    to.paint(screenNext.getGraphics());
    blend(screenBefore, screenNext);
  }

  protected abstract void blend(Image before, Image next);

  public abstract void paint(Graphics g);

  public abstract boolean update(int time);

}
