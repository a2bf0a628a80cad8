/*
 * Drives a match through the canvas's own key handlers and frames, then checks the home team's
 * marked player. Each test starts from the helper that waits for the kick-off, takes it with fire
 * and forces player 7 to hold the mark. The tests cover steering and sprint, a pass, an aimed
 * shot, a charged tackle, and handing the team to the AI and back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// The keys, through the canvas's key handlers and loop, on the home team's marked player.
public class ControlTest {
   // Open play after the human's kick-off, with the ball given to a marked player who keeps the mark.
   static Opponent marked(CardGameCanvas c) {
      // The human kick-off is taken by a fire press, so the test waits until someone holds the
      // ball with the restart done.
      assertTrue(Harness.until(c, 1500, () -> c.ball.owner != null && !c.ball.resetFlag));
      Harness.press(c, Canvas.KEY_NUM5, 1);
      assertTrue(Harness.until(c, 100, () -> c.ball.inPlay));
      Opponent player = c.home.players[7];
      assertTrue(Harness.until(c, 200, () -> player.stateCode != 5));
      c.home.setControlled(player);
      // The largest cooldown is set so the mark stays on this player for the rest of the test.
      c.home.cooldown = Long.MAX_VALUE;
      player.becomeActive();
      Harness.frame(c);
      return player;
   }

   @Test
   public void arrowsSteerTheMarkedPlayerAndZeroSprints() throws Exception {
      CardGameCanvas c = Harness.match(10, false, false);
      Opponent player = marked(c);
      int right = Harness.code(c, Canvas.RIGHT);
      int x = player.position.x;
      // Holding right gives dx 128 and dy 0 each frame, which zoneIndex turns into heading 0.
      c.keyPressed(right);
      Harness.frames(c, 5);
      assertEquals(0, player.heading);
      assertTrue(player.position.x > x + 50);
      Harness.press(c, Canvas.KEY_NUM0, 0);
      assertTrue(player.boosting);
      assertEquals(player.maxThrust * 3 / 2, player.thrust);
      // With no arrow held, applyKeys sets the player coasting, so his position stops changing.
      c.keyReleased(right);
      Harness.frames(c, 2);
      assertTrue(player.coasting);
      x = player.position.x;
      Harness.frames(c, 5);
      assertEquals(x, player.position.x);
   }

   @Test
   public void fireOnTheBallPassesToTheMarkedMate() throws Exception {
      CardGameCanvas c = Harness.match(11, false, false);
      Opponent player = marked(c);
      Opponent mate = c.home.target;
      mate.passing = false;
      player.position.set(1500, 1400);
      c.ball.pos.set(1500, 1400);
      // nine thousand units away, running toward the right touchline
      mate.position.set(1000, 10400);
      mate.coasting = false;
      mate.setHeading(0);
      // Press and release fall in the same frame, so fire is released with charge 0; the player is
      // active but not in range, so fire goes to performAction.
      c.keyPressed(Canvas.KEY_NUM5);
      c.keyReleased(Canvas.KEY_NUM5);
      Harness.frame(c);
      assertNotSame(player, c.ball.owner);
      assertTrue(c.ball.height > 0);
      // the ball flies toward the mate's run, which the long pass leads
      long toward = (long)c.ball.vel.x * (mate.target.x - player.position.x) + (long)c.ball.vel.y * (mate.target.y - player.position.y);
      assertTrue(toward > 0);
      assertTrue(c.ball.vel.x > 0);
      assertTrue(mate.target.x > 1000);
   }

   @Test
   public void fireInRangeShootsWhereTheAimPoints() throws Exception {
      CardGameCanvas c = Harness.match(12, false, false);
      Opponent player = marked(c);
      player.position.set(5120, 12600);
      player.becomeActive();
      Harness.frame(c);
      assertTrue(player.inRange);
      c.keyPressed(Canvas.KEY_NUM5);
      Harness.frames(c, 3);
      // Charge grows by one each frame while fire is held, up to 16, so three frames give 3.
      assertEquals(3, c.charge);
      // The aim is set just before release; fire then shoots at 5120 plus scrollX.
      CardGameCanvas.scrollX = -320;
      c.keyReleased(Canvas.KEY_NUM5);
      Harness.frame(c);
      assertEquals(5120 - 320, c.ball.shotX);
      assertTrue(c.ball.vel.y > 0);
      assertEquals(0, c.charge);
   }

   @Test
   public void aChargedTackleLunges() throws Exception {
      CardGameCanvas c = Harness.match(13, false, false);
      Opponent player = marked(c);
      // Eight frames held, one more frame after the rival is placed, then release: the tackle
      // takes that charge through the planner swap in fire.
      c.keyPressed(Canvas.KEY_NUM5);
      Harness.frames(c, 8);
      Opponent rival = c.away.players[6];
      rival.position.set(player.position.x + 300, player.position.y);
      rival.becomeActive();
      Harness.frame(c);
      c.keyReleased(Canvas.KEY_NUM5);
      Harness.frame(c);
      assertEquals(45, player.stateCode);
      assertTrue(player.hitTimer > 0);
   }

   @Test
   public void poundHandsTheHomeTeamToTheAiAndBackWithoutACrashAtACorner() throws Exception {
      CardGameCanvas c = Harness.match(14, false, false);
      marked(c);
      Harness.press(c, Canvas.KEY_POUND, 0);
      assertFalse(c.home.human);
      assertFalse(CardGameCanvas.homeHuman);
      assertNull(Team.activePlayer);
      // the away side's corner: its taker hands the home side a marked player it does not have
      c.ball.owner = null;
      c.ball.lastOwner = c.home.players[3];
      c.ball.height = 0;
      c.ball.pos.set(3000, 900);
      // With home last to touch the ball over the line, the test waits for the set-piece view and
      // then for the ball to come back into play.
      assertTrue(Harness.until(c, 500, () -> CardGameCanvas.gameMode == 2));
      assertTrue(Harness.until(c, 500, () -> c.ball.inPlay));
      Harness.press(c, Canvas.KEY_POUND, 0);
      assertTrue(c.home.human);
      assertTrue(CardGameCanvas.homeHuman);
      assertTrue(Team.activePlayer.showMarker);
   }
}
