/*
 * Mutable integer 2D point or vector used for field positions, velocities and screen markers.
 * Every operation changes the vector in place, and copy gives an independent one. The field
 * rectangle is x 640..9600 and y 960..13760, which clampToField enforces and reports. Squared
 * lengths and distances are divided by 64, and setDirection gives eight compass velocities of
 * length 48.
 */
import javax.microedition.lcdui.Graphics;

public class Vec2 {
   public int x;
   public int y;

   public Vec2(int x, int y) {
      this.x = x;
      this.y = y;
   }

   final void scale(int factor) {
      this.x *= factor;
      this.y *= factor;
   }

   final void shift(int bits) {
      this.x >>= bits;
      this.y >>= bits;
   }

   public final void copyFrom(Vec2 other) {
      this.x = other.x;
      this.y = other.y;
   }

   public final void set(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final Vec2 copy() {
      return new Vec2(this.x, this.y);
   }

   /**
    * Each square is formed in int before the shift, so components must stay below 46341 in
    * magnitude; field coordinates up to 14720 fit. (30, 40) gives 14 + 25 = 39.
    */
   final long lengthSq() {
      return (long)(this.x * this.x >> 6) + (long)(this.y * this.y >> 6);
   }

   final void normalize() {
      long length;
      // Divides each component, shifted up by 6, by the length from MatchConstants.sqrt; a zero
      // length leaves the vector unchanged.
      if ((length = MatchConstants.sqrt(this.lengthSq() << 6)) != 0L) {
         this.x = (this.x << 6) / (int)length;
         this.y = (this.y << 6) / (int)length;
      }
   }

   final int distanceSq(Vec2 other) {
      // The squared distance over 64 is computed in long and then cast to int; a null argument
      // prints a message and returns 0. Points 80 apart give 6400 >> 6 = 100.
      if (other == null) {
         System.out.println("NULL");
         return 0;
      } else {
         long dx = other.x - this.x;
         long dy = other.y - this.y;
         return (int)((dx * dx >> 6) + (dy * dy >> 6));
      }
   }

   final void add(Vec2 other) {
      this.x += other.x;
      this.y += other.y;
   }

   final void subtract(Vec2 other) {
      this.x -= other.x;
      this.y -= other.y;
   }

   public final void addX(int amount) {
      this.x += amount;
   }

   public final void addY(int amount) {
      this.y += amount;
   }

   // fixed-length vectors for the eight compass directions
   final void setDirection(int direction) {
      // 0 is +x, 2 is +y, 4 is -x and 6 is -y, with diagonals between. 34 is 48 / √2 rounded, and
      // an index outside 0..7 leaves the vector unchanged.
      switch(direction) {
      case 0:
         this.x = 48;
         this.y = 0;
         break;
      case 1:
         this.x = 34;
         this.y = 34;
         break;
      case 2:
         this.x = 0;
         this.y = 48;
         break;
      case 3:
         this.x = -34;
         this.y = 34;
         break;
      case 4:
         this.x = -48;
         this.y = 0;
         break;
      case 5:
         this.x = -34;
         this.y = -34;
         break;
      case 6:
         this.x = 0;
         this.y = -48;
         break;
      case 7:
         this.x = 34;
         this.y = -34;
      }

   }

   // x is limited by first.x..second.x, y by second.y..first.y
   public final void clamp(Vec2 first, Vec2 second) {
      if (this.x > second.x) {
         this.x = second.x;
      } else if (this.x < first.x) {
         this.x = first.x;
      }

      if (this.y > first.y) {
         this.y = first.y;
      } else if (this.y < second.y) {
         this.y = second.y;
      }

   }

   final boolean clampToField() {
      // Returns true if either coordinate had to move, which Ball reads as the ball crossing a
      // line.
      boolean clamped = false;
      if (this.x > 9600) {
         this.x = 9600;
         clamped = true;
      } else if (this.x < 640) {
         this.x = 640;
         clamped = true;
      }

      if (this.y > 13760) {
         this.y = 13760;
         clamped = true;
      } else if (this.y < 960) {
         this.y = 960;
         clamped = true;
      }

      return clamped;
   }

   void draw(Graphics g, int offsetX, int offsetY) {
      // >> 6 >> 6 is the same scale as Ball's >> 12, and the 2x2 square is centred on the point.
      g.fillRect((this.x * MatchConstants.unitScale >> 6 >> 6) - 1 - offsetX, (this.y * MatchConstants.unitScale >> 6 >> 6) - 1 - offsetY, 2, 2);
   }
}
