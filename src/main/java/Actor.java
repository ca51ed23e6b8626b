import javax.microedition.lcdui.Graphics;
public class Actor {
  public static Graphics graphics; public static Actor activeActor, carrier, focusActor, spawnedActor;
  public static Actor[] activeFighters, allActors, spritePool, recentActors = new Actor[3];
  public static boolean allowAirMoves, canAct, canBlock, canCollide, canSpecial, cannotAct, dirty, done, exiting, finished, gemFlag, isFullscreen, isHardMode, isNightMode, resumeFlag, showHints, starFlag;
  public static short[] animationIds = new short[100]; public static int apCount, bonusTicks, castPhase, castTimer, comboTimer, tickCount, turnTimer;
  public static int[] costTable = new int[2], damageIndex = new int[2], damageTable = {1,0}, manaCur = new int[2], staminaCost = {10,20,30}, particleX = new int[10], particleY = new int[10];
  public static byte[] frameData = new byte[54]; public static short[] shortTable = {-1,-1,-1};
  public Actor aboveActor, anchor, attachedTo, attackerFighter, belowActor, chasing, followUp, linkB, partner, target;
  public int anchorX, animState, animState2, counter, cellIndex, distance, distanceTraveled, extra, flags, frameIndex, health, mode, offsetY, posX, posY, spawnId, type, velY, hitStreak, animFrame;
  public byte[] cellFlags; public boolean blocking, facingLeft, fallen, hasBounced; public Animation animation; public int[] bounds = new int[4];
  public Actor(short[] d, int s, int c) { posX=d[0]; posY=d[1]; type=d[2]; health=d[3]; }
  public void advanceFrame(int n) {} public void applyModifier(int x, int y) {posX=x;posY=y;} public void attachTo(Actor a) {} public void changeState(int s) {mode=s;}
  public static void clearAll() {} public void computeBounds() {} public void drawExplosion() {} public int getCategory() {return 0;}
  public boolean isCollidable() {return false;} public void isMoving() {} public boolean isNearView() {return false;} public boolean isSolidType() {return false;}
  public static void markDirty(Actor a) {} public static void resetSprites() {} public static void resetTable() {} public void setFacing(boolean b) {} public void setMode(int m) {}
  public void setSpeed(int v) {} public static void showMessage(int g, int i, boolean b) {} public static void showStanceIcon(int s) {apCount=s;}
  public void spawnActor(int a,int b,int c,int d,int e,int f,boolean g) {} public static void syncPosition(Actor a) {} public void tick() {} public void update() {blocking=true;}
  public static boolean intersectsBox(int[] a, int[] b) {return false;} public static boolean contains(int[] a, int[] b) {return false;} public static boolean trySpend(int c) {return false;}
}
