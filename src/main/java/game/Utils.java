package game;

import javax.microedition.lcdui.Image;

public final class Utils
{
  /**
   * An image of one colour at one alpha (0 clear to 255 opaque), laid over another.
   */
  public static Image gradient(int width, int height, int alpha, int color)
  {
    int[] pixels = new int[width * height];
    int argb = (alpha << 24) | (color & 0xFFFFFF);
    for (int i = 0; i < pixels.length; ++i)
    {
      pixels[i] = argb;
    }
    return Image.createRGBImage(pixels, width, height, true);
  }

  /**
   * Linear from from to to over duration.
   */
  public static int interpolate(int from, int to, long time, long duration)
  {
    return from + (int) ((to - from) * time / duration);
  }

  /**
   * After a screen: forgets every key state, so that the key that closed it is not seen by the
   * next one, and frees memory.
   */
  public static void cleanUp()
  {
    synchronized (GameCanvas.keyPresses)
    {
      for (int i = 0; i < GameCanvas.keyStates.length; ++i)
      {
        GameCanvas.keyStates[i] = 0;
        GameCanvas.keyPresses[i] = 0;
        GameCanvas.keyHeld[i] = false;
      }
    }
    System.gc();
  }
}
