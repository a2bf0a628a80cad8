import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The match screen: builds the match, runs its loop, turns the keys into the home team's control
 * calls, hands the restarts on and paints the pitch, the set-piece view and the result.
 */
public class CardGameCanvas extends Canvas implements Runnable {
   // 0 open play, 2 set-piece view
   public static int gameMode;
   public static int subMode;
   public static int waitTimer;
   public static int targetX;
   static int goalLineRow = 40;
   static int maxTilt = 50;
   public static int scrollX;
   public static int scrollY;
   static int scrollStep = 32;
   public static int penaltyCharge;
   public static int speedMultiplier;
   static boolean hintShown;
   static boolean skipping;
   static boolean paused;
   public static boolean debugEnabled;
   public static boolean headerJump;
   // the home team is human
   public static boolean homeHuman;
   static boolean reduceMemory = false;
   public static Vec2 camera;
   // card tallies
   static byte[] squadOrder;
   static byte[] humanCards;
   static byte[] aiCards;
   static int[] cardsCarried;
   static Image imgPanel;
   static Image imgCard;
   static Image imgHud;
   public static PlayerStateMachine planner;
   // scored shoot-out penalties, home and away
   static int[] tally;
   public int charge = 0;

   GameMidlet midlet;
   public MatchTimer game;
   public Ball ball;
   public Team home;
   public Team away;
   // shoot-out kicks taken, home and away, and the side whose kick is on
   int[] kicks = new int[2];
   int kicker = 0;
   Player[] sounds = new Player[4];
   public volatile boolean running = true;
   // keys as the handlers record them: held arrows and fire, and presses not yet applied
   static final int KEY_UP = 1;
   static final int KEY_DOWN = 2;
   static final int KEY_LEFT = 4;
   static final int KEY_RIGHT = 8;
   static final int KEY_FIRE = 16;
   int held = 0;
   boolean fireReleased = false;
   boolean boostPressed = false;
   boolean cyclePressed = false;
   boolean humanPressed = false;

   /**
    * Builds the match in the order its parts need: the stats are scaled before any setup, the
    * planner exists before the players enter their states, and the sprites before the teams make
    * their players.
    */
   public CardGameCanvas(GameMidlet midlet, int homeLevel, int awayLevel, boolean knockout, boolean openingCorner) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
      gameMode = 0;
      subMode = 0;
      waitTimer = 0;
      targetX = 0;
      scrollX = 0;
      scrollY = 0;
      penaltyCharge = 0;
      speedMultiplier = 1;
      hintShown = false;
      skipping = false;
      paused = false;
      headerJump = false;
      homeHuman = true;
      camera = new Vec2(5120, 7360);
      squadOrder = new byte[14];
      for(byte seat = 0; seat < 14; ++seat) {
         squadOrder[seat] = seat;
      }

      humanCards = new byte[14];
      aiCards = new byte[14];
      cardsCarried = new int[14];
      tally = new int[2];
      imgPanel = image("/panel.png");
      imgCard = image("/card.png");
      imgHud = image("/hud.png");
      MatchConstants.scaleStats();
      this.game = new MatchTimer();
      this.ball = new Ball();
      this.home = new Team();
      this.away = new Team();
      this.game.reset(this, midlet, this.ball, this.home, this.away, knockout);
      planner = new PlayerStateMachine(this.ball);
      Sprite keeper = new Sprite(image("/keeper.png"), 16, 16, 100);
      this.home.pitchSprite = new Sprite(image("/home.png"), 16, 16, 100);
      this.home.setPieceSprite = new Sprite(image("/home_set.png"), 16, 16, 100);
      this.home.keeperSprite = new Sprite(keeper);
      this.away.pitchSprite = new Sprite(image("/away.png"), 16, 16, 100);
      this.away.setPieceSprite = new Sprite(image("/away_set.png"), 16, 16, 100);
      this.away.keeperSprite = new Sprite(keeper);
      this.home.setup(this.game, this.away, true, false, true, homeLevel);
      this.away.setup(this.game, this.home, false, true, false, awayLevel);
      this.ball.init(this.game, this.home, this.away);
      this.ball.sprite = new Sprite(new Sprite(image("/ball.png"), 8, 8, 100));
      if(openingCorner) {
         this.game.tick(0L);
         this.ball.serve(true);
         // as Ball.setPlay sets it for that end
         targetX = Ball.landing.y == 960 ? 0 : 14720;
      }
   }

   static Image image(String name) {
      try {
         return Image.createImage(name);
      } catch (IOException e) {
         throw new RuntimeException(name);
      }
   }

   public void run() {
      long last = System.currentTimeMillis();
      while(this.running) {
         long now = System.currentTimeMillis();
         synchronized(this) {
            this.step(now - last);
         }

         last = now;
         this.repaint();
         this.serviceRepaints();
         try {
            Thread.sleep(Math.max(5L, 40L - (System.currentTimeMillis() - now)));
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * One frame: the held keys, then speedMultiplier steps of the match, and the camera on the
    * ball. Nothing plays once the match is over.
    */
   public final void step(long ms) {
      if(MatchTimer.isFinished()) {
         return;
      }

      this.applyKeys();
      for(int i = 0; i < speedMultiplier && !MatchTimer.isFinished(); ++i) {
         this.game.tick(ms);
         this.home.update();
         this.away.update();
         this.ball.update();
         this.restart(ms);
      }

      camera.copyFrom(this.ball.pos);
   }

   // Hands on the restarts that the match code leaves in subMode.
   final void restart(long ms) {
      waitTimer = (int)(waitTimer - ms);
      // a ball played out of the set-piece view (Ball.drawIndicator), or a period ending during the
      // set piece, ends it
      if(gameMode == 2 && (this.ball.inPlay && !this.ball.visible || this.ball.ready) && subMode != 55 && subMode != 115) {
         subMode = 55;
         waitTimer = 0;
      }

      switch(subMode) {
      case 25:
         subMode = 50;
         break;
      case 55:
         if(waitTimer <= 0) {
            if(MatchTimer.phase == 30) {
               this.nextKick();
            } else {
               openPlay();
            }
         }
         break;
      case 110:
         if(waitTimer <= 0) {
            this.game.setUpPenalty();
         }
         break;
      case 115:
         if(waitTimer <= 0) {
            this.ball.reset();
            openPlay();
         }
      }
   }

   static void openPlay() {
      gameMode = 0;
      subMode = 0;
      resetStatics();
   }

   public static void resetStatics() {
      scrollX = 0;
      scrollY = 0;
      penaltyCharge = 0;
      headerJump = false;
      MatchTimer.screen.charge = 0;
   }

   // The keys act on the home team's marked player (never the keeper, whom Team.setup makes
   // activePlayer until the first switch), and only while the home team is human.
   final void applyKeys() {
      if(this.humanPressed) {
         this.humanPressed = false;
         this.home.toggleHuman();
         homeHuman = this.home.human;
      }

      Opponent player = Team.activePlayer;
      if(!this.home.human || player == null || !player.showMarker) {
         this.fireReleased = this.boostPressed = this.cyclePressed = false;
         this.charge = 0;
         return;
      }

      if(this.cyclePressed) {
         this.cyclePressed = false;
         this.home.cycleSelection(1);
      }

      if(this.boostPressed) {
         this.boostPressed = false;
         player.toggleBoost();
      }

      int dx = ((this.held & KEY_RIGHT) != 0 ? 128 : 0) - ((this.held & KEY_LEFT) != 0 ? 128 : 0);
      int dy = ((this.held & KEY_DOWN) != 0 ? 128 : 0) - ((this.held & KEY_UP) != 0 ? 128 : 0);
      if(gameMode == 2 && (subMode == 20 || subMode == 35 || subMode == 50)) {
         // aiming before the kick: 16 a step across, up raises
         scrollX = Math.max(-480, Math.min(480, scrollX + (dx >> 3)));
         scrollY = Math.max(0, Math.min(64, scrollY - (dy >> 3)));
      } else if(dx != 0 || dy != 0) {
         if(player.coasting) {
            player.toggleCoasting();
         }

         player.setHeading(MatchConstants.zoneIndex(dx, dy));
      } else if(!player.coasting) {
         player.toggleCoasting();
      }

      if((this.held & KEY_FIRE) != 0 && this.charge < 16) {
         ++this.charge;
      }

      if(this.fireReleased) {
         this.fireReleased = false;
         this.fire(player);
         this.charge = 0;
      }
   }

   final void fire(Opponent player) {
      if(gameMode == 0) {
         if(player.isActive && player.inRange) {
            player.kickTo(null, this.charge);
         } else if(player.isActive) {
            player.performAction();
         } else if(this.ball.inPlay) {
            // tackle acts on planner.player, so the player is swapped in as Team.setAllStates does
            Opponent saved = planner.player;
            planner.player = player;
            player.tackle(this.charge);
            planner.player = saved;
         }
      } else if(subMode == 20 && this.ball.penalty) {
         // the penalty run-up
         subMode = 35;
         penaltyCharge = this.charge >> 1;
      } else if(subMode == 20 || subMode == 9) {
         // the corner goes to the marked team-mate
         if(this.home.target != null) {
            this.home.aimPoint = this.home.target.position.copy();
         }

         subMode = 2;
      } else if(this.ball.inPlay) {
         // the jump for the header
         headerJump = true;
      }
   }

   protected void keyPressed(int keyCode) {
      if(MatchTimer.isFinished()) {
         this.running = false;
         this.stopAllSounds();
         this.midlet.notifyDestroyed();
      } else if(keyCode == KEY_NUM0) {
         this.boostPressed = true;
      } else if(keyCode == KEY_STAR) {
         this.cyclePressed = true;
      } else if(keyCode == KEY_POUND) {
         this.humanPressed = true;
      } else {
         this.held |= this.keyBit(keyCode);
      }
   }

   protected void keyReleased(int keyCode) {
      int bit = this.keyBit(keyCode);
      if((this.held & bit & KEY_FIRE) != 0) {
         this.fireReleased = true;
      }

      this.held &= ~bit;
   }

   final int keyBit(int keyCode) {
      if(keyCode == KEY_NUM5) {
         return KEY_FIRE;
      }

      switch(this.getGameAction(keyCode)) {
      case UP:
         return KEY_UP;
      case DOWN:
         return KEY_DOWN;
      case LEFT:
         return KEY_LEFT;
      case RIGHT:
         return KEY_RIGHT;
      case FIRE:
         return KEY_FIRE;
      default:
         return 0;
      }
   }

   // The aim across the goal mouth sweeps while the human's carrier is in range.
   public static void updateScroll() {
      scrollX += scrollStep;
      if(scrollX >= 480) {
         scrollX = 480;
         scrollStep = -32;
      } else if(scrollX <= -480) {
         scrollX = -480;
         scrollStep = 32;
      }
   }

   // A scored shoot-out penalty for the team of that level.
   public static void countShootoutGoal(int level) {
      ++tally[level == MatchTimer.homeTeam.level ? 0 : 1];
   }

   // The shoot-out: the home side kicks first.
   public final void startShootout() {
      this.kicks[0] = 0;
      this.kicks[1] = 0;
      this.kicker = 0;
      this.game.awardPenalty(true);
   }

   /**
    * Counts the kick just taken. Five each, then one each: the shoot-out is over once a side can
    * no longer be caught with the kicks it has left, or is ahead after equal kicks.
    */
   final void nextKick() {
      ++this.kicks[this.kicker];
      int rounds = Math.max(5, this.kicks[0]);
      if(tally[0] + rounds - this.kicks[0] < tally[1] || tally[1] + rounds - this.kicks[1] < tally[0]) {
         this.endMatch();
      } else {
         this.kicker = 1 - this.kicker;
         this.game.awardPenalty(this.kicker == 0);
      }
   }

   // The match is over: the loop stops playing and the result shows until a key quits.
   public final void endMatch() {
      MatchTimer.phase = 120;
   }

   public final void playSound(int channel, int id) {
      this.playSoundLoop(channel, id, 1, false);
   }

   // Plays /<id>.wav on the channel, in place of what plays there; loops times (-1 for ever) with loop.
   public final void playSoundLoop(int channel, int id, int loops, boolean loop) {
      this.stopSound(channel);
      try {
         Player sound = Manager.createPlayer(this.getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
         sound.realize();
         if(loop) {
            sound.setLoopCount(loops);
         }

         sound.start();
         this.sounds[channel] = sound;
      } catch (IOException e) {
      } catch (MediaException e) {
      } catch (IllegalArgumentException e) {
         // no sound device: the match goes on silent
      }
   }

   final void stopSound(int channel) {
      if(this.sounds[channel] != null) {
         this.sounds[channel].close();
         this.sounds[channel] = null;
      }
   }

   public final void stopAllSounds() {
      for(int channel = 0; channel < this.sounds.length; ++channel) {
         this.stopSound(channel);
      }
   }

   protected void paint(Graphics g) {
      synchronized(this) {
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         if(MatchTimer.isFinished()) {
            this.paintResult(g);
            return;
         }

         g.setClip(0, 0, 176, 208);
         if(gameMode == 2) {
            this.paintSetPiece(g);
         } else {
            this.paintPitch(g);
         }

         this.paintHud(g);
         this.game.paint(g);
      }
   }

   final void paintPitch(Graphics g) {
      int offsetX = (camera.x * MatchConstants.unitScale >> 12) - 88;
      int offsetY = (camera.y * MatchConstants.unitScale >> 12) - 104;
      g.setColor(0x2E8B2E);
      g.fillRect(0, 0, 176, 208);
      int left = MatchConstants.pitchLeft - offsetX;
      int top = MatchConstants.pitchTop - offsetY;
      int width = MatchConstants.pitchWidth;
      int height = MatchConstants.pitchHeight;
      g.setColor(0xFFFFFF);
      g.drawRect(left, top, width, height);
      g.drawLine(left, top + height / 2, left + width, top + height / 2);
      g.drawArc(left + width / 2 - 40, top + height / 2 - 40, 80, 80, 0, 360);
      g.drawRect(left + width / 4, top, width / 2, height / 8);
      g.drawRect(left + width / 4, top + height - height / 8, width / 2, height / 8);
      // the goal mouth, x 4640..5600
      int goalX = (4640 * MatchConstants.unitScale >> 12) - offsetX;
      int goalWidth = 960 * MatchConstants.unitScale >> 12;
      g.fillRect(goalX, top - 6, goalWidth, 6);
      g.fillRect(goalX, top + height, goalWidth, 6);
      this.home.drawPlayers(g, offsetX, offsetY);
      this.away.drawPlayers(g, offsetX, offsetY);
      // the human's marked carrier draws the ball with himself
      Opponent carrier = this.ball.owner;
      if(carrier == null || !carrier.level.human || !carrier.showMarker || !carrier.onScreen) {
         this.ball.drawBall(g, offsetX, offsetY);
      }
   }

   final void paintSetPiece(Graphics g) {
      g.setColor(0x2E8B2E);
      g.fillRect(0, 0, 176, 208);
      int goalLine = targetX == 0 ? 960 : 13760;
      Vec2 from = new Vec2(640, goalLine);
      Vec2 to = new Vec2(9600, goalLine);
      toSetPieceView(from);
      toSetPieceView(to);
      g.setColor(0xFFFFFF);
      g.drawLine(from.x, goalLineRow, to.x, goalLineRow);
      from.set(4640, goalLine);
      to.set(5600, goalLine);
      toSetPieceView(from);
      toSetPieceView(to);
      g.drawRect(from.x, goalLineRow - 12, to.x - from.x, 12);
      this.home.draw(g);
      this.away.draw(g);
      this.ball.drawIndicator(g);
      if(subMode == 20 || subMode == 35 || subMode == 50) {
         Vec2 aim = new Vec2(5120 + scrollX, goalLine);
         toSetPieceView(aim);
         g.setColor(0xFFFF00);
         g.fillRect(aim.x - 2, goalLineRow - 4 - scrollY / 6, 4, 4);
      }
   }

   final void paintHud(Graphics g) {
      drawText(g, this.score(), 2, 1, 0, true);
      drawText(g, this.game.playMinutes + "'", 150, 1, 0, true);
      if(gameMode == 0 && Team.activePlayer != null && Team.activePlayer.inRange) {
         g.setColor(0xFFFFFF);
         g.drawRect(58, 14, 60, 4);
         g.setColor(0xFF0000);
         g.fillRect(87 + scrollX / 16, 12, 3, 8);
      }

      if(MatchTimer.phase == 30) {
         drawText(g, this.midlet.getText(272) + " " + tally[0] + "-" + tally[1], 88, 12, 1, true);
      }
   }

   // The score without the shoot-out's goals, which Team.updateScore counts too.
   final String score() {
      return MatchConstants.countryCodes[this.home.level] + " " + (this.home.goals - tally[0]) + "-" + (this.away.goals - tally[1]) + " " + MatchConstants.countryCodes[this.away.level];
   }

   final void paintResult(Graphics g) {
      drawText(g, this.midlet.getText(271), 88, 70, 1, true);
      drawText(g, this.score(), 88, 95, 1, true);
      if(this.kicks[0] > 0) {
         drawText(g, this.midlet.getText(272) + " " + tally[0] + "-" + tally[1], 88, 115, 1, true);
      }
   }

   /**
    * Turns a world point into set-piece-view screen coordinates in place and says whether it is in
    * the view: the half at the targetX end, its goal line at goalLineRow, the whole width on screen.
    */
   public static boolean toSetPieceView(Vec2 point) {
      int depth = targetX == 0 ? point.y - 960 : 13760 - point.y;
      point.set((point.x >> 6) + 8, (depth >> 6) + goalLineRow);
      return depth > -1024 && depth < 6400;
   }

   // align 0: left at x, 1: centred on x
   public static void drawText(Graphics g, String text, int x, int y, int align, boolean shadow) {
      int anchor = align == 1 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP;
      if(shadow) {
         g.setColor(0);
         g.drawString(text, x + 1, y + 1, anchor);
      }

      g.setColor(0xFFFFFF);
      g.drawString(text, x, y, anchor);
   }

   // kind 1 marks the pass target, kind 2 points at an off-screen marked player
   public static void drawCursor(Graphics g, int x, int y, int kind, boolean clamp) {
      if(clamp) {
         x = Math.max(4, Math.min(172, x));
         y = Math.max(4, Math.min(204, y));
      }

      if(kind == 1) {
         g.setColor(0xFFFF00);
         g.drawArc(x - 7, y - 7, 14, 14, 0, 360);
      } else {
         g.setColor(0x00FF00);
         g.fillArc(x - 4, y - 4, 8, 8, 0, 360);
      }
   }

   // A small triangle in the current colour: dir 0 points down, any other up.
   public static void drawDirectionArrow(Graphics g, int x, int y, int dir) {
      int tip = dir == 0 ? 5 : -5;
      g.fillTriangle(x - 4, y, x + 4, y, x, y + tip);
   }

   // Cell frame of a strip of w x h cells, top-left at x, y.
   public static void drawSprite(Graphics g, Image strip, int x, int y, int w, int h, int frame, int transform) {
      g.drawRegion(strip, frame * w, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
