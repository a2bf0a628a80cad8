/*
 * Plays twenty matches by random keys and twenty by the AI, each for at most 40000 frames. Any
 * match that does not finish fails with its seed, phase and subMode. Even seeds build knockout
 * matches.
 */
import static org.junit.Assert.*;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// Whole matches through the canvas's loop reach full time, played by keys and by the AI.
public class WholeMatchTest {
   static void play(long seed, boolean byKeys) throws Exception {
      CardGameCanvas c = Harness.match(seed, seed % 2 == 0, false);
      if(!byKeys) {
         Harness.press(c, Canvas.KEY_POUND, 0);
      }

      Random keys = new Random(seed);
      int[] frame = {0};
      boolean ended = Harness.until(c, 40000, () -> {
         // Every tenth frame sets held to a random value below 32. On frame 15 of each 23, fire is
         // released so that a held press ends.
         if(byKeys && ++frame[0] % 10 == 0) {
            c.held = keys.nextInt(32);
         }

         if(byKeys && frame[0] % 23 == 15) {
            c.keyReleased(Canvas.KEY_NUM5);
         }

         return MatchTimer.isFinished();
      });
      assertTrue("match " + seed + " stopped at phase " + MatchTimer.phase + ", subMode " + CardGameCanvas.subMode, ended);
   }

   @Test
   public void matchesPlayedByKeysReachFullTime() throws Exception {
      for(long seed = 100; seed < 120; ++seed) {
         play(seed, true);
      }
   }

   @Test
   public void matchesPlayedByTheAiReachFullTime() throws Exception {
      for(long seed = 200; seed < 220; ++seed) {
         play(seed, false);
      }
   }
}
