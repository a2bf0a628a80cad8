import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game once in MicroEmulator's headless device, from src/test/resources/Settings.jad,
 * stops the started canvas's thread, and drives new matches through the canvas's own loop step.
 */
class Harness {
   static CardGameCanvas started;
   static boolean startedKnockout;
   static int startedMode;
   static Graphics screen;

   interface Condition {
      boolean holds();
   }

   static synchronized void start() throws Exception {
      if(started != null) {
         return;
      }

      org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "src/test/resources/Settings.jad", "GameMidlet"});
      while(MatchTimer.screen == null) {
         Thread.sleep(20);
      }

      Thread.sleep(300);
      started = MatchTimer.screen;
      synchronized(started) {
         started.running = false;
         startedKnockout = MatchTimer.isLive;
         startedMode = CardGameCanvas.gameMode;
      }

      Thread.sleep(100);
      screen = Image.createImage(176, 220).getGraphics();
   }

   // A new match of POR (human) against GRE.
   static CardGameCanvas match(long seed, boolean knockout, boolean corner) throws Exception {
      start();
      GameMidlet.random.setSeed(seed);
      return new CardGameCanvas(started.midlet, 1, 2, knockout, corner);
   }

   // One frame of 40 ms, painted as the loop paints it.
   static void frame(CardGameCanvas c) {
      c.step(40L);
      c.paint(screen);
   }

   static void frames(CardGameCanvas c, int n) {
      for(int i = 0; i < n; ++i) {
         frame(c);
      }
   }

   // Frames until the condition holds, at most n; says whether it held.
   static boolean until(CardGameCanvas c, int n, Condition condition) {
      for(int i = 0; i < n; ++i) {
         if(condition.holds()) {
            return true;
         }

         frame(c);
      }

      return condition.holds();
   }

   static void press(CardGameCanvas c, int key, int heldFrames) {
      c.keyPressed(key);
      frames(c, heldFrames);
      c.keyReleased(key);
      frame(c);
   }

   static int code(CardGameCanvas c, int gameAction) {
      return c.getKeyCode(gameAction);
   }

   // The match with the home team handed to the AI (#), kicked off and in play.
   static CardGameCanvas inPlay(long seed) throws Exception {
      CardGameCanvas c = match(seed, false, false);
      press(c, Canvas.KEY_POUND, 0);
      until(c, 3000, () -> c.ball.inPlay);
      return c;
   }
}
