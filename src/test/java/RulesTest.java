/*
 * Checks single rules by calling the MIDlet's methods directly rather than going through the
 * menus. Before each test, stage 0 is loaded afresh and its briefing is dropped, so update and
 * move act at once.
 */
import static org.junit.Assert.*;

import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules that the menus and the play rest on, through the running MIDlet.
public class RulesTest extends Phone {
  @BeforeClass
  public static void startPhone() throws Exception {
    startAtMainMenu();
  }

  // stage 0, its briefing closed; the guard walks column 2 of the hall
  @Before
  public void openStage() {
    game.loadStage(0);
    game.loadGameData();
    game.dialog = null;
    // The first guard is moved to 2, 8, the place the sight and smoke tests measure from.
    game.guardX[0] = 2;
    game.guardY[0] = 8;
  }

  /**
   * Big-endian 32-bit read; masking each byte stops sign extension.
   */
  static int readInt(final byte[] b, final int i) {
    return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 |
        (b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff;
  }

  @Test
  public void encodePngChecksumsAndPixels() {
    final byte[] palette = { 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0 };
    // Two rows of three 4-bit palette indices, high nibble first: 1 2 0 and 2 1 1, that is red
    // green black and green red red; the last nibble of each row is padding.
    final byte[] pixels = { 0x12, 0x00, 0x21, 0x10 };
    final byte[] png = ThiefMIDlet.encodePng(3, 2, 4, pixels, 0, 4, palette,
                                             false, false);
    // Walks the PNG chunks, each a length, a type, the data and a CRC over type and data, so the
    // next chunk starts 12 bytes past the data.
    for(int i = 8; readInt(png, i + 4) != 0x49454e44; i += readInt(png, i) + 12) {
      final CRC32 crc = new CRC32();
      crc.update(png, i + 4, readInt(png, i) + 4);
      assertEquals((int) crc.getValue(), readInt(png, i + 8 + readInt(png, i)));
      if(readInt(png, i + 4) == 0x49444154) {
        final Adler32 adler = new Adler32();
        // The six raw bytes, a filter byte and two pixel bytes per row, are expected after the
        // 2-byte zlib header and a 5-byte stored-block header, with their Adler-32 right after.
        adler.update(png, i + 15, 6);
        assertEquals((int) adler.getValue(), readInt(png, i + 21));
      }
    }
    final Image image = Image.createImage(png, 0, png.length);
    final int[] rgb = new int[6];
    image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
    assertArrayEquals(new int[] { 0xffff0000, 0xff00ff00, 0xff000000,
                                  0xff00ff00, 0xffff0000, 0xffff0000 }, rgb);
  }

  @Test
  public void layoutTextWrapsWholeWordsToTheWidth() {
    final MenuItem item = new MenuItem(midlet);
    item.layoutText("Gold and coins add to your loot", 1, 0, 60);
    assertTrue(item.lastLine > 0);
    final StringBuffer words = new StringBuffer();
    // Each line is read without its first char and rejoined with single spaces, so the text comes
    // back whole only if the lines break at spaces.
    for(int line = 0; line <= item.lastLine; line++) {
      assertTrue(item.lineWidths[line] <= 60);
      words.append(' ').append(item.chars, item.lineStarts[line] + 1,
                               item.lineStarts[line + 1] - item.lineStarts[line] - 1);
    }
    assertEquals(" Gold and coins add to your loot", words.toString());
  }

  @Test
  public void expandKeyCodesShowsTheMappedKeys() {
    // keyMap entries 4, 0 and 1, which update reads as select, up and down, show as the digits 5,
    // 2 and 8.
    assertEquals("Press 5, 2 or 8.",
                 new String(midlet.expandKeyCodes("Press %K4, %K0 or %K1.".toCharArray())));
  }

  @Test
  public void saveRecordRoundTrip() {
    ThiefMIDlet.stage = 9;
    ThiefMIDlet.cheatFlags = 0x10203;
    Thief.gold = 300;
    Thief.itemCounts[1] = 2;
    Thief.lives = 1;
    midlet.saveRecord();
    // Stage and cheat flags are cleared by hand before loading, so those asserts pass only through
    // the record.
    ThiefMIDlet.stage = 0;
    ThiefMIDlet.cheatFlags = 0;
    midlet.resetProgress();
    assertTrue(midlet.loadSaveRecord());
    assertEquals(9, ThiefMIDlet.stage);
    assertEquals(0x10203, ThiefMIDlet.cheatFlags);
    assertEquals(300, Thief.gold);
    assertEquals(2, Thief.itemCounts[1]);
    assertEquals(1, Thief.lives);
  }

  @Test
  public void wallsAndLockedDoorsStopTheThiefUntilAKeyOpens() {
    // Moving up from the start leaves the thief on row 1; the locked door at 7, 3 stops him until
    // a key opens it.
    game.move(0);
    assertEquals("wall", 1, game.thiefY);
    game.thiefX = 6;
    game.thiefY = 3;
    game.move(3);
    assertEquals("door", 6, game.thiefX);
    Thief.itemCounts[0] = 0;
    game.tool = 0;
    game.useTool();
    assertEquals("no key", 2, game.map[3 * 13 + 7]);
    Thief.itemCounts[0] = 1;
    game.useTool();
    assertEquals(0, Thief.itemCounts[0]);
    game.move(3);
    assertEquals(7, game.thiefX);
  }

  @Test
  public void guardsSeeAlongRowsAndColumnsUnlessAWallHides() {
    game.thiefX = 5;
    game.thiefY = 8;
    // Same row, three tiles apart: sight counts the steps from 2, 8 to 5, 8.
    assertEquals(3, game.sight(0));
    game.thiefX = 3;
    game.thiefY = 9;
    assertEquals(-1, game.sight(0));
    game.thiefX = 2;
    game.thiefY = 12;
    assertEquals("wall between", -1, game.sight(0));
  }

  @Test
  public void smokeStunsTheGuardsThatSeeAndRunsOut() {
    game.thiefX = 2;
    game.thiefY = 12;
    game.tool = 1;
    Thief.itemCounts[1] = 2;
    // Smoke is spent even when no guard sees the thief, so two uses leave none.
    game.useTool();
    assertEquals("hidden behind the wall", 0, game.guardStun[0]);
    game.thiefX = 8;
    game.thiefY = 8;
    game.useTool();
    assertEquals(0, Thief.itemCounts[1]);
    assertTrue(game.guardStun[0] > 0);
    // One tile from the stunned guard; update only calls caught when the guard's stun is 0, so the
    // main menu stays.
    game.thiefX = 3;
    game.update();
    assertEquals("stunned guards catch no one", 5, ThiefMIDlet.screenId);
    game.guardStun[0] = 0;
    game.useTool();
    assertEquals("none left", 0, game.guardStun[0]);
  }
}
