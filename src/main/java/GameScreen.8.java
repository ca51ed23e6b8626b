import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
   public static Animation font;
   public static Animation[] sprites;
   private static Image titleImage;
   private static Image[] backgroundImages;
   public static Graphics graphics;
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static int tick;
   public static int selection;
   public static int gameState;
   public static final int[] lookupTable;
   public static int frameCount;
   public static int fadeAlpha;
   public static int frameCount2;
   public static int cameraX2;
   public static int cameraY4;
   public static int score;
   public static boolean paused;
   public static final int[] offsetTable;
   public static Actor activeEntity;
   public static int lives;
   public static final int[] stepTable;
   public static int stageIndex;
   public static int brightness;
   private static boolean mirrorX;
   public static int startX;
   public static int startY;
   public static int startDir;
   private static Image iconImage1;
   private static Image iconImage2;
   private static Image iconImage3;
   public static Actor hero;
   public static Actor targetEntity;
   public static int targetX;
   public static int targetY;
   public static int targetDir;
   public static Actor[] actors;
   public static int viewLeft;
   public static int viewTop;
   public static int viewRight;
   public static int viewBottom;
   public static byte[] levelData;
   private static byte[] backgroundData;
   public static final int bufferSize;
   public static byte[] saveData2;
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
   public static final int[] sweepDamageTable;
   public static short[] particleX;
   public static byte[] particleKind;
   public static byte[] particleType;
   public static short[] particleY;
   public static byte[] particleSpeed;
   public static byte[] levelFlags;
   public static byte[] blockTypeCodes;
   public static boolean initialized;
   public static int bubbleCount;
   public static boolean bubbleRising;
   public static boolean flashActive;
   public static int cheatCounter;
   public static boolean flashFlag;
   public static final int[] jumpDamageTable;
   public static final int[] airDamageTable;
   public static int introAnimStep;
   public static int keyRepeatCount;
   public static int keyRepeatDelay;
   private static int keyLast;
   private static boolean brightnessToggled;
   public static int keyMapIndex;
   public static int currentLevel;
   private static int fontLeft;
   private static int fontTop;
   public static Object[] audioClips;
   public static int[] audioIds;
   public static int cacheHits;
   public static int cacheLimit;
   private static int drawOffsetX;
   public static String resourcePath;
   public static int[][] coinTable;

   /**
    * Anchors follow Graphics: 17 is HCENTER|TOP and 33 HCENTER|BOTTOM. The prompt shows when
    * frameCount % 10 is 6-9, and any key goes to screen 2.
    */
   private static void drawTitle2() {
      setClipRect(0, 0, screenWidth, screenHeight);
      if (titleImage == null) {
         loadLogoImages(true);
      }

      drawSprite(titleImage, 0, 0, 0);
      frameCount2++;
      if ((Config.flags & 8) == 0 && frameCount2 > 5) {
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
         case -22:
         case 22:
            return (Config.flags & 32) != 0 ? 262144 : 131072;
         case -21:
         case 21:
            return (Config.flags & 32) != 0 ? 131072 : 262144;
         case -20:
         case 20:
            return 65536;
         case -7:
            return 131072;
         case -6:
         case 6:
            return (Config.flags & 16) != 0 ? 32768 : 262144;
         case -5:
         case 5:
            return (Config.flags & 16) != 0 ? 8192 : 65536;
         case -4:
            return Config.deviceModel == 22 ? 1024 : 8192;
         case -3:
            return Config.deviceModel == 22 ? 2048 : 4096;
         case -2:
         case 2:
            return (Config.flags & 16) != 0 ? 4096 : 32768;
         case -1:
         case 1:
            return 16384;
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
      // sweepDamageTable holds key masks in order, and sceneTarget indexes the next expected one;
      // any other key starts over. Clearing keys on completion hides the final press from later
      // checks this update, and canSpawn enables the brightness toggle in drawPanels.
      if (isKeyPressed(sweepDamageTable[sceneTarget])) {
         ++sceneTarget;
         if (sceneTarget == sweepDamageTable.length) {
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
    * Call once per update. keyState becomes every press gathered since the previous call, so
    * presses between calls show up in the next update only; holdTimer and keyReleaseBits start
    * empty again.
    */
   private static void updateKeyState() {
      if (keyState != 0) {
         // lastKeyState keeps the previous non-empty press set, and keyRepeat counts updates since
         // it; isKeyTapped relies on both.
         lastKeyState = keyState;
         keyRepeat = 0;
      }

      ++keyRepeat;
      // A release seen in the last window restarts hold counting.
      if (keyReleasePrev != 0) {
         holdFrames = -1;
      }

      // When the held set changes or nothing is held, a hold of 0-2 updates while the hero is in
      // state 5 or 6 sets Actor.done, and a longer one clears it.
      if (keyHeldPrev != keyHeldBits || keyHeldPrev == 0) {
         if (hero != null && (hero.animState2 == 5 || hero.animState2 == 6) && holdFrames >= 0) {
            if (holdFrames <= 2) {
               Actor.done = true;
            } else {
               Actor.done = false;
            }
         }

         holdFrames = -1;
      }

      // holdFrames starts from -1, so 0 marks the first update with a key held.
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
      int bits = keyToBits(keyCode);
      holdTimer |= bits;
      // Each mask pairs two bits of one direction, and pressing one clears the other three groups;
      // the 65568 group clears all four. Each negative literal is the complement of a group mask,
      // e.g. -4113 == ~4112.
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

      // Both held masks get the same bits here and in keyReleased.
      keyHeldPrev |= holdTimer;
      keyHeldBits |= holdTimer;
   }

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
    * True when the same key set is pressed again fewer than 5 updates after the previous press.
    */
   private static boolean isKeyTapped(int mask) {
      return (keyState & mask) != 0 && keyState == lastKeyState && keyRepeat < 5;
   }

   private static boolean hasKeyInput() {
      return keyState != 0;
   }

   /**
    * lastKeyState and keyRepeat are kept.
    */
   public static final void clearKeys() {
      keyState = keyHeldPrev = keyHeldBits = 0;
      keyState = keyReleasePrev = holdTimer = 0;
      keyReleaseBits = 0;
   }

   /**
    * Rows hold world x, world y, kind 0-2 (the animation) and the frame at which the coin shows
    * next. There are 9 rows, but only rows 0-5 are drawn; after the shuffle these are a random 6
    * of the 9.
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
               // Kinds 0 and 1 stay visible for 30 frames and kind 2 for 200, then each waits
               // again.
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

      // Every 300 frames all coins are placed again around the current camera.
      if (frameCount % 300 == 0) {
         initCoins();
      }

   }

   private static void initCoins() {
      int i;
      for(i = 0; i < coinTable.length; ++i) {
         // Row i falls in column i%3 of the screen thirds and in 20 px band i/3 below 180, the
         // last band 10 px lower. With width 240, i = 7 gives x = cameraX2 + 80 + randomRange(0,
         // 80) and y = cameraY4 + 230 + randomRange(0, 20).
         coinTable[i][0] = cameraX2 + i % 3 * (screenWidth / 3) + randomRange(0, screenWidth / 3);
         coinTable[i][1] = cameraY4 + 180 + i / 3 * 20 + randomRange(0, 20) + (i / 3 == 2 ? 10 : 0);
         coinTable[i][2] = i / 3;
         coinTable[i][3] = frameCount + randomRange(50, 100);
      }

      // shuffle the rows
      for(i = 0; i < coinTable.length; ++i) {
         int[] row = coinTable[i];
         // After the swap, kind is no longer tied to row index.
         int swapIndex = randomRange(i, coinTable.length);
         coinTable[i] = coinTable[swapIndex];
         coinTable[swapIndex] = row;
      }

   }

   /**
    * Shares the particle arrays and the initialized flag with updateBubbles, so whichever runs
    * first sets the starting values both use.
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
            // levelFlags is the horizontal drift and blockTypeCodes an alternate: 0 for a drift
            // above 2, else 1. The drift is then negated at random.
            levelFlags[i] = (byte)(0 + randomRange(0, 3));
            if (levelFlags[i] > 2) {
               blockTypeCodes[i] = 0;
            } else {
               blockTypeCodes[i] = 1;
            }

            if (randomRange(0, 2) == 0) {
               levelFlags[i] = (byte)(-levelFlags[i]);
            }
         }

         initialized = true;
      }

      for(i = 0; i < 20; ++i) {
         // In game states 14 and 31 particles stop moving but are still drawn.
         if (gameState != 14 && gameState != 31) {
            particleY[i] -= (short)particleSpeed[i];
            particleX[i] += (short)levelFlags[i];
            // A rare swap with the alternate stops a particle or changes its drift.
            if (randomRange(0, 300) == 0) {
               byte swap = levelFlags[i];
               levelFlags[i] = blockTypeCodes[i];
               blockTypeCodes[i] = swap;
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

         sprites[9].draw(graphics, i % 2, particleX[i] - cameraX2, particleY[i] - cameraY4, 0);
      }

   }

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

      // Every 400 frames the count switches between growing and shrinking by one per 50 frames,
      // within 0-30. At 0 nothing is drawn and no flash starts.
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

         setDrawColor(airDamageTable[particleKind[i]]);
         drawLineSegment(particleX[i], particleY[i], particleX[i] - 7, particleY[i] + 13);
      }

      // A flash with flashFlag lasts one frame at jumpDamageTable[0]; otherwise it uses entries 0
      // and 1 and ends on the third call.
      if (randomRange(0, 500) == 40 && !flashActive) {
         flashActive = true;
         cheatCounter = 0;
         flashFlag = randomRange(0, 3) == 0;
      }

      if (flashActive && gameState != 14) {
         i = cheatCounter++;
         if (flashFlag) {
            fadeAlpha = jumpDamageTable[0];
            fillRectWithAlpha(0, 0, screenWidth, screenHeight);
            flashActive = false;
            return;
         }

         if (i <= 1) {
            fadeAlpha = jumpDamageTable[i];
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
    * offsets are triangular numbers. Strip i appears once step reaches 19 - i, with width i + step
    * - 18, mirrored about the centre. Example: step 10 draws strips 9-17 with widths 1-9, and step
    * 19 draws all 18 with widths 1-18.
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
    * keyRepeatCount is the transition phase: 1 closes with the pyramid as frameCount2 rises to 18,
    * 2 shows the loading text while updatePhase loads, 3 reopens as frameCount2 falls to 0, and 0
    * is idle.
    */
   private static void drawPanels(boolean fullPanels) {
      if (keyRepeatCount != 2) {
         if (currentLevel != 10 && backgroundData != null) {
            if ((Config.flags & 64) != 0) {
               graphics.drawImage(iconImage1, 0, 0, 20);
            } else {
               updateTileCache(introAnimStep >> 3, 0, true, 0);
            }
         }

         if ((Config.flags & 8) == 0) {
            drawAnimatedTiles(introAnimStep, 0, 1);
         }

         // Once canSpawn is set, key 2048 switches brightness to 11 and back, keeping the old
         // value in keyLast.
         if (isKeyPressed(2048) && fullPanels && canSpawn) {
            brightnessToggled = !brightnessToggled;
            if (brightnessToggled) {
               keyLast = brightness;
               brightness = 11;
            } else {
               brightness = keyLast;
            }
         }
      }

      setDrawColor(0);
      fillRectWithAlpha(0, 0, screenWidth, screenHeight / 3);
      if (!fullPanels) {
         setDrawColor(0);
         // Height 90 from screenHeight - 70 runs 20 px past the bottom.
         fillRectWithAlpha(0, screenHeight - 70, screenWidth, 90);
      } else {
         setDrawColor(0);
         fillRectWithAlpha(0, screenHeight - screenHeight / 3, screenWidth, screenHeight / 3);
      }

      if (keyRepeatCount == 1) {
         setDrawColor(0);
         drawPyramid(screenHeight, frameCount2, 0);
         ++frameCount2;
         if (frameCount2 >= 18) {
            frameCount2 = 19;
            keyRepeatCount = 2;
            keyRepeatDelay = 0;
         }
      } else if (keyRepeatCount == 3) {
         setDrawColor(0);
         --frameCount2;
         drawPyramid(screenHeight, frameCount2, 0);
         if (frameCount2 <= 0) {
            keyRepeatCount = 0;
         }
      } else if (keyRepeatCount == 2 || keyRepeatCount == 1 && frameCount2 >= 18) {
         fillRectWithAlpha(0, screenHeight / 3, screenWidth, screenHeight / 3 + (fullPanels ? 0 : 50) + 2);
         font.colorIndex = 5;
         font.drawText(graphics, getString(0, 25), screenWidth >> 1, (screenHeight >> 1) + 20 + (fullPanels ? 0 : 25), 17);
      }

      // The background scroll only moves while idle or with partial panels.
      if (keyRepeatCount == 0 || !fullPanels) {
         ++introAnimStep;
      }

   }

   private static void drawMenu2() {
      drawPanels(true);
      // Only when this saved value is 0 or below are the walking sprite and the scrolling text
      // shown.
      if (readShort(saveData2, 16) <= 0) {
         setClipRect(0, screenHeight / 3, screenWidth, screenHeight / 3);
         // The sprite moves 8 px right and 1 px down per frame for 68 frames, from x = -50 to 486,
         // changing frame every 4.
         if ((Config.flags & 8) == 0 && keyRepeatCount == 0 && sprites[24] != null && drawOffsetX < 68) {
            sprites[24].drawFrame(graphics, 0, drawOffsetX / 4 % sprites[24].getFrameCount(0), -50 + drawOffsetX * 8, screenHeight / 3 + drawOffsetX, 0);
            ++drawOffsetX;
         }

         Object placeholder = null;
         String text = getString(0, 42);
         if (keyRepeatCount == 0) {
            // scroll the text upwards and restart it once it has left the area
            if (font.drawScrollingText(graphics, text, screenWidth >> 1, fontTop, 17, (screenWidth >> 2) * 3, 0, -1) < 0) {
               fontTop = (screenHeight >> 2) * 3;
            } else {
               --fontTop;
            }
         }
      }

      if (keyRepeatCount != 2) {
         drawSoftKeys(getString(0, 18), getString(0, 17));
      }

      if (fontLeft != 0) {
         if (keyRepeatCount == 0) {
            // 327712 = 262144 | 65536 | 32. Starting a stage clears Actor.aggressive and stores it
            // as byte 772 of saveData2.
            if (isKeyPressed(327712)) {
               stageIndex = currentLevel;
               setScreen(9);
               if (mirrorX) {
                  resetMirror();
               }

               Actor.aggressive = false;
               writeByte(saveData2, 772, (byte)(Actor.aggressive ? 1 : 0));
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
    * Loading runs one step per call in phase 2. For keyRepeatDelay 3 to 12, loadImages gets steps
    * 0-9; the stage loads at 11, and at 12 the phase turns to 3. Exceptions are printed, and the
    * count still advances.
    */
   private static void updatePhase() {
      if (keyRepeatCount == 2) {
         if (keyRepeatDelay >= 3) {
            applyOption(keyMapIndex, keyRepeatDelay - 3);
         }

         if (keyRepeatDelay == 11) {
            try {
               loadStage(keyMapIndex, false);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         if (keyRepeatDelay == 12) {
            introAnimStep = 0;
            keyRepeatCount = 3;
            keyRepeatDelay = 0;
         } else {
            ++keyRepeatDelay;
         }

      }
   }

   private static void loadAudio() {
      try {
         // One failing clip ends the loop and leaves later clips unloaded. With Config flag 8 only
         // clips 0 and 1 load. Indexes below cacheLimit load as MIDI, the rest as WAV unless flag
         // 33554432 is set.
         for(int i = 0; i < (Config.hasExtraSounds() ? 17 : 10); ++i) {
            if ((Config.flags & 8) == 0 || i == 0 || i == 1) {
               if (i < cacheLimit) {
                  audioClips[i] = (new SoundPlayer()).loadPlayer(resourcePath + "/" + audioIds[i] + ".mid", "audio/midi");
               } else if ((Config.flags & 33554432) == 0) {
                  audioClips[i] = (new SoundPlayer()).loadPlayer(resourcePath + "/" + audioIds[i] + ".wav", "audio/x-wav");
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final void syncRecordStore(boolean save) {
      try {
         RecordStore store;
         // Record 1 is the first ID a record store hands out. With an empty store, a load leaves
         // saveData2 as it is and a save adds the record.
         if ((store = RecordStore.openRecordStore("sxrlz-1", true)).getNumRecords() > 0) {
            if (save) {
               store.setRecord(1, saveData2, 0, bufferSize);
            } else {
               // RecordStore.getRecord throws if the record is longer than the buffer; the
               // exception is only printed.
               store.getRecord(1, saveData2, 0);
               bufferDirty = true;
            }

            store.closeRecordStore();
         } else if (save) {
            store.addRecord(saveData2, 0, bufferSize);
            store.closeRecordStore();
         } else {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final void setNextState(int value) {
      cacheHits = value;
   }

   public static final void playSound(int id) {
      SoundPlayer.playSound(id, 1);
   }

   /**
    * The value given to SoundPlayer.playSound for a stage; any Actor.activeActor overrides it with
    * 7, and unlisted stages give -1.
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

   private static void restartAudio() {
      SoundPlayer.stopSounds();
      SoundPlayer.playSound(soundChannel(stageIndex), -1);
   }

   // 8.8 fixed-point multiplication with rounding
   public static final int multiplyFixed(int value, int factor) {
      // The long product keeps value*factor from overflowing int, and adding 128 (half of 256)
      // rounds to nearest. Example: 512 (2.0) times 384 (1.5) gives (196608 + 128) >> 8 = 768,
      // i.e. 3.0.
      return (int)((long)value * (long)factor + 128L >> 8);
   }

   // Replaces each occurrence of target in text with replacement.
   private static String replaceText(String text, String target, String replacement) {
      StringBuffer buffer = new StringBuffer(text);
      int length = target.length();
      // Holds up to 14 match positions plus the -1 that ends the list.
      int[] positions = new int[15];

      int index;
      for(index = 0; (positions[index] = buffer.toString().indexOf(target)) != -1; ++index) {
         for(int j = 0; j < length; ++j) {
            buffer.deleteCharAt(positions[index]);
         }
      }

      index = 0;

      while(positions[index] != -1) {
         buffer.insert(positions[index++], replacement).toString();
         if (positions[index] != -1) {
            // Each earlier insertion moved this spot right by one replacement length; in the
            // example 2 becomes 2 + 2*1 = 4.
            positions[index] += replacement.length() * index;
         }
      }

      return positions[0] != -1 ? buffer.toString() : text;
   }
}
