/*
 * Drives the menus through the Phone helpers on one running MIDlet. JUnit runs the tests in name
 * order, a_ to h_, and each test starts on the screen the one before left, mostly the main menu
 * (screen 5). Saves and options made by one test are seen by the next, so renaming a test changes
 * what those after it meet.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The menus, in the order a player meets them: the MIDlet runs once.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends Phone {
  @BeforeClass
  public static void startPhone() throws Exception {
    start();
  }

  @Test
  public void a_splashesAndTitleLeadToTheMainMenu() {
    // Each FIRE passes one screen: the first splash (2) gives 3, then the title (4), whose
    // menuItems[1] holds its prompt, then the main menu (5).
    press(FIRE);
    assertEquals(3, ThiefMIDlet.screenId);
    press(FIRE);
    assertEquals(4, ThiefMIDlet.screenId);
    assertEquals("Episode 2 - press a key",
                 new String(ThiefMIDlet.menuItems[1].chars));
    press(FIRE);
    assertEquals(5, ThiefMIDlet.screenId);
  }

  @Test
  public void b_helpScrollsToEveryPageAndRank() {
    choose(2);
    assertEquals(30, ThiefMIDlet.screenId);
    assertNotNull("scroll bar", ThiefMIDlet.menuItems[0]);
    // Help items 0 to 7 open these pages; page 37 goes back with its item 1, the others with item
    // 2, and item 8 leaves help.
    final int[] pages = { 29, 10, 11, 12, 31, 32, 33, 37 };
    for(int i = 0; i < pages.length; i++) {
      choose(i);
      assertEquals(pages[i], ThiefMIDlet.screenId);
      choose(pages[i] == 37 ? 1 : 2);
      assertEquals(30, ThiefMIDlet.screenId);
    }
    // Reaching the ninth item has to scroll the list.
    focus(8);
    assertTrue("scrolled down", ThiefMIDlet.scrollPos > 0);
    choose(8);
    assertEquals(5, ThiefMIDlet.screenId);
  }

  @Test
  public void c_playMenuGreysContinueWithoutASave() {
    choose(0);
    assertEquals(6, ThiefMIDlet.screenId);
    // menuItemsData[2] reads 6 with no save and 5 once stage 2 is saved; after the ticks the focus
    // rests on item 1, not 0.
    assertEquals(6, ThiefMIDlet.menuItemsData[2]);
    tick(10);
    assertEquals("focus skips Continue", 1, ThiefMIDlet.selectedIndex);
    choose(2);
    assertEquals(23, ThiefMIDlet.screenId);
    assertEquals("No level reached yet.", item(0));
    choose(1);
    // A save made by hand and a rebuilt play menu, so that New game asks first (24), and item 2
    // returns without starting.
    ThiefMIDlet.stage = 2;
    midlet.saveRecord();
    midlet.setScreen(6);
    choose(1);
    assertEquals("New game over a saved one asks", 24, ThiefMIDlet.screenId);
    choose(2);
    assertEquals(6, ThiefMIDlet.screenId);
    assertEquals(5, ThiefMIDlet.menuItemsData[2]);
    choose(3);
  }

  @Test
  public void d_optionsToggleAndAreKept() throws Exception {
    choose(1);
    assertEquals(7, ThiefMIDlet.screenId);
    choose(0);
    choose(1);
    assertEquals(7, ThiefMIDlet.screenId);
    assertEquals("Sound: Off", item(0));
    assertEquals("Hints: Off", item(1));
    // Zeroing the flags and reloading the record gives 0x13 back, so each toggle is saved at once.
    ThiefMIDlet.soundFlags = 0;
    midlet.loadSaveRecord();
    assertEquals(0x13, ThiefMIDlet.soundFlags);
    choose(0);
    choose(1);
    assertEquals("Sound: On", item(0));
    assertEquals("Hints: On", item(1));
  }

  @Test
  public void e_languageChangesEveryText() {
    choose(2);
    assertEquals(35, ThiefMIDlet.screenId);
    // Item 3 sets language 4 and reloads every text; the later picks end on language 0, so the
    // tests after this read English.
    choose(3);
    assertEquals(7, ThiefMIDlet.screenId);
    assertEquals(4, ThiefMIDlet.language);
    assertEquals("Volver", item(4));
    assertEquals("Español", midlet.readText(30));
    assertEquals("¿Salir del juego?", midlet.readText(24));
    choose(2);
    choose(2);
    assertEquals("Zurück", item(4));
    assertEquals("Hauptmenü", midlet.readText(16));
    choose(2);
    choose(1);
    assertEquals("Indietro", item(4));
    choose(2);
    choose(0);
    assertEquals(0, ThiefMIDlet.language);
    assertEquals("Back", item(4));
  }

  @Test
  public void f_resetAsksThenErasesTheRecord() throws Exception {
    choose(3);
    assertEquals(25, ThiefMIDlet.screenId);
    assertEquals("No is the default", 2, ThiefMIDlet.selectedIndex);
    // Item 2 has the focus first; item 1 erases every record store, so listRecordStores returns
    // null, and stage falls to 0.
    press(LEFT);
    choose(1);
    assertEquals(7, ThiefMIDlet.screenId);
    assertNull(RecordStore.listRecordStores());
    assertEquals(0, ThiefMIDlet.stage);
    choose(4);
    assertEquals(5, ThiefMIDlet.screenId);
  }

  @Test
  public void g_aboutShowsTheJadAndTakesCheatCodes() {
    choose(3);
    assertEquals(9, ThiefMIDlet.screenId);
    assertEquals("Thief", item(0));
    assertEquals("by Thief Team", item(1));
    assertTrue(item(2).startsWith("Version 1.4.0"));
    // Each char goes in as its own key code, so these are digit presses; the tick after them sets
    // cheat flag 0x10, which turns the focus colour blue and lets level select reach index 8.
    for(final char key : "783834".toCharArray())
      press(key);
    tick(1);
    assertEquals(0x10, ThiefMIDlet.cheatFlags);
    assertEquals("menus turn blue", 14540287, MenuItem.focusLight);
    choose(4);
    choose(0);
    choose(2);
    assertEquals(23, ThiefMIDlet.screenId);
    assertEquals(8, ThiefMIDlet.levelIndex);
    assertEquals("The Treasury", item(7));
    choose(8);
    choose(3);
  }

  @Test
  public void h_quitAsksThenEndsTheMidlet() {
    choose(4);
    assertEquals(22, ThiefMIDlet.screenId);
    choose(3);
    assertEquals(5, ThiefMIDlet.screenId);
    // Item 3 of the quit question returns to the main menu; item 2 ends the MIDlet, after which
    // the bridge no longer returns it.
    choose(4);
    press(LEFT);
    choose(2);
    tick(2);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
