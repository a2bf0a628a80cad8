import static org.junit.Assert.*;

import org.junit.Test;

// The rules that let every restart find its taker: who may touch a dead ball and who keeps a role.
public class DeadBallTest {
   // A throw-in for the home side (the away side put the ball out); returns the thrower.
   static Opponent throwIn(CardGameCanvas c) {
      RestartTest.out(c, c.away.players[6], 600, 7000);
      for(Opponent player : c.home.players) {
         if(player.wasActive) {
            return player;
         }
      }

      fail("no thrower");
      return null;
   }

   static void as(Opponent player) {
      CardGameCanvas.planner.player = player;
   }

   @Test
   public void aDeadBallKeepsTheLastOwnerItsRestartIsBuiltOn() throws Exception {
      CardGameCanvas c = Harness.inPlay(40);
      Opponent taker = c.home.players[6];
      Opponent rival = c.away.players[6];
      c.ball.setOwner(taker);
      c.ball.kick(false);
      assertSame(taker, c.ball.lastOwner);
      c.ball.resetFlag = false;
      // a grab and release, and a ball knocked loose, while it is dead
      c.ball.setOwner(rival);
      c.ball.setOwner(null);
      assertSame(taker, c.ball.lastOwner);
      c.ball.setOwner(rival);
      c.ball.kickFrom(c.home.players[3]);
      assertSame(taker, c.ball.lastOwner);
      assertNull(c.ball.owner);
   }

   @Test
   public void onlyTheTakerHoldsADeadBall() throws Exception {
      CardGameCanvas c = Harness.inPlay(41);
      Opponent keeper = c.away.players[0];
      c.ball.kick(false);
      c.ball.owner = null;
      c.ball.pos.copyFrom(keeper.position);
      keeper.nearby = keeper.pendingDecision = true;
      keeper.decideAction();
      assertNull(c.ball.owner);
      // but his own goal kick
      c.ball.goalKick = true;
      keeper.pendingDecision = true;
      keeper.decideAction();
      assertSame(keeper, c.ball.owner);
      // at a throw-in the thrower's team-mates let the ball go, and a new restart takes over
      c = Harness.inPlay(42);
      Opponent thrower = throwIn(c);
      Opponent mate = c.home.players[thrower.slot == 9 ? 8 : 9];
      mate.becomeActive();
      as(mate);
      CardGameCanvas.planner.handleFreeKick();
      assertNull(c.ball.owner);
      c.ball.reset();
      CardGameCanvas.planner.handleFreeKick();
      assertEquals(5, mate.pendingCommand);
   }

   @Test
   public void aThrowerKeepsHisThrowUntilHeThrows() throws Exception {
      CardGameCanvas c = Harness.inPlay(43);
      Opponent thrower = throwIn(c);
      // knocked down and back through checkStateChange while another is nearest the ball
      thrower.knockDown(40);
      thrower.update();
      c.home.currentIndex = thrower.slot == 9 ? 8 : 9;
      thrower.pendingCommand = 25;
      as(thrower);
      CardGameCanvas.planner.enterState();
      assertTrue(thrower.wasActive);
      // robbed of the ball after his deadline was armed: he goes after it again
      thrower.lastSeenTime = Opponent.gameTime + 500L;
      thrower.finished = true;
      thrower.isActive = false;
      c.ball.owner = null;
      CardGameCanvas.planner.chaseOpponentBall();
      CardGameCanvas.planner.handleReceive();
      assertFalse(thrower.finished);
      assertEquals(c.ball.pos.x, thrower.target.x);
      // a keeper nearest the ball leaves the throw to the runner-up
      Opponent runnerUp = c.home.players[5];
      c.home.currentIndex = 0;
      c.home.focusIndex = 5;
      runnerUp.wasActive = false;
      runnerUp.pendingCommand = 25;
      as(runnerUp);
      CardGameCanvas.planner.enterState();
      assertTrue(runnerUp.wasActive);
      // a throw taken while the thrower is still in state 25 leaves no landing to walk to
      as(thrower);
      thrower.isActive = true;
      thrower.finished = false;
      Ball.landing = null;
      CardGameCanvas.planner.handleReceive();
   }

   @Test
   public void noOffsideOrFoulIsGivenWhileTheBallIsDead() throws Exception {
      CardGameCanvas c = Harness.inPlay(44);
      Opponent thrower = throwIn(c);
      Opponent mate = c.home.players[thrower.slot == 9 ? 8 : 9];
      c.game.messageId = 0;
      for(int i = 0; i < 10; ++i) {
         thrower.becomeActive();
         c.home.target = mate;
         mate.passing = true;
         c.ball.inPlay = false;
         c.ball.resetFlag = false;
         thrower.performAction();
         assertNotEquals(269, c.game.messageId);
      }

      // a hard challenge on a dead ball is no foul
      c.ball.kick(false);
      Opponent rival = c.away.players[5];
      c.game.hasMessage = false;
      for(int i = 0; i < 20; ++i) {
         c.ball.owner = c.home.players[4];
         c.away.hasBall = false;
         rival.position.copyFrom(c.ball.pos);
         rival.distSq = 0;
         rival.hitTimer = 0;
         as(rival);
         rival.tackle(16);
      }

      assertFalse(c.game.hasMessage);
   }

   @Test
   public void playersComeOutOfALungeAThrowAndAKeeperRun() throws Exception {
      CardGameCanvas c = Harness.inPlay(45);
      Opponent player = c.home.players[6];
      // a lunge after an earlier knock-down ends when its recovery time does
      player.selected = true;
      as(player);
      CardGameCanvas.planner.restartState();
      player.hitTimer = 0;
      CardGameCanvas.planner.handleDribbleCheck();
      assertEquals(15, player.stateCode);
      // the thrower can run again after the throw
      Opponent thrower = throwIn(c);
      thrower.becomeActive();
      thrower.startCoasting();
      c.ball.resetFlag = false;
      thrower.kickTo(c.home.basePos, 4);
      assertEquals(thrower.maxThrust, thrower.thrust);
      // a keeper's lunge is drawn with his plain frames
      Opponent keeper = c.home.players[0];
      keeper.heading = 15;
      keeper.drawAt(Harness.screen, (keeper.position.x * MatchConstants.unitScale >> 12) - 88, (keeper.position.y * MatchConstants.unitScale >> 12) - 104);
      // the attacking keeper of a corner goes back once the ball is in play
      keeper.stateCode = 65;
      keeper.overlapping = true;
      c.ball.cornerKick = false;
      as(keeper);
      CardGameCanvas.planner.updateAction();
      assertEquals(50, keeper.pendingCommand);
   }
}
