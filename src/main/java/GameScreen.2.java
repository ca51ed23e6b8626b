import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {

    /* ---------- rendering ---------- */
    public static Animation gameData;
    public static Animation[] sprites;
    public static Random random;
    public static Graphics graphics;
    public static boolean frameDrawn;

    /* ---------- display ---------- */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int screenMode;
    public static int elapsedMs;
    public static int hudY;
    public static int health;
    public static int maxHealth;
    public static int levelIndex;
    public static int energy;
    public static int maxEnergy;
    public static int stageScore;
    public static int ringCount;
    public static long hudMessageTimer;
    public static int gameState;
    public static int previousState;
    public static final int[] stageZone;
    public static int frameCount;
    public static long frameTime;
    public static long curFrameTime;
    public static long lastFrameTime;
    public static int frameDelta;
    public static boolean autoPlay;
    public static int fadeAlpha;
    public static int menuFrame;
    public static int transitionStep;
    public static int slideStep;
    public static int fadeStep;
    public static int pointerStartX;
    public static int pointerStartY;
    public static int pointerX;
    public static int pointerY;
    public static int pointerDeltaX;
    public static int pointerDeltaY;
    public static int pointerHoldTime;
    public static int actorCount;
    public static boolean pointerHeld;
    public static boolean debugFlag;
    public static boolean demoMode;
    public static final int[] layoutTable;
    public static Actor player;
    public static Actor boss;
    public static int attackCost;
    public static int selectedPower;
    public static int scrollX;
    private static boolean inMenu;
    public static int stageIndex;
    public static boolean overlayActive;
    private static int titleVariant;
    public static int listCenterY;
    public static int listScroll;
    public static boolean autoSaving;
    public static String message;
    public static int baseX;
    public static int baseY;
    public static int portraitIndex;
    public static int actionSlot;
    public static int textScroll;
    public static int linesLeft;
    public static Actor[] actors;
    public static final int[] keyCodes;
    public static Actor hero;
    public static Actor targetActor;
    public static int actorIndex;
    public static Actor[] enemies;
    public static int enemyCount;
    public static short[] tileMap;
    private static boolean introDone;
    private static int layerIndex;
    public static int cycleIndex;
    public static boolean fadeActive;
    public static boolean itemPickedUp;
    public static boolean soundLoaded;
    public static final int maxStage;
    public static byte[] saveData;
    public static int saveSize;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static int scrollVelocity;
    public static int scrollIndex;
    public static final int[] scrollThresholds;
    public static int scrollValue;
    private static int slideX;
    public static Object[] audioClips;
    public static int[] audioIds;
    public static boolean altIcon;
    public static int currentTrack;
    public static int pendingTrack;
    private static int resumeDelay;
    public static int trackCount;
    public static int[] pixelBuffer;
    private static int drawOffsetX;
    private static int bonusTimer;

    private static void drawHud() {
        sprites[33].setMirrorLeftRight(graphics, 0, 0, hudY, 0);
        if (Actor.apCount == 1) {
            sprites[33].setMirrorLeftRight(graphics, 24, 90, 52, 0);
        }
        setDrawColor(0);
        // Each bar is drawn in layers: a black back 4 px wider, an outline, a black inner area and
        // then the filled value. Widths scale by 61/60, so, for example, maxHealth 120 gives 122.
        fillRectWithAlpha(38, 7 + hudY + 11, maxHealth * 61 / 60 + 4, 11);
        setDrawColor(15249497);
        drawOutline(39, 8 + hudY + 11, maxHealth * 61 / 60 + 1, 8);
        setDrawColor(0);
        fillRectWithAlpha(40, 9 + hudY + 11, maxHealth * 61 / 60, 7);
        drawFramedRect(0, 16717077, 9961515, 40, 10 + hudY + 11, 5, health);
        setDrawColor(0);
        fillRectWithAlpha(30, 17 + hudY + 11, maxEnergy * 61 / 60 + 4, 11);
        setDrawColor(15249497);
        drawOutline(31, 18 + hudY + 11, maxEnergy * 61 / 60 + 1, 8);
        setDrawColor(0);
        fillRectWithAlpha(32, 19 + hudY + 11, maxEnergy * 61 / 60, 7);
        drawFramedRect(0, 980723, 1005690, 32, 20 + hudY + 11, 5, energy);
        // ring counter sits at the right on 240, 320 and 208 wide screens, at the left otherwise
        if (screenWidth == 240 || screenWidth == 320 || screenWidth == 208)
        {
            sprites[31].setMirrorLeftRight(graphics, 4, (frameCount / 2) % 8, screenWidth - 100, hudY + 35, 0);
            drawLargeNumber(ringCount, screenWidth - 70, hudY + 11 + 20, true);
        }
        else
        {
            sprites[31].setMirrorLeftRight(graphics, 4, (frameCount / 2) % 8, 45, hudY + 18, 0);
            drawLargeNumber(ringCount, 75, hudY + 11 + 5, true);
        }

        // The keys are cleared once, on the frame the message timer runs out.
        if (hudMessageTimer > 0L) {
            hudMessageTimer -= (long) elapsedMs;
            if (hudMessageTimer <= 0L) {
                clearKeys();
            }
        }
    }

    private static void drawWarning() {
        if (Actor.turnTimer != 2 && itemPickedUp) {
            drawSoftKeys(getString(0, 26), getString(0, 35));
        }
    }

    public final void hideNotify() {
        super.hideNotify();
        // Sounds are touched only when currentTrack is a valid index. Setting autoPlay then halts
        // the frame work in updateFrame.
        if (currentTrack >= 0 && currentTrack < trackCount) {
            SoundPlayer.resumeSound();
            SoundPlayer.stopSounds();
        }
        autoPlay = true;
    }

    public final void showNotify() {
        super.showNotify();
        autoPlay = false;
        // Frame counters restart on return, except in states 0, 1, 9 and 15.
        if (gameState != 0 && gameState != 1 && gameState != 9 && gameState != 15) {
            frameCount = 0;
        }
        // Returning during state 8 with no autosave or pending animation switches to screen 14.
        if (gameState == 8 && !autoSaving && !hasPendingAnimations())
        {
            cycleIndex = 0;
            setScreen(14);
        }
        // The pending track is restarted three frames later, unless the game is in state 14.
        if (pendingTrack >= 0 && gameState != 14) {
            resumeDelay = 3;
        }
        clearKeys();
    }

    private static void updatePlayers() {
        // restart the current track once it is no longer playing.
        if (altIcon && currentTrack >= 0 && currentTrack < trackCount && audioClips != null && audioClips[currentTrack] != null && ((Player) audioClips[currentTrack]).getState() != Player.STARTED) {
            // Tracks whose audioIds entry is 1 are passed -1; all other tracks are passed 1.
            SoundPlayer.playSound(currentTrack, audioIds[currentTrack] == 1 ? -1 : 1);
        }
    }

    private static void drawTitleScreen() {
        paintGame();
        drawLogo(0, 0, screenWidth, screenHeight);
        drawSoftKeys("", getString(0, 17));
        // The text is clipped to start at y 5 and stay out of the bottom 30 px.
        setClipRect(0, 5, screenWidth, screenHeight - 35);
        gameData.drawText(graphics, getString(0, 49), screenWidth >> 1, (screenHeight >> 1) + 2, 3, screenWidth - 10, 0, -1);

        if (isKeyPressed(327712)) {
            listScroll = 0;
            listCenterY = 0;
            // When selectAvailable() is true, a selection screen opens instead of starting the
            // game.
            if (selectAvailable()) {
                setScreen(31);
                inMenu = true;
                return;
            }
            startGame(true);
        }
    }

    private static void updateScrollIndex(boolean inc) {
        scrollValue = stageIndex + (inc ? 1 : 0);
        if (stageIndex + (inc ? 1 : 0) == 11) {
            scrollValue = 0;
            scrollIndex = 11;
        }
        else {
            // scrollIndex must already be at least 11, since it indexes
            // scrollThresholds[scrollIndex - 10]. It only moves forward, and it stops at the first
            // threshold above scrollValue. The table therefore needs an entry larger than any
            // value reached, or the index runs past its end.
            while (scrollThresholds[scrollIndex - 11 + 1] <= scrollValue) {
                scrollIndex++;
            }
        }
    }

    public final static void setScreen(int n1) {
        // Screen 33 skips these per-screen sound and list resets.
        if (n1 != 33) {
            if (n1 == 9)
            {
                unloadAll();
                SoundPlayer.stopSounds();
                // Picks one of the title variants each time the title screen is entered.
                titleVariant = randomRange(0, 6);
                resumeDelay = 0;
            }
            else if (n1 == 12)
            {
                SoundPlayer.stopSounds();
                playSound(5);
                listScroll = 0;
                listCenterY = screenHeight >> 1;
            }
            else if (n1 == 15)
            {
                SoundPlayer.stopSounds();
                playSound(6);
                listScroll = 0;
                listCenterY = screenHeight >> 1;
            }
            else if (n1 == 8 && gameState == 9) {
                resumeDelay = 0;
                if (introDone) {
                    restartAudio();
                }
                introDone = false;
            }
        }
        // Screen 20 also falls into the 19/20 block below. Only scrollIndex 12 and the zeroed
        // scroll values set here are particular to it.
        if (n1 == 20) {
            scrollValue = 0;
            scrollTarget = 0;
            slideX = screenWidth;
            scrollIndex = 12;
            transitionStep = 15;
        }

        if (n1 == 19 || n1 == 20) {
            layerIndex = 0;
            scrollSpeed = 2;
            scrollVelocity = 0;
            slideX = screenWidth;
            transitionStep = 15;
            drawOffsetX = 0;
            // Sprite 24 is loaded only while bit 8 of Config.flags is clear. A load failure is
            // only printed, and the back buffer is still created.
            if ((Config.flags & 8) == 0)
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
        if (n1 == 27) {
            listScroll = 0;
            listCenterY = screenHeight >> 1;
        }

        if (n1 == 2) {
            unloadAll();
            cycleIndex = 0;
            transitionStep = 0;
            // The short at offset 16 of saveData selects the starting layer: 0 when it is zero,
            // otherwise 2 with cycleIndex 1.
            if (readShort(saveData, 16) == 0) {
                layerIndex = 0;
            }
            else {
                layerIndex = 2;
                cycleIndex = 1;
            }

            // These states keep the current music playing; every other state stops it before sound
            // 0 starts.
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

        // Leaving state 2 runs the same steps as the tail of this method and then returns.
        if (gameState == 0x2 && n1 != 0x2) {
            if (n1 == 0xE)
            {
                layerIndex = 1;
            }
            if (n1 == 0xE || n1 == 0x7) {
                SoundPlayer.stopSounds();
            }
            overlayActive = false;
            if (n1 == 0xD || n1 == 0xC || n1 == 0xE || n1 == 0x1F || n1 == 0xF || n1 == 0x20) {
                overlayActive = true;
            }
            if (n1 == 0x8 && (gameState == 0xE || gameState == 0xC)) {
                hero.computeBounds();
                if (stageIndex != 9 || !Actor.intersectsBox(hero.bounds, stageZone)) {
                    restartAudio();
                }
            }
            if (n1 == 0x1F) {
                selectedPower = Actor.apCount;
            }
            frameCount = 0;
            previousState = gameState;
            gameState = n1;
            clearKeys();
            return;
        }

        if (n1 == 0xE)
        {
            layerIndex = 1;
        }
        if (n1 == 0xE || n1 == 0x7) {
            SoundPlayer.stopSounds();
        }
        overlayActive = false;
        if (n1 == 0xD || n1 == 0xC || n1 == 0xE || n1 == 0x1F || n1 == 0xF || n1 == 0x20) {
            overlayActive = true;
        }
        if (n1 == 0x8 && (gameState == 0xE || gameState == 0xC)) {
            hero.computeBounds();
            if (stageIndex != 9 || !Actor.intersectsBox(hero.bounds, stageZone)) {
                restartAudio();
            }
        }
        if (n1 == 0x1F) {
            selectedPower = Actor.apCount;
        }
        frameCount = 0;
        // previousState must be captured before gameState is overwritten. Clearing the keys stops
        // a press from the old screen from acting on the new one.
        previousState = gameState;
        gameState = n1;
        clearKeys();
    }

    private void updateFrame() {

        curFrameTime = System.currentTimeMillis();
        frameDelta = (int) (curFrameTime - lastFrameTime);
        // The delta is capped at one second so that a long stall, such as a pause, doesn't produce
        // a huge time step.
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        lastFrameTime = curFrameTime;

        // While autoPlay is set, as by hideNotify or pause, no audio is updated and nothing is
        // painted. Only the frame-rate sleep runs.
        if (!autoPlay) {
            if (gameState != 0xE && gameState != 0x9 && pendingTrack >= 0 && resumeDelay > 0) {
                // Each frame decrements resumeDelay once. On the frame it reaches 0 the body runs
                // a single time, and the loop's second test leaves it at -1, so the resumeDelay >
                // 0 guard stops further restarts. With the 3 set in showNotify, the pending track
                // restarts on the third running frame.
                while (--resumeDelay == 0) // when this ticks to 0, restart the pending track.
                {
                    SoundPlayer.stopSounds();
                    if (pendingTrack < trackCount) {
                        SoundPlayer.playSound(pendingTrack, audioIds[pendingTrack] == 1 ? -1 : 1);
                    }
                }
            }

            // update sounds.
            if (Config.isActive()) {
                updatePlayers();
            }

            frameDrawn = false;
            // After a repaint the loop spins in 10 ms sleeps until frameDrawn is true, so updates
            // and painting never overlap.
            repaint();
            while (!frameDrawn) {
                try {
                    Thread.sleep(10L); // ensure that paint is occurring.
                }
                catch (InterruptedException err) {
                    err.printStackTrace();
                }
            }
        }

        frameTime = System.currentTimeMillis() - curFrameTime; // processing time
        // ensure that at least we sleep for 1 millisecond.
        try {
            // The frame target is 66 ms while animations are pending and 50 ms otherwise, minus
            // the processing time. The sleep is at least 1 ms even when a frame overruns.
            Thread.sleep(Math.max(1L, (hasPendingAnimations() ? 66 : 50) - frameTime));
        }
        catch (InterruptedException err) {
            err.printStackTrace();
        }
    }

    public final void run() {
        // The loop runs until state 0xB, which then shuts the MIDlet down.
        while (gameState != 0xB) {
            updateFrame();
        }
        GameMIDlet.instance.destroyApp(true);
    }

    public static void resume() {
        if (autoPlay == true) {
            autoPlay = false;
        }
    }

    public static void pause() {
        autoPlay = true;
    }

    private static void setClipRect(int n1, int n2, int n3, int n4) {
        graphics.setClip(n1, n2, n3, n4);
    }

    public final static void setDrawColor(int n1) {
        fadeAlpha = n1;
        graphics.setColor(n1);
    }

    public final static void fillRectWithAlpha(int n1, int n2, int n3, int n4) {
        graphics.setClip(n1, n2, n3, n4);
        // A nonzero alpha byte takes the blended path: the rectangle becomes the clip and 40x40
        // tiles of the colour are drawn with alpha. With an alpha byte of 0 the colour is filled
        // opaque. The clip is always reset to the full screen afterwards, so a clip set before
        // this call is lost.
        if (fadeAlpha >>> 24 > 0) {
            fillBuffer(false, fadeAlpha);
            tileBackground(n1, n2, n3, n4); //apply with alpha
        }
        else {
            graphics.setColor(fadeAlpha);
            graphics.fillRect(n1, n2, n3, n4);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void fillBuffer(boolean ignore, int color) {
        // The refill is skipped when the first pixel already holds the colour. That relies on the
        // buffer being uniform, and a caller that wrote other pixels must pass true.
        if (ignore || color != pixelBuffer[0]) {
            for (int i = 0; i < pixelBuffer.length; i++) {
                pixelBuffer[i] = color;
            }
        }
    }

    public static void tileBackground(int x, int y, int w, int h) {

        if (!Config.isVisible()) {
            return;
        }

        // The <= bounds draw one extra row and column of tiles. For example, w = 100 draws three
        // tiles covering 120 px, and the clip set by fillRectWithAlpha trims the excess.
        // pixelBuffer must hold at least 40 * 40 = 1600 ints.
        for (int row = 0; row <= h / 40; row++) {
            for (int col = 0; col <= w / 40; col++) {
                graphics.drawRGB(pixelBuffer, 0, 40, x + col * 40, y + row * 40, 40, 40, true);
            }
        }
    }

    public final static void drawOutline(int n1, int n2, int n3, int n4) {
        graphics.drawRect(n1, n2, n3, n4);
    }

    public final static void drawLineSegment(int n1, int n2, int n3, int n4) {
        graphics.drawLine(n1, n2, n3, n4);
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

    private static void updateMessage() {
        // draw the console task messages.
        if (message != null) {
            drawProgressDialog(0);
            menuFrame++;

            // A message that arrived with turnTimer 2 is dismissed only by this key, which then
            // opens screen 0x1F.
            if (Actor.turnTimer == 2 && isKeyPressed(131072)) {
                Actor.turnTimer = 0;
                message = null;
                leaveScene();
                setScreen(0x1F);
                return;
            }
        }
        else {
            leaveScene();
            // Message 0x39 is shown once, and turnTimer is cleared so that it isn't repeated.
            if (Actor.turnTimer == 1) {
                Actor.showMessage(0, 0x39, true);
                Actor.turnTimer = 0;
            }
        }
    }

    private static void drawDialogBox(int x, int y, int w, int h) {
        // The alpha byte here is 0, so the box is filled opaque.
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

        sprites[33].setMirrorLeftRight(graphics, 27, x, y, 0);
        sprites[33].setMirrorLeftRight(graphics, 27, x + w, y, 2);
    }

    private static void drawProgressDialog(int startFrame) {
        int step = (menuFrame - startFrame);

        // the box grows for the first 8 frames
        if (step <= 8) {
            drawDialogBox((screenWidth >> 1) - 15 * step, (screenHeight >> 1) - 20 * step,
                    15 * step * 2, 3 * step);
        }
        else {
            drawDialogBox(0, 0, screenWidth, 60);
            gameData.graphics = 5;
            gameData.drawText(graphics, message, 18, 10, 20, screenWidth * 5 / 6, textScroll, 2);

            // draw action buttons at the right.
            if (linesLeft > 2) {
                sprites[0x10].setMirrorLeftRight(graphics, 9, frameCount / 6 % 2, screenWidth - 8, 47, 0);
            }

            // Each press scrolls the text by two lines. While turnTimer is 2 the message stays,
            // and updateMessage dismisses it on its own key instead.
            if (isKeyPressed(327712) || isKeyPressed(33024)) {
                if (linesLeft > 2) {
                    linesLeft -= 2;
                    textScroll += 2;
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
        int m = slideStep;
        setClipRect(0, 0, screenWidth, screenHeight);

        // For the first 4 steps the box grows from (baseX, baseY) toward the top. For example,
        // baseY = 125 gives _y = 20, so at step 4 the top edge is at 45.
        if (m <= 4) {
            int _y = (baseY - 25) / 5;
            drawDialogBox(baseX - 24 * m, baseY - _y * m, 24 * m * 2, 11 * m);
        }
        else {
            // portraits exist only for indices up to 6.
            boolean drawImg = !(portraitIndex == -1 || portraitIndex > 6);

            drawDialogBox(0, 0, screenWidth, 60);

            if (actionSlot == 0) {
                if (drawImg) {
                    sprites[55 + portraitIndex].setMirrorLeftRight(graphics, 0, 3, 5, 0);
                }

                gameData.graphics = 5;
                gameData.drawText(graphics, message, drawImg ? 50 : 10, 10, 20, drawImg ? 30 : screenWidth / 8 * 7, textScroll, 2);
            }
            else {
                if (drawImg) {
                    sprites[55 + portraitIndex].setMirrorLeftRight(graphics, 0, screenWidth - 3, 7, 0);
                }

                gameData.graphics = 5;
                gameData.drawText(graphics, message, 10, 10, 20, drawImg ? 30 : screenWidth / 8 * 7, textScroll, 2);
            }

            // draw action buttons at the right.
            sprites[0x10].setMirrorLeftRight(graphics, 9, frameCount / 6 % 2, (actionSlot != 0 ? (screenWidth >> 2) * 3 + 10 : screenWidth - 10), 47, 0);
        }

        slideStep++;
        // While in state 0xE the dialog is drawn but ignores input.
        if (gameState == 0xE) {
            return;
        }

        if (isKeyPressed(327712) || isKeyPressed(33024)) {
            if (linesLeft > 2) {
                linesLeft -= 2;
                textScroll += 2;
            }
            else {
                message = null;
                leaveScene();
                clearKeys();
            }
        }
    }

    private static void drawFadeOut() {
        // white overlay whose alpha grows with each step
        fadeAlpha = 0xFFFFFF | 3276 * fadeStep << 16;
        fillRectWithAlpha(0, 0, screenWidth, screenHeight);
        fadeStep++;
        // After 20 steps the fade ends and the game restarts.
        if (fadeStep == 20) {
            leaveScene();
            startGame(false);
            fadeActive = false;
        }
    }

    public final static void drawRings(int num, int x, int y, int w, int h) {
        // Draws num outlines, each 10 px further out than the last.
        for (int i = 0; i < num * 10; i += 10) {
            drawArcShape(x - i, y - i, w + 2 * i, h + 2 * i, 0, 360);
        }
    }

    private static void updateTransition(int state, int x, int y, int speed) {

        if (transitionStep < 0) {
            return;
        }

        // The step advances by speed until it passes screenWidth. The effect then fires once, and
        // -1 marks the transition finished.
        if (transitionStep <= screenWidth) {
            transitionStep += speed;
        }
        else {
            if (state == 2) {
                hero.spawnActor(0x27, 0x11, 0x43, (hero.facingLeft ? -30 : 30), -30, 0x12e, false);
                leaveScene();
                playSound(0x0E);
            }
            else if (state == 5) {
                // If the stamina can't be spent, nothing spawns, but the transition still ends
                // below.
                if (Actor.trySpend(Actor.staminaCost[Actor.costTable[Actor.apCount]])) {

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
                        Actor.leader.facingLeft = !Actor.leader.facingLeft;
                    }
                    if (Actor.costTable[0] == 2) {
                        hero.spawnActor(-0x67, 0x1D, 0x02, 0, 0, 0x12C, false);
                        hero.spawnActor(-0x67, 0x1D, 0x03, -10, -50, 0x12C, false);
                        hero.spawnActor(-0x67, 0x1D, 0x03, 10, -50, 0x12C, false);
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? -30 : 30), 0, 0x12e, false);
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? -30 : 30), -40, 0x12e, false);
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? 30 : -30), 0, 0x12e, false);
                        Actor.leader.facingLeft = !Actor.leader.facingLeft;
                        hero.spawnActor(0x27, 0x1D, 0x09, (hero.facingLeft ? 30 : -30), -40, 0x12e, false);
                        Actor.leader.facingLeft = !Actor.leader.facingLeft;
                    }
                    if (Actor.activeActor != null && (Actor.activeActor.type == 0x0B || Actor.activeActor.type == 0x0C || Actor.activeActor.type == 0x20)) {
                        bonusTimer = 30;
                    }
                    leaveScene();
                    playSound(0x0E);
                }
            }

            transitionStep = -1;
            return;
        }

        int ttl = screenWidth - transitionStep;
        // Rings are drawn only from step 150 on. For example, with a 240 px screen at step 160,
        // ttl = 80 >> 2 = 20 and the radius offset is (20 + 10) * 2 = 60. Twenty 4-degree arcs are
        // drawn every 18 degrees, starting at 9.
        if (transitionStep < 150) {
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
            fillArcShape(x - that, y - that, that * 2, that * 2, 360 * i / 20 + 9, 4);
        }

        setClipRect(0, 0, screenWidth, screenHeight);
    }

    private static void resetState() {
        pointerStartY = 0;
        pointerStartX = 0;
        pointerY = 0;
        pointerX = 0;
        pointerDeltaY = 0;
        pointerDeltaX = 0;
        pointerHeld = false;
        pointerHoldTime = 0;
        updateCamera(1);
    }
}
