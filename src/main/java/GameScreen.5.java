import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    public static Animation gameData;
    public static Animation[] sprites;
    private static Image titleImage;
    private static Image[] copyrightImages;
    public static Random random;
    public static Graphics graphics;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int focusIndex;
    public static int cameraY3;
    public static int ammoBar;
    public static int lineHeight2;
    public static int score;
    public static int healthBar;
    public static int energy2;
    public static int energyMax;
    public static int bonus;
    public static int gameState;
    public static int keyCount;
    public static int frameCount;
    public static long frameTime;
    public static long lastFrameTime;
    public static long frameMillis;
    public static int elapsedMillis;
    public static boolean stackVisible;
    public static boolean gameOver;
    public static int fadeStep2;
    public static int fadeCounter;
    public static int cameraY4;
    public static int menuDepth;
    public static int entityKey;
    public static boolean demoMode;
    public static int[] scrollBounds;
    public static boolean bossActive;
    public static int actorSortKey;
    public static int cameraY;
    public static int cameraCenterY;
    public static int mapHeight;
    public static int receiveStep;
    public static int fusionIndex;
    public static Actor player;
    public static Actor targetActor;
    public static int hoverSlot;
    public static int cameraReset;
    public static int flashTimer;
    public static int flashLevel;
    public static int burstCount;
    private static Image overlayImage;
    public static int retries;
    public static int actionCounter;
    public static int levelIndex;
    public static int cursor;
    public static int[] keyStates;
    public static int animTick;
    public static final int[][] labelIcons;
    public static int stageIndex;
    public static int animCounter;
    public static boolean facingLeft2;
    public static int focusOffset;
    public static int listCenterY;
    public static int cameraX;
    public static int focusExtra;
    public static int focusOffsetY;
    public static int delta;
    private static Image panelImage;
    private static Image backBufferImage;
    private static int[] gemSlots;
    private static int[] gemSprites;
    private static int[] slotValues;
    private static int[] slotTimers;
    public static Actor hero;
    public static Actor activeEntity;
    public static Actor exitActor;
    public static int maxActors;
    public static int cursorX;
    public static int cursorY;
    public static Actor[] enemies;
    public static int actorCount2;
    public static Actor[] decorations;
    public static int paintCount;
    public static Actor[] effects;
    public static int effectIndex;
    public static int[] bulletTimers;
    public static int actionCount;
    public static int maxCineActors;
    public static Actor[] cineActors;
    public static int cineActorCount;
    public static byte[] saveData;
    public static short[] pixelData;
    public static byte[] mapData;
    private static int[] stageLoadFlags;
    public static short[][] animFrames;
    public static short[] animDelays;
    public static int animIndex;
    public static short[] animCounters;
    private static boolean debugMode;
    public static boolean bossDefeated;
    public static boolean flashWhite;
    public static boolean flashRed;
    public static boolean downHeld;
    public static boolean inputLocked;
    public static boolean debugFlag;
    public static byte[] saveData2;
    public static boolean bufferDirty;
    public static boolean canSpawn;
    public static boolean initialized;
    public static boolean bubbleRising;
    public static String resourcePath;

    // Draws the back buffer, which wraps around, as up to four pieces.
    private static void drawWrapped(int x, int y, int extra) {
        // The buffer is (screenWidth + 20) by (screenHeight + 20) and wraps. A negative y is moved
        // into range here, because Java's % keeps the sign. For example, with a height of 320, y =
        // -30 gives -30 % 340 + 340 = 310. Only y is handled this way; x is used as given.
        if (y < 0) {
            y = y % (screenHeight + 20)
                    + (screenHeight + 20);
        }
        int startX = x % (screenWidth + 20);
        int startY = y % (screenHeight + 20);
        int endX = (x + screenWidth) % (screenWidth + 20);
        int endY = (y + screenHeight) % (screenHeight + 20);
        // The buffer is 20 wider than the screen, so endX never equals startX. endX > startX means
        // the visible strip does not cross the right edge. For example, with a width of 240, x =
        // 100 gives startX 100 and endX 340 % 260 = 80. That crosses the edge, so a 160-wide piece
        // from 100 goes to 0 and an 80-wide piece from 0 goes to 160.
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
     * Clips to the destination rectangle, then draws the whole buffer shifted so that source
     * (srcX, srcY) lands on (dstX, dstY). Only that piece shows.
     */
    private static void drawWrappedPart(int srcX, int srcY, int w, int h,
            int dstX, int dstY) {
        setClipRect(dstX, dstY, w, h);
        drawSprite(backBufferImage, dstX - srcX, dstY - srcY, 0);
    }

    // Each map entry is two bytes: tile number in the upper bits, transform in the lowest two; 0xffff is empty.
    private static void drawMapPiece(Graphics graphics, Image image, byte[] bytes,
            int dstX, int dstY, int index) {
        // An index past the end of the table is logged and ignored.
        if (index * 2 >= bytes.length) {
            System.out.println(new StringBuffer("idxs_mapPieceImage= ").append(index).toString());
            return;
        }
        int value;
        if (((value = ((bytes[index << 1] & 0xff) << 8)
                | (bytes[(index << 1) + 1] & 0xff))
                & 0xffff) == 0xffff) {
            return;
        }
        int cell;
        // Tiles are 20 by 20 and laid out row by row across the image. For example, an image 200
        // wide holds 10 tiles per row, so cell 13 gives srcX 260 % 200 = 60 and srcY 260 / 200 *
        // 20 = 20.
        int srcX = (cell = value >> 2) * 20 % image.getWidth();
        int srcY = cell * 20 / image.getWidth() * 20;
        // These are the same two bits as value & 3. They are passed straight on as the drawRegion
        // transform code, so only codes 0 to 3 occur.
        int transform = bytes[(index << 1) + 1] & 3;
        // Anchor 20 is TOP | LEFT. This settings bit sends drawing through RegionRenderer instead
        // of Graphics.drawRegion.
        if ((Config.settings & 0x1000000) != 0) {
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
        // -98 marks an actor that has no stage-entry slot. removeActor2 then leaves saveData
        // alone. Callers that load from a stage entry set anchorX again after this call.
        actor.anchorX = -98;
        // Indexes freed by removeActor2 are kept as a stack in bulletTimers[0..actionCount). They
        // are reused before the list grows.
        if (actionCount > 0) {
            enemies[bulletTimers[--actionCount]] = actor;
            return;
        }
        // When the list is full, the actor is logged and dropped, not stored.
        if (actorCount2 >= maxActors) {
            System.out.println(new StringBuffer("s_actors_num exceed maxnum").append(maxActors).toString());
            for (int index = 0; index < actorCount2; index++) {
                System.out.println(new StringBuffer(String.valueOf(index)).append(" actor == ").append(enemies[index].type).append("   anim: ").append(enemies[index].animState2).toString());
            }
            return;
        }

        enemies[actorCount2++] = actor;
    }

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
        // Actors with flag 0x2000 are not removed now. They get flag 0x400 and stay in every list,
        // and only their links above are cleared.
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
            // Marks the stage entry as removed. When loadStageEntries runs with keepState, it does
            // not rebuild special types marked -99.
            if (actor.anchorX != -98) {
                saveData[actor.anchorX] = -99;
            }
            // Adds this actor's id (its health field) to the current stage's list in animDelays.
            // loadStageEntries skips entries whose id is in that list.
            if ((enemies[index].flags & 0x200) != 0) {
                animDelays[animIndex++] = (short) enemies[index].health;
            }
            // tick() runs while the actor is still in its slot. The slot is then freed, but
            // actorCount2 is not lowered, so loops over enemies must allow nulls.
            enemies[index].tick();
            enemies[index] = null;
            bulletTimers[actionCount++] = index;
        }
        index = 0;
        while (index < effectIndex && effects[index] != actor) {
            index++;
        }

        // The effect slot is only nulled; effectIndex is unchanged.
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
     * Returns the first listed actor whose partner is the given actor, or null.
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
     * Ids are kept in the health field. The hero is checked before the actor list.
     */
    public static final Actor findActorById(int actorId) {
        if (hero != null && hero.health == actorId) {
            return hero;
        }
        for (int index = 0; index < actorCount2; index++) {
            if (enemies[index] != null && enemies[index].health == actorId) {
                return enemies[index];
            }
        }

        return null;
    }

    private static void addCineActor(Actor actor) {
        if (cineActorCount >= maxCineActors) {
            System.out.print(new StringBuffer("s_cine_actors_num exceed maxnum").append(maxCineActors).toString());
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
            if (cineActors[index] != null && cineActors[index].health == actorId) {
                return cineActors[index];
            }
        }

        return null;
    }

    // Each spec in the frame data takes 18 bytes.
    private static void applyActorSpec(Actor actor, int index) {
        // Layout of each 18-byte spec: a byte at 0 and 1, shorts at 2 and 4, ints at 6, 10 and 14.
        // frameData is filled with 54 bytes, so index is 0 to 2.
        actor.animState2 = Actor.frameData[index * 18];
        actor.frameIndex = Actor.frameData[index * 18 + 1];
        actor.posX = readShort(Actor.frameData, index * 18 + 2);
        actor.posY = readShort(Actor.frameData, index * 18 + 4);
        actor.mode = readInt(Actor.frameData, index * 18 + 6);
        actor.flags = readInt(Actor.frameData, index * 18 + 10);
        actor.cellIndex = readInt(Actor.frameData, index * 18 + 14);
    }

    private static boolean isSpecialType(int type) {
        return (type == 0x23) || (type == 0x17) || (type == 0x30) || (type == 0x52);
    }

    private static void loadStageEntries(boolean keepState) {
        if (!keepState) {
            // Without keepState, every removal mark in saveData is cleared first.
            for (int i = 0; i < maxActors; i++) {
                saveData[i] = 0;
            }
        }

        int offset = 0;
        int entryIndex = 0;
        // Each record in mapData is a big-endian short count followed by that many shorts. This
        // buffer holds 20, so a count above 20 throws. Word 2 is the entry kind and word 3 is its
        // id.
        pixelData = new short[20];

        try {
            while (offset < mapData.length) {
                int count = ((mapData[offset++] & 0xff) << 8) | (mapData[offset++] & 0xff);
                int dataStart = offset;
                for (int j = 0; j < count; j++) {
                    pixelData[j] = (short) (((mapData[offset++] & 0xff) << 8)
                            | (mapData[offset++] & 0xff));
                }

                // With settings bit 8 set, only kinds 0, 1, 0x32 and 0x23 are loaded. Filtered
                // entries do not advance entryIndex.
                if (((Config.settings & 0x8) == 0) || (pixelData[2] == 0) || (pixelData[2] == 1)
                        || (pixelData[2] == 0x32) || (pixelData[2] == 0x23)) {
                    int skip = 0;
                    // Stage 0x10 never skips entries. The check runs through animDelays[animIndex]
                    // inclusive.
                    if (stageIndex != 0x10) {
                        for (int idx = 0; idx <= animIndex; idx++) {
                            if (animDelays[idx] == pixelData[3]) {
                                skip = 1;
                                break;
                            }
                        }
                    }

                    // Skipped entries still use up an index, so entryIndex stays in step with
                    // saveData.
                    if (skip != 0) {
                        entryIndex++;
                        continue;
                    }

                    Actor actor = null;
                    short kind;
                    // Kind 0x30 is dropped without using an index.
                    if ((kind = pixelData[2]) == 0x30) {
                        continue;
                    } else if (kind != 0) {
                        int slot = entryIndex++;
                        if (!keepState) {
                            actor = new Actor(pixelData, dataStart, count);
                            actor.anchorX = slot;
                        } else {
                            // An entry marked -99 is rebuilt unless it is a special type. Any
                            // other mark is reset to 0.
                            if (saveData[entryIndex - 1] == -99 && isSpecialType(kind)) {
                                continue;
                            }
                            saveData[entryIndex - 1] = 0;
                            actor = new Actor(pixelData, dataStart, count);
                            actor.anchorX = slot;
                        }
                    }
                    // Kind 0 is the hero. A hero that already exists is kept, not replaced.
                    if (kind == 0) {
                        if (hero == null) {
                            hero = new Actor(pixelData, dataStart, count);
                        }
                    } else {
                        addActor2(actor);
                        // The first actor of type 28 becomes exitActor.
                        if ((actor.type == 28) && (exitActor == null)) {
                            exitActor = actor;
                        }
                        // addActor2 set anchorX to -98, so the entry index is written again here.
                        enemies[actorCount2 - 1].anchorX = entryIndex - 1;
                    }
                }
            }
        } catch (OutOfMemoryError ex) {
            String errorMsg = new StringBuffer(String.valueOf(offset)).append("=").append(ex.toString()).toString();
        }
    }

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
        // -1 means no saved camera actor. loadStageActors tests for it.
        cameraY = -1;
        bossActive = false;
    }

    private static void initDataHolder() throws Exception {
        gameData = new Animation();
    }

    private static void loadCoreSprites() throws Exception {

        sprites[33] = loadSprite(33);
        sprites[52] = loadSprite(52);
        sprites[9] = loadSprite(9);
        sprites[16] = loadSprite(16);
    }

    private static void loadStageData() throws Exception {
        if (stageIndex != 4) {
            // Stage 4 passes 5 to readResource instead of 4.
            mapData = readResource(new StringBuffer(String.valueOf(resourcePath)).append("/").append(stageIndex).append(".stage").toString(), 4);
        } else {
            mapData = readResource(new StringBuffer(String.valueOf(resourcePath)).append("/").append(stageIndex).append(".stage").toString(), 5);
        }
        loadAnimations();
    }

    private static void buildLoadFlags() {
        // One flag per sprite slot, 0 to 61. A slot is loaded in load steps 18 to 79 only if its
        // flag is 1.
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

            // An entry's kind picks its sprite through Actor.animationIds. markLoad ignores
            // negative ids, and kinds past the table mark nothing.
            if (entry[2] < Actor.animationIds.length) {
                markLoad(Actor.animationIds[entry[2]]);
            }
            // Kinds 32 and 78 also need sprite 18.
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

    private static void markLoad(int index) {
        if (index >= 0) {
            stageLoadFlags[index] = 1;
        }
    }

    // Runs one step of stage loading; returns true once loading is done.
    private static boolean handleLoadStep(int step) {
        // Steps run in order. Step 15 reads mapData, step 17 builds flags from it, and steps 18 to
        // 79 load only the flagged sprites. Moving a step earlier breaks the ones after it.
        if (step == 1) {
            facingLeft2 = false;

            try {
                // Stage 16 uses string set 12, the same as stage 11.
                loadStrings(1 + (stageIndex != 16 ? stageIndex : 11));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if ((stageIndex == 8) || (stageIndex == 9)) {
                focusOffset = -1;
            }
            return false;
        }
        if (step == 3) {
            if ((Config.settings & 8) == 0) {
                createBackBuffer();
            }
            return false;
        }
        // Steps 4 to 13 load image groups 0 to 9. Steps 0 and 2 also reach this branch.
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
        // Needs mapData from step 15.
        if (step == 17) {
            buildLoadFlags();
            return false;
        }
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
            // Tables come first because loadStageEntries skips entries by the animDelays they
            // load.
            loadStageTables();
            // In debug mode, the saved state is restored here instead of a fresh stage. The flag
            // is then cleared, so this happens once.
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
        // Loading is done for any step above 80.
        if (step > 80) {
            Actor.showStanceIcon(Actor.apCount);
            return true;
        }
        return false;
    }

    private static void unloadAll() {

        titleImage = null;
        copyrightImages = null;
        resetLevel();
        mapData = null;
        initialized = false;
        Actor.clearAll();
        clearActors();
        releaseAnimations();
        releaseImages();
        unloadStage();
        for (int index = 0; index < 62; index++) {
            // Sprites 33 and 9 are kept across unloads. The other slots are cleared, including 52
            // and 16 from loadCoreSprites.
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
        // Releases string sets 1 to 12, which covers every set loadStrings is asked for.
        for (int index = 1; index < 13; index++) {
            unloadStrings(index);
        }

    }

    private static void clearPools() {
        int index;

        // Decorations are cleared up to cursorX and effects up to cursorY, not up to their
        // counters.
        for (index = 0; index < cursorX; index++) {
            if (decorations[index] != null) {
                decorations[index].animation = null;
                decorations[index] = null;
            }
        }
        paintCount = 0;
        effectIndex = 0;
        for (index = 0; index < cursorY; index++) {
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

    private static void loadStageTables() {
        // Stage 16 has no row in these tables. Only stages 0 to 10 are stored.
        if (stageIndex == 16) {
            return;
        }
        int i;
        // Save layout: 11 shorts at 90 hold each stage's list count. An 11 by 30 short table runs
        // from 112 to 771, and maxActors bytes start at 1127.
        for (i = 0; i < 11; i++) {
            animCounters[i] = readShort(saveData2, 90 + 2 * i);
        }
        animIndex = animCounters[stageIndex];
        for (i = 0; i < 11; i++) {
            for (int j = 0; j < 30; j++) {
                animFrames[i][j] = readShort(saveData2, 112 + i * 30 * 2 + j * 2);
            }
        }
        // animDelays is that row itself, not a copy, so ids added by removeActor2 go into the
        // table.
        animDelays = animFrames[stageIndex];
        for (i = 0; i < maxActors; i++) {
            saveData[i] = readByte(saveData2, 1127 + i);
        }
    }

    private static void resetCounters() {
        ammoBar = 60;
        lineHeight2 = 60;
        healthBar = 60;
        energy2 = 60;
        score = 0;
        energyMax = 0;
        bonus = 0;
    }

    private static void loadPlayerState() {
        if (hero != null && !bossDefeated) {
            // Save offsets 18 to 25 hold the hero's position and facing. Offset 26 holds the mode
            // and 28 the bonus ticks.
            hero.posX = readShort(saveData2, 18);
            hero.posY = readShort(saveData2, 20);
            hero.facingLeft = readShort(saveData2, 22) == 1;
            facingLeft2 = readShort(saveData2, 24) == 1;

            // In stages 6 and 9 the hero is put back 20 pixels higher than saved.
            if (stageIndex == 6) {
                hero.posY -= 20;
            }
            if (stageIndex == 9) {
                hero.posY -= 20;
            }
        }
        loadGameParams();
        Actor.bonusTicks = readShort(saveData2, 28);
        // The mode is set after loadGameParams has restored the tables.
        if (hero != null && !bossDefeated) {
            short mode = readShort(saveData2, 26);
            hero.setMode(mode);
        }
    }

    private static void loadGameParams() {
        // Save offsets: 30 holds apCount, 32 to 47 hold four tables of 2 shorts each, 48 to 63
        // hold keyStates, and 64 to 75 hold counters. 76 to 79 hold an int, and 781 to 790 hold
        // one flag byte each.
        Actor.apCount = readShort(saveData2, 30);
        int i;
        for (i = 0; i < 2; i++) {
            Actor.damageIndex[i] = readShort(saveData2, 32 + 2 * i);
            Actor.damageTable[i] = readShort(saveData2, 36 + 2 * i);
            Actor.costTable[i] = readShort(saveData2, 40 + 2 * i);
            Actor.manaCur[i] = readShort(saveData2, 44 + 2 * i);
        }
        lineHeight2 = readShort(saveData2, 64);
        ammoBar = readShort(saveData2, 66);
        score = readShort(saveData2, 68);
        energy2 = readShort(saveData2, 70);
        healthBar = readShort(saveData2, 72);
        energyMax = readShort(saveData2, 74);
        bonus = readInt(saveData2, 76);
        for (i = 0; i < 8; i++) {
            keyStates[i] = readShort(saveData2, 48 + i * 2);
        }
        Actor.canAct = readByte(saveData2, 781) == 1;
        Actor.gemFlag = readByte(saveData2, 782) == 1;
        Actor.starFlag = readByte(saveData2, 783) == 1;
        Actor.showHints = readByte(saveData2, 784) == 1;
        Actor.isNightMode = readByte(saveData2, 785) == 1;
        Actor.isHardMode = readByte(saveData2, 786) == 1;
        Actor.isFullscreen = readByte(saveData2, 787) == 1;
        Actor.canBlock = readByte(saveData2, 788) == 1;
        Actor.finished = readByte(saveData2, 789) == 1;
        Actor.canSpecial = readByte(saveData2, 790) == 1;
    }

    private static void loadStageActors(boolean keepState) {
        int i;
        int j;
        // Stage 6 also saves three actor ids at 792 and three 18-byte specs at 805. These are read
        // before the entries are built.
        if (stageIndex == 6 && keepState) {
            for (i = 0; i < 3; i++) {
                Actor.shortTable[i] = readShort(saveData2, 792 + i * 2);
            }
            for (i = 0; i < 54; i++) {
                Actor.frameData[i] = readByte(saveData2, 805 + i);
            }
        }
        if (debugMode) {
            loadStageEntries(false);
        } else {
            loadStageEntries(keepState);
        }
        if (stageIndex == 6 && keepState) {
            cameraY = readShort(saveData2, 859);

            for (i = 0; i < actorCount2; i++) {
                Actor actor = enemies[i];
                for (j = 0; j < 3; j++) {
                    // -1 marks an empty slot. A matching actor takes that slot's saved spec.
                    if (Actor.shortTable[j] != -1
                            && Actor.shortTable[j] == actor.health) {

                        Actor.recentActors[j] = actor;
                        applyActorSpec(Actor.recentActors[j], j);
                    }
                }
                if (cameraY != -1) {
                    if (cameraY == actor.health) {
                        // -33 clears flag 0x20.
                        actor.flags |= 0x10;
                        actor.flags &= -33;
                    }
                    // The actor whose spawnId matches is placed at the saved top plus the saved
                    // offset. The scroll range starts 2 above that top and spans one screen. For
                    // example, with a top of 400 and a height of 320, the bounds run from 398 to
                    // 718.
                    if (actor.spawnId == cameraY) {
                        short rangeTop = readShort(saveData2, 861);
                        int newY = rangeTop + readShort(saveData2, 863);

                        int[] bounds = scrollBounds;
                        int edge = rangeTop - 2;
                        cameraY4 = edge;
                        menuDepth = edge;
                        bounds[1] = edge;

                        // offsetY keeps how far the actor was moved.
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

    private static void reloadStage() {
        // Order matters. Tables are loaded before actors because the skip list comes from them.
        // Actors are loaded before player state because the hero must exist to get its saved
        // position.
        resetLevel();
        Actor.clearAll();
        Actor.resetTable();
        resetSlots();
        clearActors();
        loadStageTables();
        loadStageActors(true);
        loadPlayerState();

        Actor.showStanceIcon(Actor.apCount);
        // ammoBar starts equal to lineHeight2 as just loaded.
        ammoBar = lineHeight2;
        buildFrameOffsets();
        resetState();
        cameraX = 0;
        listCenterY = 0;
        setScreen(8);
    }

    private static boolean isLocked() {
        return false;
    }

}
