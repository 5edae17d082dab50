package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas that paints the current GameScreen, and the game's shared state: the
 * strings, the records, the keys and the tick clock. Run on a thread of its own, it loads what the
 * game needs.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  public static String[] strings;
  public static TextRenderer smallFont;
  public static Image backImage;

  // Null when there are none
  public static Record[] records;
  public static int recordCount;

  // While inputMode is on, printable keys are typed into input.
  public static StringBuffer input = new StringBuffer();
  public static boolean inputMode;

  // Key indices: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft, 6 right soft, 7-16 the
  // digits 0-9, 17 star, 18 pound, 19 clear. keyPresses counts presses until the next tick, which
  // moves them into keyStates.
  public static int[] keyStates = new int[20];
  public static int[] keyPresses = new int[20];
  public static boolean[] keyHeld = new boolean[20];

  public static int soundOptions;

  public static long lastTime;
  public static int tickBudget;
  public static boolean repaintNeeded;

  public GameScreen screen;

  public GameCanvas()
  {
    this.setFullScreenMode(true);
    GameCanvas.smallFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
  }

  protected void paint(Graphics g)
  {
    g.setClip(0, 0, this.getWidth(), this.getHeight());
    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    GameScreen current = this.screen;
    if (current != null) current.paint(g);
  }

  protected void keyPressed(int keyCode)
  {
    if (GameCanvas.inputMode && (keyCode >= ' ') && (keyCode != 127))
    {
      GameCanvas.input.append((char) keyCode);
      return;
    }
    int key = this.keyIndex(keyCode);
    if (key < 0) return;
    synchronized (GameCanvas.keyPresses)
    {
      ++GameCanvas.keyPresses[key];
      GameCanvas.keyHeld[key] = true;
    }
  }

  protected void keyReleased(int keyCode)
  {
    int key = this.keyIndex(keyCode);
    if (key >= 0) GameCanvas.keyHeld[key] = false;
  }

  private int keyIndex(int keyCode)
  {
    switch (keyCode)
    {
    case -6:
      return 5;
    case -7:
      return 6;
    case -8:
      return 19;
    case Canvas.KEY_STAR:
      return 17;
    case Canvas.KEY_POUND:
      return 18;
    }
    if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) return 7 + keyCode - Canvas.KEY_NUM0;

    switch (this.getGameAction(keyCode))
    {
    case Canvas.UP:
      return 0;
    case Canvas.DOWN:
      return 1;
    case Canvas.LEFT:
      return 2;
    case Canvas.RIGHT:
      return 3;
    case Canvas.FIRE:
      return 4;
    }
    return -1;
  }

  /**
   * One tick: the presses since the last tick become keyStates.
   */
  public static void updateGame()
  {
    synchronized (GameCanvas.keyPresses)
    {
      for (int i = 0; i < GameCanvas.keyStates.length; ++i)
      {
        GameCanvas.keyStates[i] = GameCanvas.keyPresses[i];
        GameCanvas.keyPresses[i] = 0;
      }
    }
  }

  /**
   * Milliseconds since lastTime, which moves on to now.
   */
  public static int frameTime()
  {
    long now = System.currentTimeMillis();
    int elapsed = (int) (now - GameCanvas.lastTime);
    GameCanvas.lastTime = now;
    return elapsed;
  }

  /**
   * Soft-key labels by bit: 1 the left label, 4 back and 8 clear at the right.
   */
  public static void drawFooter(Graphics g, int style)
  {
    int y = 176 - (GameCanvas.smallFont.lineHeight + 3);
    if ((style & 1) != 0) GameCanvas.smallFont.draw(g, GameCanvas.strings[32], 2, y, 20);
    if ((style & 4) != 0) GameCanvas.smallFont.draw(g, GameCanvas.strings[9], 130, y, 24);
    if ((style & 8) != 0) GameCanvas.smallFont.draw(g, GameCanvas.strings[10], 130, y, 24);
  }

  /**
   * The load that the start runs: strings, settings, records and the background image.
   */
  public void run()
  {
    try
    {
      GameCanvas.strings = GameCanvas.readStrings("/strings.txt");
      Settings.getInstance().load();
      GameCanvas.loadRecords();
      GameCanvas.backImage = Image.createImage("/back.png");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * One string a line, each byte turned into a char through CharTable.
   */
  private static String[] readStrings(String name) throws Exception
  {
    InputStream in = GameCanvas.class.getResourceAsStream(name);
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    for (int b = in.read(); b != -1; b = in.read())
    {
      if (b == '\n')
      {
        lines.addElement(line.toString());
        line.setLength(0);
      }
      else if (b != '\r')
        line.append(CharTable.charAt(b));
    }
    lines.addElement(line.toString());
    in.close();

    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * The record store "records", one record each in record-id order: rank, name, player, points.
   */
  private static void loadRecords() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("records", true);
    GameCanvas.recordCount = store.getNumRecords();
    GameCanvas.records = null;
    if (GameCanvas.recordCount > 0)
    {
      GameCanvas.records = new Record[GameCanvas.recordCount];
      int n = 0;
      for (int id = 1; n < GameCanvas.recordCount; ++id)
      {
        try
        {
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
          GameCanvas.records[n++] = new Record(in.readInt(), in.readUTF(), in.readUTF(), in.readInt());
        }
        catch (InvalidRecordIDException ex)
        {
          // A deleted record
        }
      }
    }
    store.closeRecordStore();
  }
}
