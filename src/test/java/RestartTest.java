/*
 * Forces the ball over a line with out, then follows the restart the match chooses. The cases are
 * a kick-off after a goal, a throw-in, a goal kick, a corner, a penalty and a free kick for
 * offside. The checks read messageId, the static gameMode and subMode, and who plays the ball once
 * it is in play again. The corner and penalty tests mark a human player through ControlTest.marked
 * before the restart.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// The restarts the match code hands to the canvas, through the canvas's own step.
public class RestartTest {
   // The ball, last touched by last, crosses a line at x, y.
   static void out(CardGameCanvas c, Opponent last, int x, int y) {
      // Clearing the owner and zeroing height and bounces makes the one frame see a loose ball on
      // the ground at (x, y). lastOwner then decides which side restarts.
      c.ball.owner = null;
      c.ball.lastOwner = last;
      c.ball.height = 0;
      c.ball.bounces = 0;
      c.ball.pos.set(x, y);
      Harness.frame(c);
   }

   @Test
   public void goalsAndOwnGoalsCountAndTheConcedingSideKicksOff() throws Exception {
      CardGameCanvas c = Harness.inPlay(20);
      // Home's last touch over the line at y 13800 counts as a goal for home.
      out(c, c.home.players[9], 5120, 13800);
      assertEquals(1, c.home.goals);
      assertEquals(263, c.game.messageId);
      assertEquals(115, CardGameCanvas.subMode);
      // After the goal message, subMode returns to 0 and the ball waits at x 5120. The conceding
      // side, away, plays it first.
      assertTrue(Harness.until(c, 200, () -> CardGameCanvas.subMode == 0));
      assertEquals(5120, c.ball.pos.x);
      assertTrue(Harness.until(c, 2000, () -> c.ball.inPlay));
      assertSame(c.away, c.ball.lastOwner.level);
      Harness.frames(c, 5);
      // Away's last touch over the same line also counts for home, as an own goal with its own
      // message id, 268.
      out(c, c.away.players[4], 5000, 13800);
      assertEquals(2, c.home.goals);
      assertEquals(268, c.game.messageId);
   }

   @Test
   public void aBallOverTheSideLineIsThrownInByTheOtherSide() throws Exception {
      CardGameCanvas c = Harness.inPlay(21);
      // Away touched last over the line at x 600, so a home player's state becomes 25 and home
      // plays the ball first.
      out(c, c.away.players[6], 600, 7000);
      assertEquals(25, c.home.players[5].stateCode);
      assertTrue(Harness.until(c, 3000, () -> c.ball.inPlay));
      assertSame(c.home, c.ball.lastOwner.level);
   }

   @Test
   public void theAttackersBallOverTheGoalLineIsAGoalKick() throws Exception {
      CardGameCanvas c = Harness.inPlay(22);
      // Away touched last over the line at y 900, so home.players[0] is the first to play the ball
      // again.
      out(c, c.away.players[9], 3000, 900);
      assertEquals(267, c.game.messageId);
      assertTrue(Harness.until(c, 3000, () -> c.ball.inPlay));
      assertSame(c.home.players[0], c.ball.lastOwner);
   }

   @Test
   public void theHumanTakesHisCornerWithFireAndJumpsWithFire() throws Exception {
      CardGameCanvas c = Harness.match(23, false, false);
      ControlTest.marked(c);
      // No play frames ran before this, so away's touch over y 13800 gives home a corner in
      // gameMode 2, subMode 9, with the ball not yet in play.
      out(c, c.away.players[3], 3000, 13800);
      assertEquals(266, c.game.messageId);
      assertEquals(2, CardGameCanvas.gameMode);
      assertEquals(9, CardGameCanvas.subMode);
      Harness.frames(c, 30);
      assertFalse(c.ball.inPlay);
      Opponent before = c.home.target;
      // Star switches home's target teammate. Fire held for one frame then takes the corner, and
      // subMode becomes 2.
      Harness.press(c, Canvas.KEY_STAR, 0);
      assertNotSame(before, c.home.target);
      Harness.press(c, Canvas.KEY_NUM5, 1);
      assertEquals(2, CardGameCanvas.subMode);
      assertTrue(Harness.until(c, 100, () -> c.ball.inPlay));
      // A second fire press after the ball is in play sets headerJump. gameMode returns to 0
      // later.
      Harness.press(c, Canvas.KEY_NUM5, 1);
      assertTrue(CardGameCanvas.headerJump);
      assertTrue(Harness.until(c, 3000, () -> CardGameCanvas.gameMode == 0));
   }

   @Test
   public void aBallPlayedOutOfTheSetPieceViewReturnsToThePitch() throws Exception {
      CardGameCanvas c = Harness.inPlay(27);
      out(c, c.home.players[3], 3000, 900);
      assertEquals(2, CardGameCanvas.gameMode);
      assertTrue(Harness.until(c, 200, () -> c.ball.inPlay));
      // Moving the ball to y 8000 brings the view back to gameMode 0 within two frames.
      c.ball.pos.set(5120, 8000);
      Harness.frames(c, 2);
      assertEquals(0, CardGameCanvas.gameMode);
      // a period that ends during a corner kicks off again on the pitch
      out(c, c.home.players[3], 3000, 900);
      assertEquals(2, CardGameCanvas.gameMode);
      // ball.reset during a corner also returns gameMode to 0, and the match kicks off again.
      c.ball.reset();
      Harness.frames(c, 2);
      assertEquals(0, CardGameCanvas.gameMode);
      assertTrue(Harness.until(c, 2000, () -> c.ball.inPlay));
   }

   @Test
   public void aFoulInTheBoxIsAPenaltyTheHumanAimsAndShoots() throws Exception {
      CardGameCanvas c = Harness.match(24, false, false);
      Opponent player = ControlTest.marked(c);
      // The marked player stands at y 12400 and is made active, so away's foul, onEvent with true,
      // leads to subMode 110 and then 20 in gameMode 2.
      player.position.set(5120, 12400);
      player.becomeActive();
      Harness.frame(c);
      c.game.onEvent(c.away.players[3], true);
      assertEquals(110, CardGameCanvas.subMode);
      assertTrue(Harness.until(c, 200, () -> CardGameCanvas.subMode == 20));
      assertEquals(2, CardGameCanvas.gameMode);
      // RIGHT held for five frames moves scrollX to 80. Fire held for six frames shoots through
      // subMode 35 to 40, and shotX = 5120 + 80.
      Harness.press(c, Harness.code(c, Canvas.RIGHT), 5);
      assertEquals(80, CardGameCanvas.scrollX);
      Harness.press(c, Canvas.KEY_NUM5, 6);
      assertEquals(35, CardGameCanvas.subMode);
      assertTrue(Harness.until(c, 500, () -> CardGameCanvas.subMode == 40));
      assertEquals(5120 + 80, c.ball.shotX);
      assertTrue(Harness.until(c, 3000, () -> CardGameCanvas.gameMode == 0));
   }

   @Test
   public void theHumanKeeperDivesTheWayHeAims() throws Exception {
      CardGameCanvas c = Harness.match(25, false, false);
      Opponent rival = ControlTest.marked(c).level.opponent.players[8];
      // Away's player stands at y 2400 and home's player fouls, so subMode 50 hands home's keeper
      // to the keys.
      rival.position.set(5120, 2400);
      rival.becomeActive();
      Harness.frame(c);
      c.game.onEvent(c.home.players[3], true);
      assertTrue(Harness.until(c, 200, () -> CardGameCanvas.subMode == 50));
      // LEFT held for twelve frames aims the dive, and the keeper's target ends more than 500 to
      // the left of 5120.
      Harness.press(c, Harness.code(c, Canvas.LEFT), 12);
      Opponent keeper = c.home.players[0];
      assertTrue(Harness.until(c, 500, () -> CardGameCanvas.subMode == 40));
      Harness.frame(c);
      assertTrue(keeper.target.x < 5120 - 500);
      // the dive spends his stamina
      assertTrue(keeper.boosting);
      // Within ten frames his stamina falls below staminaCap.
      assertTrue(Harness.until(c, 10, () -> keeper.stamina < keeper.staminaCap));
   }

   @Test
   public void anOffsideGivesTheOtherSideAFreeKick() throws Exception {
      CardGameCanvas c = Harness.inPlay(26);
      Opponent carrier = c.home.players[9];
      // Carrier 9 is active, lastOwner is player 6 and home's target is player 10. After
      // resetToKeeper, away must be the side that plays the ball next.
      carrier.becomeActive();
      c.ball.lastOwner = c.home.players[6];
      c.home.target = c.home.players[10];
      c.ball.resetToKeeper();
      assertTrue(Harness.until(c, 3000, () -> c.ball.inPlay));
      assertSame(c.away, c.ball.lastOwner.level);
   }
}
