import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends Canvas implements Runnable {
    public static Animation gameData;
    public static Animation[] sprites;
    private static Image titleImage;
    private static Image backgroundImage;
    private static Image[] backgroundImages;
    public static Random random;
    public static Graphics graphics;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int tickCounter;
    public static int cameraY3;
    public static int score;
    public static int energy2;
    public static int energyMax;
    public static int bonus;
    public static int gameState;
    public static final int[] keyMasks;
    public static int frameCount;
    public static long frameMillis;
    public static int fadeAlpha;
    public static int stepCounter;
    public static int fadeStep2;
    public static int fadeCounter;
    public static int cameraX2;
    public static int cameraY4;
    public static int ammo;
    public static int drawFlags;
    public static int cameraY;
    public static int cursor;
    public static int[] scrollBounds;
    public static boolean focusedActor;
    public static boolean facingLeft;
    public static int hoverSlot;
    public static int barStart;
    public static int frameTick;
    public static int cursorY;
    public static int cursorX;
    public static int bestTime;
    public static final int[] costTable;
    public static Actor player;
    public static int flashTimer;
    public static int flashLevel;
    public static int flashHold;
    private static boolean confirmPending;
    private static Image overlayImage;
    public static int needsReload;
    public static int actionCounter;
    public static final int[] specialLevels;
    public static final int[] colorTable;
    public static int stageIndex;
    public static int brightness;
    public static boolean facingLeft2;
    public static int levelIndex;
    public static final int[] alertPalette;
    private static int lastInputTick;
    public static boolean inMenu2;
    private static boolean mirrorX;
    public static int listCenterY;
    public static int cameraX;
    public static int cameraY2;
    public static boolean hasUpdated;
    public static boolean hasSave;
    public static String message;
    public static int soundTimer;
    public static int coinPhase;
    public static Actor focusedSprite;
    public static int[] particleX2;
    public static int actorCount;
    public static Actor[] actors;
    public static final int[] barTable;
    public static final int[] barTableHigh;
    public static final int[] barTableMid;
    public static final int[] barTableLow;
    private static Image iconImage1;
    private static Image auxImageA;
    private static Image auxImageB;
    private static Image iconImage4;
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    private static boolean offscreenReady;
    private static int[] cacheStartX;
    private static int[] cacheStartY;
    private static int[] cacheEndX;
    private static int[] cacheEndY;
    public static Actor hero;
    public static Actor activeEntity;
    public static Actor exitActor;
    public static int facingDir;
    public static int animateFlags;
    public static Actor[] enemies;
    public static Actor[] decorations;
    public static int paintCount;
    private static boolean debugMode;
    public static boolean bossDefeated;
    private static boolean introDone;
    public static int levelScore;
    public static int levelTime;
    private static byte[] dataA;
    private static byte[] backgroundData;
    private static byte[] dataD;
    private static byte[] dataE;
    public static int blockWidth;
    public static int levelRows;
    public static int levelHeightTiles;
    public static int cycleIndex;
    private static byte[][] actionTable;
    public static boolean animationsDirty;
    public static boolean sceneActive;
    public static boolean downHeld;
    public static boolean inputLocked;
    public static byte[] saveData2;
    public static boolean initialized;
    public static boolean altIcon;
    private static int bonusTimer;
    public static String resourcePath;

    /**
     * Draw order gives the layering: background, actors, particles and coins, foreground tiles,
     * then sprites, transitions and overlays.
     */
    private static void paintGame() {
        setDrawColor(0);
        fillRectWithAlpha(0, 0, screenWidth, screenHeight);
        int offsetY = 0;
        // Devices with flag 0x40 draw one static image in place of the scrolling tile cache, and
        // no back buffer is created for them.
        if ((Config.deviceFlags & 0x40) != 0) {
            graphics.drawImage(iconImage1, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Parallax: the background scrolls at the ratio of its own width to the level width,
            // each less the 13 visible columns. For example, blockWidth 30, levelScore 60 and
            // cameraX2 470 give 470*17/47 = 170. levelScore must not equal the visible column
            // count.
            int bgScrollX = cameraX2 * (blockWidth - ((screenWidth - 1) / 20
                    + 2)) / (levelScore - ((screenWidth - 1) / 20 + 2));
            updateTileCache(bgScrollX, offsetY, true, 0);
        }
        updateActors();
        if ((stageIndex == 0 || stageIndex == 1)
                && (Config.deviceFlags & 0x40) == 0) {
            updateParticles();
            drawCoins();
        }
        drawAnimatedTiles(cameraX2, cameraY4 >= 0 ? cameraY4 : 0, 1);
        renderSprites();

        setClipRect(0, 0, screenWidth, screenHeight);
        if (!hasPendingAnimations() && !Actor.canCollide && !Actor.exiting) {
            if (Actor.activeActor == null || Actor.activeActor.mode != 3) {
                if (hero.animState2 == 25) {
                    updateTransition(5, hero.posX - cameraX2, hero.posY
                            - cameraY4 - 30, 80);
                } else if (hero.animState2 == 33) {
                    updateTransition(5, hero.posX
                            - cameraX2
                            + (hero.facingLeft ? -40 : 40), hero.posY
                            - cameraY4 - 50, 80);
                }
            }
        }
        if (hero.animState2 == 20) {
            updateTransition(5, hero.posX - cameraX2
                    + (hero.facingLeft ? -40 : 40), hero.posY - cameraY4 - 50,
                    80);
        }
        if (hasSave) {
            if ((coinPhase < 6) || (coinPhase > 8)) {
                if (coinPhase == 13) {
                    hero.drawExplosion();
                }
            } else {
                // coinPhase 6 to 8 selects transition frames 0 to 2.
                updateTransition(coinPhase - 6, hero.posX
                        - cameraX2
                        + (hero.facingLeft ? -20 : 20), hero.posY - cameraY4
                        - 55, 40);
            }

        }
        for (int wk = 0; wk < paintCount; wk++) {
            Actor cActor = decorations[wk];
            if (cActor == null) {
                System.out.println("null actor in s_paintActors");
            }
            if ((cActor.flags & 4096) != 0 && cActor.type != 41) {
                cActor.isMoving();
            }
            if (cActor.target != null) {
                cActor.target.isNearView();
            }
        }
        if ((stageIndex == 2 || stageIndex == 3)
                && (Config.deviceFlags & 0x40) == 0) {
            updateBubbles();
        }
        if ((hasSave) && (coinPhase == 14)) {
            setClipRect(0, 0, screenWidth, screenHeight);
            updateMessage();
        }
        animateCurtain();
        if ((coinPhase == 5) && (hasSave)) {
            drawMessageSlide();
        }
        if ((hasSave) && (coinPhase == 17)) {
            drawFadeOut();
        }
        if (hasPendingAnimations()) {
            drawSoftKeysBar(
                    (coinPhase != 17) && sceneActive ? getString(0,
                            20) : "", coinPhase != 5 ? "" : getString(0,
                            17), true);
        }
        if (flashTimer > 0) {
            if (flashHold != 0) {
                flashHold--;
            }
            // Multiplication binds tighter than the shift, so the product lands in the alpha byte.
            // For example, flashTimer 4 and flashLevel 32 give 128, which is 0x80000000. The
            // product must stay below 256, or its high bits are shifted out.
            fadeAlpha = flashTimer * flashLevel << 24;
            fillRectWithAlpha(0, 0, screenWidth, screenHeight);
            flashTimer--;
        }
        // && binds tighter than ||, so Actor.frameTick == 2 alone is enough to enter this block.
        if (!hasPendingAnimations() && message == null && cameraX <= 0
                && !hasSave && gameState == 8 || Actor.frameTick == 2) {
            if (Actor.frameTick != 2 && inputLocked) {
                cameraY3 = 0;
                drawHUD();
            }
            drawWarning();
        }
        if ((Actor.activeActor != null)
                && ((Actor.activeActor.flags & 128) == 0)
                && ((Actor.activeActor.flags & 32) == 0)) {
            setClipRect(0, 0, screenWidth, screenHeight);
            // The health bar shows only for an active actor without flags 128 and 32.
            drawHealthBar(Actor.activeActor.distanceTraveled,
                    Actor.tickCount);
            // The immunity notice stays on screen for bonusTimer painted frames.
            if (bonusTimer > 0) {
                bonusTimer--;
                drawDialogBox(15, (screenHeight >> 1) - 50, screenWidth - 30,
                        30);
                gameData.drawText(
                        graphics,
                        "当前敌人对魔法攻击免疫",
                        screenWidth >> 1, (screenHeight >> 1) - 35,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    private static void drawLogo(int headX, int headY, int tailX, int tailY) {
        drawDialogBox(headX, headY, tailX, tailY);
        if ((Config.deviceFlags & 1) != 0) {
            return;
        }

        // Loaded once and kept, and device flag 1 skips it entirely.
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
     * total must be nonzero. For example, current 40 of 81 gives a 59 px fill and 49%.
     */
    private static void drawLoadingBar(int current, int total) {
        drawCard((screenWidth - 120) >> 1, (screenHeight - 45),
                120, current * 120 / total, barTable, alertPalette);
        // Device flags 1 or 8 skip the end-cap sprites, and the right cap is mirrored.
        if ((Config.deviceFlags & 9) == 0) {
            sprites[33].drawFrame(graphics, 25, ((screenWidth - 120) >> 1) - 5,
                    screenHeight - 30, Sprite.TRANS_NONE);
            sprites[33].drawFrame(graphics, 25, ((screenWidth - 120) >> 1) + 120
                            + 5, screenHeight - 30, Sprite.TRANS_MIRROR);
        }
        if (gameData != null) {
            gameData.drawText(graphics, "加载中..." + (current * 100 / total) + "%",
                    screenWidth >> 1, screenHeight - 25,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawTipDialog(boolean notify, int showTime) {
        setClipRect(0, 0, screenWidth, screenHeight);
        fadeAlpha = 0;
        fillRectWithAlpha(0, 0, screenWidth, screenHeight);
        updateParticles();
        gameData.drawWrappedText(graphics, "小提示：" + getString(0,
                        (frameCount <= showTime / 2 ? 50 + lastInputTick : 50 + ((lastInputTick + 1) % 6))),
                        16052487, screenWidth >> 1, screenHeight >> 1,
                3, screenWidth / 3 * 2, 0, 0xFFFFFFFF);

        if (frameCount <= showTime) {
            drawLoadingBar(frameCount, showTime);
            inMenu2 = false;
        } else if (((frameCount % 10) < 5) && notify) {
            gameData.drawText(graphics, getString(0, 10), screenWidth >> 1,
                    screenHeight - 55, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * drawTipDialog resets inMenu2 on every frame while the loading bar shows, so handleLoadStep
     * keeps running until frameCount passes 81. Keys are only taken once a load step has reported
     * done.
     */
    private static void updateIntro() {
        boolean skipKey = true;
        drawTipDialog(skipKey, 81);
        if (!inMenu2) {
            if (handleLoadStep(frameCount)) {
                inMenu2 = true;
            }
        }

        if (inMenu2) {
            if (hasKeyInput()) {
                resetState();
                // Closes the curtain fully, since 160-pixel bars at top and bottom cover 320.
                // animateCurtain then opens it 15 px a frame toward listCenterY 0.
                cameraX= screenHeight >> 1;
                listCenterY =0;
                initialized = false;
                introDone = true;
                setScreen(8);
            }
        }
    }

    private static void resumeOrStartGame() {
        if (readShort(saveData2, 16) > 0) {
            loadGameParams();
            bossDefeated = true;
        } else {
            resetCounters();
            bossDefeated = true;
        }
        mirrorX = false;
    }

    /**
     * A choice that needs confirming sets confirmPending. The next press of 131072 cancels it, and
     * 262144 carries out actionTable[key][cycleIndex].
     */
    private static void handleKeys(int key) {
        if (confirmPending) {
            if (isKeyPressed(131072)) {
                confirmPending = false;
                frameCount = 0;
                needsReload = 0;
                clearKeys();
            } else if (isKeyPressed(262144)) {
                // Action 13 plays no confirmation sound here.
                if (actionTable[key][cycleIndex] != 13) {
                    playSound(14);
                }
                confirmPending = false;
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
            switch (actionTable[key][cycleIndex]) {
                case 0:
                    confirmPending = true;
                    break;
                case 1:
                    // A stored short above zero at offset 16 of saveData2 marks existing progress,
                    // so starting anew must be confirmed first.
                    if (readShort(saveData2, 16) > 0) {
                        confirmPending = true;
                        needsReload = 7;
                    } else {
                        titleImage = null;
                        backgroundImages = null;
                        setScreen(19);
                    }
                    break;
                case 2:
                    titleImage = null;
                    backgroundImages = null;
                    stageIndex = readByte(saveData2, 14);
                    brightness = readByte(saveData2, 15);
                    facingLeft2 = readShort(saveData2, 24) == 1;
                    debugMode = true;
                    introDone = true;
                    // Advances to the next stage when the flag at offset 24 is set, up to stage
                    // 10.
                    if (facingLeft2 && stageIndex < 10) {
                        stageIndex++;
                        debugMode = false;
                        introDone = false;
                    }
                    if (readShort(saveData2, 16) > 0) {
                        loadGameParams();
                    } else {
                        resetCounters();
                    }
                    setScreen(9);
                    break;
                case 6:
                    // Toggling sound: turning it off stops playback. For key 1 a click is played,
                    // otherwise the music loops.
                    altIcon = !altIcon;
                    frameCount = 0;
                    if (!altIcon) {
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
                    needsReload = 6;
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
            // Actions 12 and 6 handle their own sound or need none.
            if (actionTable[key][cycleIndex] != 12
                    && actionTable[key][cycleIndex] != 6) {
                playSound(14);
            }
            clearKeys();
        }
    }

    private static void drawChannelLogo() throws Exception {
        setClipRect(0, 0, screenWidth, screenHeight);
        setDrawColor(16777215);
        fillRectWithAlpha(0, 0, screenWidth, screenHeight);
        // The image is loaded only on frame 1, so frameCount must be reset before this screen
        // reaches it. The screen moves on after 40 frames.
        if (frameCount == 1) {
            overlayImage = Image.createImage("/channel/zgyd/channellogo1.png");
        }
        drawSprite(overlayImage, screenWidth >> 1, screenHeight >> 1,
                Graphics.VCENTER | Graphics.HCENTER);
        if (frameCount >= 40) {
            setScreen(1);
        }
    }

    private static void animateCurtain() {
        // cameraY2 is a delay in frames before the curtain starts to move.
        if (listCenterY != cameraX) {
            if (cameraY2 >= 0) {
                cameraY2--;
            } else {
                int delta = listCenterY - cameraX;
                // Snapping within one step avoids overshooting the target. For example, from 160
                // the bars go 145, 130 ... 10, then 0.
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
     * Only the first scene starts. Later calls do nothing until leaveScene clears hasSave.
     */
    public static final void setScene(int scene) {
        inputLocked = false;
        if (hasSave) {
            return;
        }
        hasSave =  true;
        coinPhase  = scene;
        if (!downHeld) {
            stepCounter = 0;
        }
        if (focusedSprite != null) {
            focusedSprite.flags |= 4096;
        }
        if ((scene  == 13)
                || (scene  == 16)) {
            // Spreads 10 particles across x 0..342 in 36-pixel bands, with an 18-pixel jitter
            // each.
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

    /**
     * coinPhase is tested here before it is reset to -1.
     */
    public static final void leaveScene() {
        hasSave = false;
        if (coinPhase != 5) {
            inputLocked = true;
        }
        coinPhase  = -1;
        if (focusedSprite != null) {
            removeActor2(focusedSprite);
            focusedSprite = null;
        }
        if (coinPhase != 5) {
            if (hero != null) {
                // -4097 clears bit 4096, which setScene set.
                hero.flags &=  -4097;
            }
            hasUpdated = false;
        }
        message = null;
        animationsDirty = false;
    }

    /**
     * particleX2 holds 80 records of 5 ints, so it needs at least 400 entries. Only field 4 of
     * each record is cleared.
     */
    private static void resetSlots() {
        for (int index = 0; index < 80; index++) {
            particleX2[index * 5 + 4] = 0;
        }
    }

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
     * Insertion sort keeps actors ascending by animState, which is their draw order. A new actor
     * goes before any with an equal animState. The scan stops at the first null slot. actors must
     * have room for actorCount+1 entries.
     */
    public static final void addActor(Actor actor) {
        // Bit 32768 marks an actor as being in the list, and removeActor clears it.
        actor.flags |= 32768;
        int index = 0;
        // find the insertion point that keeps the list ordered by animState
        for (/* empty */; (index < actorCount)
                && (actors[index] != null)
                && (actors[index].animState < actor.animState); index++) {
            // empty body
        }
        for (int pos = actorCount; pos > index; pos--) {
            actors[pos] = actors[pos - 1];
        }
        actors[index] = actor;
        actorCount++;
    }

    /**
     * The slot is nulled rather than compacted, and updateActors skips null slots.
     */
    public static final void removeActor(Actor actor) {
        actor.flags &= -32769;
        for (int index = 0; index < actorCount; index++) {
            if (actors[index] == actor) {
                actors[index] = null;
                actorCount--;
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
            // With selected 3, the first segment at or past flag is skipped once, and nextY is
            // nudged by one.
            if (selected == 3 && y >= flag && !customVisible) {
                cell = 1;
            }
            if (cell != 0) {
                customVisible = true;
                nextY++;
            } else {
                sprites[30].drawActionFrame(graphics,
                        stageIndex <= 1 ? 0 : 1, 0, screenX,
                        screenY, Sprite.TRANS_NONE);
            }
            x = nextX;
        }
    }

    private static void drawHealthBar(int value, int maxValue) {
        if (cameraX > 0) {
            return;
        }
        // The fill width is computed in 16.16 fixed point. For example, a 200 px bar with value 50
        // of 100 gives (200<<16)/100 = 131072, and 50*131072>>16 = 100. maxValue must be nonzero.
        int width = value * ((screenWidth * 5 / 6 << 16) / maxValue) >> 16;
        // Truncation can leave a full bar one pixel short, so full is set exactly.
        if (value == maxValue) {
            width = screenWidth * 5 / 6;
        }
        int[] colors = barTableLow;
        // The colour depends on the fill fraction. At 240 px wide the bar is 200, so it turns high
        // at 133 or more and mid at 66 or more.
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
     * Loading runs in numbered steps across frames. Step 4 requests a full tile redraw, and step 5
     * loads the stage's tile images.
     */
    private static void loadImages(int loadCnt) throws Exception {
        if (loadCnt == 4) {
            offscreenReady = true;
        } else if (loadCnt == 5) {
            // Stages pair up on one image set. For example, stages 4 and 5 both load 2_0.png.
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

    private static void createBackBuffer() {
        if ((Config.deviceFlags & 0x40) != 0) {
            return;
        }
        if (backBufferImage == null) {
            // One spare column lets a horizontally scrolled view span a partial tile at each edge.
            // At 240x320 the buffer is 13*20 = 260 by 16*20 = 320 pixels.
            backBufferImage = Image.createImage(((screenWidth - 1) / 20 + 2)
                    * 20, ((screenHeight - 1) / 20 + 1) * 20);
        }
        if (backBufferGraphics == null) {
            backBufferGraphics = backBufferImage.getGraphics();
        }
        backBufferGraphics.setColor(0);
        backBufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // Marks the buffer as needing a full tile redraw on the next updateTileCache.
        offscreenReady = true;
    }

    private static void updateTileCache(int cameraX, int cameraY, boolean backgroundLayer, int layer) {
        int startX, endX, startY, endY;
        // Java division truncates toward zero, so a negative camera Y is pushed down one tile
        // first to make the division floor instead. For example, -5/20 gives 0, while -25/20 gives
        // -1, which is the row actually at the top. The offset is undone below before drawing.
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

    private static void cacheTiles(int startTileX, int startTileY, int endTileX, int endTileY, int layer) {
        int y2 = 0;
        for (int y = startTileY; y <= endTileY; y++) {
            // The back buffer is a ring of tiles, so world tiles wrap into it by modulo. At
            // 240x320 that is 239/20+2 = 13 columns and 319/20+1 = 16 rows, which must match the
            // size chosen in createBackBuffer.
            y2 = y % ((screenHeight - 1) / 20 + 1);
            int worldY = y;
            for (int x = startTileX; x <= endTileX; x++) {
                int x2 = x % ((screenWidth - 1) / 20 + 2);
                if (layer == 0) {
                    // The map index wraps x by blockWidth and is row-major.
                    drawMapPiece(backBufferGraphics, iconImage1, backgroundData, x2 * 20, y2 * 20, x % blockWidth + worldY * blockWidth);
                }
            }
        }
    }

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
            // Columns past the map width wrap by modulo, so the layer repeats horizontally.
            if (mode == 2 && x >= levelRows) {
                x2 = x % levelRows;
            } else if (mode == 1 && x >= levelScore) {
                x2 = x % levelScore;
            }
            for (int y = startTileY; y <= endTileY; y++) {
                if (mode == 0) {
                } else if (mode == 1) {
                    drawMapPiece(graphics, auxImageA, dataA, cx2, cy2, x2 + y * levelScore);
                    drawMapPiece(graphics, auxImageB, dataD, cx2, cy2, x2 + y * levelScore);
                    if (stageIndex == 4) {
                        drawMapPiece(graphics, iconImage4, dataE, cx2, cy2, x2 + y * levelScore);
                    }
                }
                cy2 += 20;
            }
            cx2 += 20;
        }
    }
}
