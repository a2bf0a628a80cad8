/*
 * Checks the game as Settings.jad starts it, and then the match that Harness builds. The match
 * must open with eleven a side, each side with one keeper, and must play the walk-out and one
 * whole half. The first test reads the fields Harness copied from the started canvas when it
 * stopped that canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// The start: the MIDlet's settings and the match the canvas builds and runs.
public class StartTest {
   @Test
   public void theJadSettingsReachTheMatch() throws Exception {
      Harness.start();
      // The int levels taken from the jad are 3 for home and 4 for away.
      assertEquals(3, Harness.started.home.level);
      assertEquals(4, Harness.started.away.level);
      assertTrue(Harness.startedKnockout);
      assertTrue(CardGameCanvas.debugEnabled);
      // Opening-Corner: the home side's corner in the set-piece view
      assertEquals(2, Harness.startedMode);
   }

   @Test
   public void theMatchOpensWithElevenASideWalkingOut() throws Exception {
      CardGameCanvas c = Harness.match(5, false, false);
      for(Team team : new Team[] {c.home, c.away}) {
         int keepers = 0;
         for(Opponent player : team.players) {
            keepers += player.kind == 0 ? 1 : 0;
            // Every player starts at x 640 or less, and after 150 frames every home player is past
            // 640.
            assertTrue(player.position.x <= 640);
         }

         assertEquals(1, keepers);
      }

      Harness.frame(c);
      assertEquals(262, c.game.messageId);
      Harness.frames(c, 150);
      for(Opponent player : c.home.players) {
         assertTrue(player.position.x > 640);
      }
   }

   @Test
   public void aHalfRunsFromKickOffToTheSwitchOfEnds() throws Exception {
      CardGameCanvas c = Harness.match(6, false, false);
      Harness.press(c, Canvas.KEY_POUND, 0);
      boolean flipped = c.home.flipped;
      boolean[] seen = new boolean[4];
      // The flags are OR-ed on every frame: each side owned the ball, the ball was in the air with
      // no owner, and more than 40 minutes passed. The loop stops when nextPhase is 20, after
      // which home's ends are switched and the ball is ready.
      assertTrue(Harness.until(c, 20000, () -> {
         seen[0] |= c.ball.owner != null && c.ball.owner.level == c.home;
         seen[1] |= c.ball.owner != null && c.ball.owner.level == c.away;
         seen[2] |= c.ball.height > 0 && c.ball.owner == null;
         seen[3] |= c.game.playMinutes > 40;
         return MatchTimer.nextPhase == 20;
      }));
      assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
      assertEquals(265, c.game.messageId);
      assertEquals(!flipped, c.home.flipped);
      assertTrue(c.ball.ready);
   }
}
