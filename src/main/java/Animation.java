// Animation: a sprite read from an N.sprite file (modules, frames, animations) and drawn from its N.png,
// and the game's text renderer (font, palette, '^' line breaks, wrapping), plus the sine table.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{

  public static Font font;
  // sin(k * 360 / 256 degrees) for k = 0..255, 1.0 == 256
  public static int[] actionScript = {
      0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
      98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
      181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
      237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
      256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239,
      237, 234, 231, 229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185,
      181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132, 126, 121, 115, 109, 104,
      98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6,
      0, -6, -13, -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92,
      -98, -104, -109, -115, -121, -126, -132, -137, -142, -147, -152, -157, -162, -167, -172, -177,
      -181, -185, -190, -194, -198, -202, -206, -209, -213, -216, -220, -223, -226, -229, -231, -234,
      -237, -239, -241, -243, -245, -247, -248, -250, -251, -252, -253, -254, -255, -255, -256, -256,
      -256, -256, -256, -255, -255, -254, -253, -252, -251, -250, -248, -247, -245, -243, -241, -239,
      -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206, -202, -198, -194, -190, -185,
      -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126, -121, -115, -109, -104,
      -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6
  };
  public static Object[] cachedFrames;
  // text colours by colorIndex: 0 menus/titles, 5 dialogs; all read on black and on 0x240C02
  private static final int[] palette = {
          0xFFFFFF, 0xFFD800, 0xFF1515, 0x60FF60, 0x80C0FF, 0xFFF0C0
  };
  // the text last given to show() and its wrapped lines
  private static String preparedText;
  private static String[] preparedLines = new String[0];

  public int colorIndex;
  private Image image;
  // per module: x, y, w, h in the image
  private int[] modules;
  // per frame, per part: module, dx, dy, transform
  private int[][] frames;
  // per animation: frame numbers
  private int[][] anims;

  static
  {
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }

  public Animation()
  {
  }

  /** Reads the .sprite file (format in tools/SPRITE_FORMAT.md) and its image; throws if either is missing. */
  public void load(String spritePath, String imagePath) throws Exception
  {
    InputStream in = getClass().getResourceAsStream(spritePath);
    if (in == null)
      throw new IOException(spritePath);
    DataInputStream data = new DataInputStream(in);
    try
    {
      int count = data.readUnsignedShort() * 4;
      modules = new int[count];
      for (int i = 0; i < count; i++)
        modules[i] = data.readShort();
      frames = new int[data.readUnsignedShort()][];
      for (int i = 0; i < frames.length; i++)
      {
        int[] parts = frames[i] = new int[data.readUnsignedByte() * 4];
        for (int j = 0; j < parts.length; j += 4)
        {
          parts[j] = data.readUnsignedShort();
          parts[j + 1] = data.readShort();
          parts[j + 2] = data.readShort();
          parts[j + 3] = data.readUnsignedByte();
        }
      }
      anims = new int[data.readUnsignedShort()][];
      for (int i = 0; i < anims.length; i++)
      {
        int[] list = anims[i] = new int[data.readUnsignedByte()];
        for (int j = 0; j < list.length; j++)
          list[j] = data.readUnsignedShort();
      }
    }
    finally
    {
      data.close();
    }
    image = Image.createImage(imagePath);
  }

  public int getFrameCount(int anim)
  {
    return anims[anim].length;
  }

  /**
   * Draws frame `frame` with its origin at (x, y). transform 0..3: bit 1 flips horizontally and bit 0
   * vertically, about the origin.
   */
  public void drawFrame(Graphics g, int frame, int x, int y, int transform)
  {
    int[] parts = frames[frame];
    for (int i = 0; i < parts.length; i += 4)
    {
      int m = parts[i] * 4;
      int w = modules[m + 2];
      int h = modules[m + 3];
      int dx = (transform & 2) != 0 ? x - parts[i + 1] - w : x + parts[i + 1];
      int dy = (transform & 1) != 0 ? y - parts[i + 2] - h : y + parts[i + 2];
      g.drawRegion(image, modules[m], modules[m + 1], w, h, parts[i + 3] ^ transform, dx, dy,
              Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Draws the frame-th frame of animation anim. */
  public void drawFrame(Graphics g, int anim, int frame, int x, int y, int transform)
  {
    drawFrame(g, anims[anim][frame], x, y, transform);
  }

  public int drawText(Graphics g, String s, int x, int y, int anchor)
  {
    return drawLines(g, s, -1, x, y, anchor, 0, 0, -1);
  }

  public int drawText(Graphics g, String s, int rgb, int x, int y, int anchor)
  {
    return drawLines(g, s, rgb, x, y, anchor, 0, 0, -1);
  }

  public int drawText(Graphics g, String s, int x, int y, int anchor, int width, int startLine, int maxLines)
  {
    return drawLines(g, s, -1, x, y, anchor, width, startLine, maxLines);
  }

  public int drawText(Graphics g, String s, int rgb, int x, int y, int anchor, int width, int startLine,
          int maxLines)
  {
    return drawLines(g, s, rgb, x, y, anchor, width, startLine, maxLines);
  }

  /**
   * Prepares a dialog message: drops the leading '}', wraps the rest at width and sets
   * GameScreen.linesLeft (the lines still to page through) to the number of lines.
   */
  public static void show(String text, int width)
  {
    if (text != null && text.length() > 0 && text.charAt(0) == '}')
      text = text.substring(1);
    preparedText = text;
    preparedLines = wrap(text, width);
    GameScreen.linesLeft = preparedLines.length;
  }

  /**
   * Draws lines startLine.. (at most maxLines of them; < 0 means all) of s, wrapped at width (<= 0: only
   * at '^'), in rgb (< 0: palette[colorIndex]). The wrapping forms draw the lines of show() when s is the
   * text it prepared. Returns the block's bottom minus the clip's top.
   */
  private int drawLines(Graphics g, String s, int rgb, int x, int y, int anchor, int width, int startLine,
          int maxLines)
  {
    String[] lines = width > 0 && s != null && s.equals(preparedText) ? preparedLines : wrap(s, width);
    if (startLine < 0)
      startLine = 0;
    int count = lines.length - startLine;
    if (maxLines >= 0 && count > maxLines)
      count = maxLines;
    if (count < 0)
      count = 0;
    int lineHeight = font.getHeight();
    if ((anchor & Graphics.VCENTER) != 0)
      y -= count * lineHeight / 2;
    else if ((anchor & Graphics.BOTTOM) != 0)
      y -= count * lineHeight;
    else if ((anchor & Graphics.BASELINE) != 0)
      y -= font.getBaselinePosition();
    int clipTop = g.getClipY();
    int clipBottom = clipTop + g.getClipHeight();
    g.setFont(font);
    g.setColor(rgb >= 0 ? rgb : palette[colorIndex >= 0 && colorIndex < palette.length ? colorIndex : 0]);
    for (int i = 0; i < count; i++)
    {
      int top = y + i * lineHeight;
      if (top + lineHeight <= clipTop || top >= clipBottom)
        continue;
      String line = lines[startLine + i];
      int left = x;
      if ((anchor & Graphics.HCENTER) != 0)
        left -= font.stringWidth(line) / 2;
      else if ((anchor & Graphics.RIGHT) != 0)
        left -= font.stringWidth(line);
      g.drawString(line, left, top, Graphics.TOP | Graphics.LEFT);
    }
    return y + count * lineHeight - clipTop;
  }

  /** Splits s at '^' (and newlines) and, if width > 0, per character before a line grows past width px. */
  private static String[] wrap(String s, int width)
  {
    Vector lines = new Vector();
    int length = s == null ? 0 : s.length();
    int start = 0;
    int lineWidth = 0;
    for (int i = 0; i < length; i++)
    {
      char c = s.charAt(i);
      if (c == '^' || c == '\n')
      {
        lines.addElement(s.substring(start, i));
        start = i + 1;
        lineWidth = 0;
        continue;
      }
      int w = font.charWidth(c);
      if (width > 0 && i > start && lineWidth + w > width)
      {
        lines.addElement(s.substring(start, i));
        start = i;
        lineWidth = 0;
      }
      lineWidth += w;
    }
    if (start < length)
      lines.addElement(s.substring(start));
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
