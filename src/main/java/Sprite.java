import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated cell of a sprite sheet. The rows of the sheet are the sequences and its columns the
 * steps of each; a sequence past the last row wraps round to row sequence % rows.
 */
public class Sprite {
   Image sheet;
   int width;
   int height;
   int stepMs;
   int rows;
   int columns;
   int sequence = 0;
   int step = 0;
   long time = 0L;
   boolean done = false;

   // A template: the sheet is cut into width x height cells.
   public Sprite(Image sheet, int width, int height, int stepMs) {
      this.sheet = sheet;
      this.width = width;
      this.height = height;
      this.stepMs = stepMs;
      this.rows = Math.max(1, sheet.getHeight() / height);
      this.columns = Math.max(1, sheet.getWidth() / width);
   }

   // A new sprite on the template's sheet, with its own sequence and step.
   public Sprite(Sprite template) {
      this(template.sheet, template.width, template.height, template.stepMs);
   }

   public final void setSequence(int sequence) {
      this.sequence = sequence;
      this.step = 0;
      this.time = 0L;
      this.done = false;
   }

   public final int getSequence() {
      return this.sequence;
   }

   public final int getStep() {
      return this.step;
   }

   // True once the sequence has played through since it was set.
   public final boolean isDone() {
      return this.done;
   }

   public final void advance(long ms) {
      this.time += ms;
      while(this.time >= this.stepMs) {
         this.time -= this.stepMs;
         if(++this.step >= this.columns) {
            this.step = 0;
            this.done = true;
         }
      }
   }

   // The current cell, centred on x, y.
   public final void draw(Graphics g, int x, int y) {
      int row = this.sequence % this.rows;
      g.drawRegion(this.sheet, this.step * this.width, row * this.height, this.width, this.height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
   }
}
