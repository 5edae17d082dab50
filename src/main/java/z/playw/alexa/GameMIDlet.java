/*
 * Creates one canvas and runs the whole game flow on a separate thread. The flow starts
 * GameCanvas.run as a loader thread, keeps the loading screen up meanwhile, then shows the story
 * over the background image, the help and the name input. It then loops over the menu until exit
 * is confirmed, shows the last screen and ends the MIDlet.
 */
package z.playw.alexa;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.GameCanvas;
import game.GameScreen;
import game.Settings;
import game.TextRenderer;

/**
 * The start: loads, then runs the story, the help text, the name input and the menu on a thread of
 * its own.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
  public static boolean soundOn;
  public static String playerName = "";

  private GameCanvas canvas;

  protected void startApp()
  {
    // startApp can run again after a pause, so this check keeps a single canvas and a single game
    // thread.
    if (this.canvas == null)
    {
      this.canvas = new GameCanvas();
      new Thread(this).start();
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public void run()
  {
    try
    {
      Thread loader = new Thread(this.canvas);
      loader.start();
      GameScreen.runLoading("LOADING".toCharArray(), GameCanvas.smallFont, loader, this.canvas);
      // Copied after the loading screen returns, once load has read the kept setting.
      GameMIDlet.soundOn = Settings.getInstance().soundOn;

      String[] strings = GameCanvas.strings;
      TextRenderer font = GameCanvas.smallFont;
      GameScreen.runScreenWithImage(0, 4, strings[0].toCharArray(), "".toCharArray(), font, this.canvas, 1, GameCanvas.backImage);
      GameScreen.runScreen(0, 3, strings[2].toCharArray(), strings[1].toCharArray(), font, this.canvas, 1);
      // The test shows that leaving with BACK gives an empty name.
      GameMIDlet.playerName = GameScreen.runInput(strings[4].toCharArray(), strings[3].toCharArray(), font, this.canvas);

      while (true)
      {
        int item = GameScreen.runScreen(5, 6, null, strings[5].toCharArray(), font, this.canvas, 1);
        // Item 0 shows the records. Any other item opens a confirming screen, and only RESULT_POS
        // from it leaves the loop.
        if (item == 0)
          GameScreen.runScreen(0, 1, null, strings[6].toCharArray(), font, this.canvas, 1);
        else if (GameScreen.runScreen(1, 0, strings[8].toCharArray(), strings[7].toCharArray(), font, this.canvas, 5) == GameScreen.RESULT_POS)
          break;
      }

      GameScreen.runScreenWithImage(0, 5, "".toCharArray(), "".toCharArray(), font, this.canvas, 1, GameCanvas.backImage);
      this.notifyDestroyed();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
