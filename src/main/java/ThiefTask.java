/*
 * Runs the midlet's tick once per elapsed 100 ms as a timer task, waiting for painting to stop and
 * holding paintBlocked while ticking, then refreshes keys.
 */
import java.util.TimerTask;

class ThiefTask extends TimerTask {
   private ThiefMIDlet midlet;
   public int startTime;

   public ThiefTask(ThiefMIDlet midlet) {
      this.midlet = midlet;
   }

   public synchronized void run() {
      int now = (int)System.currentTimeMillis();

      while(ThiefMIDlet.paintBlocked || ThiefMIDlet.painting) {
         try {
            Thread.sleep(5L);
         } catch (Exception e) {
         }
      }

      ThiefMIDlet.paintBlocked = true;

      // Catch up on missed 100 ms ticks
      while(this.startTime == 0 || now - this.startTime >= 100) {
         try {
            this.midlet.tick();
         } catch (Exception e) {
         }

         // The first run takes its baseline from the clock; later runs add exactly 100, so a 350
         // ms gap runs three ticks and carries 50 ms over.
         if (this.startTime == 0) {
            this.startTime = (int)System.currentTimeMillis();
         } else {
            this.startTime += 100;
         }
      }

      ThiefMIDlet.paintBlocked = false;
      ThiefMIDlet.game.refreshKeys();

      try {
         Thread.yield();
      } catch (Exception e) {
      }

   }
}
