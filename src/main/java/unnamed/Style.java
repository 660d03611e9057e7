package unnamed;

import javax.microedition.lcdui.Font;

/**
 * One entry of the style table. fillColor -1 paints no background; a null font paints in the
 * default font.
 */
public final class Style {

  public int id;
  public int fillColor = -1;
  public int borderColor;
  public boolean border;
  public Font font;
  public int padding = 2;
  public boolean fullWidth;
  public int color;
  public boolean visible = true;

  public Style() {
  }

  public Style(Style other) {
    id = other.id;
    fillColor = other.fillColor;
    borderColor = other.borderColor;
    border = other.border;
    font = other.font;
    padding = other.padding;
    fullWidth = other.fullWidth;
    color = other.color;
    visible = other.visible;
  }

}
