import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: upgrade menu, dialogs, sprite rendering and world updates.
 */
public final class GameScreen extends Canvas implements Runnable {

    // ─── Static state ─────────────────────────────────────────────────────
    public static Animation gameData;
    public static Animation[] sprites;
    private static Image titleImage;
    private static Image[] backgroundImages;
    public static Graphics graphics;
    public static int screenWidth       = 240;
    public static int screenHeight      = 320;
    public static int fadeStep;
    public static int tickCounter;
    public static int energy2;
    public static int energyMax;
    public static int bonus;
    public static final int[] palette;
    public static int frameCount;
    public static long lastFrameTime;
    public static boolean autoPlay;
    public static int fadeAlpha;
    public static int stepCounter;
    public static int menuDepth;
    public static int bonusPoints;
    public static int health;
    public static int energy;
    public static int munitions;
    public static int coins;
    public static int bottomLimitUnused;
    public static int drawFlags;
    public static boolean cameraMoved;
    public static boolean bossActive;
    public static int hoverSlot;
    public static Actor player;
    public static Actor boss;
    private static boolean inputLocked2;
    public static int actionCounter;
    public static int levelIndex;
    public static int cursor;
    public static int animTick;
    public static int[] keyStates;
    public static int delta;
    public static final int[] costTable;
    public static boolean audioEnabled;
    public static final int[] keyMasks;
    public static final int[][] labelIcons;
    private static boolean inMenu;
    public static int stageIndex;
    public static int brightness;
    public static boolean facingLeft2;
    public static boolean cheatMode;
    public static boolean hasNewSprite;
    public static boolean hasUpdated;
    public static boolean hasSave;
    public static String message;
    public static int actionSlot;
    public static int lineHeight;
    public static int coinPhase;
    public static Actor[] actors;
    private static boolean offscreenReady;
    public static Actor hero;
    public static Actor activeEntity;
    public static Actor exitActor;
    public static int paintCapacity;
    public static int updateCapacity;
    public static Actor[] enemies;
    public static int actorCount2;
    public static Actor[] decorations;
    public static int paintCount;
    public static Actor[] effects;
    public static int effectIndex;
    public static Actor[] cineActors;
    public static int cineActorCount;
    public static byte[] saveData;
    private static boolean debugMode;
    public static int cycleIndex;
    private static byte[][] actionTable;
    public static boolean animationsDirty;
    public static boolean pendingReset;
    public static int activeCount;
    public static byte[] saveData2;
    public static boolean canSpawn;
    public static boolean bubbleRising;
    public static boolean flashFlag;
    public static int borderSize;

    private static boolean isSlotOpen(int attribute, int slot) {
        // An open category can still be raised: below 3 for categories 0 to 2, below 2 for
        // category 3. Any other category is never open.
        return attribute==0 ? Actor.damageIndex[slot] < 3 :
                attribute==1 ? (slot==0 ? Actor.damageTable[slot] < 3 : Actor.damageTable[slot] < 3) :
                        attribute==2 ? Actor.manaCur[slot] < 3 :
                                attribute==3 ? Actor.costTable[slot] < 2 : false;
    }

    private static int getSlotValue(int category, int slot) {
        int value=0;
        switch (category) {
            case 0: value=Actor.damageIndex[slot]; break;
            case 1:
                if (slot == 0) {
                    // Category 1 in slot 0 reports one less than its stored count.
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
        // This always raises the current levelIndex slot, never a slot chosen elsewhere. An
        // unknown category changes nothing.
        switch (category) {
            case 0: Actor.damageIndex[levelIndex]++; break;
            case 1: Actor.damageTable[levelIndex]++; break;
            case 2: Actor.manaCur[levelIndex]++; break;
            case 3: Actor.costTable[levelIndex]++; break;
        }
    }

    private static void drawFrame() {
        if(!inMenu) paintGame();
        // The inner panel is filled with this fadeAlpha before the border strips, which use 0, so
        // the reset must come after it. At 240x320 with border 20 the panel is 21,21,198x258.
        fadeAlpha=-867689724;
        fillRectWithAlpha(borderSize+1, borderSize+1, screenWidth - (borderSize+1<<1), screenHeight-(borderSize+1<<1) - 20);
        
        fadeAlpha = 0;
        fillRectWithAlpha(0, 0, screenWidth, borderSize); // Top
        fillRectWithAlpha(0, screenHeight-20-borderSize, screenWidth, 20 + borderSize); // Bottom
        fillRectWithAlpha(0, 0, borderSize, screenHeight); // Left
        fillRectWithAlpha(screenWidth-borderSize, 0, borderSize, screenHeight); // Right
        setDrawColor(16768378);
        drawOutline(borderSize, borderSize, screenWidth - borderSize - borderSize, screenHeight - 20 - borderSize - borderSize);
        setDrawColor(8799499);
        drawOutline(borderSize + 1, borderSize + 1, screenWidth - (borderSize + 1) - (borderSize + 1), screenHeight - 20 - (borderSize + 1) - (borderSize + 1));
        
        // Corner sprites are drawn only when bits 0 and 3 (mask 9) of configFlags are both clear.
        if((Config.configFlags&9)==0){
            sprites[33].drawAt(graphics, 27, borderSize - 3, borderSize - 5, 0);
            sprites[33].drawAt(graphics, 27, screenWidth - borderSize + 4, borderSize - 5, 2);
            sprites[33].drawAt(graphics, 27, borderSize - 3, screenHeight - 20 - borderSize + 5, 1);
            sprites[33].drawAt(graphics, 27, screenWidth - borderSize + 4, screenHeight - 20 - borderSize + 5, 3);
        }
    }

    private static void drawMenu() {
        borderSize = screenWidth / 12;
        drawFrame();
        
        if (screenHeight == 320)
            sprites[55].drawAt(graphics, 0, 40, 30, 0);
        
        if (levelIndex == 1) {
            sprites[33].drawAt(graphics, 24, 25, screenHeight==320?150:100, 0);
        }
        
        for (int i = 0; i < 4; i++) {
            // Category 3 appears only when Actor.canSpecial is set.
            if(Actor.canSpecial||i!=3){
                int slot=levelIndex, n;
                // On level 1, categories 2 and 3 show the level-0 values.
                if(levelIndex==1&&(i==2||i==3)) slot=0;
                n=isSlotOpen(i,slot)?0:1;
                // Each slot has 12 cost entries, 3 per category, indexed by current level. A maxed
                // category steps back one entry so the index stays in its own three: slot 1,
                // category 2 at level 3 gives 12+6+3-1 = 20.
                int costIndex=slot*12 + i*3 + getSlotValue(i, slot) + (n!=0?-1:0);
                drawItem(getString(0, 80+i), getSlotValue(i, slot), keyStates[i+slot*4], costTable[costIndex],
                        39, (screenHeight==320?104:54) + 32 * i, screenWidth - 78, keyMasks, labelIcons[i]);
                if (cursor == i) {
                    sprites[16].drawAnimAt(graphics, 10, frameCount / 3 % 2, 22, (screenHeight==320?108:58) + i * 32, 2);
                    if(Config.configMode!=11&&Config.configMode!=12)
                    sprites[16].drawAnimAt(graphics, 4, frameCount/5%2, screenWidth - 25, (screenHeight==320?108:58) + i * 32, 0);
                    if(screenHeight==320)
                    gameData.drawWrappedText(graphics,getString(0,111+i),screenWidth>>1, (screenHeight>>2)*3+10,3,(screenWidth/3)<<1,0,-1);
                }
            }
        }
        sprites[31].drawAnimAt(graphics, 4, frameCount / 2 % 8, screenWidth >> 1, borderSize + (screenHeight==320?40:20), 0);
        drawLargeNumber(bonus, (screenWidth >> 1) + 30, borderSize + (screenHeight==320?40:20), true);
        gameData.colorIndex = 5;
        animTick++;
        if (audioEnabled) {
            if ((Settings.channel&256)!=0&&actionCounter == 4&&bonus==0){
                setScreen(33);
                audioEnabled=false;
                return;
            }
            drawResultScreen();
            drawSoftKeys("", getString(0, 17));
        } else
            drawSoftKeys(getString(0, 18), "");
    }

    private static void drawItem(String label, int index, int count, int max, int x, int y, int width, int[] icons, int[] iconsAlt) {
        gameData.colorIndex = 5;
        gameData.drawText(graphics,new StringBuffer(String.valueOf(label)).append(" ").append(getString(0, 84)).append(index + 1).toString(), x - 1, y - 18, 20);
        int labelWidth = drawSmallNumber(max, x + width, y - 12, false);
        labelWidth += 6;
        sprites[33].drawAt(graphics, 21, x + width - labelWidth, y - 12, 0);
        drawSmallNumber(count, x + width - labelWidth, y - 12, false);
        // Fill length is width scaled by count/max. With width 162 (240-78), count 50 and max 200,
        // the fill is 40. A max of 0 cannot be passed here.
        drawCard(x, y, width, width * count / max, icons, iconsAlt);
    }

    private static void updateMenu() {
        if (inMenu) {
            graphics.setColor(0);
            fillRectWithAlpha(0, 0, screenWidth, screenHeight);
        }
        drawMenu();
        if (!audioEnabled) {
            if (isKeyPressed(16388)) {
                cursor--;
                // Moving up from the top wraps to the last visible row: 1 on level 1, 2 without
                // canSpecial, otherwise 3.
                if (cursor < 0) {
                    cursor = 3;
                    if (levelIndex == 1) {
                        cursor = 1;
                    } else if (!Actor.canSpecial) {
                        cursor--;
                    }
                }
            } else if (isKeyPressed(33024)) {
                cursor = cursor + 1;
                if (levelIndex == 1 && cursor > 1) {
                    cursor = 0;
                } else if (cursor > (Actor.canSpecial ? 3 : 2)) {
                    cursor = 0;
                }
            }
        }
        // Nothing is spent while a result is shown or when confirm is neither pressed, held nor,
        // with Actor.dirty, tapped.
        if (!isKeyPressed(65568) && !isHeld(65568) && (!Actor.dirty || !isKeyTapped(65568)) || audioEnabled) {
            delta = 0;
        } else {
            if(!isSlotOpen(cursor,levelIndex)){
                audioEnabled=true; actionCounter=5;
                clearKeys();
                return;
            }
            if (bonus > 0) {
                // Spend bonus points on the selected upgrade
                boolean reached = false;
                // This index has no maxed adjustment; the isSlotOpen check above ensures the level
                // here is at most 2 (at most 1 for category 3).
                int costIndex=getSlotValue(cursor,levelIndex) + levelIndex*12 + cursor*3;
                // With Actor.dirty a single tap pays the whole remaining cost at once, if progress
                // plus bonus covers it.
                if(Actor.dirty&&isKeyTapped(65568)&&keyStates[levelIndex*4 + cursor] + bonus>=costTable[costIndex]){
                    delta=costTable[costIndex] - keyStates[levelIndex*4 + cursor];
                    bumpCount(cursor);
                    audioEnabled=true;
                    actionCounter=cursor;
                    bonus -= delta;
                    // A maxed category keeps its progress at the full cost so its bar stays full.
                    // Otherwise progress restarts at 0 for the next level.
                    if (!isSlotOpen(cursor, levelIndex))
                        keyStates[levelIndex*4 + cursor]=costTable[costIndex];
                    else keyStates[levelIndex*4 + cursor]=0;
                    return;
                }
                // delta carries over between frames while the key is held and is reset only when
                // it is released. Every frame moves delta points, so the transfer speeds up: 1 per
                // frame at first, then 2 after the next fifth animTick, and so on.
                if (isHeld(65568)&&animTick%5==0) {
                    delta++;
                }else if(isKeyPressed(65568))
                    delta++;
                // Clamp so bonus never goes below zero. Running out shows result 4, unless the
                // cost check below also completes the upgrade and replaces it with the category.
                if (bonus - delta <= 0) {
                    delta = bonus;
                    audioEnabled = true;
                    actionCounter = 4;
                }
                // Cap delta at the remaining cost so no points are spent past the upgrade.
                if (keyStates[levelIndex*4 + cursor] + delta >= costTable[costIndex]) {
                    delta = costTable[costIndex] - keyStates[levelIndex*4 + cursor];
                    bumpCount(cursor);
                    reached = true;
                    audioEnabled = true;
                    actionCounter = cursor;
                }
                bonus -= delta;
                keyStates[levelIndex*4 + cursor] += delta;
                if(reached&&isSlotOpen(cursor,levelIndex)) keyStates[levelIndex*4 + cursor]=0;
            } else {
                delta = 0;
                audioEnabled = true;
                actionCounter = 4;
                clearKeys();
            }
        }
        if (isKeyPressed(327712) && audioEnabled) {
            audioEnabled = false;
            clearKeys();
        }
        if (isKeyPressed(131072) && !audioEnabled) {
            // inMenu is cleared only after startGame runs.
            if(inMenu){
                startGame(true);
                inMenu=false;
                return;
            }
            setScreen(8);
            Actor.stanceIndex=levelIndex;
            Actor.showStanceIcon(Actor.stanceIndex);
            audioEnabled=false;
            clearKeys();
        }
        // Runs once, because canBlock gates it. It opens level 1 when every level-0 category is
        // maxed.
        if(!Actor.canBlock&&levelIndex==0&&allLocked()){
            Actor.canBlock=true;
            levelIndex=1;
            cursor=0;
            actionCounter=8;
            return;
        }
    }

    private static boolean selectAvailable() {
        // Picks the first level with an open category. levelIndex is left unchanged when none is
        // open.
        for(int i = 0; i < 2; i++){
            for (int j = 0; j < 4; j++){
                if (isSlotOpen(j, i)){
                    levelIndex=i;
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean allLocked() {
        // Only level 0 is checked.
        for(int i = 0; i < 4; i++){
            if(isSlotOpen(i, 0))
                return false;
        }
        return true;
    }
    
    private static void drawBox(int x, int y, int w, int h) {
        drawDialogBox(x, y, w, h);
    }

    private static void drawDialog() {
        paintGame();
        // Centers a 134x157 box, e.g. at 53,81 on 240x320.
        drawBox(screenWidth-134>>1, screenHeight-157>>1, 134, 157);
        drawMenuOptions(1, screenWidth>>1, screenHeight-80>>1);
        if(inputLocked2){
            actionCounter=6;
            drawResultScreen();
            drawSoftKeys(getString(0, 16),getString(0, 15));
        }
        handleKeys(1);
        // The cursor stays put while the locked result is shown.
        if(!inputLocked2){
            moveCursor(actionTable[1].length,false);
        }
    }

    private static void drawCard(int x, int y, int w, int h, int[] icons, int[] iconsAlt) {
        setDrawColor(0);
        fillRectWithAlpha(x, y + 1, w + 1, 7 + 2 );
        setDrawColor(16747783);
        drawLineSegment(x, y, x + w, y);
        drawLineSegment(x - 1, y + 1, x - 1, y + 7 + 1);
        drawLineSegment(x + w + 1, y + 1, x + w + 1, y + 7 + 1);
        drawLineSegment(x, y + 7 + 1 + 1, x + w, y + 7 + 1 + 1);
        drawBars(x + 1, y + 1 + 1, w - 2, icons);
        // Bars are drawn two pixels shorter than the given length, so a fill of 2 or less is not
        // drawn.
        if (h > 2)
            drawBars(x + 1, y + 1 + 1, h - 2, iconsAlt);
    }

    private static void drawBars(int x, int y, int w, int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            setDrawColor(colors[i]);
            drawLineSegment(x, y + i, x + w, y + i);
        }
    }

    private static void startGame(boolean resume) {
        Actor.resumeFlag = false;
        // The cleared resume flag is written into saveData2 before syncRecordStore, so the sync
        // includes it.
        writeByte(saveData2, 772, (byte) (Actor.resumeFlag?1:0));
        // Brightness is only ever raised, to at least stageIndex+1.
        if (brightness < stageIndex + 1)
            brightness = stageIndex + 1;
        facingLeft2 = true;
        Actor.resetSprites();
        syncRecordStore(true);
        unloadAll();
        if (resume)
            updateScrollIndex(true);
        if(resume)
        setScreen(19);
        else{
            stageIndex=16;
            setScreen(9);
        }
    }
    
    private static void renderSprites() {
        int i;
        setClipRect(0, 0, screenWidth, screenHeight); // clippingcoords
        paintCount = 0;
        hasNewSprite = false;
        for (i = 0; i < actorCount2; i++) {
            if (enemies[i] == null || (enemies[i].flags&1024)!=0) continue;
            Actor actor;
            if ((actor=enemies[i]).isNearView()) {
                if (!(actor.type == 22 || actor.type == 49 || actor.type == 20 || (actor.flags & 32768)!=0 
                        || actor.type == 40 || actor.type == 23 || actor.type == 59)){
                    addToPaintList(actor);
                }
            } else if (actor.blocking) {
                // Off-view actors still advance frames while blocking.
                actor.advanceFrame(fadeStep);
            }
        }
        // Flag 4096 on hero and exit is cleared only when nothing new was painted or updated.
        if (!hasNewSprite && !hasUpdated) {
            hero.flags &= ~4096;
            if (exitActor != null){
                exitActor.flags &= ~4096;
            }
        }
        // Cine actors are painted only while animations are pending.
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
            if((actor.flags&4096)==0&&actor.type!=41){
                actor.isMoving();
            }
        }
    }

    private static void addToPaintList(Actor actor) {
        int j;
        // Insertion keeps decorations sorted by ascending animState. The <= places a newcomer
        // after existing equal entries, so among equals the later-added actor draws later.
        for (j = 0; j < paintCount && decorations[j].animState <= actor.animState; ++j) ;
        if (paintCount >= paintCapacity) {
            for (int k = 0; k < paintCapacity; k++)
                System.out.println(new StringBuffer("paint out of bound: ").append((decorations[k].type)).toString());
        }
        for (int l = paintCount; l > j; l--)
            decorations[l] = decorations[l - 1];
        decorations[j] = actor;
        paintCount++;
    }

    private static void addToUpdateList(Actor actor) {
        if (effectIndex >= updateCapacity) {
            for (int i = 0; i < updateCapacity; i++)
                System.out.println(new StringBuffer("update out of bound: ").append((effects[i].type)).toString());
        }
        effects[effectIndex++] = actor;
    }

    private static boolean isActive(Actor actor) {
        int minDistance = 2;
        // Order matters here. Flag 32 forces inactive even when flag 16 is set, and both are
        // checked before the hero, target and exit cases.
        if ((actor.flags&32)!=0) return false;
        if ((actor.flags&16)!=0) return true;
        if (actor == hero||actor == hero.target) return true;
        if (actor == exitActor) return true;
        // Outside the player's bounds only the listed type/category pairs stay active, and
        // distance is not consulted.
        if (player != null && actor.bounds!=null && !Actor.contains(player.bounds, actor.bounds)) {
            if (actor.type == 2 && (actor.getCategory() == 3 || actor.getCategory() == 13)) return true;
            if (actor.type == 39 && actor.animState2 == 58) return true;
            return false;
        }
        if (player == null && actor.type == 22) return true;
        // The cellFlags lookup needs counter >= 1.
        if (actor.type == 81 && (actor.mode == 101 || (actor.cellFlags!=null && actor.cellFlags[actor.counter - 1] > 0 && actor.cellFlags[actor.counter - 1] <= 7))) return true;
        // The chain stops at the first match. Types 14, 10, 89, 50, 95, 79, 24 and 32 get their
        // own range only when neither attachedTo nor chasing is set; otherwise they get 6.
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
        // Active means strictly closer than the range. The default range of 2 makes distance 0 and
        // 1 active.
        if (actor.distance < minDistance) return true;
        return false;
    }

    public static final void updatePartyMembers() {
        Actor actor;
        for (int i = 0; i < actorCount2; i++) {
            if((actor=enemies[i])==null||actor.type!=22||player==actor)
                continue;
            actor.update();
            // Stops early once an update sets bossActive.
            if(bossActive)
                return;
        }
    }

    private static void updateWorld() {
        // The whole world is frozen in this hero state.
        if(hero.mode==0&&hero.animState2==12)
            return;
        if(Actor.carrier!=null&&Actor.carrier.type==33&&hero.fallen)
            Actor.carrier.velY=0;
        Actor actor;
        // Boss cleanup is a single pass. The flag is cleared after it.
        if (bossActive) {
            for (int i = 0; i < actorCount2; i++) {
                if((actor = enemies[i]) == null)
                    continue;
                if(actor.type==74){
                    // The anchor is resolved lazily from spawnId; -1 means none.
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
                else if (actor != null && actor.health == -1&&actor.type!=8&&actor.type!=84&&actor.type!=85&&actor.type!=-103&&(actor.type!=39||actor.animState2!=29)) {
                    if(actor.type==73){
                        removeActor(actor);
                    }
                    removeActor2(actor);
                }
            }
            bossActive = false;
        }
        int i;
        // Blocking is cleared every frame before the update pass, so the partner check below only
        // sees values set this frame.
        for (i = 0; i < actorCount2; i++) {
            if ((actor = enemies[i]) != null) actor.blocking = false;
        }
        effectIndex = 0;
        for (i = 0; i < actorCount2; i++) {
            if(!((actor=enemies[i])!=null&&actor.type!=0&&isActive(actor)))continue;
            // Type 23 updates immediately instead of being queued.
            if(actor.type==23)
                actor.update();
            else
                addToUpdateList(actor);
        }
        // Actors held in Actor.cellFlags2 are skipped. bossActive is rechecked per actor because
        // an update may set it.
        for (i = 0; i < effectIndex; i++) {
            if(((actor=effects[i])==null)||Actor.cellFlags2[0]==actor||Actor.cellFlags2[1]==actor||Actor.cellFlags2[2]==actor
                    ||(bossActive&&actor.type==22))continue;
            actor.update();
            if(actor!=null)
                if(actor.partner!=null&&!actor.partner.blocking)
                    actor.partner.update();
        }
    }
    
    private static void updateGame() {
        // This key toggles Actor.dirty when canSpawn is set. Switching it on grants 20000 bonus;
        // switching it off also clears allowAirMoves.
        if (isKeyPressed(2048)&&canSpawn) {
            if (!Actor.dirty) {
                Actor.dirty = true;
                Actor.cannotAct = false;
                bonus = 20000;
            }else{
                Actor.dirty=false;
                Actor.cannotAct=false;
            }
            if(!Actor.dirty)
                Actor.allowAirMoves=false;
        }

        if (Actor.dirty&&isKeyPressed(1024)) Actor.allowAirMoves=!Actor.allowAirMoves;
        // animationsDirty stops hero and active-animation updates, but updateWorld still runs.
        if(coinPhase==5) animationsDirty=true;
        if (hasPendingAnimations()) {
            updateAnimations();
            if (Actor.focusActor != null)
                Actor.focusActor.update();
        } else {
            if (animationsDirty)
                ;
            else if(activeCount>0) applyActiveAnimations();
            else hero.update();
            updateWorld();
        }
        // Drains every pending animation within this one frame.
        if (pendingReset) {
            while (hasPendingAnimations())
                updateAnimations();
            pendingReset = false;
        }
        paintGame();
        // The frame is painted before these screen switches, which wait until no save is active
        // and no animation is pending.
        if (isKeyPressed(262144)&&!hasSave&&!hasPendingAnimations()) {
            cycleIndex=0;
            setScreen(14);
            return;
        }
        if(isKeyPressed(131072)&&!hasSave&&!hasPendingAnimations()){
            setScreen(31);
            return;
        }
        if (Actor.dirty&&message==null)
            gameData.colorIndex=0;
        // hoverSlot applies to one frame, then camera mode 2 resumes.
        if(hoverSlot!=-1){
            updateCamera(hoverSlot);
            hoverSlot=-1;
            return;
        }
        updateCamera(2);
    }
}
