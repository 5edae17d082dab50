/*
 * Runs one modal screen at a time (alert, record list, loading, scrolled text, story, game over
 * fade or menu) on the shared GameCanvas. A static run method builds a GameScreen, stores it in
 * canvas.screen and calls loop, which blocks until running turns false. It then reads the result
 * and clears canvas.screen. The constructor fixes layout and scrolling limits once. After that,
 * each 60-unit tick calls update, which animates, reads the static GameCanvas key arrays and input
 * buffer, and scrolls; paint draws from the same fields. The finished flag gates key handling
 * until a story has scrolled to its end or the game-over fade has run for 2000 ms.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

public final class GameScreen
{
  // Screen style enum
  public static final int SCREEN_ALERT       = 0;
  public static final int SCREEN_INPUT       = 1;
  public static final int SCREEN_LOADING     = 2;
  public static final int SCREEN_TEXT        = 3;
  public static final int SCREEN_STORY       = 4;
  public static final int SCREEN_GAME_OVER   = 5;
  public static final int SCREEN_MENU        = 6;

  // Screen result enum
  public static final int RESULT_NONE        = 0;
  public static final int RESULT_POS         = 1;
  public static final int RESULT_NEG         = 2;

  // Display flow control variants
  public static final int ACTION_NONE = -1;
  public static final int ACTION_UP = 1;
  public static final int ACTION_DOWN = 2;

  /**
   * Index of the highlighted menu entry; it stays between 0 and menuCount - 1 because moving up
   * clamps at 0 and moving down wraps.
   */
  private int selectedIndex;
  /**
   * Indexes into GameCanvas.strings for the menu labels; with three entries, the second one also
   * gets the current sound state appended.
   */
  private int[] menuItems = new int[] { 
    30, 17, 31
  };
  private byte menuCount;
  /**
   * Set by handleInput when a scroll key is pressed and reset once no scroll key is held; update
   * then scrolls one more pixel per tick while it stays set.
   */
  public int pendingAction = ACTION_NONE;

  public GameCanvas canvas;
  public Image backImage;

  /**
   * Chooses key handling and how text is drawn, while screenType chooses layout and which paint
   * branch runs; the two are set separately.
   */
  public int style = GameScreen.SCREEN_ALERT;
  public int screenType = 0;
  public char[] text = "".toCharArray();
  public short[][] lines;
  public char[] title = "".toCharArray();
  /**
   * While false, update ignores keys; game-over and story screens start false and set it
   * themselves.
   */
  public boolean finished = false;
  /**
   * Loop flag; key handlers and deleteChar clear it to end loop and return control to the run
   * method.
   */
  private boolean running;
  public int result = GameScreen.RESULT_NONE;

  // Basic screen style
  public int panelWidth = 92;
  public int panelHeight = 0;
  public int panelTop = 0;
  public int innerWidth = 0;
  public int innerX = 0;
  public int innerHeight = 0;
  public int innerY = 0;
  public int labelY = 0;

  // Scrolling
  public boolean scrollable = false;
  public int visibleRows;
  /**
   * Scroll position in pixels; paint splits it into a first visible row and a sub-row pixel shift.
   */
  public int scrollOffset = 0;
  /**
   * Only used by the record list; text screens derive their limit from lines and visibleRows in
   * scrollDown.
   */
  public int scrollLimit = 0;

  // Footer style
  public int footerStyle;

  public TextRenderer textRenderer;
  public long startTime;
  public int progress;

  /**
   * Private so that screens come only from the run methods, which also drive loop and clear
   * canvas.screen afterwards.
   */
  private GameScreen (int style, int type, char[] txt, char[] title, TextRenderer renderer, GameCanvas canvas, int footer)
  {
    this.menuCount = (byte) this.menuItems.length;
    this.style = style;
    this.screenType = type;
    this.text = txt;
    this.title = title;
    this.footerStyle = footer;
    
    this.textRenderer = renderer;
    this.canvas = canvas;

    // A menu skips all layout and leaves lines null, so paint must send it to drawMenu, and update
    // must send it to updateSelection.
    if (this.screenType == GameScreen.SCREEN_MENU)
    {
      this.finished = true;
      this.scrollable = false;
      return;
    }

	switch (this.screenType)
	{
	  case 0:
	  case 1:
	  case 2:
	  case 4:
	    // This geometry matches the large rectangle drawn by drawFrame (13,41,103,112): innerWidth
	    // becomes 83 and labelY becomes 41 + 56 = 97.
	    this.panelHeight = 112;
	    this.panelWidth = 103;
	    this.panelTop = 41;
	    this.innerX = 23;
	    this.innerY = this.panelTop + 10;
	    this.innerWidth = this.panelWidth - 20;
	    this.labelY = this.panelTop + (this.panelHeight >> 1);
	    break;
	  case GameScreen.SCREEN_TEXT:
	    lines = textRenderer.layout(txt, this.innerWidth);
	    this.panelHeight = 176;
	    this.panelTop = 0;
	    this.innerX = 0;
	    this.innerY = 0;
	    this.innerWidth = 132;
	    break;
	  default:
	    break;
	}

    // Game-over and story screens take no keys until update sets finished; startTime anchors the
    // 2000 ms game-over fade.
    if ((this.screenType != GameScreen.SCREEN_GAME_OVER) && (this.screenType != GameScreen.SCREEN_STORY))
      this.finished = true;
    else
    {
      this.startTime = System.currentTimeMillis();
      this.finished = false;
    }

    // Keeps a 10-pixel margin at the top and bottom, for example 112 - 20 = 92 for the framed
    // panel or 176 - 20 = 156 for the full-screen text.
    this.innerHeight = this.panelHeight - 20;

	// The record screen moves its area down 2 pixels when it has a title.
	if ((title != null) && (this.screenType == 1))
	{
	  this.innerY += 2;
	  this.innerHeight -= 2;
	}

    // Lays out again with the innerWidth in force at this point, so a text screen is wrapped at
    // 132 pixels.
    if (txt != null) lines = textRenderer.layout(txt, this.innerWidth);
	    
    int linesPixels = 0;

    switch (this.screenType)
	{
    case 1:
	   // With no records, linesPixels stays 0 and the list cannot scroll.
	   if (GameCanvas.records == null) break;
	   linesPixels = recordsPixels();
	   // Overflow past the 112-pixel panel: five records take 5*24 + 4*2 = 128 pixels, giving a
	   // limit of 16, or 40 once the 24-pixel gap row is added.
	   this.scrollLimit = linesPixels - 112;
	   // Room for the gap row when not every record is listed
	   if (GameCanvas.recordCount > GameCanvas.records.length)
	     this.scrollLimit += 24;
	   if (this.scrollLimit > 0)
	     this.scrollable = true;
	   else
	     this.scrollable = false;
	   break;
    default:
	   // Total text height with gaps only between rows: with lineHeight 10 and lineGap 2, nine
	   // lines take 9*12 - 2 = 106 pixels, which is more than 92, so the text scrolls.
	   linesPixels = lines.length * (textRenderer.lineHeight + textRenderer.lineGap) - textRenderer.lineGap;
	}

    this.pendingAction = GameScreen.ACTION_NONE;

    if ((this.screenType != 1) && (linesPixels > this.innerHeight))
      this.scrollable = true;

    // Whole rows that fit, for example 92 / 12 = 7.
    this.visibleRows = (this.innerHeight / (textRenderer.lineHeight + textRenderer.lineGap));

    // Centres a block of visibleRows rows in the inner area: from innerY 51 with a 92-pixel height
    // and 7*12 = 84 pixels of rows, the result is 51 + 46 - 42 = 55. A scrolling screen sits one
    // lineGap lower, at 57.
    if (this.scrollable)
      this.innerY = (this.innerY + (this.innerHeight >> 1) - (this.visibleRows * (textRenderer.lineHeight + textRenderer.lineGap) >> 1) + textRenderer.lineGap);
    else
      this.innerY = (this.innerY + (this.innerHeight >> 1) - (this.visibleRows * (textRenderer.lineHeight + textRenderer.lineGap) >> 1));
  }

  /**
   * Outlines the title bar, the strip under it and the 103x112 panel that the framed layout fills.
   */
  private static void drawFrame(Graphics gc)
  {
    gc.setColor(-4589782);
    gc.drawRect(13, 22, 103, 12);
    gc.drawRect(37, 34, 55, 7);
    gc.drawRect(13, 41, 103, 112);
  }

  private static void drawHighlight(Graphics gc, int x, int y, int width)
  {
    gc.setColor(-4589782);
    gc.drawRect(x, y, width, 12);
    // The two lines run at the middle height of the highlight box and join it to the left and
    // right inner edges of the frame at x 14 and 115.
    gc.drawLine(14, y + 6, x, y + 6);
    gc.drawLine(x + width, y + 6, 115, y + 6);
  }

  public static final void drawScrollArrows(Graphics gc, int color)
  {
    gc.setColor(color);
    gc.setClip(0, 0, 132, 176);

    for (int i = 0; i < 5; ++i)
    {
	  // The row width shrinks 9, 7, 5, 3, 1; the shift binds more loosely than the subtraction, so
	  // i = 0 gives (132 - 11) >> 1 = 60, then 56 after subtracting 4.
	  int edge = 9 - (i << 1);
	  int offsetX = (132 - (edge + 2) >> 1);
	  offsetX -= 4;
	  // The left arrow is widest at its bottom row (y 165) and the right one at its top row (y
	  // 160), so one points up and the other down, 11 pixels apart.
	  gc.drawLine(offsetX, 160 - i + 5, offsetX + edge, 160 - i + 5);
	  gc.drawLine(offsetX + 11, 160 + i, offsetX + edge + 11, 160 + i);
    }
  }

  private final void drawMenu(Graphics gc)
  {
    int y = 55;
    // Because the subtraction binds first, this is (12 - lineHeight) >> 1, which centres the
    // 12-pixel highlight box on the text row.
    int offset = 12 - GameCanvas.smallFont.lineHeight >> 1;
    gc.setColor(-16777216);
    gc.fillRect(0, 0, 132, 176);

    GameScreen.drawFrame(gc);

    if ((this.title != null) && (!this.title.equals("")))
    {
      this.textRenderer.draw(gc, this.title, 13, 22, 103, 12, 3);
    }

    String soundStr = (GameMIDlet.soundOn)?GameCanvas.strings[19]:GameCanvas.strings[20];
    for (int i = 0; i < this.menuCount; ++i)
    {
      if (i == this.selectedIndex)
      {
        GameScreen.drawHighlight(gc, 24, y - offset, 81);
      }
      gc.setClip(0, 0, 132, 176);
      if ((this.menuCount == 3) && (i == 1))
      {
        this.textRenderer.draw(gc, GameCanvas.strings[this.menuItems[i]] + " " + soundStr, 66, y, 17);
      }
      else
      {
        this.textRenderer.draw(gc, GameCanvas.strings[this.menuItems[i]], 66, y, 17);
      }
      // Menu rows are 16 pixels apart, starting at y 55.
      y += 16;
    }

    gc.setClip(0, 0, 132, 176);
    GameCanvas.smallFont.draw(gc, GameCanvas.strings[32], 2, 176 - (GameCanvas.smallFont.lineHeight + 3), 20);
  }

  public final void paint (Graphics gc)
  {
	switch (this.screenType)
	  {
	  // The record list paints its own footer, so it returns before the shared drawFooter call.
	  case 1:
		drawRecords(gc);
		return;

	  case GameScreen.SCREEN_TEXT:
		gc.setClip(0, 0, 132, 176);
		gc.setColor(-16777216);
		gc.fillRect(0, 0, 132, 176);
		if ((this.title != null) && (!this.title.equals("")))
		{
		  this.textRenderer.draw(gc, this.title, 13, 22, 103, 12, 3);
		}
		gc.setClip(this.innerX, this.innerY, this.innerWidth, this.innerHeight);
		switch (this.style)
		{
		case SCREEN_ALERT:
		case SCREEN_INPUT:
		case SCREEN_LOADING:
		  if (this.scrollable)
			this.textRenderer.draw(gc, this.text, this.lines, this.innerX, this.innerY - (this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineGap)), this.innerWidth - 5, 1, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineGap), this.visibleRows);
		  else {
			this.textRenderer.draw(gc, this.text, this.innerX, this.innerY, this.innerWidth, this.innerHeight, 3);
		  }
		  break;
		case SCREEN_STORY:
		  this.textRenderer.draw(gc, this.text, this.innerX, this.innerY, this.innerWidth, this.innerHeight, 17);
		}
		gc.setClip(0, 0, 132, 176);
		switch (this.style)
		{
		case SCREEN_STORY:
		  gc.drawRect(13, this.labelY, 103, 15);
		  this.textRenderer.draw(gc, GameCanvas.input.toString(), 4, this.labelY, 124, 16, 3);
		}
		if (this.scrollable) GameScreen.drawScrollArrows(gc, -4327609);
		// Loading screens (style 2) get no footer.
		if (this.style == 2) return;
		break;

	  case GameScreen.SCREEN_STORY:
		gc.setClip(0, 0, 132, 176);
		gc.setColor(-16777216);
		gc.fillRect(0, 0, 132, 176);

		// The shift binds more loosely than the subtraction, so the image is centred vertically:
		// (176 - height) >> 1.
		gc.drawImage(this.backImage, 0, 176 - this.backImage.getHeight() >> 1, 20);

		this.textRenderer.draw(gc, this.text, this.lines, this.innerX, this.innerY - (this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineGap)), this.innerWidth - 5, 1, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineGap), this.visibleRows);
		GameCanvas.smallFont.draw(gc, GameCanvas.strings[32], 2, 176 - (GameCanvas.smallFont.lineHeight + 3), 20);
		return;

	  case GameScreen.SCREEN_GAME_OVER:
		gc.setClip(0, 0, 132, 176);
		gc.setColor(-16777216);
		gc.fillRect(0, 0, 132, 176);

		gc.drawImage(this.backImage, 0, 176 - this.backImage.getHeight() >> 1, 20);
		// The overlay uses progress, which update moves from 0xFF towards 0 over the 2000 ms after
		// startTime.
		gc.drawImage(Utils.gradient(132, this.backImage.getHeight(), this.progress, 0), 0,  176 - this.backImage.getHeight() >> 1, 20);

		GameCanvas.smallFont.draw(gc, "GAME OVER", 0, 0, 132, 176, 3);

		GameCanvas.smallFont.draw(gc, GameCanvas.strings[32], 2, 176 - (GameCanvas.smallFont.lineHeight + 3), 20);
		return;
	 
	  case GameScreen.SCREEN_MENU:
		drawMenu(gc);
		return;

	  default:
		gc.setClip(0, 0, 132, 176);
		GameScreen.drawFrame(gc);

		if ((this.title != null) && (!this.title.equals("")))
		{
		  this.textRenderer.draw(gc, this.title, 13, 22, 103, 12, 3);
		}

		gc.setClip(13, 41, 103, 112);
		switch (this.style)
		{
		case SCREEN_ALERT:
		case SCREEN_INPUT:
		case SCREEN_LOADING:
		  if (this.scrollable)
			this.textRenderer.draw(gc, this.text, this.lines, this.innerX, this.innerY - (this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.lineGap)), this.innerWidth, 1, this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.lineGap), this.visibleRows);
		  else {
			this.textRenderer.draw(gc, this.text, this.innerX, this.innerY, this.innerWidth, this.innerHeight, 3);
		  }
		  break;
		case SCREEN_STORY:
		  this.textRenderer.draw(gc, this.text, this.innerX, this.innerY, this.innerWidth, this.innerHeight, 17);
		}
		gc.setClip(0, 0, 132, 176);
		switch (this.style)
		{
		case SCREEN_STORY:
		  gc.drawRect(13, this.labelY, 103, 15);
		  this.textRenderer.draw(gc, GameCanvas.input.toString(), 4, this.labelY, 124, 16, 3);
		}
		if (this.scrollable) GameScreen.drawScrollArrows(gc, -4327609);
		if (this.style == 2) return;
		break;
	  }
	  // Only the text and framed branches reach this point; every other branch has returned.
	  GameCanvas.drawFooter(gc, footerStyle);
  }

  private void drawRecords(Graphics gc)
  {
    gc.setClip(0, 0, 132, 176);
    GameScreen.drawFrame(gc);

    if ((this.title != null) && (!this.title.equals("")))
    {
      this.textRenderer.draw(gc, this.title, 13, 22, 103, 12, 3);
    }

    int prevRank = 0;
    int rank = 0;
    // Rows move up by the scroll offset; clipping to the panel hides those that scroll out.
    int y = 41 - this.scrollOffset;

    if (GameCanvas.records == null)
    {
      GameCanvas.smallFont.draw(gc, "NO RECORDS", 0, 0, 132, 176, 3);
    }
    else
    {
      gc.setClip(13, 41, 103, 112);

      prevRank = 0;

      for (int i = 0; i < GameCanvas.records.length; ++i)
      {
        rank = GameCanvas.records[i].rank;

        // A rank that does not follow the previous one by exactly one gets a 24-pixel ". . ." row
        // first. This includes a first rank above 1.
        if (rank > prevRank + 1)
        {
          GameCanvas.smallFont.draw(gc, ". . .", 13, y, 103, 24, 3);
          y += 24;
        }

        gc.setColor(-4589782);
        gc.drawRect(13, y, 103, 24);

        String levelName = GameCanvas.records[i].name;
        String playerName = GameCanvas.records[i].player;

        // Rows that belong to the current player get a filled band across the full screen width.
        if (GameMIDlet.playerName.equals(playerName))
        {
          gc.setColor(-10170379);
          gc.fillRect(0, y, 132, 24);
        }

        GameCanvas.smallFont.draw(gc, Integer.toString(rank), 16, y + 3, 22, 8, 3);
        GameCanvas.smallFont.draw(gc, levelName, 16, y + 14, 13, 8, 3);
        GameCanvas.smallFont.draw(gc, playerName, 58, y + 3, 45, 8, 3);
        GameCanvas.smallFont.draw(gc, "" + GameCanvas.records[i].points, 114, y + 14, 24);
        prevRank = rank;
        // Each record advances 26 pixels, a 24-pixel row plus a 2-pixel gap, matching
        // recordsPixels.
        y += 26;
      }

      gc.setClip(0, 0, 132, 176);
    }

    if (this.scrollable)
    {
      GameScreen.drawScrollArrows(gc, -4327609);
    }

    if (this.style != 2)
      GameCanvas.drawFooter(gc, footerStyle);
  }

  public static final int runScreen (int style, int type, char[] text, char[] title, TextRenderer renderer, GameCanvas canvas, int footer)
  {
    canvas.screen = new GameScreen(style, type, text, title, renderer, canvas, footer);
    // Blocks until a key handler, deleteChar or the screen itself stops the loop.
    canvas.screen.loop();

    int result = canvas.screen.result;
    // Clearing the field detaches the finished screen from the canvas before the result is
    // returned.
    canvas.screen = null;

    Utils.cleanUp();

    return result;
  }

  /**
   * Same as runScreen, but sets backImage before loop starts, because the story and game-over
   * paint branches draw it without a null check.
   */
  public static final int runScreenWithImage (int style, int type, char[] text, char[] title, TextRenderer renderer, GameCanvas canvas, int footer, Image backImage)
  {
    canvas.screen = new GameScreen(style, type, text, title, renderer, canvas, footer);
    canvas.screen.backImage = backImage;
    canvas.screen.loop();

    int result = canvas.screen.result;
    canvas.screen = null;

    Utils.cleanUp();

    return result;
  }

  public static final String runInput (char[] text, char[] title, TextRenderer renderer, GameCanvas canvas)
  {
    // The input flag and the emptied buffer must be in place before loop runs, so that key presses
    // collect into GameCanvas.input.
    GameCanvas.inputMode = true;
    if (GameCanvas.input.length() > 0) GameCanvas.input.delete(0, GameCanvas.input.length());

    // Style 4 adds the input label and footer logic, and type 2 gives the framed layout; starting
    // footer 4 matches an empty buffer.
    canvas.screen = new GameScreen(4, 2, text, title, renderer, canvas, 4);

    canvas.screen.loop();

    GameCanvas.inputMode = false;
    canvas.screen = null;

    Utils.cleanUp();

    // Returns an empty string if deletion on an empty buffer ended the screen.
    return GameCanvas.input.toString();
  }

  public static void runLoading (char[] text, TextRenderer renderer, Thread job, GameCanvas canvas) throws Exception
  {
    // No loop runs here: the screen is painted once, synchronously through serviceRepaints, and
    // stays unchanged while the calling thread waits for job.
    canvas.screen = new GameScreen(2, 0, text, "".toCharArray(), renderer, canvas, -1);
    canvas.repaint();
    canvas.serviceRepaints();

    job.join();

    canvas.screen = null;

    System.gc();
  }

  private int recordsPixels()
  {
    // Rows are 24 pixels with 2-pixel gaps between them, for example 3 records give 72 + 4 = 76.
    return (GameCanvas.records.length * 24) + ((GameCanvas.records.length - 1) * 2);
  }

  private void update()
  {
    switch (this.screenType)
    {
    case GameScreen.SCREEN_STORY: // Swipe up screen
        // A story screen scrolls itself by one pixel per tick; scrollDown sets finished at the
        // end.
        scrollDown();
      break;
	case GameScreen.SCREEN_GAME_OVER:
	  long elapsed = (System.currentTimeMillis() - this.startTime);
	  // After 2000 ms the fade stops updating and keys are accepted; before that, progress is
	  // recomputed from the elapsed time.
	  if (elapsed > 2000)
	    this.finished = true;
	  else
		this.progress = Utils.interpolate(0xFF, 0, elapsed, 2000L);
	  break;	
	   }

    switch (this.style)
    {
    case GameScreen.SCREEN_STORY: // Input screen
      // The input footer depends on length: 4 when empty, 8 for one or two characters and 9 from
      // three on; only 9 is odd, so handleInput confirms only at three or more characters.
      if (GameCanvas.input.length() == 0) this.footerStyle = 4;
      else if (GameCanvas.input.length() < 3) this.footerStyle = 8;
      else if (GameCanvas.input.length() >= 3) this.footerStyle = 9;
      break;
    }

    if (this.finished)
    {
      switch (this.screenType)
      {
      case GameScreen.SCREEN_MENU:
        this.updateSelection();
        break;
      default:
        this.handleInput();
      }
    }

    // Continues a held scroll. On the tick of a press this adds a second pixel to the one
    // handleInput already scrolled.
    if (this.scrollable)
    {
      if (this.pendingAction == GameScreen.ACTION_UP)
        scrollUp();
      else if (this.pendingAction == GameScreen.ACTION_DOWN)
        scrollDown();
    }
  }

  private final void updateSelection()
  {
    if ((GameCanvas.keyStates[0] > 0) || (GameCanvas.keyStates[9] > 0))
    {
      --this.selectedIndex;
      // Moving up stops at the first entry, whereas moving down wraps: with three entries, index 2
      // becomes 0.
      if (this.selectedIndex < 0) this.selectedIndex = 0;
    }
    else if ((GameCanvas.keyStates[1] > 0) || (GameCanvas.keyStates[15] > 0))
    {
      this.selectedIndex = ((this.selectedIndex + 1) % this.menuCount);
    }
    if ((GameCanvas.keyStates[5] > 0) || (GameCanvas.keyStates[4] > 0) || (GameCanvas.keyStates[12] > 0))
    {
      switch (this.style)
      {
      case 0:
        this.running = false;
        break;
      case 5:
        // The sound entry toggles in place and keeps the menu open; any other entry returns its
        // index as the result.
        if ((this.menuCount == 3) && (this.selectedIndex == 1))
        {
          GameMIDlet.soundOn = !GameMIDlet.soundOn;
          Settings.getInstance().soundOn = GameMIDlet.soundOn;

          if (GameMIDlet.soundOn)
		  {
			Settings.getInstance().setSoundOn(GameCanvas.soundOptions);
		  }
          else {
			Settings.getInstance().setSoundOff();
		  }
        }
        else
        {
          this.result = this.selectedIndex;
          this.running = false;
        }
        break;
      case 1:
        this.result = GameScreen.RESULT_POS;
        this.running = false;
      }
    }

    if (GameCanvas.keyStates[6] > 0)
      switch (this.style)
      {
      case 0:
        this.running = false;
        break;
      case 1:
        this.result = GameScreen.RESULT_NEG;
        this.running = false;
        break;
      case 5:
        this.result = 0;
        this.running = false;
      }
  }

  private void handleInput()
  {
    // Clears the carried scroll as soon as none of the four scroll keys is held.
    if ((this.scrollable) && (!(GameCanvas.keyHeld[0])) && (!(GameCanvas.keyHeld[9])) && (!(GameCanvas.keyHeld[1])) && (!(GameCanvas.keyHeld[15])))
      this.pendingAction = GameScreen.ACTION_NONE;

    if ((this.scrollable) && ((GameCanvas.keyStates[0] > 0) || (GameCanvas.keyStates[9] > 0)))
    {
      this.pendingAction = GameScreen.ACTION_UP;
      this.scrollUp();
    }
    else if ((this.scrollable) && ((GameCanvas.keyStates[1] > 0) || (GameCanvas.keyStates[15] > 0)))
    {
      this.pendingAction = GameScreen.ACTION_DOWN;
      this.scrollDown();
    }

    if ((GameCanvas.keyStates[5] > 0) || (GameCanvas.keyStates[4] > 0) || (GameCanvas.keyStates[12] > 0))
      switch (this.style)
      {
      case 0:
        this.result = GameScreen.RESULT_POS;
        this.running = false;
        break;
      case 1:
        this.result = GameScreen.RESULT_POS;
        this.running = false;
        break;
      case 4:
        // Style 4 confirms only when footerStyle is odd, which update sets only when the input is
        // long enough.
        if ((this.footerStyle & 0x1) == 1) {
          this.running = false;
        }
      }

    if (GameCanvas.keyStates[6] > 0)
      switch (this.style)
      {
      case 0:
        break;
	  case 4:
	    deleteChar();
		break;
      case 1:
        this.result = GameScreen.RESULT_NEG;
        this.running = false;
      }
    
    // keyStates[19] counts queued deletions; each one removes a character and is counted down
    // until none remain.
    while (GameCanvas.keyStates[19] > 0)
    {
    	deleteChar();
        --GameCanvas.keyStates[19];
    }
    
  }
  
  /**
   * Deleting from an empty buffer ends the screen instead of doing nothing.
   */
  private void deleteChar()
  {
    if (GameCanvas.input.length() > 0)
      GameCanvas.input.deleteCharAt(GameCanvas.input.length() - 1);
    else
      running = false;
  }

  private void scrollDown()
  {
    ++this.scrollOffset;

    switch (this.screenType)
    {
    case 1: // Records screen
      if (this.scrollOffset >= this.scrollLimit)
        this.scrollOffset = this.scrollLimit;
      break;
    default:
      // The largest offset leaves the last visibleRows rows in view: 20 lines, 7 rows and 12-pixel
      // rows give 13*12 = 156. Reaching it marks the screen finished.
      if (this.scrollOffset >= (this.lines.length - this.visibleRows) * (this.textRenderer.lineHeight + this.textRenderer.lineGap))
      {
  		this.scrollOffset = ((this.lines.length - this.visibleRows) * (this.textRenderer.lineHeight + this.textRenderer.lineGap));
        this.finished = true;
      }
   }
  }

  private void scrollUp()
  {
    --this.scrollOffset;
    if (this.scrollOffset < 0)
      this.scrollOffset = 0;
  }

  private void loop()
  {
    GameCanvas.lastTime = System.currentTimeMillis();
    // Resets the tick accumulator so that time spent before the screen opened is not replayed as
    // catch-up ticks.
    GameCanvas.tickBudget = 0;

    this.running = true;

    while (this.running)
    {
      GameCanvas.repaintNeeded = false;

      // Fixed-step update: each full 60 units of elapsed frame time run one tick, and the
      // remainder carries over. A budget of 130 runs two ticks and keeps 10, and a budget of
      // exactly 60 runs none. The running check stops remaining ticks once the screen closes.
      for (GameCanvas.tickBudget += GameCanvas.frameTime(); (GameCanvas.tickBudget > 60) && (this.running); GameCanvas.tickBudget -= 60)
      {
        GameCanvas.updateGame();
        GameCanvas.repaintNeeded = true;

        this.update();
      }

      // Repaints only when at least one tick ran during this pass.
      if (GameCanvas.repaintNeeded)
      {
        this.canvas.repaint();
        this.canvas.serviceRepaints();
      }

      try
      {
        Thread.sleep(5L);
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace();
      }
    }
  }
}
