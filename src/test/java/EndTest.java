/*
 * Runs matches with the period length cut to 20 so that full time comes within a bounded number of
 * frames. It then checks three things: how a match without a knockout ends, the knockout path
 * through extra time and the shoot-out, and the shoot-out's early stop. matchDuration is a static
 * that every test shares, so the @After method puts it back to 180 after each test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Test;

// Full time, extra time and the shoot-out, on a short clock (20 s of play a half).
public class EndTest {
   @After
   public void restoreTheClock() {
      MatchConstants.matchDuration = 180;
   }

   @Test
   public void aMatchEndsAfterTheSecondHalfOnTheResultAndAKeyQuits() throws Exception {
      CardGameCanvas c = Harness.match(30, false, false);
      MatchConstants.matchDuration = 20;
      // Pound hands the home side to the AI, so the match then plays itself without further keys.
      Harness.press(c, Canvas.KEY_POUND, 0);
      // Home leads 1-0 in a match built with knockout false, so the result stands at full time.
      c.home.goals = 1;
      assertTrue(Harness.until(c, 20000, () -> MatchTimer.isFinished()));
      assertEquals(1, c.home.players[7].stateCode / 80);
      // Fifty more frames must leave playMinutes unchanged, so the clock has stopped once the
      // match is finished.
      int minutes = c.game.playMinutes;
      Harness.frames(c, 50);
      assertEquals(minutes, c.game.playMinutes);
      // KEY_NUM1 on the result clears running, the same flag Harness clears to stop the started
      // canvas's thread.
      c.keyPressed(Canvas.KEY_NUM1);
      assertFalse(c.running);
   }

   @Test
   public void aLevelKnockoutGoesToExtraTimeAndAShootOutUntilAWinner() throws Exception {
      CardGameCanvas c = Harness.match(31, true, false);
      MatchConstants.matchDuration = 20;
      Harness.press(c, Canvas.KEY_POUND, 0);
      boolean[] extraTime = new boolean[2];
      assertTrue(Harness.until(c, 40000, () -> {
         // Away's goals are pinned to home's on every frame, so no period can produce a winner.
         // Only in phase 30, the phase the third test sets for the shoot-out, is the score left
         // alone.
         if(MatchTimer.phase != 30 && !MatchTimer.isFinished()) {
            c.away.goals = c.home.goals;
         }

         // The flags are OR-ed on every frame, so a nextPhase value seen at any single frame
         // counts.
         extraTime[0] |= MatchTimer.nextPhase == 25;
         extraTime[1] |= MatchTimer.nextPhase == 100;
         return MatchTimer.isFinished();
      }));
      assertTrue(extraTime[0] && extraTime[1]);
      // Home took at least three kicks and is level with away or one kick ahead, as the kicker
      // alternates.
      assertTrue(c.kicks[0] >= 3);
      assertTrue(c.kicks[0] - c.kicks[1] == 0 || c.kicks[0] - c.kicks[1] == 1);
      // tally holds the shoot-out's goals. The tallies differ, so there is a winner, and taking
      // them off each side's goals leaves the level score the match was held at.
      assertNotEquals(CardGameCanvas.tally[0], CardGameCanvas.tally[1]);
      assertEquals(c.home.goals - CardGameCanvas.tally[0], c.away.goals - CardGameCanvas.tally[1]);
   }

   @Test
   public void theShootOutEndsOnceASideCannotBeCaught() throws Exception {
      CardGameCanvas c = Harness.match(32, true, false);
      Harness.frames(c, 5);
      MatchTimer.phase = 30;
      c.startShootout();
      // 3-0 after three kicks each: home cannot be caught
      int[][] cases = {{3, 3, 3, 0, 1}, {3, 2, 2, 0, 0}, {5, 4, 4, 4, 0}, {5, 5, 4, 4, 0}, {6, 5, 5, 4, 0}, {6, 6, 5, 4, 1}};
      // Each row gives the home and away kick counts, the two tallies and whether the shoot-out
      // must then be over. The side chosen as kicker has its count lowered by one before nextKick
      // runs. For {3,3,3,0,1} the counts are equal, so home is the kicker, its count goes to 2,
      // the tallies are 3-0 and nextKick must finish the match.
      for(int[] kick : cases) {
         // Reset for each row so that one row's finish does not carry into the next.
         MatchTimer.phase = 30;
         c.kicks[0] = kick[0];
         c.kicks[1] = kick[1];
         c.kicker = kick[0] > kick[1] ? 1 : 0;
         --c.kicks[c.kicker];
         CardGameCanvas.tally[0] = kick[2];
         CardGameCanvas.tally[1] = kick[3];
         c.nextKick();
         assertEquals(kick[4] == 1, MatchTimer.isFinished());
      }
   }
}
