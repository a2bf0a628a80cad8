import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the settings of the JAD, opens the match canvas and hands out the texts and
 * the one random source of the game.
 */
public class GameMidlet extends MIDlet {
   static final Random random = new Random();
   Hashtable texts = null;
   CardGameCanvas canvas = null;

   protected void startApp() {
      if(this.canvas == null) {
         CardGameCanvas.debugEnabled = "true".equals(this.getAppProperty("Debug"));
         this.canvas = new CardGameCanvas(this, this.level("Home-Team", 1), this.level("Away-Team", 2), "true".equals(this.getAppProperty("Knockout")), "true".equals(this.getAppProperty("Opening-Corner")));
         Display.getDisplay(this).setCurrent(this.canvas);
         new Thread(this.canvas).start();
      } else {
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   // A team setting: an index of MatchConstants.countryCodes from 1 up, else the default.
   final int level(String name, int fallback) {
      String setting = this.getAppProperty(name);
      try {
         int value = setting == null ? fallback : Integer.parseInt(setting.trim());
         if(value >= 1 && value < MatchConstants.countryCodes.length) {
            return value;
         }
      } catch (NumberFormatException e) {
      }

      return fallback;
   }

   /**
    * The text of an id from /text.txt, one "id text" a line. The file is read once, so each call
    * returns the same String object for an id.
    */
   public String getText(int id) {
      if(this.texts == null) {
         this.texts = new Hashtable();
         StringBuffer file = new StringBuffer();
         try {
            InputStream in = this.getClass().getResourceAsStream("/text.txt");
            int c;
            while((c = in.read()) >= 0) {
               file.append((char)c);
            }
            in.close();
         } catch (IOException e) {
         }

         int start = 0;
         String all = file.toString();
         while(start < all.length()) {
            int end = all.indexOf('\n', start);
            if(end < 0) {
               end = all.length();
            }

            String line = all.substring(start, end).trim();
            int space = line.indexOf(' ');
            if(space > 0) {
               this.texts.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1).trim());
            }

            start = end + 1;
         }
      }

      String text = (String)this.texts.get(new Integer(id));
      return text == null ? "" : text;
   }

   // 0 to n - 1, or 0 when n is 0 or less.
   public static int randomInt(int n) {
      return n <= 0 ? 0 : random.nextInt(n);
   }
}
