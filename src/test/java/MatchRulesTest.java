/*
 * Works on single players, the referee's events and small helpers directly. Most tests set fields
 * and then call update or onEvent on a match built by Harness, and check the state that follows.
 * Each test uses its own seed, so the random draws of each match are fixed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The match's rules: planner, whistle, bookings, random source.
public class MatchRulesTest {
   @Test
   public void aPendingCommandReachesItsStateThroughThePlanner() throws Exception {
      CardGameCanvas c = Harness.match(1, false, false);
      Opponent player = c.away.players[5];
      // A command written to pendingCommand is taken up by the next update: it becomes stateCode
      // and the player is highlighted.
      player.pendingCommand = 40;
      player.update();
      assertEquals(40, player.stateCode);
      assertTrue(player.highlighted);
   }

   @Test
   public void theKickerHoldsTheBallUntilTheWhistleClearsResetFlag() throws Exception {
      CardGameCanvas c = Harness.match(2, false, false);
      // The ball starts with resetFlag set. The player who takes it still owns it after the flag
      // clears, yet the ball is not in play.
      assertTrue(c.ball.resetFlag);
      assertTrue(Harness.until(c, 1500, () -> c.ball.owner != null && c.ball.owner.highlighted));
      Opponent kicker = c.ball.owner;
      assertTrue(Harness.until(c, 1500, () -> !c.ball.resetFlag));
      assertSame(kicker, c.ball.owner);
      assertFalse(c.ball.inPlay);
   }

   @Test
   public void aSecondBookingSendsThePlayerOffAndHeNeverTakesTheBallAgain() throws Exception {
      CardGameCanvas c = Harness.match(3, false, false);
      Harness.frames(c, 5);
      GameMidlet texts = Harness.started.midlet;
      Opponent away = c.away.players[7];
      // Each onEvent with false books the player once. The first booking shows his side and number
      // with text 232, then text 233 and a count of 1.
      c.game.onEvent(away, false);
      assertTrue(c.game.hasMessage);
      assertEquals("GRE 7 " + texts.getText(232), c.game.line1);
      assertEquals(texts.getText(233) + " 1", c.game.line2);
      assertNotEquals(80, away.stateCode);
      c.game.onEvent(away, false);
      // assertSame, because the lines must hold the very strings that getText returns.
      assertSame(texts.getText(235), c.game.line2);
      assertSame(texts.getText(234), c.game.line3);
      assertEquals(80, away.stateCode);
      // The second booking gives stateCode 80 and moves his target to x = -20.
      assertEquals(-20, away.target.x);
      // the human side counts its bookings by seat
      Opponent home = c.home.players[4];
      c.game.onEvent(home, false);
      c.game.onEvent(home, false);
      assertEquals(80, home.stateCode);
      // a ball left at a sent-off player's feet stays loose
      c.ball.owner = null;
      // The ball is placed at his position with nearby and pendingDecision set, yet update must
      // not give it to him.
      away.nearby = true;
      away.pendingDecision = true;
      c.ball.pos.copyFrom(away.position);
      away.update();
      assertNotSame(away, c.ball.owner);
   }

   @Test
   public void aDefenderWhoseSideWinsTheBallRunsOnlyAfterHisDelay() throws Exception {
      CardGameCanvas c = Harness.inPlay(5);
      Opponent defender = c.away.players[5];
      defender.pendingCommand = 15;
      defender.update();
      // After his side wins the ball, an update with decisionTime 0 keeps stateCode at 15 and
      // clears pendingCommand.
      c.away.hasBall = true;
      defender.decisionTime = 0;
      defender.update();
      assertEquals(15, defender.stateCode);
      assertEquals(0, defender.pendingCommand);
      // Once gameTime reaches his lastSeenTime, the next update sets pendingCommand to 10.
      Opponent.gameTime = defender.lastSeenTime;
      defender.decisionTime = 0;
      defender.update();
      assertEquals(10, defender.pendingCommand);
   }

   @Test
   public void randomIntIsZeroForAnEmptyRange() {
      // A bound of zero or below returns 0 and does not fail; a bound of 3 gives 0, 1 or 2.
      assertEquals(0, GameMidlet.randomInt(0));
      assertEquals(0, GameMidlet.randomInt(-7));
      for(int i = 0; i < 100; ++i) {
         int value = GameMidlet.randomInt(3);
         assertTrue(value >= 0 && value < 3);
      }
   }

   @Test
   public void normalizeScalesToLength64() {
      // (300, 400) has length 500. Scaled to 64 it becomes (38.4, 51.2), and the integer fields
      // keep 38 and 51.
      Vec2 v = new Vec2(300, 400);
      v.normalize();
      assertEquals(38, v.x);
      assertEquals(51, v.y);
   }

   @Test
   public void tacticsFollowTheScoreAndTheClock() throws Exception {
      CardGameCanvas c = Harness.match(4, false, false);
      Harness.frames(c, 30);
      int skill = c.home.skill;
      c.away.goals = 2;
      Harness.frames(c, 30);
      // Two goals down early, a skill of 60 gives 60 + (-20 + 1) / 2 = 60 - 9 = 51, as Java's
      // integer division rounds toward zero.
      assertEquals(skill + (-20 + (skill - 50) / 10) / 2, c.home.effectiveSkill);
      // after one and a half periods the trailing side pushes on
      c.game.totalTime = MatchConstants.periodLength * 2;
      Harness.frames(c, 30);
      // Later the shift is -10 instead of -20, so a skill of 60 gives 60 + (-9) / 2 = 56.
      assertEquals(skill + (-10 + (skill - 50) / 10) / 2, c.home.effectiveSkill);
   }
}
