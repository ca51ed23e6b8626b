import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    public static Animation gameData;
    public static Animation[] sprites;
    private static Image titleImage;
    private static Image[] backgroundImages;
    public static Random random;
    public static Graphics graphics;
    public static boolean frameDone;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int canvasWidth;
    public static int canvasHeight;
    public static long startTime;
    public static final int[] colorTable;
    public static int elapsedMillis;
    public static int message;
    public static boolean demoMode;
    public static int bonus;
    public static int screenIndex;
    public static int frameCount2;
    public static boolean autoFire;
    public static int[] scrollBounds;
    public static final int[] mapBossIds;
    public static Actor player;
    public static Actor boss;
    private static boolean inputLocked2;
    public static int animTick;
    public static final int[][] transforms;
    public static final int[] hitPoints;
    public static int stageIndex;
    public static int fadeAlpha;
    public static int stepCounter;
    public static String statusText;
    private static Graphics bufferGraphics;
    public static Actor[] actors;
    public static int levelScore;
    public static int levelTime;
    public static int mapWidth;
    public static int mapHeight2;
    private static byte[] dataA;
    private static byte[] collisionData;
    private static byte[] backgroundData;
    private static byte[] dataD;
    private static byte[] dataE;
    public static int blockWidth;
    public static int levelRows;
    public static int levelHeightTiles;
    private static String[][] labels;
    public static final int[] skillTextIds;
    private static int layerIndex;
    public static int cycleIndex;
    private static byte[][] actionTable;
    public static boolean canSpawn;
    public static boolean altIcon;
    public static String resourcePath;

    private static void loadStage(int index, boolean full) throws Exception {
        if (!skipStageHeader()) {
            levelRows = levelScore;
            backgroundData = readResource(resourcePath + "/" + stageIndex + ".stage", 0);
            blockWidth = levelScore;
            levelHeightTiles = levelTime;
            // Six entries, so stageIndex must stay in 0..5.
            blockWidth = (new int[]{16, 16, 24, 24, 15, 15})[stageIndex];
            levelHeightTiles = 16;
        }
        // A partial load keeps the previous collision map. Stage 4 keeps it in block 4 because
        // block 3 holds dataE.
        if (full) {
            if (stageIndex == 4) {
                collisionData = readResource(resourcePath + "/" + stageIndex + ".stage", 4);
            } else {
                collisionData = readResource(resourcePath + "/" + stageIndex + ".stage", 3);
            }
        }
        dataA = readResource(resourcePath + "/" + stageIndex + ".stage", 1);
        dataD = readResource(resourcePath + "/" + stageIndex + ".stage", 2);
        if (stageIndex == 4) {
            dataE = readResource(resourcePath + "/" + stageIndex + ".stage", 3);
        }
        // These fixed sizes are set after the reads and bound getTile and setTile. At 20 units per
        // tile the map spans 123*20 = 2460 by 107*20 = 2140.
        levelScore = 123;
        levelTime = 107;
        mapWidth = levelScore * 20;
        mapHeight2 = levelTime * 20;
        if (full) {
            for (int i = 0; i < collisionData.length; i++) {
                // Bytes of -1 count as empty tile 0.
                if (collisionData[i] == -1) {
                    collisionData[i] = 0;
                }
            }
        }
    }

    /**
     * After this, getTile and setTile need loadStage(..., true) to run again before they can be
     * used.
     */
    private static void unloadStage() {
        dataA = null;
        dataD = null;
        dataE = null;
        collisionData = null;
        backgroundData = null;
    }

    public static final int getTile(int x, int y) {
        // Left, right or below the map reads as tile 24, except on stages whose hitPoints entry is
        // 2, where it reads as 0. Above the top, inside the columns, always reads as 24.
        if (!(x >= 0 && x < levelScore && y < levelTime)) {
            if (hitPoints[stageIndex] != 2) {
                return 24;
            }
            return 0;
        }
        if (y < 0) {
            return 24;
        }
        // Rows are levelScore tiles wide, so (5, 2) is index 5 + 2*123 = 251.
        return collisionData[x + y * levelScore];
    }

    public static final void setTile(int x, int y, int r) {
        // Writes outside the map are dropped, and r is truncated to a byte.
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
        int i = dmax * 1007 + dmin * 441;

        // The 40/1024 correction applies only when the smaller side is more than a sixteenth of
        // the larger one.
        if (dmax < (dmin << 4)) {
            i -= (dmax * 40);
        }

        return (i + 512 >> 10);
    }

    public static final int sin(int r) {

        while (r < 0) {
            r += 360;
        }
        // This maps degrees 0..359 to table slots 0..255, so 90 degrees reads slot 64. A large
        // negative angle takes one loop pass per 360 degrees.
        return Animation.actionScript[(r % 360) * 256 / 360];
    }

    public static final int cos(int r) {
        // 90 - r is often negative, and sin's loop brings it back into range.
        return sin(90 - r);
    }

    public static final int randomRange(int min, int max) {
        if (max != min) {
            int t;
            if ((t = random.nextInt()) < 0) {
                t *= -1;
            }
            // When max > min the result lies in [min, max), with max excluded. Equal bounds return
            // max.
            return min + t % (max - min);
        } else {
            return max;
        }
    }

    private static Animation loadSprite(int id) throws Exception {
        // Callers must allow for null sprites. With flag 1, sprite 52 is never loaded, so drawMenu
        // draws text instead.
        if ((Config.flags & 1) != 0 && id == 52) {
            return null;
        }
        if ((Config.flags & 8) != 0 && id != 33 && id != 0 && id != 1 && id != 4 && id != 5 && id != 6 && id != 7 && id != 30 && id != 31 && id != 9 && id != 10) {
            return null;
        }
        Animation sprite = new Animation();
        sprite.load(resourcePath + "/" + id + ".sprite", resourcePath + "/" + id + ".png");
        return sprite;
    }

    public static final Animation getSprite(int id) {
        return sprites[id];
    }

    private static void loadStrings(int group) throws Exception {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/words.txt"));
        byte[] bytes = new byte[Config.usesFixedWordsSize() ? 15244 : stream.available()];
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
                // A line without "=" gives indexOf -1, so the whole line is kept. Otherwise the
                // text after the first "=" is kept. The group must hold no more entries than its
                // count line declares.
                labels[group][entry] = value.substring(value.indexOf("=") + 1);
            }
            entry++;
        }
        // This runs whatever group was requested. Entry 29 of group 0 is substituted for "#SK" in
        // the listed entries and then nulled, so getString(0, 29) returns null afterwards.
        String skillName = labels[0][29];
        for (int i = 0; i < skillTextIds.length; i++) {
            int id = skillTextIds[i];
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

    public static final String getString(int group, int index) {
        if (group >= 0 && group < labels.length) {
            // labels[group] must be loaded, because clearStrings leaves it null. An index out of
            // range yields "".
            if (index >= 0 && index < labels[group].length) {
                if (group == 0) {
                    // Flag 0x20 is tested before the platform overrides, so it wins for entry 33.
                    if ((Config.flags & 0x20) != 0 && index == 33) {
                        return "\u786e\u5b9a\u952e\u62165\u952e: \u653b\u51fb^0\u952e: \u4f7f\u7528\u9b54\u6cd5\u653b\u51fb^7\u952e: \u5207\u6362\u653b\u51fb\u65b9\u5f0f^\u53f3\u8f6f\u952e\uff1a\u83dc\u5355\u3001\u786e\u5b9a\u3001\u7ee7\u7eed\u3001\u9009\u62e9\u201c\u662f\u201d^\u5de6\u8f6f\u952e\uff1a\u5c5e\u6027\u3001\u8df3\u8fc7\u3001\u8fd4\u56de\u3001\u9009\u62e9\u201c\u5426\u201d";
                    }
                    if (Config.platform == 22) {
                        if (index == 32) {
                            return "4\u952e\uff1a\u5411\u5de6\u79fb\u52a8^6\u952e\uff1a\u5411\u53f3\u79fb\u52a8^8\u952e\uff1a\u8e72\u4e0b^2\u952e\uff1a\u5411\u4e0a\u8df3\u8d77^1\u952e\uff1a\u5de6\u4e0a\u65b9\u659c\u8df3^3\u952e\uff1a\u53f3\u4e0a\u65b9\u659c\u8df3";
                        }
                        if (index == 33) {
                            return "5\u952e: \u653b\u51fb^0\u952e\u6216\u89e6\u6478\u5c4f\u5e55\u4e2d\u4e0b\u65b9\uff1a: \u4f7f\u7528\u9b54\u6cd5\u653b\u51fb^7\u952e: \u5207\u6362\u653b\u51fb\u65b9\u5f0f^\u89e6\u6478\u5c4f\u5e55\u5de6\u4e0b\u65b9\uff1a\u83dc\u5355\u3001\u786e\u5b9a\u3001\u7ee7\u7eed\u3001\u9009\u62e9\u201c\u662f\u201d^\u89e6\u6478\u5c4f\u5e55\u53f3\u4e0b\u65b9\uff1a\u5c5e\u6027\u3001\u8df3\u8fc7\u3001\u8fd4\u56de\u3001\u9009\u62e9\u201c\u5426\u201d";
                        }
                    }
                    if (Config.platform == 11) {
                        if (index == 32) {
                            return "\u5de6\u952e\uff1a\u5411\u5de6\u79fb\u52a8^\u53f3\u952e\uff1a\u5411\u53f3\u79fb\u52a8^\u4e0a\u952e\uff1a\u5411\u4e0a\u8df3\u8d77^\u4e0b\u952e\uff1a\u8e72\u4e0b";
                        }
                        if (index == 33) {
                            return "\u786e\u5b9a\u952e: \u653b\u51fb^\u89e6\u6478\u5c4f\u5e55\u5de6\u4e0b\u65b9\uff1a\u83dc\u5355\u3001\u786e\u5b9a\u3001\u7ee7\u7eed\u3001\u9009\u62e9\u201c\u662f\u201d^\u89e6\u6478\u5c4f\u5e55\u53f3\u4e0b\u65b9\uff1a\u5c5e\u6027\u3001\u8df3\u8fc7\u3001\u8fd4\u56de\u3001\u9009\u62e9\u201c\u5426\u201d^\u89e6\u6478\u5c4f\u5e55\u4e2d\u4e0b\u65b9\uff1a: \u4f7f\u7528\u9b54\u6cd5\u653b\u51fb^\u89e6\u6478\u5c4f\u5e55\u5176\u4ed6\u533a\u57df\uff1a\u5207\u6362\u653b\u51fb\u65b9\u5f0f";
                        }
                    }
                    if (Config.platform == 12) {
                        if (index == 32) {
                            return "\u5de6\u952e\uff1a\u5411\u5de6\u79fb\u52a8^\u53f3\u952e\uff1a\u5411\u53f3\u79fb\u52a8^\u4e0a\u952e\uff1a\u5411\u4e0a\u8df3\u8d77^\u4e0b\u952e\uff1a\u8e72\u4e0b";
                        }
                        if (index == 33) {
                            return "\u786e\u5b9a\u952e: \u653b\u51fb^\u5de6\u8f6f\u952e\u6216\u89e6\u6478\u5c4f\u5e55\u5de6\u4e0b\u65b9\uff1a\u83dc\u5355\u3001\u786e\u5b9a\u3001\u7ee7\u7eed\u3001\u9009\u62e9\u201c\u662f\u201d^\u53f3\u8f6f\u952e\u6216\u89e6\u6478\u5c4f\u5e55\u53f3\u4e0b\u65b9\uff1a\u5c5e\u6027\u3001\u8df3\u8fc7\u3001\u8fd4\u56de\u3001\u9009\u62e9\u201c\u5426\u201d^\u89e6\u6478\u5c4f\u5e55\u4e2d\u4e0b\u65b9\uff1a: \u4f7f\u7528\u9b54\u6cd5\u653b\u51fb^\u89e6\u6478\u5c4f\u5e55\u5176\u4ed6\u533a\u57df\uff1a\u5207\u6362\u653b\u51fb\u65b9\u5f0f";
                        }
                    }
                    // Touch devices: key names in the text are replaced by screen areas
                    if (Config.platform == 11 || Config.platform == 12) {
                        int pos;
                        // Only the first pattern found, in this order, is replaced, so one string
                        // never gets two substitutions. Each replacement resumes after the number
                        // of characters given in its substring call.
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
                                    + labels[group][index].substring(pos3 + 2);
                        }
                    }
                    // On platforms 11 and 12 a match here would already have returned above, so in
                    // effect this serves platform 22.
                    int pos;
                    if ((Config.platform == 11 || Config.platform == 12 || Config.platform == 22)
                            && (pos = labels[group][index].indexOf("\u6309\u53f3\u8f6f\u952e")) > -1) {
                        return labels[group][index].substring(0, pos)
                                + "\u89e6\u6478\u5c4f\u5e55\u53f3\u4e0b\u65b9"
                                + labels[group][index].substring(pos + 2);
                    }
                }
                return labels[group][index];
            }
            return "";
        }
        return "";
    }

    public static final int writeByte(byte[] data, int offset, int value) {
    data[offset++] = (byte) value;return offset;}
    /**
     * Stores the value little-endian, low byte first, unlike the big-endian length prefixes of
     * resources. Returns the offset just past the written bytes.
     */
    public static final int writeShort(byte[] data, int offset, short value) {
    data[offset++] = (byte) ((value)&0xff);
    data[offset++] = (byte) ((value>>>8)&0xff);return offset;
    }
    /**
     * 0x12345678 is stored as 78 56 34 12. Returns offset + 4.
     */
    public static final int writeInt(byte[] data, int offset, int value) {
    data[offset++] = (byte) ((value)&0xff);
    data[offset++] = (byte) ((value>>>8)&0xff);
    data[offset++] = (byte) ((value>>>16)&0xff);
    data[offset++] = (byte) ((value>>>24)&0xff);
    return offset;}
    public static final byte readByte(byte[] data, int offset) {
    return data[offset];}
    private static short readShort(byte[] data, int offset) {
    // The cast sign-extends, so bytes FF FF read back as -1.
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
            while (skip-- > 0) {
                stream.skip(stream.read() << 8 | stream.read() & 0xff);
            }
            data = new byte[stream.read() << 8 | stream.read() & 0xff];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    private static void drawTitle() {
        checkKeySequence();
        setClipRect(0, 0, screenWidth, screenHeight);
        if (titleImage == null) {
            loadLogoImages(true);
        }
        drawSprite(titleImage, 0, 0, 0);
        frameCount2++;
        if ((Config.flags & 8) == 0) {
            // Intro timeline in frames: 0-3 image 0, 4-5 image 1, 5-9 image 2 (frame 5 draws
            // both), 10-11 images 0 and 3. From frame 12 on, the final layout and the menu show.
            // Flag 8 skips the intro images.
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
                if ((Config.flags & 8) == 0) {
                    drawSprite(backgroundImages[0], (screenWidth >> 1) + 15, (screenHeight >> 2) * 3 + 10, Graphics.BOTTOM | Graphics.HCENTER);
                }
                drawSprite(backgroundImages[3], screenWidth >> 1, (screenHeight >> 2) * 3 - 50, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        if (frameCount2 >= 12) {
            if ((Config.flags & 8) == 0) {
                drawSprite(backgroundImages[0], (screenWidth >> 1) + 15, (screenHeight >> 2) * 3 + 10, Graphics.BOTTOM | Graphics.HCENTER);
            }
            drawSprite(backgroundImages[4], screenWidth >> 1, (screenHeight >> 2) * 3 + 20, Graphics.BOTTOM | Graphics.HCENTER);
            drawSprite(backgroundImages[5], screenWidth >> 1, screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);

        }

        if (canSpawn) {
            gameData.drawCount = 0;
        }

        // Stage selection
        if (canSpawn) {
            graphics.setColor(16777215);
            graphics.drawString("关卡 :" + (stageIndex + 1), 0, 10, 0);
            // Key 1 steps through stages 0..4 and wraps. Key 2048 drops the title images before
            // leaving, so they are reloaded on the next visit.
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
        gameData.drawCount = 0;
        if (frameCount2 >= 12) {
            // On a 240x320 screen with channel bit 2 clear and layer 0, y = 90 + 4*9 = 126.
            // Otherwise layer 0 adds 36 and other layers add 18. Channel bit 2 subtracts 22, and a
            // height other than 320 subtracts 60.
            drawMenu( layerIndex, screenWidth / 3, 90 + (((ChannelConfig.channel & 2) != 0) ? -22 : 0) + (screenHeight != 320 ? -60 : 0) + menuOffset() * 9);
            gameData.drawCount = 0;
            if (inputLocked2) {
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

    private static int menuOffset() {
        int ofs = 0;
        // Layer 0 sits two extra rows of 9 lower than the other layers.
        if (layerIndex == 0) {
            ofs += 2;
        }
        ofs += 2;
        return ofs;
    }

    private static void drawMenu(int group, int x, int y) {
        int count = 0;

        for (int i = 0; i < actionTable[group].length; i++) {
            // In groups 0 and 2, action 5 is always hidden, and action 4 is shown only when
            // channel bit 2 is set. Hidden items do not advance count, so the visible ones close
            // up.
            if ((group == 0 || group == 2) && (ChannelConfig.channel & 2) == 0 && (actionTable[group][i] == 4 || actionTable[group][i] == 5)) {
                continue;
            }
            if ((group == 0 || group == 2) && (ChannelConfig.channel & 2) != 0 && (actionTable[group][i] == 5)) {
                continue;
            }
            int drawX = x;
            String s = getMenuString(group, i);

            // cycleIndex is compared with the raw table index, not with the visible position.
            if ( cycleIndex == i ) {
                if ((Config.flags & 1) == 0) {
                    if (actionTable[group][i] == 6) {
                        // Sprite 52 uses state 1 for the selected item and state 0 for the others.
                        // The frame is the action id, except action 6, which takes frame 10 or 11
                        // by altIcon. Sprite rows are 22 apart and text rows 18 apart. Group 1
                        // keeps a single column, and other groups step each item 17 to the right.
                        sprites[52].draw(graphics, 1, (altIcon ? 11 : 10), group == 1 ? drawX : drawX + count * 17, 22 * count + y, 0);
                    } else {
                        sprites[52].draw(graphics, 1, actionTable[group][i], group == 1 ? drawX : drawX + count * 17, 22 * count + y, 0);
                    }
                } else {
                    if (actionTable[group][i] == 6) {
                        gameData.drawColoredText(graphics, s + (altIcon ? getString(0, 24) : getString(0, 23)), 16717077, (group == 1) ? drawX : drawX + count * 17,
                                 18 * count + y, 3);

                    } else {
                        gameData.drawColoredText(graphics, s, 16717077, (group == 1) ? drawX : drawX + count * 17,
                                 18 * count + y, 3);
                    }
                }
                count++;
            } else {
                if ((Config.flags & 1) != 0) {
                    if (actionTable[group][i] == 6) {
                        gameData.drawText(graphics, s + (altIcon ? getString(0, 24) : getString(0, 23)), (group == 1) ? drawX : drawX + count * 17,
                                 18 * count + y, 3);

                    } else {
                        gameData.drawText(graphics, s,  (group == 1) ? drawX : drawX + count * 17,
                                 18 * count + y, 3);
                    }

                } else {
                    if (actionTable[group][i] == 6) {
                        sprites[52].draw(graphics, 0, (altIcon ? 11 : 10), (group == 1) ? drawX : drawX + count * 17, 22 * count + y, 0);
                    } else {
                        sprites[52].draw(graphics, 0, actionTable[group][i], group == 1 ? drawX : drawX + count * 17,
                                      22 * count + y, 0);
                    }
                }
                count++;
            }
        }
        animTick++;
        drawSoftKeys(group == 1 ? getString(0, 18) : "", getString(0, 21));
    }
}
