import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas
  implements Runnable
{

  public static Animation gameData;
  public static Animation sprites[];
  private static Image titleImage;
  private static Image backgroundImage;
  private static Image backgroundImages[];
  public static Random random;
  public static Graphics graphics;
  public static boolean frameDone;
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static int fadeStep;
  public static int tickCounter;
  public static int fadeProgress;
  public static int cameraY3;
  public static int ammoBar;
  public static int lineHeight2;
  public static int score;
  public static int healthBar;
  public static int energy2;
  public static int energyMax;
  public static int bonus;
  public static long startTime;
  public static int gameState;
  public static int keyCount;
  public static final int palette[] = {
          636, 420, 660, 480
  };
  public static int frameCount;
  public static long frameTime;
  public static long lastFrameTime;
  public static long frameMillis;
  public static int elapsedMillis;
  public static boolean gameOver;
  public static boolean autoPlay;
  public static int fadeAlpha;
  public static int stepCounter;
  public static int frameCount2;
  public static int fadeStep2;
  public static int fadeCounter;
  public static int cameraX2;
  public static int cameraY4;
  public static int flashTimer3;
  public static int menuDepth;
  public static int bonusPoints;
  public static int health;
  public static int energy;
  public static int ammo;
  public static int coins;
  public static int bottomLimit;
  public static int drawFlags;
  public static int entityKey;
  public static int bestTime;
  public static boolean demoMode;
  public static int scrollBounds[];
  public static boolean autoScroll;
  public static boolean cameraMoved;
  public static boolean hitLeft;
  public static boolean gameOver2;
  public static boolean focusedActor;
  public static boolean hitBottom;
  public static boolean followingHero;
  public static boolean facingLeft;
  public static boolean bossActive;
  public static int actorSortKey;
  public static int cameraY;
  public static boolean inMenu;
  public static int cameraCenterY;
  public static int mapHeight;
  public static int hoverSlot;
  public static int cameraReset;
  public static final int colorTable[] = {
          4, 12, 12, 1, 4, 4
  };
  public static Actor player;
  public static Actor boss;
  public static int flashTimer;
  public static int flashLevel;
  public static int refreshTimer;
  public static int burstCount;
  public static int retries;
  private static boolean inputLocked2;
  private static Image overlayImage;
  public static int actionCounter;
  public static int levelIndex;
  public static int cursor;
  public static int animTick;
  public static int keyStates[] = new int[8];
  public static int delta;
  public static final int costTable[] = {
          200, 300, 500, 200, 300, 800, 200, 300, 500, 300,
          500, 800, 300, 500, 800, 300, 800, 1000, 500, 1000,
          2500, 800, 2500, 2000
  };
  public static boolean purchasePending;
  public static final int keyMasks[] = {
          0x282828, 0x666666, 0x999999, 0x8d8d8d, 0x484848, 0x393939
  };
  public static final int labelIcons[][] = {
          {
                  14941973, 14941973, 16777215, 16777215, 9993728, 9993728
          }, {
          16717271, 16717271, 16559615, 16559615, 8781976, 8781976
  }, {
          1441581, 1441581, 13238223, 13238223, 1808384, 1808384
  }, {
          9311743, 9311743, 13539839, 13539839, 2359448, 2359448
  }
  };
  private static boolean labelsReady;
  public static final int hitPoints[] = {
          0, 0, 0, 0, 0, 0, 2, 0, 0, 3,
          0, 3, 2, 2, 2, 0, 0
  };
  public static int brightness;
  public static int focusOffset;
  public static boolean facingLeft2;
  public static boolean cheatMode;
  public static int colorIndex;
  public static final int alertPalette[] = {
          16717077, 16717077, 16747783, 16747783, 9961515, 9961515
  };
  private static int lastInputTick;
  public static boolean inMenu2;
  private static boolean mirrorX;
  public static int listCenterY;
  public static int cameraX;
  public static int cameraY2;
  public static boolean hasNewSprite;
  public static boolean hasUpdated;
  public static boolean hasSave;
  public static String message;
  public static int baseX;
  public static int baseY;
  public static int flashTimer2;
  public static int actionSlot;
  public static int lineHeight;
  public static int coinTimer;
  public static int coinPhase;
  public static Actor focusedSprite;
  public static int particleX2[] = new int[400];
  public static int particleY2[] = new int[60];
  public static int actorCount;
  public static Actor actors[] = new Actor[40];
  public static final int barTable[] = {
          0x282828, 0x666666, 0x999999, 0x8d8d8d, 0x484848, 0x393939
  };
  public static final int barTableHigh[] = {
          41472, 63488, 4783944, 6029147, 33617920, 41472
  };
  public static final int barTableMid[] = {
          15305728, 13930240, 15269753, 14942043, 13930240, 15305728
  };
  public static final int barTableLow[] = {
          15466503, 16720128, 16747129, 16740443, 16720128, 16711684
  };
  private static Image iconImage1;
  private static Image auxImageA;
  private static Image auxImageB;
  private static Image iconImage4;
  private static Image backBufferImage;
  private static Graphics backBufferGraphics;
  private static boolean offscreenReady;
  private static int cacheStartX[] = new int[2];
  private static int cacheStartY[] = new int[2];
  private static int cacheEndX[] = new int[2];
  private static int cacheEndY[] = new int[2];
  public static Actor hero;
  public static Actor activeEntity;
  public static Actor exitActor;
  public static int maxActors;
  public static int cursorX;
  public static int cursorY;
  public static Actor enemies[];
  public static int actorCount2;
  public static Actor decorations[];
  public static int paintCount;
  public static Actor effects[];
  public static int effectIndex;
  public static int bulletTimers[];
  public static int actionCount;
  public static int maxCineActors;
  public static Actor cineActors[];
  public static int cineActorCount;
  public static byte saveData[];
  public static short pixelData[];
  public static byte mapData[];
  private static int stageLoadFlags[];
  public static short animFrames[][];
  public static short animDelays[];
  public static int animIndex;
  public static short animCounters[];
  private static boolean debugMode;
  public static boolean bossDefeated;
  private static boolean introDone;
  public static int levelScore;
  public static int levelTime;
  public static int mapWidth;
  public static int mapHeight2;
  private static byte tileData[];
  private static byte collisionData[];
  private static byte backgroundData[];
  private static byte layerData[];
  private static byte objectData[];
  public static int blockWidth;
  public static int levelRows;
  public static int levelHeightTiles;
  private static String labels[][];
  public static final int dropIds[] = {
          31, 57, 69, 70, 73, 71
  };
  private static int layerIndex;
  public static int cycleIndex;
  private static byte actionTable[][] = {
          {
                  1, 6, 7, 8, 4, 5, 9
          }, {
          12, 13, 6, 7, 0
  }, {
          1, 2, 6, 7, 8, 4, 5, 9
  }
  };
  public static byte stageLayouts[][][];
  public static short tileIds[];
  public static short tileAttributes[];
  public static int spawnTable[][];
  public static boolean sceneActive;
  public static boolean downHeld;
  public static boolean soundOn;
  public static boolean vibrationOn;
  public static int activeCount;
  public static int activeIds[] = new int[3];
  public static byte activeLevels[] = new byte[3];
  public static boolean inputLocked;
  public static final int opcodeCosts[] = {
          6, 2, 3, 0, 2, 1, 1, 4, 4, 0,
          0, 8, 1, 0, 4, 0, 4, 2, 0, 0,
          1, 0, 2
  };
  public static boolean debugFlag;
  public static final int bufferSize;
  public static byte saveData2[];
  public static boolean bufferDirty;
  public static int keyState;
  public static int holdTimer;
  public static int keyHeldBits;
  public static int keyHeldPrev;
  public static int holdFrames;
  public static int keyReleasePrev;
  public static int keyReleaseBits;
  public static int lastKeyState;
  public static int keyRepeat;
  public static int sceneTarget;
  public static boolean canSpawn;
  public static final int keySequence[] = {
          2, 1, 1, 32
  };
  public static short particleX[];
  public static byte particleKind[];
  public static byte particleType[];
  public static short particleY[];
  public static byte particleSpeed[];
  public static byte levelFlags[];
  public static byte levelStars[];
  public static boolean initialized;
  public static int bubbleCount;
  public static boolean bubbleRising;
  public static boolean flashActive;
  public static int cheatCounter;
  public static boolean flashFlag;
  public static final int flashColors[] = {
          -1996488705, -1426063361
  };
  public static final int bubbleColors[] = {
          -1428431909, -1145324613, 2004318071
  };
  public static int introAnimStep;
  public static int keyRepeatCount;
  public static int keyRepeatDelay;
  private static int keyLast;
  private static boolean flipped;
  public static int keyMapIndex;
  public static final int keyMapped[] = {
          0, 2, 5, 7, 10, 11, 14
  };
  public static int currentLevel;
  private static int fontLeft;
  private static int fontTop;
  public static Object audioClips[];
  public static int audioIds[] = {
          0, 1, 1, 1, 5, 5, 5, 5, 5, 5,
          10, 11, 12, 13, 14, 14, 16
  };
  public static boolean altIcon;
  public static int cacheHits;
  public static int cacheKey;
  private static int lastCacheKey;
  public static int cacheLimit;
  public static final int cursorHeight;
  public static int pixelBuffer[];
  private static int drawOffsetX;
  private static int bonusTimer;
  public static String resourcePath;
  public static int contentId;
  public static int coinTable[][];
  public static final int sideButtonWidth;
  public static final int bottomButtonHeight;

  static {
    int pathPoints[] = {
            73, 120, 120, 73, 167, 120, 120, 167, 73, 120,
            74, 120, 120, 74, 166, 120, 120, 166, 74, 120,
            75, 120, 120, 75, 165, 120, 120, 165, 75, 120
    };
    int pathPointsShort[] = {
            64, 120, 120, 64, 176, 120, 120, 176
    };
    cameraY3 = -41;
    ammoBar = 60;
    lineHeight2 = 60;
    score = 0;
    healthBar = 60;
    energy2 = 60;
    energyMax = 0;
    bonus = 0;
    startTime = 0L;
    // The value -1 matches no paint case until the constructor chooses the first state.
    gameState = -1;
    gameOver = false;
    stepCounter = -1;
    frameCount2 = 0;
    fadeStep2 = 0;
    entityKey = 0;
    bestTime = 0;
    scrollBounds = new int[4];
    autoScroll = false;
    cameraY = -1;
    inMenu = true;
    mapHeight = -1;
    hoverSlot = -1;
    flashTimer = 0;
    flashLevel = 0;
    refreshTimer = 0;
    animTick = 0;
    brightness = 0;
    colorIndex = 0;
    hasNewSprite = false;
    hasUpdated = false;
    hasSave = false;
    int bonusValues[] = {
            300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200
    };
    byte spriteIds[] = {
            1, 2, 3, 4, 1, 2, 3, 4, 5, 6,
            7, 8, 5, 6, 7, 8, 5, 6, 7, 8,
            1, 2, 15, 16, 1, 2, 15, 16, 9, 10,
            11, 12, 9, 10, 11, 12, 9, 10, 11, 12,
            -1, -1, 19, 20, 1, 2, 3, 4, 5, 6,
            7, 8, 1, 2, 15, 16, 9, 10, 11, 12,
            -1, -1, 19, 20, 5, 6, 7, 8
    };
    // This array has one entry per spriteIds element, 68 in all. Only indices 16..19 and 64..67
    // are set.
    byte cellFlags[] = new byte[68];
    cellFlags[16] = 1;
    cellFlags[17] = 1;
    cellFlags[18] = 1;
    cellFlags[19] = 1;
    cellFlags[64] = 1;
    cellFlags[65] = 1;
    cellFlags[66] = 1;
    cellFlags[67] = 1;
    actionCount = 0;
    // This array runs parallel to stageFolderAliases, with 17 entries each; an alias entry names
    // the folder used in place of this one.
    String stageFolders[] = {
            "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12",
            "/13", "/14", "/15", "/16", "/17", "/18", "/19"
    };
    stageLoadFlags = new int[62];
    animFrames = new short[11][30];
    animCounters = new short[11];
    String stageFolderAliases[] = {
            "/3", "/3", "/5", "/5", "/5", "/3", "/3", "/10", "/10", "/10",
            "/3", "/14", "/15", "/14", "/17", "/18", "/19"
    };
    labels = new String[13][];
    layerIndex = 0;
    soundOn = true;
    vibrationOn = false;
    inputLocked = true;
    int comboMasks[] = {
            327712, 4112, 8256, 16388, 33024
    };
    int comboKeys[] = {
            25, 22, 28, 31, 19
    };
    bufferDirty = false;
    sceneTarget = 0;
    canSpawn = false;
    particleX = new short[30];
    particleKind = new byte[30];
    particleType = new byte[20];
    particleY = new short[30];
    particleSpeed = new byte[30];
    levelFlags = new byte[30];
    levelStars = new byte[30];
    initialized = false;
    bubbleCount = 3;
    bubbleRising = false;
    flashActive = false;
    flashFlag = false;
    introAnimStep = 0;
    keyRepeatCount = 0;
    keyRepeatDelay = 0;
    keyLast = 0;
    flipped = false;
    keyMapIndex = 11;
    byte waveOffsets[] = {
            -67, -4, 35, -6, -79, -7, -16, -13, 50, -4,
            -79, -3, 50, -5, -59, -5, 7, 4, 70, -2,
            -16, -13
    };
    // The break indices top out at 18, which matches the 19 x,y pairs in each 38-byte wavePaths
    // row.
    byte waveBreaks[][] = {
            {4, 12, 18}, {3, 8, 13, 18}, {3, 13, 18}, {5, 10, 15, 18}, {8, 18}
    };
    byte wavePaths[][] = new byte[5][];
    wavePaths[0] = new byte[] {
            -118, 1, -105, -6, -91, -9, -77, -6, -67, -4,
            -52, 3, -38, -1, -27, -9, -14, -9, -3, -2,
            10, 1, 23, -5, 35, -6, 54, 0, 67, 0,
            77, -8, 88, -15, 101, -14, 113, -10
    };
    wavePaths[1] = new byte[] {
            -118, 1, -105, -6, -91, -9, -79, -7, -64, -1,
            -52, 3, -38, -1, -27, -9, -16, -13, -3, -2,
            10, 1, 24, -1, 37, -4, 50, -4, 66, -3,
            77, -8, 89, -2, 101, 3, 114, 5
    };
    wavePaths[2] = new byte[] {
            -118, -6, -105, 1, -91, 4, -79, -2, -64, -4,
            -52, -8, -38, -4, -27, 4, -16, 4, -3, -3,
            10, -6, 24, -4, 37, -1, 50, -5, 66, -2,
            77, 3, 89, -3, 101, -8, 114, -10
    };
    wavePaths[3] = new byte[] {
            -119, -10, -106, -8, -94, -3, -82, 3, -71, -2,
            -59, -5, -42, -1, -29, -4, -15, -6, -2, -3,
            7, 4, 22, 4, 33, -4, 47, -8, 59, -4,
            70, -2, 86, 4, 100, 1, 113, -6
    };
    wavePaths[4] = new byte[] {
            -118, 1, -105, -6, -91, -9, -79, -7, -64, -1,
            -52, 3, -38, -1, -27, -9, -16, -13, -3, -2,
            10, 1, 24, -1, 37, -4, 50, -4, 66, -3,
            77, -8, 89, -2, 101, 3, 114, 5
    };
    fontLeft = 2;
    altIcon = false;
    cacheKey = -1;
    cacheLimit = 10;
    // This reads Animation.font during class initialisation, so Animation must be loadable and its
    // font set before GameScreen is first used.
    cursorHeight = Animation.font.getHeight();
    pixelBuffer = new int[1600];
    drawOffsetX = 0;
    bonusTimer = 0;
    // touch zones: left and right thirds of the bottom quarter act as soft keys
    sideButtonWidth = screenWidth / 3;
    // With the default 320 px height this is 320 >> 2 = 80, and sideButtonWidth is 240 / 3 = 80.
    // Both are final, so they are fixed when the class loads.
    bottomButtonHeight = screenHeight >> 2;
    audioClips = new Object[17];
    maxActors = 550;
    cursorX = 150;
    cursorY = 200;
    // cursorX and cursorY serve as the sizes here before holding their own values. The arrays stay
    // at 150 and 200 whatever those fields later become.
    enemies = new Actor[maxActors];
    decorations = new Actor[cursorX];
    effects = new Actor[cursorY];
    bulletTimers = new int[maxActors];
    maxCineActors = 30;
    cineActors = new Actor[maxCineActors];
    saveData = new byte[maxActors];
    // With maxActors = 550, the buffer is 1127 + 550 + 64 = 1741 bytes. Changing maxActors resizes
    // it, and saveData and bulletTimers with it.
    bufferSize = 1127 + maxActors + 64;
    saveData2 = new byte[bufferSize];
  }

  public GameScreen()
  {
    // DeviceProfile.index must be set before construction. It picks the width, the height and the
    // resource folder from parallel arrays.
    screenWidth = DeviceProfile.widths[DeviceProfile.index];
    screenHeight = DeviceProfile.heights[DeviceProfile.index];
    // Resources are then read from "/content/" plus the profile's folder name.
    resourcePath = new StringBuffer("/content/").append(DeviceProfile.folders[DeviceProfile.index]).toString();
    autoPlay = false;
    // The generator is seeded with the current time, so random sequences differ on every run.
    random = new Random(System.currentTimeMillis());
    // Bit 0 of Settings.flags starts in state 1, the intro painter; otherwise the game starts in
    // state 0, the splash painter.
    if ((Settings.flags & 1) != 0) {
      gameState = 1;
    } else {
      gameState = 0;
    }
    keyCount = -1;
    frameCount = 0;
    // Profile 3 stays out of full-screen mode, so the visible area may be smaller there than the
    // configured size.
    if (DeviceProfile.index != 3) {
      setFullScreenMode(true);
    }
  }

  public final void pointerPressed(int x, int y)
  {
    // bottom-left: left soft key, bottom-right: right soft key, bottom-middle: '0', elsewhere: '7'
    if (x < sideButtonWidth && y > screenHeight - bottomButtonHeight) {
      keyPressed(-6);
      return;
    }
    if (x > screenWidth - sideButtonWidth && y > screenHeight - bottomButtonHeight) {
      keyPressed(-7);
      return;
    }
    if (x > sideButtonWidth && x < screenWidth - sideButtonWidth && y > screenHeight - bottomButtonHeight) {
      keyPressed(48);
      return;
    }
    keyPressed(55);
  }

  /**
   * Each zone test must stay identical to pointerPressed, so that a release always reaches the
   * same key code as the press it ends.
   */
  public final void pointerReleased(int x, int y)
  {
    if (x < sideButtonWidth && y > screenHeight - bottomButtonHeight) {
      keyReleased(-6);
      return;
    }
    if (x > screenWidth - sideButtonWidth && y > screenHeight - bottomButtonHeight) {
      keyReleased(-7);
      return;
    }
    if (x > sideButtonWidth && x < screenWidth - sideButtonWidth && y > screenHeight - bottomButtonHeight) {
      keyReleased(48);
      return;
    }
    keyReleased(55);
  }

  public final void paint(Graphics g)
  {
    graphics = g;
    frameCount++;
    // Clamping to 50 keeps a long stall from advancing time by more than one nominal 50 ms frame.
    // For example, 120 ms gives 50 and 30 ms gives 30.
    fadeProgress = Math.min(elapsedMillis, 50);
    // Adding 12 before dividing makes this step 1 once 38 ms or more have passed, and 0 below
    // that. For example, 38 gives (38+12)/50 = 1 and 37 gives 0.
    fadeStep = (fadeProgress + 12) / 50;
    fadeStep = Math.min(fadeStep, 1);
    // This is elapsed time as a 0..256 fraction of a 50 ms frame. For example, 25 ms gives
    // 25*256/50 = 128 and a full frame gives 256.
    tickCounter = (fadeProgress << 8) / 50;
    switch (gameState) {
      case 0:
        // Only the splash and intro painters catch exceptions here. An exception from any other
        // state propagates out of paint and skips the overlay and frameDone below.
        try {
          paintSplash();
          break;
        } catch (Exception ex) {
          ex.printStackTrace();
          break;
        }
      case 1:
        try {
          paintIntro();
          break;
        } catch (Exception ex) {
          ex.printStackTrace();
          break;
        }
      case 2:
        paintMainMenu();
        break;
      case 5:
        paintGame();
        break;
      case 6:
        paintGame();
        break;
      case 8:
        // Actor.graphics must be refreshed before paintStage, because the Graphics passed to paint
        // can differ between calls.
        Actor.graphics = graphics;
        paintStage();
        break;
      case 9:
        paintPause();
        break;
      case 12:
        paintBackdrop();
        // The backdrop is drawn every frame, but the list content only once listCenterY has
        // reached cameraX. States 15 and 27 follow the same rule.
        if (listCenterY == cameraX) {
          paintResults();
        }
        break;
      case 14:
        paintShop();
        break;
      case 15:
        paintBackdrop();
        if (listCenterY == cameraX) {
          paintOptions();
        }
        break;
      case 18:
        paintEnding();
        break;
      case 19:
        paintHelp();
        break;
      case 23:
        paintLoading();
        break;
      case 27:
        paintBackdrop();
        if (listCenterY == cameraX) {
          paintRecords();
        }
        break;
      case 30:
        paintConfirm();
        break;
      case 31:
        paintGameOver();
        break;
      // Unlisted states, including the initial -1, draw no content for the state, but the overlay
      // below is still drawn.
      default:
        break;
    }
    // The overlay is drawn after the state's content so that it stays on top.
    paintOverlay();
    // This is set last, so it is only true after the whole frame, overlay included, has been
    // painted.
    frameDone = true;
  }

  // Draws a number with the small digit frames; when alignLeft is false, x is the right edge.
  private static int drawSmallNumber(int value, int x, int y, boolean alignLeft)
  {
    String digits;
    // This expects value >= 0, since every character of the decimal string is taken as a digit.
    int length = (digits = new StringBuffer(String.valueOf(value)).toString()).length();
    int offset = 0;
    if (!alignLeft) {
      // Right-aligned numbers start 7 px per digit left of x. For example, 123 at x = 100 starts
      // at 79, and the method returns 21, the width drawn.
      x -= 7 * length;
    }
    for (int index = 0; index < length; index++) {
      int digit = digits.charAt(index) - 48;
      // The small digit frames are 10..19 of sprite 33, indexed by the digit.
      sprites[33].drawFrame(graphics, 10 + digit, offset + x, y, 0);
      offset += 7;
    }
    return offset;
  }

  // Draws a number with the large digit frames; when alignLeft is false, x is the right edge.
  private static int drawLargeNumber(int value, int x, int y, boolean alignLeft)
  {
    String digits;
    int length = (digits = new StringBuffer(String.valueOf(value)).toString()).length();
    int offset = 0;
    if (!alignLeft) {
      // Here each digit is 12 px wide. For example, 4500 at x = 200 starts at 152, and the method
      // returns 48.
      x -= 12 * length;
    }
    for (int index = 0; index < length; index++) {
      int digit = digits.charAt(index) - 48;
      // The large digit frames are 29..38 of sprite 33.
      sprites[33].drawFrame(graphics, 29 + digit, offset + x, y, 0);
      offset += 12;
    }
    return offset;
  }

  // Bar with a border, a 2px highlight strip on top and a fill below it.
  private static void drawBar(int borderColor, int highlightColor, int fillColor, int x, int y, int height, int width)
  {
    setColor(borderColor);
    // All widths are scaled by 61/60 with integer division. For example, width 60 gives a 61 px
    // border and a 59 px inner strip, while width 30 gives 30.
    fillRect(x, y, width * 61 / 60, height);
    setColor(highlightColor);
    fillRect(x + 1, y + 1, width * 61 / 60 - 2, 2);
    setColor(fillColor);
    // The fill starts below the 1 px border and the 2 px strip, and loses 4 px of height. It is
    // therefore empty when height is 4 or less.
    fillRect(x + 1, y + 1 + 2, width * 61 / 60 - 2, height - 2 - 2);
    // Restoring the border colour leaves it as the current colour for whatever the caller draws
    // next.
    setColor(borderColor);
  }
}
