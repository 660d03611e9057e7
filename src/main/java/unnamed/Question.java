/*
 * Question keeps the typed answer for types 1 to 4 and one flag per choice for types 5 and 6, with
 * cursor on the focused choice. addChoice reallocates the flags, so choices go in before any
 * selection. measure sizes rows from the normal style's font and the unchecked image, while paint
 * uses the active style. getIntValue returns the first chosen id, so for type 6 it reports only
 * the first.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One quiz entry. Types 1 text, 2 e-mail, 3 phone and 4 numeric take a typed answer: FIRE sends
 * the action "edit" and the midlet calls setText. Type 5 takes one choice and type 6 several:
 * UP/DOWN move among the choices, returning false past the ends, and FIRE toggles.
 */
public final class Question extends Element {

  public int number;
  public String text = "";
  public int type = 1;
  public Image image;
  public Image checkedImage;
  public FeedData choices = new FeedData();

  private String answer = "";
  private boolean[] selected = new boolean[0];
  private int cursor = 0;
  private int height;

  /**
   * One "edit" action shared by every question; the page tells them apart by the element passed
   * with it.
   */
  private static NamedResource editAction = new NamedResource();
  static {
    editAction.name = "edit";
  }

  public Question(Page page) {
    super(page);
  }

  public final void addChoice(Choice choice) {
    choices.add(choice);
    // A fresh array per choice clears earlier selections and keeps selected.length equal to
    // choices.size(), which FIRE and paint index by.
    selected = new boolean[choices.size()];
  }

  public final String getText() {
    return answer;
  }

  public final void setText(String text) {
    answer = text;
  }

  /**
   * The id of the chosen choice, or -1 when none is chosen.
   */
  public final int getIntValue() {
    for (int i = 0; i < selected.length; i++) {
      if (selected[i]) {
        return ((Choice)choices.get(i)).id;
      }
    }
    return -1;
  }

  public final boolean[] getSelections() {
    return selected;
  }

  private boolean hasChoices() {
    return type == 5 || type == 6;
  }

  public final boolean isFocusable() {
    return true;
  }

  public final boolean handleKey(int gameAction) {
    if (!hasChoices()) {
      if (gameAction == Canvas.FIRE) {
        page.handleItemAction(this, editAction);
        return true;
      }
      return false;
    }
    // UP at the first choice and DOWN at the last return false, so the parent moves the focus on.
    if (gameAction == Canvas.UP && cursor > 0) {
      cursor--;
      return true;
    } else if (gameAction == Canvas.DOWN && cursor < choices.size() - 1) {
      cursor++;
      return true;
    } else if (gameAction == Canvas.FIRE && choices.size() > 0) {
      // Type 5 clears every flag before setting the toggled one: choices A and B with A chosen,
      // FIRE on B gives [false, true]; FIRE on a chosen one leaves none.
      boolean value = !selected[cursor];
      if (type == 5) {
        selected = new boolean[choices.size()];
      }
      selected[cursor] = value;
      return true;
    }
    return false;
  }

  private int rowHeight(Font font) {
    // Only the unchecked image sets the row height; a taller checked image is not counted.
    return image == null ? font.getHeight() : Math.max(font.getHeight(), image.getHeight());
  }

  protected final void measure() {
    Font font = Item.fontOf(normalStyle);
    int rows = hasChoices() ? choices.size() : 1;
    // Question line, then one row per choice or one answer row, plus padding above, between and
    // below: three choices, a 14-pixel font, a 16-pixel image and padding 2 give 14+48+6 = 68.
    height = font.getHeight() + rows * rowHeight(font) + normalStyle.padding * 3;
  }

  public final int getWidth() {
    return baseWidth;
  }

  public final int getHeight() {
    return height;
  }

  /**
   * The question, then its choices with their images, or the answer in a box. The focused choice
   * is underlined.
   */
  public final void paint(int scroll, Graphics g) {
    Font font = Item.fontOf(activeStyle);
    int padding = activeStyle.padding;
    int px = x + padding;
    int py = y - scroll + padding;
    g.setFont(font);
    g.setColor(activeStyle.color);
    g.drawString(text, px, py, Graphics.TOP | Graphics.LEFT);
    py += font.getHeight() + padding;
    if (!hasChoices()) {
      // The box spans the base width less padding on both sides, the -1 keeping drawRect's extra
      // pixel inside.
      g.drawRect(px, py, baseWidth - padding * 2 - 1, font.getHeight());
      g.drawString(answer, px + 2, py, Graphics.TOP | Graphics.LEFT);
      return;
    }
    int row = rowHeight(font);
    for (int i = 0; i < choices.size(); i++) {
      Image mark = selected[i] ? checkedImage : image;
      int tx = px;
      if (mark != null) {
        g.drawImage(mark, px, py, Graphics.TOP | Graphics.LEFT);
        tx += mark.getWidth() + padding;
      }
      String label = ((Choice)choices.get(i)).label;
      g.drawString(label, tx, py, Graphics.TOP | Graphics.LEFT);
      // The cursor shows only while the question holds the focus.
      if (focused && i == cursor) {
        g.drawLine(tx, py + font.getHeight() - 1, tx + font.stringWidth(label), py + font.getHeight() - 1);
      }
      py += row;
    }
  }

}
