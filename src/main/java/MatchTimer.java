/*
 * Runs the match clock and phase sequence, and shows timed messages and a card panel on an lcdui
 * Graphics screen. reset stores the canvas, text source, ball and both teams in static fields that
 * tick, onEvent, setUpPenalty and paint all use, so it must run first. tick turns each frame's
 * delta into clock time and advances play time only while the ball is in play. Once play minutes
 * reach nextCheck or a pause is pending, tick steps the static phase through 45 and 15 minute
 * spans into stoppage, a shootout or endMatch. onEvent raises a side's card counter and fills
 * three text lines that paint shows for three seconds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * phase and nextPhase are static, so all instances share one phase sequence, while the clock
 * fields belong to each instance.
 */
public class MatchTimer {
   int messageId = 0;
   /**
    * Milliseconds left to show messageId. setMessageId sets it to 2000, and tick counts it down
    * only while messageId is above 0.
    */
   int messageTimer = 0;
   /**
    * In tick, 5 starts the match and 15 waits to switch to nextPhase. 10, 20 and 25 are the later
    * boundaries, 100 is stoppage and 30 is the shootout.
    */
   public static byte phase = 5;
   public static byte nextPhase = 10;
   static boolean isLive = true;
   static GameMidlet textBundle;
   static CardGameCanvas screen = null;
   static Ball gameView = null;
   static Team homeTeam = null;
   static Team awayTeam = null;
   public long elapsedMs = 0L;
   long totalTime = 0L;
   public long playTime = 0L;
   int playSeconds = 0;
   public int playMinutes = 0;
   /**
    * Clock time at which phase 100 may end the match. While it is non-zero, tick runs the phase
    * switch on every call, whatever nextCheck says.
    */
   long pauseUntil = 0L;
   long resumeTime = 0L;
   /**
    * Play minute at which tick next runs the phase switch. Because reset sets it to 0, the first
    * tick afterwards runs case 5 at once.
    */
   int nextCheck = 0;
   int ticks = 0;
   int remainder = 0;
   boolean hasMessage = false;
   Opponent currentEvent = null;
   public boolean active = true;
   String line1 = "";
   String line2 = "";
   String line3 = "";
   final byte panelOffset = 54;
   final int textX = 45;
   final int textTopY = 160;

   /**
    * Restarts only the clock, pause, message timer and phase fields. remainder, ticks, hasMessage,
    * resumeTime, currentEvent and messageId keep their values.
    */
   public final void reset(CardGameCanvas canvas, GameMidlet midlet, Ball ball, Team home, Team away, boolean live) {
      screen = canvas;
      textBundle = midlet;
      gameView = ball;
      homeTeam = home;
      awayTeam = away;
      isLive = live;
      this.nextCheck = 0;
      this.totalTime = 0L;
      this.playTime = 0L;
      this.playSeconds = 0;
      this.playMinutes = 0;
      this.pauseUntil = 0L;
      this.messageTimer = 0;
      phase = 5;
      nextPhase = 10;
   }

   final void setMessageId(int id) {
      this.messageId = id;
      this.messageTimer = 2000;
   }

   public final void onEvent(Opponent event, boolean stopPlay) {
      this.currentEvent = event;
      byte seat = 0;
      byte cardCount = 0;
      this.line1 = MatchConstants.countryCodes[this.currentEvent.level.level] + " " + this.currentEvent.side + " " + textBundle.getText(232);
      if(this.currentEvent.level.human) {
         // For a human level, the first of the 14 squadOrder seats whose player shares the event's
         // side gets its humanCards entry raised. If none matches, seat ends at 14 and cardCount
         // stays 0, so the rules below are skipped.
         while(seat < 14) {
            if(this.currentEvent.side == this.currentEvent.level.players[CardGameCanvas.squadOrder[seat]].side) {
               cardCount = ++CardGameCanvas.humanCards[CardGameCanvas.squadOrder[seat]];
               this.line2 = textBundle.getText(233) + " " + CardGameCanvas.humanCards[CardGameCanvas.squadOrder[seat]];
               break;
            }

            ++seat;
         }
      } else {
         cardCount = ++CardGameCanvas.aiCards[this.currentEvent.side];
         this.line2 = textBundle.getText(233) + " " + CardGameCanvas.aiCards[this.currentEvent.side];
      }

      screen.playSound(1, 161);
      this.line3 = "";
      // previousCount is read from cardsCarried only for human sides; other sides compare against 0.
      if(cardCount >= 2) {
         int eventSide = this.currentEvent.side;
         int previousCount = 0;
         if(this.currentEvent.level.human) {
            previousCount = CardGameCanvas.cardsCarried[seat];
         }

         // A rise of exactly 2 over previousCount adds two more to the stored counter. For
         // example, an AI side reaching 2 is stored as 4, which also passes the next check; a
         // human seat with cardsCarried 1 reaching 3 becomes 5.
         if(cardCount - previousCount == 2) {
            if(this.currentEvent.level.human) {
               CardGameCanvas.humanCards[CardGameCanvas.squadOrder[seat]] += 2;
            } else {
               CardGameCanvas.aiCards[this.currentEvent.side] += 2;
            }

            cardCount += 2;
            this.line2 = textBundle.getText(235);
         }

         // The event's player gets pendingCommand 80. planner.player is swapped to it only for the
         // enterState call and then restored, so the planner's own selection survives.
         if(cardCount >= 3) {
            this.line3 = textBundle.getText(234);
            this.currentEvent.pendingCommand = 80;
            Opponent previousPlayer = CardGameCanvas.planner.player;
            CardGameCanvas.planner.player = this.currentEvent;
            CardGameCanvas.planner.enterState();
            CardGameCanvas.planner.player = previousPlayer;
            this.currentEvent.level.findLastActive();
         }
      }

      this.hasMessage = true;
      // tick clears hasMessage, currentEvent and the ball's resetFlag once totalTime reaches this
      // 3000 ms mark.
      this.resumeTime = this.totalTime + 3000L;
      if(stopPlay) {
         CardGameCanvas.waitTimer = 3000;
         CardGameCanvas.subMode = 110;
      }

      gameView.kick(stopPlay);
   }

   public final void awardPenalty(boolean homeSide) {
      // Player 2 of the chosen team must become lastOwner first, because setUpPenalty reads
      // lastOwner's level to decide who takes control.
      if(homeSide) {
         gameView.setLastOwner(homeTeam.players[2]);
      } else {
         gameView.setLastOwner(awayTeam.players[2]);
      }

      this.setUpPenalty();
   }

   public final void setUpPenalty() {
      gameView.kick(true);
      gameView.pos.copyFrom(Ball.landing);
      gameView.height = 0;
      gameView.bounces = 0;
      gameView.lift = 0;
      gameView.sprite.setSequence(0);
      gameView.resetFlag = true;
      CardGameCanvas.gameMode = 2;
      homeTeam.setAllStates(30);
      awayTeam.setAllStates(30);
      // A human level takes control of lastOwner and gets subMode 20, otherwise subMode 25.
      // resetStatics runs after the modes are set.
      if(gameView.lastOwner.level.human) {
         gameView.lastOwner.level.setControlled(gameView.lastOwner);
         CardGameCanvas.subMode = 20;
      } else {
         CardGameCanvas.subMode = 25;
      }

      CardGameCanvas.resetStatics();
   }

   public final void tick(long delta) {
      // A frame longer than 190 ms counts as 190, so a 500 ms stall advances every clock by only
      // 190.
      long step = Math.min(190L, delta);
      this.elapsedMs = step;
      this.totalTime += step;
      // ticks is (elapsed * 64 + remainder) / 100, and remainder is what is not yet covered, in
      // 64ths of a ms. For example, 40 ms with remainder 0 gives ticks 25 and remainder 60; the
      // next 40 ms give ticks 26 and remainder 20.
      this.ticks = (int)((this.elapsedMs << 6) + this.remainder) / 100;
      this.remainder = (int)((this.elapsedMs << 6) + this.remainder) % 100;
      // Opponent and Team read these shared clocks, so they are updated before any phase work.
      Opponent.gameTime = this.totalTime;
      Team.clock = this.totalTime;
      if(this.hasMessage && this.totalTime >= this.resumeTime) {
         this.hasMessage = false;
         this.currentEvent = null;
         gameView.resetFlag = false;
      }

      if(gameView.inPlay && phase != 100 && phase != 30) {
         this.playTime += step;
         this.playSeconds = (int)(this.playTime / 1000L);
         // Play minutes scale so that matchDuration seconds of play make 45 minutes. With 180,
         // 4000 ms of play gives 1 minute and 180000 ms gives 45.
         this.playMinutes = (int)(this.playTime * 45L / (MatchConstants.matchDuration * 1000));
      }

      if(this.messageTimer > 0 && this.messageId > 0) {
         this.messageTimer = (int)(this.messageTimer - this.elapsedMs);
      }

      if(this.playMinutes >= this.nextCheck || this.pauseUntil != 0L) {
         // Phase 15 moves to nextPhase only once the ball has an owner outside inRange and its
         // shotX is 0.
         if(phase == 15 && gameView.owner != null && !gameView.owner.inRange && gameView.shotX == 0) {
            phase = nextPhase;
         }

         // Each case sets nextCheck relative to the current minute. Except for 30 and 100, each
         // case parks the phase at 15, so the switch waits for the ball check above. 5 leads to 10
         // after 45 minutes, and 10 leads to 20 after another 45. A level, live score at 20 leads
         // to 25 after 15, then to 100 after another 15.
         switch(phase) {
         case 5:
            this.nextCheck = this.playMinutes + 45;
            phase = 15;
            nextPhase = 10;
            this.setMessageId(262);
            screen.stopAllSounds();
            gameView.reset();
            return;
         case 10:
            this.nextCheck = this.playMinutes + 45;
            phase = 15;
            nextPhase = 20;
            this.setMessageId(265);
            homeTeam.toggleMode();
            awayTeam.toggleMode();
            gameView.reset();
            return;
         case 30:
            this.nextCheck = this.playMinutes + 45;
            nextPhase = 30;
            return;
         case 15:
         case 80:
         case 85:
         case 90:
         case 95:
         default:
            return;
         case 20:
            // A decided score, or a match that is not live, goes straight to stoppage and skips
            // both 15 minute spans.
            if(homeTeam.goals != awayTeam.goals || !isLive) {
               this.enterStoppage();
               return;
            }

            this.nextCheck = this.playMinutes + 15;
            phase = 15;
            nextPhase = 25;
            this.setMessageId(270);
            homeTeam.toggleMode();
            awayTeam.toggleMode();
            gameView.reset();
            return;
         case 25:
            this.nextCheck = this.playMinutes + 15;
            phase = 15;
            nextPhase = 100;
            this.setMessageId(270);
            homeTeam.toggleMode();
            awayTeam.toggleMode();
            gameView.reset();
            return;
         case 100:
            if(homeTeam.goals == awayTeam.goals && isLive) {
               phase = 30;
               screen.startShootout();
               return;
            }

            // When reached from 25 without enterStoppage, pauseUntil is 0, so endMatch runs on
            // this same pass.
            CardGameCanvas.subMode = 120;
            homeTeam.setAllStates(80);
            awayTeam.setAllStates(80);
            // Reached through enterStoppage, this branch repeats on every tick until the 5000 ms
            // pause ends, because the non-zero pauseUntil keeps the switch running even though
            // play time has stopped.
            if(this.totalTime >= this.pauseUntil) {
               this.pauseUntil = 0L;
               screen.endMatch();
               return;
            }
         }
      }

   }

   public final void paint(Graphics graphics) {
      if(this.messageTimer > 0) {
         CardGameCanvas.drawText(graphics, textBundle.getText(this.messageId), 88, 74, 1, true);
      }

      if(this.hasMessage) {
         graphics.setColor(0);
         // The black panel fills the bottom 54 pixels, from y 154 to 208, and the three text lines
         // sit 8 pixels apart from y 160.
         graphics.fillRect(0, 208 - this.panelOffset, 176, this.panelOffset);
         graphics.drawImage(CardGameCanvas.imgPanel, 0, 208 - this.panelOffset, Graphics.TOP | Graphics.LEFT);
         // Compares references, so the card image appears only when line2 holds the very string
         // that onEvent's bonus branch stored from text 235.
         if(this.line2 == textBundle.getText(235)) {
            graphics.drawImage(CardGameCanvas.imgCard, 24, this.textTopY + 1, Graphics.TOP | Graphics.LEFT);
         }

         CardGameCanvas.drawText(graphics, this.line1, this.textX, this.textTopY, 0, false);
         CardGameCanvas.drawText(graphics, this.line2, this.textX, this.textTopY + 8, 0, false);
         CardGameCanvas.drawText(graphics, this.line3, this.textX, this.textTopY + 16, 0, false);
      }

   }

   public static final boolean isFinished() {
      return phase == 120;
   }

   public final void enterStoppage() {
      // The guard makes repeat calls do nothing, so the 5000 ms pause and the sounds start only
      // once.
      if(phase != 100) {
         phase = 100;
         nextPhase = 100;
         this.pauseUntil = this.totalTime + 5000L;
         screen.playSound(1, 160);
         // On homeHuman the looping sound depends on the score: 162 when home leads, otherwise
         // 163.
         if(CardGameCanvas.homeHuman) {
            if(homeTeam.goals > awayTeam.goals) {
               screen.playSoundLoop(1, 162, -1, true);
            } else {
               screen.playSoundLoop(1, 163, -1, true);
            }
         } else {
            screen.playSoundLoop(1, 160, -1, false);
         }
      }

   }
}
