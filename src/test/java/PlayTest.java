/*
 * Plays stages through the menus on one running MIDlet. The tests run in name order, and each
 * starts where the one before left off. The routes are scripts for Phone.walk, a token a tick, and
 * they hold only for the stage layouts in stages.txt.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game, as a player meets it: the MIDlet runs once.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Phone {
  // stage 0 from its briefing and hint: gold, key, coins, the door, smoke, exit
  static final String stage0 = "FFRwRwRwDwDwLwLFwRwRwRwRwFRwRwUwRFwDwDwLwDwDw" +
      "DwDwDwDwRwRwDwDwLwLwLwLwLwLwLwLwL";

  // stage 0 through the door, then into the guard's column
  static final String caught = "FFRwRwRwDwDwLwLFwRwRwRwRwFRwRwDwDwDwLwLwLwLwLwLwDw";

  // stage 14 past its three guards
  static final String stage14 = "FwwwwwwwUwLwLwLwLwLwUwUwUFwDwDwDwRwRwRwRwRwRwUw" +
      "UwUwUwUwwwUwLwLwLwLFLwLwUwUwUwU";

  @BeforeClass
  public static void startPhone() throws Exception {
    startAtMainMenu();
  }

  /**
   * From the play menu, item 1 starts a new game; its briefing (dialog type 3) and then its hint
   * (type 2) must be closed before play.
   */
  @Test
  public void a_newGamePlaysAStageToItsExit() {
    choose(0);
    choose(1);
    tick(2);
    assertEquals(13, ThiefMIDlet.screenId);
    assertEquals("briefing", 3, game.dialog.type);
    walk("F");
    assertEquals("hint", 2, game.dialog.type);
    // Starts past the route's first F, already sent, and stops on the key's dialog.
    walk(stage0.substring(1, 15));
    assertEquals("the key's dialog shows its icon", 0, game.dialog.iconIndex);
    walk(stage0.substring(15));
    assertEquals(13, ThiefMIDlet.screenId);
    assertEquals(1, ThiefMIDlet.stage);
    assertEquals(1, ThiefMIDlet.levelIndex);
    assertEquals(1, Thief.gold);
    assertEquals(1, Thief.coins);
    // At the exit the next stage opens on screen 13; the key went on the door, and the smoke is
    // still carried.
    assertArrayEquals(new byte[] { 0, 1 }, Thief.itemCounts);
    Thief.gold = 0;
    midlet.loadSaveRecord();
    assertEquals("saved at the stage's end", 1, Thief.gold);
  }

  @Test
  public void b_pauseMenuItemsWork() {
    walk("FF");
    // The right soft key maps to key index 19, which update reads as the pause request.
    press(RIGHT_SOFT);
    assertEquals(15, ThiefMIDlet.screenId);
    choose(0);
    assertEquals(13, ThiefMIDlet.screenId);
    press(RIGHT_SOFT);
    choose(1);
    assertEquals(13, ThiefMIDlet.screenId);
    assertEquals(2, game.dialog.type);
    walk("F");
    press(RIGHT_SOFT);
    choose(2);
    assertEquals(3, game.dialog.type);
    walk("F");
    Thief.itemCounts[0] = 1;
    press(RIGHT_SOFT);
    choose(3);
    assertEquals(0, game.tool);
    // Flag 0x10 turns hints off, as hasNoHint reads it; pausing the MIDlet opens the pause menu.
    ThiefMIDlet.soundFlags |= 0x10;
    midlet.pauseApp();
    assertEquals("leaving the MIDlet pauses", 15, ThiefMIDlet.screenId);
    assertEquals("no hint with hints off", 6, ThiefMIDlet.menuItemsData[5]);
    ThiefMIDlet.soundFlags = 0;
    midlet.startApp();
    choose(4);
    assertEquals(5, ThiefMIDlet.screenId);
  }

  @Test
  public void c_caughtCostsALifeThenTheGame() {
    choose(0);
    choose(1);
    press(LEFT);
    choose(1);
    // Three lives: each catch shows 40 while some are left and 41 at the last, and gold falls back
    // to its value at the stage's start.
    for(int lives = 2; lives >= 0; lives--) {
      tick(2);
      walk(caught);
      assertEquals(lives > 0 ? 40 : 41, ThiefMIDlet.screenId);
      assertEquals(0, Thief.gold);
      choose(1);
    }
    assertEquals(5, ThiefMIDlet.screenId);
    assertEquals(0, ThiefMIDlet.stage);
    assertEquals(3, Thief.lives);
  }

  @Test
  public void d_levelSelectStageReturnsToTheMainMenu() {
    ThiefMIDlet.stage = 2;
    midlet.saveRecord();
    choose(0);
    choose(2);
    choose(0);
    tick(2);
    // A stage played from level select ends on the main menu and leaves the saved stage as it was.
    walk(stage0);
    assertEquals(5, ThiefMIDlet.screenId);
    assertEquals("the saved game is back", 2, ThiefMIDlet.stage);
  }

  @Test
  public void e_lastStageEndsTheGame() {
    ThiefMIDlet.stage = 14;
    // Hints are off, so the stage opens with its briefing only, which the route's first F closes.
    ThiefMIDlet.soundFlags = 0x10;
    midlet.saveRecord();
    choose(0);
    choose(0);
    tick(2);
    walk(stage14);
    assertEquals(26, ThiefMIDlet.screenId);
    choose(1);
    assertEquals(5, ThiefMIDlet.screenId);
    assertEquals("menus turn green", 0x30, ThiefMIDlet.soundFlags);
  }
}
