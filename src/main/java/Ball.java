/*
 * Moves the match ball in integer field units and turns its leaving the field into goals,
 * throw-ins, goal kicks and corners. The static landing point switches between two modes. While it
 * is null, update runs physics, checks clampToField each frame and calls handleGoal on a crossing.
 * While it is set, the ball is a dead ball kept inside the outer bounds until setPlay or
 * clearState ends that state. A held ball follows its owner, and a loose ball moves by height, its
 * speed, which decays each frame. Ownership moves through setOwner and setLastOwner, and
 * lastOwner's team (its level field) picks restart ends and takers.
 */
import javax.microedition.lcdui.Graphics;

public class Ball {
   MatchTimer game;
   public Sprite sprite;
   public Opponent owner;
   public Opponent lastOwner;
   Team home;
   Team away;
   public Vec2 pos;
   Vec2 vel;
   /**
    * Point ahead of the ball along its path, five movement steps out while the ball is loose; here
    * it is drawn only in debug mode.
    */
   Vec2 predicted;
   int shotX;
   /**
    * Speed of a loose ball, not altitude: each frame moves it by vel times height * ticks >> 6,
    * and a value of 64 or less stops it.
    */
   public int height;
   int spin;
   /**
    * lift eases toward liftTarget, which setPower keeps in 0..192, and bounces is lift / 64
    * rounded and capped at 3.
    */
   int liftTarget;
   public int lift;
   public int bounces;
   /**
    * Shared by every Ball: null during open play, otherwise the dead-ball spot a restart is taken
    * from.
    */
   public static Vec2 landing = null;
   public boolean inPlay;
   boolean throwIn;
   boolean outOfBounds;
   boolean goalKick;
   boolean cornerKick;
   public boolean ready;
   boolean penalty;
   boolean pending;
   public boolean resetFlag;
   boolean visible;
   boolean airborne;

   public Ball() {
      this.game = null;
      this.owner = null;
      this.lastOwner = null;
      this.home = null;
      this.away = null;
      this.pos = new Vec2(0, 0);
      this.vel = new Vec2(0, 0);
      this.predicted = new Vec2(0, 0);
      this.shotX = 0;
      this.height = 0;
      this.spin = 0;
      this.liftTarget = 0;
      this.lift = 0;
      this.bounces = 0;
      this.inPlay = false;
      this.throwIn = false;
      this.outOfBounds = false;
      this.goalKick = false;
      this.cornerKick = false;
      this.ready = true;
      this.penalty = false;
      this.pending = false;
      this.resetFlag = true;
      this.visible = true;
      this.airborne = false;
      this.sprite = null;
   }

   public final void init(MatchTimer matchGame, Team homeTeam, Team awayTeam) {
      this.game = matchGame;
      this.home = homeTeam;
      this.away = awayTeam;
      this.reset();
   }

   public final void update() {
      if (this.sprite == null) {
         return;
      }

      this.updatePhysics();
      MatchConstants.frameCounter += 100;
      // In gameMode 2 the sprite always shows sequence 0; otherwise its sequence is the current
      // bounces value, 0 to 3.
      if (CardGameCanvas.gameMode == 2) {
         if (this.sprite.getSequence() != 0) {
            this.sprite.setSequence(0);
         }
      } else if (this.sprite.getSequence() != this.bounces) {
         this.sprite.setSequence(this.bounces);
      }

      MatchConstants.frameCounter += 100;
      // Open play: the landing copy is clamped into the field rectangle, and any change means the
      // ball crossed a line; the clamped point then tells handleGoal which line it was. If nothing
      // moved, landing returns to null.
      if (landing == null) {
         MatchConstants.frameCounter += 10;
         landing = this.pos.copy();
         if (landing.clampToField()) {
            if (MatchTimer.phase < 120) {
               MatchTimer.screen.playSound(1, 161);
            }

            this.handleGoal();
         } else {
            landing = null;
         }
      } else {
         ++MatchConstants.frameCounter;
         // After a goal the ball is held inside the goal box, x 4640..5600 and y 768..13952.
         // Hitting a wall reverses and quarters the normal component, halves the other one and
         // drops the lift target; -v >> 2 floors, so vel.x 10 becomes -3.
         if (this.airborne) {
            if (this.pos.x < 4640) {
               this.pos.x = 4640;
               this.vel.x = -this.vel.x >> 2;
               this.vel.y >>= 1;
               this.liftTarget = 0;
            } else if (this.pos.x > 5600) {
               this.pos.x = 5600;
               this.vel.x = -this.vel.x >> 2;
               this.vel.y >>= 1;
               this.liftTarget = 0;
            }

            if (this.pos.y < 768) {
               this.pos.y = 768;
               this.vel.x >>= 1;
               this.vel.y = -this.vel.y >> 2;
               this.liftTarget = 0;
            } else if (this.pos.y > 13952) {
               this.pos.y = 13952;
               this.vel.x >>= 1;
               this.vel.y = -this.vel.y >> 2;
               this.liftTarget = 0;
            }
         }

         MatchConstants.frameCounter += 100;
         // Past the outer bounds (originPoint to pointRight) a component is reversed and halved,
         // and clamp then pulls the position back inside.
         if (this.pos.x < 0 || this.pos.x > MatchConstants.pointRight.x) {
            this.vel.x = -this.vel.x >> 1;
         }

         if (this.pos.y < 0 || this.pos.y > MatchConstants.originPoint.y) {
            this.vel.y = -this.vel.y >> 1;
         }

         this.pos.clamp(MatchConstants.originPoint, MatchConstants.pointRight);
      }
   }

   /**
    * Setting landing switches update to dead-ball handling. A penalty needs lastOwner and is taken
    * 1664 inside the end its team attacks (basePos): y 2624 or 12096.
    */
   public final void kick(boolean penalty) {
      if (this.owner != null) {
         this.owner.releaseSlot();
      }

      // The ball keeps going at half speed, so a height of 384 becomes 192, and the flags below
      // hold it as a dead ball.
      landing = this.pos.copy();
      this.height >>= 1;
      this.inPlay = false;
      this.goalKick = false;
      this.ready = false;
      this.pending = true;
      this.penalty = penalty;
      this.resetFlag = true;
      if (penalty) {
         // lastOwner must be non-null on this path; targetX follows the same end, 0 for the y 2624
         // spot and 14720 for y 12096.
         if (this.lastOwner.level.flipped) {
            landing.set(5120, 2624);
            CardGameCanvas.targetX = 0;
         } else {
            landing.set(5120, 12096);
            CardGameCanvas.targetX = 14720;
         }
      }

   }

   /**
    * Needs both owner and lastOwner. The dead-ball spot becomes the position of lastOwner's team
    * target, and the restart passes to the opposing team's player at its currentIndex, so
    * lastOwner changes sides.
    */
   final void resetToKeeper() {
      this.owner.releaseSlot();
      landing = this.lastOwner.level.target.position.copy();
      this.setLastOwner(this.lastOwner.level.opponent.players[this.lastOwner.level.opponent.currentIndex]);
      this.height >>= 1;
      this.inPlay = false;
      this.pending = true;
      this.resetFlag = true;
   }

   final void handleGoal() {
      // When called from update, landing has been clamped, so a crossing sits exactly on a
      // boundary value. An x of 640 or 9600 is a side line and gives a throw-in, even in a corner;
      // any other x is an end line. goalLine is the end lastOwner's team attacks: 13760, or 960 if
      // that team is flipped.
      int landingY = landing.y;
      int landingX = landing.x;
      this.inPlay = false;
      this.resetFlag = true;
      this.home.hasBall = false;
      this.away.hasBall = false;
      this.setOwner(null);
      this.lastOwner.level.reset();
      CardGameCanvas.hintShown = false;
      if (CardGameCanvas.gameMode == 2) {
         CardGameCanvas.subMode = 55;
         CardGameCanvas.waitTimer = 3000;
      }

      if (landingX != 640 && landingX != 9600) {
         int goalLine = 13760;
         if (this.lastOwner.level.flipped) {
            goalLine = 960;
         }

         // Strictly between the posts at x 4640 and 5600, with bounces below 3, it is a goal. A
         // ball that crossed lastOwner's own end line with a lastOwner whose kind isn't 0 gets
         // message 268; every other goal gets 263.
         if (landingX > 4640 && landingX < 5600 && this.bounces < 3) {
            CardGameCanvas.hintShown = true;
            this.ready = true;
            this.airborne = true;
            if (landingY != goalLine && this.lastOwner.kind != 0) {
               this.game.setMessageId(268);
            } else {
               this.game.setMessageId(263);
            }

            if (MatchTimer.phase != 30) {
               CardGameCanvas.waitTimer = 3000;
               CardGameCanvas.skipping = false;
               CardGameCanvas.subMode = 115;
            }

            // Both teams get the same flag, landingY != 960, and updateScore XORs it with each
            // team's flipped, so when the teams face opposite ends exactly one of them adds the
            // goal.
            this.home.updateScore(landingY != 960);
            this.away.updateScore(landingY != 960);
         } else {
            // In phase 30 a miss sets no restart state.
            if (MatchTimer.phase == 30) {
               return;
            }

            this.outOfBounds = true;
            // A ball off the attacked end line gives a goal kick. Off the other end it gives a
            // corner from predictLanding's nearest corner, started at once by setPlay; for example
            // pos (9000, 1500) gives (9600, 960).
            if (landingY == goalLine) {
               this.goalKick = true;
               this.game.setMessageId(267);
            } else {
               this.cornerKick = true;
               this.game.setMessageId(266);
               landing = this.predictLanding(this.pos);
               this.setPlay();
            }
         }

      } else {
         this.throwIn = true;
         this.home.setAllStates(25);
         this.away.setAllStates(25);
      }
   }

   final void updatePhysics() {
      if (this.owner != null) {
         // A held ball sits two velocity steps ahead of its carrier: a carrier at (5000, 7000)
         // moving (10, -20) puts it at (5020, 6960).
         Opponent carrier = this.owner;
         this.pos.copyFrom(carrier.velocity);
         this.pos.scale(2);
         this.pos.add(carrier.position);
         this.vel.copyFrom(carrier.velocity);
         if (carrier.coasting) {
            this.predicted.copyFrom(carrier.position);
         } else {
            this.predicted.copyFrom(carrier.target);
            this.sprite.advance(this.game.elapsedMs);
         }

         if (carrier.liftTimer <= 0) {
            this.lift = 0;
         }

      } else if (this.height > 64) {
         if (this.lastOwner == null) {
            return;
         }

         // the ball only slows down while play is not halted
         if (!this.inPlay || !this.lastOwner.level.frozen && CardGameCanvas.gameMode != 2) {
            // Decays 1/8 per frame before the first bounce and 1/16 after, at 64 ticks. Height
            // 384 loses 48.
            if (this.bounces > 0) {
               this.height -= this.height / 16 * this.game.ticks >> 6;
            } else {
               this.height -= this.height / 8 * this.game.ticks >> 6;
            }
         }

         // step scales speed by frame time. With height 384 and 64 ticks the step is 384, so vel.x
         // 48 moves the ball 48 * 384 >> 6 = 288 units, and predicted lies five such moves ahead.
         int step = this.height * this.game.ticks >> 6;
         this.pos.x += this.vel.x * step >> 6;
         this.pos.y += this.vel.y * step >> 6;
         this.predicted.x = this.pos.x + (5 * (this.vel.x * step) >> 6);
         this.predicted.y = this.pos.y + (5 * (this.vel.y * step) >> 6);
         // lift climbs by a quarter of liftTarget per frame, 0, 48, 96, 144, 192 for a target of
         // 192. Once height drops under 192, the target shrinks by a quarter each frame and lift
         // follows it exactly.
         if (this.lift < this.liftTarget) {
            this.lift += this.liftTarget / 4;
         }

         if (this.height < 192) {
            this.liftTarget -= this.liftTarget / 4;
            this.lift = this.liftTarget;
         }

         if (this.lift > this.liftTarget) {
            this.lift -= this.lift / 6;
            if (this.lift < this.liftTarget) {
               this.lift = this.liftTarget;
            }
         }

         // bounces is lift rounded to steps of 64: lift 160 gives (160 + 32) >> 6 = 3, and lift 80
         // gives 1.
         if (this.bounces != this.lift + 32 >> 6) {
            this.bounces = Math.min(3, this.lift + 32 >> 6);
         }

         this.sprite.advance(this.game.elapsedMs);
      } else if (this.height > 0) {
         this.height = 0;
         this.liftTarget = 0;
         this.shotX = 0;
         this.lift = this.liftTarget;
         this.predicted.copyFrom(this.pos);
      }

   }

   final void setPower(int power, int loft) {
      // Power 64 gives height 384 and power 32 gives 192; loft is clamped to 0..3 and scaled by
      // 64, which matches the bounces range.
      this.height = 384 * power >> 6;
      this.liftTarget = Math.max(Math.min(3, loft), 0) << 6;
   }

   /**
    * While resetFlag is set, or the ball is out of play, lastOwner never changes: a restart's
    * taker is found from it.
    */
   final void setOwner(Opponent player) {
      // Taking the ball clears shotX. It also clears lift and bounces unless the new owner's
      // liftTimer is still above 0.
      if (player != null) {
         this.shotX = 0;
         if (player.liftTimer <= 0) {
            this.lift = 0;
            this.liftTarget = 0;
            this.bounces = 0;
         }
      }

      if (this.owner != null && !this.resetFlag && this.inPlay) {
         this.lastOwner = this.owner;
      }

      this.owner = player;
      // The first ownership outside a reset also fills an empty lastOwner.
      if (this.lastOwner == null && !this.resetFlag) {
         this.lastOwner = this.owner;
      }

   }

   final void setLastOwner(Opponent player) {
      // A null player pauses the canvas and leaves owner and lastOwner unchanged; otherwise the
      // ball becomes loose with player as lastOwner.
      if (player == null) {
         CardGameCanvas.paused = true;
      } else {
         this.owner = null;
         this.lastOwner = player;
      }
   }

   public final void drawBall(Graphics g, int offsetX, int offsetY) {
      // World units convert to screen pixels by unitScale >> 12, as Vec2.draw does. A throw-in
      // taker standing near the landing spot shows the ball 10 pixels higher.
      int screenX = this.pos.x * MatchConstants.unitScale >> 12;
      int screenY = this.pos.y * MatchConstants.unitScale >> 12;
      if (this.throwIn && this.owner != null && this.owner.isNear(landing)) {
         screenY -= 10;
      }

      this.sprite.draw(g, screenX - offsetX, screenY - offsetY);
      g.setClip(0, 0, 176, 208);
      // The debug overlay draws predicted, a line from the pitch centre to the ball, a bar while
      // resetFlag is set, and the landing spot.
      if (CardGameCanvas.debugEnabled) {
         if (this.goalKick) {
            g.fillRect(20, 20, 10, 10);
         }

         g.setColor(11206655);
         if (this.predicted != null) {
            this.predicted.draw(g, offsetX, offsetY);
         }

         g.setColor(11184810);
         g.drawLine(MatchConstants.pitchLeft + MatchConstants.pitchWidth / 2 - offsetX, MatchConstants.pitchTop + MatchConstants.pitchHeight / 2 - offsetY, screenX - offsetX, screenY - offsetY);
         if (this.resetFlag) {
            g.fillRect(0, 10, 176, 4);
         }

         if (landing == null) {
            return;
         }

         landing.draw(g, offsetX, offsetY);
      }

   }

   final void kickFrom(Opponent player) {
      if (this.owner != null) {
         this.owner.releaseSlot();
      }

      // a ball knocked loose in a dead ball keeps the restart's lastOwner
      if (this.inPlay) {
         this.setLastOwner(player);
      }

      // spin is a compass index turned by a random offset and wrapped by wrapDirection.
      // setDirection then replaces vel with that direction's fixed-length vector, and height
      // halves.
      this.spin = MatchConstants.wrapDirection(this.spin + GameMidlet.randomInt(5) - 2);
      this.vel.setDirection(this.spin);
      this.height >>= 1;
   }

   public final void reset() {
      // Order matters here. setOwner(null) runs while the old flags still decide whether the
      // departing owner becomes lastOwner, and the flags written after clearState override its
      // inPlay true and resetFlag false.
      this.setOwner(null);
      this.resetPosition();
      this.clearState();
      this.ready = true;
      this.inPlay = false;
      this.resetFlag = true;
   }

   final void playSound() {
      // The sound plays once per reset: clearing resetFlag silences later calls until reset, kick,
      // resetToKeeper or handleGoal sets the flag again.
      if (this.resetFlag) {
         MatchTimer.screen.playSound(1, 161);
         this.resetFlag = false;
      }

   }

   public final void serve(boolean homeSide) {
      CardGameCanvas.gameMode = 2;
      // The restart is taken from the side-line x (640 or 9600) at the y of the named side's
      // basePos, with the other team's player 10 as lastOwner. clearState nulls landing, and the
      // copy at the end sets it again so update treats the ball as dead.
      this.clearState();
      this.inPlay = false;
      this.outOfBounds = true;
      this.cornerKick = true;
      if (homeSide) {
         this.setLastOwner(this.away.players[10]);
         this.pos.set(640, this.home.basePos.y);
         CardGameCanvas.subMode = 20;
      } else {
         this.setLastOwner(this.home.players[10]);
         this.pos.set(9600, this.away.basePos.y);
         CardGameCanvas.subMode = 25;
      }

      landing = this.pos.copy();
   }

   public final void setPlay() {
      // landing must be set and lastOwner non-null. The ball is stopped on the spot; targetX is 0
      // for the y 960 end and 14720 for any other y, and every player of both teams gets state 20.
      if (MatchTimer.phase == 30) {
         return;
      }

      if (this.owner != null) {
         this.owner.releaseSlot();
      }

      this.resetFlag = false;
      this.height = 0;
      this.pos.copyFrom(landing);
      CardGameCanvas.gameMode = 2;
      if (this.lastOwner.level.human) {
         CardGameCanvas.subMode = 10;
      } else {
         CardGameCanvas.subMode = 9;
      }

      if (landing.y == 960) {
         CardGameCanvas.targetX = 0;
      } else {
         CardGameCanvas.targetX = 14720;
      }

      this.home.setAllStates(20);
      this.away.setAllStates(20);
   }

   public final void drawIndicator(Graphics g) {
      Vec2 marker = this.pos.copy();

      // toSetPieceView is given a copy, so pos is not changed by it; a false result skips drawing.
      this.visible = CardGameCanvas.toSetPieceView(marker);
      if (!this.visible) {
         return;
      }

      // Lift 192 raises the marker 29 pixels, never above goalLineRow - 10.
      marker.y -= 10 + this.lift / 10;
      marker.y = Math.max(CardGameCanvas.goalLineRow - 10, marker.y);
      int frame = 1;
      // Above maxTilt the marker uses sequence 0, otherwise sequence 1.
      if (marker.y < CardGameCanvas.maxTilt) {
         frame = 0;
      }

      if (this.sprite.getSequence() != frame) {
         this.sprite.setSequence(frame);
      }

      this.sprite.draw(g, marker.x, marker.y + 10);
      g.setClip(0, 0, 176, 208);
   }

   final void clearState() {
      // Returns to open play: every restart flag clears, the ball is pulled inside the field
      // rectangle and landing becomes null, so the next update watches for a new crossing.
      this.inPlay = true;
      this.goalKick = false;
      this.cornerKick = false;
      this.outOfBounds = false;
      this.throwIn = false;
      this.ready = false;
      this.pending = false;
      this.penalty = false;
      this.airborne = false;
      this.resetFlag = false;
      this.pos.clampToField();
      landing = null;
   }

   final void resetPosition() {
      // (5120, 7360) is the middle of the field rectangle, (640 + 9600) / 2 and (960 + 13760) / 2;
      // the camera jumps there too.
      this.pos.set(5120, 7360);
      this.predicted.copyFrom(this.pos);
      this.vel.set(0, 0);
      this.bounces = 0;
      this.lift = 0;
      this.height = 0;
      CardGameCanvas.camera.copyFrom(this.pos);
   }

   final Vec2 predictLanding(Vec2 from) {
      // This is not a trajectory. It returns the field corner of the quarter holding from, and
      // points on the centre lines go to the 640 or 960 side.
      Vec2 corner = new Vec2(640, 960);
      if (from.x > 5120) {
         corner.x += 8960;
      }

      if (from.y > 7360) {
         corner.y += 12800;
      }

      return corner;
   }
}
