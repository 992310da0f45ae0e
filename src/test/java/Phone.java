import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

// Runs the MIDlet headless in this JVM and drives its clock and keys by hand,
// so that every run takes the same steps.
class Phone {
  /**
   * MIDP key codes: the game actions and the soft keys.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
      LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static Thief game;

  static ThiefMIDlet midlet;

  static void start() throws Exception {
    // A 208 by 240 device with its record store in memory, so no save outlives the run.
    Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                                 "--resizableDevice", "208", "240",
                                 "ThiefMIDlet", "--propertiesjad",
                                 "Thief.jad" });
    // Waits up to 10 s for loading to finish.
    for(int i = 0; i < 1000 && ThiefMIDlet.screenId != 2; i++)
      Thread.sleep(10);
    assertTrue("loading ends on the first splash", ThiefMIDlet.screenId == 2);
    // From here on only tick() runs the game task, so each run takes the same steps.
    ThiefMIDlet.timer.cancel();
    // the clock's last run may still be in setScreen(2), about to clear the
    // keys: wait for it to end
    synchronized(ThiefMIDlet.gameTask) {
    }
    game = ThiefMIDlet.game;
    midlet = game.midlet;
  }

  static void startAtMainMenu() throws Exception {
    start();
    press(FIRE);
    press(FIRE);
    press(FIRE);
  }

  // n ticks of the 100 ms clock, each followed by its repaint
  static void tick(final int n) {
    for(int i = 0; i < n; i++) {
      ThiefMIDlet.gameTask.startTime = 0;
      ThiefMIDlet.gameTask.run();
      // the exit screen ends the MIDlet: nothing paints after it
      if(ThiefMIDlet.screenId != 38)
        game.serviceRepaints();
    }
  }

  // a short press: seen by one tick
  static void press(final int keyCode) {
    game.keyPressed(keyCode);
    tick(1);
    // The release comes before a tick, so refreshKeys clears the key only after one tick has seen
    // it.
    game.keyReleased(keyCode);
    tick(1);
  }

  // moves the focus to a menu item, scrolling the menu
  static void focus(final int item) {
    tick(10);
    for(int i = 0; i < 20 && ThiefMIDlet.selectedIndex != item; i++) {
      // At most 20 presses, so a focus that can't reach the item still stops.
      press(ThiefMIDlet.selectedIndex < item ? DOWN : UP);
      tick(3);
    }
  }

  static void choose(final int item) {
    focus(item);
    press(FIRE);
    tick(20);
  }

  // Plays a route, a token a tick: U D L R a step, w a wait, F fire; F on an
  // open dialog closes it, which takes no tick of play.
  static void walk(final String route) {
    // Stops once play is left, as at the exit or a capture.
    for(int i = 0; i < route.length() && ThiefMIDlet.screenId == 13; i++) {
      final MenuItem dialog = game.dialog;
      final int key = "wUDLRF".indexOf(route.charAt(i));
      // U, D, L and R give codes -1 to -4, that is UP, DOWN, LEFT and RIGHT.
      do {
        if(key != 0)
          game.keyPressed(key == 5 ? FIRE : -key);
        tick(1);
        if(key != 0)
          game.keyReleased(key == 5 ? FIRE : -key);
      } while(key == 5 && dialog != null && game.dialog == dialog);
    }
  }

  static String item(final int index) {
    // Menu texts start at index 2.
    return new String(ThiefMIDlet.menuItems[index + 2].chars);
  }
}
