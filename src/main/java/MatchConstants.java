/**
 * Holds shared match tables and pitch geometry in static fields, plus small integer helpers for
 * direction and distance. The static block derives the goal points and pitch bounds from unitScale
 * once, when the class loads, so later changes to unitScale or matchDuration reach neither them
 * nor periodLength. zoneIndex and wrapDirection share the 0 to 7 direction numbering laid out in
 * directionGrid. scaleStats rescales playerStats in place by 64, and its guard means repeated
 * calls leave the table unchanged.
 */
public abstract class MatchConstants {
   public static int unitScale = 256;
   static int matchDuration = 180;
   // The clock ms of one half.
   static long periodLength = matchDuration * 1000;
   static final Vec2 originPoint = new Vec2(0, 14720);
   static final Vec2 pointRight = new Vec2(10240, 0);
   /**
    * Both goals are set in the static block. rightGoalPoint (8832, 1664) is leftGoalPoint (1408,
    * 13056) reflected through midPoint (5120, 7360), and midPoint is half of pointRight's x and
    * originPoint's y.
    */
   public static final Vec2 leftGoalPoint;
   public static final Vec2 rightGoalPoint;
   static final Vec2 midPoint = new Vec2(5120, 7360);
   /**
    * These four are public and not final, so any code may change them after the static block has
    * set them.
    */
   public static int pitchLeft;
   public static int pitchTop;
   public static int pitchWidth;
   public static int pitchHeight;
   static final int[] sightRanges;
   public static String[] formations;
   /**
    * Indexed by group, formation and value. The four rows of each of the two groups follow the
    * order of formations. Each row holds 11 triples: one leading triple with third value 0, then
    * third values 4, 2 and 1 as often as the formation's digits say. For example, row 0 ("4-5-1")
    * has four 4s, five 2s and one 1.
    */
   public static int[][][] playerStats;
   static final int[] teamColors;
   public static final int[][] kitColors;
   /**
    * Has 17 entries, while skillTable and attributeTable have 16 rows. MatchTimer.onEvent indexes
    * it by an event's level number.
    */
   public static final String[] countryCodes;
   public static final byte[] skillTable;
   public static final byte[][] attributeTable;
   static final int[] keeperSequences;
   /**
    * Rows are picked by the dy band and columns by the dx band (negative, dead zone, positive).
    * The centre 8 marks a vector inside the dead zone, and the other cells number directions 0 to
    * 7 around it.
    */
   static final int[][] directionGrid;
   public static int frameCounter;

   // Maps a direction vector onto one of the eight compass directions (8 = no movement).
   static final int zoneIndex(int dx, int dy) {
      // Each axis is split into three bands, with a dead zone from -64 to 64 inclusive. For
      // example, dx 100, dy 0 reads directionGrid[1][2] and gives 0; dx -100, dy -100 gives 5; dx
      // 64, dy -64 stays in the centre and gives 8.
      int column;
      if(dx > 64) {
         column = 2;
      } else if(dx < -64) {
         column = 0;
      } else {
         column = 1;
      }

      int row;
      if(dy > 64) {
         row = 2;
      } else if(dy < -64) {
         row = 0;
      } else {
         row = 1;
      }

      return directionGrid[row][column];
   }

   /**
    * Corrects by at most one turn of 8, so inputs from -8 to 15 end in 0 to 7: 9 gives 1 and -1
    * gives 7.
    */
   public static final int wrapDirection(int direction) {
      if(direction > 7) {
         direction -= 8;
      }

      if(direction < 0) {
         direction += 8;
      }

      return direction;
   }

   /**
    * Multiplies every entry by 64 in place, so 70 becomes 4480. The guard reads
    * playerStats[0][0][5], which starts at 4 and becomes 256 after one pass, so only the first
    * call changes the table.
    */
   public static final void scaleStats() {
      if(playerStats[0][0][5] < 64) {
         for(int group = 0; group < playerStats.length; ++group) {
            for(int row = 0; row < playerStats[group].length; ++row) {
               for(int index = 0; index < playerStats[group][row].length; ++index) {
                  playerStats[group][row][index] <<= 6;
               }
            }
         }
      }

   }

   // Integer square root, computed bit by bit.
   static final long sqrt(long value) {
      long root = 0L;
      // Works out 16 result bits from bit 2^15 downward, so the result never exceeds 65535 however
      // large value is.
      long bit = 32768L;
      long shift = 15L;
      do {
         long currentShift = shift;
         shift = currentShift - 1L;
         long trial;
         // The addition happens before the shift, and bit equals 2 to the power shift, so trial is
         // (2 * root + bit) * bit: the growth from root squared to (root + bit) squared. For value
         // 10, bit 2 fits first (trial 4, root 2, value 6), then bit 1 (trial 5, root 3, value 1),
         // giving 3.
         if(value >= (trial = (root << 1) + bit << (int)currentShift)) {
            root += bit;
            value -= trial;
         }
      } while((bit >>= 1) > 0L);

      return root;
   }

   static {
      leftGoalPoint = new Vec2(360448 / unitScale, 14720 - 425984 / unitScale);
      rightGoalPoint = new Vec2(10240 - 360448 / unitScale, 425984 / unitScale);
      // Each pitch value is scaled by unitScale / 4096, so with 256 the bounds are 40, 60, 560 and
      // 800.
      pitchLeft = 640 * unitScale >> 12;
      pitchTop = 960 * unitScale >> 12;
      pitchWidth = 8960 * unitScale >> 12;
      pitchHeight = 12800 * unitScale >> 12;
      sightRanges = new int[]{60, 10, 18, 0, 25};
      formations = new String[]{"4-5-1", "5-3-2", "4-4-2", "4-3-3"};
      playerStats = new int[][][]{{{70, 2, 0, 20, 40, 4, 55, 20, 4, 85, 20, 4, 120, 40, 4, 10, 75, 2, 45, 65, 2, 70, 65, 2, 95, 65, 2, 130, 75, 2, 70, 80, 1}, {70, 2, 0, 10, 40, 4, 45, 30, 4, 70, 30, 4, 95, 30, 4, 130, 40, 4, 40, 65, 2, 70, 50, 2, 100, 65, 2, 50, 80, 1, 90, 80, 1}, {70, 2, 0, 20, 40, 4, 50, 40, 4, 90, 40, 4, 120, 40, 4, 30, 70, 2, 55, 65, 2, 85, 65, 2, 110, 70, 2, 50, 80, 1, 90, 80, 1}, {70, 2, 0, 20, 40, 4, 50, 40, 4, 90, 40, 4, 120, 40, 4, 40, 65, 2, 70, 65, 2, 100, 65, 2, 100, 80, 1, 40, 80, 1, 70, 80, 1}}, {{70, 2, 0, 20, 90, 4, 55, 80, 4, 85, 80, 4, 120, 90, 4, 10, 155, 2, 45, 135, 2, 70, 130, 2, 95, 135, 2, 130, 155, 2, 70, 170, 1}, {70, 2, 0, 10, 90, 4, 45, 80, 4, 70, 80, 4, 95, 80, 4, 130, 90, 4, 40, 140, 2, 70, 130, 2, 100, 140, 2, 20, 170, 1, 120, 170, 1}, {70, 2, 0, 20, 90, 4, 50, 90, 4, 90, 90, 4, 120, 90, 4, 30, 140, 2, 55, 130, 2, 85, 130, 2, 110, 140, 2, 40, 170, 1, 100, 170, 1}, {70, 2, 0, 20, 90, 4, 50, 90, 4, 90, 90, 4, 120, 90, 4, 40, 130, 2, 70, 130, 2, 100, 130, 2, 100, 170, 1, 40, 170, 1, 70, 170, 1}}};
      teamColors = new int[]{16711680, 255};
      kitColors = new int[][]{{-16777216, -16777216, -16777216, -16777216, -16777216}, {6625791, 5904606, -11134766, -11396922, 5380294}};
      countryCodes = new String[]{"...", "POR", "GRE", "ESP", "RUS", "FRA", "ENG", "SUI", "CRO", "SWE", "BUL", "DEN", "ITA", "CZE", "LAT", "GER", "HOL"};
      skillTable = new byte[]{65, 60, 70, 55, 50, 80, 65, 72, 53, 45, 35, 61, 69, 92, 67, 58};
      attributeTable = new byte[][]{{63, 72, 63, 73, 64, 69, 46, 60, 52, 68, 76, 72, 65, 54, 74, 51, 53, 77, 45, 61, 73, 54, 55, 59, 71, 72, 61, 67, 59, 64, 57, 66, 73, 55, 67, 69, 70, 64, 54, 70, 56, 59}, {54, 32, 45, 67, 48, 45, 79, 28, 43, 67, 35, 43, 59, 28, 50, 70, 37, 36, 79, 22, 34, 70, 21, 46, 72, 34, 45, 77, 29, 45, 69, 46, 41, 75, 40, 43, 71, 26, 60, 74, 23, 57}, {60, 82, 51, 46, 74, 61, 42, 69, 51, 60, 62, 49, 48, 86, 53, 47, 67, 59, 47, 85, 48, 39, 80, 57, 42, 70, 66, 63, 89, 51, 43, 71, 73, 39, 79, 65, 45, 78, 67, 35, 77, 53}, {80, 65, 57, 58, 64, 54, 54, 56, 45, 62, 59, 51, 59, 56, 56, 61, 79, 64, 72, 67, 44, 77, 74, 44, 72, 83, 67, 79, 80, 50, 74, 71, 62, 80, 59, 66, 71, 77, 63, 57, 62, 64}, {63, 85, 59, 75, 66, 67, 77, 78, 69, 74, 60, 52, 65, 86, 48, 75, 59, 50, 63, 60, 63, 83, 82, 75, 76, 85, 54, 92, 88, 70, 72, 75, 56, 62, 87, 65, 60, 82, 64, 68, 73, 51}, {76, 68, 71, 78, 68, 79, 67, 69, 62, 61, 48, 73, 72, 69, 61, 59, 54, 84, 69, 63, 77, 75, 52, 72, 83, 72, 85, 65, 51, 83, 72, 61, 83, 56, 61, 65, 57, 49, 68, 71, 68, 83}, {52, 54, 69, 51, 44, 67, 60, 45, 58, 69, 57, 59, 64, 33, 77, 40, 44, 71, 62, 52, 75, 59, 37, 65, 71, 38, 68, 55, 50, 66, 50, 46, 70, 66, 49, 78, 65, 32, 60, 48, 54, 63}, {47, 61, 72, 43, 78, 73, 57, 61, 67, 39, 69, 82, 64, 58, 76, 57, 70, 78, 57, 50, 78, 51, 75, 68, 58, 70, 59, 68, 72, 79, 62, 57, 66, 67, 51, 59, 66, 53, 69, 67, 54, 63}, {61, 48, 72, 53, 42, 78, 67, 23, 79, 77, 36, 76, 54, 40, 64, 66, 52, 85, 77, 40, 75, 62, 45, 57, 79, 32, 73, 85, 31, 79, 67, 39, 64, 63, 30, 84, 65, 43, 79, 52, 34, 69}, {74, 59, 39, 70, 69, 25, 54, 66, 24, 57, 48, 26, 57, 41, 45, 75, 59, 29, 53, 53, 26, 59, 53, 30, 82, 64, 45, 74, 69, 49, 64, 58, 39, 81, 63, 40, 53, 55, 36, 66, 68, 48}, {48, 58, 60, 55, 70, 46, 44, 54, 46, 60, 50, 52, 72, 73, 58, 48, 47, 44, 62, 51, 50, 47, 71, 68, 69, 50, 52, 56, 51, 66, 78, 55, 55, 58, 52, 54, 55, 51, 47, 63, 47, 74}, {48, 66, 60, 73, 57, 47, 57, 84, 44, 73, 60, 65, 63, 62, 60, 63, 64, 51, 63, 71, 70, 76, 78, 46, 74, 83, 59, 73, 70, 60, 73, 75, 61, 56, 65, 60, 57, 68, 56, 60, 58, 60}, {79, 67, 73, 72, 51, 84, 78, 60, 65, 63, 63, 58, 79, 72, 67, 79, 55, 80, 64, 72, 81, 70, 75, 67, 72, 65, 85, 61, 74, 75, 69, 59, 69, 79, 66, 63, 80, 77, 80, 76, 50, 70}, {38, 55, 50, 47, 32, 54, 26, 48, 47, 29, 31, 45, 47, 45, 63, 49, 50, 42, 21, 54, 43, 34, 42, 53, 50, 59, 62, 32, 45, 63, 46, 55, 62, 36, 45, 63, 24, 35, 53, 31, 55, 40}, {65, 69, 56, 64, 63, 67, 56, 62, 82, 61, 66, 64, 80, 53, 58, 61, 48, 82, 65, 52, 58, 79, 58, 72, 68, 53, 74, 81, 53, 69, 75, 73, 73, 73, 71, 80, 62, 73, 76, 81, 58, 74}, {56, 74, 60, 67, 76, 63, 77, 84, 73, 54, 76, 67, 68, 67, 66, 68, 70, 66, 78, 63, 78, 69, 61, 82, 62, 63, 72, 78, 81, 78, 74, 64, 83, 57, 68, 59, 56, 82, 60, 82, 78, 79}};
      keeperSequences = new int[]{11, 14, 13, 10, 14, 12};
      directionGrid = new int[][]{{5, 6, 7}, {4, 8, 0}, {3, 2, 1}};
      frameCounter = 0;
   }
}
