// RegionRenderer: Graphics.drawRegion done by hand, for devices (flag 0x1000000) whose own drawRegion is broken
// or slow: a clipped drawImage, or the region's pixels flipped and drawn with drawRGB.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionRenderer
{

  // scratch pixels for the flipped transforms
  private static int[] pixels;

  /** Same arguments and pixels as Graphics.drawRegion, for transforms 0..3 (bit 1 horizontal, bit 0 vertical flip). */
  public static void drawTransformed(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform,
          int dstX, int dstY, int anchor)
  {
    if ((anchor & Graphics.HCENTER) != 0)
      dstX -= w / 2;
    else if ((anchor & Graphics.RIGHT) != 0)
      dstX -= w;
    if ((anchor & Graphics.VCENTER) != 0)
      dstY -= h / 2;
    else if ((anchor & Graphics.BOTTOM) != 0)
      dstY -= h;
    if (transform == 0)
    {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.clipRect(dstX, dstY, w, h);
      g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipW, clipH);
      return;
    }
    int size = w * h;
    if (pixels == null || pixels.length < size)
      pixels = new int[size];
    int[] p = pixels;
    img.getRGB(p, 0, w, srcX, srcY, w, h);
    if ((transform & 2) != 0)
      for (int row = 0; row < size; row += w)
        for (int i = row, j = row + w - 1; i < j; i++, j--)
        {
          int t = p[i];
          p[i] = p[j];
          p[j] = t;
        }
    if ((transform & 1) != 0)
      for (int i = 0, j = size - w; i < j; i += w, j -= w)
        for (int k = 0; k < w; k++)
        {
          int t = p[i + k];
          p[i + k] = p[j + k];
          p[j + k] = t;
        }
    g.drawRGB(p, 0, w, dstX, dstY, w, h, true);
  }

  /** Drops the scratch buffer; safe to call at any time. */
  public static void reset()
  {
    pixels = null;
  }
}
