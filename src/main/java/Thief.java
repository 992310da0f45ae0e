import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play screen of one stage: its map, the thief and the guards. Keys go into
 * ThiefMIDlet.keyStates and painting goes to the MIDlet.
 */
public class Thief extends Canvas {
  // the four corners of the speech box: top-left, top-right, bottom-left,
  // bottom-right
  static Image[] images;

  // the sprite sets: 0-7 the tiles, 8 the guard (frame 1 stunned), 9-12 the
  // thief facing up, down, left, right; 13 the icons
  static Image[][] frames;

  // the tools carried: 0 keys, 1 smoke bombs
  static byte[] itemCounts = new byte[2];

  static int gold;

  static int coins;

  static int lives;

  /**
   * Advanced by beginFrame. Bit 3 picks the blinking frame, so sprites swap every 8 units.
   */
  static int clock;

  // map characters of the tiles, in the order of their sprite sets
  static final String tiles = ".#D$cksE";

  /**
   * Directions are 0 up, 1 down, 2 left and 3 right, in the order of sprite sets 9 to 12, so d ^ 1
   * is the opposite direction.
   */
  static final int[] stepX = { 0, 0, -1, 1 };

  static final int[] stepY = { -1, 1, 0, 0 };

  // the texts of the stages: briefings, hints (empty: none) and tool names
  static final int briefingText = 64;

  /**
   * Briefings for stages 0 to 14 take texts 64 to 78, so the hints start right after.
   */
  static final int hintText = 79;

  static final int toolText = 50;

  ThiefMIDlet midlet;

  /**
   * Releases not yet applied, one for each keyStates index from 0 to 19.
   */
  boolean[] released = new boolean[20];

  int stage;

  byte[] map;

  int thiefX;

  int thiefY;

  int facing;

  int steps;

  int moveDelay;

  int ticks;

  int tool;

  int startGold;

  int startCoins;

  boolean hintPending;

  MenuItem dialog;

  int[] guardX;

  int[] guardY;

  int[] guardDir;

  int[] guardStun;

  public Thief(final ThiefMIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  protected void paint(final Graphics g) {
    midlet.paintScreen(g);
  }

  // Index of a key in ThiefMIDlet.keyStates, -1 when the game has no use for
  // it: the digits, # and * as in digits, then the game actions, then the
  // soft keys (-5 middle, where it is no fire key, -6 left, -7 right).
  int keyIndex(final int keyCode) {
    final int digit = keyCode > 0 ? midlet.digits.indexOf(keyCode) : -1;
    if(digit != -1)
      return digit;
    // -6 gives 18 and -7 gives 19.
    if(keyCode == -6 || keyCode == -7)
      return 12 - keyCode;
    // getGameAction may throw for a code that stands for no key; such a code falls through to the
    // -5 check.
    try {
      switch(getGameAction(keyCode)) {
        case UP:
          return 12;
        case DOWN:
          return 13;
        case LEFT:
          return 14;
        case RIGHT:
          return 15;
        case FIRE:
          return 16;
      }
    } catch(final Exception e) {
    }
    return keyCode == -5 ? 17 : -1;
  }

  protected void keyPressed(final int keyCode) {
    final int index = keyIndex(keyCode);
    if(index == -1)
      return;
    ThiefMIDlet.keyStates[index] = true;
    // A press that follows a release in the same batch must survive refreshKeys.
    released[index] = false;
    if(index < 12) {
      // The ring moves on before the write, so keyRingPos always holds the newest digit.
      midlet.keyRingPos = (midlet.keyRingPos + 1) % midlet.keyRing.length;
      midlet.keyRing[midlet.keyRingPos] = index;
    }
  }

  protected void keyReleased(final int keyCode) {
    final int index = keyIndex(keyCode);
    if(index != -1)
      released[index] = true;
  }

  // After each batch of ticks: the only repaint out of the loading bar, and
  // a short press is kept until one tick has seen it.
  public void refreshKeys() {
    repaint();
    for(int i = 0; i < released.length; i++)
      if(released[i]) {
        released[i] = false;
        ThiefMIDlet.keyStates[i] = false;
      }
  }

  public static void beginFrame(final int step) {
    clock += step;
  }

  // Cuts the sprite sets, the icons and the speech box corners out of the
  // sheet in /r0: sets of two 16x16 frames a row, then a row of 10x10 icons,
  // then a row of 6x6 corners.
  public void loadGraphics() {
    final Image sheet = midlet.loadImage(15743, 4096);
    frames = new Image[14][];
    // 13 sets of 16 rows end at y 208, where the icons start; the corners follow at 208 + 10 =
    // 218.
    for(int set = 0; set < 13; set++) {
      frames[set] = new Image[2];
      for(int i = 0; i < 2; i++)
        frames[set][i] = Image.createImage(sheet, i * 16, set * 16, 16, 16, 0);
      midlet.showLoadingProgress(5 + set * 5);
    }
    frames[13] = new Image[20];
    for(int i = 0; i < 20; i++)
      frames[13][i] = Image.createImage(sheet, i * 10, 208, 10, 10, 0);
    images = new Image[4];
    for(int i = 0; i < 4; i++)
      images[i] = Image.createImage(sheet, i * 6, 218, 6, 6, 0);
  }

  // Reads the stage's 14 rows of 13 tiles from /stages.txt, where a blank
  // line follows each stage.
  public void loadStage(final int stage) {
    this.stage = stage;
    // Each stage takes 197 bytes: 14 lines of 13 tiles and a line end, then the blank line.
    final byte[] data = new byte[197 * 15];
    try {
      final InputStream is = getClass().getResourceAsStream("/stages.txt");
      midlet.readFully(is, data);
      is.close();
    } catch(final Exception e) {
    }
    map = new byte[13 * 14];
    // Tile i sits at row i / 13 and column i % 13 of the text, so tile 14 of stage 1 is byte 197 +
    // 14 + 1 = 212.
    for(int i = 0; i < map.length; i++)
      map[i] = data[stage * 197 + i / 13 * 14 + i % 13];
  }

  // Places the thief (T), the guards (H walks a row, V a column) and the
  // loot from the map, and opens the stage's briefing.
  public void loadGameData() {
    int guards = 0;
    // Counted first so the guard arrays have exactly one slot per guard.
    for(int i = 0; i < map.length; i++)
      if(map[i] == 'H' || map[i] == 'V')
        guards++;
    guardX = new int[guards];
    guardY = new int[guards];
    guardDir = new int[guards];
    guardStun = new int[guards];
    guards = 0;
    for(int i = 0; i < map.length; i++) {
      if(map[i] == 'T') {
        thiefX = i % 13;
        thiefY = i / 13;
      } else if(map[i] == 'H' || map[i] == 'V') {
        guardX[guards] = i % 13;
        guardY[guards] = i / 13;
        // H starts walking right, V starts walking down.
        guardDir[guards++] = map[i] == 'H' ? 3 : 1;
      }
      // T, H, V and any character not in tiles become floor.
      map[i] = (byte) Math.max(0, tiles.indexOf(map[i]));
    }
    facing = 1;
    moveDelay = 0;
    ticks = 0;
    // caught() restores these values, so loot picked up on this stage is lost.
    startGold = gold;
    startCoins = coins;
    // The hint opens only once the briefing is closed.
    hintPending = !hasNoHint();
    showBriefing();
  }

  public void releaseResources() {
    map = null;
    dialog = null;
    guardX = null;
  }

  public boolean isIdle() {
    return map != null && dialog == null;
  }

  public boolean hasNoHint() {
    // Bit 0x10 turns hints off; equal offsets mean the hint text is empty.
    return (ThiefMIDlet.soundFlags & 0x10) != 0 ||
        ThiefMIDlet.textOffsets[hintText + stage] ==
            ThiefMIDlet.textOffsets[hintText + stage + 1];
  }

  // the hint, in the speech box
  public void showHint() {
    dialog = new MenuItem(midlet);
    dialog.loadText(hintText + stage, 4, 2, 176);
  }

  // the briefing, in the dialog
  public void showBriefing() {
    dialog = new MenuItem(midlet);
    dialog.loadText(briefingText + stage, 1, 3, 176);
  }

  // selects the next tool carried
  public void nextTool() {
    // The search starts one past the current tool and checks the current tool last; with nothing
    // carried, the tool stays as it is.
    for(int i = 1; i <= itemCounts.length; i++)
      if(itemCounts[(tool + i) % itemCounts.length] > 0) {
        tool = (tool + i) % itemCounts.length;
        return;
      }
  }

  // the tile at x, y: a wall outside the map
  int tile(final int x, final int y) {
    // Outside the map counts as wall, so no one leaves the 13 by 14 map and sight stops at its
    // edge.
    return x < 0 || y < 0 || x >= 13 || y >= 14 ? 1 : map[y * 13 + x];
  }

  // walls and locked doors
  boolean blocked(final int x, final int y) {
    // Tile 1 is '#' and tile 2 is 'D' in tiles.
    return tile(x, y) == 1 || tile(x, y) == 2;
  }

  // How far guard g sees the thief along its row or column, -1 when it
  // doesn't: walls and doors hide him.
  int sight(final int g) {
    if(guardX[g] != thiefX && guardY[g] != thiefY)
      return -1;
    final int dx = thiefX > guardX[g] ? 1 : thiefX < guardX[g] ? -1 : 0;
    final int dy = thiefY > guardY[g] ? 1 : thiefY < guardY[g] ? -1 : 0;
    int distance = 0;
    // The thief's own tile is checked too, and the distance is 0 on the same tile. A guard at 2,8
    // sees a thief at 5,8 at distance 3.
    for(int x = guardX[g], y = guardY[g]; x != thiefX || y != thiefY; distance++) {
      x += dx;
      y += dy;
      if(blocked(x, y))
        return -1;
    }
    return distance;
  }

  void useTool() {
    if(itemCounts[tool] == 0)
      return;
    if(tool == 0) {
      // a key opens a locked door beside the thief
      for(int d = 0; d < 4; d++)
        if(tile(thiefX + stepX[d], thiefY + stepY[d]) == 2) {
          map[(thiefY + stepY[d]) * 13 + thiefX + stepX[d]] = 0;
          itemCounts[0]--;
          midlet.playSound(4);
          return;
        }
      return;
    }
    // smoke stuns the guards that see him
    for(int g = 0; g < guardX.length; g++)
      if(sight(g) != -1)
        guardStun[g] = 50;
    // Smoke is spent even when no guard sees the thief.
    itemCounts[1]--;
    midlet.playSound(5);
  }

  // Steps the thief one tile and picks up what lies there; false when he
  // reached the exit.
  boolean move(final int d) {
    facing = d;
    moveDelay = 1;
    // The thief turns to face the way even when the step is blocked.
    if(blocked(thiefX + stepX[d], thiefY + stepY[d]))
      return true;
    thiefX += stepX[d];
    thiefY += stepY[d];
    steps++;
    final int i = thiefY * 13 + thiefX;
    switch(map[i]) {
      case 3:
        gold++;
        midlet.playSound(0);
        break;
      case 4:
        coins++;
        midlet.playSound(1);
        break;
      case 5:
      case 6: {
        final int found = map[i] - 5;
        itemCounts[found]++;
        // A found tool is selected only when the current tool has run out.
        if(itemCounts[tool] == 0)
          tool = found;
        midlet.playSound(2);
        dialog = new MenuItem(midlet);
        dialog.setIcon(found);
        dialog.loadText(toolText + found, 1, 3, 176);
        break;
      }
      case 7:
        // The exit stays on the map, unlike the loot.
        midlet.playSound(7);
        midlet.setScreen(17);
        return false;
    }
    // Loot is taken off the map so that it counts only once.
    map[i] = 0;
    return true;
  }

  void caught() {
    midlet.playSound(6);
    lives--;
    gold = startGold;
    coins = startCoins;
    if(lives > 0) {
      if(!ThiefMIDlet.fromLevelSelect)
        midlet.saveRecord();
      midlet.setScreen(40);
      return;
    }
    midlet.resetProgress();
    // Set after resetProgress and before the save, so the record holds stage 0.
    ThiefMIDlet.stage = 0;
    midlet.saveRecord();
    midlet.setScreen(41);
  }

  public void update() {
    final boolean[] keys = ThiefMIDlet.keyStates;
    // keyMap[d] is the digit key for direction d and keyMap[4] is the digit key for fire; 16 is
    // the fire action, 18 the left soft key and 19 the right soft key.
    final byte[] keyMap = ThiefMIDlet.keyMap;
    // A dialog needs 4 ticks of scrollRatio before select can close it, so a key still held as it
    // opens doesn't close it at once.
    if(dialog != null) {
      // play waits until select closes the dialog, once it has opened
      if(dialog.scrollRatio < 4)
        dialog.scrollRatio++;
      else if(keys[keyMap[4]] || keys[16] || keys[18]) {
        dialog = null;
        midlet.pollPressedKey();
        if(hintPending) {
          hintPending = false;
          showHint();
        }
      }
      return;
    }
    if(keys[19]) {
      midlet.showPauseMenu();
      return;
    }
    if(keys[keyMap[4]] || keys[16]) {
      // one use a press
      keys[keyMap[4]] = keys[16] = false;
      useTool();
    }
    // A move sets moveDelay to 1, so the thief steps at most every other tick. When several
    // directions are held, the first in direction order wins.
    if(moveDelay > 0)
      moveDelay--;
    else
      for(int d = 0; d < 4; d++)
        if(keys[keyMap[d]] || keys[12 + d]) {
          // false means the exit has changed the screen, so guards neither move nor catch on this
          // tick.
          if(!move(d))
            return;
          break;
        }
    // Guards step every fourth tick; stunned guards stand still.
    if(++ticks % 4 == 0)
      for(int g = 0; g < guardX.length; g++) {
        if(guardStun[g] > 0)
          continue;
        // guards walk their line and turn at walls
        if(blocked(guardX[g] + stepX[guardDir[g]], guardY[g] + stepY[guardDir[g]]))
          guardDir[g] ^= 1;
        // The way ahead is checked again after turning, so a guard boxed in on both sides stays
        // put.
        if(!blocked(guardX[g] + stepX[guardDir[g]], guardY[g] + stepY[guardDir[g]])) {
          guardX[g] += stepX[guardDir[g]];
          guardY[g] += stepY[guardDir[g]];
        }
      }
    // Sight is checked on every tick. A stunned guard counts down instead of catching; any other
    // guard catches within 3 tiles.
    for(int g = 0; g < guardX.length; g++) {
      final int distance = sight(g);
      if(guardStun[g] > 0)
        guardStun[g]--;
      else if(distance != -1 && distance <= 3) {
        caught();
        return;
      }
    }
  }

  public void drawIcon(final Graphics g, final int icon, final int x,
                       final int y, final boolean centred) {
    g.drawImage(frames[13][icon], x, y,
                Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
  }

  public void drawScene(final Graphics g) {
    final int blink = clock >> 3 & 1;
    // 13 columns of 16 px fill 208 px, and 14 rows below the 16 px status line reach 240 px.
    // Anchor 20 is TOP | LEFT.
    for(int i = 0; i < map.length; i++)
      g.drawImage(frames[map[i]][blink], i % 13 * 16, 16 + i / 13 * 16, 20);
    // A guard blinks only while stunned.
    for(int i = 0; i < guardX.length; i++)
      g.drawImage(frames[8][guardStun[i] > 0 ? blink : 0], guardX[i] * 16,
                  16 + guardY[i] * 16, 20);
    // The thief's frame flips with each step taken.
    g.drawImage(frames[9 + facing][steps & 1], thiefX * 16, 16 + thiefY * 16,
                20);
  }

  public void drawGame(final Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 208, 16);
    drawScene(g);
    // the status line: lives, gold, coins and the selected tool
    final int[] values = { lives, gold, coins, itemCounts[tool] };
    g.setFont(ThiefMIDlet.font);
    g.setColor(0xffffff);
    for(int i = 0; i < 4; i++) {
      // Icons 2 to 4 are lives, gold and coins; the tool uses its own index, 0 for the key and 1
      // for smoke, as in move. Four fields 52 px apart fill 208 px.
      drawIcon(g, i < 3 ? i + 2 : tool, 4 + i * 52, 3, false);
      g.drawString(String.valueOf(values[i]), 18 + i * 52, 1, 20);
    }
    if(dialog != null)
      dialog.paint(g, 0, 0);
  }
}
