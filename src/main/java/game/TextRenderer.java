package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one font and colour. Alignments are Graphics anchors: HCENTER and RIGHT place
 * each line in its width, VCENTER places the block in its height.
 */
public final class TextRenderer
{
  public Font font;
  public int color;
  public int lineHeight;
  public int lineGap = 2;

  public TextRenderer(Font font, int color)
  {
    this.font = font;
    this.color = color;
    this.lineHeight = font.getHeight();
  }

  /**
   * Word-wrapped lines of text as { start, end } pairs. A line always takes at least one word, so
   * a width too small for any word gives one word a line.
   */
  public short[][] layout(char[] text, int width)
  {
    Vector rows = new Vector();
    int start = 0;
    while (true)
    {
      while ((start < text.length) && (text[start] == ' ')) ++start;
      if (start >= text.length) break;

      int end = start;
      int next = start;
      while (next < text.length)
      {
        int wordEnd = next;
        while ((wordEnd < text.length) && (text[wordEnd] != ' ')) ++wordEnd;
        if ((end > start) && (this.font.charsWidth(text, start, wordEnd - start) > width)) break;
        end = wordEnd;
        next = wordEnd;
        while ((next < text.length) && (text[next] == ' ')) ++next;
      }
      rows.addElement(new short[] { (short) start, (short) end });
      start = end;
    }

    short[][] lines = new short[rows.size()][];
    rows.copyInto(lines);
    return lines;
  }

  /**
   * Wraps text in the box.
   */
  public void draw(Graphics g, char[] text, int x, int y, int w, int h, int align)
  {
    short[][] lines = this.layout(text, w);
    if ((align & Graphics.VCENTER) != 0)
      y += (h - (lines.length * (this.lineHeight + this.lineGap) - this.lineGap)) / 2;
    this.draw(g, text, lines, x, y, w, align, 0, lines.length);
  }

  public void draw(Graphics g, String text, int x, int y, int w, int h, int align)
  {
    this.draw(g, text.toCharArray(), x, y, w, h, align);
  }

  /**
   * One line at an anchor point.
   */
  public void draw(Graphics g, String text, int x, int y, int anchor)
  {
    g.setFont(this.font);
    g.setColor(this.color);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Up to rowCount laid-out lines from firstLine, one row pitch apart.
   */
  public void draw(Graphics g, char[] text, short[][] lines, int x, int y, int w, int align, int firstLine, int rowCount)
  {
    g.setFont(this.font);
    g.setColor(this.color);
    for (int row = Math.max(firstLine, 0); (row < firstLine + rowCount) && (row < lines.length); ++row)
    {
      int length = lines[row][1] - lines[row][0];
      int left = x;
      if ((align & Graphics.HCENTER) != 0)
        left += (w - this.font.charsWidth(text, lines[row][0], length)) / 2;
      else if ((align & Graphics.RIGHT) != 0)
        left += w - this.font.charsWidth(text, lines[row][0], length);
      g.drawChars(text, lines[row][0], length, left, y + (row - firstLine) * (this.lineHeight + this.lineGap), Graphics.TOP | Graphics.LEFT);
    }
  }
}
