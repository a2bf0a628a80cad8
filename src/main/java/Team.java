/*
 * Runs one side of the match: eleven players built in setup, their formation slots read from
 * MatchConstants tables, and the side's possession, attacking direction and tactics. The ball, the
 * match, the clock and the human-controlled activePlayer are static, so both teams share them.
 * Each update sets hasBall and attacking, lets prepareFrame update every player and pick the
 * nearest slots, may hand control to another player, and reruns updateTactics once clock passes
 * nextCheck. Goals arrive through updateScore from Ball, and restarts reach each player's planner
 * state through setAllStates.
 */
import javax.microedition.lcdui.Graphics;

public class Team {
   public boolean human;
   public int level;
   /**
    * One controlled player shared by both teams; it is changed by setup, switchControl,
    * toggleHuman and setControlled.
    */
   public static Opponent activePlayer = null;
   int color;
   public Sprite keeperSprite;
   /**
    * A flipped team's basePos is y 960, and its formation positions are mirrored in y.
    */
   public boolean flipped;
   int state;
   public static byte phase = 0;
   static MatchTimer game = null;
   static Ball ball = null;
   Team opponent;
   public Opponent[] players;
   /**
    * Maps each player index to its stat column and side; it starts as the identity.
    */
   public int[] formation;
   public Vec2 basePos;
   public Vec2 targetPos;
   public Sprite pitchSprite;
   public Sprite setPieceSprite;
   public Opponent target;
   boolean frozen;
   boolean stopped;
   public Vec2 aimPoint;
   int aimDistSq;
   boolean switched;
   boolean active;
   boolean hasBall;
   long cooldown;
   public int goals;
   public int mode;
   /**
    * Match clock compared with nextCheck and cooldown; this class never advances it.
    */
   static long clock = 0L;
   long nextCheck;
   int nearestDistSq;
   public int currentIndex;
   int nearestSlot;
   int secondDistSq;
   int focusIndex;
   int secondSlot;
   public int formationIndex;
   byte fatigue;
   boolean attacking;
   boolean passBlocked;
   /**
    * limitA, limitB, nextA and nextB are per-frame extremes reset in prepareFrame and swapped
    * there for a flipped team; updateTactics compares limitB with the rival's limitA.
    */
   int limitA;
   int limitB;
   int nextA;
   int nextB;
   public int skill;
   int effectiveSkill;
   int adjust;
   byte rest;
   boolean waiting;

   /**
    * lastActive and prevActive are the two highest player indexes above 0 not marked 80, as found
    * by findLastActive.
    */
   static int lastActive = 9;
   static int prevActive = 10;

   public Team() {
      this.human = false;
      this.keeperSprite = null;
      this.flipped = false;
      this.state = 0;
      this.opponent = null;
      this.players = new Opponent[11];
      this.formation = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
      this.basePos = new Vec2(0, 0);
      this.targetPos = new Vec2(0, 0);
      this.pitchSprite = null;
      this.setPieceSprite = null;
      this.target = null;
      this.frozen = false;
      this.stopped = false;
      this.aimPoint = null;
      this.aimDistSq = 0;
      this.switched = false;
      this.active = false;
      this.hasBall = false;
      this.cooldown = 0L;
      this.goals = 0;
      this.mode = 3;
      this.nextCheck = 0L;
      this.fatigue = 0;
      this.attacking = false;
      this.passBlocked = false;
      this.limitA = 0;
      this.limitB = 0;
      this.nextA = 0;
      this.nextB = 0;
      this.skill = 50;
      this.effectiveSkill = this.skill;
      this.adjust = 0;
      this.rest = 0;
      this.waiting = false;
   }

   public final void setup(MatchTimer matchGame, Team rival, boolean kickingOff, boolean flip, boolean isHuman, int teamLevel) {
      // Must run after MatchTimer.gameView is set, since the ball is taken from it. teamLevel
      // counts from 1 and indexes skillTable[level - 1], and attributeTable the same way.
      game = matchGame;
      Team.ball = MatchTimer.gameView;
      this.opponent = rival;
      Team.phase = 0;
      this.switched = kickingOff;
      this.active = kickingOff;
      this.goals = 0;
      this.mode = 3;
      this.level = teamLevel;
      this.human = isHuman;
      this.setFlipped(flip);
      this.reset();
      int kitIndex = flip ? 0 : 1;
      this.skill = MatchConstants.skillTable[this.level - 1];
      this.color = MatchConstants.kitColors[kitIndex][2];
      if (CardGameCanvas.reduceMemory) {
         this.keeperSprite = null;
      }

      if (this.human) {
         this.color = MatchConstants.teamColors[0];
      } else {
         this.color = MatchConstants.teamColors[1];
      }

      // Players are built from slot 10 down, each with new Sprite instances made from the team's
      // pitch and set-piece sprites.
      for(int index = 10; index >= 0; --index) {
         this.players[index] = new Opponent(game, this, this.formation[index], index, new Sprite(this.pitchSprite), new Sprite(this.setPieceSprite));
      }

      if (this.human) {
         activePlayer = this.players[0];
         this.target = null;
      }

      // Stats and seats come first, then formation positions, then findLastActive, which reads the
      // pendingCommand 80 marks that the earlier steps may set.
      this.placePlayers(false);
      this.setFormation(this.formationIndex);
      this.findLastActive();
   }

   public final void placePlayers(boolean fromSeats) {
      // value is declared outside the loop, so for an AI side it stays 0 for every slot.
      byte value = 0;

      for(int index = 10; index >= 0; --index) {
         byte seat = 0;
         if (this.human) {
            if (fromSeats) {
               // The first seat from 13 down whose squadOrder equals the player's side wins.
               for(seat = 13; seat >= 0; --seat) {
                  if (this.players[index].side == CardGameCanvas.squadOrder[seat]) {
                     value = CardGameCanvas.humanCards[CardGameCanvas.squadOrder[seat]];
                     break;
                  }
               }
            } else {
               value = (byte) CardGameCanvas.cardsCarried[index];
            }
         }

         // A negative card value marks the player with pendingCommand 80, which findLastActive
         // skips.
         if (value < 0) {
            this.players[index].pendingCommand = 80;
         }

         // Each formation entry owns a triple in attributeTable: thrust base, skill and stamina. A
         // thrust base of 200 gives maxThrust 70, and stamina fills the limit, the cap and the
         // current value.
         int column = this.formation[index] * 3;
         this.players[index].skill = MatchConstants.attributeTable[this.level - 1][column + 1];
         this.players[index].maxThrust = 50 + MatchConstants.attributeTable[this.level - 1][column] / 10;
         this.players[index].staminaLimit = MatchConstants.attributeTable[this.level - 1][column + 2];
         this.players[index].staminaCap = this.players[index].staminaLimit;
         this.players[index].stamina = this.players[index].staminaLimit;
         // The value is written back to the card tables; on the human side it goes to the matched
         // seat's squadOrder entry.
         if (this.human) {
            CardGameCanvas.humanCards[CardGameCanvas.squadOrder[seat]] = value;
         } else {
            CardGameCanvas.aiCards[index] = value;
         }

         this.players[index].side = this.formation[index];
         this.players[index].slot = index;
      }
   }

   final void findLastActive() {
      // Scans down from 10 for the highest index not marked 80 by pendingCommand or stateCode,
      // then for the next such index below it. Each scan stops at 0 even if 0 is marked; with slot
      // 10 marked, lastActive is 9 and prevActive 8.
      lastActive = 11;
      prevActive = 11;

      do {
         --lastActive;
      } while(lastActive > 0 && (this.players[lastActive].pendingCommand == 80 || this.players[lastActive].stateCode == 80 || lastActive == prevActive));

      prevActive = lastActive;

      do {
         --prevActive;
      } while(prevActive > 0 && (this.players[prevActive].pendingCommand == 80 || this.players[prevActive].stateCode == 80 || lastActive == prevActive));

   }

   public final void setFormation(int row) {
      // row is clamped to 0..last row of playerStats[0].
      if (row >= MatchConstants.playerStats[0].length - 1) {
         row = MatchConstants.playerStats[0].length - 1;
      }

      if (row < 0) {
         row = 0;
      }

      for(int index = 10; index >= 0; --index) {
         Opponent player = this.players[index];
         if (player != null) {
            // For each slot the table holds x, y and a packed word whose bits from 6 up give kind;
            // kind 0 also sets pendingCommand 50.
            int column = index * 3;
            player.previousPosition.set(MatchConstants.playerStats[0][row][column], MatchConstants.playerStats[0][row][column + 1]);
            player.fallbackTarget.set(MatchConstants.playerStats[1][row][column], MatchConstants.playerStats[1][row][column + 1]);
            if ((byte)(MatchConstants.playerStats[0][row][column + 2] >> 6) == 0) {
               player.pendingCommand = 50;
            }

            player.kind = (byte)(MatchConstants.playerStats[0][row][column + 2] >> 6);
            player.sightRange = MatchConstants.sightRanges[player.kind] << 6;
            // A flipped team mirrors table y as 12800 - y. Both sides are then offset by (640,
            // 960) into field units, so table y 0 lands at 960 unflipped and at 13760 flipped.
            if (this.flipped) {
               player.previousPosition.y = -player.previousPosition.y;
               player.previousPosition.addY(12800);
               player.fallbackTarget.y = -player.fallbackTarget.y;
               player.fallbackTarget.addY(12800);
            }

            player.previousPosition.addX(640);
            player.previousPosition.addY(960);
            player.fallbackTarget.addX(640);
            player.fallbackTarget.addY(960);
            // Each player is first sent to its home position, while fallbackTarget keeps the
            // second table's point.
            player.setTarget(player.previousPosition);
         }
      }

      this.formationIndex = row;
   }

   public final void update() {
      // A team without keeperSprite is skipped entirely.
      if (this.keeperSprite == null) {
         return;
      }

      MatchConstants.frameCounter += 10;
      this.hasBall = Team.ball.owner != null && Team.ball.owner.level == this;
      // attacking is flipped XOR the ball being in the y < 7360 half; the comparison binds before
      // ^.
      this.attacking = this.flipped ^ Team.ball.pos.y < 7360;
      MatchConstants.frameCounter += 10;
      this.prepareFrame();
      MatchConstants.frameCounter += 10;
      this.switchControl();
      // Tactics rerun at most once per 1000 clock units.
      if (this.nextCheck < clock) {
         this.updateTactics();
         this.nextCheck = clock + 1000L;
      }

      MatchConstants.frameCounter += 10;
   }

   final void prepareFrame() {
      // Per-frame aggregates start from sentinels (-1, 0, 14720) before the eleven player updates;
      // currentIndex and focusIndex are then copied from nearestSlot and secondSlot.
      this.nearestDistSq = -1;
      this.secondDistSq = -1;
      this.aimDistSq = -1;
      this.fatigue = 0;
      this.limitA = 0;
      this.limitB = 14720;
      this.nextA = -1;
      this.nextB = -1;
      if (this.hasBall) {
         // A stale hasBall with no owner clears itself and returns, which skips every player's
         // update for this frame.
         if (Team.ball.owner == null) {
            this.hasBall = false;
            return;
         }

         if (this.target == null) {
            this.target = this.players[this.focusIndex];
         }

         // Reads as (AI team and no corner) or ready or (human team and ball in play).
         if (!this.human && !Team.ball.cornerKick || Team.ball.ready || this.human && Team.ball.inPlay) {
            // aimPoint takes the owner's predicted position, and then every player's updateNearest
            // runs.
            this.aimPoint = Team.ball.owner.predictPosition();

            for (int index = 10; index >= 0; --index) {
               this.players[index].updateNearest();
            }
         }
      }

      for(int index = 10; index >= 0; --index) {
         this.players[index].update();
      }

      this.currentIndex = this.nearestSlot;
      this.focusIndex = this.secondSlot;
      // a flipped team plays the other way, so its extremes trade places
      if (this.flipped) {
         int swap = this.nextA;
         this.nextA = this.nextB;
         this.nextB = swap;
         swap = this.limitA;
         this.limitA = this.limitB;
         this.limitB = swap;
      }

   }

   final void updateTactics() {
      // Runs only in gameMode 0. Goal difference counts 10 per goal, capped at 2 goals either way.
      // After 1.5 periods with an unequal score, a trailing side gains 10 and a leading side loses
      // 10.
      if (CardGameCanvas.gameMode != 0) {
         return;
      }
      int bias = 0;
      int goalDiff = this.goals - this.opponent.goals;
      if (goalDiff < 0) {
         bias += Math.max(-2, goalDiff) * 10;
      } else if (goalDiff > 0) {
         bias += Math.min(2, goalDiff) * 10;
      }

      if (clock > MatchConstants.periodLength + MatchConstants.periodLength / 2 && goalDiff != 0) {
         if (goalDiff < 0) {
            bias += 10;
         } else {
            bias -= 10;
         }
      }

      // Worked example: skill 70, down 1-3 late on. The bias is -20 + 10 = -10, the tactic is -10
      // + 2 = -8, and effectiveSkill is 70 - 4 = 66, kept within 1..100.
      int tactic = bias + (this.skill - 50) / 10;
      this.effectiveSkill = (byte)(this.skill + tactic / 2);
      if (this.effectiveSkill > 100) {
         this.effectiveSkill = 100;
      } else if (this.effectiveSkill < 1) {
         this.effectiveSkill = 1;
      }

      // balance compares this side's fatigue count with 11 minus the rival's. An attacking side
      // with balance under -1 loses 10; a defending side with balance under 1 gains 10.
      int balance = this.fatigue - (11 - this.opponent.fatigue);
      if (this.attacking) {
         if (balance < -1) {
            tactic -= 10;
         }
      } else if (balance < 1) {
         tactic += 10;
      }

      this.adjust = (byte) tactic;
      this.passBlocked = false;
      // A pass is marked blocked only while the rival, not frozen, holds the ball and the holder
      // is not its nextA player. The gap between this side's limitB and the rival's limitA must
      // lie between 0 and 640 for a flipped side, or between -640 and 0 otherwise. A roll of
      // randomInt(101) below effectiveSkill / 2 (33 at skill 66) clears the block.
      if (Team.ball.owner != null && this.opponent != null) {
         if (!this.hasBall && !this.opponent.frozen && this.opponent.nextA >= 0 && Team.ball.owner != this.opponent.players[this.opponent.nextA]) {
            int gap = this.limitB - this.opponent.limitA;
            if (this.flipped) {
               this.passBlocked = gap > 0 && gap < 640;
            } else {
               this.passBlocked = gap < 0 && gap > -640;
            }

            if (this.passBlocked && GameMidlet.randomInt(101) < this.effectiveSkill >> 1) {
               this.passBlocked = false;
            }
         }

      }
   }

   final void refreshFormation() {
      int lastRow = MatchConstants.playerStats[0].length - 1;
      // Maps effectiveSkill to a formation row. With a last row of 4 the divisor is 25, so 66
      // gives row 2 and 100 gives row 4; setFormation clamps anything past the end.
      this.setFormation(this.effectiveSkill / (100 / lastRow));
   }

   final Opponent nearestPlayer(Vec2 point) {
      // Compares squared distances; the strict < keeps the higher index on a tie.
      int nearest = 10;
      int best = this.players[nearest].position.distanceSq(point);

      for(int index = 9; index >= 0; --index) {
         int distance;
         if ((distance = this.players[index].position.distanceSq(point)) < best) {
            best = distance;
            nearest = index;
         }
      }

      return this.players[nearest];
   }

   final void switchControl() {
      // Human side only, outside gameMode 2 and while not stopped. A switch is wanted when a
      // team-mate other than activePlayer holds the ball, or when the cooldown is over and
      // activePlayer is neither in the nearest slot nor isActive. No switch is made while the
      // nearest player's kind is 0.
      if (this.human && !this.stopped && CardGameCanvas.gameMode != 2) {
         boolean doSwitch = false;
         if (this.hasBall && Team.ball.owner != null && Team.ball.owner != activePlayer && Team.ball.owner.level == this) {
            doSwitch = true;
         }

         if (!doSwitch) {
            doSwitch = activePlayer != null && this.cooldown < clock && activePlayer.side != this.currentIndex && !activePlayer.isActive;
         }

         if (this.players[this.currentIndex].kind == 0) {
            doSwitch = false;
         }

         if (doSwitch) {
            // The new controlled player is always players[currentIndex], even when the trigger was
            // a team-mate holding the ball; the 1500-unit cooldown starts even when activePlayer
            // is null.
            this.cooldown = clock + 1500L;
            if (activePlayer == null) {
               return;
            }

            activePlayer.showMarker = false;
            activePlayer = this.players[this.currentIndex];
            activePlayer.showMarker = true;
            Opponent.stuckCount = 1;
            activePlayer.stopCoasting();
         }

      }
   }

   final void updateScore(boolean scoredHigh) {
      // scoredHigh XOR flipped decides the outcome. The side that counts the goal goes inactive
      // and adds one, and in phase 30 it also adds to the shootout tally; the other side becomes
      // active. Formations refresh except in gameMode 2.
      if (scoredHigh ^ this.flipped) {
         this.active = false;
         ++this.goals;
         if (MatchTimer.phase == 30) {
            CardGameCanvas.countShootoutGoal(this.level);
         }
      } else {
         this.active = true;
      }

      if (CardGameCanvas.gameMode != 2) {
         this.refreshFormation();
      }
   }

   public final void toggleMode() {
      // Swaps this side's end: an owner from this team loses its slot first, switched and active
      // toggle together, and the formation is rebuilt for the new end.
      if (this.hasBall) {
         Team.ball.owner.releaseSlot();
      }

      this.switched = !this.switched;
      this.active = this.switched;
      this.setFlipped(!this.flipped);
      this.refreshFormation();
   }

   final void setFlipped(boolean flip) {
      this.flipped = flip;
      this.state = 2;
      if (this.flipped) {
         this.state = 6;
      }

      // Unflipped, basePos is (5120, 13760) and targetPos (5120, 960); flipping swaps them, and
      // state is 2 or 6 to match.
      this.basePos.set(5120, 960);
      this.targetPos.copyFrom(this.basePos);
      if (!this.flipped) {
         this.basePos.addY(12800);
      } else {
         this.targetPos.addY(12800);
      }

   }

   final void lockControl() {
      // frozen stops Ball.updatePhysics from slowing an in-play ball while this team is
      // lastOwner's. The cooldown holds off cooldown-based control switches for 1500 units, and
      // target becomes the current ball owner.
      this.frozen = true;
      this.cooldown = clock + 1500L;
      this.target = Team.ball.owner;
   }

   final void lock() {
      // Also sets stopped, which turns switchControl off entirely; reset clears both flags.
      this.frozen = true;
      this.stopped = true;
   }

   final void reset() {
      this.frozen = false;
      this.stopped = false;
      this.cooldown = 0L;
   }

   public final void cycleSelection(int step) {
      if (Team.ball.owner != null && Team.ball.owner.level == this) {
         if (this.target == null) {
            this.target = this.players[this.currentIndex];
         }

         // Steps from the current target's side through slots 0..10 with wraparound. It skips the
         // ball owner's side and players farther than distSq 224000, or off screen in gameMode 2.
         // It makes at most 15 tries, and if none fits, the last slot tried becomes the target.
         int slot = this.target.side;
         int attempts = 15;
         boolean skip;

         do {
            --attempts;
            slot += step;
            if (slot >= 11) {
               slot = 0;
            } else if (slot < 0) {
               slot = 10;
            }

            skip = this.players[slot].distSq > 224000;
            if (CardGameCanvas.gameMode == 2) {
               skip = !this.players[slot].onScreen;
            }
         } while((slot == Team.ball.owner.side || skip) && attempts > 0);

         this.target = this.players[slot];
      }

   }

   public final void setAllStates(int command) {
      // Each player's command is applied by pointing the shared planner at that player, calling
      // enterState and restoring the planner's previous player. Player 0 then gets a second
      // command, 60 for a penalty, 65 for a corner and 50 otherwise, and enters state again.
      this.rest = 0;

      Opponent saved;
      for(int index = 10; index >= 0; --index) {
         this.players[index].pendingCommand = command;
         saved = CardGameCanvas.planner.player;
         CardGameCanvas.planner.player = this.players[index];
         CardGameCanvas.planner.enterState();
         CardGameCanvas.planner.player = saved;
      }

      if (Team.ball.penalty) {
         this.players[0].pendingCommand = 60;
      } else if (Team.ball.cornerKick) {
         this.players[0].pendingCommand = 65;
      } else {
         this.players[0].pendingCommand = 50;
      }

      saved = CardGameCanvas.planner.player;
      CardGameCanvas.planner.player = this.players[0];
      CardGameCanvas.planner.enterState();
      CardGameCanvas.planner.player = saved;
   }

   public final void resetTargets() {
      // Snaps every player onto its target at once.
      for(int index = 10; index >= 0; --index) {
         this.players[index].position.copyFrom(this.players[index].target);
      }

   }

   public final void draw(Graphics g) {
      for(int index = 10; index >= 0; --index) {
         g.setColor(this.color);
         this.players[index].draw(g);
      }

   }

   public final void drawPlayers(Graphics g, int offsetX, int offsetY) {
      for(int index = 10; index >= 0; --index) {
         this.players[index].drawAt(g, offsetX, offsetY);
      }

      int cursorX;
      int cursorY;
      // The cursor marks the pass target only for a human side holding the ball; positions convert
      // to pixels by unitScale >> 12, as in Ball.
      if (this.human && this.hasBall && this.target != null) {
         cursorX = (this.target.position.x * MatchConstants.unitScale >> 12) - offsetX;
         cursorY = (this.target.position.y * MatchConstants.unitScale >> 12) - offsetY;
         CardGameCanvas.drawCursor(g, cursorX, cursorY, 1, true);
      }

      if (CardGameCanvas.debugEnabled && this.aimPoint != null) {
         g.setColor(16777215);
         this.aimPoint.draw(g, offsetX, offsetY);
      }

   }

   public final void toggleHuman() {
      // Turning human control off needs a non-null activePlayer; turning it on takes the player in
      // the nearest slot.
      this.human = !this.human;
      if (this.human) {
         activePlayer = this.players[this.currentIndex];
         activePlayer.showMarker = true;
      } else {
         activePlayer.showMarker = false;
         activePlayer = null;
      }

   }

   public final void setControlled(Opponent player) {
      // Does nothing until some player is controlled; otherwise it moves the marker as
      // switchControl does, but without starting the cooldown.
      if (activePlayer == null) {
         return;
      }

      activePlayer.showMarker = false;
      activePlayer = player;
      activePlayer.showMarker = true;
      Opponent.stuckCount = 1;
      activePlayer.stopCoasting();
   }
}
