/*
 * Lays out and draws a run of styled text labels that flow together like inline text: each label
 * continues the current visual row until it wraps or ends in a newline. The up and down keys can
 * move a highlight across chosen labels. Callers pass the labels and styles to setLines, and
 * optionally the selectable labels to setSelectable. measure then wraps everything once against
 * the page's content width, recording each label's row offset, its start x and the width of every
 * visual row. paint replays that layout with the page scroll, centers rows when alignment is 2,
 * and underlines the selected label while focused.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListPanel
  extends Element
{
  /**
   * Consumed by measure, which sets it to null once the layout is built.
   */
  private String[] labels;
  /**
   * Parallel to labels: styles[i] gives the font and color of labels[i].
   */
  private Style[] styles;

  /**
   * Per label, its wrapped lines with any trailing newline or empty last line removed; an empty
   * array means the label draws nothing.
   */
  private String[][] wrappedLines;
  /**
   * Per label, the y offset of its first line within the panel; rowX holds the x offset where that
   * first line starts on a shared row.
   */
  private int[] rowY;
  private int[] rowX;

  /**
   * Tallest font on the first visual row; paint adds it so that text anchored at its baseline on
   * the first row stays inside the top edge.
   */
  private int maxLineHeight;
  private int contentHeight;

  /**
   * Label indices that can be selected, in key order; selectValues is parallel and holds the
   * action name sent on FIRE.
   */
  private int[] selectableRows;
  private String[] selectValues;
  /**
   * Index into selectableRows, not into labels; -1 until the first down key picks the first
   * selectable label.
   */
  private int selectedRow = -1;

  private int maxRowWidth = 0;
  /**
   * Width of each visual row in order, indexed by the row counter in paint for centering.
   */
  private int[] rowWidths;

  private Font selectedFont = null;

  public ListPanel(Page page)
  {
    super(page);

    normalStyle = new Style();
    normalStyle.visible = false;
    normalStyle.padding = 0;
  }

  public final void setLines(String[] lines, Style[] lineStyles)
  {
    labels = lines;
    styles = lineStyles;
  }

  public final void setSelectable(int[] rows, String[] values)
  {
    selectableRows = rows;
    selectValues = values;
  }

  public final int getHeight()
  {
    return contentHeight;
  }

  public final int getWidth()
  {
    return maxRowWidth;
  }

  /**
   * Only panels given selectable rows take focus.
   */
  public final boolean isFocusable()
  {
    return selectableRows != null;
  }

  /**
   * The keys compared are the MIDP game actions, as Page passes them.
   */
  public final boolean handleKey(int key)
  {
    // Without selectable rows every key is left to the page, which then scrolls.
    if (selectableRows == null)
      return false;

    // FIRE with no selection falls through and, having no step, returns false.
    if (key == Canvas.FIRE)
      if (selectedRow != -1)
      {
        NamedResource action = new NamedResource();

        // The action carries only the name paired with the selected label and reaches the midlet
        // through Page.handleItemAction.
        action.name = selectValues[selectedRow];
        page.handleItemAction(this, action);
        return true;
      }

    int step = 0;

    if (key == Canvas.UP)
      step = -1;
    else if (key == Canvas.DOWN)
      step = 1;

    // From -1, down moves to entry 0 while up is refused; the ends do not wrap.
    if (step == 1 && selectedRow < selectableRows.length - 1 || step == -1 && selectedRow > 0)
    {
      int row = selectableRows[selectedRow + step];

      // Only move the selection to a row that is on screen.
      if (page.isYVisible(y + rowY[row]))
      {
        selectedRow += step;
        return true;
      }
    }

    // A refused move returns false so Page scrolls the view; once the target label's top is on
    // screen, a later press can select it.
    return false;
  }

  /**
   * When this panel is the page root, a tap finds no item, so on release Page sends its back
   * action when one is set.
   */
  public final Element findItemAt(int px, int py)
  {
    return null;
  }

  public final void paint(int scroll, Graphics graphics)
  {
    // Relies on measure having filled the layout arrays; with no labels there is nothing to draw.
    if (wrappedLines.length == 0)
      return;

    // Baseline of the first row in screen space: panel top, minus scroll, plus padding and the
    // tallest first-row font.
    int baseY = y - scroll + activeStyle.padding + maxLineHeight;
    int row = 0;
    // Starting lastY at the first label's own y keeps that label on row 0 instead of counting a
    // new row.
    int lastY = baseY + rowY[0];
    int index = 0;

    for (; index < wrappedLines.length; ++index)
    {
      // A label of only a newline, or an empty one, has no lines left: it draws and starts no row.
      if (wrappedLines[index].length == 0)
        continue;

      Style rowStyle = styles[index];

      graphics.setFont(rowStyle.font);
      graphics.setColor(rowStyle.color);

      int lineHeight = rowStyle.font.getHeight();
      int lineY = baseY + rowY[index];
      int lineX;

      // A change of y from the previous label means this label begins a new visual row.
      if (lastY != lineY)
        ++row;

      lastY = lineY;

      lineX = rowX[index] + x;

      // Centering shifts the row by half its free width: with maxRowWidth 22 and a row of 8, the
      // row starts 7 pixels right.
      if (alignment == 2)
        lineX += maxRowWidth - rowWidths[row] >> 1;

      if (selectedRow != -1)
        if (index == selectableRows[selectedRow])
        {
          if (focused)
          {
            if (selectedFont == null)
            {
              int face = rowStyle.font.getFace();
              int size = rowStyle.font.getSize();

              // The font is built from the first highlighted row and reused for every later
              // selection.
              selectedFont = Font.getFont(face, rowStyle.font.getStyle() | Font.STYLE_UNDERLINED, size);
            }

            graphics.setFont(selectedFont);
          }
        }

      String[] lines = wrappedLines[index];

      graphics.drawString(lines[0], lineX, lineY, Graphics.BASELINE | Graphics.LEFT);
      int line = 1;

      // Each continuation line opens a new visual row at the panel's left edge, one line height of
      // this label's font below the previous line.
      while (line < lines.length)
      {
        ++row;
        lastY = lineY = lineY + lineHeight;
        int wrappedX;

        if (alignment == 2)
          wrappedX = x + (maxRowWidth - rowWidths[row] >> 1);
        else
          wrappedX = x;

        graphics.drawString(lines[line], wrappedX, lineY, Graphics.BASELINE | Graphics.LEFT);
        line += 1;
      }
    }
  }

  protected final void measure()
  {
    // Layout is computed once; later calls keep the first result.
    if (wrappedLines != null)
      return;

    int contentWidth = page.getContentWidth();

    wrappedLines = new String[labels.length][];
    rowY = new int[labels.length];
    rowX = new int[labels.length];

    // Width left on the current visual row, passed to wrapText as the room for the label's first
    // line.
    int remaining = contentWidth;
    int firstLineHeight = -1;
    boolean firstLine = true;
    contentHeight = 0;
    int rowTop = 0;
    int rowLeft = 0;
    int lineHeight = Font.getDefaultFont().getHeight();

    maxRowWidth = 0;

    for (int index = 0; index < labels.length; ++index)
    {
      String text = labels[index];
      Style rowStyle;

      lineHeight = (rowStyle = styles[index]).font.getHeight();

      // Until a label wraps or ends a row, every label shares the first row, so its font counts
      // toward the first baseline.
      if (firstLine)
        firstLineHeight = Math.max(styles[index].font.getHeight(), firstLineHeight);

      rowY[index] = rowTop;
      rowX[index] = rowLeft;

      String[] lines = Item.wrapText(text, rowStyle.font, remaining, contentWidth);

      wrappedLines[index] = lines;

      // A single-line label stays on the row and uses up its width.
      if (lines.length == 1)
        remaining -= styles[index].font.stringWidth(lines[0]);

      else if (lines.length > 1)
      {
        // A wrapped label ends on a fresh row, so the room left is the full width minus its last
        // line.
        remaining = contentWidth - styles[index].font.stringWidth(lines[lines.length - 1]);

        firstLine = false;
        contentHeight += lines.length * lineHeight;
        rowLeft = 0;
      }

      // The next label starts where this label's last line ends.
      rowLeft += styles[index].font.stringWidth(lines[lines.length - 1]);

      // A trailing newline ends the row.
      if (lines[lines.length - 1].endsWith("\n"))
      {
        rowTop += lineHeight;
        rowLeft = 0;
        firstLine = false;
        remaining = contentWidth;
        // The newline itself is dropped so it is not drawn.
        lines[lines.length - 1] = lines[lines.length - 1].substring(0, lines[lines.length - 1].length() - 1);
      }

      // An empty last line, such as a label that was only a newline, is removed, and its row still
      // advances by one line.
      if (lines[lines.length - 1].length() == 0)
      {
        String[] trimmed = new String[lines.length - 1];

        System.arraycopy(lines, 0, trimmed, 0, trimmed.length);

        wrappedLines[index] = trimmed;
        rowTop += lineHeight;
      }

      // Wrapped lines past the first push later labels down; for a label whose only line is a
      // newline, the two line heights added above and the -1 here net one line height.
      rowTop += lineHeight * (wrappedLines[index].length - 1);
    }

    maxLineHeight = firstLineHeight;
    // Total height is the top of the last row plus one line of the last label's font.
    contentHeight = rowTop + lineHeight;

    FeedData widths = new FeedData();

    // Collect the width of every visual row for alignment.
    if (labels.length > 0)
    {
      int lastRowY = rowY[0];
      int rowWidth = 0;

      int index = 0;

      // For three single-line labels with rowY 0, 0 and 16 and widths 10, 12 and 8, this loop
      // gives rowWidths {22, 8} and maxRowWidth 22.
      for (; index < wrappedLines.length; ++index)
      {
        int line = 0;

        // Empty labels contribute no lines, so they neither add width nor start a row.
        while (line < wrappedLines[index].length)
        {
          int newRow;

          // A label's first line joins the current row unless its y differs; later lines always
          // open a row, flushing the width gathered so far.
          if (line == 0)
            newRow = lastRowY == rowY[index] ? 0 : 1;
          else
            newRow = 1;

          if (newRow != 0)
          {
            widths.add(new Integer(rowWidth));

            if (rowWidth > maxRowWidth)
              maxRowWidth = rowWidth;

            rowWidth = 0;
          }

          rowWidth += styles[index].font.stringWidth(wrappedLines[index][line]);

          // The next label continues the row of this label's last line.
          lastRowY = rowY[index] + line * styles[index].font.getHeight();
          line += 1;
        }
      }

      // Flushes the final row, which counts toward the widest too.
      widths.add(new Integer(rowWidth));

      if (rowWidth > maxRowWidth)
        maxRowWidth = rowWidth;

      rowWidths = new int[widths.size()];

      for (int i = 0; i < widths.size(); ++i)
        rowWidths[i] = ((Integer)widths.get(i)).intValue();
    }

    // The source strings are no longer needed once wrapped.
    labels = null;
  }
}
