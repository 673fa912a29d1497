/*
 * Runs one round of a scrolling driving game and the screens around it, keeping all state in
 * fields that update and paint share. initialize must run first: it stores the sprite sheets,
 * derives the layout from the car sheet's size and the engine's screen size, and enters state 0
 * through setState. Each frame the caller passes the key flags to update, which advances a state
 * machine (0 driving, 1 digit mini-game, 2 level summary, 3 after fuel runs out, 4 after level
 * 10). paint then draws what the state and timers describe. saveState and loadState carry the
 * round's counters through the engine's numbered settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
{
  private Image backgroundImage = null;

  private Image carImage;

  private Image playerImage;

  private Image roadImage;

  private Image obstacleImage;

  private Image itemImage;

  private Image digitFont;

  private Image smokeImage;

  private Image splashImage;

  private Image progressImage;

  private Image gaugeImage;

  private Image comboImage;

  /**
   * Entry 0 is drawn by the start prompt for levels 4 to 6 and entry 1 for levels 7 to 9; either
   * entry may be null, and paint then draws only the text.
   */
  private Image[] overlayImages;

  private Image indicatorImage;

  private Image alertImage;

  private Image bonusImage;

  /**
   * Ten object slots share one index across laneX, laneY, laneOffset and laneType. A slot is free
   * while its laneType is 0; types 1 to 9 choose both the sprite in drawObstacles and the effect
   * in checkCollisions.
   */
  private int[] laneX;

  private int[] laneY;

  /**
   * Vertical shift into the sprite sheet, a multiple of laneHeight, which selects how large the
   * object is drawn at its current height on screen.
   */
  private int[] laneOffset;

  private int[] laneType;

  /**
   * Width and height of one cell in the obstacle and item sheets; initialize sets both to a sixth
   * of the obstacle sheet's width, so the cells are square.
   */
  private int laneWidth;

  private int laneHeight;

  /**
   * Frames left of the speed-up effect from type 8 objects (base speed 3); while it runs,
   * checkCollisions does not count rightJamTimer down.
   */
  private int leftJamTimer;

  /**
   * Frames left of the slow-down effect from type 7 objects (base speed 1).
   */
  private int rightJamTimer;

  private int spawnTimer;

  /**
   * Number of effects active when a new one begins, as set by countJams; it becomes the HUD row of
   * the new effect's icon.
   */
  private int jamCount;

  /**
   * HUD row of the reverse-steering icon; middleCount and lowerCount do the same for the speed-up
   * and slow-down icons, and decrementJams moves each of them up one row when an effect ends.
   */
  private int upperCount;

  private int middleCount;
  private int lowerCount;
  /**
   * Four decorative splash sprites placed at random by updateSparks; sparkType selects one of
   * three clip windows in drawSparks.
   */
  private int[] sparkX;
  private int[] sparkY;
  private int[] sparkType;
  private int sparkTimer;
  /**
   * Frames left with left and right steering swapped; a type 9 object sets it to 200.
   */
  private int reverseTimer;
  /**
   * Five strip pairs: entries 2k and 2k+1 are the left and right road pieces of one row, and they
   * always share the same y and sheet row.
   */
  private int[] stripX;
  private int[] stripY;
  /**
   * Pixel offset into roadImage of the row a strip shows, a multiple of rowHeight from 0 to four
   * rows.
   */
  private int[] stripRow;
  /**
   * Y at which a strip that shows sheet row n moves on to row n - 1; index 4 is startY, and each
   * lower index lies rowSpacing higher on the screen.
   */
  private int[] rowBoundary;
  private int roadWidth;
  private int rowHeight;
  private int scrollSpeed;
  private int rowCount;
  /**
   * Local counter that makes scrollRoad act on every second call; it is separate from
   * engine.frameCounter.
   */
  private int frameCounter;
  private int centerX;
  private int startY;
  private int rowSpacingX;
  private int rowSpacing;
  private int roadLeft;
  private int roadTop;
  /**
   * Horizontal offset into the car sheet, always a whole number of laneUnit frames; paint divides
   * it by laneUnit to pick the matching entry of laneShifts and laneOffsets.
   */
  private int carOffset;
  private int playerFrame;
  private int blinkInterval;
  /**
   * Step of the car animation cycle: 0 to 11, or 0 to 5 in the compact layout. At 100 the cycle
   * and scrolling stop until the car is back inside the steering margins.
   */
  private int stage;
  private int animTimer;
  private int steerStep;
  private int laneUnit;
  private int carHeight;
  private int playerWidth;
  private int playerFrameHeight;
  /**
   * Signed count of idle frames in which the car keeps sliding in the last steered direction:
   * positive after steering right, negative after steering left.
   */
  private int steerTimer;
  private int steerRange;
  private int fuel;
  /**
   * Car's horizontal displacement from roadLeft; clampSteer holds it within plus or minus
   * (roadLeft - steerMargin).
   */
  private int offsetX;
  private int bonusY;
  private int bonusX;
  private int bonusThreshold;
  private boolean bonusActive;
  private int flashTimer;
  /**
   * Half-width of the centre zone in which the streak grows; it shrinks as the level rises.
   */
  private int steerLimit;
  private int multiplierTimer;
  private int comboMultiplier;
  private int streak;
  private int lastHitTick;
  private int hitInterval;
  private int hitBase;
  private int hitY;
  /**
   * Distance left before the next streak check; it is reloaded from hitInterval after each check.
   */
  private int hitCounter;
  private int driftStep;
  private int driftTimer;
  /**
   * Height of one of the four rows in the smoke sheet.
   */
  private int tileHeight;
  private int roadSize;
  private int alertTimer;
  private int alertIndex;
  /**
   * Update calls to wait, while no alert shows, before the next alert is picked.
   */
  private int alertCooldown;
  private int score;
  /**
   * Score over all levels; it also receives the mini-game bonus. score counts only the current
   * level.
   */
  public int totalScore;
  private int distanceTotal;
  private int distance;
  private int baseSpeed;
  /**
   * Screen state, from 0 to 4; only setState, resetRound and the mini-game's return path in update
   * write it.
   */
  public int state;
  private int level;
  private int coinsCollected;
  private int crashCount;
  private int maxStreak;
  /**
   * Per-bar data of the mini-game, indexed from 0 at the top; only the first barCount of the 16
   * entries are used.
   */
  private int[] choiceValues;
  private int[] choiceHeights;
  private boolean[] hitFlags;
  private int barCount;
  private int hitCount;
  private int threshold;
  private int indicatorFrame;
  private int indicatorHeight;
  private int indicatorWidth;
  private int totalHeight;
  private int[] choiceFill;
  /**
   * Bar whose fill is rising at the moment; it runs from barCount - 1 down to 0.
   */
  private int activeIndex;
  /**
   * Digit accepted for the active bar, or -1 when none has been accepted; tryChoice refuses any
   * further press until the bar is full.
   */
  private int pressedIndex;
  /**
   * While driving, false until a start key begins the round; in the mini-game, it becomes true at
   * the first correct digit and sets the bars filling.
   */
  private boolean choosing;
  /**
   * True while a screen waits for a key to move on; paint then adds the title bar.
   */
  private boolean waiting;
  private int offsetOrigin;
  private int centerOffset;
  private int steerMargin;
  /**
   * True when the car sheet has four frames instead of seven and the player sheet has one frame
   * instead of three.
   */
  private boolean compactLayout;
  /**
   * Per-frame y and x offsets of the player sprite relative to the car frame, copied by initialize
   * from one of the static table pairs.
   */
  private int[] laneOffsets;
  private int[] laneShifts;
  private static final int[] laneOffsetsWide;
  private static final int[] laneShiftsWide;
  private static final int[] laneOffsetsFlat;
  private static final int[] laneShiftsHigh;
  private static final int[] laneOffsetsLow;
  private static final int[] laneShiftsLow;
  private static final int[] digitCodes;
  /**
   * Y offset of each digit glyph within digitFont, indexed by character code; codes other than the
   * digits stay 0.
   */
  private short[] digitOffsets;
  private short digitHeight;
  public GameScreen engine;

  public GameScreen2(GameScreen engine) {
    this.digitOffsets = new short[256];
    this.engine = engine;
  }

  static {
    // Three pairs of seven-entry tables, one entry per car frame. The Wide pair is the default,
    // HighShifts with Flat offsets apply to 132-pixel car sheets, and the Low pair applies to
    // 76-pixel sheets.
    laneOffsetsWide = new int[] { -40, -41, -42, -43, -42, -41, -40 };
    laneShiftsWide = new int[] { 17, 16, 16, 14, 14, 15, 15 };

    laneOffsetsFlat = new int[] { -29, -29, -29, -29, -29, -29, -29 };
    laneShiftsHigh = new int[] { 11, 11, 10, 9, 8, 9, 10 };

    laneOffsetsLow = new int[] { -16, -16, -17, -17, -17, -16, -16 };
    laneShiftsLow = new int[] { 5, 5, 5, 5, 5, 5, 5 };

    // character codes of '0'..'9'
    digitCodes = new int[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
  }

  /**
   * Must run before update or paint. It stores the sheets, sizes frames from the image dimensions,
   * chooses the car layout and the road geometry, builds the digit table, and enters state 0.
   * roadImage, carImage, playerImage, obstacleImage and itemImage are used without null checks;
   * the other images are optional.
   */
  public final void initialize(Image backgroundImage, Image roadImage, Image carImage, Image playerImage, Image obstacleImage, Image itemImage, Image digitFont, Image smokeImage, Image splashImage, Image progressImage, Image gaugeImage, Image comboImage, Image[] overlayImages, Image indicatorImage, Image alertImage, Image bonusImage) {
    this.bonusImage = bonusImage;
    this.alertImage = alertImage;
    this.indicatorImage = indicatorImage;
    this.overlayImages = overlayImages;
    this.comboImage = comboImage;
    this.backgroundImage = backgroundImage;
    this.carImage = carImage;
    this.playerImage = playerImage;
    this.roadImage = roadImage;
    this.obstacleImage = obstacleImage;
    this.itemImage = itemImage;
    this.digitFont = digitFont;
    this.smokeImage = smokeImage;
    this.splashImage = splashImage;
    this.progressImage = progressImage;
    this.gaugeImage = gaugeImage;

    this.steerMargin = 0;
    this.indicatorHeight = this.indicatorWidth = 0;
    if (this.indicatorImage != null) {

      this.indicatorHeight = this.indicatorImage.getHeight();
      // The indicator sheet has three frames side by side, and paint picks one with
      // indicatorFrame.
      this.indicatorWidth = this.indicatorImage.getWidth() / 3;
    }
    this.sparkX = new int[4];
    this.sparkY = new int[4];
    this.sparkType = new int[4];
    this.sparkTimer = 0;
    this.level = 1;
    this.totalScore = 0;
    this.fuel = 100;
    this.choosing = false;
    this.waiting = true;
    this.choiceValues = new int[16];
    this.choiceHeights = new int[16];
    this.choiceFill = new int[16];
    this.hitFlags = new boolean[16];
    this.laneX = new int[10];
    this.laneY = new int[10];
    this.laneOffset = new int[10];
    this.laneType = new int[10];
    this.laneHeight = this.laneWidth = this.obstacleImage.getWidth() / 6;
    this.leftJamTimer = 0;
    this.rightJamTimer = 0;
    // The first obstacle waits a random number of frames; checkCollisions spawns one when this
    // countdown drops below zero.
    this.spawnTimer = this.engine.randomInt(50);
    for (int i = 0; i < this.laneType.length; i++) {

      this.laneType[i] = 0;
      this.laneOffset[i] = 0;
    }

    // The smoke sheet is four rows high, and drawSmoke picks one row for each puff.
    if (this.smokeImage != null) this.tileHeight = this.smokeImage.getHeight() >> 2;

    this.rowCount = 5;
    this.roadWidth = this.roadImage.getWidth();
    this.rowHeight = this.roadImage.getHeight() / this.rowCount;
    this.stripX = new int[10];
    this.stripY = new int[10];
    this.stripRow = new int[10];
    this.rowBoundary = new int[10];
    // The shift binds after the subtraction, so this is (320 - screenHeight) >> 1: a 220-pixel
    // screen gives 50, and a 320-pixel screen gives 0. It shifts vertical geometry so layouts
    // sized for 320 lines stay centred.
    this.offsetOrigin = 320 - this.engine.screenHeight >> 1;
    this.roadSize = 100;

    // Gap in pixels between the bottom of the car and the bottom of the screen; the branches below
    // enlarge it for smaller screens and car sheets, and roadTop uses it.
    int i = 60;

    // Again the shift applies to the difference: (72 - roadWidth) >> 1. scrollRoad adds it to
    // every slant.
    this.centerOffset = 72 - this.roadWidth >> 1;
    if (this.engine.screenHeight < 260)
      i = 70;
    this.laneUnit = this.carImage.getWidth() / 7;
    this.carHeight = this.carImage.getHeight();
    this.playerWidth = this.playerImage.getWidth();
    this.playerFrameHeight = this.playerImage.getHeight() / 3;
    this.compactLayout = false;
    this.laneShifts = new int[laneShiftsWide.length];
    this.laneOffsets = new int[laneOffsetsWide.length];
    int j; for (j = 0; j < laneShiftsWide.length; j++) {

      this.laneShifts[j] = laneShiftsWide[j];
      this.laneOffsets[j] = laneOffsetsWide[j];
    }
    // The car sheet's height selects the table pair: 132 uses HighShifts and Flat offsets, 76 uses
    // the Low pair, and any other height keeps the Wide pair.
    if (this.carHeight == 132) {

      for (j = 0; j < laneShiftsHigh.length; j++) {

        this.laneShifts[j] = laneShiftsHigh[j];
        this.laneOffsets[j] = laneOffsetsFlat[j];
      }
      // If a seventh of the width is not 56, the sheet holds four frames: laneUnit becomes a
      // quarter of the width, the player sheet is one frame, and the four frames take the x shifts
      // at entries 0, 2, 4 and 6. laneOffsets keeps entries 0 to 3.
      if (this.laneUnit != 56) {

        this.compactLayout = true;
        this.laneUnit = this.carImage.getWidth() >> 2;
        this.playerFrameHeight = this.playerImage.getHeight();
        this.laneShifts[0] = laneShiftsHigh[0];
        this.laneShifts[1] = laneShiftsHigh[2];
        this.laneShifts[2] = laneShiftsHigh[4];
        this.laneShifts[3] = laneShiftsHigh[6];
      }
      this.steerMargin = this.laneUnit >> 2;
    }
    else if (this.carHeight == 76) {

      for (j = 0; j < laneShiftsLow.length; j++) {

        this.laneShifts[j] = laneShiftsLow[j];
        this.laneOffsets[j] = laneOffsetsLow[j];
      }
      if (this.laneUnit != 32) {

        this.compactLayout = true;
        this.laneUnit = this.carImage.getWidth() >> 2;
        this.playerFrameHeight = this.playerImage.getHeight();
        this.laneShifts[0] = laneShiftsLow[0];
        this.laneShifts[1] = laneShiftsLow[2];
        this.laneShifts[2] = laneShiftsLow[4];
        this.laneShifts[3] = laneShiftsLow[6];
      }

      // Smaller car sheets sit higher: the gap grows to 90, then to 100 below 160 lines, then to
      // 112 below 120 lines. The margin that stops steering before the edge grows with it.
      i = 90;
      this.steerMargin = this.laneUnit >> 1;
      if (this.engine.screenHeight < 160) {

        i = 100;
        this.steerMargin = this.laneUnit >> 1;
        if (this.engine.screenHeight < 120) {

          i = 112;
          this.steerMargin = this.laneUnit;
        }
      }
      if (this.engine.screenWidth > 176) this.steerMargin = this.laneUnit;

    }
    // Centres one car frame: with a 240-wide screen and laneUnit 56, roadLeft is (240 - 56) >> 1 =
    // 92, and offsetX is measured from there.
    this.roadLeft = this.engine.screenWidth - this.laneUnit >> 1;
    // On a 320-line screen with a 132-pixel car and a 60-pixel gap, roadTop is 320 - 132 - 60 + 0
    // = 128.
    this.roadTop = this.engine.screenHeight - this.carHeight - i + this.offsetOrigin;
    this.centerX = (this.engine.screenWidth >> 1) + 2;
    this.startY = this.engine.screenHeight + this.offsetOrigin;
    this.rowSpacingX = ((this.engine.screenWidth >> 1) - (this.roadWidth >> 2)) / this.rowCount;
    // With roadSize 100 and five rows, spacing is 20; adding half of it gives 30 pixels between
    // strip rows.
    this.rowSpacing = this.roadSize / this.rowCount;
    this.rowSpacing += this.rowSpacing >> 1;

    int spacing = 0;
    // Places the five strip pairs upward from startY. On a 320-line screen with offset 0 and
    // spacing 30, the pairs start at y 349, 319, 289, 259 and 229, and rowBoundary[4..0] becomes
    // 320, 290, 260, 230 and 200. The lowest pair shows sheet row 4 and the highest shows row 0.
    for (int loop = 0; loop < this.stripX.length; loop += 2) {

      this.stripY[loop] = this.startY + (this.rowSpacing - 1) - spacing;
      this.stripY[loop + 1] = this.stripY[loop];
      this.rowBoundary[this.rowCount - 1 - (loop >> 1)] = this.startY - spacing;

      // Strips lower on screen get a smaller offset and so a wider slant, which spreads the left
      // and right pieces apart.
      int slant = computeSlant(this.engine.screenHeight - this.stripY[loop] + this.offsetOrigin);
      this.stripX[loop] = -slant - this.roadWidth;
      this.stripX[loop + 1] = this.engine.screenWidth + slant;

      this.stripRow[loop] = this.rowHeight * (this.rowCount - 1 - (loop >> 1));
      this.stripRow[loop + 1] = this.stripRow[loop];

      spacing += this.rowSpacing;
    }
    // Without a digit font, digit height falls back to the engine's small line height. With one,
    // the font is a column of ten glyphs, and digit j starts j glyph-heights down.
    this.digitHeight = this.engine.smallLineHeight;
    if (this.digitFont != null) {

      this.digitHeight = (short)(this.digitFont.getHeight() / 10);
      int offset = 0;
      for (j = 0; j < digitCodes.length; j++) {

        this.digitOffsets[digitCodes[j]] = (short)offset;
        offset += this.digitHeight;
      }
    }
    // Entering state 0 runs resetRound, so every per-round counter starts fresh.
    setState(0);
  }

  /**
   * Enters a state and starts its music. States 3 and 4 also clear the saved-game flag.
   */
  private void setState(int newState) {
    if (newState == 1) {

      // Bar layout for the mini-game: margin is a tenth of the width plus 5, top is the height
      // left after both margins, and one more bar is added for every two levels.
      int margin = 10 * this.engine.screenWidth / 100 + 5;
      int top = this.engine.screenHeight - (margin << 1);
      this.barCount = 4 + (this.level >> 1);
      int available;
      // With 240x320 at level 1: margin 29, top 262, barCount 4, available (262 - 10)/2 = 126,
      // slot 31.
      int slot = (available = top - (this.barCount + 1 << 1) >> 1) / this.barCount;
      this.totalHeight = 0;
      this.activeIndex = this.barCount - 1;
      this.choosing = false;
      this.pressedIndex = -1;
      this.hitCount = 0;
      // More than half the bars must be hit: 4 bars need 3, and at level 10 (9 bars) 5 are needed.
      this.threshold = 1 + (this.barCount >> 1);
      this.indicatorFrame = this.engine.randomInt(3);

      // Each bar gets the base slot plus a random extra taken from a shrinking budget, so the
      // lower bars, built first, can take the larger extras. totalHeight adds 2 pixels of gap per
      // bar so paint can centre the column.
      for (int row = this.barCount - 1; row >= 0; row--) {

        this.hitFlags[row] = false;
        this.choiceValues[row] = this.engine.randomInt(10);
        this.choiceHeights[row] = slot;

        int amount = this.engine.randomInt(available >> 1);
        if ((available -= amount) < 0) available = 0;

        this.choiceHeights[row] += amount;
        this.totalHeight += this.choiceHeights[row] + 2;

        this.choiceFill[row] = 0;
      }

      this.engine.playSound(5);
      this.state = newState;
    }
    else if (newState == 2) {

      this.engine.playSound(3);
      this.state = newState;
      this.choosing = false;
      this.waiting = true;
    }
    else if (newState == 0) {

      resetRound();
      this.engine.playSound(1);
      this.state = newState;
    }

    // A separate chain: for states 0 to 2, the else branch sets state again to the same value.
    // States 3 and 4 leave waiting set so paint shows the title bar.
    if (newState == 3) {

      this.engine.playSound(2);
      this.waiting = true;
      this.state = newState;
      this.engine.saveSetting(3, 0);
      this.engine.commitSettings();
    }
    else if (newState == 4) {

      this.choosing = true;
      this.waiting = true;
      this.state = newState;
      this.engine.saveSetting(3, 0);
      this.engine.commitSettings();
    }
    else {

      this.state = newState;
    }
  }

  /**
   * Restores the per-round counters for the current level and returns to state 0. level, fuel,
   * totalScore and choosing keep their values, so fuel carries over between levels.
   */
  private void resetRound() {
    this.baseSpeed = 2;
    this.scrollSpeed = this.baseSpeed;
    this.frameCounter = 0;
    this.jamCount = 0;
    this.upperCount = 0;
    this.middleCount = 0;
    this.lowerCount = 0;
    this.hitY = this.engine.screenHeight;
    for (int i = 0; i < this.laneType.length; i++) {

      this.laneType[i] = 0;
      this.laneOffset[i] = 0;
    }
    this.offsetX = 0;
    this.steerStep = 2;
    this.animTimer = 0;
    this.stage = 3;
    // Starts on frame 3, the same frame that stage 3 would select.
    this.carOffset = this.laneUnit * (this.compactLayout ? 1 : 3);
    this.playerFrame = 0;
    // Level length grows by 50 per level: 150 at level 1, 600 at level 10.
    this.distanceTotal = 100 + this.level * 50;
    this.distance = 0;
    // Centre zone per level: with laneUnit 56, (28 / 10) = 2, so the zone is 2 * 10 = 20 pixels at
    // level 1 and 2 * 1 = 2 at level 10.
    this.steerLimit = (this.laneUnit >> 1) / 10 * (10 - this.level + 1);
    // With laneUnit 56 this is 20: beyond it, on levels 7 to 9, the bonus sprite can appear.
    this.bonusThreshold = (this.laneUnit >> 1) / 10 * 10;
    this.driftTimer = 0;
    this.score = 0;
    this.reverseTimer = 0;
    this.blinkInterval = 16;
    this.flashTimer = 0;
    this.bonusActive = false;
    this.comboMultiplier = 1;
    this.multiplierTimer = 0;
    this.hitBase = 50;
    // Distance between streak checks: 150 / 50 = 3 at level 1, and 600 / 50 = 12 at level 10.
    this.hitInterval = this.distanceTotal / this.hitBase;
    this.hitCounter = this.hitInterval;
    this.streak = 0;
    this.lastHitTick = 0;
    this.alertIndex = 0;
    this.alertTimer = 0;
    this.alertCooldown = 100;
    this.coinsCollected = 0;
    this.crashCount = 0;
    this.maxStreak = 0;
    this.steerRange = this.level - 1;
    this.state = 0;
  }

  /**
   * Advances one frame for the current state. States 3 and 4 return true at once. When a key
   * changes the state, the return is false. In the mini-game, a digit key returns the result of
   * tryChoice, and a frame with no digit key returns true.
   */
  public final boolean update(boolean ok, boolean steerLeft, boolean steerRight, boolean fire, boolean choice0, boolean choice1, boolean choice2, boolean choice3, boolean choice4, boolean choice5, boolean choice6, boolean choice7, boolean choice8, boolean choice9) {
    if (this.state == 4) {
      return true;
    }

    if (this.state == 3) {
      return true;
    }

    if (this.state == 1) {

      boolean handled = true;
      updateSparks();
      if (this.waiting) {

        if (ok || choice5 || fire) {

          // Sets the field directly instead of calling setState, so resetRound does not run and
          // driving resumes with the same distance, score and effects. choosing is still true from
          // the mini-game, so the round continues without the start prompt.
          this.state = 0;
          this.waiting = false;
          handled = false;
          this.engine.playSound(1);
        }
        return handled;
      }

      if (choice0) {
        handled = tryChoice(0);
      } else if (choice1) {
        handled = tryChoice(1);
      } else if (choice2) {
        handled = tryChoice(2);
      } else if (choice3) {
        handled = tryChoice(3);
      } else if (choice4) {
        handled = tryChoice(4);
      } else if (choice5) {
        handled = tryChoice(5);
      } else if (choice6) {
        handled = tryChoice(6);
      } else if (choice7) {
        handled = tryChoice(7);
      } else if (choice8) {
        handled = tryChoice(8);
      } else if (choice9) {
        handled = tryChoice(9);
      }
      // Nothing fills until the first correct digit sets choosing.
      if (!this.choosing) return true;

      // The active bar grows one pixel per update; once full, the next bar up becomes active and
      // can accept one new press.
      this.choiceFill[this.activeIndex]++;
      if (this.choiceFill[this.activeIndex] >= this.choiceHeights[this.activeIndex]) {

        this.activeIndex--;
        if (this.activeIndex < 0) {

          this.waiting = true;
          this.activeIndex = 0;
          if (this.hitCount >= this.threshold) {

            // The bonus pays 50 per required hit and 100 per extra hit: 4 bars, threshold 3 and 4
            // hits give 150 + 100 = 250. It is added directly, so comboMultiplier does not apply.
            int bonus = 50 * this.threshold + (this.hitCount - this.threshold) * 100;
            this.score += bonus;
            this.totalScore += bonus;
          }
        }
        // Even bar indices draw a new indicator frame, which changes the indicator every second
        // bar.
        if (this.activeIndex % 2 == 0) this.indicatorFrame = this.engine.randomInt(3);

        this.pressedIndex = -1;
      }
      return handled;
    }

    if (this.state == 2) {

      if (!ok && !choice5 && !fire) {
        return true;
      }
      // A key moves to the next level; past level 10 the final state is shown instead.
      this.level++;
      if (this.level > 10) {

        setState(4);
      }
      else {

        setState(0);
      }
      return false;
    }

    // In driving, choosing false means the round has not begun, and the first ok, fire or digit-5
    // key starts it.
    if (!this.choosing)
    {
      if (!fire && !choice5 && !ok) {
        return true;
      }
      this.choosing = true;
      this.waiting = false;
      return false;
    }
    // The finish check runs before the distance step. At level 2 the total of 200 is a multiple of
    // 100, so reaching it first opens the mini-game, and the finish is caught on the next driving
    // update.
    if (this.distance >= this.distanceTotal) {

      setState(2);
      return false;
    }
    if (this.fuel <= 0) {

      setState(3);
      return false;
    }

    // steering is reversed while this effect lasts
    if (this.reverseTimer > 0) {

      this.reverseTimer--;
      if (this.reverseTimer == 0) decrementJams();

      // A left press becomes right; a right press becomes left by setting steerLeft, which the
      // left branch below tests first, so steerRight no longer matters.
      if (!steerLeft && !choice4)
      {
        if (steerRight || choice6) steerLeft = true;
      }
      else
      {
        choice4 = false;
        steerLeft = false;
        steerRight = true;
      }
    }
    if (!steerLeft && !choice4) {

      if (!steerRight && !choice6) {

        // With no steering key, the car keeps moving by three means: the leftover steerTimer
        // slide, a rightward push while an alert shows, and random drift.
        if (this.stage != 100) {

          // The slide moves steerRange >> 1 pixels per frame: at level 5, steerRange is 4, so the
          // car slides 2 pixels per frame for up to the rolled number of frames. At levels 1 and 2
          // the step is 0.
          if (this.steerTimer > 0) {

            this.steerTimer--;
            this.offsetX += this.steerRange >> 1;
          }
          if (this.steerTimer < 0) {

            this.steerTimer++;
            this.offsetX -= this.steerRange >> 1;
          }

          if (this.alertTimer > 0) this.offsetX += this.steerStep;

          // When the drift period runs out, a new random period is drawn and the drift step, half
          // of steerStep, has its sign set by that period's parity; during the period the drift is
          // applied every idle frame.
          if (this.driftTimer-- <= 0) {

            this.driftTimer = this.engine.randomInt(this.roadLeft);
            this.driftStep = this.steerStep >> 1;
            if (this.driftTimer % 2 == 0) this.driftStep = -this.driftStep;
          }
          else {

            this.offsetX += this.driftStep;
          }
        }
      }
      else {

        // Steering right moves the car steerStep pixels and rolls a new slide length; the left
        // branch below mirrors this with a negative slide.
        this.offsetX += this.steerStep;
        this.steerTimer = this.engine.randomInt(this.steerRange) << 1;
      }
    }
    else {

      this.offsetX -= this.steerStep;
      this.steerTimer = -(this.engine.randomInt(this.steerRange) << 1);
    }

    // Leaving stage 100 needs the car to be strictly inside both steering margins; it then
    // restarts the animation at stage 0 and restores the base speed.
    if (this.stage == 100 && this.offsetX > -(this.roadLeft - this.steerMargin) && this.offsetX < this.roadLeft - this.steerMargin) {

      this.stage = 0;
      this.scrollSpeed = this.baseSpeed;
    }

    // Only when the low four bits of the engine frame counter are zero, that is every 16th frame.
    // Distance, the streak countdown and hitY all move by scrollSpeed.
    if ((this.engine.frameCounter & 0xF) < 1) {

      this.distance += this.scrollSpeed;
      this.hitCounter -= this.scrollSpeed;
      this.hitY -= this.scrollSpeed;
      // Every multiple of 100 opens the mini-game: at speed 2 that takes 50 steps, or 800 frames.
      // A speed of 3 can step past a multiple without stopping on it.
      if (this.distance % 100 == 0) {

        setState(1);
        return false;
      }
    }
    // Clamping runs after the distance step and before the centre-zone test, so the test sees the
    // clamped offset.
    clampSteer();
    if (this.alertTimer > 0) this.alertTimer--;

    // Centre zone, with both bounds inclusive: plus or minus steerLimit around offsetX 0.
    if ((this.offsetX >= 0 && this.offsetX <= this.steerLimit) || (this.offsetX <= 0 && this.offsetX >= -this.steerLimit)) {

      // One check per hitInterval of distance, at most once per distance value; level 10 never
      // builds a streak. A streak of 2 scores 10, 3 scores 20, 4 scores 30, and 5 or more scores
      // 40 each, times the current multiplier.
      if (this.hitCounter <= 0 && this.distance != this.lastHitTick && this.level != 10) {

        this.streak++;
        this.lastHitTick = this.distance;
        this.hitCounter = this.hitInterval;
        this.flashTimer = 20;
        if (this.streak == 2) {

          addScore(10);
        }
        else if (this.streak == 3) {

          addScore(20);
        }
        else if (this.streak == 4) {

          addScore(30);
        }
        else if (this.streak > 4) {

          addScore(40);
        }

        if (this.streak > this.maxStreak) this.maxStreak = this.streak;
      }
      // Because of the short-circuit, the cooldown counts down only while no alert shows. The
      // alert string index is picked from 30 upward inside the centre zone and from 33 upward
      // outside it.
      if (this.alertTimer <= 0 && this.alertCooldown-- < 0) {

        this.alertIndex = 30 + this.engine.randomInt(3);
        this.alertTimer = 100;
        this.alertCooldown = 100 + this.engine.randomInt(100);
      }

    }
    else {

      // On levels 7 to 9, being past bonusThreshold on the engine frame whose low four bits equal
      // 1 shows the bonus sprite above the car and costs 5 fuel. Only one can be active at a time.
      if (this.level > 6 && this.level <= 9 && ((this.offsetX >= 0 && this.offsetX > this.bonusThreshold) || (this.offsetX <= 0 && this.offsetX < -this.bonusThreshold)) && !this.bonusActive && (this.engine.frameCounter & 0xF) == 1 && this.bonusImage != null) {

        this.bonusY = this.bonusImage.getHeight() >> 2;
        this.bonusX = this.roadLeft + this.offsetX + (this.laneUnit - this.bonusImage.getWidth() >> 1);
        this.bonusActive = true;
        this.fuel -= 5;
      }
      // Outside the centre zone, the same countdown resets the streak instead of raising it.
      if (this.hitCounter <= 0 && this.distance != this.lastHitTick) {

        this.streak = 0;
        this.lastHitTick = this.distance;
        this.hitCounter = this.hitInterval;
      }
      if (this.alertTimer <= 0 && this.alertCooldown-- < 0) {

        this.alertIndex = 33 + this.engine.randomInt(3);
        this.alertTimer = 100;
        this.alertCooldown = 100 + this.engine.randomInt(100);
      }
    }
    // The sprite rises with the scroll speed and disappears once it has risen twice its own
    // height.
    if (this.bonusActive) {

      this.bonusY += this.scrollSpeed;
      if (this.bonusY > this.bonusImage.getHeight() << 1) this.bonusActive = false;
    }
    updateSparks();

    // Post-decrement: a reload value N lets N + 2 calls pass per animation step, so the reloads of
    // 0, 1 and 2 below advance the car every 2nd, 3rd or 4th update.
    if (this.animTimer-- < 0) {

      if (!this.compactLayout) {

        // Seven frames played forward and back: 0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, then stage
        // wraps to 0. Stage 100 holds frame 3 with scrolling stopped and skips scrollRoad and
        // checkCollisions.
        switch (this.stage) {

          case 0:
            this.carOffset = 0;
            break;

          case 1:
            this.carOffset = this.laneUnit;
            break;

          case 2:
            this.carOffset = this.laneUnit << 1;
            break;

          case 3:
            this.carOffset = this.laneUnit * 3;
            break;

          case 4:
            this.carOffset = this.laneUnit << 2;
            break;

          case 5:
            this.carOffset = this.laneUnit * 5;
            break;

          case 6:
            this.carOffset = this.laneUnit * 6;
            break;

          case 7:
            this.carOffset = this.laneUnit * 5;
            break;

          case 8:
            this.carOffset = this.laneUnit << 2;
            break;

          case 9:
            this.carOffset = this.laneUnit * 3;
            break;

          case 10:
            this.carOffset = this.laneUnit << 1;
            break;

          case 11:
            this.carOffset = this.laneUnit;
            break;

          case 100:
            this.carOffset = this.laneUnit * 3;
            this.scrollSpeed = 0;
            return true;
        }

        this.stage++;
        this.stage = (this.stage > 11) ? 0 : this.stage;
      }
      else {

        // The compact sheet has four frames played as 0, 1, 2, 3, 2, 1; stage 100 holds frame 1
        // with scrolling stopped.
        switch (this.stage) {

          case 0:
            this.carOffset = 0;
            break;

          case 1:
            this.carOffset = this.laneUnit;
            break;

          case 2:
            this.carOffset = this.laneUnit << 1;
            break;

          case 3:
            this.carOffset = this.laneUnit * 3;
            break;

          case 4:
            this.carOffset = this.laneUnit << 1;
            break;

          case 5:
            this.carOffset = this.laneUnit;
            break;

          case 100:
            this.carOffset = this.laneUnit;
            this.scrollSpeed = 0;
            return true;
        }

        this.stage++;
        this.stage = (this.stage > 5) ? 0 : this.stage;
      }

      // The animation speed follows the scroll speed, so faster roads animate the car faster.
      if (this.scrollSpeed > 2) {
        this.animTimer = 0;
      } else if (this.scrollSpeed < 2) {

        this.animTimer = 2;
      }
      else {

        this.animTimer = 1;
      }
    }
    // At each multiple of blinkInterval the player frame is rolled again. Frame 1 holds for 4
    // frames and others for 16. A hit sets frame 2 with an interval of 21, which holds until the
    // next multiple of 21. The compact player sheet has only frame 0.
    if (this.engine.frameCounter % this.blinkInterval == 0) {

      this.playerFrame = this.engine.randomInt(2);
      this.blinkInterval = (this.playerFrame == 1) ? 4 : 16;
      if (this.compactLayout) this.playerFrame = 0;

    }
    // Road and objects move last, so they use this frame's scrollSpeed after clamping and any
    // effect changes.
    scrollRoad();
    checkCollisions();

    return true;
  }

  /**
   * Draws the background and then one layout by state: the summary panel (2), the mini-game panel
   * (1), or the road with its HUD, which also carries the prompts for states 0, 3 and 4. It also
   * counts down flashTimer and multiplierTimer, so those durations run in paint calls.
   */
  public final void paint(Graphics g) {
    g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
    g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // On engine screen state 18, only the background is drawn.
    if (this.engine.screenState == 18)
      return;
    // Side margin for the summary rows: 20 at 240 pixels wide, applied as a percentage, so a
    // 240-wide screen gets a 48-pixel margin.
    int hudScale = 20 * this.engine.screenWidth / 240;
    int hudMargin = this.engine.screenWidth * hudScale / 100;
    int hudMargin2 = this.engine.screenWidth * hudScale / 100;
    if (this.state == 2) {

      int scale = 10 * this.engine.screenWidth / 240;
      int inset = scale * this.engine.screenWidth / 100;
      g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
      g.setColor(this.engine.stripeColor);
      int lineY = inset + 1;
      // Horizontal lines on every second pixel row fill the panel inside a 1-pixel border; the
      // same stripes back the mini-game panel.
      int lineEnd = lineY + this.engine.screenHeight - (inset << 1) - 2;
      for (; lineY < lineEnd; lineY += 2)
      {
        g.fillRect(inset + 1, lineY, this.engine.screenWidth - (inset << 1) - 2, 1);
      }
      g.setColor(this.engine.borderColor);
      g.drawRect(inset, inset, this.engine.screenWidth - (inset << 1) - 1, this.engine.screenHeight - (inset << 1) - 1);
      int titleY = this.engine.screenHeight >> 2;
      String titleText;
      if (this.engine.languageId == 6) {

        titleText = this.engine.getString(38);
      }
      else {

        titleText = new StringBuffer().append(this.engine.getString(20)).append(" ").append(this.engine.getString(38)).toString();
      }
      int titleX;
      // If the combined title would start left of the inset, its two strings are drawn centred on
      // two lines instead.
      if ((titleX = this.engine.screenWidth - this.engine.measureText(titleText, 0, true) >> 1) < inset) {

        int levelX = this.engine.screenWidth - this.engine.measureText(this.engine.getString(20), 0, true) >> 1;
        this.engine.drawText(g, this.engine.getString(20), levelX, titleY - this.engine.smallLineHeight, 0, 0, 0, 0);

        int nameX = this.engine.screenWidth - this.engine.measureText(this.engine.getString(38), 0, true) >> 1;
        this.engine.drawText(g, this.engine.getString(38), nameX, titleY, 0, 0, 0, 0);
      }
      else {

        this.engine.drawText(g, titleText, titleX, titleY, 0, 0, 0, 0);
      }

      int statusY = titleY + (this.engine.screenHeight >> 3);
      // the stripe loop bound is reused as the style of the status line
      if ((this.engine.frameCounter & 7) > 3) lineEnd = 20;

      String statusText = new StringBuffer().append(this.engine.getString(20)).append(" ").append(Integer.toString(this.level)).append(" ").append(this.engine.getString(21)).toString();
      int statusX;
      // The status line is split the same way when it would start within twice the inset.
      if ((statusX = this.engine.screenWidth - this.engine.measureText(statusText, 1, false) >> 1) <= inset << 1) {

        int levelX = this.engine.screenWidth - this.engine.measureText(new StringBuffer().append(this.engine.getString(20)).append(" ").append(Integer.toString(this.level)).toString(), 1, false) >> 1;
        this.engine.drawText(g, new StringBuffer().append(this.engine.getString(20)).append(" ").append(Integer.toString(this.level)).toString(), levelX, statusY, 1, 16, 0, 0);

        statusY += this.engine.lineHeight + 2;
        int nameX = this.engine.screenWidth - this.engine.measureText(this.engine.getString(21), 1, false) >> 1;
        this.engine.drawText(g, this.engine.getString(21), nameX, statusY, 1, 16, 0, 0);
      }
      else {

        this.engine.drawText(g, statusText, statusX, statusY, 1, lineEnd, 0, 0);
      }
      // Each stats row is 12 pixels below the last, with the label at the left margin and the
      // value right-aligned to the same margin; the last row shows totalScore in the other font,
      // with a narrower margin.
      int rowY = statusY + 12; int labelX0 = hudMargin;
      this.engine.drawText(g, this.engine.getString(22), labelX0, rowY, 1, 16, 0, 0);
      this.engine.drawText(g, Integer.toString(this.coinsCollected), this.engine.screenWidth - this.engine.measureText(Integer.toString(this.coinsCollected), 1, false) - hudMargin2, rowY, 1, 16, 0, 0);

      int rowY2 = rowY + 12;
      this.engine.drawText(g, this.engine.getString(23), labelX0, rowY2, 1, 16, 0, 0);
      this.engine.drawText(g, Integer.toString(this.crashCount), this.engine.screenWidth - this.engine.measureText(Integer.toString(this.crashCount), 1, false) - hudMargin2, rowY2, 1, 16, 0, 0);

      int rowY3 = rowY2 + 12;
      this.engine.drawText(g, this.engine.getString(24), labelX0, rowY3, 1, 16, 0, 0);
      this.engine.drawText(g, new StringBuffer().append(Integer.toString(this.fuel)).append(" %").toString(), this.engine.screenWidth - this.engine.measureText(new StringBuffer().append(Integer.toString(this.fuel)).append(" %").toString(), 1, false) - hudMargin2, rowY3, 1, 16, 0, 0);

      int rowY4 = rowY3 + 12;
      this.engine.drawText(g, this.engine.getString(25), labelX0, rowY4, 1, 16, 0, 0);
      this.engine.drawText(g, Integer.toString(this.maxStreak), this.engine.screenWidth - this.engine.measureText(Integer.toString(this.maxStreak), 1, false) - hudMargin2, rowY4, 1, 16, 0, 0);

      int rowY5 = rowY4 + 12;
      this.engine.drawText(g, this.engine.getString(26), labelX0, rowY5, 1, 16, 0, 0);
      this.engine.drawText(g, Integer.toString(this.score), this.engine.screenWidth - this.engine.measureText(Integer.toString(this.score), 1, false) - hudMargin2, rowY5, 1, 16, 0, 0);

      int rowY6 = rowY5 + 12; int totalX = inset + (inset >> 1);
      this.engine.drawText(g, this.engine.getString(27), totalX, rowY6, 0, 0, 0, 0);
      this.engine.drawText(g, Integer.toString(this.totalScore), this.engine.screenWidth - this.engine.measureText(Integer.toString(this.totalScore), 0, true) - totalX, rowY6, 0, 0, 0, 0);

      if (this.waiting && this.engine.screenHeight >= 160) drawTitleBar(g);
      return;
    }
    if (this.state == 1) {

      drawSparks(g);
      int inset = 10 * this.engine.screenWidth / 100;
      g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
      g.setColor(this.engine.stripeColor);
      int lineY = inset + 1;
      int lineEnd = lineY + this.engine.screenHeight - (inset << 1) - 2;
      for (; lineY < lineEnd; lineY += 2)
      {
        g.fillRect(inset + 1, lineY, this.engine.screenWidth - (inset << 1) - 2, 1);
      }
      g.setColor(this.engine.borderColor);
      g.drawRect(inset, inset, this.engine.screenWidth - (inset << 1) - 1, this.engine.screenHeight - (inset << 1) - 1);
      // Centres the column of bars, using totalHeight from setState, inside the panel.
      int listTop = inset + 5 + (this.engine.screenHeight - this.totalHeight - (inset << 1) - 2 >> 1);
      g.setColor(this.engine.highlightColor);
      int offsetSum = 0;
      // First pass: paints every bar in the highlight colour and writes its digit to the right,
      // vertically centred on the bar.
      for (int c = 0; c < this.barCount; c++) {

        int rowTop = listTop + offsetSum;
        int bx = inset << 1;
        g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        g.fillRect(bx, rowTop, inset << 1, this.choiceHeights[c]);
        drawDigits(g, Integer.toString(this.choiceValues[c]), bx + (inset << 1) + 5, rowTop + (this.choiceHeights[c] - this.digitHeight >> 1));

        offsetSum += this.choiceHeights[c] + 2;
      }

      int fillSum = 0;
      // Second pass: bars from activeIndex down have their fill drawn from the bottom up, in
      // shadowColor if hit and selectColor if missed, and every bar gets an outline.
      for (int c = 0; c < this.barCount; c++) {

        int rowTop = listTop + fillSum;
        int bx = inset << 1;
        if (c >= this.activeIndex) {

          if (this.hitFlags[c]) {
            g.setColor(this.engine.shadowColor);
          } else {
            g.setColor(this.engine.selectColor);
          }  g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
          g.fillRect(bx, rowTop + (this.choiceHeights[c] - this.choiceFill[c]), inset << 1, this.choiceFill[c]);
        }
        g.setColor(this.engine.cursorColor);
        g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
        g.drawRect(bx, rowTop, (inset << 1) - 1, this.choiceHeights[c] - 1);

        fillSum += this.choiceHeights[c] + 2;
      }

      // The indicator sheet is clipped to one frame and shifted left by indicatorFrame frame
      // widths.
      int indicatorY = this.engine.screenHeight - this.indicatorHeight, indicatorX = this.engine.screenWidth - this.indicatorWidth - 2;
      if (this.indicatorImage != null) {

        g.setClip(indicatorX, indicatorY, this.indicatorWidth, this.indicatorHeight);
        g.drawImage(this.indicatorImage, indicatorX - this.indicatorWidth * this.indicatorFrame, indicatorY, Graphics.TOP | Graphics.LEFT);
      }

      int hintBaseY = indicatorY - (this.engine.smallLineHeight - 2);
      // Centres the hit count and the needed count within the bar column's width, but keeps the
      // text at least 2 pixels inside the inset; it is placed midway between the panel top and the
      // list.
      int countX = inset - ((inset << 1) - this.engine.measureText(new StringBuffer().append(Integer.toString(this.hitCount)).append(" ").append(this.engine.getString(49)).append(" ").append(Integer.toString(this.threshold)).toString(), 0, true) >> 1);
      int countX2 = (countX < inset + 2) ? (inset + 2) : countX;
      this.engine.drawText(g, new StringBuffer()
          .append(Integer.toString(this.hitCount))
          .append(" ").append(this.engine.getString(49))
          .append(" ").append(Integer.toString(this.threshold))
          .toString(), countX2, inset + (listTop - inset - this.engine.smallLineHeight >> 1), 0, 0, 0, 0);
      if (this.waiting) {

        drawTitleBar(g);
        int hintY = hintBaseY + (this.indicatorHeight - 2);
        int blink = ((this.engine.frameCounter & 7) > 3) ? 4 : 0;
        // When the bars are done, one of two strings is drawn at the right depending on whether
        // hitCount reached threshold.
        if (this.hitCount >= this.threshold) {

          int winX = this.engine.screenWidth - this.engine.measureText(this.engine.getString(47), 0, true) - 2;
          this.engine.drawText(g, this.engine.getString(47), winX, hintY, 0, blink, 0, 0); return;
        }
        int loseX = this.engine.screenWidth - this.engine.measureText(this.engine.getString(48), 0, true) - 2;
        this.engine.drawText(g, this.engine.getString(48), loseX, hintY, 0, blink, 0, 0);
        return;
      }
      String hint = this.engine.getString(39);
      // Before the first bar has been answered, the hint adds that bar's digit to a separate
      // string.
      if (this.activeIndex == this.barCount - 1 && this.pressedIndex == -1) {

        hint = new StringBuffer().append(this.engine.getString(43)).append(" ").append(Integer.toString(this.choiceValues[this.activeIndex])).toString();
      }
      int pad = ((this.engine.frameCounter & 7) > 3) ? 4 : 0;
      int hintX = this.engine.screenWidth - this.engine.measureText(hint, 0, true) >> 1;
      int hintY = this.engine.screenHeight - this.engine.smallLineHeight - 2;
      int font = 0;
      // If the hint is wider than the screen, it is redrawn in the other font with its style value
      // raised by 16.
      if (hintX < 0) {

        pad += 16;
        hintX = this.engine.screenWidth - this.engine.measureText(hint, 1, false) >> 1;
        hintY = this.engine.screenHeight - this.engine.lineHeight - 2;
        font = 1;
      }
      this.engine.drawText(g, hint, hintX, hintY, font, pad, 0, 0);
      return;
    }
    drawSparks(g);
    // Each strip is clipped to one row's size, and the road sheet is lifted by stripRow so that
    // row shows through.
    int lane; for (lane = 0; lane < this.stripX.length; lane++) {

      g.setClip(this.stripX[lane], this.stripY[lane], this.roadWidth, this.rowHeight);
      g.drawImage(this.roadImage, this.stripX[lane], this.stripY[lane] - this.stripRow[lane], Graphics.TOP | Graphics.LEFT);
    }
    drawObstacles(g);

    // The car frame index also selects the player's x shift and y offset, so the player sprite
    // stays on the animated car.
    lane = this.carOffset / this.laneUnit;
    int drift = this.roadLeft + this.offsetX, roadY = this.roadTop, carX = drift + this.laneShifts[lane];
    int carY = roadY + this.laneOffsets[lane];
    g.setClip(carX, carY, this.playerWidth, this.playerFrameHeight);
    g.drawImage(this.playerImage, carX, carY - this.playerFrame * this.playerFrameHeight, Graphics.TOP | Graphics.LEFT);

    if (this.bonusActive) {

      // bonusY grows as the sprite rises, so its top moves up from the car's bottom edge.
      int bonusRowY = this.roadTop, bonusDrawY = bonusRowY + (this.carHeight - this.bonusY);
      g.setClip(this.bonusX, bonusDrawY, this.bonusImage.getWidth(), this.bonusImage.getHeight());
      g.drawImage(this.bonusImage, this.bonusX, bonusDrawY, Graphics.TOP | Graphics.LEFT);
    }

    int carBaseX = this.roadLeft + this.offsetX, y1 = this.roadTop;
    g.setClip(carBaseX, y1, this.laneUnit, this.carHeight);
    // The sheet is shifted left by carOffset to show one frame.
    g.drawImage(this.carImage, carBaseX - this.carOffset, y1, Graphics.TOP | Graphics.LEFT);

    if (this.alertTimer > 0) {

      if (this.alertImage != null) {

        int alertX = this.engine.screenWidth - this.alertImage.getWidth();
        int alertY = this.engine.screenHeight - this.alertImage.getHeight();
        g.setClip(alertX, alertY, this.alertImage.getWidth(), this.alertImage.getHeight());
        g.drawImage(this.alertImage, alertX, alertY, Graphics.TOP | Graphics.LEFT);
      }
      // The alert text shows for four frames out of every eight; smoke puffs are drawn across a
      // band 32 pixels wider than the text on each side.
      int alertW = this.engine.measureText(this.engine.getString(this.alertIndex), 0, true);
      int alertPad = 32 - this.engine.smallLineHeight >> 1;
      int alertTextX = this.engine.screenWidth - alertW >> 1;
      if ((this.engine.frameCounter & 7) > 3)
        this.engine.drawText(g, this.engine.getString(this.alertIndex), alertTextX, this.engine.screenHeight - 32 + alertPad, 0, 0, 0, 0);
      drawSmoke(g, alertTextX - 32, this.engine.screenHeight - alertPad, alertW + 64, alertPad);
    }

    // Progress runs from 0 to 100; for example, distance 75 of 150 gives 50.
    int progressPct = this.distance * 100 / this.distanceTotal;
    int px = 0;
    if (this.progressImage != null) {

      // The progress sheet's bottom half is the empty track and its top half is the fill; each
      // tile draws the track, and the fill is clipped to the progress width measured from x 0,
      // e.g. 96 pixels at 40% of 240.
      int barH = this.progressImage.getHeight() >> 1;
      for (; px < this.engine.screenWidth; px += this.progressImage.getWidth()) {

        g.setClip(px, 2, this.progressImage.getWidth(), barH);
        g.drawImage(this.progressImage, px, 2 - barH, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 2, this.engine.screenWidth * progressPct / 100, barH);
        g.drawImage(this.progressImage, px, 2, Graphics.TOP | Graphics.LEFT);
      }
    } else {

      g.setClip(0, 2, this.engine.screenWidth, 10);
      g.setColor(this.engine.warnColor);
      g.fillRect(0, 2, this.engine.screenWidth, 10);
      g.setColor(this.engine.okColor);
      g.fillRect(0, 2, this.engine.screenWidth * progressPct / 100, 10);
    }

    int gaugeW;
    int gaugeH;
    // Gauge sheet halves: the left half is drawn in full, then the right half covers the top part
    // for spent fuel. For example, height 80 and fuel 75 give an 80 - 60 = 20 pixel band. Screens
    // under 126 lines show only the top half of the sheet's height.
    if (this.gaugeImage != null) {

      gaugeW = this.gaugeImage.getWidth() >> 1;
      gaugeH = this.gaugeImage.getHeight();
      if (this.engine.screenHeight < 126) gaugeH >>= 1;
      g.setClip(8, 32, gaugeW, gaugeH + 1);
      g.drawImage(this.gaugeImage, 8, 32, Graphics.TOP | Graphics.LEFT);
      g.setColor(0);
      g.drawLine(8, 32 + gaugeH, 8 + gaugeW, 32 + gaugeH);

      g.setClip(8, 32, gaugeW, gaugeH - gaugeH * this.fuel / 100);
      g.drawImage(this.gaugeImage, 8 - gaugeW, 32, Graphics.TOP | Graphics.LEFT);
    }
    else {

      // Without a gauge image, the bar scales from 12 by 120 pixels at 240 by 320 and is drawn in
      // two colours the same way.
      gaugeW = 12 * this.engine.screenWidth / 240;
      gaugeH = 120 * this.engine.screenHeight / 320;
      g.setClip(8, 32, gaugeW, gaugeH);
      g.setColor(this.engine.cancelColor);
      g.fillRect(8, 32, gaugeW, gaugeH);
      g.setColor(this.engine.hintColor);
      g.fillRect(8, 32, gaugeW, gaugeH - gaugeH * this.fuel / 100);
    }

    int textY = 32 + gaugeH + 4;
    this.engine.drawText(g, "g", 8 + (gaugeW - this.engine.measureText("g", 0, true)), 32 - this.engine.smallLineHeight - 1, 0, 0, 0, 0);

    // Right-aligned 5 pixels from the edge, using digitWidth's estimate of the drawn width.
    drawDigits(g, Integer.toString(this.totalScore), this.engine.screenWidth - digitWidth(this.totalScore) - 5, 15);

    // A streak of n shows n - 1 under a label, blinking for the 20 frames after each streak rise,
    // with smoke beneath.
    if (this.streak > 1) {

      int blinkOff = 0;
      if (this.flashTimer > 0) {

        this.flashTimer--;
        if ((this.engine.frameCounter & 7) > 3) blinkOff = 4;

      }
      int comboW = this.engine.measureText(this.engine.getString(28), 1, false);
      this.engine.drawText(g, this.engine.getString(28), 5, textY, 1, blinkOff + 16, 0, 0);
      this.engine.drawText(g, Integer.toString(this.streak - 1), 5 + (comboW - this.engine.measureText(Integer.toString(this.streak - 1), 1, false) >> 1), this.engine.lineHeight + 2 + textY, 1, blinkOff + 16, 0, 0);

      drawSmoke(g, 0, textY + 15, comboW + 20, 32);
    }

    int comboY = 15 + this.digitHeight + 2;
    // Text style 4 normally, dropping to 0 for four of every eight frames while more than 100
    // frames remain. The image version is drawn only at style 4, so it blinks for the first 60 of
    // the 160 frames.
    if (this.multiplierTimer > 0) {

      this.multiplierTimer--;
      int comboOff = 4;
      if (this.multiplierTimer > 100 && (this.engine.frameCounter & 7) > 3) comboOff = 0;

      if (this.comboImage == null) {

        this.engine.drawText(g, new StringBuffer().append("X").append(Integer.toString(this.comboMultiplier)).toString(), this.engine.screenWidth - 5 - this.engine.measureText(new StringBuffer().append("X").append(Integer.toString(this.comboMultiplier)).toString(), 0, true), comboY, 0, comboOff, 0, 0);

      }
      else if (comboOff == 4) {

        int comboX = this.engine.screenWidth - 5 - this.comboImage.getWidth(), comboH = this.comboImage.getHeight() / 3;
        g.setClip(comboX, comboY, this.comboImage.getWidth(), comboH);
        // Multipliers 2, 4 and 6 select sheet frames 0, 1 and 2: (m >> 1) - 1.
        g.drawImage(this.comboImage, comboX, comboY - ((this.comboMultiplier >> 1) - 1) * comboH, Graphics.TOP | Graphics.LEFT);
      }

      if (this.multiplierTimer == 0) this.comboMultiplier = 1;

    }
    byte smallLineHeight = this.engine.smallLineHeight;
    // Effect icons form a column at the right under the multiplier; each row is laneHeight minus 6
    // pixels lower, so the icons overlap by 6.
    int rightX = this.engine.screenWidth - this.laneWidth - 5;
    int rowBaseY = comboY + smallLineHeight;
    int jamStep = 6;
    int rowH = this.laneHeight;
    // a single-row sheet has no highlighted frames
    if (this.itemImage.getHeight() == this.laneHeight) {

      rowH = 0;
      jamStep = 0;
    }
    if (this.reverseTimer > 0) {

      // The icon in row 0 switches between sheet rows 1 and 2 every four frames; the others stay
      // on row 1. Each icon uses the same sheet cell as the object that caused it.
      int jamY = rowBaseY + this.upperCount * (this.laneHeight - jamStep);
      int jamH = rowH;
      if (this.upperCount == 0 && (this.engine.frameCounter & 7) > 3) jamH += rowH;

      g.setClip(rightX, jamY, this.laneWidth, this.laneHeight);
      g.drawImage(this.itemImage, rightX - (this.laneWidth << 1), jamY - jamH, Graphics.TOP | Graphics.LEFT);
    }
    if (this.leftJamTimer > 0) {

      int jamY = rowBaseY + this.middleCount * (this.laneHeight - jamStep);
      int jamH = rowH;
      if (this.middleCount == 0 && (this.engine.frameCounter & 7) > 3) jamH += rowH;
      g.setClip(rightX, jamY, this.laneWidth, this.laneHeight);
      g.drawImage(this.itemImage, rightX - this.laneWidth, jamY - jamH, Graphics.TOP | Graphics.LEFT);
    }
    if (this.rightJamTimer > 0) {

      int jamY = rowBaseY + this.lowerCount * (this.laneHeight - jamStep);
      int jamH = rowH;
      if (this.lowerCount == 0 && (this.engine.frameCounter & 7) > 3) jamH += rowH;

      g.setClip(rightX, jamY, this.laneWidth, this.laneHeight);
      g.drawImage(this.obstacleImage, rightX - (this.laneWidth << 1), jamY - jamH, Graphics.TOP | Graphics.LEFT);
    }

    // Before the round starts, a blinking prompt is drawn at about 3/8 of the screen height, with
    // the level line above it.
    if (!this.choosing) {

      int blinkO = 0;
      if ((this.engine.frameCounter & 7) > 3) blinkO = 4;

      int titleX = this.engine.screenWidth - this.engine.measureText(this.engine.getString(40), 0, true) >> 1;
      int quarterY = this.engine.screenHeight - this.engine.smallLineHeight >> 2;
      int qtrY = quarterY + (quarterY >> 1);
      this.engine.drawText(g, this.engine.getString(40), titleX, qtrY, 0, blinkO, 0, 0);

      int levelW = this.engine.screenWidth - this.engine.measureText(new StringBuffer().append(this.engine.getString(20)).append(" ").append(Integer.toString(this.level)).toString(), 0, true) >> 1;
      this.engine.drawText(g, new StringBuffer().append(this.engine.getString(20)).append(" ").append(Integer.toString(this.level)).toString(), levelW, qtrY - this.engine.smallLineHeight, 0, 0, 0, 0);

      // Levels 4 to 6 and 7 to 9 each get an image and a text. panelW becomes the image's x, and
      // the text is right-aligned to the image's right edge; on screens under 160 lines the panel
      // starts from the bottom.
      if (this.level >= 4 && this.level <= 9) {

        int imgIndex = 0; int textKey = 45;
        if (this.level > 6) { imgIndex = 1; textKey = 50; }

        int panelX = this.engine.screenWidth * 5 / 100;
        int panelW = this.engine.screenWidth - (panelX << 1);
        int panelY = this.engine.screenHeight - (this.engine.lineHeight << 2);
        if (this.engine.screenHeight < 160) panelY = this.engine.screenHeight;
        int imgH = 0;
        int imgW = 0;
        if (this.overlayImages[imgIndex] != null) {

          imgW = this.overlayImages[imgIndex].getWidth();
          imgH = this.overlayImages[imgIndex].getHeight();
          panelW -= imgW;
          panelY -= imgH + this.engine.lineHeight + 6;
          g.setClip(panelW, panelY, this.overlayImages[imgIndex].getWidth(), this.overlayImages[imgIndex].getHeight());
          g.drawImage(this.overlayImages[imgIndex], panelW, panelY, Graphics.TOP | Graphics.LEFT);
        }
        int textX = panelW + imgW - this.engine.measureText(this.engine.getString(textKey), 1, false);
        this.engine.drawText(g, this.engine.getString(textKey), textX, panelY + imgH + 2, 1, 20, 0, 0);
      }
    }

    if (this.waiting && this.engine.screenHeight >= 160) drawTitleBar(g);

    // The fuel-out and final messages are drawn over the road and end paint, so the corner
    // triangle is skipped.
    if (this.state == 3) {

      if (this.waiting) drawTitleBar(g);

      g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
      int blinkP = 0;
      if ((this.engine.frameCounter & 7) > 3) blinkP = 4;

      int msgX = this.engine.screenWidth - this.engine.measureText(this.engine.getString(29), 0, true) >> 1;
      int msgY = this.engine.screenHeight - this.engine.smallLineHeight >> 1;
      this.engine.drawText(g, this.engine.getString(29), msgX, msgY, 0, blinkP, 0, 0); return;
    }  if (this.state == 4) {

      if (this.waiting) drawTitleBar(g);

      g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
      int blinkQ = 0;
      if ((this.engine.frameCounter & 7) > 3) blinkQ = 4;

      int msgX = this.engine.screenWidth - this.engine.measureText(this.engine.getString(41), 0, true) >> 1;
      int msgY = this.engine.screenHeight - this.engine.smallLineHeight >> 1;
      this.engine.drawText(g, this.engine.getString(41), msgX, msgY, 0, blinkQ, 0, 0);
      return;
    }
    // small triangle in the lower right corner
    int dotX = 7;
    // Draws four rows, each one pixel lower and narrower: dotX 7 spans dotRight to dotRight + 7,
    // then 6 spans +1 to +6, 5 spans +2 to +5, and 4 spans +3 to +4.
    int dotRight = this.engine.screenWidth - 7 - 4;
    int dotY = this.engine.screenHeight - 7 - 1;
    g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
    g.setColor(this.engine.titleColor);
    while (dotX > 3)
    {
      g.drawLine(dotRight + 7 - dotX, dotY, dotRight + dotX, dotY);
      dotX--;
      dotY++;
    }
  }

  /**
   * A filled band four line heights above the bottom, with one string centred in it; paint draws
   * it whenever a screen waits for a key.
   */
  private void drawTitleBar(Graphics g) {
    g.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);
    g.setColor(this.engine.footerColor);
    int textX = this.engine.screenWidth - this.engine.measureText(this.engine.getString(44), 1, false) >> 1;
    int textY = this.engine.screenHeight - (this.engine.lineHeight << 2);
    g.fillRect(0, textY - 2, this.engine.screenWidth, this.engine.lineHeight + 4);
    this.engine.drawText(g, this.engine.getString(44), textX, textY, 1, 16, 0, 0);
  }

  /**
   * Called when an effect ends: every icon row above 0 moves up one, and the active count drops.
   * It does nothing if no effect was counted.
   */
  private void decrementJams() {
    if (this.jamCount == 0)
      return;
    this.upperCount = (this.upperCount > 0) ? (this.upperCount - 1) : this.upperCount;
    this.middleCount = (this.middleCount > 0) ? (this.middleCount - 1) : this.middleCount;
    this.lowerCount = (this.lowerCount > 0) ? (this.lowerCount - 1) : this.lowerCount;
    this.jamCount--;
  }

  /**
   * Counts the three effect timers that are still running; callers read the count before starting
   * their own timer, so their icon takes the next row.
   */
  private void countJams() {
    this.jamCount = 0;
    if (this.reverseTimer > 0) this.jamCount++;
    if (this.leftJamTimer > 0) this.jamCount++;
    if (this.rightJamTimer > 0) this.jamCount++;
  }

  /**
   * Draws a number from the digit column, with '1' glyphs only 7 pixels wide. The start moves
   * right by what the narrow ones save, so the right end stays where full-width digits would end.
   * For example, a 12-wide font and "10" start 5 pixels in, draw '1' at x + 5 and '0' at x + 12,
   * and end at x + 24.
   */
  private void drawDigits(Graphics g, String s, int x, int y) {
    int runX = 0;
    int totalW = 0;
    if (this.digitFont == null) {

      this.engine.drawText(g, s, x, y, 0, 0, 0, 0);
      return;
    }
    for (int c = 0; c < s.length(); c++)
      totalW += (s.charAt(c) == '1') ? (this.digitFont.getWidth() - 7) : 0;
    int startX = x + totalW;
    for (int c = 0; c < s.length(); c++) {

      int glyphX = startX + runX;
      int shift = (s.charAt(c) == '1') ? (this.digitFont.getWidth() - 7) : 0;
      g.setClip(glyphX, y, this.digitFont.getWidth(), this.digitHeight);
      g.drawImage(this.digitFont, glyphX - shift, y - this.digitOffsets[s.charAt(c)], Graphics.TOP | Graphics.LEFT);
      runX += (
        s.charAt(c) == '1') ? 7 : this.digitFont.getWidth();
    }
  }

  /**
   * Width as if every digit were full width, for 1 to 5 digits; values of 100000 or more return 0.
   * This matches where drawDigits ends its run.
   */
  private int digitWidth(int value) {
    if (this.digitFont == null)
      return this.engine.measureText(Integer.toString(value), 0, true);
    if (value < 10)
      return this.digitFont.getWidth();
    if (value < 100)
      return this.digitFont.getWidth() << 1;
    if (value < 1000)
      return 3 * (this.digitFont.getWidth());
    if (value < 10000)
      return this.digitFont.getWidth() << 2;
    if (value < 100000)
      return 5 * (this.digitFont.getWidth());
    return 0;
  }

  /**
   * Pins the car at either steering margin; touching it drops the speed to 1, plays the hit frame,
   * and costs 1 fuel on every 15th engine frame.
   */
  private void clampSteer() {
    if (this.offsetX <= -(this.roadLeft - this.steerMargin)) {

      this.offsetX = -(this.roadLeft - this.steerMargin);
      this.scrollSpeed = 1;
      startPlayerHit();
      if (this.engine.frameCounter % 15 == 0) this.fuel--;
    }
    else if (this.offsetX >= this.roadLeft - this.steerMargin) {

      this.offsetX = this.roadLeft - this.steerMargin;
      this.scrollSpeed = 1;
      startPlayerHit();
      if (this.engine.frameCounter % 15 == 0) this.fuel--;
    }
  }

  /**
   * Post-decrement with a reload of 4 re-rolls all four splashes on every sixth call. Even indices
   * go near the right edge and odd ones near the left, between a quarter and half of the screen
   * height.
   */
  private void updateSparks() {
    if (this.sparkTimer-- < 0) {

      int baseY = this.engine.screenHeight >> 2;
      int spread = this.engine.screenWidth >> 3;
      for (int s = 0; s < this.sparkType.length; s++) {

        if (s % 2 == 0) {
          this.sparkX[s] = this.engine.screenWidth - (this.engine.randomInt(spread) << 1);
        } else {
          this.sparkX[s] = this.engine.randomInt(spread);
        }  this.sparkY[s] = baseY + this.engine.randomInt(baseY);
        this.sparkType[s] = this.engine.randomInt(3);
      }
      this.sparkTimer = 4;
    }
  }

  /**
   * Fills a free slot with a new object at the bottom centre, plus a random x within one cell
   * width, at the second size row. It returns without resetting the spawn countdown when all ten
   * slots are busy.
   */
  private void spawnObstacle() {
    int slot = -1;
    // The loop keeps overwriting, so the highest free index is used.
    for (int k = 0; k < this.laneType.length; k++) {

      if (this.laneType[k] == 0) slot = k;
    }
    if (slot == -1)
      return;
    this.laneX[slot] = (this.engine.screenWidth >> 1) - (this.laneWidth >> 1) + this.engine.randomInt(this.laneWidth);
    this.laneY[slot] = this.engine.screenHeight;
    this.laneOffset[slot] = this.laneHeight << 1;
    // The roll range widens with level, and results above 9 are remapped to types 6 to 9. At level
    // 5 the roll has 13 outcomes, so higher levels bring more crash and effect objects.
    this.laneType[slot] = 1 + this.engine.randomInt(9 + (this.level - 1));
    if (this.laneType[slot] > 9) this.laneType[slot] = 6 + this.engine.randomInt(4);

    // only one of each effect item at a time
    if (this.laneType[slot] == 9) {

      // The checks are separate ifs, so a 9 rerolled to 8 is then tested by the type 8 block, and
      // an 8 rerolled to 7 by the type 7 block.
      for (int k = 0; k < this.laneType.length; k++) {

        if (slot != k && (
          this.laneType[k] == 9 || this.reverseTimer > 0))
          this.laneType[slot] = 1 + this.engine.randomInt(8);
      }
    }  if (this.laneType[slot] == 8) {

      for (int k = 0; k < this.laneType.length; k++) {

        if (slot != k && (
          this.laneType[k] == 8 || this.leftJamTimer > 0))
          this.laneType[slot] = 1 + this.engine.randomInt(7);
      }
    }  if (this.laneType[slot] == 7) {

      for (int k = 0; k < this.laneType.length; k++) {

        if (slot != k && (
          this.laneType[k] == 7 || this.rightJamTimer > 0))
          this.laneType[slot] = 1 + this.engine.randomInt(6);
      }
    }
    // The next spawn waits 60 frames plus a random amount.
    this.spawnTimer = 60 + this.engine.randomInt(125);
  }

  /**
   * Tests each object against the car, applies the effect of the first one hit, then moves the
   * remaining objects up, resizes them, frees those past the top limit, and counts down the effect
   * timers and the spawn countdown.
   */
  private void checkCollisions() {
    // The hit box is the middle half of the car frame along a line one cell above the car's
    // bottom. With laneUnit 56 it is 14 to 42 pixels right of the car's x.
    int left = this.roadLeft + this.offsetX + (this.laneUnit >> 2);
    int bottom = this.roadTop + this.carHeight - this.laneHeight;
    int right = left + (this.laneUnit >> 1);
    int margin = this.laneWidth >> 2;
    for (int idx = 0; idx < this.laneType.length; idx++) {

      if (this.laneType[idx] != 0) {

        int hit = 0;
        // The object must cross the line vertically, and either of its edges, each moved a quarter
        // cell inward, must fall strictly inside the hit box.
        if (this.laneY[idx] < bottom && this.laneY[idx] + this.laneHeight > bottom) {

          if (this.laneX[idx] + margin > left && this.laneX[idx] + margin < right) hit = 1;

          else if (this.laneX[idx] + this.laneWidth - margin > left && this.laneX[idx] + this.laneWidth - margin < right) hit = 1;

          if (hit != 0) {
            switch (this.laneType[idx]) {

              case 1:
                this.coinsCollected++;
                addScore(25);
                break;

              case 2:
                this.coinsCollected++;
                this.fuel += 5;
                // Fuel above 100 is capped, and 5 points are paid instead.
                if (this.fuel > 100) {

                  addScore(5);
                  this.fuel = 100;
                }
                break;

              case 3:
                this.coinsCollected++;
                this.comboMultiplier = 2;
                this.multiplierTimer = 160;
                break;

              case 4:
                this.coinsCollected++;
                this.comboMultiplier = 4;
                this.multiplierTimer = 160;
                break;

              case 5:
                this.coinsCollected++;
                this.comboMultiplier = 6;
                this.multiplierTimer = 160;
                break;

              case 6:
                this.crashCount++;
                this.fuel -= 5;
                startPlayerHit();
                break;

              case 7:
                // Effects are counted before this effect's timer is set, so a new icon takes the
                // HUD slot after the ones already showing. Example: steering reversed, then a type
                // 7 item gives lowerCount 1.
                countJams();
                this.lowerCount = this.jamCount;
                this.baseSpeed = 1;
                this.scrollSpeed = this.baseSpeed;
                this.rightJamTimer = 100;
                this.coinsCollected++;
                break;

              case 8:
                countJams();
                this.middleCount = this.jamCount;
                this.baseSpeed = 3;
                this.scrollSpeed = this.baseSpeed;
                this.leftJamTimer = 100;
                this.crashCount++;
                startPlayerHit();
                break;

              case 9:
                countJams();
                this.upperCount = this.jamCount;
                this.crashCount++;
                this.reverseTimer = 200;
                startPlayerHit();
                break;
            }
            this.laneType[idx] = 0;
            // Returning here skips moving the other objects, the effect timers and the spawn
            // countdown for this frame.
            return;
          }
        }
        this.laneY[idx] = this.laneY[idx] - this.scrollSpeed;
        // Objects are freed at the top road boundary, 12 pixels higher on screens under 120 lines;
        // the space below it is split into four size bands.
        int limit = (this.engine.screenHeight < 120) ? (this.rowBoundary[0] - 12) : this.rowBoundary[0];
        int band = this.engine.screenHeight - limit >> 2;
        // items grow as they come nearer
        if (this.laneY[idx] > this.engine.screenHeight - band) {

          this.laneOffset[idx] = this.laneHeight * 3;
        } else if (this.laneY[idx] > this.engine.screenHeight - (band << 1)) {

          this.laneOffset[idx] = this.laneHeight << 1;
        } else if (this.laneY[idx] > this.engine.screenHeight - band * 3) {

          this.laneOffset[idx] = this.laneHeight;
        }
        else {

          this.laneOffset[idx] = 0;
        }
        // A one-row obstacle sheet has no size rows, so every object draws at offset 0.
        if (this.obstacleImage.getHeight() == this.laneHeight) this.laneOffset[idx] = 0;
        if (this.laneY[idx] < limit) this.laneType[idx] = 0;
      }
    }
    // Only one timer runs at a time: while the speed-up lasts, the slow-down waits. When one ends,
    // the base speed becomes that of the other if it is still active, or 2 otherwise.
    if (this.leftJamTimer > 0) {

      this.leftJamTimer--;
      if (this.leftJamTimer == 0) {

        this.baseSpeed = (this.rightJamTimer > 0) ? 1 : 2;
        this.scrollSpeed = this.baseSpeed;
        decrementJams();
      }

    } else if (this.rightJamTimer > 0) {

      this.rightJamTimer--;
      if (this.rightJamTimer == 0) {

        this.baseSpeed = (this.leftJamTimer > 0) ? 3 : 2;
        this.scrollSpeed = this.baseSpeed;
        decrementJams();
      }
    }

    if (this.spawnTimer-- < 0) spawnObstacle();

  }

  /**
   * Types map to sheet columns: obstacle sheet columns 1, 0, 3, 4, 5 and 2 for types 1 to 5 and 7,
   * and item sheet columns 0, 1 and 2 for types 6, 8 and 9. Empty slots (type 0) draw nothing.
   */
  private void drawObstacles(Graphics g) {
    for (int idx = 0; idx < this.laneType.length; idx++) {

      switch (this.laneType[idx]) {

        case 1:
          g.setClip(this.laneX[idx], this.laneY[idx], this.laneWidth, this.laneHeight);
          g.drawImage(this.obstacleImage, this.laneX[idx] - this.laneWidth, this.laneY[idx] - this.laneOffset[idx], Graphics.TOP | Graphics.LEFT);
          break;

        case 2:
          g.setClip(this.laneX[idx], this.laneY[idx], this.laneWidth, this.laneHeight);
          g.drawImage(this.obstacleImage, this.laneX[idx], this.laneY[idx] - this.laneOffset[idx], Graphics.TOP | Graphics.LEFT);
          break;

        case 3:
          g.setClip(this.laneX[idx], this.laneY[idx], this.laneWidth, this.laneHeight);
          g.drawImage(this.obstacleImage, this.laneX[idx] - 3 * this.laneWidth, this.laneY[idx] - this.laneOffset[idx], Graphics.TOP | Graphics.LEFT);
          break;

        case 4:
          g.setClip(this.laneX[idx], this.laneY[idx], this.laneWidth, this.laneHeight);
          g.drawImage(this.obstacleImage, this.laneX[idx] - (this.laneWidth << 2), this.laneY[idx] - this.laneOffset[idx], Graphics.TOP | Graphics.LEFT);
          break;

        case 5:
          g.setClip(this.laneX[idx], this.laneY[idx], this.laneWidth, this.laneHeight);
          g.drawImage(this.obstacleImage, this.laneX[idx] - this.laneWidth * 5, this.laneY[idx] - this.laneOffset[idx], Graphics.TOP | Graphics.LEFT);
          break;

        case 6:
          g.setClip(this.laneX[idx], this.laneY[idx], this.laneWidth, this.laneHeight);
          g.drawImage(this.itemImage, this.laneX[idx], this.laneY[idx] - this.laneOffset[idx], Graphics.TOP | Graphics.LEFT);
          break;

        case 7:
          g.setClip(this.laneX[idx], this.laneY[idx], this.laneWidth, this.laneHeight);
          g.drawImage(this.obstacleImage, this.laneX[idx] - (this.laneWidth << 1), this.laneY[idx] - this.laneOffset[idx], Graphics.TOP | Graphics.LEFT);
          break;

        case 8:
          g.setClip(this.laneX[idx], this.laneY[idx], this.laneWidth, this.laneHeight);
          g.drawImage(this.itemImage, this.laneX[idx] - this.laneWidth, this.laneY[idx] - this.laneOffset[idx], Graphics.TOP | Graphics.LEFT);
          break;

        case 9:
          g.setClip(this.laneX[idx], this.laneY[idx], this.laneWidth, this.laneHeight);
          g.drawImage(this.itemImage, this.laneX[idx] - (this.laneWidth << 1), this.laneY[idx] - this.laneOffset[idx], Graphics.TOP | Graphics.LEFT);
          break;
      }
    }
  }

  /**
   * Type 0 shows the sheet's top square at full width; types 1 and 2 show the left and right
   * half-size squares just below it.
   */
  private void drawSparks(Graphics g) {
    if (this.splashImage == null)
      return;
    for (int idx = 0; idx < this.sparkType.length; idx++) {

      switch (this.sparkType[idx]) {

        case 0:
          g.setClip(this.sparkX[idx], this.sparkY[idx], this.splashImage.getWidth(), this.splashImage.getWidth());
          g.drawImage(this.splashImage, this.sparkX[idx], this.sparkY[idx], Graphics.TOP | Graphics.LEFT);
          break;

        case 1:
          g.setClip(this.sparkX[idx], this.sparkY[idx], this.splashImage.getWidth() >> 1, this.splashImage.getWidth() >> 1);
          g.drawImage(this.splashImage, this.sparkX[idx], this.sparkY[idx] - this.splashImage.getWidth(), Graphics.TOP | Graphics.LEFT);
          break;

        case 2:
          g.setClip(this.sparkX[idx], this.sparkY[idx], this.splashImage.getWidth() >> 1, this.splashImage.getWidth() >> 1);
          g.drawImage(this.splashImage, this.sparkX[idx] - (this.splashImage.getWidth() >> 1), this.sparkY[idx] - this.splashImage.getWidth(), Graphics.TOP | Graphics.LEFT);
          break;
      }
    }
  }

  /**
   * Scatters 1 + width / puffWidth puffs at random within the band, each showing a random row of
   * the smoke sheet.
   */
  private void drawSmoke(Graphics g, int x, int y, int width, int height) {
    if (this.smokeImage == null)
      return;
    int puffs = 1 + width / this.smokeImage.getWidth();
    for (int i = 0; i < puffs; i++) {

      int puffX = x + this.engine.randomInt(width - this.smokeImage.getWidth());
      int puffY = y + this.engine.randomInt(height) - this.tileHeight;
      g.setClip(puffX, puffY, this.smokeImage.getWidth(), this.tileHeight);
      g.drawImage(this.smokeImage, puffX, puffY - this.engine.randomInt(4) * this.tileHeight, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Adds the points times the current multiplier to both the level score and the total.
   */
  private void addScore(int points) {
    this.score += points * this.comboMultiplier;
    this.totalScore += points * this.comboMultiplier;
  }

  /**
   * Accepts a digit only if none has been accepted for the active bar and it matches that bar's
   * value. A match marks the bar as hit, counts it, and starts or keeps the filling; a wrong digit
   * changes nothing and returns false.
   */
  private boolean tryChoice(int choice) {
    if (this.pressedIndex != -1)
      return false;
    if (this.choiceValues[this.activeIndex] == choice) {

      this.choosing = true;
      this.pressedIndex = choice;
      this.hitFlags[this.activeIndex] = true;
      this.hitCount++;
      return true;
    }
    return false;
  }

  /**
   * Shows the hit frame and sets a blink interval of 21, which holds the frame until the next
   * multiple of 21. The compact player sheet has no hit frame.
   */
  private void startPlayerHit() {
    this.playerFrame = 2;
    if (this.compactLayout) this.playerFrame = 0;
    this.blinkInterval = 21;
  }

  /**
   * On every second call, each strip pair rises by scrollSpeed and its x is recomputed from the
   * slant. When a pair reaches the boundary for its sheet row, it moves on to the next smaller
   * row; after row 0 it restarts below the bottom at row 4.
   */
  private void scrollRoad() {
    this.frameCounter++;
    if (this.frameCounter < 2)
      return;
    this.frameCounter = 0;
    for (int row = 0; row < this.stripX.length; row += 2) {

      int centerRef = -this.centerOffset;
      int rowIdx = this.stripRow[row] / this.rowHeight;

      this.stripY[row] = this.stripY[row] - this.scrollSpeed;
      this.stripY[row + 1] = this.stripY[row];

      int slant = computeSlant(this.engine.screenHeight - this.stripY[row] + this.offsetOrigin) - centerRef;
      this.stripX[row] = this.centerX - slant - this.roadWidth;
      this.stripX[row + 1] = this.centerX + slant;

      if (this.stripY[row] <= this.rowBoundary[rowIdx]) {

        this.stripRow[row] = this.stripRow[row] - this.rowHeight;
        this.stripRow[row + 1] = this.stripRow[row];

        // strip scrolled past its last row: restart it at the bottom
        if (this.stripRow[row] < 0) {

          this.stripY[row] = this.startY + this.rowSpacing;
          this.stripY[row + 1] = this.stripY[row];
          int slant2 = computeSlant(this.engine.screenHeight - this.stripY[row] + this.offsetOrigin) - centerRef;
          this.stripX[row] = this.centerX - slant2 - this.roadWidth;
          this.stripX[row + 1] = this.centerX + slant2;
          this.stripRow[row] = this.rowHeight * (this.rowCount - 1);
          this.stripRow[row + 1] = this.stripRow[row];
        }
      }
    }
  }

  /**
   * Returns twice ((roadSize - offset) * GameScreen.sine(54) >> 8), since the centreX terms
   * cancel; an offset of 0 returns 0. Larger offsets, for strips higher on screen, give a smaller
   * spread.
   */
  private int computeSlant(int offset) {
    if (offset == 0) return 0;
    int dx = this.roadSize - offset;

    int slant = dx * GameScreen.sine(54) >> 8, cx = this.centerX;

    return (slant + cx) - cx << 1;
  }

  /**
   * Setting 3 = 1 marks a saved round, which setState clears on states 3 and 4. Settings 4 to 12
   * hold the level and the round counters, and everything is committed at once.
   */
  public final void saveState() {
    this.engine.saveSetting(3, 1);
    this.engine.saveSetting(4, this.level);
    this.engine.saveSetting(5, this.fuel);
    this.engine.saveSetting(6, this.distance);
    this.engine.saveSetting(7, this.totalScore);
    this.engine.saveSetting(8, this.score);
    this.engine.saveSetting(9, this.streak);
    this.engine.saveSetting(10, this.coinsCollected);
    this.engine.saveSetting(11, this.crashCount);
    this.engine.saveSetting(12, this.maxStreak);
    this.engine.commitSettings();
  }

  /**
   * The level must be loaded before resetRound, which derives distanceTotal, steerLimit and
   * hitInterval from it. The other values are loaded after it, since resetRound would zero them.
   */
  public final void loadState() {
    this.level = this.engine.loadSetting(4);
    resetRound();
    this.fuel = this.engine.loadSetting(5);
    this.distance = this.engine.loadSetting(6);
    this.totalScore = this.engine.loadSetting(7);
    this.score = this.engine.loadSetting(8);
    this.streak = this.engine.loadSetting(9);
    this.coinsCollected = this.engine.loadSetting(10);
    this.crashCount = this.engine.loadSetting(11);
    this.maxStreak = this.engine.loadSetting(12);
  }
}
