/*
 * Runs the whole game on one canvas, and nearly all of its state is held in static fields. run()
 * calls updateFrame over and over. updateFrame requests a repaint, waits until paint has finished,
 * then sleeps out the rest of a 50 ms frame, or 66 ms while a script plays. paint latches the keys
 * and calls the painter that gameState selects, and most changes of gameState go through
 * setScreen, which also starts music, curtains and unloading. Stages load one step per frame
 * through handleLoadStep; their actors live in enemies and are sorted each frame into paint and
 * update lists, while per-stage script animations move actors and the camera. Progress is kept in
 * the saveData byte array, read and written by little-endian helpers and copied to and from a
 * record store by syncRecordStore.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas
  implements Runnable
{

  /**
   * Text renderer for every label, created by initDataHolder in the constructor. Its colorIndex is
   * set by painters before drawing and otherwise carries over from whatever drew last.
   */
  public static Animation font;
  /**
   * Sprite slots indexed by sprite id, 62 in all. loadCoreSprites and handleLoadStep fill them
   * through loadSprite, and unloadAll empties every slot except 33 and 9.
   */
  public static Animation sprites[];
  /**
   * Title picture drawn by drawMainMenu and drawTitle. It is nulled before story panels or loading
   * start, and the painters reload it when they find it null.
   */
  private static Image titleImage;
  private static Image backgroundImage;
  /**
   * The six overlays logo0.png to logo5.png, which drawMainMenu reveals in turn as frameCount2
   * rises.
   */
  private static Image backgroundImages[];
  public static Random random;
  /**
   * Graphics of the paint call in progress. Every drawing helper goes through it, so they may only
   * run inside paint, after paint has stored its argument here.
   */
  public static Graphics graphics;
  /**
   * Handshake with updateFrame: cleared before repaint() and set as the last step of paint, so the
   * game thread knows the frame has been drawn.
   */
  public static boolean frameDone;
  /**
   * Defaults only; the constructor replaces both with the size of the current platform profile.
   */
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  /**
   * One when the last frame lasted at least 38 ms, otherwise zero, from (fadeProgress + 12) / 50
   * capped at 1. renderSprites passes it to advanceFrame for actors that are updated while off
   * view.
   */
  public static int fadeStep;
  /**
   * fadeProgress rescaled so that a full 50 ms frame reads 256; a 25 ms frame gives (25 << 8) / 50
   * = 128.
   */
  public static int tickCounter;
  /**
   * Milliseconds the last frame took, capped at 50. drawHud counts hudMessageTimer down by this
   * amount.
   */
  public static int fadeProgress;
  /**
   * Vertical offset of the whole HUD. It starts at -41, and paintGame sets it to 0 before it draws
   * the HUD.
   */
  public static int hudY;
  /**
   * heroHealth over maxHealth and heroEnergy over maxEnergy drive the two HUD bars, each value *
   * 61 / 60 pixels wide. loadGameParams reads the four values from saveData offsets 66, 64, 72 and
   * 70.
   */
  public static int heroHealth;
  public static int maxHealth;
  public static int score;
  public static int heroEnergy;
  public static int maxEnergy;
  public static int energyMax;
  /**
   * Points shown beside the ring icon and spent in the upgrade menu. loadGameParams reads it as a
   * 4-byte int at saveData offset 76.
   */
  public static int ringCount;
  /**
   * Milliseconds left on a HUD countdown. When drawHud brings it to zero or below, all keys are
   * cleared.
   */
  public static long hudMessageTimer;
  /**
   * Selects the painter in paint and steers setScreen. The static initializer leaves it at -1
   * until the constructor picks 0 or 1, and the value 11 ends run()'s loop.
   */
  public static int gameState;
  /**
   * The state setScreen most recently left; the help and about pages return to it on any key.
   */
  public static int previousState;
  /**
   * Box that setScreen tests against the hero's bounds with Actor.intersectsBox when play resumes
   * in stage 9. While the hero is inside it, the stage music is not restarted.
   */
  public static final int stageZone[] = {
          636, 420, 660, 480
  };
  /**
   * Painted frames since the last setScreen, which zeroes it. Painters time themselves with it:
   * the splash leaves after 40 frames, and loading runs one step per frame.
   */
  public static int frameCount;
  public static long frameTime;
  /**
   * Start time of the current frame, taken by updateFrame before it repaints.
   */
  public static long lastFrameTime;
  /**
   * Start time of the previous frame; updateFrame subtracts it to get frameDelta.
   */
  public static long frameMillis;
  /**
   * Milliseconds between the last two frame starts, capped at 1000 by updateFrame.
   */
  public static int frameDelta;
  public static boolean gameOver;
  /**
   * Set while the canvas is hidden or paused. updateFrame then skips repainting and sound
   * handling, and only sleeps.
   */
  public static boolean autoPlay;
  /**
   * Last colour given to setDrawColor, or an ARGB value stored directly before fillRectWithAlpha.
   * A nonzero top byte makes the next fill translucent.
   */
  public static int fadeAlpha;
  /**
   * Frames a dialog has been open. setScene zeroes it unless vibrationOn is set, and updateMessage
   * counts it up.
   */
  public static int dialogFrame;
  /**
   * Shared frame counter. drawMainMenu times its logo sequence with it, drawPanels uses it as the
   * pyramid step, and updateTransition uses it as charge progress, where -1 means idle.
   */
  public static int frameCount2;
  /**
   * Step of the growing quest dialog in drawMessageSlide; opcode 111 zeroes it before a new dialog
   * opens.
   */
  public static int slideStep;
  /**
   * Step of the white fade in drawFadeOut, counted from 0 up to 20.
   */
  public static int fadeCounter;
  /**
   * cameraX2 and cameraY4 are the world position of the screen's top-left corner. flashTimer3 and
   * menuDepth receive copies each time updateCamera or a camera track moves them.
   */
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
  /**
   * Vertical camera limits used while actorSortKey is 4. updateCamera keeps the view between
   * scrollBounds[1] and scrollBounds[3], and loadStageActors fills both in stage 6.
   */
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
  /**
   * The value 4 turns on the vertical clamp in updateCamera; loadStageActors sets it.
   */
  public static int actorSortKey;
  public static int cameraY;
  public static boolean inMenu;
  public static int cameraCenterY;
  public static int mapHeight;
  /**
   * Camera mode for a single frame. When it is not -1, updateGame calls updateCamera with it
   * instead of 2 and then resets it; endAnimation sets 1, so the camera snaps back to the hero.
   */
  public static int hoverSlot;
  /**
   * Set to 1 by endAnimation. While it is zero, a pending script keeps updateCamera(2) from
   * following the hero, and updateCamera clears it once it follows.
   */
  public static int cameraReset;
  public static final int colorTable[] = {
          4, 12, 12, 1, 4, 4
  };
  /**
   * Actors that isActive and updateWorld compare others against; resetLevel clears player.
   */
  public static Actor player;
  public static Actor boss;
  /**
   * Frames left of a full-screen black flash. paintGame computes its alpha as flashTimer *
   * flashLevel and lowers flashTimer by one each frame.
   */
  public static int flashTimer;
  public static int flashLevel;
  public static int flashHold;
  public static int burstCount;
  public static int retries;
  /**
   * True while a yes/no popup covers a menu; handleKeys then listens only for the two soft keys.
   */
  private static boolean confirmPending;
  private static Image overlayImage;
  /**
   * drawResultScreen shows entry 85 + popupText of string group 0; popupText 4, for example, gives
   * entry 89.
   */
  public static int popupText;
  /**
   * Upgrade page shown in the upgrade menu, 0 or 1. keyStates and costTable are both indexed by
   * it.
   */
  public static int selectedPower;
  /**
   * Upgrade row under the cursor, 0 to 3. Row 3 needs Actor.canSpecial, and page 1 uses rows 0 and
   * 1 only.
   */
  public static int cursor;
  /**
   * Frame counter of the upgrade menu. A held buy key raises delta on every fifth tick.
   */
  public static int animTick;
  /**
   * Points already paid toward the next level, one counter per page and category at selectedPower
   * * 4 + category. loadGameParams reads them from offsets 48 to 63.
   */
  public static int keyStates[] = new int[8];
  /**
   * Points moved from ringCount into the current counter during this frame. It keeps growing while
   * the buy key stays held.
   */
  public static int delta;
  /**
   * Upgrade costs indexed page * 12 + category * 3 + level. Page 1, category 2, level 1 is index
   * 12 + 6 + 1 = 19, which costs 1000.
   */
  public static final int costTable[] = {
          200, 300, 500, 200, 300, 800, 200, 300, 500, 300,
          500, 800, 300, 500, 800, 300, 800, 1000, 500, 1000,
          2500, 800, 2500, 2000
  };
  /**
   * True while the upgrade menu shows a result popup. Buying and moving the cursor wait until
   * confirm dismisses it.
   */
  public static boolean purchasePending;
  /**
   * Six line colours, one per row, for the empty part of an upgrade bar. drawItem passes them to
   * drawCard, which draws one line per entry.
   */
  public static final int keyMasks[] = {
          0x282828, 0x666666, 0x999999, 0x8d8d8d, 0x484848, 0x393939
  };
  /**
   * Line colours for the filled part of each of the four upgrade categories, six rows each, passed
   * to drawCard together with keyMasks.
   */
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
  /**
   * Set when the upgrade menu opens from the stage-clear screen. The menu is then drawn over
   * black, and leaving it starts the next stage instead of resuming play.
   */
  private static boolean upgradeAfterClear;
  /**
   * One value per stage, 0 to 16. For positions beside or below the map, getTile returns 0 when
   * the stage's value is 2 and 24 otherwise.
   */
  public static final int hitPoints[] = {
          0, 0, 0, 0, 0, 0, 2, 0, 0, 3,
          0, 3, 2, 2, 2, 0, 0
  };
  /**
   * Current stage: 0 to 10 for the story and 16 for the stage startGame(false) loads. It selects
   * stage files, images, string groups and save tables.
   */
  public static int stageIndex;
  /**
   * Highest stage opened. The continue item reads it from save byte 15, and drawPanels can swap it
   * with 11.
   */
  public static int stagesReached;
  public static boolean facingLeft2;
  /**
   * setScreen sets it on entering states 12, 13, 14, 15, 31 or 32 and clears it on entering any
   * other state.
   */
  public static boolean overlayActive;
  public static int colorIndex;
  /**
   * Line colours for the filled part of the loading bar.
   */
  public static final int alertPalette[] = {
          16717077, 16717077, 16747783, 16747783, 9961515, 9961515
  };
  /**
   * Random value from 0 to 5, picked on entering the loading state. drawTipDialog shows tip 50 +
   * titleVariant and then the one after it.
   */
  private static int titleVariant;
  /**
   * Becomes true once handleLoadStep reports the stage loaded. Only then does updateLoading accept
   * a key to start play.
   */
  public static boolean inMenu2;
  private static boolean mirrorX;
  /**
   * listCenterY is the target height of the black curtain bars and cameraX their current height.
   * animateCurtain moves cameraX toward the target, and several painters wait until the two are
   * equal.
   */
  public static int listCenterY;
  public static int cameraX;
  /**
   * Frames animateCurtain waits before the bars start to move.
   */
  public static int curtainDelay;
  /**
   * While both flags are false, renderSprites clears flag 4096 on the hero and the exit actor.
   * setScene and opcode 107 set hasUpdated, and leaveScene clears it.
   */
  public static boolean hasNewSprite;
  public static boolean hasUpdated;
  /**
   * True between setScene and leaveScene; coinPhase says which scene is running.
   */
  public static boolean sceneRunning;
  /**
   * Text of the open dialog, or null when none is open. Opcode 111 opens a new dialog only while
   * it is null.
   */
  public static String message;
  /**
   * Screen position of the speaker, from which drawMessageSlide grows its box. Opcode 111 sets it
   * from world coordinates minus the camera.
   */
  public static int baseX;
  public static int baseY;
  /**
   * Picks the portrait sprite 55 + portraitIndex. It is drawn only for values 0 to 6.
   */
  public static int portraitIndex;
  /**
   * With 0 the portrait goes at the left and the arrow at the right edge; other values move both.
   */
  public static int actionSlot;
  /**
   * Line offset passed to drawText. Each page step adds 2 to it and takes 2 from linesLeft.
   */
  public static int lineHeight;
  public static int linesLeft;
  /**
   * Number of the running scene: 5 quest dialog, 6 to 8 charge effects, 13 explosion, 14 console
   * message, 17 fade out. leaveScene sets -1.
   */
  public static int coinPhase;
  /**
   * Actor tied to the current scene. setScene sets flag 4096 on it, and leaveScene removes it from
   * the world.
   */
  public static Actor focusedSprite;
  /**
   * Holds 80 records of five ints; resetSlots zeroes the last field of each record.
   */
  public static int particleX2[] = new int[400];
  public static int particleY2[] = new int[60];
  public static int actorCount;
  /**
   * Actors kept sorted by drawOrder and drawn by updateActors before the foreground tiles;
   * actorCount entries are in use.
   */
  public static Actor actors[] = new Actor[40];
  /**
   * Line colours of the empty part of the enemy health bar and the loading bar. The three tables
   * that follow fill the enemy bar above two thirds, above one third, and below one third.
   */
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
  /**
   * Stage images named after stageIndex >> 1 with suffixes _0 to _3. iconImage1 holds the
   * background tiles, or the whole background with flag 0x40; auxImageA and auxImageB hold the
   * foreground layers; iconImage4 holds stage 4's object layer.
   */
  private static Image iconImage1;
  private static Image auxImageA;
  private static Image auxImageB;
  private static Image iconImage4;
  /**
   * Cache of the scrolling background layer. It wraps around, so a scroll redraws only the newly
   * exposed tiles; drawWrapped copies it out.
   */
  private static Image backBufferImage;
  private static Graphics backBufferGraphics;
  /**
   * When true, the next updateTileCache redraws the whole visible range into the back buffer
   * instead of only new tiles, then clears the flag.
   */
  private static boolean offscreenReady;
  /**
   * Tile range held in the back buffer for each of two layers, so that updateTileCache can tell
   * which columns and rows are new.
   */
  private static int cacheStartX[] = new int[2];
  private static int cacheStartY[] = new int[2];
  private static int cacheEndX[] = new int[2];
  private static int cacheEndY[] = new int[2];
  /**
   * The player's actor. loadStageEntries makes it from a kind-0 entry only while it is null, and
   * resetLevel clears it.
   */
  public static Actor hero;
  /**
   * Actor updated directly during updateWorld's bossActive pass; playAnimation and endAnimation
   * hand it to Actor.
   */
  public static Actor activeEntity;
  /**
   * First type-28 actor loaded in a stage. isActive keeps it running, and setScene flags it in
   * scenes 13 and 16.
   */
  public static Actor exitActor;
  /**
   * Capacities of enemies, decorations (the paint list) and effects (the update list).
   */
  public static int maxActors;
  public static int paintCapacity;
  public static int updateCapacity;
  /**
   * All live stage actors. Entries may be null, and freed indices wait on the bulletTimers stack,
   * so addActor2 fills holes before appending; actorCount2 is the high-water mark that loops run
   * up to.
   */
  public static Actor enemies[];
  public static int actorCount2;
  /**
   * Paint list rebuilt each frame by renderSprites and kept sorted by drawOrder; paintCount
   * entries are in use.
   */
  public static Actor decorations[];
  public static int paintCount;
  /**
   * Update list rebuilt each frame by updateWorld; effectIndex entries are in use.
   */
  public static Actor effects[];
  public static int effectIndex;
  /**
   * Stack of freed indices into enemies. actionCount is its size; removeActor2 pushes and
   * addActor2 pops.
   */
  public static int bulletTimers[];
  public static int actionCount;
  public static int maxCineActors;
  /**
   * Actors spawned by script tracks. runAnimation finds them again by recordId, and endAnimation
   * clears them.
   */
  public static Actor cineActors[];
  public static int cineActorCount;
  /**
   * One byte per stage entry, where -99 marks an entry whose actor was removed. loadStageTables
   * reads them from saveData offset 1127 onward.
   */
  public static byte removalMarks[];
  /**
   * Scratch for one stage entry of up to 20 shorts while mapData is parsed.
   */
  public static short pixelData[];
  /**
   * Entry block of the stage file. Each record is a big-endian count followed by that many
   * big-endian shorts; field 2 is the kind and field 3 the id.
   */
  public static byte mapData[];
  /**
   * One flag per sprite id. buildLoadFlags marks the sprites a stage needs, and handleLoadStep
   * loads only those.
   */
  private static int stageLoadFlags[];
  /**
   * For each stage 0 to 10, up to 30 ids of entries removed for good. animCounters holds each
   * stage's count, animDelays aliases the current stage's row, and animIndex is the count in use.
   */
  public static short animFrames[][];
  public static short animDelays[];
  public static int animIndex;
  public static short animCounters[];
  /**
   * Set by the continue item, so that the next load restores actors and hero from saveData instead
   * of starting the stage fresh.
   */
  private static boolean debugMode;
  /**
   * While true, loadPlayerState leaves the hero's start position and mode as loaded instead of
   * applying the saved ones.
   */
  public static boolean bossDefeated;
  /**
   * Set when play starts from the loading screen or from continue. setScreen then restarts the
   * stage music on going from state 9 to 8, and clears it.
   */
  private static boolean introDone;
  /**
   * Map width and height in tiles, 123 by 107 after loadStage. mapWidth and mapHeight2 are the
   * same sizes in pixels.
   */
  public static int levelScore;
  public static int levelTime;
  public static int mapWidth;
  public static int mapHeight2;
  /**
   * Two-byte tile entries per map cell for each drawn layer, read from blocks of the stage file by
   * loadStage. collisionData holds one byte per cell for getTile.
   */
  private static byte tileData[];
  private static byte collisionData[];
  private static byte backgroundData[];
  private static byte layerData[];
  private static byte objectData[];
  /**
   * Width in tiles of the background layer, which repeats past its right edge.
   */
  public static int blockWidth;
  /**
   * Column wrap width for mode 2 of drawAnimatedTiles.
   */
  public static int levelRows;
  public static int levelHeightTiles;
  /**
   * Text groups loaded from words.txt: group 0 holds menus and messages, and group stageIndex + 1
   * holds a stage's text.
   */
  private static String labels[][];
  /**
   * Entries of group 0 in which loadStrings replaces "#SK" with entry 29.
   */
  public static final int dropIds[] = {
          31, 57, 69, 70, 73, 71
  };
  /**
   * Which actionTable row the menus show: 0 is the main menu without a save, 1 the pause menu, 2
   * the main menu with a save.
   */
  private static int layerIndex;
  /**
   * Selected item within that actionTable row.
   */
  public static int cycleIndex;
  /**
   * Item ids of the three menus. handleKeys acts on the id, and drawMenu takes sprite 52's frame
   * from it.
   */
  private static byte actionTable[][] = {
          {
                  1, 6, 7, 8, 4, 5, 9
          }, {
          12, 13, 6, 7, 0
  }, {
          1, 2, 6, 7, 8, 4, 5, 9
  }
  };
  /**
   * Script data from animation<stage>.data. For each script there are its tracks as byte arrays,
   * its id, its state (-1 idle, -2 ended, otherwise ticks run) and a read cursor per track.
   */
  public static byte animationFrames[][][];
  public static short animationIds[];
  public static short animationStates[];
  public static int frameOffsets[][];
  /**
   * Pauses script ticking and the hero's own update; set while the quest dialog runs.
   */
  public static boolean sceneActive;
  /**
   * Set by the skip key. updateGame then runs every remaining script tick within one frame.
   */
  public static boolean skipRequested;
  /**
   * Opcode 115 clears it to block skipping, and endAnimation sets it again.
   */
  public static boolean sceneSkippable;
  /**
   * Set by opcode 117; while it stays set, setScene leaves dialogFrame alone.
   */
  public static boolean vibrationOn;
  /**
   * Up to three scripts that applyActiveAnimations runs in place of the hero's update. They are
   * left out of updateAnimations and do not count as pending.
   */
  public static int activeCount;
  public static int activeIds[] = new int[3];
  public static byte activeLevels[] = new byte[3];
  /**
   * False while a script or scene has control. The HUD and its soft keys appear only while it is
   * true.
   */
  public static boolean inputLocked;
  /**
   * Argument bytes of script opcodes 100 to 122, indexed by opcode - 100. Opcode 111 is index 11
   * with 8 bytes: four single bytes and two shorts.
   */
  public static final int opcodeCosts[] = {
          6, 2, 3, 0, 2, 1, 1, 4, 4, 0,
          0, 8, 1, 0, 4, 0, 4, 2, 0, 0,
          1, 0, 2
  };
  /**
   * Set by opcode 101, so the script that ran it ends after the current tick.
   */
  public static boolean debugFlag;
  public static final int bufferSize;
  /**
   * The whole save as bytes. The code reads stage bytes at 14 and 15, a short at 16 that is above
   * zero when a save exists, hero state at 18 to 29, upgrades and counters at 30 to 79, removal
   * tables at 90 to 771, flags at 772 and 781 to 790, stage 6 state at 792 to 864, and
   * removalMarks from 1127.
   */
  public static byte saveData[];
  /**
   * Set after syncRecordStore has loaded record 1 into saveData.
   */
  public static boolean bufferDirty;
  /**
   * Presses latched for the current frame, which isKeyPressed tests.
   */
  public static int keyState;
  /**
   * Presses gathered by keyPressed since the last latch. updateKeyState moves them into keyState
   * and clears this field.
   */
  public static int holdTimer;
  /**
   * Keys currently down; keyReleased clears their bits.
   */
  public static int keyHeldBits;
  /**
   * Keys down as isHeld sees them. keyPressed and keyReleased update it together with keyHeldBits.
   */
  public static int keyHeldPrev;
  /**
   * Frames the held set has stayed unchanged, or -1 after a change or a release.
   */
  public static int holdFrames;
  public static int keyReleasePrev;
  public static int keyReleaseBits;
  /**
   * Last nonzero latched press, with keyRepeat counting the frames since it; isKeyTapped uses both
   * to detect a quick second press.
   */
  public static int lastKeyState;
  public static int keyRepeat;
  /**
   * Index in keySequence of the next key expected.
   */
  public static int sceneTarget;
  /**
   * Set once keySequence has been entered. It enables the stage picker on the main menu, the
   * key-2048 toggle in updateGame and the stagesReached swap in drawPanels.
   */
  public static boolean canSpawn;
  /**
   * Masks that keyToBits gives for '1', '0', '0' and '5', or for the letter codes that share those
   * masks.
   */
  public static final int keySequence[] = {
          2, 1, 1, 32
  };
  /**
   * Shared by updateParticles, which uses 20 entries and particleType, and updateBubbles, which
   * uses 30 entries and particleKind. The single initialized flag means whichever runs first sets
   * them up; unloadAll and updateLoading clear it.
   */
  public static short particleX[];
  public static byte particleKind[];
  public static byte particleType[];
  public static short particleY[];
  public static byte particleSpeed[];
  public static byte levelFlags[];
  public static byte levelStars[];
  public static boolean initialized;
  /**
   * Number of streaks updateBubbles draws, 0 to 30.
   */
  public static int bubbleCount;
  /**
   * Toggled every 400 frames; decides whether bubbleCount climbs or falls.
   */
  public static boolean bubbleRising;
  /**
   * A flash from updateBubbles is under way; cheatCounter counts its frames and flashFlag makes it
   * one frame long.
   */
  public static boolean flashActive;
  public static int cheatCounter;
  public static boolean flashFlag;
  /**
   * ARGB fills with a nonzero alpha byte, used by updateBubbles for its flash.
   */
  public static final int flashColors[] = {
          -1996488705, -1426063361
  };
  /**
   * Streak colours picked by particleKind.
   */
  public static final int bubbleColors[] = {
          -1428431909, -1145324613, 2004318071
  };
  /**
   * Scroll position of the story panels; drawPanels advances it by one each frame while idle.
   */
  public static int panelScrollX;
  public static int panelPhase;
  /**
   * Loading step counted by updatePhase while panelPhase is 2.
   */
  public static int panelLoadStep;
  /**
   * keyLast keeps stagesReached while flipped has swapped it for 11.
   */
  private static int keyLast;
  private static boolean flipped;
  /**
   * Passed to applyOption and loadStage by updatePhase. updateNextStage moves it forward through
   * panelMapStarts.
   */
  public static int panelMap;
  /**
   * Thresholds on nextStage read by updateNextStage at index panelMap - 10.
   */
  public static final int panelMapStarts[] = {
          0, 2, 5, 7, 10, 11, 14
  };
  /**
   * Stage the story panels lead into; confirming there copies it into stageIndex.
   */
  public static int nextStage;
  /**
   * While zero, drawStoryPanels takes no input and runs no loading. The static initializer sets 2.
   */
  private static int fontLeft;
  /**
   * y of the scrolling intro text; setScreen starts it at screenWidth.
   */
  private static int panelTextY;
  /**
   * One Player per sound slot, stored as Object and cast where it is used.
   */
  public static Object audioClips[];
  /**
   * File number of each slot's .mid or .wav. Where the value is 1, the track is played with -1
   * instead of 1.
   */
  public static int audioIds[] = {
          0, 1, 1, 1, 5, 5, 5, 5, 5, 5,
          10, 11, 12, 13, 14, 14, 16
  };
  /**
   * Toggled by menu item 6. updatePlayers restarts music only while it is true.
   */
  public static boolean soundEnabled;
  /**
   * Track that updatePlayers restarts once it stops; set through setNextState.
   */
  public static int currentTrack;
  /**
   * Track replayed by updateFrame once resumeDelay runs out; -1 means none.
   */
  public static int pendingTrack;
  /**
   * Frames until pendingTrack restarts. showNotify sets 3, and setScreen zeroes it for loading.
   */
  private static int resumeDelay;
  /**
   * Slots below it load as MIDI, the rest as WAV.
   */
  public static int trackCount;
  public static final int cursorHeight;
  /**
   * One 40 by 40 ARGB tile, filled by fillBuffer and stamped across a rectangle by tileBackground.
   */
  public static int pixelBuffer[];
  /**
   * Frames the story-panel walker has moved, up to 68.
   */
  private static int walkerFrame;
  /**
   * Frames left to show the immunity notice in paintGame.
   */
  private static int bonusTimer;
  /**
   * Folder of the current platform's resources, set by the constructor.
   */
  public static String resourcePath;
  /**
   * Margin of the upgrade window, screenWidth / 12, which is 20 on a 240-pixel-wide screen.
   */
  public static int contentId;
  /**
   * Nine rows of x, y, kind and next frame to show, made by initCoins.
   */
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
    // Starting values. resetCounters later restores the same health, energy, score and ring values
    // for a new game.
    hudY = -41;
    heroHealth = 60;
    maxHealth = 60;
    score = 0;
    heroEnergy = 60;
    maxEnergy = 60;
    energyMax = 0;
    ringCount = 0;
    hudMessageTimer = 0L;
    gameState = -1;
    gameOver = false;
    dialogFrame = -1;
    frameCount2 = 0;
    slideStep = 0;
    entityKey = 0;
    bestTime = 0;
    // Four ints, of which updateCamera reads entries 1 and 3.
    scrollBounds = new int[4];
    autoScroll = false;
    cameraY = -1;
    inMenu = true;
    mapHeight = -1;
    hoverSlot = -1;
    flashTimer = 0;
    flashLevel = 0;
    flashHold = 0;
    animTick = 0;
    stageIndex = 0;
    colorIndex = 0;
    hasNewSprite = false;
    hasUpdated = false;
    sceneRunning = false;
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
    String stageFolders[] = {
            "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12",
            "/13", "/14", "/15", "/16", "/17", "/18", "/19"
    };
    // 62 flags, one per sprites slot.
    stageLoadFlags = new int[62];
    // Eleven stages with up to 30 ids each.
    animFrames = new short[11][30];
    animCounters = new short[11];
    String stageFolderAliases[] = {
            "/3", "/3", "/5", "/5", "/5", "/3", "/3", "/10", "/10", "/10",
            "/3", "/14", "/15", "/14", "/17", "/18", "/19"
    };
    // Group 0 plus one group for each stage text, 1 to 12.
    labels = new String[13][];
    layerIndex = 0;
    sceneSkippable = true;
    vibrationOn = false;
    // The HUD shows from the start; setScene and playAnimation clear this and leaveScene or
    // endAnimation sets it again.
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
    panelScrollX = 0;
    panelPhase = 0;
    panelLoadStep = 0;
    keyLast = 0;
    flipped = false;
    panelMap = 11;
    byte waveOffsets[] = {
            -67, -4, 35, -6, -79, -7, -16, -13, 50, -4,
            -79, -3, 50, -5, -59, -5, 7, 4, 70, -2,
            -16, -13
    };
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
    soundEnabled = false;
    // No track waits for a resume.
    pendingTrack = -1;
    trackCount = 10;
    // Read while the class loads, so Animation.font must already be usable by then.
    cursorHeight = Animation.font.getHeight();
    pixelBuffer = new int[1600];
    walkerFrame = 0;
    bonusTimer = 0;
    // touch zones: left and right thirds of the bottom quarter act as soft keys
    sideButtonWidth = PlatformConfig.screenWidths[PlatformConfig.platformId] / 3;
    // Both are final, so they are fixed when the class loads, from the profile's own size.
    bottomButtonHeight = PlatformConfig.screenHeights[PlatformConfig.platformId] >> 2;
    // 17 slots, the most loadAudio fills.
    audioClips = new Object[17];
    maxActors = 550;
    paintCapacity = 150;
    updateCapacity = 200;
    // The lists are allocated once here and reused for every stage; clearPools and resetLevel only
    // null their entries.
    enemies = new Actor[maxActors];
    decorations = new Actor[paintCapacity];
    effects = new Actor[updateCapacity];
    // bulletTimers needs maxActors entries because every enemies slot could be freed at once.
    bulletTimers = new int[maxActors];
    maxCineActors = 30;
    cineActors = new Actor[maxCineActors];
    removalMarks = new byte[maxActors];
    // With maxActors = 550, the buffer is 1127 + 550 + 64 = 1741 bytes. Changing maxActors resizes
    // it, and removalMarks and bulletTimers with it.
    bufferSize = 1127 + maxActors + 64;
    saveData = new byte[bufferSize];
  }

  /**
   * Picks the platform's screen size and resource folder, loads the font, menu text, core sprites,
   * sounds and save, and then chooses the first state.
   */
  public GameScreen()
  {
    // PlatformConfig.platformId must be set before construction. It picks the width, the height and the
    // resource folder from parallel arrays.
    screenWidth = PlatformConfig.screenWidths[PlatformConfig.platformId];
    screenHeight = PlatformConfig.screenHeights[PlatformConfig.platformId];
    resourcePath = "/content/" + PlatformConfig.resourceKeys[PlatformConfig.platformId];
    autoPlay = false;
    // Seeded from the clock, so randomRange differs from run to run.
    random = new Random(System.currentTimeMillis());
    // The loaders read resourcePath, so they run once it is set.
    sprites = new Animation[62];
    // An exception in one loader skips the loaders after it, but construction continues. String
    // group 0 must load here, because loadStrings for a stage group reads labels[0].
    try {
      initDataHolder();
      loadStrings(0);
      loadCoreSprites();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A clip that fails to load ends loadAudio's loop. syncRecordStore(false) copies record 1 into
    // saveData when the store has one.
    loadAudio();
    syncRecordStore(false);
    running = true;
    // Bit 0 of PlatformConfig.flags starts in state 1, the intro painter; otherwise the game starts in
    // state 0, the splash painter.
    if ((PlatformConfig.flags & 1) != 0) {
      gameState = 1;
    } else {
      gameState = 0;
    }
    // No state has been left yet.
    previousState = -1;
    frameCount = 0;
    // Full-screen mode on every platform except 3.
    if (PlatformConfig.platformId != 3) {
      setFullScreenMode(true);
    }
  }

  /**
   * Turns a touch into the key code of its zone, so touch input takes the same keyPressed path as
   * keys.
   */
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
   * Uses the same zones as pointerPressed, so the release clears the bits the press set. A touch
   * exactly on a zone edge in the bottom band matches none of the bottom tests and maps to '7'
   * both times.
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

  /**
   * Draws one frame: it latches input, derives timing values from the last frame's length, runs
   * the painter for gameState and then the soft-key overlay. The last step releases updateFrame.
   */
  public final void paint(Graphics g)
  {
    // Stored first, because every helper below draws through the static field.
    graphics = g;
    // Latches input once per frame, so every isKeyPressed call during this frame sees the same
    // mask.
    updateKeyState();
    frameCount++;
    // For a 40 ms frame: fadeProgress 40, fadeStep (40 + 12) / 50 = 1, tickCounter 10240 / 50 =
    // 204. A 30 ms frame gives fadeStep 0.
    fadeProgress = Math.min(frameDelta, 50);
    fadeStep = (fadeProgress + 12) / 50;
    fadeStep = Math.min(fadeStep, 1);
    tickCounter = (fadeProgress << 8) / 50;
    // States without a case draw nothing but the overlay.
    switch (gameState) {
      case 0:
        try {
          drawChannelLogo();
          break;
        } catch (Exception ex) {
          ex.printStackTrace();
          break;
        }
      case 1:
        try {
          drawTitle();
          break;
        } catch (Exception ex) {
          ex.printStackTrace();
          break;
        }
      case 2:
        drawMainMenu();
        break;
      case 5:
        drawInfoScreen(getString(0, 32) + "^" + getString(0, 33));
        break;
      case 6:
        drawInfoScreen(getString(0, 34));
        break;
      case 8:
        // Actor draws through its own static Graphics, so it gets this frame's object before the
        // update runs.
        Actor.graphics = graphics;
        updateGame();
        break;
      case 9:
        updateLoading();
        break;
      case 12:
        paintGame();
        // listCenterY == cameraX means the curtain has stopped moving, so the defeat dialog waits
        // for the bars to close to their target.
        if (listCenterY == cameraX) {
          paintResults();
        }
        break;
      case 14:
        drawDialog();
        break;
      case 15:
        paintGame();
        if (listCenterY == cameraX) {
          drawStageClear();
        }
        break;
      case 18:
        paintEnding();
        break;
      case 19:
        drawStoryPanels();
        break;
      case 23:
        paintLoading();
        break;
      case 27:
        paintGame();
        if (listCenterY == cameraX) {
          paintRecords();
        }
        break;
      case 30:
        paintConfirm();
        break;
      case 31:
        updateUpgradeMenu();
        break;
      default:
        break;
    }
    // Drawn after the state's painter, so the soft-key labels sit on top of everything.
    paintOverlay();
    frameDone = true;
  }

  // Draws a number with the small digit frames; when alignLeft is false, x is the right edge.
  private static int drawSmallNumber(int value, int x, int y, boolean alignLeft)
  {
    String digits;
    int length = (digits = String.valueOf(value)).length();
    int offset = 0;
    if (!alignLeft) {
      x -= 7 * length;
    }
    for (int index = 0; index < length; index++) {
      // Digit frames 10 to 19 of sprite 33; a character minus 48 gives the digit.
      int digit = digits.charAt(index) - 48;
      sprites[33].drawFrame(graphics, 10 + digit, offset + x, y, 0);
      offset += 7;
    }
    // Returns the width drawn, 7 per digit, so 250 returns 21.
    return offset;
  }

  // Draws a number with the large digit frames; when alignLeft is false, x is the right edge.
  private static int drawLargeNumber(int value, int x, int y, boolean alignLeft)
  {
    String digits;
    int length = (digits = String.valueOf(value)).length();
    int offset = 0;
    if (!alignLeft) {
      x -= 12 * length;
    }
    for (int index = 0; index < length; index++) {
      int digit = digits.charAt(index) - 48;
      // Large digits are frames 29 to 38, each 12 pixels wide.
      sprites[33].drawFrame(graphics, 29 + digit, offset + x, y, 0);
      offset += 12;
    }
    return offset;
  }

  // Bar with a border, a 2px highlight strip on top and a fill below it.
  private static void drawBar(int borderColor, int highlightColor, int fillColor, int x, int y, int height, int width)
  {
    setDrawColor(borderColor);
    // Widths are scaled by 61/60, so a value of 60 gives a 61-pixel bar. The fill is height - 4
    // pixels tall, below the border and the 2-pixel strip.
    fillRectWithAlpha(x, y, width * 61 / 60, height);
    setDrawColor(highlightColor);
    fillRectWithAlpha(x + 1, y + 1, width * 61 / 60 - 2, 2);
    setDrawColor(fillColor);
    fillRectWithAlpha(x + 1, y + 1 + 2, width * 61 / 60 - 2, height - 2 - 2);
    setDrawColor(borderColor);
  }

  // True from construction until shutdown; GameMIDlet.destroyApp reads it.
  public static boolean running;

  // Soft key labels set by the state's painter this frame; paintOverlay draws them on top.
  private static String softKeyBack;
  private static String softKeyOk;
  private static boolean softKeyBar;

  /**
   * Remaining shake amplitude; it moves one pixel toward zero each frame.
   */
  private static int shakeY;
  /**
   * Offset added to cameraY4 last frame, taken off again before the camera is recomputed.
   */
  private static int shakeApplied;

  // Stops the sounds and ends run()'s loop.
  public static void shutdown(boolean unconditional)
  {
    running = false;
    // 11 is the state on which run()'s loop stops.
    gameState = 11;
    SoundPlayer.stopSounds();
  }

  // back labels key 131072 (right soft key), ok labels key 262144 (left soft key).
  private static void drawSoftKeys(String back, String ok)
  {
    drawSoftKeysBar(back, ok, false);
  }

  /**
   * Only records the labels. Drawing is left to paintOverlay at the end of paint, so the last call
   * in a frame wins.
   */
  private static void drawSoftKeysBar(String back, String ok, boolean bar)
  {
    softKeyBack = back;
    softKeyOk = ok;
    softKeyBar = bar;
  }

  private static void paintOverlay()
  {
    // Nothing was set this frame, so no bar and no labels are drawn.
    if (softKeyBack == null && softKeyOk == null) {
      return;
    }
    setClipRect(0, 0, screenWidth, screenHeight);
    if (softKeyBar) {
      setDrawColor(0);
      fillRectWithAlpha(0, screenHeight - 20, screenWidth, 20);
    }
    // Flag 32 swaps the soft keys (keyToBits), so the labels swap sides with them.
    boolean okRight = (PlatformConfig.flags & 32) != 0;
    font.colorIndex = 0;
    if (softKeyOk != null) {
      font.drawText(graphics, softKeyOk, okRight ? screenWidth - 2 : 2, screenHeight - 2, Graphics.BOTTOM | (okRight ? Graphics.RIGHT : Graphics.LEFT));
    }
    if (softKeyBack != null) {
      font.drawText(graphics, softKeyBack, okRight ? 2 : screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | (okRight ? Graphics.LEFT : Graphics.RIGHT));
    }
    // Cleared after drawing, so a state must set its labels again every frame for them to stay
    // visible.
    softKeyBack = softKeyOk = null;
  }

  // popupText picks the popup text: 0-3 raised, 4 no points, 5 maxed, 6 sure?, 7 new game over a save, 8 tier 2.
  private static void drawResultScreen()
  {
    setClipRect(0, 0, screenWidth, screenHeight);
    drawDialogBox(10, (screenHeight - 70) >> 1, screenWidth - 20, 70);
    font.colorIndex = 5;
    // The text is centred on the screen and wrapped to screenWidth - 40.
    font.drawText(graphics, getString(0, 85 + popupText), screenWidth >> 1, screenHeight >> 1, 3, screenWidth - 40, 0, -1);
  }

  // Help (state 5) and about (state 6) pages; any key returns to the previous state.
  private static void drawInfoScreen(String text)
  {
    setClipRect(0, 0, screenWidth, screenHeight);
    setDrawColor(0);
    fillRectWithAlpha(0, 0, screenWidth, screenHeight);
    drawDialogBox(0, 0, screenWidth, screenHeight - 20);
    font.colorIndex = 5;
    font.drawText(graphics, text, screenWidth >> 1, (screenHeight - 20) >> 1, 3, screenWidth - 24, 0, -1);
    drawSoftKeys(getString(0, 18), "");
    // Any latched key returns to the previous state.
    if (hasKeyInput()) {
      setScreen(previousState);
    }
  }

  // Defeat (state 12): the left soft key retries the stage, the right one goes to the main menu.
  private static void paintResults()
  {
    setClipRect(0, 0, screenWidth, screenHeight);
    drawDialogBox(10, (screenHeight - 100) >> 1, screenWidth - 20, 100);
    font.colorIndex = 5;
    font.drawText(graphics, getString(0, 36), screenWidth >> 1, screenHeight >> 1, 3, screenWidth - 40, 0, -1);
    drawSoftKeys(getString(0, 0), getString(0, 13));
    if (isKeyPressed(262144)) {
      // reloadStage rebuilds the stage from saveData and returns to play.
      reloadStage();
    } else if (isKeyPressed(131072)) {
      // Everything is unloaded first, because the main menu loads its own images.
      unloadAll();
      setScreen(2);
    }
  }

  // Nothing enters states 18, 23, 27 and 30.
  private static void paintEnding()
  {
  }

  private static void paintLoading()
  {
  }

  private static void paintRecords()
  {
  }

  private static void paintConfirm()
  {
  }

  // Title picture, its six overlays and the menu sprite 52, which unloadAll drops.
  private static void loadLogoImages(boolean menuSprite)
  {
    try {
      // A failing image stops the rest of the loading; the exception is printed, and the fields
      // not reached keep their old values.
      titleImage = Image.createImage(resourcePath + "/title.png");
      backgroundImages = new Image[6];
      for (int i = 0; i < 6; i++) {
        backgroundImages[i] = Image.createImage(resourcePath + "/logo" + i + ".png");
      }
      if (menuSprite && sprites[52] == null) {
        sprites[52] = loadSprite(52);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // New game confirmed over a save: the old progress is dropped, then the story panels start.
  private static void saveGame()
  {
    // Every byte is zeroed, so the save marker at offset 16 reads 0 and later menus offer no
    // continue.
    for (int i = 0; i < bufferSize; i++) {
      saveData[i] = 0;
    }
    resetCounters();
    Actor.resetTable();
    // Writes the zeroed buffer to the record store straight away.
    syncRecordStore(true);
    nextStage = 0;
    panelMap = 11;
    // The title images are dropped before the story panels load their own.
    titleImage = null;
    backgroundImages = null;
    setScreen(19);
  }

  // Mode 1 snaps onto the hero, mode 2 follows it; a running script owns the camera.
  private static void updateCamera(int mode)
  {
    // Last frame's shake is removed first, so shakes do not pile up in cameraY4.
    cameraY4 -= shakeApplied;
    shakeApplied = 0;
    if (shakeY != 0) {
      // The sign alternates with frame parity while the size falls by one each frame. Starting at
      // 4 on an even frame gives +4, then -3, +2, -1.
      shakeApplied = (frameCount & 1) == 0 ? shakeY : -shakeY;
      shakeY += shakeY > 0 ? -1 : 1;
    }
    // With no hero, or while a script is pending in follow mode, only the shake is applied again.
    if (hero == null || (mode == 2 && cameraReset == 0 && hasPendingAnimations())) {
      cameraY4 += shakeApplied;
      return;
    }
    cameraReset = 0;
    int x = hero.posX - (screenWidth >> 1);
    // On screens that are not 320 high, the view sits 20 pixels higher, so the hero shows further
    // down.
    int y = hero.posY - (screenHeight >> 1) - (screenHeight != 320 ? 20 : 0);
    // Mode 4 keeps the view inside the band that loadStageActors stored.
    if (actorSortKey == 4) {
      y = Math.max(scrollBounds[1], Math.min(y, scrollBounds[3] - screenHeight));
    }
    if (mode == 2) {
      // Follow mode closes a third of the gap each frame: from 100 toward 160 it moves to 120,
      // then about 133.
      x = cameraX2 + (x - cameraX2) / 3;
      y = cameraY4 + (y - cameraY4) / 3;
    }
    // Clamped to the map, which is 123 * 20 = 2460 pixels wide after loadStage.
    cameraX2 = flashTimer3 = Math.max(0, Math.min(x, mapWidth - screenWidth));
    cameraY4 = menuDepth = Math.max(0, Math.min(y, mapHeight2 - screenHeight));
    cameraY4 += shakeApplied;
    storeViewRect();
  }

  // No reader keeps a view rectangle: the view is always worked out from cameraX2 and cameraY4.
  private static void storeViewRect()
  {
  }

  // Script opcode 104: a vertical shake that dies down by one pixel a frame.
  private static void shakeVertical(int intensity)
  {
    shakeY = intensity;
  }

  // Load step 80 restores the hero just before; nothing is left to reset here.
  private static void resetSprites()
  {
  }

    /**
     * Draws the status header: background frame, stance icon, health and energy bars, and the ring
     * counter. It also runs down hudMessageTimer.
     */
    private static void drawHud() {
        sprites[33].drawFrame(graphics, 0, 0, hudY, 0);
        if (Actor.currentStance == 1) {
            sprites[33].drawFrame(graphics, 24, 90, 52, 0);
        }
        setDrawColor(0);
        // Each bar is a black back, an outline and a black inner field sized for the maximum, then
        // drawBar filled to the current value.
        fillRectWithAlpha(38, 7 + hudY + 11, maxHealth * 61 / 60 + 4, 11);
        setDrawColor(15249497);
        drawOutline(39, 8 + hudY + 11, maxHealth * 61 / 60 + 1, 8);
        setDrawColor(0);
        fillRectWithAlpha(40, 9 + hudY + 11, maxHealth * 61 / 60, 7);
        drawBar(0, 16717077, 9961515, 40, 10 + hudY + 11, 5, heroHealth);
        setDrawColor(0);
        fillRectWithAlpha(30, 17 + hudY + 11, maxEnergy * 61 / 60 + 4, 11);
        setDrawColor(15249497);
        drawOutline(31, 18 + hudY + 11, maxEnergy * 61 / 60 + 1, 8);
        setDrawColor(0);
        fillRectWithAlpha(32, 19 + hudY + 11, maxEnergy * 61 / 60, 7);
        drawBar(0, 980723, 1005690, 32, 20 + hudY + 11, 5, heroEnergy);
        // ring counter sits at the right on 240, 320 and 208 wide screens, at the left otherwise
        if (screenWidth == 240 || screenWidth == 320 || screenWidth == 208)
        {
            sprites[31].drawFrame(graphics, 4, (frameCount / 2) % 8, screenWidth - 100, hudY + 35, 0);
            drawLargeNumber(ringCount, screenWidth - 70, hudY + 11 + 20, true);
        }
        else
        {
            sprites[31].drawFrame(graphics, 4, (frameCount / 2) % 8, 45, hudY + 18, 0);
            drawLargeNumber(ringCount, 75, hudY + 11 + 5, true);
        }

        // The timer falls by the last frame's length, so it counts real milliseconds.
        if (hudMessageTimer > 0L) {
            hudMessageTimer -= (long) fadeProgress;
            if (hudMessageTimer <= 0L) {
                clearKeys();
            }
        }
    }

    /**
     * Soft keys for the HUD appear only while input is locked to the player and no turn timer 2 is
     * running.
     */
    private static void drawWarning() {
        if (Actor.turnTimer != 2 && inputLocked) {
            drawSoftKeys(getString(0, 26), getString(0, 35));
        }
    }

    /**
     * Silences all sound while hidden; autoPlay stops updateFrame from repainting until
     * showNotify.
     */
    public final void hideNotify() {
        super.hideNotify();
        if (currentTrack >= 0 && currentTrack < trackCount) {
            SoundPlayer.resumeSound();
            SoundPlayer.stopSounds();
        }
        autoPlay = true;
    }

    public final void showNotify() {
        super.showNotify();
        autoPlay = false;
        // The splash, title, loading and stage-clear states keep frameCount, because their timing
        // rests on it: the splash leaves at 40 and loading takes one step per frame.
        if (gameState != 0 && gameState != 1 && gameState != 9 && gameState != 15) {
            frameCount = 0;
        }
        // In play with no scene or script running, the game returns through the pause menu.
        if (gameState == 8 && !sceneRunning && !hasPendingAnimations())
        {
            cycleIndex = 0;
            setScreen(14);
        }
        // Three frames later updateFrame restarts the track, unless the pause menu is open.
        if (pendingTrack >= 0 && gameState != 14) {
            resumeDelay = 3;
        }
        // Keys held while hidden are dropped.
        clearKeys();
    }

    private static void updatePlayers() {
        // restart the current track once it is no longer playing.
        if (soundEnabled && currentTrack >= 0 && currentTrack < trackCount && audioClips != null && audioClips[currentTrack] != null && ((Player) audioClips[currentTrack]).getState() != Player.STARTED) {
            // Tracks whose audioIds entry is 1 play with -1, the rest with 1.
            SoundPlayer.playSound(currentTrack, audioIds[currentTrack] == 1 ? -1 : 1);
        }
    }

    /**
     * Stage-clear dialog in state 15. Confirming either opens the upgrade menu or goes straight on
     * to the next stage.
     */
    private static void drawStageClear() {
        paintGame();
        // drawLogo draws the dialog box and, unless flag 1 is set, the logo8 picture.
        drawLogo(0, 0, screenWidth, screenHeight);
        drawSoftKeys("", getString(0, 17));
        setClipRect(0, 5, screenWidth, screenHeight - 35);
        font.drawText(graphics, getString(0, 49), screenWidth >> 1, (screenHeight >> 1) + 2, 3, screenWidth - 10, 0, -1);

        // Any of the left soft key, fire or '5' confirms.
        if (isKeyPressed(327712)) {
            // Both zero, so the curtain is fully open when the next screen starts.
            cameraX = 0;
            listCenterY = 0;
            // With any upgrade still open, the upgrade menu comes first; upgradeAfterClear makes
            // leaving it call startGame(true).
            if (selectAvailable()) {
                setScreen(31);
                upgradeAfterClear = true;
                return;
            }
            startGame(true);
        }
    }

    /**
     * Works out the stage that the story panels lead into. With inc it is the stage after
     * stageIndex, and reaching 11 wraps to 0 with panelMap reset.
     */
    private static void updateNextStage(boolean inc) {
        nextStage = stageIndex + (inc ? 1 : 0);
        if (stageIndex + (inc ? 1 : 0) == 11) {
            nextStage = 0;
            panelMap = 11;
        }
        else {
            // panelMap must already be at least 11, since it indexes
            // panelMapStarts[panelMap - 10]. It only moves forward, and it stops at the first
            // threshold above nextStage. The table therefore needs an entry larger than any
            // value reached, or the index runs past its end.
            while (panelMapStarts[panelMap - 11 + 1] <= nextStage) {
                panelMap++;
            }
        }
    }

    /**
     * Switches to another screen state. Entry actions run by target (music, curtain, unloading,
     * menu row), then the state is stored with previousState and frameCount reset and the keys
     * cleared.
     */
    public final static void setScreen(int next) {
        // State 33 skips the entry actions but is still stored as the new state below.
        if (next != 33) {
            // Entering loading unloads everything and silences sound. randomRange(0, 6) yields 0
            // to 5, picking which tips show.
            if (next == 9)
            {
                unloadAll();
                SoundPlayer.stopSounds();
                titleVariant = randomRange(0, 6);
                resumeDelay = 0;
            }
            else if (next == 12)
            {
                SoundPlayer.stopSounds();
                playSound(5);
                cameraX = 0;
                listCenterY = screenHeight >> 1;
            }
            else if (next == 15)
            {
                SoundPlayer.stopSounds();
                playSound(6);
                cameraX = 0;
                listCenterY = screenHeight >> 1;
            }
            else if (next == 8 && gameState == 9) {
                resumeDelay = 0;
                if (introDone) {
                    restartAudio();
                }
                introDone = false;
            }
        }
        // Screen 20 also falls into the 19/20 block below. Only panelMap 12 and the zeroed
        // nextStage and panelScrollX set here are particular to it.
        if (next == 20) {
            nextStage = 0;
            panelScrollX = 0;
            panelTextY = screenWidth;
            panelMap = 12;
            frameCount2 = 15;
        }

        if (next == 19 || next == 20) {
            layerIndex = 0;
            panelPhase = 2;
            panelLoadStep = 0;
            panelTextY = screenWidth;
            frameCount2 = 15;
            walkerFrame = 0;
            // Sprite 24 is loaded only while bit 8 of PlatformConfig.flags is clear. A load failure is
            // only printed, and the back buffer is still created.
            if ((PlatformConfig.flags & 8) == 0)
            {
                try {
                    sprites[24] = loadSprite(24);
                }
                catch (Exception err) {
                    err.printStackTrace();
                }
            }
            createBackBuffer();
        }
        // State 27 closes the curtain the same way.
        if (next == 27) {
            cameraX = 0;
            listCenterY = screenHeight >> 1;
        }

        // The main menu unloads the stage, then picks the row with a continue item when the save
        // marker at offset 16 is nonzero.
        if (next == 2) {
            unloadAll();
            cycleIndex = 0;
            frameCount2 = 0;
            if (readShort(saveData, 16) == 0) {
                layerIndex = 0;
            }
            else {
                layerIndex = 2;
                cycleIndex = 1;
            }

            // Coming from any of these states leaves the current music running (hex 0x12 to 0x14
            // are 18 to 20, and 0x1E is 30); from any other state it stops. Menu music 0 starts
            // either way.
            switch (gameState) {
                case 0x2:
                case 0x3:
                case 0x5:
                case 0x6:
                case 0x7:
                case 0x12:
                case 0x13:
                case 0x14:
                case 0x1E:
                    break;

                default:
                    SoundPlayer.stopSounds();
                    break;
            }
            playSound(0);
        }

        // Leaving the main menu runs the same steps as the block below and then returns.
        if (gameState == 0x2 && next != 0x2) {
            if (next == 0xE)
            {
                // The pause menu uses menu row 1.
                layerIndex = 1;
            }
            if (next == 0xE || next == 0x7) {
                SoundPlayer.stopSounds();
            }
            overlayActive = false;
            if (next == 0xD || next == 0xC || next == 0xE || next == 0x1F || next == 0xF || next == 0x20) {
                overlayActive = true;
            }
            // Returning to play from the pause menu or defeat restarts the stage music, except in
            // stage 9 while the hero is inside stageZone.
            if (next == 0x8 && (gameState == 0xE || gameState == 0xC)) {
                hero.computeBounds();
                if (stageIndex != 9 || !Actor.intersectsBox(hero.bounds, stageZone)) {
                    restartAudio();
                }
            }
            if (next == 0x1F) {
                selectedPower = Actor.currentStance;
            }
            // The keys are cleared, so the press that caused the switch does not also act in the
            // new state.
            frameCount = 0;
            previousState = gameState;
            gameState = next;
            clearKeys();
            return;
        }

        if (next == 0xE)
        {
            layerIndex = 1;
        }
        if (next == 0xE || next == 0x7) {
            SoundPlayer.stopSounds();
        }
        overlayActive = false;
        if (next == 0xD || next == 0xC || next == 0xE || next == 0x1F || next == 0xF || next == 0x20) {
            overlayActive = true;
        }
        if (next == 0x8 && (gameState == 0xE || gameState == 0xC)) {
            hero.computeBounds();
            if (stageIndex != 9 || !Actor.intersectsBox(hero.bounds, stageZone)) {
                restartAudio();
            }
        }
        if (next == 0x1F) {
            selectedPower = Actor.currentStance;
        }
        frameCount = 0;
        previousState = gameState;
        gameState = next;
        clearKeys();
    }

    /**
     * Runs one frame on the game thread. It measures the frame, handles a delayed track restart
     * and sound upkeep, repaints and waits for paint, then sleeps to hold the frame rate.
     */
    private void updateFrame() {

        lastFrameTime = System.currentTimeMillis();
        // Capped at 1000 so that a long stall does not produce one huge step; paint caps it
        // further at 50.
        frameDelta = (int) (lastFrameTime - frameMillis);
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        frameMillis = lastFrameTime;

        if (!autoPlay) {
            // A pending track waits while the pause menu or loading is shown. With resumeDelay 3
            // the loop body runs on the third frame, and the loop then ends with the count at -1.
            if (gameState != 0xE && gameState != 0x9 && pendingTrack >= 0 && resumeDelay > 0) {
                while (--resumeDelay == 0) // when this ticks to 0, restart the pending track.
                {
                    SoundPlayer.stopSounds();
                    if (pendingTrack < trackCount) {
                        SoundPlayer.playSound(pendingTrack, audioIds[pendingTrack] == 1 ? -1 : 1);
                    }
                }
            }

            // update sounds.
            if (PlatformConfig.isGroupA()) {
                updatePlayers();
            }

            frameDone = false;
            // After a repaint the loop spins in 10 ms sleeps until frameDone is true, so updates
            // and painting never overlap.
            repaint();
            while (!frameDone) {
                try {
                    Thread.sleep(10L); // ensure that paint is occurring.
                }
                catch (InterruptedException err) {
                    err.printStackTrace();
                }
            }
        }

        // Time spent on this frame since it began.
        frameTime = System.currentTimeMillis() - lastFrameTime; // processing time
        // ensure that at least we sleep for 1 millisecond.
        try {
            // Holds about 50 ms a frame, or 66 ms while a script plays. A frame that took 20 ms
            // sleeps 30, and an overrun still sleeps 1.
            Thread.sleep(Math.max(1L, (hasPendingAnimations() ? 66 : 50) - frameTime));
        }
        catch (InterruptedException err) {
            err.printStackTrace();
        }
    }

    /**
     * Game thread body: frames run until gameState becomes 11, then the application is destroyed.
     */
    public final void run() {
        while (gameState != 0xB) {
            updateFrame();
        }
        GameMIDlet.midlet.destroyApp(true);
    }

    /**
     * Clears autoPlay so that updateFrame paints again.
     */
    public static void resume() {
        if (autoPlay) {
            autoPlay = false;
        }
    }

    /**
     * Stops painting and sound upkeep until resume or showNotify clears autoPlay.
     */
    public static void pause() {
        autoPlay = true;
    }

    private static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Keeps the colour in fadeAlpha as well, because Graphics.setColor drops the alpha byte that
     * fillRectWithAlpha needs.
     */
    public final static void setDrawColor(int color) {
        fadeAlpha = color;
        graphics.setColor(color);
    }

    /**
     * Fills with fadeAlpha. A nonzero alpha byte blends 40-pixel ARGB tiles through drawRGB;
     * otherwise a plain fillRect is used. The clip is set to the rectangle first so partial tiles
     * are cut, then reset to the full screen.
     */
    public final static void fillRectWithAlpha(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        // >>> 24 reads the alpha as unsigned, so negative ARGB values with alpha 128 or more also
        // blend.
        if (fadeAlpha >>> 24 > 0) {
            fillBuffer(false, fadeAlpha);
            tileBackground(x, y, w, h); //apply with alpha
        }
        else {
            graphics.setColor(fadeAlpha);
            graphics.fillRect(x, y, w, h);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void fillBuffer(boolean ignore, int color) {
        // The refill is skipped when the first pixel already holds the colour, because the buffer
        // is always filled uniformly; ignore forces it anyway.
        if (ignore || color != pixelBuffer[0]) {
            for (int i = 0; i < pixelBuffer.length; i++) {
                pixelBuffer[i] = color;
            }
        }
    }

    public static void tileBackground(int x, int y, int w, int h) {

        // Returns without drawing when PlatformConfig.isNotPlatformThreeOrTwentySeven() is false,
        // so translucent fills leave the screen unchanged there.
        if (!PlatformConfig.isNotPlatformThreeOrTwentySeven()) {
            return;
        }

        // 40x40 tiles cover the rectangle; the last row and column are cut to what is left, since
        // some hosts reject a drawRGB that reaches past the screen instead of clipping it. For
        // example, w = 100 draws tiles 40, 40 and 20 px wide. pixelBuffer must hold at least
        // 40 * 40 = 1600 ints.
        for (int row = 0; row * 40 < h; row++) {
            for (int col = 0; col * 40 < w; col++) {
                graphics.drawRGB(pixelBuffer, 0, 40, x + col * 40, y + row * 40, Math.min(40, w - col * 40), Math.min(40, h - row * 40), true);
            }
        }
    }

    public final static void drawOutline(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public final static void drawLineSegment(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawSprite(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public final static void fillArcShape(int x, int y, int w, int h, int s, int d) {
        graphics.fillArc(x, y, w, h, s, d);
    }

    private static void drawArcShape(int x, int y, int w, int h, int s, int d) {
        graphics.drawArc(x, y, w, h, s, d);
    }

    /**
     * Runs scene 14, the console message. It draws the message while one is set and ends the scene
     * when none is left.
     */
    private static void updateMessage() {
        // draw the console task messages.
        if (message != null) {
            drawProgressDialog(0);
            dialogFrame++;

            // With turn timer 2, the right soft key closes the message and opens the upgrade menu.
            if (Actor.turnTimer == 2 && isKeyPressed(131072)) {
                Actor.turnTimer = 0;
                message = null;
                leaveScene();
                setScreen(0x1F);
                return;
            }
        }
        else {
            // No message is left, so the scene ends; turn timer 1 then hands over to
            // Actor.showMessage with entry 0x39.
            leaveScene();
            if (Actor.turnTimer == 1) {
                Actor.showMessage(0, 0x39, true);
                Actor.turnTimer = 0;
            }
        }
    }

    /**
     * Dialog frame: a solid fill (2362370 has a zero top byte, so it is not blended), four nested
     * outlines and corner frame 27 at both top corners, the right one with transform 2.
     */
    private static void drawDialogBox(int x, int y, int w, int h) {
        fadeAlpha = 2362370;
        fillRectWithAlpha(x + 6, y + 7, w - 11, h - 13);
        setDrawColor(0);
        drawOutline(x + 2, y + 3, w - 5, h - 7);
        setDrawColor(16768378);
        drawOutline(x + 3, y + 4, w - 7, h - 9);
        setDrawColor(8799499);
        drawOutline(x + 4, y + 5, w - 9, h - 11);
        setDrawColor(0);
        drawOutline(x + 5, y + 6, w - 11, h - 13);

        sprites[33].drawFrame(graphics, 27, x, y, 0);
        sprites[33].drawFrame(graphics, 27, x + w, y, 2);
    }

    /**
     * Console dialog that grows for eight frames from the screen centre, then shows message text
     * that pages by two lines on confirm or the down keys.
     */
    private static void drawProgressDialog(int startFrame) {
        // For step 4 on a 240 by 320 screen the box is 120 wide and 12 high at (60, 80).
        int step = (dialogFrame - startFrame);

        // the box grows for the first 8 frames
        if (step <= 8) {
            drawDialogBox((screenWidth >> 1) - 15 * step, (screenHeight >> 1) - 20 * step,
                    15 * step * 2, 3 * step);
        }
        else {
            drawDialogBox(0, 0, screenWidth, 60);
            font.colorIndex = 5;
            font.drawText(graphics, message, 18, 10, 20, screenWidth * 5 / 6, lineHeight, 2);

            // draw action buttons at the right.
            if (linesLeft > 2) {
                // The arrow shows while more than two lines remain.
                sprites[0x10].drawFrame(graphics, 9, frameCount / 6 % 2, screenWidth - 8, 47, 0);
            }

            if (isKeyPressed(327712) || isKeyPressed(33024)) {
                if (linesLeft > 2) {
                    linesLeft -= 2;
                    lineHeight += 2;
                }
                else if (Actor.turnTimer != 2) {
                    message = null;
                    clearKeys();
                }
            }
        }

        if (Actor.turnTimer != 2) {
            drawSoftKeys("", getString(0, 0x11));
        }
    }

    private static void drawMessageSlide() // show a quest dialog box.
    {
        // For the first five steps the box grows out of the speaker's screen position; after that
        // the full dialog with portrait and text is drawn.
        int m = slideStep;
        setClipRect(0, 0, screenWidth, screenHeight);

        if (m <= 4) {
            // The top edge moves a fifth of the way toward y = 25 per step. With baseY 125, _y is
            // 20, and step 4 puts the top at 45, with a box 192 wide and 44 high.
            int _y = (baseY - 25) / 5;
            drawDialogBox(baseX - 24 * m, baseY - _y * m, 24 * m * 2, 11 * m);
        }
        else {
            // portraits exist only for indices up to 6.
            boolean drawImg = !(portraitIndex == -1 || portraitIndex > 6);

            drawDialogBox(0, 0, screenWidth, 60);

            if (actionSlot == 0) {
                if (drawImg) {
                    // Portraits are sprites 55 to 61.
                    sprites[55 + portraitIndex].drawFrame(graphics, 0, 3, 5, 0);
                }

                font.colorIndex = 5;
                font.drawText(graphics, message, drawImg ? 50 : 10, 10, 20, drawImg ? 30 : screenWidth / 8 * 7, lineHeight, 2);
            }
            else {
                if (drawImg) {
                    sprites[55 + portraitIndex].drawFrame(graphics, 0, screenWidth - 3, 7, 0);
                }

                font.colorIndex = 5;
                font.drawText(graphics, message, 10, 10, 20, drawImg ? 30 : screenWidth / 8 * 7, lineHeight, 2);
            }

            // draw action buttons at the right.
            sprites[0x10].drawFrame(graphics, 9, frameCount / 6 % 2, (actionSlot != 0 ? (screenWidth >> 2) * 3 + 10 : screenWidth - 10), 47, 0);
        }

        slideStep++;
        // While the pause menu is open the dialog is drawn but takes no input.
        if (gameState == 0xE) {
            return;
        }

        if (isKeyPressed(327712) || isKeyPressed(33024)) {
            if (linesLeft > 2) {
                linesLeft -= 2;
                lineHeight += 2;
            }
            else {
                // Closing the last page ends the scene and clears keys so the press does not act
                // again.
                message = null;
                leaveScene();
                clearKeys();
            }
        }
    }

    private static void drawFadeOut() {
        // white overlay whose alpha grows with each step
        fadeAlpha = 0xFFFFFF | 3276 * fadeCounter << 16;
        fillRectWithAlpha(0, 0, screenWidth, screenHeight);
        fadeCounter++;
        // After 20 steps the scene ends and startGame(false) loads stage 16.
        if (fadeCounter == 20) {
            leaveScene();
            startGame(false);
            vibrationOn = false;
        }
    }

    /**
     * Concentric ellipses 10 pixels apart; num 3 draws offsets 0, 10 and 20 around the box.
     */
    public final static void drawRings(int num, int x, int y, int w, int h) {
        for (int i = 0; i < num * 10; i += 10) {
            drawArcShape(x - i, y - i, w + 2 * i, h + 2 * i, 0, 360);
        }
    }

    /**
     * Charge effect centred at (x, y). frameCount2 rises by speed each frame until it passes
     * screenWidth; the effect then fires once and frameCount2 becomes -1, which makes later calls
     * return at once.
     */
    private static void updateTransition(int state, int x, int y, int speed) {

        if (frameCount2 < 0) {
            return;
        }

        if (frameCount2 <= screenWidth) {
            frameCount2 += speed;
        }
        else {
            // State 2 fires one projectile in the facing direction.
            if (state == 2) {
                hero.spawnActor(0x27, 0x11, 0x43, (hero.facingLeft ? -30 : 30), -30, 0x12e, false);
                leaveScene();
                playSound(0x0E);
            }
            else if (state == 5) {
                // State 5 fires only if the stamina for the current stance can be paid; the level
                // in Actor.costTable[0] chooses 2, 5 or 7 spawns.
                if (Actor.trySpend(Actor.staminaCost[Actor.costTable[Actor.currentStance]])) {

                    Actor.castTimer = 0;
                    Actor.castPhase = 2;
                    if (Actor.costTable[0] == 0) {
                        hero.spawnActor(-0x67, 0x1D, 0x02, 0, 0, 0x12C, false);
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? -30 : 30), -20, 0x12e, false);
                    }
                    if (Actor.costTable[0] == 1) {
                        hero.spawnActor(-0x67, 0x1D, 0x02, 0, 0, 0x12C, false);
                        hero.spawnActor(-0x67, 0x1D, 0x03, -10, -50, 0x12C, false);
                        hero.spawnActor(-0x67, 0x1D, 0x03, 10, -50, 0x12C, false);
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? -30 : 30), -20, 0x12e, false);
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? 30 : -30), -20, 0x12e, false);
                        Actor.spawnedActor.facingLeft = !Actor.spawnedActor.facingLeft;
                    }
                    if (Actor.costTable[0] == 2) {
                        hero.spawnActor(-0x67, 0x1D, 0x02, 0, 0, 0x12C, false);
                        hero.spawnActor(-0x67, 0x1D, 0x03, -10, -50, 0x12C, false);
                        hero.spawnActor(-0x67, 0x1D, 0x03, 10, -50, 0x12C, false);
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? -30 : 30), 0, 0x12e, false);
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? -30 : 30), -40, 0x12e, false);
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? 30 : -30), 0, 0x12e, false);
                        Actor.spawnedActor.facingLeft = !Actor.spawnedActor.facingLeft;
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? 30 : -30), -40, 0x12e, false);
                        Actor.spawnedActor.facingLeft = !Actor.spawnedActor.facingLeft;
                    }
                    // Against actors of type 11, 12 or 32 the immunity notice stays up for 30
                    // frames (see paintGame).
                    if (Actor.activeActor != null && (Actor.activeActor.type == 0x0B || Actor.activeActor.type == 0x0C || Actor.activeActor.type == 0x20)) {
                        bonusTimer = 30;
                    }
                    leaveScene();
                    playSound(0x0E);
                }
            }

            frameCount2 = -1;
            return;
        }

        // Arcs appear only from frameCount2 150. With screenWidth 240 and frameCount2 160, ttl is
        // 80 >> 2 = 20 and the radius 2 * (20 + 10) = 60, shrinking as the charge grows.
        int ttl = screenWidth - frameCount2;
        if (frameCount2 < 150) {
            return;
        }

        if (state == 4 || state == 1) {
            setDrawColor(5882111); // cyan
        }
        else // default
        {
            setDrawColor(16768066);
        }
        ttl >>= 2;

        for (int i = 0; i < 20; i++) {
            int that = ttl + (ttl >> 1);
            that <<= 1;
            // Twenty 4-degree dashes spaced 18 degrees apart around the circle.
            fillArcShape(x - that, y - that, that * 2, that * 2, 360 * i / 20 + 9, 4);
        }

        setClipRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Zeroes the camera and the counters tied to it, then snaps onto the hero with mode 1.
     */
    private static void resetState() {
        cameraY4 = 0;
        cameraX2 = 0;
        menuDepth = 0;
        flashTimer3 = 0;
        health = 0;
        bonusPoints = 0;
        autoScroll = false;
        energy = 0;
        updateCamera(1);
    }

    /**
     * A category can still be raised while its level is below 3, or below 2 for category 3.
     * Unknown categories are closed.
     */
    private static boolean isSlotOpen(int attribute, int slot) {
        return attribute==0 ? Actor.damageIndex[slot] < 3 :
                attribute==1 ? (slot==0 ? Actor.damageTable[slot] < 3 : Actor.damageTable[slot] < 3) :
                        attribute==2 ? Actor.manaCur[slot] < 3 :
                                attribute==3 ? Actor.costTable[slot] < 2 : false;
    }

    /**
     * Current level of a category. Category 1 on page 0 is reported one lower, so damageTable[0] =
     * 1 shows as 0.
     */
    private static int getSlotValue(int category, int slot) {
        int value=0;
        switch (category) {
            case 0: value=Actor.damageIndex[slot]; break;
            case 1:
                if (slot == 0) {
                    value=Actor.damageTable[slot] - 1;
                    break;
                }
                value=Actor.damageTable[slot]; break;
            case 2: value=Actor.manaCur[slot]; break;
            case 3: value=Actor.costTable[slot]; break;
        }
        return value;
    }

    private static void bumpCount(int category) {
        // This always raises the current selectedPower slot, never a slot chosen elsewhere. An
        // unknown category changes nothing.
        switch (category) {
            case 0: Actor.damageIndex[selectedPower]++; break;
            case 1: Actor.damageTable[selectedPower]++; break;
            case 2: Actor.manaCur[selectedPower]++; break;
            case 3: Actor.costTable[selectedPower]++; break;
        }
    }

    /**
     * Upgrade window: the game dimmed by a translucent fill, black margins contentId wide plus a
     * 20-pixel soft-key band, two outlines, and corner frames unless flag 1 or 8 is set.
     */
    private static void drawFrame() {
        if(!upgradeAfterClear) paintGame();
        // A negative value has its top byte set, so this fill blends over the game.
        fadeAlpha=-867689724;
        fillRectWithAlpha(contentId+1, contentId+1, screenWidth - (contentId+1<<1), screenHeight-(contentId+1<<1) - 20);
        
        fadeAlpha = 0;
        fillRectWithAlpha(0, 0, screenWidth, contentId); // Top
        fillRectWithAlpha(0, screenHeight-20-contentId, screenWidth, 20 + contentId); // Bottom
        fillRectWithAlpha(0, 0, contentId, screenHeight); // Left
        fillRectWithAlpha(screenWidth-contentId, 0, contentId, screenHeight); // Right
        setDrawColor(16768378);
        drawOutline(contentId, contentId, screenWidth - contentId - contentId, screenHeight - 20 - contentId - contentId);
        setDrawColor(8799499);
        drawOutline(contentId + 1, contentId + 1, screenWidth - (contentId + 1) - (contentId + 1), screenHeight - 20 - (contentId + 1) - (contentId + 1));
        
        if((PlatformConfig.flags&9)==0){
            sprites[33].drawFrame(graphics, 27, contentId - 3, contentId - 5, 0);
            sprites[33].drawFrame(graphics, 27, screenWidth - contentId + 4, contentId - 5, 2);
            sprites[33].drawFrame(graphics, 27, contentId - 3, screenHeight - 20 - contentId + 5, 1);
            sprites[33].drawFrame(graphics, 27, screenWidth - contentId + 4, screenHeight - 20 - contentId + 5, 3);
        }
    }

    /**
     * Upgrade menu for the current page. One row is drawn per category with level, progress and
     * cost; the help text and arrows go by the cursor, and a result popup shows while a purchase
     * is pending.
     */
    private static void drawMenu() {
        contentId = screenWidth / 12;
        drawFrame();
        
        if (screenHeight == 320)
            sprites[55].drawFrame(graphics, 0, 40, 30, 0);
        
        if (selectedPower == 1) {
            sprites[33].drawFrame(graphics, 24, 25, screenHeight==320?150:100, 0);
        }
        
        for (int i = 0; i < 4; i++) {
            if(Actor.canSpecial||i!=3){
                int slot=selectedPower, n;
                // Page 1 shows the page-0 values for categories 2 and 3.
                if(selectedPower==1&&(i==2||i==3)) slot=0;
                n=isSlotOpen(i,slot)?0:1;
                // Cost of the next level. Page 0, category 1, level 2 gives 0 + 3 + 2 = 5, which
                // costs 800; a maxed row takes one back to show the last cost paid.
                int costIndex=slot*12 + i*3 + getSlotValue(i, slot) + (n!=0?-1:0);
                drawItem(getString(0, 80+i), getSlotValue(i, slot), keyStates[i+slot*4], costTable[costIndex],
                        39, (screenHeight==320?104:54) + 32 * i, screenWidth - 78, keyMasks, labelIcons[i]);
                if (cursor == i) {
                    sprites[16].drawFrame(graphics, 10, frameCount / 3 % 2, 22, (screenHeight==320?108:58) + i * 32, 2);
                    if(PlatformConfig.platformId!=11&&PlatformConfig.platformId!=12)
                    sprites[16].drawFrame(graphics, 4, frameCount/5%2, screenWidth - 25, (screenHeight==320?108:58) + i * 32, 0);
                    if(screenHeight==320)
                    font.drawText(graphics,getString(0,111+i),screenWidth>>1, (screenHeight>>2)*3+10,3,(screenWidth/3)<<1,0,-1);
                }
            }
        }
        sprites[31].drawFrame(graphics, 4, frameCount / 2 % 8, screenWidth >> 1, contentId + (screenHeight==320?40:20), 0);
        drawLargeNumber(ringCount, (screenWidth >> 1) + 30, contentId + (screenHeight==320?40:20), true);
        font.colorIndex = 5;
        animTick++;
        if (purchasePending) {
            // With channel bit 256 and no rings left, the "no points" popup is replaced by a
            // switch to state 33.
            if ((ChannelConfig.channel&256)!=0&&popupText == 4&&ringCount==0){
                setScreen(33);
                purchasePending=false;
                return;
            }
            drawResultScreen();
            drawSoftKeys("", getString(0, 17));
        } else
            drawSoftKeys(getString(0, 18), "");
    }

    /**
     * Draws a label with level index + 1, the text "count/max" right-aligned with frame 21 between
     * the numbers, and a bar filled width * count / max. Width 162 with 150 of 300 fills 81.
     */
    private static void drawItem(String label, int index, int count, int max, int x, int y, int width, int[] icons, int[] iconsAlt) {
        font.colorIndex = 5;
        font.drawText(graphics,label + " " + getString(0, 84) + (index + 1), x - 1, y - 18, 20);
        int labelWidth = drawSmallNumber(max, x + width, y - 12, false);
        labelWidth += 6;
        sprites[33].drawFrame(graphics, 21, x + width - labelWidth, y - 12, 0);
        drawSmallNumber(count, x + width - labelWidth, y - 12, false);
        drawCard(x, y, width, width * count / max, icons, iconsAlt);
    }

    /**
     * Runs the upgrade menu: cursor moves, buying with rings, closing the popup, leaving, and
     * unlocking page 1.
     */
    private static void updateUpgradeMenu() {
        if (upgradeAfterClear) {
            graphics.setColor(0);
            fillRectWithAlpha(0, 0, screenWidth, screenHeight);
        }
        drawMenu();
        if (!purchasePending) {
            if (isKeyPressed(16388)) {
                cursor--;
                // Up from the top wraps to the last row: 1 on page 1, 2 without canSpecial, 3
                // otherwise.
                if (cursor < 0) {
                    cursor = 3;
                    if (selectedPower == 1) {
                        cursor = 1;
                    } else if (!Actor.canSpecial) {
                        cursor--;
                    }
                }
            } else if (isKeyPressed(33024)) {
                cursor = cursor + 1;
                if (selectedPower == 1 && cursor > 1) {
                    cursor = 0;
                } else if (cursor > (Actor.canSpecial ? 3 : 2)) {
                    cursor = 0;
                }
            }
        }
        // Not buying this frame (no press, hold or qualifying tap, or a popup is open) resets the
        // running amount.
        if (!isKeyPressed(65568) && !isHeld(65568) && (!Actor.dirty || !isKeyTapped(65568)) || purchasePending) {
            delta = 0;
        } else {
            // A maxed row shows popup 5 and buys nothing.
            if(!isSlotOpen(cursor,selectedPower)){
                purchasePending=true; popupText=5;
                clearKeys();
                return;
            }
            if (ringCount > 0) {
                // Spend ringCount points on the selected upgrade
                boolean reached = false;
                int costIndex=getSlotValue(cursor,selectedPower) + selectedPower*12 + cursor*3;
                // With Actor.dirty a single tap pays the whole remaining cost at once, if progress
                // plus ringCount covers it.
                if(Actor.dirty&&isKeyTapped(65568)&&keyStates[selectedPower*4 + cursor] + ringCount>=costTable[costIndex]){
                    delta=costTable[costIndex] - keyStates[selectedPower*4 + cursor];
                    bumpCount(cursor);
                    purchasePending=true;
                    popupText=cursor;
                    ringCount -= delta;
                    if (!isSlotOpen(cursor, selectedPower))
                        keyStates[selectedPower*4 + cursor]=costTable[costIndex];
                    else keyStates[selectedPower*4 + cursor]=0;
                    return;
                }
                // A hold raises delta every fifth tick and each frame pays delta, so holding
                // speeds the transfer; a fresh press adds one.
                if (isHeld(65568)&&animTick%5==0) {
                    delta++;
                }else if(isKeyPressed(65568))
                    delta++;
                // Clamp so ringCount never goes below zero. Running out shows result 4, unless the
                // cost check below also completes the upgrade and replaces it with the category.
                if (ringCount - delta <= 0) {
                    // With 3 rings and delta 5, delta drops to 3 and popup 4 follows.
                    delta = ringCount;
                    purchasePending = true;
                    popupText = 4;
                }
                // Reaching the cost pays only the rest: progress 290, cost 300, delta 15 pays 10
                // and raises the level.
                if (keyStates[selectedPower*4 + cursor] + delta >= costTable[costIndex]) {
                    delta = costTable[costIndex] - keyStates[selectedPower*4 + cursor];
                    bumpCount(cursor);
                    reached = true;
                    purchasePending = true;
                    popupText = cursor;
                }
                ringCount -= delta;
                keyStates[selectedPower*4 + cursor] += delta;
                // After a level-up, progress restarts at 0, unless the row is now maxed, in which
                // case it keeps the full cost so the bar shows full.
                if(reached&&isSlotOpen(cursor,selectedPower)) keyStates[selectedPower*4 + cursor]=0;
            } else {
                delta = 0;
                purchasePending = true;
                popupText = 4;
                clearKeys();
            }
        }
        // Confirm dismisses the popup.
        if (isKeyPressed(327712) && purchasePending) {
            purchasePending = false;
            clearKeys();
        }
        if (isKeyPressed(131072) && !purchasePending) {
            // upgradeAfterClear is cleared only after startGame runs.
            if(upgradeAfterClear){
                startGame(true);
                upgradeAfterClear=false;
                return;
            }
            // The right soft key returns to play with the shown page as the stance.
            setScreen(8);
            Actor.currentStance=selectedPower;
            Actor.showStanceIcon(Actor.currentStance);
            purchasePending=false;
            clearKeys();
        }
        // Once every page-0 category is maxed, page 1 is unlocked once, with popup 8.
        if(!Actor.canBlock&&selectedPower==0&&allLocked()){
            Actor.canBlock=true;
            selectedPower=1;
            cursor=0;
            popupText=8;
            return;
        }
    }

    private static boolean selectAvailable() {
        // Picks the first level with an open category. selectedPower is left unchanged when none is
        // open.
        for(int i = 0; i < 2; i++){
            for (int j = 0; j < 4; j++){
                if (isSlotOpen(j, i)){
                    selectedPower=i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when no page-0 category can still be raised.
     */
    private static boolean allLocked() {
        for(int i = 0; i < 4; i++){
            if(isSlotOpen(i, 0))
                return false;
        }
        return true;
    }
    
    private static void drawBox(int x, int y, int w, int h) {
        drawDialogBox(x, y, w, h);
    }

    /**
     * Pause menu in state 14: the game behind, a 134 by 157 box, menu row 1, and the yes/no popup
     * while confirmPending.
     */
    private static void drawDialog() {
        paintGame();
        drawBox(screenWidth-134>>1, screenHeight-157>>1, 134, 157);
        drawMenu(1, screenWidth>>1, screenHeight-80>>1);
        if(confirmPending){
            popupText=6;
            drawResultScreen();
            drawSoftKeys(getString(0, 16),getString(0, 15));
        }
        handleKeys(1);
        if(!confirmPending){
            moveCursor(actionTable[1].length,false);
        }
    }

    /**
     * Bordered bar: a 9-pixel black back, orange border lines, the rows of icons across w - 2
     * pixels, then the rows of iconsAlt across h - 2 pixels when h exceeds 2.
     */
    private static void drawCard(int x, int y, int w, int h, int[] icons, int[] iconsAlt) {
        setDrawColor(0);
        fillRectWithAlpha(x, y + 1, w + 1, 7 + 2 );
        setDrawColor(16747783);
        drawLineSegment(x, y, x + w, y);
        drawLineSegment(x - 1, y + 1, x - 1, y + 7 + 1);
        drawLineSegment(x + w + 1, y + 1, x + w + 1, y + 7 + 1);
        drawLineSegment(x, y + 7 + 1 + 1, x + w, y + 7 + 1 + 1);
        drawBars(x + 1, y + 1 + 1, w - 2, icons);
        if (h > 2)
            drawBars(x + 1, y + 1 + 1, h - 2, iconsAlt);
    }

    /**
     * One horizontal line per colour, stacked downward, so the array length sets the bar's
     * thickness.
     */
    private static void drawBars(int x, int y, int w, int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            setDrawColor(colors[i]);
            drawLineSegment(x, y + i, x + w, y + i);
        }
    }

    /**
     * Saves and leaves the stage. With resume the story panels lead to the next stage; without it
     * stage 16 loads directly.
     */
    private static void startGame(boolean resume) {
        Actor.resumeFlag = false;
        // The cleared resume flag is written into saveData before syncRecordStore, so the sync
        // includes it.
        writeByte(saveData, 772, (byte) (Actor.resumeFlag?1:0));
        // stagesReached is only ever raised, to at least stageIndex+1.
        if (stagesReached < stageIndex + 1)
            stagesReached = stageIndex + 1;
        // handleKeys' continue item reads a saved flag at offset 24 into facingLeft2 and moves on
        // a stage when it is set.
        facingLeft2 = true;
        Actor.resetSprites();
        syncRecordStore(true);
        // The stage is unloaded before the next screen loads its own data.
        unloadAll();
        if (resume)
            updateNextStage(true);
        if(resume)
        setScreen(19);
        else{
            stageIndex=16;
            setScreen(9);
        }
    }
    
    /**
     * Rebuilds the paint list for this frame and draws the actors that do not carry flag 4096;
     * paintGame draws those later, after the effects.
     */
    private static void renderSprites() {
        int i;
        setClipRect(0, 0, screenWidth, screenHeight); // clippingcoords
        paintCount = 0;
        hasNewSprite = false;
        for (i = 0; i < actorCount2; i++) {
            // Flag 1024 marks actors that removeActor2 could not take out because of flag 0x2000.
            if (enemies[i] == null || (enemies[i].flags&1024)!=0) continue;
            Actor actor;
            if ((actor=enemies[i]).isNearView()) {
                // Flag 32768 marks actors in the actors list, which updateActors already draws;
                // these types are left out as well.
                if (!(actor.type == 22 || actor.type == 49 || actor.type == 20 || (actor.flags & 32768)!=0 
                        || actor.type == 40 || actor.type == 23 || actor.type == 59)){
                    addToPaintList(actor);
                }
            } else if (actor.updated) {
                // Off-view actors still advance frames while updated.
                actor.advanceFrame(fadeStep);
            }
        }
        // With no new sprite and no update this frame, the scene flag 4096 is taken off the hero
        // and the exit actor.
        if (!hasNewSprite && !hasUpdated) {
            hero.flags &= ~4096;
            if (exitActor != null){
                exitActor.flags &= ~4096;
            }
        }
        // Actors spawned by scripts are drawn only while a script is pending.
        if (hasPendingAnimations()){
            for (i = 0; i < cineActorCount; i++) {
                Actor actor;
                if(cineActors[i] == null || ((actor=cineActors[i]).flags&128)!=0) continue;
                addToPaintList(actor);
            }
        }
        if((hero.flags&128)==0) {
            addToPaintList(hero);
        }
        for (i = 0; i < paintCount; i++) {
            Actor actor;
            if ((actor=decorations[i]) == null) continue;
            // isMoving draws and animates the actor; flagged ones and type 41 wait for paintGame's
            // second pass.
            if((actor.flags&4096)==0&&actor.type!=41){
                actor.isMoving();
            }
        }
    }

    private static void addToPaintList(Actor actor) {
        int j;
        // Insertion keeps decorations sorted by ascending drawOrder. The <= places a newcomer
        // after existing equal entries, so among equals the later-added actor draws later.
        for (j = 0; j < paintCount && decorations[j].drawOrder <= actor.drawOrder; ++j) ;
        // An overflow only prints the list, and the insert below still runs.
        if (paintCount >= paintCapacity) {
            for (int k = 0; k < paintCapacity; k++)
                System.out.println("paint out of bound: " + decorations[k].type);
        }
        for (int l = paintCount; l > j; l--)
            decorations[l] = decorations[l - 1];
        decorations[j] = actor;
        paintCount++;
    }

    private static void addToUpdateList(Actor actor) {
        // An overflow only prints, and the append below still runs.
        if (effectIndex >= updateCapacity) {
            for (int i = 0; i < updateCapacity; i++)
                System.out.println("update out of bound: " + effects[i].type);
        }
        effects[effectIndex++] = actor;
    }

    /**
     * Decides whether an actor updates this frame. Flag 32 rules it out and flag 16 forces it; the
     * hero, its target and the exit actor always update; outside the player's bounds only a few
     * types do; everyone else runs when its distance is under a per-type limit, 2 by default.
     */
    private static boolean isActive(Actor actor) {
        int minDistance = 2;
        if ((actor.flags&32)!=0) return false;
        if ((actor.flags&16)!=0) return true;
        if (actor == hero||actor == hero.target) return true;
        if (actor == exitActor) return true;
        if (player != null && actor.bounds!=null && !Actor.contains(player.bounds, actor.bounds)) {
            if (actor.type == 2 && (actor.getCategory() == 3 || actor.getCategory() == 13)) return true;
            if (actor.type == 39 && actor.currentAction == 58) return true;
            return false;
        }
        if (player == null && actor.type == 22) return true;
        if (actor.type == 81 && (actor.mode == 101 || (actor.cellFlags!=null && actor.cellFlags[actor.counter - 1] > 0 && actor.cellFlags[actor.counter - 1] <= 7))) return true;
        // Type 42 with distance 10 is active (limit 14); a type-39 actor at distance 5 is not
        // (limit 5).
        if (actor.type == 39) minDistance = 5;
        else if (actor.type == 40||actor.type==49) {
            minDistance = 7;
            if(actor.type==49&&Actor.intersectsBox(actor.bounds, hero.bounds)) return true;
        } else if (actor.type == 33||actor.type==73) minDistance = 6;
        else if (actor.type == 41) minDistance = 3;
        else if (actor.type == 42) minDistance = 14;
        else if (actor.type == 78) minDistance = 14;
        else if (actor.type == 72) minDistance = 6;
        else if (actor.type == 74) minDistance = 4;
        else if (actor.type==45) minDistance=4;
        else if (actor.attachedTo != null || actor.chasing != null) minDistance = 6;
        else if (actor.type == 14) minDistance = 4;
        else if (actor.type == 10) minDistance = 4;
        else if (actor.type == 89) minDistance = 3;
        else if (actor.type == 50) minDistance = 12;
        else if (actor.type == 95) minDistance = 3;
        else if (actor.type == 79) minDistance = 3;
        else if (actor.type == 24) minDistance = 4;
        else if (actor.type == 32) minDistance = 3;
        if (actor.distance < minDistance) return true;
        return false;
    }

    /**
     * Updates the type-22 actors other than the player, stopping as soon as an update sets
     * bossActive.
     */
    public static final void updatePartyMembers() {
        Actor actor;
        for (int i = 0; i < actorCount2; i++) {
            if((actor=enemies[i])==null||actor.type!=22||player==actor)
                continue;
            actor.update();
            if(bossActive)
                return;
        }
    }

    /**
     * Updates the world for one frame: an optional one-time pass when bossActive is set, then the
     * update list built from isActive and run in order.
     */
    private static void updateWorld() {
        // Nothing updates while the hero is in mode 0 with action 12.
        if(hero.mode==0&&hero.currentAction==12)
            return;
        if(Actor.carrier!=null&&Actor.carrier.type==33&&hero.fallen)
            Actor.carrier.velY=0;
        Actor actor;
        // A single pass over all actors, after which the flag is cleared.
        if (bossActive) {
            for (int i = 0; i < actorCount2; i++) {
                if((actor = enemies[i]) == null)
                    continue;
                // Type 74 follows its anchor, found once by spawnId: it switches on when the
                // anchor is the player and off otherwise.
                if(actor.type==74){
                    if(actor.anchor==null&&actor.spawnId!=-1)
                        actor.anchor=findActorById(actor.spawnId);
                    if(actor.anchor!=null){
                        if(actor.anchor==player){
                            actor.flags|=16;
                            actor.flags&=~32;
                            actor.changeState(0);
                        }else{
                            actor.flags&=~16;
                            actor.flags|=32;
                        }
                    }
                }
                if (actor.isSolidType()){
                    if (player != null && Actor.intersectsBox(actor.bounds, player.bounds)) {
                        actor.flags &= ~1024;
                    } else if (boss != null && Actor.intersectsBox(actor.bounds, boss.bounds)) {
                        actor.setFacing(false);
                    }
                    if (enemies[i] != null)
                        enemies[i].attachTo(null);
                } else if (actor.isCollidable()) {
                    if ((enemies[i].type != 11||enemies[i].getCategory()!=1)&&actor.mode!=0) {
                        actor.setFacing(false);
                    }
                } else if (activeEntity == actor)
                    actor.update();
                else if (actor != null && actor.recordId == -1&&actor.type!=8&&actor.type!=84&&actor.type!=85&&actor.type!=-103&&(actor.type!=39||actor.currentAction!=29)) {
                    if(actor.type==73){
                        removeActor(actor);
                    }
                    removeActor2(actor);
                }
            }
            bossActive = false;
        }
        int i;
        for (i = 0; i < actorCount2; i++) {
            // Cleared first, so that a partner can be updated after its owner only if it has not
            // run yet.
            if ((actor = enemies[i]) != null) actor.updated = false;
        }
        effectIndex = 0;
        for (i = 0; i < actorCount2; i++) {
            if(!((actor=enemies[i])!=null&&actor.type!=0&&isActive(actor)))continue;
            // Type 23 updates at once instead of waiting in the list.
            if(actor.type==23)
                actor.update();
            else
                addToUpdateList(actor);
        }
        // Actors held in Actor.recentActors are skipped. bossActive is rechecked per actor because
        // an update may set it.
        for (i = 0; i < effectIndex; i++) {
            if(((actor=effects[i])==null)||Actor.recentActors[0]==actor||Actor.recentActors[1]==actor||Actor.recentActors[2]==actor
                    ||(bossActive&&actor.type==22))continue;
            actor.update();
            // The partner is updated right after its owner unless its updated flag is already set.
            if(actor!=null)
                if(actor.partner!=null&&!actor.partner.updated)
                    actor.partner.update();
        }
    }
    
    private static void updateGame() {
        // This key toggles Actor.dirty when canSpawn is set. Switching it on grants 20000 ringCount;
        // switching it off also clears allowAirMoves.
        if (isKeyPressed(2048)&&canSpawn) {
            if (!Actor.dirty) {
                Actor.dirty = true;
                Actor.cannotAct = false;
                ringCount = 20000;
            }else{
                Actor.dirty=false;
                Actor.cannotAct=false;
            }
            if(!Actor.dirty)
                Actor.allowAirMoves=false;
        }

        if (Actor.dirty&&isKeyPressed(1024)) Actor.allowAirMoves=!Actor.allowAirMoves;
        // sceneActive stops hero and active-animation updates, but updateWorld still runs.
        if(coinPhase==5) sceneActive=true;
        // While a script is pending it drives the scene, and only Actor.focusActor updates besides
        // it.
        if (hasPendingAnimations()) {
            updateAnimations();
            if (Actor.focusActor != null)
                Actor.focusActor.update();
        } else {
            if (sceneActive)
                ;
            else if(activeCount>0) applyActiveAnimations();
            else hero.update();
            updateWorld();
        }
        if (skipRequested) {
            // Skipping runs every remaining script tick within this frame.
            while (hasPendingAnimations())
                updateAnimations();
            skipRequested = false;
        }
        paintGame();
        // The left soft key pauses and the right one opens the upgrade menu, but only outside
        // scenes and scripts.
        if (isKeyPressed(262144)&&!sceneRunning&&!hasPendingAnimations()) {
            cycleIndex=0;
            setScreen(14);
            return;
        }
        if(isKeyPressed(131072)&&!sceneRunning&&!hasPendingAnimations()){
            setScreen(31);
            return;
        }
        if (Actor.dirty&&message==null)
            font.colorIndex=0;
        if(hoverSlot!=-1){
            updateCamera(hoverSlot);
            hoverSlot=-1;
            return;
        }
        updateCamera(2);
    }

    /**
     * Draws the play screen: background, the sorted actors list, stage particles, foreground
     * tiles, the paint list, charge effects, scene overlays, curtain, flash, HUD and enemy bar, in
     * that order.
     */
    private static void paintGame() {
        setDrawColor(0);
        fillRectWithAlpha(0, 0, screenWidth, screenHeight);
        int offsetY = 0;
        if ((PlatformConfig.flags & 0x40) != 0) {
            graphics.drawImage(iconImage1, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Parallax: the background scrolls over its own width. With 240 pixels there are 13
            // visible columns, so blockWidth 16 and levelScore 123 turn cameraX2 1100 into 1100 *
            // 3 / 110 = 30.
            int bgScrollX = cameraX2 * (blockWidth - ((screenWidth - 1) / 20
                    + 2)) / (levelScore - ((screenWidth - 1) / 20 + 2));
            updateTileCache(bgScrollX, offsetY, true, 0);
        }
        updateActors();
        // Stages 0 and 1 add floating particles and coins unless flag 0x40 is set.
        if ((stageIndex == 0 || stageIndex == 1)
                && (PlatformConfig.flags & 0x40) == 0) {
            updateParticles();
            drawCoins();
        }
        drawAnimatedTiles(cameraX2, cameraY4 >= 0 ? cameraY4 : 0, 1);
        renderSprites();

        setClipRect(0, 0, screenWidth, screenHeight);
        // Charge effects centre above the hero or in front of it by action, and only outside
        // scripts and exits.
        if (!hasPendingAnimations() && !Actor.canCollide && !Actor.exiting) {
            if (Actor.activeActor == null || Actor.activeActor.mode != 3) {
                if (hero.currentAction == 25) {
                    updateTransition(5, hero.posX - cameraX2, hero.posY
                            - cameraY4 - 30, 80);
                } else if (hero.currentAction == 33) {
                    updateTransition(5, hero.posX
                            - cameraX2
                            + (hero.facingLeft ? -40 : 40), hero.posY
                            - cameraY4 - 50, 80);
                }
            }
        }
        if (hero.currentAction == 20) {
            updateTransition(5, hero.posX - cameraX2
                    + (hero.facingLeft ? -40 : 40), hero.posY - cameraY4 - 50,
                    80);
        }
        if (sceneRunning) {
            // Scenes 6 to 8 run the charge effect with state coinPhase - 6; scene 13 draws the
            // explosion.
            if ((coinPhase < 6) || (coinPhase > 8)) {
                if (coinPhase == 13) {
                    hero.drawExplosion();
                }
            } else {
                updateTransition(coinPhase - 6, hero.posX
                        - cameraX2
                        + (hero.facingLeft ? -20 : 20), hero.posY - cameraY4
                        - 55, 40);
            }

        }
        // Second pass: actors carrying flag 4096 are drawn here, above the effects.
        for (int wk = 0; wk < paintCount; wk++) {
            Actor cActor = decorations[wk];
            if (cActor == null) {
                System.out.println("null actor in s_paintActors");
                continue;
            }
            if ((cActor.flags & 4096) != 0 && cActor.type != 41) {
                cActor.isMoving();
            }
            if (cActor.target != null) {
                cActor.target.isNearView();
            }
        }
        // Stages 2 and 3 add the streaks and flashes.
        if ((stageIndex == 2 || stageIndex == 3)
                && (PlatformConfig.flags & 0x40) == 0) {
            updateBubbles();
        }
        if ((sceneRunning) && (coinPhase == 14)) {
            setClipRect(0, 0, screenWidth, screenHeight);
            updateMessage();
        }
        animateCurtain();
        if ((coinPhase == 5) && (sceneRunning)) {
            drawMessageSlide();
        }
        if ((sceneRunning) && (coinPhase == 17)) {
            drawFadeOut();
        }
        if (hasPendingAnimations()) {
            drawSoftKeysBar(
                    (coinPhase != 17) && sceneSkippable ? getString(0,
                            20) : "", coinPhase != 5 ? "" : getString(0,
                            17), true);
        }
        if (flashTimer > 0) {
            if (flashHold != 0) {
                flashHold--;
            }
            // Black with alpha flashTimer * flashLevel: script command 0 gives 14 * 17 = 238, then
            // 221, down to 17.
            fadeAlpha = flashTimer * flashLevel << 24;
            fillRectWithAlpha(0, 0, screenWidth, screenHeight);
            flashTimer--;
        }
        // && binds tighter than ||, so Actor.turnTimer == 2 alone is enough to enter this block.
        if (!hasPendingAnimations() && message == null && cameraX <= 0
                && !sceneRunning && gameState == 8 || Actor.turnTimer == 2) {
            if (Actor.turnTimer != 2 && inputLocked) {
                hudY = 0;
                drawHud();
            }
            drawWarning();
        }
        // The enemy bar shows for the active actor unless it is flagged 128 or 32.
        if ((Actor.activeActor != null)
                && ((Actor.activeActor.flags & 128) == 0)
                && ((Actor.activeActor.flags & 32) == 0)) {
            setClipRect(0, 0, screenWidth, screenHeight);
            drawHealthBar(Actor.activeActor.hitPointsLeft,
                    Actor.activeMaxHp);
            if (bonusTimer > 0) {
                bonusTimer--;
                drawDialogBox(15, (screenHeight >> 1) - 50, screenWidth - 30,
                        30);
                font.drawText(
                        graphics,
                        "当前敌人对魔法攻击免疫",
                        screenWidth >> 1, (screenHeight >> 1) - 35,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Dialog box, then unless flag 1 is set, logo8.png centred. It loads once and stays, because
     * unloadAll does not clear backgroundImage.
     */
    private static void drawLogo(int headX, int headY, int tailX, int tailY) {
        drawDialogBox(headX, headY, tailX, tailY);
        if ((PlatformConfig.flags & 1) != 0) {
            return;
        }

        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage(resourcePath+"/logo8.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        graphics.drawImage(backgroundImage, screenWidth >> 1,
                screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * A 120-pixel bar 45 pixels above the bottom with a percentage text. current 40 of 81 fills 59
     * pixels and reads 49%.
     */
    private static void drawLoadingBar(int current, int total) {
        drawCard((screenWidth - 120) >> 1, (screenHeight - 45),
                120, current * 120 / total, barTable, alertPalette);
        if ((PlatformConfig.flags & 9) == 0) {
            sprites[33].drawFrame(graphics, 25, ((screenWidth - 120) >> 1) - 5,
                    screenHeight - 30, Sprite.TRANS_NONE);
            sprites[33].drawFrame(graphics, 25, ((screenWidth - 120) >> 1) + 120
                            + 5, screenHeight - 30, Sprite.TRANS_MIRROR);
        }
        if (font != null) {
            font.drawText(graphics, "加载中..." + (current * 100 / total) + "%",
                    screenWidth >> 1, screenHeight - 25,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Loading screen: a tip that switches to the next one halfway through showTime, the loading
     * bar while frameCount is up to showTime, and after that a blinking prompt when notify is set.
     */
    private static void drawTipDialog(boolean notify, int showTime) {
        setClipRect(0, 0, screenWidth, screenHeight);
        fadeAlpha = 0;
        fillRectWithAlpha(0, 0, screenWidth, screenHeight);
        updateParticles();
        font.drawText(graphics, "小提示：" + getString(0,
                        (frameCount <= showTime / 2 ? 50 + titleVariant : 50 + ((titleVariant + 1) % 6))),
                        16052487, screenWidth >> 1, screenHeight >> 1,
                3, screenWidth / 3 * 2, 0, 0xFFFFFFFF);

        if (frameCount <= showTime) {
            drawLoadingBar(frameCount, showTime);
            // Held false while the bar runs; on the last bar frame updateLoading sets it again
            // after the final load step.
            inMenu2 = false;
        } else if (((frameCount % 10) < 5) && notify) {
            font.drawText(graphics, getString(0, 10), screenWidth >> 1,
                    screenHeight - 55, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Loading state 9. Since paint raises frameCount once per frame, handleLoadStep runs one step
     * per frame and reports done at step 81, the same frame the bar fills.
     */
    private static void updateLoading() {
        boolean skipKey = true;
        drawTipDialog(skipKey, 81);
        if (!inMenu2) {
            if (handleLoadStep(frameCount)) {
                inMenu2 = true;
            }
        }

        if (inMenu2) {
            // After loading, any key enters play: the camera snaps to the hero and the curtain
            // opens from half height.
            if (hasKeyInput()) {
                resetState();
                cameraX= screenHeight >> 1;
                listCenterY =0;
                initialized = false;
                introDone = true;
                setScreen(8);
            }
        }
    }

    /**
     * Loads upgrades and counters from a save, or resets them. Both paths set bossDefeated, so
     * loadPlayerState keeps the stage start position.
     */
    private static void resumeOrStartGame() {
        if (readShort(saveData, 16) > 0) {
            loadGameParams();
            bossDefeated = true;
        } else {
            resetCounters();
            bossDefeated = true;
        }
        mirrorX = false;
    }

    /**
     * Menu actions for row key. With a popup open only the two soft keys count: right cancels,
     * left confirms the pending item. Otherwise confirm acts on the selected item id.
     */
    private static void handleKeys(int key) {
        if (confirmPending) {
            if (isKeyPressed(131072)) {
                confirmPending = false;
                frameCount = 0;
                popupText = 0;
                clearKeys();
            } else if (isKeyPressed(262144)) {
                if (actionTable[key][cycleIndex] != 13) {
                    playSound(14);
                }
                confirmPending = false;
                // Exit sets state 11 directly, which ends run()'s loop on the next check.
                if (actionTable[key][cycleIndex] == 9) {
                    gameState = 11;
                } else if (actionTable[key][cycleIndex] == 13) {
                    reloadStage();
                } else if (actionTable[key][cycleIndex] == 0) {
                    unloadAll();
                    setScreen(2);
                } else if (actionTable[key][cycleIndex] == 1) {
                    saveGame();
                }
                clearKeys();
            }
        } else if (isKeyPressed(131072)) {
            if (key == 1) {
                setScreen(8);
            }
            clearKeys();
        } else if (isKeyPressed(327712)) {
            // Ids: 0 to menu, 1 new game, 2 continue, 6 sound, 7 help, 8 about, 9 exit, 12 resume,
            // 13 retry. Ids 0, 9 and 13 open a yes/no popup first.
            switch (actionTable[key][cycleIndex]) {
                case 0:
                    confirmPending = true;
                    break;
                case 1:
                    // A stored short above zero at offset 16 of saveData marks existing progress,
                    // so starting anew must be confirmed first.
                    if (readShort(saveData, 16) > 0) {
                        confirmPending = true;
                        popupText = 7;
                    } else {
                        titleImage = null;
                        backgroundImages = null;
                        setScreen(19);
                    }
                    break;
                case 2:
                    // Continue: stage numbers come from bytes 14 and 15. debugMode and introDone
                    // make the load restore actors and hero from the save, unless the flag at
                    // offset 24 moves on to the next stage below 10.
                    titleImage = null;
                    backgroundImages = null;
                    stageIndex = readByte(saveData, 14);
                    stagesReached = readByte(saveData, 15);
                    facingLeft2 = readShort(saveData, 24) == 1;
                    debugMode = true;
                    introDone = true;
                    if (facingLeft2 && stageIndex < 10) {
                        stageIndex++;
                        debugMode = false;
                        introDone = false;
                    }
                    if (readShort(saveData, 16) > 0) {
                        loadGameParams();
                    } else {
                        resetCounters();
                    }
                    setScreen(9);
                    break;
                case 6:
                    soundEnabled = !soundEnabled;
                    frameCount = 0;
                    if (!soundEnabled) {
                        SoundPlayer.stopSounds();
                    } else if (key == 1) {
                        playSound(14);
                    } else {
                        SoundPlayer.playSound(0, -1);
                    }
                    break;
                case 7:
                    cycleIndex = 0;
                    playSound(14);
                    setScreen(5);
                    break;
                case 8:
                    setScreen(6);
                    break;
                case 9:
                    confirmPending = true;
                    popupText = 6;
                    break;
                case 12:
                    setScreen(8);
                    break;
                case 13:
                    confirmPending = true;
                    break;
                default:
                    break;
            }
            // Every item but resume and sound plays the confirm sound.
            if (actionTable[key][cycleIndex] != 12
                    && actionTable[key][cycleIndex] != 6) {
                playSound(14);
            }
            clearKeys();
        }
    }

    /**
     * Splash in state 0: white screen with a centred image loaded on the first frame, then the
     * title after 40 frames.
     */
    private static void drawChannelLogo() throws Exception {
        setClipRect(0, 0, screenWidth, screenHeight);
        setDrawColor(16777215);
        fillRectWithAlpha(0, 0, screenWidth, screenHeight);
        // paint raises frameCount before this runs, so the first call sees 1 and loads the image.
        if (frameCount == 1) {
            overlayImage = Image.createImage("/channel/zgyd/channellogo1.png");
        }
        drawSprite(overlayImage, screenWidth >> 1, screenHeight >> 1,
                Graphics.VCENTER | Graphics.HCENTER);
        if (frameCount >= 40) {
            setScreen(1);
        }
    }

    /**
     * Moves the curtain bars 15 pixels a frame toward their target, snapping when within 15. From
     * 0 toward 160: 15, 30, ... 150, then 160. It then draws two black bars of that height at the
     * top and bottom.
     */
    private static void animateCurtain() {
        // curtainDelay counts frames before the curtain starts to move.
        if (listCenterY != cameraX) {
            if (curtainDelay >= 0) {
                curtainDelay--;
            } else {
                int delta = listCenterY - cameraX;
                if (delta > -15 && delta < 15) {
                    cameraX = listCenterY;
                } else {
                    cameraX += delta <= 0 ? -15 : 15;
                }
            }
        }
        if (cameraX > 0) {
            setClipRect(0, 0, screenWidth, screenHeight);
            setDrawColor(0);
            fillRectWithAlpha(0, 0, screenWidth, cameraX);
            fillRectWithAlpha(0, screenHeight - cameraX, screenWidth,
                    cameraX);
        }
    }

    /**
     * Only the first scene starts. Later calls do nothing until leaveScene clears sceneRunning.
     */
    public static final void setScene(int scene) {
        inputLocked = false;
        if (sceneRunning) {
            return;
        }
        sceneRunning =  true;
        coinPhase  = scene;
        // dialogFrame restarts unless opcode 117 has set vibrationOn.
        if (!vibrationOn) {
            dialogFrame = 0;
        }
        if (focusedSprite != null) {
            focusedSprite.flags |= 4096;
        }
        // Scenes 13 and 16 spread ten particles about 36 pixels apart (index 2 lands between 72
        // and 89) and flag the hero and exit actor for the late draw pass.
        if ((scene  == 13)
                || (scene  == 16)) {
            for (int idx = 0; idx < 10; idx++) {
                Actor.particleX[idx] = randomRange(idx *36,
                        idx * 36 + 18);
                Actor.particleY[idx] = randomRange(5, 15);
            }
            hero.flags |= 4096;
            exitActor.flags |= 4096;
            hasUpdated = true;
            return;
        }
    }

    public static final void leaveScene() {
        sceneRunning = false;
        // Scene 5 leaves inputLocked and the hero's flag as they are.
        if (coinPhase != 5) {
            inputLocked = true;
        }
        if (focusedSprite != null) {
            removeActor2(focusedSprite);
            focusedSprite = null;
        }
        if (coinPhase != 5) {
            if (hero != null) {
                // -4097 is ~4096, so only the late-draw flag is removed.
                hero.flags &=  -4097;
            }
            hasUpdated = false;
        }
        coinPhase  = -1;
        message = null;
        sceneActive = false;
    }

    /**
     * Zeroes field 4 of each of the 80 records.
     */
    private static void resetSlots() {
        for (int index = 0; index < 80; index++) {
            particleX2[index * 5 + 4] = 0;
        }
    }

    /**
     * Draws the actors list and the targets of those near view, unless a target carries flag 128.
     */
    private static void updateActors() {
        int index = 0;
        while (index < actorCount) {
            if (actors[index] != null) {
                if (actors[index].isNearView()) {
                    actors[index].isMoving();
                    if (actors[index].target != null
                            && actors[index].target.isNearView()
                            && (actors[index].target.flags & 128) == 0) {
                        actors[index].target.isMoving();
                    }
                }
            }
            index++;
        }
    }

    /**
     * Insertion sort keeps actors ascending by drawOrder. A new actor
     * goes before any with an equal drawOrder. The scan stops at the first null slot. actors must
     * have room for actorCount+1 entries.
     */
    public static final void addActor(Actor actor) {
        // Flag 32768 marks membership, so renderSprites does not draw it a second time.
        actor.flags |= 32768;
        int index = 0;
        // find the insertion point that keeps the list ordered by drawOrder
        for (/* empty */; (index < actorCount)
                && (actors[index] != null)
                && (actors[index].drawOrder < actor.drawOrder); index++) {
            // empty body
        }
        for (int pos = actorCount; pos > index; pos--) {
            actors[pos] = actors[pos - 1];
        }
        actors[index] = actor;
        actorCount++;
    }

    /**
     * The later entries move down one slot, so the list stays ordered and has no gaps.
     */
    public static final void removeActor(Actor actor) {
        // -32769 is ~32768, which clears the membership flag even when the actor is not found.
        actor.flags &= -32769;
        for (int index = 0; index < actorCount; index++) {
            if (actors[index] == actor) {
                System.arraycopy(actors, index + 1, actors, index, --actorCount - index);
                actors[actorCount] = null;
                return;
            }
        }
    }

    private static void clearActors() {
        for (int index = 0; index < actorCount; index++) {
            actors[index] = null;
        }
        actorCount = 0;
    }

    /**
     * Draws sprite 30 at steps of 6 * cos and 6 * sin along a line until y reaches endY; frame 0
     * is used for stages 0 and 1 and frame 1 otherwise. With selected 3, the first step at or past
     * flag is left out and y moves down by one.
     */
    public static final void drawTileLayer(int x, int y, int endY, int angle,
            int selected, int flag) {
        int dx = 6 * cos(angle);
        int dy = 6 * sin(angle);
        x <<= 8;
        boolean customVisible = false;
        int nextY;
        // positions are in 8-bit fixed point
        for (y <<= 8; y < endY << 8; y = nextY) {
            int nextX = x + dx;
            nextY = y + dy;
            int screenX = x >> 8;
            int screenY = y >> 8;
            int cell = 0;
            if (selected == 3 && y >= flag && !customVisible) {
                cell = 1;
            }
            if (cell != 0) {
                customVisible = true;
                nextY++;
            } else {
                sprites[30].drawFrame(graphics,
                        stageIndex <= 1 ? 0 : 1, 0, screenX,
                        screenY, Sprite.TRANS_NONE);
            }
            x = nextX;
        }
    }

    /**
     * Enemy health bar, hidden while the curtain shows. With a 240-pixel width the bar is 200
     * long: 30 of 90 gives 30 * (13107200 / 90) >> 16 = 66, which is at least 200 / 3 and so takes
     * the middle colours.
     */
    private static void drawHealthBar(int value, int maxValue) {
        if (cameraX > 0) {
            return;
        }
        int width = value * ((screenWidth * 5 / 6 << 16) / maxValue) >> 16;
        // A full value uses the full width, because the fixed-point product can round below it.
        if (value == maxValue) {
            width = screenWidth * 5 / 6;
        }
        int[] colors = barTableLow;
        if (width >= screenWidth * 5 / 6 * 2 / 3) {
            colors = barTableHigh;
        } else if (width >= screenWidth * 5 / 6 / 3) {
            colors = barTableMid;
        }
        drawCard(20,
                screenHeight - 35, screenWidth * 5 / 6, width,
                barTable, colors);
    }

    /**
     * Only steps 4 and 5 do anything: 4 asks for a full back-buffer redraw, and 5 loads the stage
     * images. Stages share pictures in pairs, so stage 5 loads 2_0.png to 2_2.png.
     */
    private static void loadImages(int loadCnt) throws Exception {
        if (loadCnt == 4) {
            offscreenReady = true;
        } else if (loadCnt == 5) {
            iconImage1 = Image.createImage(resourcePath+"/"
                    + (stageIndex >> 1) + "_0.png");
            auxImageA = Image.createImage(resourcePath+"/"
                    + (stageIndex >> 1) + "_1.png");
            auxImageB = Image.createImage(resourcePath+"/"
                    + (stageIndex >> 1) + "_2.png");
            if (stageIndex == 4) {
                iconImage4 = Image.createImage(resourcePath+"/"
                        + (stageIndex >> 1) + "_3.png");
            }
        }
    }

    private static void releaseImages() {
        iconImage1 = null;
        auxImageA = null;
        auxImageB = null;
        iconImage4 = null;
    }

    /**
     * Makes the back buffer once, one tile column wider than the screen: 240 gives ((239 / 20) +
     * 2) * 20 = 260. It is cleared to black and a full redraw is requested; flag 0x40 uses a
     * static background instead.
     */
    private static void createBackBuffer() {
        if ((PlatformConfig.flags & 0x40) != 0) {
            return;
        }
        if (backBufferImage == null) {
            backBufferImage = Image.createImage(((screenWidth - 1) / 20 + 2)
                    * 20, ((screenHeight - 1) / 20 + 1) * 20);
        }
        if (backBufferGraphics == null) {
            backBufferGraphics = backBufferImage.getGraphics();
        }
        backBufferGraphics.setColor(0);
        backBufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        offscreenReady = true;
    }

    /**
     * Keeps the back buffer in step with the camera. When the new tile range overlaps the cached
     * one, only the newly exposed columns and rows are drawn; otherwise everything is. The buffer
     * is then copied to the screen.
     */
    private static void updateTileCache(int cameraX, int cameraY, boolean backgroundLayer, int layer) {
        int startX, endX, startY, endY;
        // A negative y is shifted a tile down before dividing so that the division rounds toward
        // minus infinity, then restored.
        if (cameraY < 0) {
            cameraY -= 20;
        }
        startX = cameraX / 20;
        endX = (cameraX + screenWidth - 1) / 20;
        startY = cameraY / 20;
        endY = (cameraY + screenHeight - 1) / 20;

        if (cameraY < 0) {
            cameraY += 20;
        }

        int startX2, endX2;
        startX2 = startX;
        endX2 = endX;
        if (startX < 0) {
            startX = 0;
            startX2 = 0;
        }else if (startX > blockWidth - 1 && !backgroundLayer) {
            startX = blockWidth - 1;
        }
        if (startY < 0) {
            startY = 0;
        }else if (layer == 0) {
            if (startY > levelHeightTiles - 1) {
                startY = levelHeightTiles - 1;
            }
        }else if (startY > levelTime - 1) {
            startY = levelTime - 1;
        }

        // only redraw the columns and rows that scrolled into view
        if (!offscreenReady && (startX != cacheStartX[layer] || endX != cacheEndX[layer])) {
            if (endX >= cacheStartX[layer] && startX <= cacheEndX[layer]) {
                if (startX < cacheStartX[layer]) {
                    startX2 = cacheStartX[layer];
                    cacheTiles(startX, startY, cacheStartX[layer] - 1, endY, layer);
                } else if (endX > cacheEndX[layer]) {
                    endX2 = cacheEndX[layer];
                    cacheTiles(cacheEndX[layer] + 1, startY, endX, endY, layer);
                }
            } else {
                offscreenReady = true;
            }
        }

        // Rows use the narrowed column range, so corners already drawn above are not drawn again.
        if (!offscreenReady && (startY != cacheStartY[layer] || endY != cacheEndY[layer])) {
            if (endY >= cacheStartY[layer] && startY <= cacheEndY[layer]) {
                if (startY < cacheStartY[layer]) {
                    cacheTiles(startX2, startY, endX2, cacheStartY[layer] - 1, layer);
                } else if (endY > cacheEndY[layer]) {
                    cacheTiles(startX2, cacheEndY[layer] + 1, endX2, endY, layer);
                }
            } else {
                offscreenReady = true;
            }
        }

        if (offscreenReady) {
            offscreenReady = false;
            cacheTiles(startX, startY, endX, endY, layer);
        }
        cacheStartX[layer] = startX;
        cacheStartY[layer] = startY;
        cacheEndX[layer] = endX;
        cacheEndY[layer] = endY;
        drawWrapped(cameraX, cameraY, layer);
    }

    /**
     * Draws the tiles of a range into their wrapped slots of the back buffer: column x goes to
     * slot x mod 13 for a 240 width, so x = 27 lands at pixel 20. Only layer 0 is drawn, repeating
     * every blockWidth columns.
     */
    private static void cacheTiles(int startTileX, int startTileY, int endTileX, int endTileY, int layer) {
        int y2 = 0;
        for (int y = startTileY; y <= endTileY; y++) {
            y2 = y % ((screenHeight - 1) / 20 + 1);
            int worldY = y;
            for (int x = startTileX; x <= endTileX; x++) {
                int x2 = x % ((screenWidth - 1) / 20 + 2);
                if (layer == 0) {
                    drawMapPiece(backBufferGraphics, iconImage1, backgroundData, x2 * 20, y2 * 20, x % blockWidth + worldY * blockWidth);
                }
            }
        }
    }

    /**
     * Draws the foreground layers straight to the screen each frame. Mode 1 wraps columns past
     * levelScore, and mode 2 wraps past levelRows.
     */
    private static void drawAnimatedTiles(int cameraX, int cameraY, int mode) {
        if (cameraY < 0) {
            cameraY -= 20;
        }
        int startTileX = cameraX / 20;
        int startTileY = cameraY / 20;
        int endTileX = (cameraX + screenWidth - 1) / 20;
        int endTileY = (cameraY + screenHeight - 1) / 20;
        setClipRect(0, 0, screenWidth, screenHeight);
        if (cameraY < 0) {
            cameraY += 20;
        }
        int cx2 = (startTileX * 20 - cameraX);
        for (int x = startTileX; x <= endTileX; x++) {
            int cy2 = (startTileY * 20 - cameraY) + 0;
            int x2 = x;
            if (mode == 2 && x >= levelRows) {
                x2 = x % levelRows;
            } else if (mode == 1 && x >= levelScore) {
                x2 = x % levelScore;
            }
            for (int y = startTileY; y <= endTileY; y++) {
                if (mode == 0) {
                } else if (mode == 1) {
                    drawMapPiece(graphics, auxImageA, tileData, cx2, cy2, x2 + y * levelScore);
                    drawMapPiece(graphics, auxImageB, layerData, cx2, cy2, x2 + y * levelScore);
                    if (stageIndex == 4) {
                        drawMapPiece(graphics, iconImage4, objectData, cx2, cy2, x2 + y * levelScore);
                    }
                }
                cy2 += 20;
            }
            cx2 += 20;
        }
    }

    // Draws the back buffer, which wraps around, as up to four pieces.
    private static void drawWrapped(int x, int y, int extra) {
        if (y < 0) {
            y = y % (screenHeight + 20)
                    + (screenHeight + 20);
        }
        // Example: x 250 on a 240 width gives startX 250 and endX 490 % 260 = 230, so the view is
        // split into 10 pixels from 250 and then 230 from 0.
        int startX = x % (screenWidth + 20);
        int startY = y % (screenHeight + 20);
        int endX = (x + screenWidth) % (screenWidth + 20);
        int endY = (y + screenHeight) % (screenHeight + 20);
        if (endX > startX) {
            if (endY > startY) {
                drawWrappedPart(startX, startY, screenWidth, screenHeight, 0, 0);
            } else {
                drawWrappedPart(startX, startY, screenWidth,
                        screenHeight - endY, 0, 0);
                drawWrappedPart(startX, 0, screenWidth, endY, 0,
                        screenHeight - endY);
            }
        } else if (endY > startY) {
            drawWrappedPart(startX, startY, screenWidth - endX, screenHeight,
                    0, 0);
            drawWrappedPart(0, startY, endX, screenHeight,
                    screenWidth - endX, 0);
        } else {
            drawWrappedPart(startX, startY, screenWidth - endX,
                    screenHeight - endY, 0, 0);
            drawWrappedPart(startX, 0, screenWidth - endX, endY, 0,
                    screenHeight - endY);
            drawWrappedPart(0, startY, endX, screenHeight - endY,
                    screenWidth - endX, 0);
            drawWrappedPart(0, 0, endX, endY, screenWidth - endX,
                    screenHeight - endY);
        }
    }

    /**
     * The clip limits drawing to the piece, and the whole buffer is offset so that (srcX, srcY)
     * lands at (dstX, dstY).
     */
    private static void drawWrappedPart(int srcX, int srcY, int w, int h,
            int dstX, int dstY) {
        setClipRect(dstX, dstY, w, h);
        drawSprite(backBufferImage, dstX - srcX, dstY - srcY, 0);
    }

    // Each map entry is two bytes: tile number in the upper bits, transform in the lowest two; 0xffff is empty.
    private static void drawMapPiece(Graphics graphics, Image image, byte[] bytes,
            int dstX, int dstY, int index) {
        // An index past the data prints and draws nothing.
        if (index * 2 >= bytes.length) {
            System.out.println("idxs_mapPieceImage= " + index);
            return;
        }
        int value;
        if (((value = ((bytes[index << 1] & 0xff) << 8)
                | (bytes[(index << 1) + 1] & 0xff))
                & 0xffff) == 0xffff) {
            return;
        }
        int cell;
        // Tiles lie in rows of 20-pixel cells. In an image 200 wide, cell 23 sits at (60, 40).
        int srcX = (cell = value >> 2) * 20 % image.getWidth();
        int srcY = cell * 20 / image.getWidth() * 20;
        int transform = bytes[(index << 1) + 1] & 3;
        if ((PlatformConfig.flags & 0x1000000) != 0) {
            RegionRenderer.drawTransformed(graphics, image, srcX, srcY,
                    20, 20, transform,
                    dstX, dstY, 20);
        } else {
            graphics.drawRegion(image, srcX, srcY, 20,
                    20, transform, dstX, dstY,
                    20);
        }
    }

    // Puts the actor into a freed slot if there is one, else appends it.
    public static final void addActor2(Actor actor) {
        // -98 marks an actor that has no stage-entry slot. removeActor2 then leaves removalMarks
        // alone. Callers that load from a stage entry set entrySlot again after this call.
        actor.entrySlot = -98;
        // A freed slot from the stack is reused before the list grows.
        if (actionCount > 0) {
            enemies[bulletTimers[--actionCount]] = actor;
            return;
        }
        // A full list prints every actor and drops the new one.
        if (actorCount2 >= maxActors) {
            System.out.println("s_actors_num exceed maxnum" + maxActors);
            for (int index = 0; index < actorCount2; index++) {
                System.out.println(index + " actor == " + enemies[index].type + "   anim: " + enemies[index].currentAction);
            }
            return;
        }

        enemies[actorCount2++] = actor;
    }

    /**
     * Takes an actor out of the world: its links are cleared, its enemies slot is freed, and it is
     * removed from the update list and from Actor's tables.
     */
    public static final void removeActor2(Actor actor) {
        if (actor == null) {
            return;
        }
        actor.attachTo(null);
        actor.anchor = null;
        actor.linkB = null;
        actor.aboveActor = null;
        actor.followUp = null;
        actor.attackerFighter = null;
        actor.belowActor = null;
        actor.attachedTo = null;
        actor.chasing = null;
        // Actors with flag 0x2000 only get 0x400, which renderSprites skips, and stay in the list.
        if ((actor.flags & 0x2000) != 0) {
            actor.flags |= 0x400;
            return;
        }
        if (Actor.carrier == actor) {
            Actor.carrier = null;
        }
        int index = 0;
        while (index < actorCount2 && enemies[index] != actor) {
            index++;
        }

        if (index < actorCount2) {
            if (actor.entrySlot != -98) {
                // -99 marks the entry as removed, so a reload that keeps state leaves out the
                // special types.
                removalMarks[actor.entrySlot] = -99;
            }
            // Adds this actor's id (its recordId) to the current stage's list in animDelays.
            // loadStageEntries skips entries whose id is in that list.
            if ((enemies[index].flags & 0x200) != 0) {
                animDelays[animIndex++] = (short) enemies[index].recordId;
            }
            // tick() runs before the slot is nulled, and the freed index goes on the stack for
            // addActor2.
            enemies[index].tick();
            enemies[index] = null;
            bulletTimers[actionCount++] = index;
        }
        index = 0;
        while (index < effectIndex && effects[index] != actor) {
            index++;
        }

        if (index < effectIndex) {
            effects[index] = null;
        }
        if (Actor.activeFighters != null) {
            index = 0;
            while (index < Actor.activeFighters.length && Actor.activeFighters[index] != actor) {
                index++;
            }

            if (index < Actor.activeFighters.length) {
                Actor.activeFighters[index] = null;
            }
        }
        if (Actor.spritePool != null) {
            index = 0;
            while (index < Actor.spritePool.length && Actor.spritePool[index] != actor) {
                index++;
            }

            if (index < Actor.spritePool.length) {
                Actor.spritePool[index] = null;
            }
        }
        if (Actor.allActors != null) {
            index = 0;
            while (index < Actor.allActors.length && Actor.allActors[index] != actor) {
                index++;
            }

            if (index < Actor.allActors.length) {
                Actor.allActors[index] = null;
            }
        }
        if (Actor.activeActor == actor) {
            Actor.activeActor = null;
        }
    }

    /**
     * First actor whose partner is the given one, or null.
     */
    public static final Actor findLinkedActor(Actor actor) {
        if (actor == null) {
            return null;
        }
        for (int index = 0; index < actorCount2; index++) {
            if (enemies[index] != null && enemies[index].partner == actor) {
                return enemies[index];
            }
        }

        return null;
    }

    /**
     * Ids are kept in recordId. The hero is checked before the actor list.
     */
    public static final Actor findActorById(int actorId) {
        if (hero != null && hero.recordId == actorId) {
            return hero;
        }
        for (int index = 0; index < actorCount2; index++) {
            if (enemies[index] != null && enemies[index].recordId == actorId) {
                return enemies[index];
            }
        }

        return null;
    }

    /**
     * A full list prints and drops the actor.
     */
    private static void addCineActor(Actor actor) {
        if (cineActorCount >= maxCineActors) {
            System.out.print("s_cine_actors_num exceed maxnum" + maxCineActors);
            return;
        }

        cineActors[cineActorCount++] = actor;
    }

    private static void clearCineActors() {
        for (int index = 0; index < cineActorCount; index++) {
            cineActors[index] = null;
        }

        cineActorCount = 0;
    }

    private static Actor findCineActorById(int actorId) {
        for (int index = 0; index < cineActorCount; index++) {
            if (cineActors[index] != null && cineActors[index].recordId == actorId) {
                return cineActors[index];
            }
        }

        return null;
    }

    // Each spec in the frame data takes 18 bytes.
    private static void applyActorSpec(Actor actor, int index) {
        // Offsets within an 18-byte spec: 0 action, 1 frame, 2 and 4 position shorts, 6 mode, 10
        // flags, 14 cell index. The three specs fill the 54 bytes loaded at saveData offset 805.
        actor.currentAction = Actor.frameData[index * 18];
        actor.frameIndex = Actor.frameData[index * 18 + 1];
        actor.posX = readShort(Actor.frameData, index * 18 + 2);
        actor.posY = readShort(Actor.frameData, index * 18 + 4);
        actor.mode = readInt(Actor.frameData, index * 18 + 6);
        actor.flags = readInt(Actor.frameData, index * 18 + 10);
        actor.cellIndex = readInt(Actor.frameData, index * 18 + 14);
    }

    /**
     * Types that stay away on a state-keeping reload once their entry is marked removed.
     */
    private static boolean isSpecialType(int type) {
        return (type == 0x23) || (type == 0x17) || (type == 0x30) || (type == 0x52);
    }

    /**
     * Parses mapData into actors. The first kind-0 entry becomes the hero when none exists; other
     * kinds are added through addActor2 with their entry index, except kind 0x30 and entries whose
     * id was removed for good.
     */
    private static void loadStageEntries(boolean keepState) {
        if (!keepState) {
            // Without keepState, every removal mark in removalMarks is cleared first.
            for (int i = 0; i < maxActors; i++) {
                removalMarks[i] = 0;
            }
        }

        int offset = 0;
        int entryIndex = 0;
        pixelData = new short[20];

        try {
            while (offset < mapData.length) {
                int count = ((mapData[offset++] & 0xff) << 8) | (mapData[offset++] & 0xff);
                int dataStart = offset;
                for (int j = 0; j < count; j++) {
                    pixelData[j] = (short) (((mapData[offset++] & 0xff) << 8)
                            | (mapData[offset++] & 0xff));
                }

                // With flag 8, only kinds 0, 1, 0x32 and 0x23 load.
                if (((PlatformConfig.flags & 0x8) == 0) || (pixelData[2] == 0) || (pixelData[2] == 1)
                        || (pixelData[2] == 0x32) || (pixelData[2] == 0x23)) {
                    int skip = 0;
                    // Stage 0x10 never skips entries. The check covers the animIndex ids listed.
                    if (stageIndex != 0x10) {
                        for (int idx = 0; idx < animIndex; idx++) {
                            if (animDelays[idx] == pixelData[3]) {
                                skip = 1;
                                break;
                            }
                        }
                    }

                    // Skipped entries still use up an index, so entryIndex stays in step with
                    // removalMarks.
                    if (skip != 0) {
                        entryIndex++;
                        continue;
                    }

                    Actor actor = null;
                    short kind;
                    // Kind 0x30 is passed over without using an entry index.
                    if ((kind = pixelData[2]) == 0x30) {
                        continue;
                    } else if (kind != 0) {
                        int slot = entryIndex++;
                        if (!keepState) {
                            actor = new Actor(pixelData, dataStart, count);
                            actor.entrySlot = slot;
                        } else {
                            // On a reload, removed special types stay away; other removed entries
                            // come back and lose their mark.
                            if (removalMarks[entryIndex - 1] == -99 && isSpecialType(kind)) {
                                continue;
                            }
                            removalMarks[entryIndex - 1] = 0;
                            actor = new Actor(pixelData, dataStart, count);
                            actor.entrySlot = slot;
                        }
                    }
                    if (kind == 0) {
                        if (hero == null) {
                            hero = new Actor(pixelData, dataStart, count);
                        }
                    } else {
                        addActor2(actor);
                        if ((actor.type == 28) && (exitActor == null)) {
                            exitActor = actor;
                        }
                        // addActor2 set entrySlot to -98, so the entry index is written again here.
                        actor.entrySlot = entryIndex - 1;
                    }
                }
            }
        } catch (OutOfMemoryError ex) {
            String errorMsg = offset + "=" + ex.toString();
        }
    }

    /**
     * Clears the stage's actors: each is ticked and dropped, the pools and scene are cleared, and
     * the counters, links and camera id are reset.
     */
    private static void resetLevel() {
        for (int index = 0; index < actorCount2; index++) {
            if (enemies[index] != null) {
                enemies[index].tick();
                enemies[index] = null;
            }
        }

        clearPools();
        leaveScene();
        actorCount2 = 0;
        actionCount = 0;
        hero = null;
        activeEntity = null;
        player = null;
        exitActor = null;
        Actor.allActors = null;
        Actor.spritePool = null;
        Actor.activeFighters = null;
        cameraY = -1;
        bossActive = false;
    }

    private static void initDataHolder() throws Exception {
        font = new Animation();
    }

    /**
     * Sprites needed before any stage: 33 for digits, HUD and dialog corners, 52 for menu items, 9
     * for particles and 16 for arrows.
     */
    private static void loadCoreSprites() throws Exception {

        sprites[33] = loadSprite(33);
        sprites[52] = loadSprite(52);
        sprites[9] = loadSprite(9);
        sprites[16] = loadSprite(16);
    }

    /**
     * The entry block is block 4, or block 5 in stage 4 because stage 4 has an extra layer. The
     * stage's scripts load right after.
     */
    private static void loadStageData() throws Exception {
        if (stageIndex != 4) {
            mapData = readResource(resourcePath + "/" + stageIndex + ".stage", 4);
        } else {
            mapData = readResource(resourcePath + "/" + stageIndex + ".stage", 5);
        }
        loadAnimations();
    }

    /**
     * Marks the sprites a stage needs: those of each entry's kind through Actor.animationIds, 18
     * for kinds 32 and 78, a common set, and extras per stage.
     */
    private static void buildLoadFlags() {
        for (int index = 0; index < 62; index++) {
            stageLoadFlags[index] = 0;
        }

        short[] entry = new short[20];
        int offset = 0;
        while (offset < mapData.length) {
            short count = (short) (((mapData[offset++] & 0xff) << 8)
                    | (mapData[offset++] & 0xff));
            for (int k = 0; k < count; k++) {
                entry[k] = (short) (((mapData[offset++] & 0xff) << 8)
                        | (mapData[offset++] & 0xff));
            }

            if (entry[2] < Actor.animationIds.length) {
                markLoad(Actor.animationIds[entry[2]]);
            }
            if ((entry[2] == 32) || (entry[2] == 78)) {
                markLoad(18);
            }
        }

        markLoad(9);
        markLoad(17);
        markLoad(33);
        markLoad(52);
        markLoad(55);
        if (stageIndex == 0) {
            markLoad(10);
            markLoad(56);
            markLoad(61);
            markLoad(45);
            markLoad(49);
        }
        if (stageIndex == 1) {
            markLoad(10);
            markLoad(57);
            markLoad(45);
        }
        if ((stageIndex == 2) || (stageIndex == 3)) {
            markLoad(4);
            markLoad(20);
        }
        if (stageIndex == 3) {
            markLoad(58);
        }
        if (stageIndex == 4) {
            markLoad(49);
            markLoad(35);
            markLoad(44);
            markLoad(7);
            markLoad(6);
            markLoad(59);
            markLoad(60);
        }
        markLoad(31);
        markLoad(16);
        markLoad(29);
        if (stageIndex <= 1) {
            markLoad(11);
            markLoad(53);
            markLoad(57);
        }
        markLoad(3);
    }

    /**
     * Negative ids are ignored, so a kind that needs no sprite can map to -1.
     */
    private static void markLoad(int index) {
        if (index >= 0) {
            stageLoadFlags[index] = 1;
        }
    }

    // Runs one step of stage loading; returns true once loading is done.
    private static boolean handleLoadStep(int step) {
        // Stage text: stage 3 loads group 4, and stage 16 loads group 12.
        if (step == 1) {
            facingLeft2 = false;

            try {
                loadStrings(1 + (stageIndex != 16 ? stageIndex : 11));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if ((stageIndex == 8) || (stageIndex == 9)) {
                colorIndex = -1;
            }
            return false;
        }
        if (step == 3) {
            if ((PlatformConfig.flags & 8) == 0) {
                createBackBuffer();
            }
            return false;
        }
        // Steps 2 and 4 to 13 pass step - 4 to loadImages, so only steps 8 and 9 do work.
        if (step < 14) {
            try {
                loadImages(step - 4);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
        if (step < 15) {
            try {
                loadStage(stageIndex, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
        if (step == 15) {
            try {
                loadStageData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
        if (step == 17) {
            buildLoadFlags();
            return false;
        }
        // Steps 18 to 79 each load one marked sprite: step 30 loads sprite 12.
        if ((step <= 79) && (step > 17)) {
            int slot = step - 18;
            if (stageLoadFlags[slot] == 1) {
                try {
                    sprites[slot] = loadSprite(slot);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return false;
        }
        if (step == 80) {
            loadStageTables();
            if (debugMode) {
                loadStageActors(true);
                loadPlayerState();
                resetSprites();
                debugMode = false;
            } else {
                loadStageEntries(false);
            }
            return false;
        }
        // Step 81 finishes; updateLoading then waits for a key.
        if (step > 80) {
            Actor.showStanceIcon(Actor.currentStance);
            return true;
        }
        return false;
    }

    /**
     * Drops the stage and its assets: level actors, tables, scripts, images, map layers, every
     * sprite but 33 and 9, cached frames, and string groups 1 to 12. Group 0 stays.
     */
    private static void unloadAll() {

        titleImage = null;
        backgroundImages = null;
        resetLevel();
        mapData = null;
        initialized = false;
        Actor.clearAll();
        clearActors();
        releaseAnimations();
        releaseImages();
        unloadStage();
        for (int index = 0; index < 62; index++) {
            if ((index != 33) && (index != 9)) {
                sprites[index] = null;
            }
        }
        RegionRenderer.reset();
        if (Animation.cachedFrames != null) {
            for (int index = 0; index < Animation.cachedFrames.length; index++) {
                Animation.cachedFrames[index] = null;
            }
            Animation.cachedFrames = null;
        }
        for (int index = 1; index < 13; index++) {
            unloadStrings(index);
        }

    }

    private static void clearPools() {
        int index;

        // Decorations are cleared up to paintCapacity and effects up to updateCapacity, not up to their
        // counters.
        for (index = 0; index < paintCapacity; index++) {
            if (decorations[index] != null) {
                decorations[index].animation = null;
                decorations[index] = null;
            }
        }
        paintCount = 0;
        effectIndex = 0;
        for (index = 0; index < updateCapacity; index++) {
            if (effects[index] != null) {
                effects[index].animation = null;
                effects[index] = null;
            }
        }
        cineActorCount = 0;
        for (index = 0; index < maxCineActors; index++) {
            if (cineActors[index] != null) {
                cineActors[index].animation = null;
                cineActors[index] = null;
            }
        }
    }

    /**
     * Reads the removal tables for stages 0 to 10; stage 16 has none. Counts sit at 90 to 111, ids
     * at 112 to 771 (11 rows of 30 shorts), and entry marks from 1127.
     */
    private static void loadStageTables() {
        if (stageIndex == 16) {
            return;
        }
        int i;
        for (i = 0; i < 11; i++) {
            animCounters[i] = readShort(saveData, 90 + 2 * i);
        }
        animIndex = animCounters[stageIndex];
        for (i = 0; i < 11; i++) {
            for (int j = 0; j < 30; j++) {
                animFrames[i][j] = readShort(saveData, 112 + i * 30 * 2 + j * 2);
            }
        }
        // animDelays aliases the row, so ids added by removeActor2 go into animFrames directly.
        animDelays = animFrames[stageIndex];
        for (i = 0; i < maxActors; i++) {
            removalMarks[i] = readByte(saveData, 1127 + i);
        }
    }

    private static void resetCounters() {
        heroHealth = 60;
        maxHealth = 60;
        heroEnergy = 60;
        maxEnergy = 60;
        score = 0;
        energyMax = 0;
        ringCount = 0;
    }

    private static void loadPlayerState() {
        if (hero != null && !bossDefeated) {
            // Save offsets 18 to 25 hold the hero's position and facing. Offset 26 holds the mode
            // and 28 the ringCount ticks.
            hero.posX = readShort(saveData, 18);
            hero.posY = readShort(saveData, 20);
            hero.facingLeft = readShort(saveData, 22) == 1;
            facingLeft2 = readShort(saveData, 24) == 1;

            // Stages 6 and 9 raise the saved hero by 20 pixels.
            if (stageIndex == 6) {
                hero.posY -= 20;
            }
            if (stageIndex == 9) {
                hero.posY -= 20;
            }
        }
        loadGameParams();
        Actor.bonusTicks = readShort(saveData, 28);
        if (hero != null && !bossDefeated) {
            short mode = readShort(saveData, 26);
            hero.setMode(mode);
        }
    }

    private static void loadGameParams() {
        // Save offsets: 30 holds currentStance, 32 to 47 hold four tables of 2 shorts each, 48 to 63
        // hold keyStates, and 64 to 75 hold counters. 76 to 79 hold an int, and 781 to 790 hold
        // one flag byte each.
        Actor.currentStance = readShort(saveData, 30);
        int i;
        for (i = 0; i < 2; i++) {
            Actor.damageIndex[i] = readShort(saveData, 32 + 2 * i);
            Actor.damageTable[i] = readShort(saveData, 36 + 2 * i);
            Actor.costTable[i] = readShort(saveData, 40 + 2 * i);
            Actor.manaCur[i] = readShort(saveData, 44 + 2 * i);
        }
        maxHealth = readShort(saveData, 64);
        heroHealth = readShort(saveData, 66);
        score = readShort(saveData, 68);
        maxEnergy = readShort(saveData, 70);
        heroEnergy = readShort(saveData, 72);
        energyMax = readShort(saveData, 74);
        ringCount = readInt(saveData, 76);
        for (i = 0; i < 8; i++) {
            keyStates[i] = readShort(saveData, 48 + i * 2);
        }
        Actor.canAct = readByte(saveData, 781) == 1;
        Actor.gemFlag = readByte(saveData, 782) == 1;
        Actor.starFlag = readByte(saveData, 783) == 1;
        Actor.showHints = readByte(saveData, 784) == 1;
        Actor.isNightMode = readByte(saveData, 785) == 1;
        Actor.isHardMode = readByte(saveData, 786) == 1;
        Actor.isFullscreen = readByte(saveData, 787) == 1;
        Actor.canBlock = readByte(saveData, 788) == 1;
        Actor.finished = readByte(saveData, 789) == 1;
        Actor.canSpecial = readByte(saveData, 790) == 1;
    }

    /**
     * Loads the stage's entries. In stage 6, with keepState, it also restores three tracked
     * actors, their specs, and a camera band tied to a saved actor id.
     */
    private static void loadStageActors(boolean keepState) {
        int i;
        int j;
        if (stageIndex == 6 && keepState) {
            for (i = 0; i < 3; i++) {
                Actor.shortTable[i] = readShort(saveData, 792 + i * 2);
            }
            for (i = 0; i < 54; i++) {
                Actor.frameData[i] = readByte(saveData, 805 + i);
            }
        }
        if (debugMode) {
            loadStageEntries(false);
        } else {
            loadStageEntries(keepState);
        }
        if (stageIndex == 6 && keepState) {
            // cameraY holds a saved actor id here, -1 when none.
            cameraY = readShort(saveData, 859);

            for (i = 0; i < actorCount2; i++) {
                Actor actor = enemies[i];
                for (j = 0; j < 3; j++) {
                    if (Actor.shortTable[j] != -1
                            && Actor.shortTable[j] == actor.recordId) {

                        Actor.recentActors[j] = actor;
                        applyActorSpec(Actor.recentActors[j], j);
                    }
                }
                if (cameraY != -1) {
                    if (cameraY == actor.recordId) {
                        // The saved actor is forced active (flag 0x10 set, 0x20 cleared).
                        actor.flags |= 0x10;
                        actor.flags &= -33;
                    }
                    // Its dependant moves to the saved height, and the camera band starts two
                    // pixels above the saved top; actorSortKey 4 makes updateCamera keep to it.
                    if (actor.spawnId == cameraY) {
                        short rangeTop = readShort(saveData, 861);
                        int newY = rangeTop + readShort(saveData, 863);

                        int[] bounds = scrollBounds;
                        int edge = rangeTop - 2;
                        cameraY4 = edge;
                        menuDepth = edge;
                        bounds[1] = edge;

                        actor.offsetY = actor.posY - newY;
                        actor.posY = newY;
                        scrollBounds[3] = cameraY4 + screenHeight;
                        actor.flags |= 0x10;
                        actor.flags &= -33;
                        actorSortKey = 4;
                    }
                }
            }
            for (i = 0; i < 3; i++) {
                if (Actor.shortTable[i] == -1) {
                    Actor.recentActors[i] = null;
                }
            }
            return;
        }

    }

    /**
     * Restarts the stage from the save. The old actors are cleared before tables, actors and hero
     * are read again, then scripts and camera reset, the curtain opens and play resumes.
     */
    private static void reloadStage() {
        resetLevel();
        Actor.clearAll();
        Actor.resetTable();
        resetSlots();
        clearActors();
        loadStageTables();
        loadStageActors(true);
        loadPlayerState();

        Actor.showStanceIcon(Actor.currentStance);
        // heroHealth starts equal to maxHealth as just loaded.
        heroHealth = maxHealth;
        buildFrameOffsets();
        resetState();
        cameraX = 0;
        listCenterY = 0;
        setScreen(8);
    }

    /**
     * Returns false, so loadStage always takes its first block.
     */
    private static boolean isLocked() {
        return false;
    }


    /**
     * Reads the map layers from the stage file: block 0 background, 1 and 2 foreground, 3
     * collision (4 in stage 4, whose block 3 holds objects). Every map is 123 by 107 tiles, or
     * 2460 by 2140 pixels.
     */
    private static void loadStage(int index, boolean full) throws Exception {
        if (!isLocked()) {
            levelRows = levelScore;
            backgroundData = readResource(resourcePath + "/" + stageIndex + ".stage", 0);
            blockWidth = levelScore;
            levelHeightTiles = levelTime;
            // One entry for each of the stages 0..10.
            blockWidth = (new int[]{16, 16, 24, 24, 15, 15, 16, 16, 24, 24, 15})[stageIndex];
            levelHeightTiles = 16;
        }
        // A partial load keeps the previous collision map. Stage 4 keeps it in block 4 because
        // block 3 holds objectData.
        if (full) {
            if (stageIndex == 4) {
                collisionData = readResource(resourcePath + "/" + stageIndex + ".stage", 4);
            } else {
                collisionData = readResource(resourcePath + "/" + stageIndex + ".stage", 3);
            }
        }
        tileData = readResource(resourcePath + "/" + stageIndex + ".stage", 1);
        layerData = readResource(resourcePath + "/" + stageIndex + ".stage", 2);
        if (stageIndex == 4) {
            objectData = readResource(resourcePath + "/" + stageIndex + ".stage", 3);
        }
        levelScore = 123;
        levelTime = 107;
        mapWidth = levelScore * 20;
        mapHeight2 = levelTime * 20;
        if (full) {
            // Collision bytes of -1 become 0.
            for (int i = 0; i < collisionData.length; i++) {
                if (collisionData[i] == -1) {
                    collisionData[i] = 0;
                }
            }
        }
    }

    private static void unloadStage() {
        tileData = null;
        layerData = null;
        objectData = null;
        collisionData = null;
        backgroundData = null;
    }

    /**
     * Collision byte at tile (x, y). Positions beside or below the map give 24, or 0 in stages
     * whose hitPoints value is 2; positions above give 24. getTile(-1, 5) in stage 6 gives 0.
     */
    public static final int getTile(int x, int y) {
        if (!(x >= 0 && x < levelScore && y < levelTime)) {
            if (hitPoints[stageIndex] != 2) {
                return 24;
            }
            return 0;
        }
        if (y < 0) {
            return 24;
        }
        return collisionData[x + y * levelScore];
    }

    /**
     * Writes outside the map are ignored.
     */
    public static final void setTile(int x, int y, int r) {
        if (x >= 0 && y >= 0 && x < levelScore && y < levelTime) {
            collisionData[x + y * levelScore] = (byte) r;
        }
    }

    // Approximates sqrt(d1 * d1 + d2 * d2) without a square root.
    public static final int distance(int d1, int d2) {
        if (d1 < 0) {
            d1 *= -1;
        }
        if (d2 < 0) {
            d2 *= -1;
        }
        int dmin, dmax;
        if (d1 < d2) {
            dmin = d1;
            dmax = d2;
        } else {
            dmin = d2;
            dmax = d1;
        }
        // For (3, 4): 4 * 1007 + 3 * 441 = 5351, minus 160 because 4 < 48, is 5191; (5191 + 512)
        // >> 10 = 5.
        int i = dmax * 1007 + dmin * 441;

        if (dmax < (dmin << 4)) {
            i -= (dmax * 40);
        }

        return (i + 512 >> 10);
    }

    /**
     * The table holds 256 entries per full turn: 90 degrees reads index 64 and -30 reads index
     * 234.
     */
    public static final int sin(int r) {

        while (r < 0) {
            r += 360;
        }
        return Animation.actionScript[(r % 360) * 256 / 360];
    }

    public static final int cos(int r) {
        return sin(90 - r);
    }

    /**
     * Returns min up to max - 1, or max when both are equal: (0, 6) gives 0 to 5.
     */
    public static final int randomRange(int min, int max) {
        if (max != min) {
            int t;
            if ((t = random.nextInt()) < 0) {
                t *= -1;
            }
            return min + t % (max - min);
        } else {
            return max;
        }
    }

    /**
     * Loads the .sprite and .png of an id. Flag 1 skips sprite 52, and flag 8 allows only the
     * listed ids; both return null instead.
     */
    private static Animation loadSprite(int id) throws Exception {
        if ((PlatformConfig.flags & 1) != 0 && id == 52) {
            return null;
        }
        if ((PlatformConfig.flags & 8) != 0 && id != 33 && id != 0 && id != 1 && id != 4 && id != 5 && id != 6 && id != 7 && id != 30 && id != 31 && id != 9 && id != 10) {
            return null;
        }
        Animation sprite = new Animation();
        sprite.load(resourcePath + "/" + id + ".sprite", resourcePath + "/" + id + ".png");
        return sprite;
    }

    public static final Animation getSprite(int id) {
        return sprites[id];
    }

    /**
     * Loads one text group from words.txt and then fills the "#SK" entries of group 0. It reads
     * labels[0], so group 0 must be loaded first, as the constructor does.
     */
    private static void loadStrings(int group) throws Exception {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/words.txt"));
        // On platform 3 the file length is fixed instead of taken from available().
        byte[] bytes = new byte[PlatformConfig.isPlatformThree() ? 15244 : stream.available()];
        stream.read(bytes);
        stream.close();
        String text = new String(bytes, "UTF-8");
        // Offsets of the line breaks; -1 marks the start of the text
        int[] lineEnds = new int[242];
        int lineCount = 1;
        lineEnds[0] = -1;
        for (int i = 0; i < text.length() && lineCount < lineEnds.length; i++) {
            if (text.charAt(i) == '\n') {
                lineEnds[lineCount++] = i;
            }
        }
        int section = 0;
        int entry = -1;
        int line = -1;
        while (line < lineEnds.length - 2) {
            line++;
            // Each line ends with "\r\n"; a line holding "#" separates the groups
            String value;
            if ((value = text.substring(lineEnds[line] + 1, lineEnds[line + 1] - 1)).equals("#")) {
                section++;
                continue;
            }
            if (section < group) {
                continue;
            }
            if (section > group) {
                break;
            }
            // The first line of a group holds its entry count
            if (entry == -1) {
                labels[group] = new String[Integer.parseInt(value)];
            } else {
                labels[group][entry] = value.substring(value.indexOf("=") + 1);
            }
            entry++;
        }
        // Entry 29 is used only as the replacement text and is then dropped.
        String skillName = labels[0][29];
        for (int i = 0; i < dropIds.length; i++) {
            int id = dropIds[i];
            labels[0][id] = replaceText(labels[0][id], "#SK", skillName);
        }
        labels[0][29] = null;
    }

    private static void unloadStrings(int group) {
        clearStrings(group);
    }

    private static void clearStrings(int group) {
        labels[group] = null;
    }

    /**
     * Returns the text of an entry, or "" for an index out of range. Some group-0 entries get
     * platform-specific text, and on platforms 11 and 12 the first key phrase found is replaced by
     * a screen-area phrase.
     */
    public static final String getString(int group, int index) {
        if (group >= 0 && group < labels.length) {
            if (index >= 0 && index < labels[group].length) {
                if (group == 0) {
                    if ((PlatformConfig.flags & 0x20) != 0 && index == 33) {
                        return "\u786e\u5b9a\u952e\u62165\u952e: \u653b\u51fb^0\u952e: \u4f7f\u7528\u9b54\u6cd5\u653b\u51fb^7\u952e: \u5207\u6362\u653b\u51fb\u65b9\u5f0f^\u53f3\u8f6f\u952e\uff1a\u83dc\u5355\u3001\u786e\u5b9a\u3001\u7ee7\u7eed\u3001\u9009\u62e9\u201c\u662f\u201d^\u5de6\u8f6f\u952e\uff1a\u5c5e\u6027\u3001\u8df3\u8fc7\u3001\u8fd4\u56de\u3001\u9009\u62e9\u201c\u5426\u201d";
                    }
                    if (PlatformConfig.platformId == 22) {
                        if (index == 32) {
                            return "4\u952e\uff1a\u5411\u5de6\u79fb\u52a8^6\u952e\uff1a\u5411\u53f3\u79fb\u52a8^8\u952e\uff1a\u8e72\u4e0b^2\u952e\uff1a\u5411\u4e0a\u8df3\u8d77^1\u952e\uff1a\u5de6\u4e0a\u65b9\u659c\u8df3^3\u952e\uff1a\u53f3\u4e0a\u65b9\u659c\u8df3";
                        }
                        if (index == 33) {
                            return "5\u952e: \u653b\u51fb^0\u952e\u6216\u89e6\u6478\u5c4f\u5e55\u4e2d\u4e0b\u65b9\uff1a: \u4f7f\u7528\u9b54\u6cd5\u653b\u51fb^7\u952e: \u5207\u6362\u653b\u51fb\u65b9\u5f0f^\u89e6\u6478\u5c4f\u5e55\u5de6\u4e0b\u65b9\uff1a\u83dc\u5355\u3001\u786e\u5b9a\u3001\u7ee7\u7eed\u3001\u9009\u62e9\u201c\u662f\u201d^\u89e6\u6478\u5c4f\u5e55\u53f3\u4e0b\u65b9\uff1a\u5c5e\u6027\u3001\u8df3\u8fc7\u3001\u8fd4\u56de\u3001\u9009\u62e9\u201c\u5426\u201d";
                        }
                    }
                    if (PlatformConfig.platformId == 11) {
                        if (index == 32) {
                            return "\u5de6\u952e\uff1a\u5411\u5de6\u79fb\u52a8^\u53f3\u952e\uff1a\u5411\u53f3\u79fb\u52a8^\u4e0a\u952e\uff1a\u5411\u4e0a\u8df3\u8d77^\u4e0b\u952e\uff1a\u8e72\u4e0b";
                        }
                        if (index == 33) {
                            return "\u786e\u5b9a\u952e: \u653b\u51fb^\u89e6\u6478\u5c4f\u5e55\u5de6\u4e0b\u65b9\uff1a\u83dc\u5355\u3001\u786e\u5b9a\u3001\u7ee7\u7eed\u3001\u9009\u62e9\u201c\u662f\u201d^\u89e6\u6478\u5c4f\u5e55\u53f3\u4e0b\u65b9\uff1a\u5c5e\u6027\u3001\u8df3\u8fc7\u3001\u8fd4\u56de\u3001\u9009\u62e9\u201c\u5426\u201d^\u89e6\u6478\u5c4f\u5e55\u4e2d\u4e0b\u65b9\uff1a: \u4f7f\u7528\u9b54\u6cd5\u653b\u51fb^\u89e6\u6478\u5c4f\u5e55\u5176\u4ed6\u533a\u57df\uff1a\u5207\u6362\u653b\u51fb\u65b9\u5f0f";
                        }
                    }
                    if (PlatformConfig.platformId == 12) {
                        if (index == 32) {
                            return "\u5de6\u952e\uff1a\u5411\u5de6\u79fb\u52a8^\u53f3\u952e\uff1a\u5411\u53f3\u79fb\u52a8^\u4e0a\u952e\uff1a\u5411\u4e0a\u8df3\u8d77^\u4e0b\u952e\uff1a\u8e72\u4e0b";
                        }
                        if (index == 33) {
                            return "\u786e\u5b9a\u952e: \u653b\u51fb^\u5de6\u8f6f\u952e\u6216\u89e6\u6478\u5c4f\u5e55\u5de6\u4e0b\u65b9\uff1a\u83dc\u5355\u3001\u786e\u5b9a\u3001\u7ee7\u7eed\u3001\u9009\u62e9\u201c\u662f\u201d^\u53f3\u8f6f\u952e\u6216\u89e6\u6478\u5c4f\u5e55\u53f3\u4e0b\u65b9\uff1a\u5c5e\u6027\u3001\u8df3\u8fc7\u3001\u8fd4\u56de\u3001\u9009\u62e9\u201c\u5426\u201d^\u89e6\u6478\u5c4f\u5e55\u4e2d\u4e0b\u65b9\uff1a: \u4f7f\u7528\u9b54\u6cd5\u653b\u51fb^\u89e6\u6478\u5c4f\u5e55\u5176\u4ed6\u533a\u57df\uff1a\u5207\u6362\u653b\u51fb\u65b9\u5f0f";
                        }
                    }
                    // Touch devices: key names in the text are replaced by screen areas
                    if (PlatformConfig.platformId == 11 || PlatformConfig.platformId == 12) {
                        int pos;
                        if ((pos = labels[group][index].indexOf("\u63090\u952e")) > -1) {
                            return labels[group][index].substring(0, pos)
                                    + "\u89e6\u6478\u5c4f\u5e55\u4e2d\u4e0b\u65b9"
                                    + labels[group][index].substring(pos + 3);
                        }
                        int pos1;
                        if ((pos1 = labels[group][index].indexOf("5\u952e")) > -1) {
                            return labels[group][index].substring(0, pos1)
                                    + "\u786e\u5b9a\u952e"
                                    + labels[group][index].substring(pos1 + 2);
                        }
                        int pos2;
                        if ((pos2 = labels[group][index].indexOf("7\u952e")) > -1) {
                            return labels[group][index].substring(0, pos2)
                                    + "\u89e6\u6478\u5c4f\u5e55\u4e2d\u90e8\u6216\u4e0a\u90e8\u533a\u57df"
                                    + labels[group][index].substring(pos2 + 2);
                        }
                        int pos3;
                        if ((pos3 = labels[group][index].indexOf("\u6309\u53f3\u8f6f\u952e")) > -1) {
                            return labels[group][index].substring(0, pos3)
                                    + "\u89e6\u6478\u5c4f\u5e55\u53f3\u4e0b\u65b9"
                                    + labels[group][index].substring(pos3 + 4);
                        }
                    }
                    int pos;
                    if ((PlatformConfig.platformId == 11 || PlatformConfig.platformId == 12 || PlatformConfig.platformId == 22)
                            && (pos = labels[group][index].indexOf("\u6309\u53f3\u8f6f\u952e")) > -1) {
                        return labels[group][index].substring(0, pos)
                                + "\u89e6\u6478\u5c4f\u5e55\u53f3\u4e0b\u65b9"
                                + labels[group][index].substring(pos + 4);
                    }
                }
                return labels[group][index];
            }
            return "";
        }
        return "";
    }

    /**
     * Writers and readers are little-endian and return the offset after the value, so calls can be
     * chained. writeShort of 0x1234 stores 0x34 then 0x12.
     */
    public static final int writeByte(byte[] data, int offset, int value) {
    data[offset++] = (byte) value;return offset;}
    public static final int writeShort(byte[] data, int offset, short value) {
    data[offset++] = (byte) ((value)&0xff);
    data[offset++] = (byte) ((value>>>8)&0xff);return offset;
    }
    public static final int writeInt(byte[] data, int offset, int value) {
    data[offset++] = (byte) ((value)&0xff);
    data[offset++] = (byte) ((value>>>8)&0xff);
    data[offset++] = (byte) ((value>>>16)&0xff);
    data[offset++] = (byte) ((value>>>24)&0xff);
    return offset;}
    public static final byte readByte(byte[] data, int offset) {
    return data[offset];}
    private static short readShort(byte[] data, int offset) {
    // The short cast sign-extends, so bytes FF FF read as -1.
    short value = (short)(
    (data[offset++]&0xFF) | ((data[offset]&0xFF)<<8));
    return value;}
    private static int readInt(byte[] data, int offset) {
    int value =
    (data[offset++]&0xFF) | ((data[offset++]&0xFF)<<8) |((data[offset++]&0xFF)<<16) | ((data[offset]&0xFF)<<24);
    return value;}

    // Each block in the file is preceded by its 16-bit big-endian length.
    private static byte[] readResource(String path, int block) {
        int skip = block;
        byte[] data = null;
        try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            // Skipping block 2 means reading and skipping two length-prefixed blocks first.
            while (skip-- > 0) {
                stream.skip(stream.read() << 8 | stream.read() & 0xff);
            }
            // Returns null when the resource or a read fails.
            data = new byte[stream.read() << 8 | stream.read() & 0xff];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Main menu in state 2: the logo builds up over the first 12 frames, then the menu and its
     * keys take over. It also watches for the key sequence, and once that is entered, a stage
     * picker.
     */
    private static void drawMainMenu() {
        checkKeySequence();
        setClipRect(0, 0, screenWidth, screenHeight);
        if (titleImage == null) {
            loadLogoImages(true);
        }
        drawSprite(titleImage, 0, 0, 0);
        frameCount2++;
        if ((PlatformConfig.flags & 8) == 0) {
            if (frameCount2 >= 0 && frameCount2 < 4) {
                drawSprite(backgroundImages[0], (screenWidth >> 1) + 15, (screenHeight >> 2) * 3 + 10, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (frameCount2 >= 4 && frameCount2 < 6) {
                drawSprite(backgroundImages[1], screenWidth >> 1, (screenHeight >> 2) * 3, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (frameCount2 >= 5 && frameCount2 < 10) {
                drawSprite(backgroundImages[2], screenWidth >> 1, (screenHeight >> 2) * 3 - 10, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (frameCount2 >= 10 && frameCount2 < 12) {
                if ((PlatformConfig.flags & 8) == 0) {
                    drawSprite(backgroundImages[0], (screenWidth >> 1) + 15, (screenHeight >> 2) * 3 + 10, Graphics.BOTTOM | Graphics.HCENTER);
                }
                drawSprite(backgroundImages[3], screenWidth >> 1, (screenHeight >> 2) * 3 - 50, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        if (frameCount2 >= 12) {
            if ((PlatformConfig.flags & 8) == 0) {
                drawSprite(backgroundImages[0], (screenWidth >> 1) + 15, (screenHeight >> 2) * 3 + 10, Graphics.BOTTOM | Graphics.HCENTER);
            }
            drawSprite(backgroundImages[4], screenWidth >> 1, (screenHeight >> 2) * 3 + 20, Graphics.BOTTOM | Graphics.HCENTER);
            drawSprite(backgroundImages[5], screenWidth >> 1, screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);

        }

        if (canSpawn) {
            font.colorIndex = 0;
        }

        // Stage selection
        if (canSpawn) {
            graphics.setColor(16777215);
            graphics.drawString("关卡 :" + (stageIndex + 1), 0, 10, 0);
            // The picker cycles stages 0 to 4 and starts loading on key 2048.
            if (isKeyPressed(1)) {
                stageIndex++;
            }
            if (stageIndex > 4) {
                stageIndex = 0;
            }
            if (isKeyPressed(2048)) {
                titleImage = null;
                backgroundImages = null;
                setScreen(9);
                return;
            }
        }
        font.colorIndex = 0;
        if (frameCount2 >= 12) {
            // y is 90, minus 22 with channel bit 2, minus 60 on screens not 320 high, plus 9 per
            // menuOffset: 126 for row 0 on a 320-high screen.
            drawMenu( layerIndex, screenWidth / 3, 90 + (((ChannelConfig.channel & 2) != 0) ? -22 : 0) + (screenHeight != 320 ? -60 : 0) + menuOffset() * 9);
            font.colorIndex = 0;
            if (confirmPending) {
                drawResultScreen();
                drawSoftKeys(getString(0, 16), getString(0, 15));
            } else {
                moveCursor(actionTable[layerIndex].length, false);
            }

            handleKeys(layerIndex);
        }
    }

    private static String getMenuString(int group, int subGroup) {
        return getString(0, actionTable[group][subGroup]);
    }

    /**
     * 4 for row 0, 2 otherwise.
     */
    private static int menuOffset() {
        int ofs = 0;
        if (layerIndex == 0) {
            ofs += 2;
        }
        ofs += 2;
        return ofs;
    }

    /**
     * Draws a menu row. Without channel bit 2, ids 4 and 5 are hidden; with it, only id 5 is
     * hidden. Positions count only the shown items, so hidden ones leave no gap. Flag 1 uses text
     * instead of sprite 52, with an on or off suffix on the sound item.
     */
    private static void drawMenu(int group, int x, int y) {
        int count = 0;

        for (int i = 0; i < actionTable[group].length; i++) {
            if ((group == 0 || group == 2) && (ChannelConfig.channel & 2) == 0 && (actionTable[group][i] == 4 || actionTable[group][i] == 5)) {
                continue;
            }
            if ((group == 0 || group == 2) && (ChannelConfig.channel & 2) != 0 && (actionTable[group][i] == 5)) {
                continue;
            }
            int drawX = x;
            String s = getMenuString(group, i);

            if ( cycleIndex == i ) {
                if ((PlatformConfig.flags & 1) == 0) {
                    if (actionTable[group][i] == 6) {
                        // Sprite 52 uses state 1 for the selected item and state 0 for the others.
                        // The frame is the action id, except action 6, which takes frame 10 or 11
                        // by soundEnabled. Sprite rows are 22 apart and text rows 18 apart. Group 1
                        // keeps a single column, and other groups step each item 17 to the right.
                        sprites[52].drawFrame(graphics, 1, (soundEnabled ? 11 : 10), group == 1 ? drawX : drawX + count * 17, 22 * count + y, 0);
                    } else {
                        sprites[52].drawFrame(graphics, 1, actionTable[group][i], group == 1 ? drawX : drawX + count * 17, 22 * count + y, 0);
                    }
                } else {
                    if (actionTable[group][i] == 6) {
                        font.drawText(graphics, s + (soundEnabled ? getString(0, 24) : getString(0, 23)), 16717077, (group == 1) ? drawX : drawX + count * 17,
                                 18 * count + y, 3);

                    } else {
                        font.drawText(graphics, s, 16717077, (group == 1) ? drawX : drawX + count * 17,
                                 18 * count + y, 3);
                    }
                }
                count++;
            } else {
                if ((PlatformConfig.flags & 1) != 0) {
                    if (actionTable[group][i] == 6) {
                        font.drawText(graphics, s + (soundEnabled ? getString(0, 24) : getString(0, 23)), (group == 1) ? drawX : drawX + count * 17,
                                 18 * count + y, 3);

                    } else {
                        font.drawText(graphics, s,  (group == 1) ? drawX : drawX + count * 17,
                                 18 * count + y, 3);
                    }

                } else {
                    if (actionTable[group][i] == 6) {
                        sprites[52].drawFrame(graphics, 0, (soundEnabled ? 11 : 10), (group == 1) ? drawX : drawX + count * 17, 22 * count + y, 0);
                    } else {
                        sprites[52].drawFrame(graphics, 0, actionTable[group][i], group == 1 ? drawX : drawX + count * 17,
                                      22 * count + y, 0);
                    }
                }
                count++;
            }
        }
        animTick++;
        drawSoftKeys(group == 1 ? getString(0, 18) : "", getString(0, 21));
    }

	/** 按键移动光标, 跳过不可选的项 */
	private static void moveCursor(int count, boolean reverse) {
		if (count <= 0) {
			return;
		}
		// 0x4004 is up or '2', which steps back one, and 0x8100 is down or '8', which steps
		// forward one.
		int key = reverse ? 0x1010 : 0x4004;
		if (isKeyPressed(key)) {
			playSound(11);
			cycleIndex += count - 1;
			cycleIndex %= count;
			if (layerIndex == 0 || layerIndex == 2) {
				if (reverse) {
					animTick = 0;
				}
				if ((PlatformConfig.flags & 2) != 0) {
					if (actionTable[layerIndex][cycleIndex] == 5) {
						cycleIndex += count - 1;
						cycleIndex %= count;
						return;
					}
				} else {
					// Without flag 2, landing on id 5 steps two further back, past ids 5 and 4: in
					// row 0, index 6 moves to 3.
					if (actionTable[layerIndex][cycleIndex] == 5) {
						cycleIndex += count - 2;
						cycleIndex %= count;
						return;
					}
				}
			}
		} else {
			key = reverse ? 0x2040 : 0x8100;
			if (isKeyPressed(key)) {
				if (reverse) {
					animTick = 0;
				}
				playSound(11);
				cycleIndex++;
				cycleIndex %= count;
				if (layerIndex != 0 && layerIndex != 2) {
					return;
				}
				if ((PlatformConfig.flags & 2) != 0) {
					if (actionTable[layerIndex][cycleIndex] == 5) {
						cycleIndex++;
						cycleIndex %= count;
					}
				} else {
					// Without flag 2, landing on id 4 jumps past ids 4 and 5: index 3 goes to 6.
					if (actionTable[layerIndex][cycleIndex] == 4) {
						cycleIndex += 2;
						cycleIndex %= count;
					}
				}
			}
		}
	}

	// ===========================================================
	// 动画
	// ===========================================================

	/**
	 * 加载动画/脚本
	 */
	private static void loadAnimations() {
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(resourcePath + "/animation" + stageIndex + ".data"));
		byte[] data = null;
		try {
			int[] availables = new int[] { 5882, 1594, 353, 483, 1572 };
			// When PlatformConfig.isPlatformThreeAlt(), the read length comes from a fixed per-stage table (stages
			// 0-4) rather than available().
			data = new byte[PlatformConfig.isPlatformThreeAlt() ? availables[stageIndex] : dis.available()];
			dis.read(data);
			dis.close();
		} catch (Exception ex) {
			Exception exception = ex;
			ex.printStackTrace();
		}
		int k = 0, l = 0;
		StringBuffer temp = new StringBuffer();
		// Lines are built from the bytes with '/' dropped: "*N" sizes the tables, "#C-ID" opens a
		// script with C tracks, and other lines hold one track as comma-terminated numbers.
		// "2,0,5,0," gives four bytes.
		for (int i = 0; i < data.length; i++) {
			if (data[i] != '/') {
				if (data[i] == '\n') {
					if (temp.charAt(0) == '*') {
						int num = Integer.parseInt(temp.toString().substring(1));
						animationFrames = new byte[num][][];
						animationIds = new short[num];
						frameOffsets = new int[num][];
						animationStates = new short[num];
					} else if (temp.charAt(0) == '#') {
						int offset = temp.toString().indexOf("-");
						int count = Integer.parseInt(temp.toString().substring(1, offset));
						animationFrames[k] = new byte[count][];
						frameOffsets[k] = new int[count];
						animationIds[k] = (short) Integer.parseInt(temp.toString().substring(offset + 1));
						k++;
						l = 0;
					} else {
						int num = 0, m = 0, n = 0;
						for (int j = 0; j < temp.length(); j++) {
							if (temp.charAt(j) == ',') {
								num++;
							}
						}
						animationFrames[k - 1][l] = new byte[num];
						for (int j = 0; j < temp.length(); j++) {
							if (temp.charAt(j) == ',') {
								animationFrames[k - 1][l][n++] = (byte) Integer.parseInt(temp.toString().substring(m, j));
								m = j + 1;
							}
						}
						l++;
					}
					temp.delete(0, temp.length());
				} else {
					temp.append((char) data[i]);
				}
			}
		}
		buildFrameOffsets();
	}

	/**
	 * 初始化所有与动画脚本/过场动画相关的数据缓存、状态
	 */
	private static void buildFrameOffsets() {
		// Every script goes idle, and each track's cursor is set to the little-endian short in its
		// last two bytes: 4, 0 gives 4.
		sceneActive = false;
		for (int i = 0; i < animationStates.length; i++) {
			animationStates[i] = -1;
		}
		for (int i = 0; i < animationIds.length; i++) {
			byte[][] frames = animationFrames[i];
			for (int j = 0; j < frames.length; j++) {
				frameOffsets[i][j] = (frames[j][frames[j].length - 2] & 0xFF) + ((frames[j][frames[j].length - 1] & 0xFF) << 8);
			}
		}
	}

	private static void releaseAnimations() {
		animationFrames = null;
		animationIds = null;
		animationStates = null;
		frameOffsets = null;
	}

	/**
	 * Starts a script at tick 0, gives it control of input, and sets the curtain bars to 25
	 * pixels.
	 */
	public static final void playAnimation(int index) {
		inputLocked = false;
		demoMode = true;
		animationStates[index] = 0;
		listCenterY = 25;
		clearKeys();
		Actor.comboTimer = 0;
		Actor.markDirty(activeEntity);
	}

	/**
	 * Restarts the tick count but leaves the track cursors.
	 */
	public static final void resetAnimation(int index) {
		animationStates[index] = 0;
	}

	public static final void stopAnimation(int index) {
		animationStates[index] = -2;
		byte[][] frames = animationFrames[index];
		for (int j = 0; j < frames.length; j++) {
			frameOffsets[index][j] = (frames[j][frames[j].length - 2] & 0xFF) + ((frames[j][frames[j].length - 1] & 0xFF) << 8);
		}
	}

	/**
	 * Loops a script: tick 0 with every cursor rewound.
	 */
	private static void restartAnimation(int index) {
		animationStates[index] = 0;
		byte[][] frames = animationFrames[index];
		for (int j = 0; j < frames.length; j++) {
			frameOffsets[index][j] = (frames[j][frames[j].length - 2] & 0xFF) + ((frames[j][frames[j].length - 1] & 0xFF) << 8);
		}
	}

	/**
	 * Ends a script and hands control back: input, curtain, camera snap and reset (except in
	 * stages 9, 4 and 1), skipping allowed again, spawned actors cleared, and the scene left
	 * unless the fade scenes 17 or 18 still run.
	 */
	private static void endAnimation(int index) {
		inputLocked = true;
		demoMode = false;
		animationStates[index] = -2;
		if (gameState != 15) {
			listCenterY = 0;
		}
		if (!isActive(index)) {
			hoverSlot = 1;
		}
		if (stageIndex == 9 || stageIndex == 4 || stageIndex == 1) {
		} else {
			cameraReset = 1;
		}
		sceneSkippable = true;
		vibrationOn = false;
		clearCineActors();
		if (coinPhase != 17 && coinPhase != 18) {
			leaveScene();
		}
		Actor.syncPosition(activeEntity);
	}

	/** 根据动画id查找 */
	public static final int findAnimationIndex(int animationId) {
		for (int i = 0; i < animationIds.length; i++) {
			if (animationIds[i] == animationId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs one tick of every script not in activeIds; each ends when it finishes. The right soft
	 * key requests a skip when allowed.
	 */
	private static void updateAnimations() {
		if (isKeyPressed(0x20000) && sceneSkippable) {
			skipRequested = true;
			sceneActive = false;
			clearKeys();
		}
		if (sceneActive) {
			return;
		}
		for (int i = 0; i < animationIds.length; i++) {
			boolean run = false;
			for (int j = 0; j < activeCount; j++) {
				if (i == activeIds[j]) {
					run = true;
					break;
				}
			}
			if (!run) {
				runAnimation(i, 1);
			}
		}
	}

	/**
	 * Runs the active scripts with their own level, where 0 loops.
	 */
	private static void applyActiveAnimations() {
		for (int i = 0; i < activeCount; i++) {
			runAnimation(activeIds[i], activeLevels[i]);
		}
	}

	private static boolean isActive(int index) {
		boolean active = false;
		for (int j = 0; j < activeCount; j++) {
			if (index == activeIds[j]) {
				active = true;
				break;
			}
		}
		return active;
	}

	/**
	 * True while a script outside activeIds has a state of 0 or more, which means it is running.
	 */
	public static final boolean hasPendingAnimations() {
		if (animationStates != null) {
			for (int i = 0; i < animationStates.length; i++) {
				if (animationStates[i] >= 0) {
					boolean active = false;
					for (int j = 0; j < activeCount; j++) {
						if (i == activeIds[j]) {
							active = true;
							break;
						}
					}
					if (!active) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 执行动画控制
	 * @param index 动画索引
	 * @param level 0 - 执行完毕后从头开始, 否则结束动画
	 */
	private static void runAnimation(int index, int level) {
		Actor target = null;
		if (animationStates[index] >= 0) {
			boolean finished = true;
			byte[][] frames = animationFrames[index];
			// now is the tick before the increment. Each track is read from its cursor: an
			// activation tick, an op count, then the ops.
			short now = animationStates[index]++;
			for (int i = 0; i < frames.length; i++) {
				Actor actor = null;
				byte[] frame = frames[i];
				// 没被执行完毕，继续执行
				if (frameOffsets[index][i] < frame.length - 2) {
					byte trackType;
					switch (trackType = frame[0]) {
					// 表示从已经存在的对象中寻找
					case 2:
						// Track type 2 works on an existing actor with the id in bytes 2 and 3.
						int modelId = (frame[2] & 0xFF) + ((frame[3] & 0xFF) << 8);
						actor = findActorById(modelId);
						break;
					// 从对象池中取出一个对象
					case 3:
						short allocationId = (short) ((frame[2] & 0xFF) + ((frame[3] & 0xFF) << 8));
						// Key for a spawned track actor: allocation id in the high 16 bits,
						// animation index in bits 8-15, track index in the low 8. For example,
						// allocation 5, animation 2, track 3 gives 327680 + 512 + 3 = 328195. It
						// is stored in actor.recordId so later ticks find the same actor instead of
						// spawning another.
						int uid = (allocationId << 16) + (index << 8) + i;
						actor = findCineActorById(uid);
						if (actor != null) {
							break;
						}
						int entityId = (frame[4] & 0xFF) + ((frame[5] & 0xFF) << 8);
						// The track's actor is spawned once from the entity id in bytes 4 and 5.
						hero.spawnActor(-2, allocationId, entityId, 0, 0, 99, false);
						actor = Actor.spawnedActor;
						if (allocationId == 31) {
							actor.flags |= 0x1000;
						}
						actor.recordId = uid;
						actor.facingLeft = false;
						actor.flags &= ~1;
						addCineActor(actor);
						break;
					default:
						break;
					}
					int offset = frameOffsets[index][i];
					// 坐标
					int moveX = 0;
					int moveY = 0;
					short moveDuration = -1;
					short activation = (short) ((frame[offset] & 0xFF) + ((frame[offset + 1] & 0xFF) << 8));
					offset += 2;
					int opCount = frame[offset++];
					for (int j = 0; j < opCount; j++) {
						byte opcode = frame[offset++];
						// The labelled block lets most cases jump past the shared argument code
						// below.
						command: {
							if (opcode >= 100) {
								offset += executeOpcode(opcode, frame, offset, now, activation, actor);
							} else {
								switch (opcode) {
								// 指定位置
								case 11:
								case 12:
								case 21:
								case 31:
								case 41: {
									short x = (short) ((frame[offset] & 0xFF) + ((frame[offset + 1] & 0xFF) << 8));
									offset += 2;
									short y = (short) ((frame[offset] & 0xFF) + ((frame[offset + 1] & 0xFF) << 8));
									offset += 2;
									// Until its activation tick, a move sets the target that this
									// tick's interpolation aims at.
									if (now <= activation) {
										moveDuration = activation;
										moveX = x;
										moveY = y;
										// move camera
										if (opcode == 12) {
											moveX -= screenWidth >> 1;
											moveY -= screenHeight >> 1;
											if (screenHeight != 320) {
												moveY -= 20;
											}
										}
										// Camera targets are clamped to the map.
										if (opcode == 11 || opcode == 12) {
											if (moveX < 0) {
												moveX = 0;
											} else if (moveX > mapWidth - screenWidth) {
												moveX = mapWidth - screenWidth;
											}
											if (moveY < 0) {
												moveY = 0;
											} else if (moveY > mapHeight2 - screenHeight) {
												moveY = mapHeight2 - screenHeight;
											}
										}
									}
									// A spawned actor starts at its first position at once.
									if (trackType == 3 && now == 0 && activation == 0) {
										actor.posX = x;
										actor.posY = y;
									}
									break command;
								}
								// 移动速度
								case 22:
								case 32:
								case 42:
									if (activation <= now) {
										int value;
										// The speed byte is read unsigned.
										if ((value = frame[offset]) < 0) {
											value += 256;
										}
										actor.setSpeed(value);
									}
									offset++;
									break command;
								// 添加属性
								case 23:
								case 43:
									if (activation <= now) {
										int value = (frame[offset] & 0xff) + ((frame[offset + 1] & 0xff) << 8) + ((frame[offset + 2] & 0xff) << 16) + ((frame[offset + 3] & 0xff) << 24);
										// Bit 0 is copied to bit 16, so after >> 16 the facing bit
										// lands on flag bit 0. 0x00020001 gives flags |= 3 and
										// facing left.
										if ((value & 1) != 0) {
											value |= 0x10000;
										}
										actor.flags |= (value >> 16);
										actor.facingLeft = ((actor.flags & 1) != 0);
									}
									offset += 4;
									break command;
								// 移除属性
								case 24:
								case 44:
									if (activation <= now) {
										int value = (frame[offset] & 0xff) + ((frame[offset + 1] & 0xff) << 8) + ((frame[offset + 2] & 0xff) << 16) + ((frame[offset + 3] & 0xff) << 24);
										if ((value & 1) != 0) {
											value |= 0x10000;
										}
										actor.flags &= ~(value >> 16);
									}
									// Facing is re-read from flag bit 0 on every pass, before and
									// after activation.
									actor.facingLeft = ((actor.flags & 1) != 0);
									offset += 4;
									break command;
								case 34:
								case 35:
								case 36: {
									int actorId = (frame[offset] & 0xFF) + ((frame[offset + 1] & 0xFF) << 8);
									offset += 2;
									target = findActorById(actorId);
									break;
								}
								case 37:
								case 38:
								case 39:
									break;
								// 移除
								case 45:
									removeActor2(actor);
									break command;
								default:
									break command;
								}
								// 34 ~ 39: 1 ~ 3 个参数的脚本命令
								int count = (opcode - 34) % 3 + 1;
								int arg = -1;
								if (count >= 1) {
									arg = (frame[offset] & 0xFF) + ((frame[offset + 1] & 0xFF) << 8);
									offset += 2;
								}
								if (count >= 2) {
									offset += 2;
								}
								if (count >= 3) {
									offset += 2;
								}
								if (target != null) {
									target = null;
								} else if (activation == now) {
									runScriptCommand(arg, count);
								}
							}
						}
					}
					// The cursor moves on only once the keyframe is due, so its moves are read
					// again each tick until then.
					if (activation <= now) {
						frameOffsets[index][i] = offset;
					}
					if (frameOffsets[index][i] < frame.length - 2) {
						finished = false;
					} else if (trackType == 3) {
						removeActor2(actor);
					}
					if (moveDuration >= 0) {
						switch (trackType) {
						case 1:
							// Each tick covers the remaining distance over the remaining ticks:
							// from 0 toward 100 due at tick 4, it moves 20 per tick and arrives at
							// tick 4.
							cameraX2 += (moveX - cameraX2) / (moveDuration - now + 1);
							cameraY4 += (moveY - cameraY4) / (moveDuration - now + 1);
							storeViewRect();
							flashTimer3 = cameraX2;
							menuDepth = cameraY4;
							break;
						default:
							if (actor == null) {
								break;
							}
							actor.posX += (moveX - actor.posX) / (moveDuration - now + 1);
							actor.posY += (moveY - actor.posY) / (moveDuration - now + 1);
							actor.isNearView();
							// A type-8 actor carries its target along.
							if (actor.type == 8 && actor.target != null) {
								actor.target.hitStreak = actor.posX + 0;
								actor.target.animFrame = actor.posY + 0;
								actor.target.posX = actor.posX;
								actor.target.posY = actor.posY;
							}
						}
					}
				}
			}
			// Opcode 101 sets debugFlag, so the script that started another one ends here.
			if (finished || debugFlag) {
				debugFlag = false;
				if (level == 0) {
					restartAnimation(index);
				} else {
					endAnimation(index);
				}
			}
		}
	}

	// ===========================================================
	// 脚本
	// ===========================================================

	/** 执行带参数的脚本命令 */
	private static void runScriptCommand(int arg, int argCount) {
		// Two-argument commands: 0 black flash, 1 curtain at 35, 2 curtain open, 3 stage clear.
		// Other counts do nothing.
		if (argCount == 1) {
			return;
		}
		if (argCount == 2) {
			switch (arg) {
			case 0:
				flashTimer = 14;
				flashLevel = 17;
				flashHold = 2;
				break;
			case 2:
				listCenterY = 0;
				break;
			case 1:
				listCenterY = 35;
				break;
			case 3:
				setScreen(15);
				break;
			}
		}
	}

	// ===========================================================
	// 脚本函数
	// ===========================================================

	/** 脚本指令参数所占的字节数 */
	private static int getOpcodeCost(int opcode) {
		return opcodeCosts[opcode - 100];
	}

	/** 执行脚本指令(>= 100), 返回参数所占的字节数 */
	private static int executeOpcode(int opcode, byte[] data, int offset, int now, int start, Actor self) {
		// Ops run only on their activation tick, but the size is always returned, so the caller
		// can skip the arguments.
		int size = getOpcodeCost(opcode);
		if (now != start) {
			return size;
		}
		switch (opcode) {
		// 设置定位
		case 100:
			short modelId = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			offset += 2;
			short posX = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			offset += 2;
			short posY = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			Actor act = findActorById(modelId);
			act.applyModifier(posX, posY);
			break;
		// 播放指定id的动画
		case 101:
			short animationId = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			debugFlag = true;
			playAnimation(findAnimationIndex(animationId));
			break;
		// 播放声音
		case 102:
			short sfxId = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			offset += 2;
			byte volume = data[offset];
			// A volume byte of 0 is passed on as -1.
			if (volume == 0) {
				volume = -1;
			}
			SoundPlayer.playSound(sfxId, volume);
			break;
		// 停止声音
		case 103:
			SoundPlayer.stopSounds();
			break;
		case 104:
			int intensity = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			shakeVertical(intensity);
			break;
		// 切换状态
		case 106:
			int state = data[offset] & 0xff;
			if (self.isCollidable()) {
				self.changeState(state);
			} else {
				self.mode = state;
			}
			break;
		// 添加属性
		case 107:
			int flags = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
			self.flags |= flags;
			// Adding 0x1000 sets hasUpdated, so renderSprites keeps the late-draw flags.
			if (flags == 0x1000) {
				hasUpdated = true;
			}
			break;
		// 移除属性
		case 108:
			flags = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
			self.flags &= ~flags;
			break;
		case 111:
		case 116:
			int type = (data[offset] & 0xff);
			offset++;
			int text = (data[offset] & 0xff);
			offset++;
			int duration = (data[offset] & 0xff);
			offset++;
			int icon = (data[offset] & 0xff);
			offset++;
			int groupIndex;
			int keyIndex;
			// Opcode 116 anchors the dialog at the actor's x and the top of its bounds; 111 reads
			// two shorts.
			if (opcode == 116) {
				self.computeBounds();
				groupIndex = self.posX;
				keyIndex = self.bounds[1];
			} else {
				groupIndex = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
				offset += 2;
				keyIndex = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
			}
			if (message == null) {
				message = getString(type, text);
				getString(0, duration + 96);
				slideStep = 0;
				portraitIndex = duration;
				actionSlot = icon;
				boolean useTwoThirds = false;
				// With a portrait, text is wrapped to two thirds of the width, otherwise to seven
				// eighths.
				if (portraitIndex != -1 && portraitIndex <= 6) {
					useTwoThirds = true;
				}
				font.colorIndex = 5;
				Animation.show(String.valueOf((char) 125) + message, useTwoThirds ? (screenWidth / 3) * 2 : ((screenWidth >> 3) * 7));
				lineHeight = 0;
				baseX = groupIndex - cameraX2;
				baseY = keyIndex - cameraY4;
				setScene(5);
			}
			break;
		case 112:
			int targetFlag = (data[offset] & 0xff);
			if (targetFlag == 0xFF) {
			}
			break;
		case 113:
			removeActor2(self);
			break;
		case 115:
			sceneSkippable = false;
			break;
		case 117:
			vibrationOn = true;
			dialogFrame = 0;
			break;
		case 118:
			setScene(13);
			break;
		case 119:
			setScene(17);
			fadeCounter = 0;
			break;
		case 120:
			int mode = data[offset] & 0xff;
			self.extra = mode;
			break;
		case 121:
			setScene(18);
			fadeCounter = 0;
			break;
		case 122:
			self.hasBounced = data[offset] != 0;
			break;
		}
		return size;
	}

   /**
    * Title in state 1: the picture, one overlay after frame 5, and the prompt on frames 6 to 9 of
    * every 10; any key opens the main menu.
    */
   private static void drawTitle() {
      setClipRect(0, 0, screenWidth, screenHeight);
      if (titleImage == null) {
         loadLogoImages(true);
      }

      drawSprite(titleImage, 0, 0, 0);
      frameCount2++;
      if ((PlatformConfig.flags & 8) == 0 && frameCount2 > 5) {
         drawSprite(backgroundImages[0], (screenWidth >> 1) + 15, (screenHeight >> 2) * 3 + 10, 33);
      }

      font.colorIndex = 0;
      if (frameCount % 10 > 5) {
         font.drawText(graphics, getString(0, 10), screenWidth >> 1, screenHeight - 20, 17);
      }

      if (hasKeyInput()) {
         setScreen(2);
      }
   }

   // Maps a device key code to the game's key bit mask.
   private static int keyToBits(int keyCode) {
      switch (keyCode) {
         // Flag 32 swaps which soft-key mask these codes give.
         case -22:
         case 22:
            return (PlatformConfig.flags & 32) != 0 ? 262144 : 131072;
         case -21:
         case 21:
            return (PlatformConfig.flags & 32) != 0 ? 131072 : 262144;
         case -20:
         case 20:
            return 65536;
         case -7:
            return 131072;
         // With flag 16, several codes move: -6 gives 32768, -5 gives 8192, and -2 gives 4096.
         case -6:
         case 6:
            return (PlatformConfig.flags & 16) != 0 ? 32768 : 262144;
         case -5:
         case 5:
            return (PlatformConfig.flags & 16) != 0 ? 8192 : 65536;
         case -4:
            // Platform 22 maps -4 and -3 to 1024 and 2048, the masks of '#' and '*'.
            return PlatformConfig.platformId == 22 ? 1024 : 8192;
         case -3:
            return PlatformConfig.platformId == 22 ? 2048 : 4096;
         case -2:
         case 2:
            return (PlatformConfig.flags & 16) != 0 ? 4096 : 32768;
         case -1:
         case 1:
            return 16384;
         // Digit codes 48 to 57 give bits 1 to 512, and the letter codes beside each digit give
         // the same bit.
         case 32:
         case 48:
            return 1;
         case 35:
            return 1024;
         case 42:
            return 2048;
         case 49:
         case 101:
         case 114:
            return 2;
         case 50:
         case 116:
         case 121:
            return 4;
         case 51:
         case 105:
         case 117:
            return 8;
         case 52:
         case 100:
         case 102:
            return 16;
         case 53:
         case 103:
         case 104:
            return 32;
         case 54:
         case 106:
         case 107:
            return 64;
         case 55:
         case 99:
         case 120:
            return 128;
         case 56:
         case 98:
         case 118:
            return 256;
         case 57:
         case 109:
         case 110:
            return 512;
         default:
            return 0;
      }
   }

   // Advances through the key sequence; returns true once it is entered completely.
   private static boolean checkKeySequence() {
      // keySequence holds key masks in order, and sceneTarget indexes the next expected one;
      // any other key starts over. Clearing keys on completion hides the final press from later
      // checks this update, and canSpawn enables the stagesReached toggle in drawPanels.
      if (isKeyPressed(keySequence[sceneTarget])) {
         ++sceneTarget;
         if (sceneTarget == keySequence.length) {
            sceneTarget = 0;
            playSound(14);
            clearKeys();
            canSpawn = true;
            return true;
         }
      } else if (hasKeyInput()) {
         sceneTarget = 0;
      }

      return false;
   }

   /**
    * Latches input once per frame: presses gathered since the last frame become keyState, and the
    * repeat counter and hold timer are updated for tap and hold checks.
    */
   private static void updateKeyState() {
      // lastKeyState keeps the last frame that had presses, and keyRepeat counts frames from it. A
      // second press of the same key within four frames then passes isKeyTapped.
      if (keyState != 0) {
         lastKeyState = keyState;
         keyRepeat = 0;
      }

      ++keyRepeat;
      if (keyReleasePrev != 0) {
         holdFrames = -1;
      }

      if (keyHeldPrev != keyHeldBits || keyHeldPrev == 0) {
         // When the held keys change while the hero is in action 5 or 6, a hold of at most two
         // frames sets Actor.done, and a longer one clears it.
         if (hero != null && (hero.currentAction == 5 || hero.currentAction == 6) && holdFrames >= 0) {
            if (holdFrames <= 2) {
               Actor.done = true;
            } else {
               Actor.done = false;
            }
         }

         holdFrames = -1;
      }

      if (keyHeldPrev != 0) {
         ++holdFrames;
      }

      keyHeldPrev = keyHeldBits;
      keyState = holdTimer;
      keyReleasePrev = keyReleaseBits;
      holdTimer = 0;
      keyReleaseBits = 0;
   }

   // A newly pressed direction cancels the other directions.
   public final void keyPressed(int keyCode) {
      // Example: a left press (4096) clears the right, up and down groups; fire or '5' clears all
      // four direction groups.
      int bits = keyToBits(keyCode);
      holdTimer |= bits;
      if ((bits & 4112) != 0) {
         holdTimer &= -8257;
         holdTimer &= -16389;
         holdTimer &= -33025;
      }

      if ((bits & 8256) != 0) {
         holdTimer &= -4113;
         holdTimer &= -16389;
         holdTimer &= -33025;
      }

      if ((bits & 16388) != 0) {
         holdTimer &= -4113;
         holdTimer &= -8257;
         holdTimer &= -33025;
      }

      if ((bits & 33024) != 0) {
         holdTimer &= -4113;
         holdTimer &= -8257;
         holdTimer &= -16389;
      }

      if ((bits & 65568) != 0) {
         holdTimer &= -4113;
         holdTimer &= -8257;
         holdTimer &= -16389;
         holdTimer &= -33025;
      }

      // Held masks take the new press at once, and keyState gets it at the next latch.
      keyHeldPrev |= holdTimer;
      keyHeldBits |= holdTimer;
   }

   /**
    * A release clears the held bits at once; the release itself is latched next frame.
    */
   public final void keyReleased(int keyCode) {
      keyReleaseBits |= keyToBits(keyCode);
      keyHeldPrev &= ~keyReleaseBits;
      keyHeldBits &= ~keyReleaseBits;
   }

   public static final boolean isHeld(int mask) {
      return (keyHeldPrev & mask) != 0;
   }

   public static final boolean isKeyPressed(int mask) {
      return (keyState & mask) != 0;
   }

   /**
    * Same mask as the previous pressed frame, within four frames of it.
    */
   private static boolean isKeyTapped(int mask) {
      return (keyState & mask) != 0 && keyState == lastKeyState && keyRepeat < 5;
   }

   private static boolean hasKeyInput() {
      return keyState != 0;
   }

   /**
    * Clears pending, latched and held keys, so a press handled this frame does not act again and
    * holds start over.
    */
   public static final void clearKeys() {
      keyState = keyHeldPrev = keyHeldBits = 0;
      keyState = keyReleasePrev = holdTimer = 0;
      keyReleaseBits = 0;
   }

   /**
    * Draws six of nine coin rows relative to the camera. Kinds 0 and 1 show for 30 frames after
    * their start and kind 2 for 200, then each is rescheduled 50 to 199 frames later. Every 300
    * frames they are laid out again.
    */
   private static void drawCoins() {
      if (coinTable == null) {
         coinTable = new int[9][4];
         initCoins();
      }

      for(int i = 0; i < 6; ++i) {
         if (frameCount > coinTable[i][3]) {
            if (coinTable[i][2] == 0) {
               sprites[10].drawFrame(graphics, 0, frameCount % sprites[10].getFrameCount(0), coinTable[i][0] - cameraX2, coinTable[i][1] - cameraY4, 0);
               if (frameCount - coinTable[i][3] > 30) {
                  coinTable[i][3] = frameCount + randomRange(50, 200);
               }
            }

            if (coinTable[i][2] == 1) {
               sprites[10].drawFrame(graphics, 1, frameCount % sprites[10].getFrameCount(1), coinTable[i][0] - cameraX2, coinTable[i][1] - cameraY4, 0);
               if (frameCount - coinTable[i][3] > 30) {
                  coinTable[i][3] = frameCount + randomRange(50, 200);
               }
            }

            if (coinTable[i][2] == 2) {
               sprites[10].drawFrame(graphics, 2, frameCount % sprites[10].getFrameCount(2), coinTable[i][0] - cameraX2, coinTable[i][1] - cameraY4, 0);
               if (frameCount - coinTable[i][3] > 200) {
                  coinTable[i][3] = frameCount + randomRange(50, 200);
               }
            }
         }
      }

      if (frameCount % 300 == 0) {
         initCoins();
      }

   }

   private static void initCoins() {
      int i;
      for(i = 0; i < coinTable.length; ++i) {
         // Three columns by i % 3 and three rows by i / 3, 180 pixels below the camera top and 20
         // apart, with the third row 10 further.
         coinTable[i][0] = cameraX2 + i % 3 * (screenWidth / 3) + randomRange(0, screenWidth / 3);
         coinTable[i][1] = cameraY4 + 180 + i / 3 * 20 + randomRange(0, 20) + (i / 3 == 2 ? 10 : 0);
         coinTable[i][2] = i / 3;
         coinTable[i][3] = frameCount + randomRange(50, 100);
      }

      // shuffle the rows
      for(i = 0; i < coinTable.length; ++i) {
         int[] row = coinTable[i];
         // randomRange(i, length) picks from i to the end, so this is a shuffle, and the six rows
         // drawn vary.
         int swapIndex = randomRange(i, coinTable.length);
         coinTable[i] = coinTable[swapIndex];
         coinTable[swapIndex] = row;
      }

   }

   /**
    * Twenty drifting sprites wrapped inside the camera window. They freeze in the pause and
    * upgrade menus and occasionally swap to their alternate drift.
    */
   private static void updateParticles() {
      setClipRect(0, 0, screenWidth, screenHeight);
      int i;
      if (!initialized) {
         for(i = 0; i < 20; ++i) {
            particleX[i] = (short)(i * 16);
            particleY[i] = (short)(randomRange(0, 100) * screenHeight / 100);
            particleType[i] = (byte)randomRange(0, 5);
            particleSpeed[i] = (byte)(1 + randomRange(0, 1));
            // levelFlags is the horizontal drift and levelStars an alternate: 0 for a drift
            // above 2, else 1. The drift is then negated at random.
            levelFlags[i] = (byte)(0 + randomRange(0, 3));
            if (levelFlags[i] > 2) {
               levelStars[i] = 0;
            } else {
               levelStars[i] = 1;
            }

            if (randomRange(0, 2) == 0) {
               levelFlags[i] = (byte)(-levelFlags[i]);
            }
         }

         initialized = true;
      }

      for(i = 0; i < 20; ++i) {
         if (gameState != 14 && gameState != 31) {
            particleY[i] -= (short)particleSpeed[i];
            particleX[i] += (short)levelFlags[i];
            if (randomRange(0, 300) == 0) {
               byte swap = levelFlags[i];
               levelFlags[i] = levelStars[i];
               levelStars[i] = swap;
            }

            // wrap around the visible area
            while(particleY[i] < cameraY4 + 0) {
               particleY[i] = (short)(particleY[i] + screenHeight);
            }

            while(particleY[i] > cameraY4 + screenHeight) {
               particleY[i] = (short)(particleY[i] - screenHeight);
            }

            while(particleX[i] > cameraX2 + screenWidth) {
               particleX[i] = (short)(particleX[i] - screenWidth);
            }

            while(particleX[i] < cameraX2 + 0) {
               particleX[i] = (short)(particleX[i] + screenWidth);
            }
         }

         sprites[9].drawFrame(graphics, i % 2, particleX[i] - cameraX2, particleY[i] - cameraY4, 0);
      }

   }

   /**
    * Up to 30 falling streaks in screen space. Their number climbs by one every 50 frames while
    * rising and falls while not, and the phase flips every 400 frames; rare full-screen flashes
    * come on top.
    */
   private static void updateBubbles() {
      int i;
      if (!initialized) {
         for(i = 0; i < 30; ++i) {
            particleX[i] = (short)(i * 8);
            particleY[i] = (short)(randomRange(0, 100) * screenHeight / 100);
            particleSpeed[i] = (byte)(10 + randomRange(0, 8));
            levelFlags[i] = (byte)(7 + randomRange(0, 6));
            particleKind[i] = (byte)randomRange(0, 3);
         }

         bubbleCount = 0;
         initialized = true;
      }

      if (frameCount % 400 == 0) {
         bubbleRising = !bubbleRising;
      }

      if (bubbleRising && frameCount % 50 == 0 && bubbleCount < 30) {
         ++bubbleCount;
      }

      if (!bubbleRising && frameCount % 50 == 0 && bubbleCount > 0) {
         --bubbleCount;
      }

      if (bubbleCount <= 0) {
         return;
      }

      setDrawColor(-1428431909);

      for(i = 0; i < bubbleCount; ++i) {
         if (gameState != 14 && gameState != 31) {
            particleY[i] += particleSpeed[i];
            particleX[i] -= (short)levelFlags[i];

            while(particleY[i] < 0) {
               particleY[i] = (short)(particleY[i] + screenHeight);
            }

            while(particleY[i] > screenHeight) {
               particleY[i] = (short)(particleY[i] - screenHeight);
            }

            while(particleX[i] > screenWidth) {
               particleX[i] = (short)(particleX[i] - screenWidth);
            }

            while(particleX[i] < 0) {
               particleX[i] = (short)(particleX[i] + screenWidth);
            }
         }

         setDrawColor(bubbleColors[particleKind[i]]);
         drawLineSegment(particleX[i], particleY[i], particleX[i] - 7, particleY[i] + 13);
      }

      // A flash with flashFlag lasts one frame at flashColors[0]; otherwise it uses entries 0
      // and 1 and ends on the third call.
      if (randomRange(0, 500) == 40 && !flashActive) {
         flashActive = true;
         cheatCounter = 0;
         flashFlag = randomRange(0, 3) == 0;
      }

      if (flashActive && gameState != 14) {
         i = cheatCounter++;
         if (flashFlag) {
            fadeAlpha = flashColors[0];
            fillRectWithAlpha(0, 0, screenWidth, screenHeight);
            flashActive = false;
            return;
         }

         if (i <= 1) {
            fadeAlpha = flashColors[i];
            fillRectWithAlpha(0, 0, screenWidth, screenHeight);
         } else {
            flashActive = false;
         }
      }

   }

   private static void applyOption(int mapIndex, int step) {
      try {
         loadImages(step);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Pairs of stripes grow outward from the centre as step rises, capped at 19. Stripe i is i + 1
    * - (19 - step) wide, so at step 10 only stripes 9 and up show.
    */
   private static void drawPyramid(int height, int step, int y) {
      int[] offsets = new int[]{1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 66, 78, 91, 105, 120, 136, 153, 171};
      int count = 0;
      if (step > 19) {
         step = 19;
      }

      for(int i = 0; i < offsets.length; ++i) {
         int width;
         if ((width = i + 1 - (19 - step)) > 0) {
            fillRectWithAlpha((screenWidth >> 1) + offsets[i] + 19 - step, y, width, height);
            fillRectWithAlpha((screenWidth >> 1) - offsets[i] - i - 1, y, width, height);
         }
      }

   }

   /**
    * panelPhase is the transition phase: 1 closes with the pyramid as frameCount2 rises to 18,
    * 2 shows the loading text while updatePhase loads, 3 reopens as frameCount2 falls to 0, and 0
    * is idle.
    */
   private static void drawPanels(boolean fullPanels) {
      // Outside loading, the background scrolls at an eighth of panelScrollX and the foreground at
      // full speed.
      if (panelPhase != 2) {
         if (nextStage != 10 && backgroundData != null) {
            if ((PlatformConfig.flags & 64) != 0) {
               graphics.drawImage(iconImage1, 0, 0, 20);
            } else {
               updateTileCache(panelScrollX >> 3, 0, true, 0);
            }
         }

         if ((PlatformConfig.flags & 8) == 0) {
            drawAnimatedTiles(panelScrollX, 0, 1);
         }

         // Once canSpawn is set, key 2048 switches stagesReached to 11 and back, keeping the old
         // value in keyLast.
         if (isKeyPressed(2048) && fullPanels && canSpawn) {
            flipped = !flipped;
            if (flipped) {
               keyLast = stagesReached;
               stagesReached = 11;
            } else {
               stagesReached = keyLast;
            }
         }
      }

      // Black bands cover the top third and the bottom.
      setDrawColor(0);
      fillRectWithAlpha(0, 0, screenWidth, screenHeight / 3);
      if (!fullPanels) {
         setDrawColor(0);
         fillRectWithAlpha(0, screenHeight - 70, screenWidth, 90);
      } else {
         setDrawColor(0);
         fillRectWithAlpha(0, screenHeight - screenHeight / 3, screenWidth, screenHeight / 3);
      }

      if (panelPhase == 1) {
         setDrawColor(0);
         drawPyramid(screenHeight, frameCount2, 0);
         ++frameCount2;
         if (frameCount2 >= 18) {
            frameCount2 = 19;
            panelPhase = 2;
            panelLoadStep = 0;
         }
      } else if (panelPhase == 3) {
         setDrawColor(0);
         --frameCount2;
         drawPyramid(screenHeight, frameCount2, 0);
         if (frameCount2 <= 0) {
            panelPhase = 0;
         }
      } else if (panelPhase == 2 || panelPhase == 1 && frameCount2 >= 18) {
         fillRectWithAlpha(0, screenHeight / 3, screenWidth, screenHeight / 3 + (fullPanels ? 0 : 50) + 2);
         font.colorIndex = 5;
         font.drawText(graphics, getString(0, 25), screenWidth >> 1, (screenHeight >> 1) + 20 + (fullPanels ? 0 : 25), 17);
      }

      if (panelPhase == 0 || !fullPanels) {
         ++panelScrollX;
      }

   }

   /**
    * Story panels in states 19 and 20. Without a save, a walker and scrolling intro text play; in
    * phase 0, confirm starts loading nextStage, and the right soft key returns to the menu.
    */
   private static void drawStoryPanels() {
      drawPanels(true);
      if (readShort(saveData, 16) <= 0) {
         setClipRect(0, screenHeight / 3, screenWidth, screenHeight / 3);
         if ((PlatformConfig.flags & 8) == 0 && panelPhase == 0 && sprites[24] != null && walkerFrame < 68) {
            // The walker moves 8 pixels right and 1 down per frame from x = -50 for 68 frames.
            sprites[24].drawFrame(graphics, 0, walkerFrame / 4 % sprites[24].getFrameCount(0), -50 + walkerFrame * 8, screenHeight / 3 + walkerFrame, 0);
            ++walkerFrame;
         }

         Object placeholder = null;
         String text = getString(0, 42);
         if (panelPhase == 0) {
            // scroll the text upwards and restart it once it has left the area
            if (font.drawText(graphics, text, screenWidth >> 1, panelTextY, 17, (screenWidth >> 2) * 3, 0, -1) < 0) {
               panelTextY = (screenHeight >> 2) * 3;
            } else {
               --panelTextY;
            }
         }
      }

      if (panelPhase != 2) {
         drawSoftKeys(getString(0, 18), getString(0, 17));
      }

      if (fontLeft != 0) {
         if (panelPhase == 0) {
            // 327712 = 262144 | 65536 | 32. Starting a stage clears Actor.resumeFlag and stores it
            // as byte 772 of saveData.
            if (isKeyPressed(327712)) {
               stageIndex = nextStage;
               setScreen(9);
               if (mirrorX) {
                  resumeOrStartGame();
               }

               Actor.resumeFlag = false;
               writeByte(saveData, 772, (byte)(Actor.resumeFlag ? 1 : 0));
            } else if (isKeyPressed(131072)) {
               unloadAll();
               setScreen(2);
               mirrorX = false;
            }
         }

         updatePhase();
      }
   }

   /**
    * Loading runs one step per call in phase 2. For panelLoadStep 3 to 12, loadImages gets steps
    * 0-9; the stage loads at 11, and at 12 the phase turns to 3. Exceptions are printed, and the
    * count still advances.
    */
   private static void updatePhase() {
      if (panelPhase == 2) {
         if (panelLoadStep >= 3) {
            applyOption(panelMap, panelLoadStep - 3);
         }

         if (panelLoadStep == 11) {
            try {
               loadStage(panelMap, false);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         if (panelLoadStep == 12) {
            panelScrollX = 0;
            panelPhase = 3;
            panelLoadStep = 0;
         } else {
            ++panelLoadStep;
         }

      }
   }

   /**
    * Loads one player per slot: 17 on platform 0 and 10 elsewhere.
    */
   private static void loadAudio() {
      try {
         // One failing clip ends the loop and leaves later clips unloaded. With Config flag 8 only
         // clips 0 and 1 load. Indexes below trackCount load as MIDI, the rest as WAV unless flag
         // 33554432 is set.
         for(int i = 0; i < (PlatformConfig.isPlatformZero() ? 17 : 10); ++i) {
            if ((PlatformConfig.flags & 8) == 0 || i == 0 || i == 1) {
               if (i < trackCount) {
                  audioClips[i] = (new SoundPlayer()).loadPlayer(resourcePath + "/" + audioIds[i] + ".mid", "audio/midi");
               } else if ((PlatformConfig.flags & 33554432) == 0) {
                  audioClips[i] = (new SoundPlayer()).loadPlayer(resourcePath + "/" + audioIds[i] + ".wav", "audio/x-wav");
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Copies between saveData and record 1 of the store: a save writes bufferSize bytes, a load
    * reads them. Exceptions are printed and leave saveData as it was.
    */
   public static final void syncRecordStore(boolean save) {
      try {
         RecordStore store;
         // Record 1 is the first ID a record store hands out. With an empty store, a load leaves
         // saveData as it is and a save adds the record.
         if ((store = RecordStore.openRecordStore("sxrlz-1", true)).getNumRecords() > 0) {
            if (save) {
               store.setRecord(1, saveData, 0, bufferSize);
            } else {
               store.getRecord(1, saveData, 0);
               bufferDirty = true;
            }

            store.closeRecordStore();
         } else if (save) {
            store.addRecord(saveData, 0, bufferSize);
            store.closeRecordStore();
         } else {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Sets the track that updatePlayers keeps playing.
    */
   public static final void setNextState(int value) {
      currentTrack = value;
   }

   /**
    * Plays a sound once.
    */
   public static final void playSound(int id) {
      SoundPlayer.playSound(id, 1);
   }

   /**
    * Music for a stage: 7 while an active enemy is set, 1 for stages 0 to 6 and 16, 3 for 7 to 9,
    * 7 for 10, 0 for -1, and -1 for the rest.
    */
   private static int soundChannel(int stage) {
      if (Actor.activeActor != null) {
         return 7;
      } else {
         switch(stage) {
            case -1:
               return 0;
            case 0:
            case 1:
            case 5:
            case 6:
               return 1;
            case 2:
            case 3:
            case 4:
            case 16:
               return 1;
            case 7:
            case 8:
            case 9:
               return 3;
            case 10:
               return 7;
            default:
               return -1;
         }
      }
   }

   /**
    * Restarts the stage music with -1.
    */
   private static void restartAudio() {
      SoundPlayer.stopSounds();
      SoundPlayer.playSound(soundChannel(stageIndex), -1);
   }

   // 8.8 fixed-point multiplication with rounding
   public static final int multiplyFixed(int value, int factor) {
      // multiplyFixed(384, 640), that is 1.5 times 2.5, gives (245760 + 128) >> 8 = 960, which is
      // 3.75.
      return (int)((long)value * (long)factor + 128L >> 8);
   }

   // Replaces each occurrence of target in text with replacement.
   private static String replaceText(String text, String target, String replacement) {
      StringBuffer buffer = new StringBuffer(text);
      int length = target.length();
      int[] positions = new int[15];

      int index;
      // First pass removes each match and notes where it was in the shrinking text. The array
      // leaves room for 14 matches and a -1 end marker.
      for(index = 0; (positions[index] = buffer.toString().indexOf(target)) != -1; ++index) {
         for(int j = 0; j < length; ++j) {
            buffer.deleteCharAt(positions[index]);
         }
      }

      index = 0;

      // Second pass inserts the replacement, moving each later position by the text already added:
      // "a#SKb#SK" with "XY" becomes "aXYb", then "aXYbXY".
      while(positions[index] != -1) {
         buffer.insert(positions[index++], replacement).toString();
         if (positions[index] != -1) {
            positions[index] += replacement.length() * index;
         }
      }

      // Text with no match comes back unchanged.
      return positions[0] != -1 ? buffer.toString() : text;
   }
}
