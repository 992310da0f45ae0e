/*
 * Runs a MIDP game's shell: the constructor restores the saved language, reads the two text
 * strings the loading screen needs and the /r0 resource blob, then schedules gameTask on a timer
 * every 100 ms. tick advances a numbered screen state machine and paintScreen draws whatever
 * screenId names; both read the same static menu state. Screens change only through setScreen,
 * which clears menuItems and builds entries from three-byte tables sliced from resourceBytes;
 * buildMenu then lays them out and handleMenuInput animates, scrolls and reports choices. Loading
 * progress is drawn by handing menuItems[0] to the painter and waiting for it to be cleared, with
 * the painting flag guarding that handoff. Settings and progress persist as one record in the
 * store "Thief2", and encodePng assembles palette images from resource bytes.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so values survive across screens and are shared by all code that
 * reaches this class.
 */
public class ThiefMIDlet extends MIDlet {
  /**
   * Six three-byte palette entries fed to encodePng for the header image; setScreen(5) rewrites
   * them in place once, so later encodes use the shifted colours.
   */
  byte[] paletteData = { 51, 51, 51, 68, (byte) 221, 17, (byte) 255,
                         (byte) 255, (byte) 255, 34, 119, 0, 17, 85, 0, 0,
                         (byte) 153, 0 };

  /**
   * Nine six-key sequences that differ only in their final key; matchCheatCode returns the 1-based
   * row that matches, and tick's screen 9 toggles cheatFlags bit (row - 1).
   */
  public static final int[][] cheatSequences = {
    { 7, 8, 3, 8, 3, 0 },
    { 7, 8, 3, 8, 3, 1 },
    { 7, 8, 3, 8, 3, 2 },
    { 7, 8, 3, 8, 3, 3 },
    { 7, 8, 3, 8, 3, 4 },
    { 7, 8, 3, 8, 3, 5 },
    { 7, 8, 3, 8, 3, 6 },
    { 7, 8, 3, 8, 3, 7 },
    { 7, 8, 3, 8, 3, 8 },
  };

  /**
   * Counts unpaused ticks; the splash screens reset it to time their 30-tick limit, and the menu
   * background shifts it to scroll.
   */
  static int tickCount;

  /**
   * Its low bits decide on which ticks the backlight and lights are refreshed.
   */
  static int frameCounter;

  static Thief game;

  /**
   * Zero-based stage number; isLastStage treats 14 as the final stage and level numbers come from
   * stage / 2 + 1.
   */
  static byte stage;

  static ThiefTask gameTask;

  static Display display;

  /**
   * Set by pauseApp and cleared by startApp; tick and paintScreen return early while it is true.
   */
  static boolean paused;

  /**
   * Twenty press flags indexed by key slot; handleMenuInput reads slots through keyMap and also
   * fixed slots 12 to 18, and pollPressedKey clears them all.
   */
  static boolean[] keyStates;

  static Font font;

  /**
   * Ring of recent keys as long as one cheat sequence; matchCheatCode reads it backwards from
   * keyRingPos.
   */
  public int[] keyRing;

  /**
   * Scratch array that matchCheatCode fills with the last six ring keys, oldest first.
   */
  public int[] recentKeys;

  public int keyRingPos;

  /**
   * Highest level unlocked; screen 23 lists this many level entries.
   */
  static byte levelIndex;

  /**
   * Shared menu images: slot 0 is drawn centred at the top of menus, 2 and 3 are scrolling strips,
   * 5 replaces slot 0 on screens 26 and 36, and 1 is the item icon.
   */
  Image[] images = new Image[6];

  /**
   * Loops because one read may return fewer bytes than asked; it stops when b is full or the
   * stream ends, leaving the unread tail of b as it was.
   */
  public void readFully(final InputStream is, final byte[] b)
      throws IOException {
    int offset = 0;
    for(int bytesRead; offset != b.length &&
        (bytesRead = is.read(b, offset, b.length - offset)) != -1;
        offset += bytesRead)
      ;
  }

  /**
   * Last percentage accepted by showLoadingProgress; paintScreen sizes the progress fill from it.
   */
  int lastProgress;

  /**
   * Strings of the current language packed one byte per char; string i spans textOffsets[i] up to
   * textOffsets[i + 1].
   */
  static byte[] textData;

  static short[] textOffsets;

  /**
   * Wraps readTextBundle with progress on and garbage collection before and after the large read.
   */
  public void loadTextSet(final boolean all) {
    System.gc();
    readTextBundle(all, true);
    System.gc();
  }

  /**
   * Reads /text<language>: an int byte size, an int string count, then UTF strings. With all false
   * it allocates textData and textOffsets and fills only the first two strings; with all true it
   * fills every string into arrays allocated by an earlier false call. Any failure, such as a
   * missing bundle, is swallowed.
   */
  public void readTextBundle(final boolean all, final boolean progress) {
    try {
      final InputStream is = getClass().getResourceAsStream("/text" + language);
      final DataInputStream dis = new DataInputStream(is);
      final int size = dis.readInt(), numStrings = dis.readInt();
      if(!all) {
        textData = new byte[size];
        textOffsets = new short[numStrings + 1];
      }
      // The partial load stops after two strings, which include string 0 drawn on the loading
      // screen.
      for(int i = 0, count = !all ? 2 : numStrings; i < count; ++i) {
        final char[] s = dis.readUTF().toCharArray();
        // Each char is truncated to its low byte.
        for(int j = 0; j < s.length; ++j)
          textData[textOffsets[i] + j] = (byte) s[j];
        // Offsets are shorts, so the packed text has to stay below 32768 bytes or the offsets turn
        // negative.
        textOffsets[i + 1] = (short) (textOffsets[i] + s.length);
        // Reports 80 to 95 percent on every sixteenth string; e.g. with 320 strings, i = 161
        // reports 80 + 15 * 161 / 320 = 87.
        if(progress && all && (i & 15) == 1)
          showLoadingProgress(80 + 15 * i / count);
      }
      is.close();
    } catch(final Exception e) {
    }
  }

  void showLoadingProgress(final int percent) {
    // The bar fill is 77 * percent / 100 pixels, so values giving the same width are skipped; e.g.
    // 13 and 14 both give 10.
    if(lastProgress * 77 / 100 == percent * 77 / 100)
      return;
    // Progress only moves forward; a lower or equal value is dropped.
    if(percent <= lastProgress)
      return;
    lastProgress = percent;
    // While paused the value is kept but nothing is drawn.
    if(paused)
      return;

    // Forces screen 0 so paintScreen takes its loading branch, with paintBlocked cleared so the
    // paint is not held back; both are restored at the end.
    final byte oldScreen = screenId;
    final boolean oldBlocked = paintBlocked;
    screenId = 0;
    paintBlocked = false;

    final MenuItem item = new MenuItem(this);
    item.loadText(0,
                  1,
                  0,
                  208);
    item.color = 0xffffff;
    // Waits for a paint already in progress, since the painter reads menuItems[0].
    while(painting) {
      try {
        Thread.sleep(5);
      } catch(final Exception e) {
      }
    }
    menuItems[0] = item;
    try {
      Thread.sleep(15);
    } catch(final InterruptedException e) {
    }
    // repaint followed by serviceRepaints asks for the frame to be painted now rather than at some
    // later time.
    game.repaint();
    game.serviceRepaints();
    // the painter clears the slot once the progress frame has been drawn
    try {
      while(menuItems[0] != null)
        Thread.sleep(5);
    } catch(final InterruptedException e) {
    }
    paintBlocked = oldBlocked;
    screenId = oldScreen;
  }

  /**
   * Replaces resourceBytes with the whole named resource of the given size; dropping the old
   * buffer first lets it be collected before the new allocation. A failed or short read is
   * swallowed, leaving zeros where data was not read.
   */
  public void loadResource(final String name, final int size) {
    resourceBytes = null;
    System.gc();
    resourceBytes = new byte[size];
    try {
      System.gc();
      final InputStream is = getClass().getResourceAsStream(name);
      readFully(is, resourceBytes);
      is.close();
      System.gc();
    } catch(final Exception e) {
    }
  }

  /**
   * Decodes length bytes at offset as big-endian ints; length must be a multiple of four, e.g.
   * bytes 0, 0, 1, 2 give 258.
   */
  public int[] readIntArray(final int offset, final int length) {
    final byte[] raw = sliceResource(offset, length);
    final int[] result = new int[length >> 2];
    for(int ofs = 0; ofs < length; ofs += 4)
      result[ofs >> 2] = ((raw[ofs] & 0xFF) << 24) +
          ((raw[ofs + 1] & 0xFF) << 16) + ((raw[ofs + 2] & 0xFF) << 8) +
          (raw[ofs + 3] & 0xFF);
    return result;
  }

  /**
   * Holds /r0 from the constructor until setScreen(5), arriving from screen 4, swaps in the
   * 239-byte /a0 that holds the menu tables, so the large offsets used elsewhere are only valid
   * before that switch.
   */
  static byte[] resourceBytes;

  /**
   * Start copied into every image encodePng builds; its zeroed width and height bytes are
   * overwritten there.
   */
  static final byte pngHeader[] = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0,
                                    13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
                                    8, 3, 0, 0, 0 };

  /**
   * Copied after the image data as the last bytes of each encoded image.
   */
  static final byte pngFooter[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
                                    -126 };

  /**
   * Copied unchanged after the palette when palettePNG is true; no checksum is computed for it.
   */
  static final byte pngTransparency[] = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64,
                                          -26, -40, 102 };

  /**
   * Ten sound players; a slot stays null when it has no data or creation failed.
   */
  static Player[] players;

  /**
   * Runs once; reads a table of ten (offset, length) int pairs and creates a player for each pair
   * with a nonzero length. Slots 0 to 2 are created as WAV and the rest as MIDI, and any failure
   * leaves that slot's setup incomplete.
   */
  public void loadSounds() {
    if(players != null)
      return;
    players = new Player[10];
    final byte[][] soundData = new byte[10][];
    // 80 bytes give 20 ints, i.e. ten pairs; this offset belongs to /r0, so it must run before the
    // resource swap in setScreen(5).
    final int[] tableData = readIntArray(157664, 80);
    for(int i = 0; i < 10; i++)
      if(tableData[(i << 1) + 1] != 0)
        soundData[i] = sliceResource(tableData[i << 1], tableData[(i << 1) + 1]);

    for(int i = 0; i < 10; i++)
      try {
        if(soundData[i] == null)
          continue;
        final InputStream is = new ByteArrayInputStream(soundData[i]);
        players[i] = Manager.createPlayer(is, i < 3 ? "audio/x-wav"
                                                   : "audio/midi");
        players[i].prefetch();
        players[i].setLoopCount(0);
        ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(60);
      } catch(final Exception e) {
      }
  }

  /**
   * Plays nothing while bit 0 of soundFlags is set or the requested slot is empty, and returns
   * without playing if any player is already in the STARTED state.
   */
  public void playSound(final int i) {
    if((soundFlags & 1) != 0)
      return;
    if(i != -1 && players[i] == null)
      return;
    try {
      for(int j = 0; j < 10; j++)
        if(players[j] != null)
          if(players[j].getState() == Player.STARTED)
            return;
      if(i == -1)
        for(int j = 0; j < 10; j++)
          if(players[j] != null)
            if(players[j].getState() == Player.STARTED)
              players[j].stop();
    } catch(final Exception e) {
    }
    try {
      players[i].start();
    } catch(final Exception e) {
    }
  }

  /**
   * Reads record 1 of "Thief2" and applies it only when its first byte is the format value 3, in
   * the same field order saveRecord writes. Returns true only when applied; a missing store
   * throws, is printed, and returns false.
   */
  public boolean loadSaveRecord() {
    boolean result = false;
    try {
      final RecordStore rs = RecordStore.openRecordStore("Thief2", false);
      final ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(1));
      rs.closeRecordStore();
      if(bis.read() == 3) {
        language = (byte) bis.read();
        soundFlags = (byte) bis.read();
        levelIndex = (byte) bis.read();
        stage = (byte) bis.read();
        // Four bytes rebuilt big-endian, e.g. 0, 0, 0, 16 gives 16, which is cheat bit 4.
        cheatFlags = (bis.read() << 24) +
            (bis.read() << 16) + (bis.read() << 8) + bis.read();
        // Fills itemCounts using its current length, so the record layout depends on that array's
        // size.
        bis.read(Thief.itemCounts);
        Thief.gold = (bis.read() << 8) + bis.read();
        Thief.coins = (bis.read() << 8) + bis.read();
        Thief.lives = bis.read();
        result = true;
      }
      bis.close();
    } catch(final Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Returns early when game is null or keyMap's first two entries are equal, which is true of the
   * freshly allocated keyMap before tick loads it.
   */
  public void saveRecord() {
    if(game == null || keyMap[0] == keyMap[1])
      return;
    try {
      // Deleting and recreating the store makes the new record record 1 again, which is the id
      // loadSaveRecord reads.
      RecordStore.deleteRecordStore("Thief2");
    } catch(final Exception e) {
    }
    System.gc();
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(3);
      baos.write(language);
      baos.write(soundFlags);
      baos.write(levelIndex);
      baos.write(stage);
      baos.write(cheatFlags >> 24 & 0xFF);
      baos.write(cheatFlags >> 16 & 0xFF);
      baos.write(cheatFlags >> 8 & 0xFF);
      baos.write(cheatFlags & 0xFF);
      baos.write(Thief.itemCounts, 0, Thief.itemCounts.length);
      baos.write(Thief.gold >> 8 & 0xFF);
      baos.write(Thief.gold & 0xFF);
      baos.write(Thief.coins >> 8 & 0xFF);
      baos.write(Thief.coins & 0xFF);
      baos.write(Thief.lives & 0xFF);
      baos.close();
      final byte[] data = baos.toByteArray();
      final RecordStore rs = RecordStore.openRecordStore("Thief2", true);
      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch(final Exception e) {
      e.printStackTrace();
    }
    gameTask.startTime = 0;
  }

  /**
   * Returns the highest-numbered slot pressed since the last poll, or -1, and clears all twenty
   * flags so a press is reported by one poll only.
   */
  public int pollPressedKey() {
    int pressedKey = -1;
    for(int keyCode = 0; keyCode < 20; keyCode++) {
      if(keyStates[keyCode])
        pressedKey = keyCode;
      keyStates[keyCode] = false;
    }
    return pressedKey;
  }

  public void startApp() {
    display.setCurrent(game);
    paused = false;
  }

  public void pauseApp() {
    paused = true;
    // Opens the pause menu only during gameplay (screen 13) and when game.isIdle() returns true.
    if(screenId == 13 && game != null && game.isIdle())
      showPauseMenu();
  }

  public void showPauseMenu() {
    setScreen(15);
  }

  public void destroyApp(final boolean unconditional) {
    // Pauses first, then cancels the timer so no further task runs.
    pauseApp();
    timer.cancel();
    notifyDestroyed();
  }

  /**
   * Slots 0 and 1 hold the scroll bar track and knob, or a loading or splash item; menu entry n
   * uses slot n + 2, so a menu fits 14 entries.
   */
  static MenuItem[] menuItems = new MenuItem[16];

  static byte[] menuItemsData = new byte[0];

  /**
   * Summed row heights plus 4-pixel gaps, compared against the 165-pixel visible list area.
   */
  static int listTotalHeight;

  /**
   * Set to 1 or 0 by two horizontal key slots; decides which rows of a two-column line can be
   * selected.
   */
  static int selectedColumn;

  /**
   * Exit animation: nonzero counts up by 2 until 16, when the selected entry's target screen is
   * entered.
   */
  static int fadeSteps;

  /**
   * Entry animation: buildMenu sets 16 and handleMenuInput counts down by 2 to 0.
   */
  static int slideSteps;

  /**
   * Cursor position in list pixels; it moves toward scrollTarget by at most 12 per handleMenuInput
   * call and paintScreen clamps it to the list.
   */
  static int scrollPos;

  /**
   * Recomputed on every paint from scrollPos; -1 when no entry is selectable.
   */
  static int selectedIndex;

  static int scrollTarget;

  static int selectedY;

  static int inputTicks;

  /**
   * True while playing a stage chosen from level select; finishing or quitting then restores the
   * saved progress instead of advancing it.
   */
  static boolean fromLevelSelect;

  static byte screenId = -1;

  public boolean isLastStage() {
    // Stage 14 is the last of 15 stages.
    return stage + 1 == 15;
  }

  /**
   * Bit n is toggled by entering cheat row n; bit 4 unlocks all eight levels on screen 23.
   */
  static int cheatFlags;

  static boolean paintBlocked;

  /**
   * True for the duration of paintScreen; showLoadingProgress and paintScreen wait while it is
   * set.
   */
  static boolean painting;

  /**
   * Characters shown for key numbers 0 to 11 by expandKeyCodes.
   */
  String digits = "0123456789#*";

  static byte language;

  /**
   * Builds state in dependency order: keys, font, game and task first, then the language, the two
   * loading strings and /r0, and only then the timer, so the first tick finds screen 0 ready.
   */
  public ThiefMIDlet() {
    DeviceControl.setLights(0, 100);
    System.gc();
    keyStates = new boolean[20];
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL);
    game = new Thief(this);
    display = Display.getDisplay(this);
    gameTask = new ThiefTask(this);
    try {
      final RecordStore rs = RecordStore.openRecordStore("Thief2", false);
      final ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(1));
      rs.closeRecordStore();
      // Only the language byte is taken here; loadSaveRecord applies the rest of the record during
      // loading.
      if(bis.read() == 3)
        language = (byte) bis.read();
    } catch(final Exception e) {
      // Without a save, maps the lang application property to a language index; missing or unknown
      // values keep 0.
      final String locale = getAppProperty("lang");
      if(locale != null) if(locale.toLowerCase().equals("en")) language = 0;
      else if(locale.toLowerCase().equals("fr")) language = 1;
      else if(locale.toLowerCase().equals("it")) language = 2;
      else if(locale.toLowerCase().equals("de")) language = 3;
      else if(locale.toLowerCase().equals("es")) language = 4;
      else if(locale.toLowerCase().equals("ch")) language = 5;
    }
    loadTextSet(false);
    // Both arrays get six slots, the length of each cheat sequence.
    keyRing = new int[cheatSequences[0].length];
    recentKeys = new int[cheatSequences[0].length];
    loadResource("/r0", 161277);
    setScreen(0);
    timer = new Timer();
    // First run immediately, then every 100 ms.
    timer.schedule(gameTask, 0, 100);
    splashImage = loadImage(0, 8097);
  }

  static Timer timer;

  public Image loadImage(final int ofs, final int length) {
    return Image.createImage(sliceResource(ofs, length), 0, length);
  }

  public String readText(final int id) {
    // Decodes through the platform default encoding, one byte per char as packed.
    final byte[] b = new byte[textOffsets[id + 1] - textOffsets[id]];
    System.arraycopy(textData, textOffsets[id], b, 0, b.length);
    return new String(b, 0, b.length);
  }

  public byte[] sliceResource(final int ofs, final int length) {
    final byte[] b = new byte[length];
    System.arraycopy(resourceBytes, ofs, b, 0, length);
    return b;
  }

  /**
   * Copies data from start up to end, replacing %N with name; the result is sized for exactly one
   * %N, e.g. "Hi %N" with "Bob" gives 5 - 2 + 3 = 6 bytes.
   */
  public byte[] substitutePlaceholder(final byte[] data, final int start,
                                      final int end, final byte[] name) {
    final int length = end - start;
    final byte[] b = new byte[length - 2 + name.length];
    for(int i = 0, j = 0; i < length; ++i)
      if(i != length - 1 && data[start + i] == '%' &&
          data[start + i + 1] == 'N') {
        System.arraycopy(name, 0, b, j, name.length);
        j += name.length;
        ++i;
      } else
        b[j++] = data[start + i];
    return b;
  }

  /**
   * Reads a count byte, then that many runs each prefixed by its length, e.g. bytes 2, 1, A, 2, B,
   * C give {A} and {B, C}; lengths are signed bytes, so a run holds at most 127 bytes.
   */
  public byte[][] readByteArrays(final int pos, final int sz) {
    int ofs = pos;
    final byte[][] result = new byte[resourceBytes[ofs++]][];
    for(int j = 0; j < result.length; j++) {
      final byte size = resourceBytes[ofs++];
      result[j] = sliceResource(ofs, size);
      ofs += size;
    }
    return result;
  }

  public Image createImageFromBytes(final byte[] data, final int ofs,
                                    final int length) {
    final Image image = Image.createImage(data, ofs, length);
    System.gc();
    return image;
  }

  /**
   * Rescans from the start after each replacement, e.g. replaceAll("a%Nb", "%N", "2") gives "a2b".
   */
  public static String replaceAll(String text, final String search,
                                  final String replace) {
    for(;;) {
      final int i = text.indexOf(search);
      if(i >= 0) text = text.substring(0, i) + replace +
          text.substring(i + search.length());
      if(i < 0) break;
    }
    return text;
  }

  /**
   * Replaces each %K followed by a digit d with digits.charAt(keyMap[d]), shrinking the array by
   * two per replacement; e.g. %K4 with keyMap[4] = 5 becomes '5'.
   */
  public char[] expandKeyCodes(char[] name) {
    for(int i = 0; i < name.length; i++)
      if(i < name.length - 2 && name[i] == '%' && name[i + 1] == 'K') {
        final char[] result = new char[name.length - 2];
        if(i != 0) System.arraycopy(name, 0, result, 0, i);
        result[i] = digits.charAt(keyMap[name[i + 2] - '0']);
        if(i != name.length - 3)
          System.arraycopy(name, i + 3, result, i + 1, name.length - i -
              3);
        name = result;
      }
    return name;
  }

  public int matchCheatCode() {
    // Copies the six keys ending at keyRingPos into recentKeys oldest first, wrapping from index 0
    // to the ring's end.
    for(int j = keyRingPos, i = 0; i < 6; i++) {
      recentKeys[6 - i - 1] = keyRing[j];
      if(--j < 0) j = keyRing.length - 1;
    }
    int match = 0;
    // Returns row + 1 for the first matching row or 0; a match fills the ring with -1 so the same
    // keys cannot match again on the next tick.
    for(int i = 0; i < cheatSequences.length; ++i) {
      match = i + 1;
      for(int j = 0; j < 6; ++j)
        if(recentKeys[j] != cheatSequences[i][j]) {
          match = 0;
          break;
        }
      if(match != 0) break;
    }
    if(match != 0)
      for(int i = 0; i < 6; ++i)
        keyRing[i] = -1;
    return match;
  }

  // Each menu entry is three bytes: text id, target screen and flags
  // (low nibble is the item style, high nibble the column).
  public void buildMenu() {
    // Items are created once per slot and reused; only styles 4, 5 and 6 receive text, with wrap
    // width 191, 187 or 187, or 89 for a style-5 entry in a column. A text id byte of -1 leaves
    // the item's text as it was.
    for(int i = 0, j = 0; i < menuItemsData.length; i += 3, j++) {
      if(menuItems[j + 2] == null) {
        menuItems[j + 2] = new MenuItem(this);
        menuItems[j + 2].image = images[1];
      }
      switch(menuItemsData[i + 2] & 15) {
        case 4:
          if(menuItemsData[i] != -1)
            menuItems[j + 2].loadText(menuItemsData[i] & 0xFF,
                                      1,
                                      menuItemsData[i + 2] & 15,
                                      191);
          break;
        case 5:
          if(menuItemsData[i] != -1)
            menuItems[j + 2].loadText(menuItemsData[i] & 0xFF,
                                      1,
                                      menuItemsData[i + 2] & 15,
                                      ((menuItemsData[i + 2] & 0xF0) == 0
                                          ? 191 : 93) - 4);
          break;
        case 6:
          if(menuItemsData[i] != -1)
            menuItems[j + 2].loadText(menuItemsData[i] & 0xFF,
                                      1,
                                      menuItemsData[i + 2] & 15,
                                      187);
          break;
      }
    }
    listTotalHeight = 4;
    // A row flagged 0x10 does not add height, so the row after it shares its line.
    for(int i = 0, j = 0; i < menuItemsData.length; i += 3, j++)
      if((menuItemsData[i + 2] & 0xF0) != 16)
        listTotalHeight += menuItems[j + 2].getHeightWithPadding() + 4;
    // the list does not fit the visible area, so add a scroll bar
    if(listTotalHeight > 165) {
      menuItems[0] = new MenuItem(this);
      menuItems[0].type = 7;
      menuItems[0].height = 165;
      menuItems[1] = new MenuItem(this);
      menuItems[1].type = 8;
      menuItems[1].height = (22440 / listTotalHeight * 3 >> 2) + 5;
    }
    // Every rebuild starts unscrolled, with no selection, and with the full slide-in.
    scrollPos = 0;
    scrollTarget = 0;
    selectedIndex = -1;
    selectedColumn = 0;
    slideSteps = 16;
    fadeSteps = 0;
  }

  static byte soundFlags;

  static byte[] keyMap = new byte[11];

  public static Image splashImage;

  /**
   * Clears all items and pending key presses, then builds the new screen. Several cases redirect
   * by changing newScreen, and the final assignment writes that value into screenId, overriding
   * any screenId set by a nested setScreen call.
   */
  public void setScreen(int newScreen) {
    final byte oldScreen = screenId;
    screenId = (byte) newScreen;
    // Dropping every item before collecting lets the previous screen's images be freed.
    for(int i = 0; i < menuItems.length; i++)
      menuItems[i] = null;
    System.gc();
    pollPressedKey();
    switch(newScreen) {
      case 0:
        ThiefMIDlet.display.flashBacklight(8000);
        DeviceControl.setLights(0, 100);
        menuItems[0] = new MenuItem(this);
        menuItems[0].loadText(0,
                              1,
                              0,
                              208);
        menuItems[0].color = 0xffffff;
        break;
      case 2:
        ThiefMIDlet.display.flashBacklight(8000);
        DeviceControl.setLights(0, 100);
        // Restarting tickCount gives each splash its own 30-tick timeout in tick.
        tickCount = 0;
        gameTask.startTime = 0;
        menuItems[0] = new MenuItem(this);
        menuItems[0].setImage(loadImage(8097, 516));
        break;
      case 3:
        ThiefMIDlet.display.flashBacklight(8000);
        DeviceControl.setLights(0, 100);
        tickCount = 0;
        gameTask.startTime = 0;
        menuItems[0] = new MenuItem(this);
        menuItems[0].setImage(loadImage(8613, 3939));
        break;
      case 4: {
        ThiefMIDlet.display.flashBacklight(8000);
        DeviceControl.setLights(0, 100);
        tickCount = 0;
        gameTask.startTime = 0;
        menuItems[0] = new MenuItem(this);
        try {
          menuItems[0].setImage(Image.createImage("/s1"));
        } catch(final Exception ex) {
        }
        menuItems[1] = new MenuItem(this);
        menuItems[1].layoutText(replaceAll(readText(162), "%N", "2"),
                                1,
                                0,
                                208);
        menuItems[1].color = 0xffffff;
        // Builds the 165 by 52, 4-bit header image from 718 ready image-data bytes at /r0 offset
        // 12552.
        final byte[] png = encodePng(165,
                                     52,
                                     4,
                                     resourceBytes,
                                     12552,
                                     718,
                                     paletteData,
                                     true,
                                     true);
        images[0] = createImageFromBytes(png, 0, png.length);
        images[2] = loadImage(14722, 521);
        images[3] = loadImage(15243, 500);
        images[5] = loadImage(102003, 3031);
        // The item icon is a game sprite frame, so game graphics are already loaded by this point;
        // tick's screen 0 loads them.
        images[1] = Thief.frames[13][19];
        images[4] = loadImage(14488, 234);
        break;
      }
      case 5:
        // Only arriving from screen 4 recolours the header and swaps to /a0; every later menu
        // table is sliced from /a0.
        if(oldScreen == 4) {
          // recolour the title palette for the menus
          for(int i = 0; i < paletteData.length; i += 3)
            if(paletteData[i + 2] != -1) {
              // Entries whose third byte is 255 are kept; others get red +160 and green -64 with
              // byte wrap-around, e.g. 51 becomes 211 and 243.
              paletteData[i] = (byte) (paletteData[i] + 160);
              paletteData[i + 1] = (byte) (paletteData[i + 1] - 64);
            }
          final byte[] png = encodePng(165,
                                       52,
                                       4,
                                       resourceBytes,
                                       12552,
                                       718,
                                       paletteData,
                                       true,
                                       true);
          images[0] = createImageFromBytes(png, 0, png.length);
          // Comes after the encode, which still reads pixel data from /r0.
          loadResource("/a0", 239);
        }
        if(game != null) game.releaseResources();
        menuItemsData = sliceResource(0, 15);
        buildMenu();
        break;
      case 6:
        menuItemsData = sliceResource(147, 12);
        // Once progress exists, entry 0 becomes selectable (style 5) and entry 1's target becomes
        // screen 24.
        if(stage != 0) {
          menuItemsData[4] = 24;
          menuItemsData[2] = 5;
        }
        buildMenu();
        break;
      case 7: {
        menuItemsData = sliceResource(15, 15);
        // Chooses string 42 or 41 from sound bit 0 and substitutes it into string 23; the second
        // line does the same with bit 4 and string 25.
        final int soundWord = (soundFlags & 1) != 0 ? 42 : 41;
        final byte[] soundText = new byte[textOffsets[soundWord + 1] -
            textOffsets[soundWord]];
        System.arraycopy(textData, textOffsets[soundWord], soundText, 0,
                         soundText.length);
        final byte[] soundLine = substitutePlaceholder(textData,
                                                       textOffsets[23],
                                                       textOffsets[24],
                                                       soundText);
        menuItems[2] = new MenuItem(this);
        menuItems[2].layoutText(new String(soundLine, 0, soundLine.length),
                                1,
                                5,
                                187);
        menuItems[2].image = images[1];
        final int hintsWord = (soundFlags & 0x10) != 0 ? 42 : 41;
        final byte[] hintsText = new byte[textOffsets[hintsWord + 1] -
            textOffsets[hintsWord]];
        System.arraycopy(textData, textOffsets[hintsWord], hintsText, 0,
                         hintsText.length);
        final byte[] hintsLine = substitutePlaceholder(textData,
                                                       textOffsets[25],
                                                       textOffsets[26],
                                                       hintsText);
        menuItems[3] = new MenuItem(this);
        menuItems[3].layoutText(new String(hintsLine, 0, hintsLine.length),
                                1,
                                5,
                                187);
        menuItems[3].image = images[1];
        buildMenu();
        break;
      }
      case 9: {
        menuItemsData = sliceResource(30, 15);
        int j = 0;
        byte[] name = getAppProperty("MIDlet-Name").getBytes();
        final byte[] nameLine = substitutePlaceholder(textData,
                                                      textOffsets[61],
                                                      textOffsets[62],
                                                      name);
        menuItems[j + 2] = new MenuItem(this);
        menuItems[j + 2].layoutText(new String(nameLine, 0, nameLine.length),
                                    1,
                                    4,
                                    187);
        j++;
        name = getAppProperty("MIDlet-Vendor").getBytes();
        final byte[] vendorLine = substitutePlaceholder(textData,
                                                        textOffsets[62],
                                                        textOffsets[63],
                                                        name);
        menuItems[j + 2] = new MenuItem(this);
        menuItems[j + 2].layoutText(new String(vendorLine, 0, vendorLine.length),
                                    1,
                                    4,
                                    187);
        j++;
        name = "1.4.0 32493 2006-03-17".getBytes();
        final byte[] versionLine = substitutePlaceholder(textData,
                                                         textOffsets[63],
                                                         textOffsets[64],
                                                         name);
        menuItems[j + 2] = new MenuItem(this);
        menuItems[j + 2].layoutText(new String(versionLine, 0, versionLine.length),
                                    1,
                                    4,
                                    187);
        buildMenu();
        break;
      }
      case 10:
        menuItemsData = sliceResource(54, 9);
        buildMenu();
        break;
      case 11:
        menuItemsData = sliceResource(63, 9);
        buildMenu();
        break;
      case 12:
        menuItemsData = sliceResource(72, 9);
        buildMenu();
        break;
      case 13:
        // Entering gameplay loads the current stage into game and then the game data.
        game.loadStage(stage);
        game.loadGameData();
        break;
      case 14:
        // New game: resets stage and progress, saves, and passes through screen 39, whose next
        // tick enters gameplay.
        stage = 0;
        fromLevelSelect = false;
        resetProgress();
        saveRecord();
        newScreen = 39;
        break;
      case 15:
        if(game != null) {
          menuItemsData = sliceResource(174, 15);
          // With no hint available, entry 1 gets style 6, which cannot be selected.
          if(game.hasNoHint()) {
            menuItemsData[5] = 6;
          }
          buildMenu();
          // The pause menu appears at once, without the slide-in.
          slideSteps = 0;
        }
        break;
      case 16:
        game.showHint();
        newScreen = 13;
        break;
      case 17:
        // Stage finished from level select: the saved progress is restored and the menu shown
        // instead of advancing.
        if(fromLevelSelect) {
          fromLevelSelect = false;
          loadSaveRecord();
          setScreen(5);
          newScreen = 5;
          break;
        }
        // After the last stage, level (14 >> 1) + 1 = 8 is unlocked and screen 26 shown; otherwise
        // levelIndex is raised to the finished stage's level, e.g. finishing stage 5 unlocks level
        // 3.
        if(isLastStage()) {
          setScreen(26);
          resetProgress();
          levelIndex = (byte) ((stage >> 1) + 1);
          stage = 0;
          newScreen = 26;
        } else {
          final byte level = (byte) ((stage >> 1) + 1);
          if(level > levelIndex) levelIndex = level;
          stage++;
          // From stage 3 on, bit 0x10 is set, the same bit screen 7 toggles with its second entry.
          if(stage >= 3) soundFlags |= 0x10;
          setScreen(13);
          newScreen = 13;
        }
        saveRecord();
        break;
      case 18:
        game.showBriefing();
        newScreen = 13;
        break;
      case 19:
        game.nextTool();
        newScreen = 13;
        break;
      case 20:
      case 34:
        newScreen = 39;
        // screenId is set to 39 before the save is reloaded, so the next tick starts gameplay.
        screenId = 39;
        if(fromLevelSelect) {
          resetProgress();
          break;
        }
        loadSaveRecord();
        break;
      case 21:
        setScreen(5);
        loadSaveRecord();
        if(fromLevelSelect) fromLevelSelect = false;
        newScreen = 5;
        break;
      case 22:
        menuItemsData = sliceResource(219, 12);
        buildMenu();
        break;
      case 23:
        if((cheatFlags & (1 << 4)) != 0) levelIndex = 8;
        if(levelIndex != 0) {
          final byte[] levelTexts = sliceResource(231, 8);
          // One selectable entry per unlocked level with target -1, so handleMenuInput returns its
          // index, plus a last entry with target 6; tick turns choice c into stage 2c.
          menuItemsData = new byte[(1 + levelIndex) * 3];
          for(int i = 0; i < levelIndex; i++) {
            menuItemsData[i * 3] = levelTexts[i];
            menuItemsData[i * 3 + 1] = -1;
            menuItemsData[i * 3 + 2] = 5;
          }
          menuItemsData[levelIndex * 3] = 20;
          menuItemsData[levelIndex * 3 + 1] = 6;
          menuItemsData[levelIndex * 3 + 2] = 5;
        } else
          menuItemsData = sliceResource(159, 6);
        buildMenu();
        break;
      case 24:
        // With no stage reached yet, screen 24 is skipped and play starts directly.
        if(stage == 0) {
          fromLevelSelect = false;
          setScreen(13);
          newScreen = 13;
          break;
        }
        menuItemsData = sliceResource(165, 9);
        buildMenu();
        break;
      case 25:
        menuItemsData = sliceResource(198, 9);
        buildMenu();
        break;
      case 26:
        menuItemsData = sliceResource(207, 6);
        buildMenu();
        break;
      case 29:
        menuItemsData = sliceResource(45, 9);
        buildMenu();
        break;
      case 30:
        menuItemsData = sliceResource(81, 27);
        buildMenu();
        break;
      case 31:
        menuItemsData = sliceResource(108, 9);
        buildMenu();
        break;
      case 32:
        menuItemsData = sliceResource(117, 9);
        buildMenu();
        break;
      case 33:
        menuItemsData = sliceResource(126, 9);
        buildMenu();
        break;
      case 35:
        menuItemsData = sliceResource(135, 12);
        buildMenu();
        break;
      case 37:
        loadSaveRecord();
        menuItemsData = sliceResource(213, 6);
        // Picks one of four text ids by stage range: 0 to 3, 4 to 7, 8 to 11, 12 to 14.
        if(stage < 4) {
          menuItemsData[0] = -98;
        } else if(stage < 8) {
          menuItemsData[0] = -97;
        } else if(stage < 12) {
          menuItemsData[0] = -96;
        } else if(stage <= 14) {
          menuItemsData[0] = -95;
        }
        buildMenu();
        break;
      case 40:
        menuItemsData = sliceResource(189, 9);
        // Screens 40 and 41 share one table and differ only in entry 1's target screen.
        menuItemsData[4] = 20;
        buildMenu();
        break;
      case 41:
        menuItemsData = sliceResource(189, 9);
        menuItemsData[4] = 21;
        buildMenu();
        break;
      default:
        break;
    }
    screenId = (byte) newScreen;
  }

  public void resetProgress() {
    Thief.lives = 3;
    for(int i = 0; i < Thief.itemCounts.length; i++)
      Thief.itemCounts[i] = 0;
    Thief.gold = 0;
    Thief.coins = 0;
  }

  /**
   * Draws the screen named by screenId; it waits for paintBlocked and any concurrent paint to
   * clear, then sets painting for its own duration. Menu screens also recompute the selected row
   * here, which handleMenuInput relies on.
   */
  public void paintScreen(final Graphics g) {
    if(paused) {
      ThiefMIDlet.display.flashBacklight(8000);
      DeviceControl.setLights(0, 100);
      try {
        Thread.sleep(25);
      } catch(final Exception e) {
      }
      return;
    }
    // Keeps the backlight on while waiting.
    while(paintBlocked || painting) {
      try {
        ThiefMIDlet.display.flashBacklight(8000);
        DeviceControl.setLights(0, 100);
        Thread.sleep(5);
      } catch(final Exception e) {
      }
    }
    painting = true;
    g.setClip(0, 0, 208, 240);
    Thief.beginFrame(2);
    switch(screenId) {
      case 0:
        if(menuItems[0] != null) {
          g.setColor(0);
          g.fillRect(0, 0, 208, 240);
          // The fill is 77 * lastProgress / 100 pixels inside an 80-pixel frame, e.g. 50 percent
          // gives 38.
          menuItems[0].paint(g, 208 - menuItems[0].width >> 1,
                            240 - menuItems[0].getHeightWithPadding() - 20 >> 1);
          g.drawRect(64, 240 + menuItems[0].getHeightWithPadding() - 16 >> 1,
                     80, 16);
          g.fillRect(66,
                     (240 + menuItems[0].getHeightWithPadding() - 16 >> 1) + 2,
                     77 * lastProgress / 100, 13);
          // Clearing the slot tells showLoadingProgress this frame has been drawn.
          menuItems[0] = null;
          ThiefMIDlet.display.flashBacklight(8000);
          DeviceControl.setLights(0, 100);
        }
        break;
      case 1:
      case 2:
      case 3:
      case 4: {
        // Splash background: white for 3, purple for 2, black otherwise.
        g.setColor(screenId == 3 ? 0xffffff : screenId == 2 ? 0x663388 : 0);
        g.fillRect(0, 0, 208, 240);
        final int top = 240 - menuItems[0].getHeightWithPadding() >> 1;
        menuItems[0].paint(g, 208 - menuItems[0].width >> 1, top);
        if(images[0] != null)
          g.drawImage(images[0], 208 - images[0].getWidth() >> 1, top + 3, 20);
        if(screenId == 4)
          menuItems[1].paint(g, 208 - menuItems[1].width >> 1,
                            240 - menuItems[1].getHeightWithPadding() - 60);
        break;
      }
      case 13:
        game.drawGame(g);
        break;
      case 38:
      // Transitional screens draw nothing.
      case 39:
        break;
      default: {
        if(screenId != 15 && screenId != 40 && screenId != 41) {
          g.setColor(0x330011);
          g.fillRect(0, 0, 208, 240);
          // two background strips scrolling at different speeds
          final int farOffset = (tickCount >> 2) % images[2].getWidth();
          final int nearOffset = (tickCount >> 3) % images[3].getWidth();
          g.setColor(0x330000);
          g.fillRect(0, 62 + images[3].getHeight(), 208, 240);
          // Anchor 36 is BOTTOM|LEFT, so this strip hangs from the bottom edge; 20 is TOP|LEFT.
          g.drawImage(images[2], -farOffset, 240, 36);
          if(farOffset > images[2].getWidth() - 208)
            g.drawImage(images[2], -farOffset + images[2].getWidth(), 240, 36);
          g.drawImage(images[3], -nearOffset, 62, 20);
          if(nearOffset > images[3].getWidth() - 208)
            g.drawImage(images[3], -nearOffset + images[3].getWidth(), 62, 20);
          if(screenId != 26 && screenId != 36) {
            if(images[0] != null)
              g.drawImage(images[0], 208 - images[0].getWidth() >> 1, 3, 20);
          } else if(images[5] != null)
            g.drawImage(images[5], 208 - images[5].getWidth() >> 1, 10, 20);
        } else {
          // Screens 15, 40 and 41 draw the game scene behind the list instead of the strips.
          g.setColor(0x001155);
          g.fillRect(0, 0, 208, 240);
          game.drawScene(g);
          g.setColor(0);
          g.setClip(0, 240, 208, 0);
          g.fillRect(0, 0, 208, 240);
        }
        // Without a scroll bar, rows sit 4 pixels further right.
        final int left = 4 + (menuItems[0] == null ? 4 : 0);
        if(scrollPos < 0)
          scrollPos = 0;
        else if(scrollPos >= listTotalHeight)
          scrollPos = listTotalHeight - 1;
        int top;
        // A list taller than 165 pixels shifts up in proportion to scrollPos; a shorter one is
        // centred, e.g. height 125 gives top 67 + 20 = 87.
        if(listTotalHeight > 165) {
          final int overflow = listTotalHeight - 165;
          // menuItems[count + 1] is the last entry's item, so the shift reaches its maximum when
          // the cursor reaches the last row.
          int shift = scrollPos * overflow / (listTotalHeight -
              menuItems[menuItemsData.length / 3 + 1].getHeightWithPadding() - 11);
          if(shift > overflow) shift = overflow;
          top = 67 - shift;
        } else
          top = 67 + (165 - listTotalHeight >> 1);
        g.setClip(0, 67, 208, 165);
        int side = -1;
        selectedIndex = -1;
        int item = 0;
        int y = 4;
        for(int ofs = 0; ofs < menuItemsData.length; ofs += 3) {
          // items slide in and out from alternating sides
          int slide = 0;
          // The offset grows with the row's screen position and with the animation counter; e.g. a
          // row at screen y 67 with slideSteps 16 gives 4 * 208 / 165 + 208 = 213 pixels.
          if(slideSteps != 0)
            slide = (y + top - 65 + 2) * 208 / 165 - ((8 - slideSteps) * 208 >> 3);
          else if(fadeSteps != 0)
            slide = (228 - y - top) * 208 / 165 - ((8 - fadeSteps) * 208 >> 3);
          if(slide < 0) slide = 0;
          int dx = slide * side;
          // Rows alternate sides, except that a row flagged 0x10 leaves the side for the row
          // sharing its line; 0x20 rows are shifted right by 101.
          if((menuItemsData[ofs + 2] & 0xF0) != 16) side = -side;
          if((menuItemsData[ofs + 2] & 0xF0) == 32) dx += 101;
          menuItems[item + 2].paint(g,
                                   left + dx + (menuItems[item + 2].type == 1
                                       ? 187 - menuItems[item + 2].width >> 1
                                       : 0),
                                   y + top);
          // The selection becomes the last selectable row at or above scrollPos, or the first
          // selectable row when none is; rows flagged 0x20 are skipped when selectedColumn is 1,
          // rows flagged 0x10 when it is 0.
          if((scrollPos >= y || selectedIndex == -1) &&
              (menuItemsData[ofs + 2] & 15) == 5) {
            final int column = menuItemsData[ofs + 2] & 0xF0;
            if(selectedColumn == 1 && column != 32 ||
                selectedColumn == 0 && column != 16) {
              selectedIndex = item;
              selectedY = y;
            }
          }
          if((menuItemsData[ofs + 2] & 0xF0) != 16)
            y += menuItems[item + 2].getHeightWithPadding() + 4;
          item++;
        }
        for(int ofs = 0, j = 0; ofs < menuItemsData.length; ofs += 3, j++)
          menuItems[j + 2].waving = selectedIndex == j;
        if(menuItems[0] != null) {
          // The scroll bar slides right during animations, e.g. counters summing to 16 move it 9
          // pixels.
          final int barX = (slideSteps + fadeSteps) * 9 >> 4;
          menuItems[0].paint(g, 199 + barX, 67);
          final int track = 141 - menuItems[1].getHeightWithPadding();
          // The knob travels over the track in proportion to scrollPos and is clamped at the
          // track's end.
          int knob = scrollPos * track / (listTotalHeight -
              menuItems[menuItemsData.length / 3 + 1].getHeightWithPadding() - 8 - 3);
          if(knob > track) knob = track;
          menuItems[1].paint(g, 199 + barX, 79 + knob);
        }
        break;
      }
    }
    painting = false;
  }

  /**
   * Advances the current screen by one step: splash timeouts, loading, gameplay updates and menu
   * choices that change settings, stage or language. Screens without a case just run the menu
   * input and animation.
   */
  public void tick() {
    if(paused) {
      try {
        Thread.sleep(25);
      } catch(final Exception e) {
      }
      return;
    }
    // Refreshes the backlight and lights on ticks chosen by frameCounter's low bits so the display
    // stays lit.
    if((++frameCounter & 0x3f) == 0)
      ThiefMIDlet.display.flashBacklight(8500);
    if((++frameCounter & 0x10) == 0)
      DeviceControl.setLights(0, 100);
    if((++frameCounter & 5) == 0)
      ThiefMIDlet.display.flashBacklight(8500);
    tickCount++;
    switch(screenId) {
      case 0:
        // Waits until the second tick before the slow loading; keyMap is sliced here while /r0 is
        // still loaded.
        if(tickCount >= 2) {
          keyMap = sliceResource(157744, 11);
          showLoadingProgress(2);
          game.loadGraphics();
          showLoadingProgress(75);
          System.gc();
          loadSaveRecord();
          gameTask.startTime = 0;
          loadTextSet(true);
          loadSounds();
          showLoadingProgress(100);
          System.gc();
          setScreen(2);
        }
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        // A splash advances after 30 ticks or on any key press; screen 4 advances to the menu at
        // 5.
        if(tickCount <= 30 && pollPressedKey() == -1)
          break;
        setScreen(screenId + 1);
        break;
      case 7: {
        final int choice;
        if((choice = handleMenuInput()) != -1) {
          // Entry 0 toggles sound bits 0 and 1 together, entry 1 toggles bit 4; setting the
          // entry's target to 7 and starting the fade re-enters screen 7 so its labels are
          // rebuilt.
          if(choice == 0) {
            if((soundFlags & 1) != 0) {
              soundFlags &= ~2;
              soundFlags &= ~1;
            } else {
              soundFlags |= 2;
              soundFlags |= 1;
            }
            menuItemsData[choice * 3 + 1] = 7;
            fadeSteps = 2;
            saveRecord();
          }
          if(choice == 1) {
            if((soundFlags & 0x10) != 0)
              soundFlags &= ~0x10;
            else
              soundFlags |= 0x10;
            menuItemsData[choice * 3 + 1] = 7;
            fadeSteps = 2;
            saveRecord();
          }
        }
        break;
      }
      case 9: {
        // matchCheatCode returns 0 when nothing matches, giving -1 here.
        final int cheat = matchCheatCode() - 1;
        if(cheat != -1) {
          // Clears the mute bit briefly so the confirmation sound plays even with sound off.
          final byte flags = soundFlags;
          soundFlags &= ~1;
          playSound(3);
          soundFlags = flags;
          cheatFlags ^= 1 << cheat;
          saveRecord();
        }
        handleMenuInput();
        break;
      }
      case 13:
        game.update();
        break;
      case 15:
        // Choice 0 resumes play directly without rebuilding the stage.
        if(handleMenuInput() == 0) {
          screenId = 13;
          pollPressedKey();
        }
        break;
      case 23: {
        final int choice;
        if((choice = handleMenuInput()) != -1) {
          // Choice c maps to stage 2c, e.g. choice 2 gives stage 4.
          stage = (byte) ((choice + 1) * 2 - 2);
          fromLevelSelect = true;
          resetProgress();
          setScreen(13);
        }
        break;
      }
      case 25: {
        final int choice;
        if((choice = handleMenuInput()) != -1) {
          // Choice 1 deletes the save and resets every setting; either choice returns to screen 7.
          if(choice == 1) {
            try {
              RecordStore.deleteRecordStore("Thief2");
            } catch(final Exception e) {
            }
            soundFlags = 0;
            cheatFlags = 0;
            levelIndex = 0;
            stage = 0;
            resetProgress();
          }
          setScreen(7);
        }
        break;
      }
      case 26:
        handleMenuInput();
        // Leaving screen 26 sets bit 0x20 of soundFlags.
        if(screenId != 26)
          soundFlags |= 0x20;
        break;
      case 35: {
        final int choice;
        if((choice = handleMenuInput()) != -1) {
          // The four entries map to language indices 0, 2, 3 and 4; the bundle is read in two
          // passes, allocation first and then every string.
          language = (new byte[] { 0, 2, 3, 4 })[choice];
          readTextBundle(false, false);
          readTextBundle(true, false);
          saveRecord();
          setScreen(7);
        }
        break;
      }
      case 38:
        destroyApp(true);
        return;
      case 39:
        setScreen(13);
        break;
      default:
        handleMenuInput();
        break;
    }
  }

  // Returns the index of a chosen item that has no target screen, else -1.
  public int handleMenuInput() {
    // Relies on selectedIndex and selectedY computed by the latest paint.
    int chosen = -1;
    inputTicks += 2;
    // While an animation runs, keys are ignored and only the counter advances.
    if(slideSteps != 0) {
      slideSteps -= 2;
    } else if(fadeSteps != 0) {
      // When the fade reaches 16, the selected entry's target screen is entered.
      if((fadeSteps += 2) == 16)
        setScreen(menuItemsData[selectedIndex * 3 + 1]);
    } else {
      // Select is keyMap[4] or slot 16 or 18; an entry with a target starts the fade, and one with
      // target -1 is returned at once.
      if((keyStates[keyMap[4]] || keyStates[16] || keyStates[18]) &&
          selectedIndex != -1) {
        if(menuItemsData[selectedIndex * 3 + 1] != -1)
          fadeSteps = 2;
        else
          chosen = selectedIndex;
        playSound(9);
        return chosen;
      }
      // -1 for keyMap[0] or slot 12 and +1 for keyMap[1] or slot 13; both together give 0.
      final int direction = (!keyStates[keyMap[0]] && !keyStates[12] ? 0 : -1) +
          (!keyStates[keyMap[1]] && !keyStates[13] ? 0 : 1);
      if(direction != 0) {
        boolean found = false;
        // Jumping between entries only happens while the cursor is near the current selection;
        // otherwise the list scrolls by 12.
        if(selectedIndex != -1 && scrollPos >= selectedY - 16 &&
            scrollPos <= selectedY +
                menuItems[selectedIndex + 2].getHeightWithPadding() + 20) {
          // look for the next selectable item within reach
          int y = selectedY;
          int index = selectedIndex;
          while(index >= 0 && index < menuItemsData.length / 3 && !found) {
            // The search for the next selectable row stops 120 pixels away either way.
            if(y <= selectedY - 120)
              break;
            if(y >= selectedY + 120)
              break;
            if(direction == -1) {
              if((menuItemsData[index * 3 + 2] & 0xF0) != 32)
                y -= menuItems[index + 2].getHeightWithPadding() + 4;
            } else if((menuItemsData[index * 3 + 2] & 0xF0) != 16)
              y += menuItems[index + 2].getHeightWithPadding() + 4;
            index += direction;
            if(index >= 0 && index < menuItemsData.length / 3 && !found &&
                y > selectedY - 120 && y < selectedY + 120)
              found = (menuItemsData[index * 3 + 2] & 15) == 5 && y != selectedY;
          }
          if(found) {
            scrollTarget = y;
            playSound(8);
          }
        }
        if(!found)
          scrollTarget = scrollPos + direction * 12;
      }
      // Moves scrollPos toward scrollTarget by at most 12 per call, e.g. 0 to 30 goes 12, 24, 30.
      if(scrollTarget > scrollPos) {
        if(scrollTarget > scrollPos + 12)
          scrollPos += 12;
        else
          scrollPos = scrollTarget;
      } else if(scrollTarget < scrollPos) {
        if(scrollTarget < scrollPos - 12)
          scrollPos -= 12;
        else
          scrollPos = scrollTarget;
      }
      if(keyStates[keyMap[2]] || keyStates[14])
        selectedColumn = 1;
      if(keyStates[keyMap[3]] || keyStates[15])
        selectedColumn = 0;
    }
    return -1;
  }

  // Builds an indexed-colour PNG in memory from raw pixel data or a ready
  // compressed stream.
  public static byte[] encodePng(int width, int height, int bitsPerPixel,
                                 byte[] data, int offset, int length,
                                 byte[] palette, boolean palettePNG,
                                 boolean allProcessed) {
    // Each row is width * bits rounded up to whole bytes, e.g. 165 pixels at 4 bits gives 83;
    // every row also gets one filter byte.
    final int rowWidth = width * bitsPerPixel + 7 >> 3;
    final int dataSize = (rowWidth + 1) * height;
    final byte[] result =
        new byte[69 + (allProcessed ? length : 11 + dataSize) +
            palette.length +
            (palettePNG ? pngTransparency.length : 0)];
    System.arraycopy(pngHeader, 0, result, 0, 29);
    // Width, height and bit depth are patched into the copied header at byte offsets 18 to 19, 22
    // to 23 and 24.
    result[8 + 10] = (byte) (width >> 8);
    result[8 + 11] = (byte) width;
    result[8 + 14] = (byte) (height >> 8);
    result[8 + 15] = (byte) height;
    result[8 + 16] = (byte) bitsPerPixel;
    int index = 29;
    // crc32 checksums the bytes ending at its offset, here the 17 header bytes starting at index
    // 12.
    index = writeInt(result, index, crc32(result, index, index - 12));
    index = writeInt(result, index, palette.length);
    index = writeInt(result, index, ('P' << 24) + ('L' << 16) + ('T' << 8) +
        'E');
    System.arraycopy(palette, 0, result, index, palette.length);
    index += palette.length;
    index = writeInt(
                     result,
                     index,
                     crc32(result, index, 4 + palette.length));
    if(palettePNG) {
      System.arraycopy(pngTransparency, 0, result, index,
                       pngTransparency.length);
      index += pngTransparency.length;
    }
    // Raw rows are wrapped in one uncompressed deflate block after the two-byte zlib header: the
    // block marker, the length low byte first and its complement, then each row after filter byte
    // 0; the 16-bit length limits dataSize to below 65536.
    if(!allProcessed) {
      index = writeInt(result, index, dataSize + 11);
      index = writeInt(result, index, ('I' << 24) + ('D' << 16) +
          ('A' << 8) + 'T');
      result[index++] = 120;
      result[index++] = -38;
      result[index++] = 1;
      result[index++] = (byte) dataSize;
      result[index++] = (byte) (dataSize >> 8);
      result[index++] = (byte) ~dataSize;
      result[index++] = (byte) (~dataSize >> 8);
      for(int y = 0; y < height; y++) {
        result[index++] = 0;
        System.arraycopy(data, offset + y * rowWidth, result, index,
                         rowWidth);
        index += rowWidth;
      }
      // Adler-32 covers the row bytes, then CRC-32 covers the chunk type and its data.
      index = writeInt(result, index, adler32(result, index, dataSize));
      index = writeInt(result, index, crc32(result, index, 15 + dataSize));
    } else {
      // With allProcessed, data must already hold the complete image-data chunks, since no length,
      // type or checksum is written here.
      System.arraycopy(data, offset, result, index, length);
      index += length;
    }
    System.arraycopy(pngFooter, 0, result, index, pngFooter.length);
    return result;
  }

  /**
   * Writes value big-endian and returns the offset just past it.
   */
  public static int writeInt(final byte[] target, int offset, final int value) {
    target[offset++] = (byte) (value >> 24);
    target[offset++] = (byte) (value >> 16);
    target[offset++] = (byte) (value >> 8);
    target[offset++] = (byte) value;
    return offset;
  }

  /**
   * Bitwise CRC-32 of the len bytes ending at ofs, eight shifts per byte without a lookup table.
   */
  public static int crc32(final byte[] buf, final int ofs, final int len) {
    int crc = -1;
    for(int i = ofs - len; i < ofs; i++) {
      int b = (crc ^ buf[i]) & 0xff;
      for(int j = 0; j < 8; ++j)
        if((b & 1) == 1) b = 0xedb88320 ^ b >>> 1;
        else
          b = b >>> 1;
      crc = b ^ crc >>> 8;
    }
    return ~crc;
  }

  /**
   * Adler-32 of the len bytes ending at ofs, reduced modulo 65521 on each byte; e.g. bytes 1, 2
   * give s1 = 4 and s2 = 6, so (6 << 16) + 4.
   */
  public static int adler32(final byte[] buf, final int ofs, final int len) {
    int s1 = 1, s2 = 0;
    for(int i = ofs - len; i < ofs; i++) {
      s1 = (s1 + (buf[i] & 0xff)) % 65521;
      s2 = (s2 + s1) % 65521;
    }
    return (s2 << 16) + s1;
  }
}
