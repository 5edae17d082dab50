/*
 * The tests share static state: the canvas, the game's statics and the emulator's record stores.
 * The name order makes each test start on the screen the previous one left. waitFor polls a
 * condition every 5 ms and fails after 10 seconds. press drives keys through the canvas's own
 * handlers, and drawn records what a paint draws.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import z.playw.alexa.GameMIDlet;

/**
 * Drives the real MIDlet under MicroEmulator's Headless runner, one job a test, in the order the
 * game runs them: a first start with no records, then a second start that reads what the first
 * one kept.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest
{
  /**
   * keyIndex maps -7 and -8 directly, to right soft (used as back) and clear. -5, -1 and -2 reach
   * fire, up and down only through the emulator's getGameAction.
   */
  private static final int FIRE = -5;
  private static final int BACK = -7;
  private static final int CLEAR = -8;
  private static final int UP = -1;
  private static final int DOWN = -2;

  /**
   * Set by started, so after test i it is the new start's canvas.
   */
  private static GameCanvas canvas;

  private static GameScreen screen()
  {
    return GameMIDletTest.canvas.screen;
  }

  private static void waitFor(String what, BooleanSupplier condition) throws Exception
  {
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5))
    {
      if (System.currentTimeMillis() > end) fail(what);
    }
  }

  private static void waitForType(int type) throws Exception
  {
    waitFor("screen type " + type, () -> (screen() != null) && (screen().screenType == type));
  }

  /** A key through the canvas's own handling, then time for the game to take it. */
  private static void press(int... keys) throws Exception
  {
    for (int key : keys)
    {
      GameMIDletTest.canvas.keyPressed(key);
      GameMIDletTest.canvas.keyReleased(key);
      // Pressed and released at once, so keyHeld is already false and only the press count reaches
      // the next tick. The sleep gives that tick time to run.
      Thread.sleep(150);
    }
  }

  private static void started() throws Exception
  {
    waitFor("the game canvas", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas);
    GameMIDletTest.canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  /** What a paint draws: its text, and "#" where it fills the player's highlight. */
  private static List<String> drawn(GameScreen screen)
  {
    List<String> drawn = new ArrayList<String>();
    screen.paint(new Graphics()
    {
      int color;

      public void setColor(int rgb) { this.color = rgb; }
      public void setFont(Font font) { }
      public void setClip(int x, int y, int w, int h) { }
      public void drawRect(int x, int y, int w, int h) { }
      public void drawLine(int x1, int y1, int x2, int y2) { }
      // Only fills in the highlight colour used for the player's rows count.
      public void fillRect(int x, int y, int w, int h) { if (this.color == -10170379) drawn.add("#"); }
      public void drawString(String s, int x, int y, int anchor) { drawn.add(s); }
      public void drawChars(char[] s, int offset, int length, int x, int y, int anchor) { drawn.add(new String(s, offset, length)); }
    });
    return drawn;
  }

  private static void addRecord(RecordStore store, int rank, String player) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(rank);
    // The fields follow loadRecords' read order (int, UTF, UTF, int). For example, rank 2 gives
    // name "L2" and 200 points.
    out.writeUTF("L" + rank);
    out.writeUTF(player);
    out.writeInt(rank * 100);
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
  }

  @Test
  public void a_startShowsLoadingUntilTheStringsAreRead() throws Exception
  {
    CountDownLatch release = new CountDownLatch(1);
    // The source blocks on the latch, so readStrings stalls on its first byte and loading cannot
    // finish.
    CharTable.source = index -> {
      try { release.await(); } catch (InterruptedException ex) { }
      return (char) index;
    };
    System.setProperty("java.awt.headless", "true");
    // The system class loader lets the MIDlet use the same classes, and so the same statics, that
    // the test reads.
    Headless.main(new String[] { "--appclassloader", "system", GameMIDlet.class.getName() });
    started();

    waitForType(0);
    // Waiting 300 ms shows the loading screen stays up while the strings are held.
    Thread.sleep(300);
    assertEquals("loading, held in CharTable", GameScreen.SCREEN_LOADING, screen().style);
    release.countDown();
    waitForType(4);
    // Restored so that later tests and the second start read strings normally.
    CharTable.source = new DefaultCharSource();
    // Entry 32 is the left soft-key label that drawFooter draws for bit 1.
    assertEquals("OK", GameCanvas.strings[32]);
  }

  @Test
  public void b_storyTakesNoKeyUntilItHasScrolled() throws Exception
  {
    GameScreen story = screen();
    press(FIRE);
    // The first FIRE is ignored while the story scrolls.
    assertSame(story, screen());
    waitFor("the story's end", () -> story.finished);
    press(FIRE);
    waitForType(3);
  }

  @Test
  public void c_helpScrollsAndCloses() throws Exception
  {
    GameScreen help = screen();
    assertTrue(help.scrollable);
    // A press scrolls in its tick twice: once as the key and once as the action it starts.
    press(DOWN, DOWN);
    // At 2 a press, two DOWNs give 4 and one UP brings it back to 2.
    assertEquals(4, help.scrollOffset);
    press(UP);
    assertEquals(2, help.scrollOffset);
    press(FIRE);
    waitForType(2);
  }

  @Test
  public void d_nameInputNeedsThreeCharacters() throws Exception
  {
    GameScreen name = screen();
    // With inputMode on, printable codes such as 'a' are appended directly and never reach
    // keyIndex.
    press('a', 'b');
    assertEquals("ab", GameCanvas.input.toString());
    press(FIRE);
    // Two characters are too few, so FIRE leaves the screen open.
    assertSame(name, screen());
    // -8 is below ' ', so it goes through keyIndex as clear and removes the last character.
    press(CLEAR);
    assertEquals("a", GameCanvas.input.toString());
    press(BACK);
    // One BACK keeps the screen; the second leaves it with no name kept.
    assertSame(name, screen());
    press(BACK);
    waitForType(6);
    assertEquals("", GameMIDlet.playerName);
  }

  @Test
  public void e_menuStopsAtTheTopAndWrapsAtTheBottom() throws Exception
  {
    // UP at the top stays on item 0, the records.
    press(UP, FIRE);
    waitForType(1);
    press(FIRE);
    waitForType(6);
    // With records at 0, sound at 1 and exit at 2, three DOWNs wrap back to records.
    press(DOWN, DOWN, DOWN, FIRE);
    waitForType(1);
    press(FIRE);
    waitForType(6);
  }

  @Test
  public void f_soundItemTogglesWithoutClosingTheMenu() throws Exception
  {
    GameScreen menu = screen();
    boolean before = GameMIDlet.soundOn;
    press(DOWN, FIRE);
    // The toggle shows up at once in GameMIDlet.soundOn, with the same menu still shown.
    assertEquals(!before, GameMIDlet.soundOn);
    assertSame(menu, screen());
  }

  @Test
  public void g_recordsWithNoneShowNoRecords() throws Exception
  {
    press(UP, FIRE);
    waitForType(1);
    // The first start found an empty store, so records is null rather than an empty array.
    assertEquals(null, GameCanvas.records);
    assertTrue(drawn(screen()).contains("NO RECORDS"));
    press(FIRE);
    waitForType(6);
  }

  @Test
  public void h_exitAsksThenEndsAfterGameOver() throws Exception
  {
    press(DOWN, DOWN, FIRE);
    waitForType(0);
    // BACK on the exit question returns to the menu.
    press(BACK);
    waitForType(6);
    press(DOWN, DOWN, FIRE);
    waitForType(0);
    press(FIRE);
    waitForType(5);
    GameScreen gameOver = screen();
    press(FIRE);
    // Game over ignores keys until it has finished.
    assertSame(gameOver, screen());
    waitFor("game over taking keys", () -> gameOver.finished);
    press(FIRE);
    waitFor("the MIDlet's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
  }

  @Test
  public void i_nextStartReadsTheSoundSettingAndTheRecords() throws Exception
  {
    boolean kept = GameMIDlet.soundOn;
    GameMIDlet.soundOn = !kept;
    // Both copies are flipped, so only a reload from the store can bring the kept value back.
    Settings.getInstance().soundOn = !kept;
    RecordStore store = RecordStore.openRecordStore("records", true);
    // Ranks 2, 3 and 5, with two rows for player "abc", which test l relies on.
    addRecord(store, 2, "abc");
    addRecord(store, 3, "xyz");
    addRecord(store, 5, "abc");
    store.closeRecordStore();

    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    started();
    waitForType(4);
    assertEquals(kept, GameMIDlet.soundOn);
    assertEquals(3, GameCanvas.recordCount);
    // Index 1 is the second record added, since loadRecords reads in record-id order.
    assertEquals("xyz", GameCanvas.records[1].player);
  }

  @Test
  public void j_aFrameOf130MillisecondsGivesTwoTicksAndCarries10() throws Exception
  {
    // The story scrolls one pixel a tick. Blocking MicroEmulator's event thread holds the game at
    // the paint that ends a frame with ticks.
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    CountDownLatch first = new CountDownLatch(1);
    CountDownLatch second = new CountDownLatch(1);
    // The task waits on the latch inside the event thread, so the game stops at its next paint.
    display.callSerially(() -> { try { first.await(); } catch (InterruptedException ex) { } });
    Thread.sleep(200);

    GameScreen story = screen();
    int from = story.scrollOffset;
    // Moving lastTime 130 ms back, with an empty budget, makes the next frameTime about 130.
    long start = System.currentTimeMillis() - 130;
    GameCanvas.tickBudget = 0;
    GameCanvas.lastTime = start;
    display.callSerially(() -> { try { second.await(); } catch (InterruptedException ex) { } });
    first.countDown();
    waitFor("the next frame", () -> GameCanvas.lastTime != start);
    Thread.sleep(200);

    // 130 ms and the few that the paint and the loop's 5 ms sleep took
    long frame = GameCanvas.lastTime - start;
    int ticks = story.scrollOffset - from;
    int carry = GameCanvas.tickBudget;
    second.countDown();
    assertTrue(frame + " ms", (frame >= 130) && (frame <= 180));
    assertEquals(2, ticks);
    // With 60 ms a tick, 130 ms gives two ticks (120) and leaves 10 in tickBudget.
    assertEquals(frame - 120, carry);
  }

  @Test
  public void k_queuedClearsAllApplyInOneTick() throws Exception
  {
    // The second start shows the story and the help again before the name input.
    waitFor("the story's end", () -> screen().finished);
    press(FIRE);
    waitForType(3);
    press(FIRE);
    waitForType(2);
    press('a', 'b', 'c', 'd', 'e');
    // Holding this lock blocks updateGame, so both CLEARs pile up in keyPresses before any tick.
    // keyPressed can still take the lock because Java monitors are reentrant.
    synchronized (GameCanvas.keyPresses)
    {
      Thread.sleep(100);
      GameMIDletTest.canvas.keyPressed(CLEAR);
      GameMIDletTest.canvas.keyPressed(CLEAR);
    }
    Thread.sleep(100);
    // One tick saw a count of 2 and removed two characters: "abcde" became "abc".
    assertEquals("abc", GameCanvas.input.toString());
    press(FIRE);
    waitForType(6);
    assertEquals("abc", GameMIDlet.playerName);
  }

  @Test
  public void l_recordsShowGapRowsAndThePlayersRows() throws Exception
  {
    press(FIRE);
    waitForType(1);
    List<String> marks = new ArrayList<String>();
    for (String text : drawn(screen()))
    {
      // Keeps only the highlight marks, the gap rows and the single-digit ranks.
      if ("#".equals(text) || ". . .".equals(text) || text.matches("[0-9]")) marks.add(text);
    }
    // Rank 2 follows no rank 1, and rank 5 skips 4; the player's rows are 2 and 5.
    assertEquals("[. . ., #, 2, 3, . . ., #, 5]", marks.toString());
  }

  @Test
  public void m_layoutWrapsAtTheWidth()
  {
    TextRenderer font = GameCanvas.smallFont;
    char[] text = "one two three".toCharArray();
    short[][] lines = font.layout(text, font.font.charsWidth(text, 0, 7));
    assertEquals(2, lines.length);
    assertEquals(7, lines[0][1]);
    assertEquals(8, lines[1][0]);
    assertEquals(1, font.layout(text, 1000).length);
    // No word fits a width of 0, and each line still takes one, so the three words give three
    // lines.
    assertEquals("one word a line", 3, font.layout(text, 0).length);
    // Empty text gives no lines at all.
    assertEquals(0, font.layout("".toCharArray(), 100).length);
  }

  @Test
  public void n_charTableReadsThroughTheAssignedSource()
  {
    // Shifting every code by one makes 'a' come back as 'b', which shows that CharTable reads
    // through this source.
    CharTable.source = index -> (char) (index + 1);
    try
    {
      assertEquals('b', CharTable.charAt('a'));
    }
    finally
    {
      CharTable.source = new DefaultCharSource();
    }
  }
}
