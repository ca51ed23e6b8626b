// Actor: the things in a stage (hero, enemies, rings, the skill pickup, zones, triggers, the exit, spawned
// effects), built from a stage-entry record (its words at the constructor), plus the hero's upgrade tables and
// the save writer resetSprites().
import javax.microedition.lcdui.Graphics;

public class Actor
{

  // kinds (record word 2, actor.type)
  private static final int HERO = 0;
  private static final int WALKER = 1;
  private static final int ZONE = 22;
  private static final int TRIGGER = 23;
  private static final int EXIT = 28;
  // the skill pickup: learning it shows upgrade category 3 and the magic tutorial
  private static final int SKILL = 29;
  private static final int RING = 35;
  private static final int SHOT = 39;
  private static final int TOUCH_TRIGGER = 49;
  private static final int BRUTE = 50;
  private static final int AURA = -103;
  // every stage's end script: its 2-word script command 3 opens the stage-clear screen
  private static final int END_SCRIPT = 100;
  private static final int WALK = 5;
  private static final int JUMP = -16;
  private static final int GRAVITY = 2;
  private static final int MAX_FALL = 12;

  public static Graphics graphics;
  // sprite id per kind; -1 = draws nothing
  public static byte animationIds[];
  // stance 0 or 1 (tier of the upgrade screen)
  public static int currentStance;
  // upgrade levels per tier: attack, life (tier 0 starts at 1), magic, spell pattern
  public static int damageIndex[] = new int[2];
  public static int damageTable[] = {1, 0};
  public static int manaCur[] = new int[2];
  public static int costTable[] = new int[2];
  // energy per cast, by spell pattern
  public static int staminaCost[] = {10, 15, 20};
  public static int castTimer;
  public static int castPhase;
  public static Actor spawnedActor;
  public static Actor activeActor;
  public static Actor carrier;
  public static Actor focusActor;
  // max hit points of activeActor, for its bar
  public static int activeMaxHp;
  // both set while the hero is knocked back
  public static boolean canCollide;
  public static boolean cannotAct;
  public static boolean exiting;
  public static Actor recentActors[] = new Actor[3];
  public static short shortTable[] = {-1, -1, -1};
  public static byte frameData[] = new byte[54];
  public static Actor activeFighters[];
  public static Actor spritePool[];
  public static Actor allActors[];
  public static int particleX[] = new int[10];
  public static int particleY[] = new int[10];
  public static int turnTimer;
  public static boolean done;
  // the hero's queued second attack
  public static int comboTimer;
  public static int bonusTicks;
  public static boolean canAct;
  public static boolean gemFlag;
  public static boolean starFlag;
  public static boolean showHints;
  public static boolean isNightMode;
  public static boolean isHardMode;
  public static boolean isFullscreen;
  public static boolean canBlock;
  public static boolean finished;
  public static boolean canSpecial;
  public static boolean resumeFlag;
  public static boolean dirty;
  // cheat: jump in the air
  public static boolean allowAirMoves;
  // numbers each attack, so that one attack hits an enemy once
  private static int attackCount;

  // feet centre in world pixels
  public int posX;
  public int posY;
  public boolean facingLeft;
  public int flags;
  public int type;
  // -1 = none
  public int recordId;
  public int entrySlot;
  public int drawOrder;
  // action (animation) and its frame
  public int currentAction;
  public int frameIndex;
  // 0 normal, 1 hurt, 2 down
  public int mode;
  public int cellIndex;
  public int counter;
  public Animation animation;
  // left, top, right, bottom
  public int bounds[];
  // 20-px tiles between bounds and the view, 0 = in view
  public int distance;
  public boolean updated;
  public Actor partner;
  public Actor target;
  public Actor anchor;
  public int spawnId;
  public Actor attachedTo;
  public Actor chasing;
  public Actor linkB;
  public Actor aboveActor;
  public Actor followUp;
  public Actor attackerFighter;
  public Actor belowActor;
  public byte cellFlags[];
  // the hero is down
  public boolean fallen;
  public int velY;
  public int hitPointsLeft;
  public int hitStreak;
  public int animFrame;
  public int offsetY;
  public int extra;
  public boolean hasBounced;

  private int velX;
  private int spawnX;
  private int spawnY;
  private int spawnFlags;
  private int category;
  private int maxHp;
  // patrol half-width
  private int range;
  // contact damage, ring value or script id
  private int power;
  private int speed;
  private int boxW;
  private int boxH;
  // frames in the current mode or effect
  private int timer;
  private int invulnerable;
  private int jumpDir;
  // the attack that last hit this enemy, or this effect's attack
  private int attackId;
  private boolean looped;
  private boolean onGround;
  private boolean saved;

  static
  {
    animationIds = new byte[BRUTE + 1];
    for (int i = 0; i < animationIds.length; i++) {
      animationIds[i] = -1;
    }
    animationIds[HERO] = 3;
    animationIds[WALKER] = 45;
    animationIds[EXIT] = 53;
    animationIds[RING] = 31;
    animationIds[SKILL] = 29;
    animationIds[BRUTE] = 49;
  }

  private Actor()
  {
  }

  // A stage entry: words 0, 1 = x, y; 2 = kind; 3 = id; 4 = flags; 5 = spawnId; 6 = category; 7.. by kind.
  public Actor(short[] data, int dataStart, int count)
  {
    posX = spawnX = data[0];
    posY = spawnY = data[1];
    type = data[2];
    recordId = data[3];
    flags = spawnFlags = word(data, count, 4, 0) & 0xFFFF;
    spawnId = word(data, count, 5, -1);
    category = word(data, count, 6, 0);
    facingLeft = (flags & 1) != 0;
    if (type >= 0 && type < animationIds.length && animationIds[type] >= 0) {
      animation = GameScreen.getSprite(animationIds[type]);
    }
    setBox(20, 20);
    switch (type) {
      case HERO:
        setBox(20, 40);
        drawOrder = 200;
        break;
      case WALKER:
      case BRUTE:
        if (type == WALKER) {
          setBox(24, 30);
        } else {
          setBox(40, 56);
        }
        maxHp = word(data, count, 7, type == WALKER ? 4 : 20);
        range = word(data, count, 8, 40);
        power = word(data, count, 9, type == WALKER ? 5 : 10);
        speed = word(data, count, 10, type == WALKER ? 1 : 2);
        drawOrder = 100;
        break;
      case RING:
        setBox(12, 12);
        power = word(data, count, 7, 1);
        drawOrder = 50;
        break;
      case ZONE:
        bounds = new int[] {word(data, count, 7, 0), word(data, count, 8, 0),
                word(data, count, 9, 2460), word(data, count, 10, 2140)};
        break;
      case TRIGGER:
      case TOUCH_TRIGGER:
        power = word(data, count, 7, 1);
        setBox(word(data, count, 8, 40), word(data, count, 9, 60));
        break;
      case EXIT:
        setBox(word(data, count, 7, 30), word(data, count, 8, 50));
        drawOrder = 10;
        break;
      case SKILL:
        currentAction = 3;
        drawOrder = 50;
        break;
    }
    hitPointsLeft = maxHp;
    isNearView();
  }

  private static int word(short[] data, int count, int i, int empty)
  {
    return i < count ? data[i] : empty;
  }

  private void setBox(int w, int h)
  {
    boxW = w;
    boxH = h;
  }

  public static boolean intersectsBox(int[] a, int[] b)
  {
    return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  public static boolean contains(int[] outer, int[] inner)
  {
    return outer != null && inner != null && inner[0] >= outer[0] && inner[1] >= outer[1]
            && inner[2] <= outer[2] && inner[3] <= outer[3];
  }

  // Pays a cast from the hero's energy.
  public static boolean trySpend(int cost)
  {
    if (GameScreen.heroEnergy < cost) {
      return false;
    }
    GameScreen.heroEnergy -= cost;
    return true;
  }

  // Opens a message box (scene 14) with string (group, index); b is not used.
  public static void showMessage(int group, int index, boolean b)
  {
    GameScreen.message = GameScreen.getString(group, index);
    GameScreen.dialogFrame = 0;
    GameScreen.lineHeight = 0;
    Animation.show(GameScreen.message, GameScreen.screenWidth * 5 / 6);
    GameScreen.setScene(14);
  }

  // Takes stance 0 or 1 (1 once tier 1 is open) and applies the life and magic upgrades to the maxima.
  public static void showStanceIcon(int stance)
  {
    currentStance = stance == 1 && canBlock ? 1 : 0;
    GameScreen.maxHealth = 60 + 8 * Math.max(0, damageTable[0] - 1 + damageTable[1]);
    GameScreen.maxEnergy = 60 + 10 * manaCur[0];
    GameScreen.heroHealth = Math.min(GameScreen.heroHealth, GameScreen.maxHealth);
    GameScreen.heroEnergy = Math.min(GameScreen.heroEnergy, GameScreen.maxEnergy);
  }

  /**
   * The save writer: puts into saveData2 every offset that loadGameParams, loadPlayerState,
   * loadStageTables and the Continue entry read. The caller syncs the record store.
   */
  public static void resetSprites()
  {
    byte[] s = GameScreen.saveData;
    Actor hero = GameScreen.hero;
    int i;
    GameScreen.writeByte(s, 14, GameScreen.stageIndex);
    GameScreen.writeByte(s, 15, GameScreen.stagesReached);
    GameScreen.writeShort(s, 16, (short) 1);
    if (hero != null) {
      GameScreen.writeShort(s, 18, (short) hero.posX);
      GameScreen.writeShort(s, 20, (short) hero.posY);
      GameScreen.writeShort(s, 22, (short) (hero.facingLeft ? 1 : 0));
      GameScreen.writeShort(s, 26, (short) (hero.mode == 2 ? 0 : hero.mode));
    }
    GameScreen.writeShort(s, 24, (short) (GameScreen.facingLeft2 ? 1 : 0));
    GameScreen.writeShort(s, 28, (short) bonusTicks);
    GameScreen.writeShort(s, 30, (short) currentStance);
    for (i = 0; i < 2; i++) {
      GameScreen.writeShort(s, 32 + 2 * i, (short) damageIndex[i]);
      GameScreen.writeShort(s, 36 + 2 * i, (short) damageTable[i]);
      GameScreen.writeShort(s, 40 + 2 * i, (short) costTable[i]);
      GameScreen.writeShort(s, 44 + 2 * i, (short) manaCur[i]);
    }
    for (i = 0; i < 8; i++) {
      GameScreen.writeShort(s, 48 + 2 * i, (short) GameScreen.keyStates[i]);
    }
    GameScreen.writeShort(s, 64, (short) GameScreen.maxHealth);
    GameScreen.writeShort(s, 66, (short) GameScreen.heroHealth);
    GameScreen.writeShort(s, 68, (short) GameScreen.score);
    GameScreen.writeShort(s, 70, (short) GameScreen.maxEnergy);
    GameScreen.writeShort(s, 72, (short) GameScreen.heroEnergy);
    GameScreen.writeShort(s, 74, (short) GameScreen.energyMax);
    GameScreen.writeInt(s, 76, GameScreen.ringCount);
    // stage 16 has no row
    if (GameScreen.stageIndex < GameScreen.animCounters.length) {
      GameScreen.animCounters[GameScreen.stageIndex] = (short) GameScreen.animIndex;
    }
    for (i = 0; i < 11; i++) {
      GameScreen.writeShort(s, 90 + 2 * i, GameScreen.animCounters[i]);
      for (int j = 0; j < 30; j++) {
        GameScreen.writeShort(s, 112 + i * 60 + j * 2, GameScreen.animFrames[i][j]);
      }
    }
    GameScreen.writeByte(s, 772, resumeFlag ? 1 : 0);
    boolean[] progress = {canAct, gemFlag, starFlag, showHints, isNightMode, isHardMode, isFullscreen,
            canBlock, finished, canSpecial};
    for (i = 0; i < progress.length; i++) {
      GameScreen.writeByte(s, 781 + i, progress[i] ? 1 : 0);
    }
    for (i = 0; i < GameScreen.removalMarks.length; i++) {
      s[1127 + i] = GameScreen.removalMarks[i];
    }
  }

  // Per-stage state, on unload and reload.
  public static void clearAll()
  {
    carrier = null;
    activeActor = null;
    focusActor = null;
    spawnedActor = null;
    for (int i = 0; i < 3; i++) {
      recentActors[i] = null;
    }
    exiting = false;
    canCollide = false;
    cannotAct = false;
    castTimer = 0;
    castPhase = 0;
    activeMaxHp = 0;
    comboTimer = 0;
    turnTimer = 0;
    done = false;
  }

  // A new game's tables: no held actors, no upgrades, stance 0, no progress flags.
  public static void resetTable()
  {
    for (int i = 0; i < 3; i++) {
      shortTable[i] = -1;
    }
    for (int i = 0; i < frameData.length; i++) {
      frameData[i] = 0;
    }
    for (int i = 0; i < 2; i++) {
      damageIndex[i] = 0;
      damageTable[i] = 1 - i;
      manaCur[i] = 0;
      costTable[i] = 0;
    }
    currentStance = 0;
    bonusTicks = 0;
    resumeFlag = false;
    canAct = gemFlag = starFlag = showHints = isNightMode = isHardMode = isFullscreen = false;
    canBlock = finished = canSpecial = false;
  }

  // A cut-scene starts: its actor stops.
  public static void markDirty(Actor a)
  {
    if (a != null) {
      a.velX = 0;
      if (a.mode == 0) {
        a.setAction(0);
      }
    }
  }

  // A cut-scene ended: its actor's box follows where the scene left it.
  public static void syncPosition(Actor a)
  {
    if (a != null) {
      a.computeBounds();
    }
  }

  public int getCategory()
  {
    return category;
  }

  // No kind here is a solid block or platform.
  public boolean isSolidType()
  {
    return false;
  }

  public boolean isCollidable()
  {
    return type == WALKER || type == BRUTE;
  }

  public void computeBounds()
  {
    if (bounds == null) {
      bounds = new int[4];
    } else if (type == ZONE) {
      return;
    }
    int h = type == HERO && currentAction == 4 ? 24 : boxH;
    int top = type == SHOT || type == AURA ? posY - h / 2 : posY - h;
    bounds[0] = posX - boxW / 2;
    bounds[1] = top;
    bounds[2] = posX + boxW / 2;
    bounds[3] = top + h;
  }

  // Refreshes bounds and distance; true when the actor is in view.
  public boolean isNearView()
  {
    computeBounds();
    int left = GameScreen.cameraX2;
    int top = GameScreen.cameraY4;
    int gapX = Math.max(left - bounds[2], bounds[0] - left - GameScreen.screenWidth);
    int gapY = Math.max(top - bounds[3], bounds[1] - top - GameScreen.screenHeight);
    distance = (Math.max(0, Math.max(gapX, gapY)) + 19) / 20;
    return distance == 0;
  }

  // Draws the current frame at the actor's screen position and moves on by GameScreen.fadeStep.
  public void isMoving()
  {
    if (animation == null || (flags & 128) != 0) {
      return;
    }
    if (invulnerable == 0 || (invulnerable & 2) == 0) {
      if (frameIndex >= animation.getFrameCount(currentAction)) {
        frameIndex = 0;
      }
      animation.drawFrame(graphics, currentAction, frameIndex, posX - GameScreen.cameraX2,
              posY - GameScreen.cameraY4, facingLeft ? 2 : 0);
    }
    advanceFrame(GameScreen.fadeStep);
  }

  public void advanceFrame(int n)
  {
    if (n <= 0) {
      return;
    }
    frameIndex += n;
    if (animation == null || frameIndex >= animation.getFrameCount(currentAction)) {
      frameIndex = 0;
      looped = true;
    }
  }

  private void setAction(int action)
  {
    if (currentAction != action) {
      currentAction = action;
      frameIndex = 0;
      looped = false;
    }
  }

  private void face(boolean left)
  {
    facingLeft = left;
    flags = left ? flags | 1 : flags & ~1;
  }

  // Mode 0 normal, 1 hurt, 2 down, with the matching action.
  public void changeState(int s)
  {
    mode = s;
    timer = 0;
    if (type == HERO) {
      canCollide = cannotAct = s == 1;
      fallen = s == 2;
      setAction(s == 1 ? 7 : s == 2 ? 8 : 0);
    } else {
      setAction(s == 1 ? 1 : s == 2 ? 2 : 0);
    }
  }

  public void setMode(int m)
  {
    changeState(m);
  }

  // Back to the spawn state (zone change); b is not used.
  public void setFacing(boolean b)
  {
    posX = spawnX;
    posY = spawnY;
    flags = spawnFlags | (flags & 0x8000);
    facingLeft = (flags & 1) != 0;
    velX = velY = 0;
    hitPointsLeft = maxHp;
    changeState(0);
    computeBounds();
  }

  // Drops both links; a non-null a then carries this actor as its target.
  public void attachTo(Actor a)
  {
    if (target != null && target.attachedTo == this) {
      target.attachedTo = null;
    }
    target = null;
    if (attachedTo != null && attachedTo.target == this) {
      attachedTo.target = null;
    }
    attachedTo = a;
    if (a != null) {
      a.target = this;
    }
    if (carrier == this) {
      carrier = null;
    }
  }

  // Unlinks the actor from the statics just before its slot is freed.
  public void tick()
  {
    if (carrier == this) {
      carrier = null;
    }
    if (activeActor == this) {
      activeActor = null;
    }
    if (focusActor == this) {
      focusActor = null;
    }
    if (spawnedActor == this) {
      spawnedActor = null;
    }
    for (int i = 0; i < 3; i++) {
      if (recentActors[i] == this) {
        recentActors[i] = null;
      }
    }
  }

  // A new actor at (posX+dx, posY+dy) facing as this one; it is listed unless it is a script actor (-2).
  public void spawnActor(int kind, int sprite, int action, int dx, int dy, int layer, boolean b)
  {
    Actor a = new Actor();
    a.type = kind;
    if (sprite >= 0 && sprite < GameScreen.sprites.length) {
      a.animation = GameScreen.getSprite(sprite);
    }
    a.currentAction = action;
    a.posX = a.spawnX = posX + dx;
    a.posY = a.spawnY = posY + dy;
    a.facingLeft = facingLeft;
    a.flags = a.spawnFlags = facingLeft ? 1 : 0;
    a.drawOrder = layer;
    a.recordId = -1;
    a.spawnId = -1;
    a.setBox(kind == AURA ? 40 : action == 67 ? 30 : 16, kind == AURA ? 50 : action == 67 ? 30 : 12);
    a.attackId = ++attackCount;
    a.isNearView();
    if (kind != -2) {
      GameScreen.addActor2(a);
    }
    spawnedActor = a;
  }

  public void drawExplosion()
  {
    graphics.setColor(0xFFE070);
    for (int i = 0; i < 10; i++) {
      particleY[i] = (particleY[i] + 6) % GameScreen.screenHeight;
      graphics.fillRect(particleX[i], particleY[i], 4, 4);
    }
  }

  public void setSpeed(int v)
  {
    speed = v;
  }

  public void applyModifier(int x, int y)
  {
    posX = x;
    posY = y;
    velX = velY = 0;
    computeBounds();
  }

  public void update()
  {
    updated = true;
    if ((flags & 0x400) != 0) {
      return;
    }
    timer++;
    switch (type) {
      case HERO:
        updateHero();
        break;
      case WALKER:
      case BRUTE:
        updateEnemy();
        break;
      case RING:
        if (touchesHero()) {
          GameScreen.ringCount += power;
          GameScreen.removeActor2(this);
        }
        break;
      case ZONE:
        // the hero entered this zone: it becomes the current one (GameScreen.updateWorld then cleans up)
        if (GameScreen.player != this && GameScreen.hero != null && contains(bounds, GameScreen.hero.bounds)) {
          GameScreen.boss = GameScreen.player;
          GameScreen.player = this;
          GameScreen.bossActive = true;
          System.arraycopy(bounds, 0, GameScreen.scrollBounds, 0, 4);
        }
        break;
      case TRIGGER:
      case TOUCH_TRIGGER:
        if (touchesHero() && GameScreen.message == null && !GameScreen.sceneRunning && startScript(power)) {
          GameScreen.removeActor2(this);
        }
        break;
      case SKILL:
        // Learned on touch: its message closes only on the right soft key, which opens the upgrade
        // screen (turnTimer 2). Back in play, message 70 and then, once, message 57 (turnTimer 1).
        if (touchesHero() && GameScreen.message == null && !GameScreen.sceneRunning) {
          if (canSpecial) {
            turnTimer = 1;
            showMessage(0, 70, true);
            GameScreen.removeActor2(this);
          } else {
            canSpecial = true;
            turnTimer = 2;
            showMessage(0, 73, true);
          }
        }
        break;
      case SHOT:
        updateShot();
        break;
      case AURA:
        if (looped || timer > 16) {
          GameScreen.removeActor2(this);
        }
        break;
    }
  }

  private boolean touchesHero()
  {
    return GameScreen.hero != null && intersectsBox(bounds, GameScreen.hero.bounds);
  }

  // Starts script id with the hero as the scene's actor; false if the stage has no such script.
  private static boolean startScript(int id)
  {
    int index = GameScreen.findAnimationIndex(id);
    if (index < 0) {
      return false;
    }
    GameScreen.activeEntity = GameScreen.hero;
    GameScreen.playAnimation(index);
    return true;
  }

  private void updateHero()
  {
    // the stage-start checkpoint, which a retry (reloadStage) and Continue restore
    if (!saved) {
      saved = true;
      resetSprites();
      GameScreen.syncRecordStore(true);
    }
    if (invulnerable > 0) {
      invulnerable--;
    }
    if (GameScreen.heroEnergy < GameScreen.maxEnergy && GameScreen.frameCount % 8 == 0) {
      GameScreen.heroEnergy++;
    }
    if (mode == 2) {
      velX = 0;
      move();
      if (timer == 25) {
        GameScreen.setScreen(12);
      }
      return;
    }
    if (GameScreen.heroHealth <= 0) {
      GameScreen.heroHealth = 0;
      changeState(2);
      return;
    }
    if (exiting || GameScreen.message != null) {
      velX = 0;
      if (onGround) {
        setAction(0);
      }
    } else if (mode == 1) {
      if (timer >= 10 && onGround) {
        changeState(0);
      }
    } else if (!cannotAct) {
      control();
    }
    move();
    // below the map on stages that have no floor there
    if (posY > GameScreen.mapHeight2 + 40) {
      GameScreen.heroHealth = 0;
    }
    if (activeActor != null && activeActor.distance > 2) {
      activeActor = null;
    }
    if (!exiting && GameScreen.exitActor != null && intersectsBox(bounds, GameScreen.exitActor.bounds)) {
      exiting = true;
      velX = 0;
      setAction(0);
      if (!startScript(END_SCRIPT)) {
        GameScreen.setScreen(15);
      }
    }
    GameScreen.updatePartyMembers();
  }

  private void control()
  {
    if (currentAction == 25 || currentAction == 33) {
      castTimer++;
      velX = 0;
      // GameScreen's ring fires the spell (castPhase 2) or ends without energy (frameCount2 -1)
      if (castPhase == 2 ? castTimer > 4 : GameScreen.frameCount2 < 0 || castTimer > 40) {
        castPhase = 0;
        setAction(0);
      }
      return;
    }
    if (currentAction == 5 || currentAction == 6) {
      if (onGround) {
        velX = 0;
      }
      if (GameScreen.isKeyPressed(65568)) {
        comboTimer = 1;
      }
      if (frameIndex == 1 || frameIndex == 2) {
        strike();
      }
      if (looped) {
        if (currentAction == 5 && comboTimer > 0) {
          startAttack(6);
        } else {
          setAction(0);
        }
      }
      return;
    }
    if (GameScreen.isKeyPressed(128) && canBlock) {
      showStanceIcon(currentStance ^ 1);
    }
    if (GameScreen.isKeyPressed(65568)) {
      startAttack(5);
      return;
    }
    if (GameScreen.isKeyPressed(1) && onGround) {
      setAction(currentStance == 1 ? 33 : 25);
      GameScreen.frameCount2 = 0;
      castPhase = 1;
      castTimer = 0;
      velX = 0;
      return;
    }
    boolean left = GameScreen.isHeld(4112);
    boolean right = GameScreen.isHeld(8256);
    if ((onGround || allowAirMoves)
            && (GameScreen.isKeyPressed(16388) || GameScreen.isKeyPressed(2) || GameScreen.isKeyPressed(8))) {
      velY = JUMP;
      onGround = false;
      jumpDir = GameScreen.isKeyPressed(2) ? -1 : GameScreen.isKeyPressed(8) ? 1 : 0;
      if (jumpDir != 0) {
        face(jumpDir < 0);
      }
    }
    if (onGround && GameScreen.isHeld(33024)) {
      velX = 0;
      setAction(4);
      return;
    }
    if (left || right) {
      face(left);
      jumpDir = 0;
      velX = left ? -WALK : WALK;
    } else {
      velX = onGround ? 0 : jumpDir * WALK;
    }
    setAction(onGround ? (velX != 0 ? 1 : 0) : (velY < 0 ? 2 : 3));
  }

  private void startAttack(int action)
  {
    currentAction = action;
    frameIndex = 0;
    looped = false;
    comboTimer = 0;
    attackId = ++attackCount;
  }

  // The hero's blade: a box in front of it; damage grows with the attack level of the stance.
  private void strike()
  {
    int[] blade = {facingLeft ? posX - 30 : posX, posY - 36, facingLeft ? posX : posX + 30, posY - 8};
    hitEnemies(blade, 2 + 2 * damageIndex[currentStance] + 2 * currentStance);
  }

  // Hurts every live enemy in box once per attack; returns whether one was hit.
  private boolean hitEnemies(int[] box, int damage)
  {
    boolean hit = false;
    for (int i = 0; i < GameScreen.actorCount2; i++) {
      Actor e = GameScreen.enemies[i];
      if (e != null && e.isCollidable() && e.mode != 2 && (e.flags & 0x400) == 0 && e.attackId != attackId
              && intersectsBox(box, e.bounds)) {
        e.attackId = attackId;
        e.hurt(damage, posX);
        hit = true;
      }
    }
    return hit;
  }

  // The hero loses energy bar health; an enemy loses hit points and becomes the one on the bar.
  private void hurt(int damage, int fromX)
  {
    if (type == HERO) {
      if (invulnerable > 0 || mode == 2 || exiting) {
        return;
      }
      GameScreen.heroHealth = Math.max(0, GameScreen.heroHealth - damage);
      invulnerable = 30;
    } else {
      hitPointsLeft = Math.max(0, hitPointsLeft - damage);
      activeActor = this;
      activeMaxHp = maxHp;
      if (hitPointsLeft == 0) {
        changeState(2);
        return;
      }
    }
    changeState(1);
    velX = (fromX > posX ? -1 : 1) * (type == HERO ? 4 : 2);
    velY = -6;
    onGround = false;
  }

  private void updateEnemy()
  {
    Actor hero = GameScreen.hero;
    if (mode == 2) {
      velX = 0;
      move();
      if (timer > 12) {
        GameScreen.removeActor2(this);
      }
      return;
    }
    if (mode == 1) {
      move();
      if (timer >= 8 && onGround) {
        changeState(0);
      }
      return;
    }
    boolean chase = type == BRUTE && hero != null && Math.abs(hero.posX - posX) < 140
            && Math.abs(hero.posY - posY) < 60;
    int dir = chase ? (hero.posX < posX ? -1 : 1) : (facingLeft ? -1 : 1);
    int next = posX + dir * speed;
    if (next < spawnX - range || next > spawnX + range
            || onGround && !solid(next + dir * boxW / 2, posY)) {
      dir = chase ? 0 : -dir;
    }
    if (dir != 0) {
      face(dir < 0);
    }
    velX = dir * speed;
    if (move() && !chase) {
      face(!facingLeft);
    }
    if (chase && activeActor == null) {
      activeActor = this;
      activeMaxHp = maxHp;
    }
    if (touchesHero() && hero.mode != 2) {
      activeActor = this;
      activeMaxHp = maxHp;
      hero.hurt(power, posX);
    }
  }

  // Magic shots (action 9) fly and stop at walls and enemies; other effects stay for one loop.
  private void updateShot()
  {
    if (currentAction == 9) {
      posX += facingLeft ? -8 : 8;
      computeBounds();
      if (solid(posX, posY) || hitEnemies(bounds, 4 + 2 * manaCur[0])) {
        GameScreen.removeActor2(this);
        return;
      }
    } else {
      computeBounds();
      hitEnemies(bounds, 2 + 2 * damageIndex[currentStance]);
    }
    if (timer > 30 || distance > 3 || (currentAction != 9 && looped)) {
      GameScreen.removeActor2(this);
    }
  }

  // Gravity and 20-px tile collision for the box; returns whether a wall stopped it.
  private boolean move()
  {
    velY = Math.min(velY + GRAVITY, MAX_FALL);
    boolean wall = moveX(velX);
    moveY(velY);
    computeBounds();
    return wall;
  }

  private boolean moveX(int dx)
  {
    if (dx == 0) {
      return false;
    }
    int half = boxW / 2;
    int col = tile(dx > 0 ? posX + half - 1 + dx : posX - half + dx);
    int h = type == HERO && currentAction == 4 ? 24 : boxH;
    for (int row = tile(posY - h); row <= tile(posY - 1); row++) {
      if (GameScreen.getTile(col, row) != 0) {
        posX = dx > 0 ? col * 20 - half : col * 20 + 20 + half;
        return true;
      }
    }
    posX += dx;
    return false;
  }

  private void moveY(int dy)
  {
    onGround = false;
    if (dy == 0) {
      return;
    }
    int half = boxW / 2;
    int row = tile(dy > 0 ? posY - 1 + dy : posY - boxH + dy);
    for (int col = tile(posX - half); col <= tile(posX + half - 1); col++) {
      if (GameScreen.getTile(col, row) != 0) {
        posY = dy > 0 ? row * 20 : row * 20 + 20 + boxH;
        onGround = dy > 0;
        velY = 0;
        return;
      }
    }
    posY += dy;
  }

  private static boolean solid(int x, int y)
  {
    return GameScreen.getTile(tile(x), tile(y)) != 0;
  }

  // Floor division by the tile size, also for negative coordinates.
  private static int tile(int v)
  {
    return v >= 0 ? v / 20 : (v - 19) / 20;
  }
}
