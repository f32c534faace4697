import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method works on one shared level at a time.
 */
final class GameCanvas extends Canvas implements Renderable, GameTicker, Runnable {

    private static BitmapFont backLayer;
    private static BitmapFont frontLayer;
    public static BitmapFont[] sprites;
    private static Graphics screenGraphics;
    public static boolean running;
    private static int lastScreenState;
    public static int[] ballPos;
    public static int ballRadius;
    public static int ballGravity;
    public static Sprite activeSprite;
    public static Sprite activeScreen;
    private static int pendingIndex;
    public static boolean confirming;
    static int[] levelTypes;
    public static int currentLevel;
    public static int[] flags;
    public static boolean hasSave;
    private static boolean backdropDrawn;
    static int frameCount;
    private static String mapName;
    public static int[][] levelData;
    public static int entityCount;
    public static int[] durations;
    public static boolean dialogOpen;
    public static long activeItem;
    public static long startTime;
    public static int counter;
    private static boolean bonusAvailable;
    public static boolean flagJ;
    public static int bannerTarget;
    public static int bannerOffset;
    private static Sprite heldSprite;
    public static byte bufferedFlagA;
    public static byte bonusTime;
    private static byte defaultDuration;
    private static byte defaultRange;
    public static String playerName;
    private static Sprite overlaySprite;
    public static int bonus;
    private static int defaultBonus;
    public static int score;
    public static int coinTotal;
    private static byte[] panelIds;
    private static byte[] panelLevels;
    private static Image backBuffer;
    private static Graphics bufferGraphics2;
    private static boolean bufferReady;
    private static boolean drawEnabled;
    public static Sprite player;
    public static Sprite focusItem;
    public static Sprite anchor;
    public static Sprite exit;
    /**
     * frameDelay serves as the capacity of actors, spriteDataB and drawList.
     */
    public static int frameDelay;
    public static Sprite[] actors;
    public static int entityCount2;
    public static Sprite[] drawList;
    /**
     * This is a stack of actors indices freed by removeSprite, with freeCount as its depth.
     */
    private static int[] freeSlots;
    private static int freeCount;
    public static byte[] spriteData;
    public static byte[] spriteDataB;
    private static byte[] byteData;
    private static String[] labels;
    private static int[] intData;
    private static int mapWidth;
    private static int dataB;
    private static int dataC;
    private static int dataD;
    private static byte[] backTileIds;
    private static byte[] backTileFlags;
    private static byte[] tileMap2;
    private static byte[] byteBufD;
    private static byte[] byteBufE;
    private static int backStride;
    private static int mapRows;
    private static int counterC;
    public static int bankIndex;
    private static final String[] bankLabels;
    private static int[] bankOffsets;
    private static String[][] bankStrings;
    private static byte[][] bankBytes;
    private static short[][] bankShorts;
    private static byte[][][] bankCube;
    private static short[] scriptIds;
    private static short[] entryStates;
    private static int[][] entryOffsets;
    public static Sprite focus;
    static byte[] saveBuffer;
    public static int activeMode;
    private static int currentItem;
    private static int kernelB;
    private static int frameTimer;
    private static Random random;

    // Draws the tiles of both layers in the given tile range into the back buffer.
    // Each tile has two flip bits packed four to a byte.
    private static void drawTileRange(int x0, int y0, int x1, int y1) {
        for (int ty = y0; ty <= y1; ty++) {
            // Rows wrap every 13 and columns every 21 in 20-pixel tiles, so buffer cells are
            // reused as the view moves. Row 14 draws at y 0, and py 0 lands at y -20.
            int py = ty % 13;
            for (int tx = x0; tx <= x1; tx++) {
                int px = tx % 21;

                // Type 5 levels have no front layer, and steps 3 and 5 skip loading it.
                if (levelTypes[currentLevel] != 5) {
                    Graphics g = bufferGraphics2;
                    // The front index wraps x by counterC, so the front map repeats horizontally.
                    // y does not wrap.
                    int idx = tx % counterC + ty * counterC;
                    int dstY = py * 20 - 20;
                    int dstX = px * 20;
                    Graphics gfx = g;
                    if ((byteBufD[idx] & 0xff) != 255) {
                        int flipBits = 0;
                        int tileId = byteBufD[idx] & 0xff;
                        int packed = byteBufE[idx >> 2] & 0xff;
                        // The shift is (3 - (idx & 3)) * 2 because - binds tighter than <<, so the
                        // first tile of each byte uses the top two bits. For example, idx 5 reads
                        // byte 1 at shift 4, which is bits 5-4.
                        int flip = (packed >> (3 - (idx & 3) << 1)) & 3;
                        if (flip != 0) {
                            if ((flip & 1) != 0) flipBits = 1;
                            if ((flip & 2) != 0) flipBits |= 2;
                        }
                        int fx = 0, fy = 0;
                        // Each flipped axis moves the destination one 20-pixel tile forward before
                        // drawFrame gets the flip bits.
                        if ((flipBits & 1) != 0) dstX += 20;
                        if ((flipBits & 2) != 0) dstY += 20;
                        frontLayer.drawFrame(gfx, tileId, dstX, dstY, flipBits, fx, fy);
                    }
                }

                Graphics g = bufferGraphics2;
                int idx = tx + ty * backStride;
                int dstY = py * 20 - 20;
                int dstX = px * 20;
                Graphics gfx = g;
                // Only back indices are range-checked. 255 marks an empty cell in both layers.
                if (idx >= 0 && idx < backTileIds.length && (backTileIds[idx] & 0xff) != 255) {
                    int flipBits = 0;
                    int tileId = backTileIds[idx] & 0xff;
                    int packed = backTileFlags[idx >> 2] & 0xff;
                    // This uses the same packing as the front layer, so idx 6 reads byte 1 at
                    // shift 2.
                    int flip = (packed >> (3 - (idx & 3) << 1)) & 3;
                    if (flip != 0) {
                        if ((flip & 1) != 0) flipBits = 1;
                        if ((flip & 2) != 0) flipBits |= 2;
                    }
                    int fx = 0, fy = 0;
                    if ((flipBits & 1) != 0) dstX += 20;
                    if ((flipBits & 2) != 0) dstY += 20;
                    backLayer.drawFrame(gfx, tileId, dstX, dstY, flipBits, fx, fy);
                }
            }
        }
    }

    private static void drawOffscreen(int baseY, int baseX, int clipW, int clipH, int y, int x) {
        if (drawEnabled) {
            setClipRegion(y, x, clipW, clipH);
            // When x equals baseX, the image lands at -20 horizontally.
            screenGraphics.drawImage(backBuffer, 240 - (x - baseX) - 260, y - baseY, 0);
        }
    }

    public static void addSprite(Sprite e) {
        // -98 marks a sprite with no save slot.
        e.saveSlot = -98;
        // Slots freed by removeSprite are reused first, with the most recently freed taken first.
        if (freeCount > 0) {
            actors[freeSlots[--freeCount]] = e;
            return;
        }
        // Once entityCount2 reaches frameDelay and no slot is free, the sprite is dropped without
        // notice.
        if (entityCount2 >= frameDelay) return;
        actors[entityCount2++] = e;
    }

    public static void removeSprite(Sprite e) {
        if (e == null) return;
        for (int i = 0; i < entityCount2; i++) {
            if (actors[i] == e) {
                if (e.saveSlot != -98) spriteDataB[e.saveSlot] = -99;
                actors[i].dispose();
                actors[i] = null;
                // entityCount2 is not lowered, so actors keeps null holes that every loop up to
                // entityCount2 must skip.
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    public static Sprite findSpriteById(int id) {
        // player is held outside actors, so it is checked first.
        if (player != null && player.id == id) return player;
        for (int i = 0; i < entityCount2; i++) {
            if (actors[i] != null && actors[i].id == id) return actors[i];
        }
        return null;
    }

    // Each sprite takes 14 bytes of save data.
    public static void saveSprite(Sprite e, int index) {
        // state and frame keep their low 8 bits and positions their low 16 bits. Bytes 6-9 hold
        // timer and 10-13 hold value, so index 3 starts at byte 42.
        spriteData[index * 14] = (byte) e.state;
        spriteData[index * 14 + 1] = (byte) e.frame;
        writeShort(spriteData, index * 14 + 2, (short) e.posX);
        writeShort(spriteData, index * 14 + 4, (short) e.posY);
        writeInt(spriteData, index * 14 + 6, e.timer);
        writeInt(spriteData, index * 14 + 10, e.value);
    }

    /**
     * Object records are a count byte followed by that many little-endian 16-bit arguments, at
     * most 20. When keepExisting is false, spriteDataB is zeroed and each sprite's starting state
     * is written to spriteData. When it is true, the saved state is restored instead.
     */
    private static void loadSprites(boolean keepExisting) {
        short[] args = new short[20];
        int pos = 0;
        Sprite.resetAll();
        entityCount = 0;
        levelData = new int[10][];

        if (!keepExisting) {
            for (int i = 0; i < frameDelay; i++) spriteDataB[i] = 0;
        }

        int spriteIndex = 0;
        while (pos < byteData.length) {
            byte count = byteData[pos++];
            for (int j = 0; j < count; j++) {
                // The high byte is not masked, so arguments are signed: bytes 0x10 and 0xFF give
                // -240.
                args[j] = (short) ((byteData[pos++] & 0xFF) + (byteData[pos++] << 8));
            }

            Sprite e = new Sprite(args);
            // Type 0 sprites take no save slot, so save indices count only the other types.
            if (e.type != 0) {
                e.saveSlot = spriteIndex++;
                if (!keepExisting) {
                    saveSprite(e, spriteIndex - 1);
                } else {
                    // A record whose first saved byte is -99 is skipped before init, so that
                    // sprite is not recreated.
                    if (spriteData[(spriteIndex - 1) * 14] == -99) continue;
                    e.state = spriteData[(spriteIndex - 1) * 14] & 0x00FF;
                    e.frame = spriteData[(spriteIndex - 1) * 14 + 1] & 0x00FF;
                    e.posX = readShort(spriteData, (spriteIndex - 1) * 14 + 2);
                    e.posY = readShort(spriteData, (spriteIndex - 1) * 14 + 4);
                    e.timer = readInt(spriteData, (spriteIndex - 1) * 14 + 6);
                    e.value = readInt(spriteData, (spriteIndex - 1) * 14 + 10);
                }
            }

            e.init();

            // The first type 0 sprite becomes the player. Type 23 is initialised but never added
            // to actors.
            if (e.type == 0) {
                if (player == null) player = e;
            } else if (e.type != 23) {
                addSprite(e);
                // addSprite resets saveSlot to -98, so it is set again here. This reaches the new
                // sprite only when the free stack was empty and addSprite appended it.
                actors[entityCount2 - 1].saveSlot = spriteIndex - 1;
            }
        }
    }

    private static void clearSprites() {
        for (int i = 0; i < entityCount2; i++) {
            if (actors[i] != null) {
                actors[i].dispose();
                actors[i] = null;
            }
        }
        // Clearing both counters discards the free stack, so addSprite appends from slot 0 again.
        entityCount2 = 0;
        freeCount = 0;
        player = null;
        activeScreen = null;
        playerName = null;
        restoreTiles();
    }

    // Runs one step of level loading; returns true once all steps are done.
    private static boolean loadLevelStep(int step) {
        try {
            if (step == 1) {
                loadResourceBlob(1 + currentLevel);
                return false;
            }

            if (step == 2) {
                // The buffer is created only when absent. unloadLevel drops it, so a load after an
                // unload makes a new one.
                if (backBuffer == null) backBuffer = Image.createImage(260, 420);
                if (bufferGraphics2 == null) bufferGraphics2 = backBuffer.getGraphics();
                bufferReady = true;
                return false;
            }

            if (step == 3) {
                int lvl = currentLevel;
                if (levelTypes[lvl] != 5) {
                    openResource(bankLabels[lvl]);
                    byteBufD = readMapData(7);
                    byteBufE = readEntryBytes(9);
                    // readMapData overwrites mapWidth and dataB, so each layer's size must be
                    // copied before the next read. counterC takes the front width here.
                    counterC = mapWidth;
                    closeResource();
                }
                openResource(labels[lvl]);
                tileMap2 = readMapData(1);
                // The collision map width goes into bankIndex and backStride. The next readMapData
                // replaces mapWidth and dataB with entry 3's size, which dataC, dataD and
                // getCollision then use.
                bankIndex = mapWidth;
                backStride = mapWidth;
                mapRows = dataB;
                backTileIds = readMapData(3);
                backTileFlags = readEntryBytes(5);
                dataC = mapWidth * 20;
                dataD = dataB * 20;
                closeResource();
                for (int i = 0; i < tileMap2.length; i++) {
                    if (tileMap2[i] == -1) tileMap2[i] = 0;
                }
                pendingIndex = -1;
                return false;
            }

            if (step < 8) {
                int slot = step - 4;
                int sub = slot;
                int sub2 = slot;

                if (slot == 0) {
                    // "/13" opens at step 4 and closes at step 5, so those two steps must run back
                    // to back.
                    openResource("/13");
                    // panelIds holds two entries per level: the even index is the back panel and
                    // the odd index the front, so level 2 uses 4 and 5.
                    backLayer = createPanel(panelIds[currentLevel << 1]);
                } else if (sub2 == 1) {
                    if (levelTypes[currentLevel] != 5) {
                        frontLayer = createPanel(panelIds[1 + (currentLevel << 1)]);
                    }
                    byte level;
                    if ((level = panelLevels[currentLevel << 1]) > 0) {
                        frontLayer.applyVariant(level);
                    }
                    bufferReady = true;
                    closeResource();
                } else if (sub2 == 2) {
                    backLayer.useCache(1);
                    if (levelTypes[currentLevel] != 5) {
                        frontLayer.useCache(1);
                    }
                } else if (sub2 == 3) {
                    BitmapFont.allocCache(1, 100);
                }
                System.gc();
                return false;
            }

            if (step == 8) {
                int lvl = currentLevel;
                Sprite.levelFlag = false;
                backdropDrawn = false;
                activeMode = -1;
                openResource(labels[lvl]);
                byte[] data1 = readEntryBytes(0);
                byte[] data2 = readEntryBytes(6);
                closeResource();
                byteData = data1;
                byte[] script = data2;
                int pos = 0;
                pos++;
                // Script and entry counts are read as signed bytes. A count above 127 turns
                // negative, and the allocation throws, which the catch turns into a false return.
                short count = (short) script[0];
                bankCube = new byte[count][][];
                scriptIds = new short[count];
                entryOffsets = new int[count][];

                for (int i = 0; i < count; i++) {
                    scriptIds[i] = (short) ((script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    byte entryCount = script[pos++];
                    pos += 2;
                    bankCube[i] = new byte[entryCount][];
                    entryOffsets[i] = new int[entryCount];

                    for (int j = 0; j < entryCount; j++) {
                        // Entry layout: an op type byte, one more byte, two extra bytes for op
                        // types 2 and 3, then a little-endian group count.
                        int start = pos;
                        byte opType = (byte) script[pos++];
                        pos++;
                        switch (opType) {
                            case 2: pos += 2; break;
                            case 3: pos += 2; break;
                        }

                        short groupCount = (short) ((script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8));
                        pos += 2;
                        int groupStart = pos;
                        // Skip over the commands to find the entry's length.
                        for (int k = 0; k < groupCount; k++) {
                            pos += 2;
                            byte cmdCount = (byte) script[pos++];
                            for (int l = 0; l < cmdCount; l++) {
                                byte opcode;
                                // The opcode is a signed byte, so only 100 to 127 take this
                                // branch. Byte values above 127 read as negative and, like any
                                // opcode not listed below, take no operand bytes.
                                if ((opcode = script[pos++]) >= 100) {
                                    pos += getOpcodeOffset(opcode);
                                } else {
                                    switch (opcode) {
                                        case 21: case 41: case 11: case 12: case 31: pos += 2; pos += 2; break;
                                        case 42: case 32: case 22: pos++; break;
                                        case 43: case 44: case 23: case 24: pos += 4; break;
                                        case 34: case 35: case 36:
                                            // Opcodes 34, 35 and 36 take 4, 6 and 8 operand bytes:
                                            // ((opcode - 34) % 3 + 1) * 2, plus 2.
                                            pos += (((opcode - 34) % 3) + 1 << 1) + 2; break;
                                        case 37: case 38: case 39:
                                            // Opcodes 37, 38 and 39 take 2, 4 and 6 bytes, because
                                            // here the shift comes after the +1.
                                            pos += ((opcode - 34) % 3 + 1) << 1; break;
                                    }
                                }
                            }
                        }

                        int entryLen = pos - start;
                        bankCube[i][j] = new byte[entryLen + 2];
                        entryOffsets[i][j] = groupStart - start;
                        System.arraycopy(script, start, bankCube[i][j], 0, entryLen);
                        // Each copied entry gets two trailing bytes holding the offset of its
                        // first group from the entry start, low byte first.
                        bankCube[i][j][entryLen] = (byte) entryOffsets[i][j];
                        bankCube[i][j][entryLen + 1] = (byte) (entryOffsets[i][j] >> 8);
                    }
                }

                entryStates = new short[count];
                resetPageTable();
                return false;
            }

            if (step == 9) {
                // "/5" stays open through steps 10 to 41 and closes only at step 42. Those steps
                // read their panels from it and must run in order.
                openResource("/5");
                for (int i = 0; i < 32; i++) intData[i] = 0;

                // Mark which sprite resources the level's objects need.
                short[] args = new short[20];
                int i = 0;
                while (i < byteData.length) {
                    byte count = byteData[i++];
                    for (int j = 0; j < count; j++) {
                        args[j] = (short) ((byteData[i++] & 0xFF) + (byteData[i++] << 8));
                    }
                    // args[0] picks a resource slot. Types beyond the table, or mapped to -1, need
                    // no panel.
                    if (args[0] < Sprite.resourceSlots.length && Sprite.resourceSlots[args[0]] != -1) {
                        intData[Sprite.resourceSlots[args[0]]] = 1;
                    }
                }

                if (sprites[30] == null) {
                    sprites[30] = createPanel(30);
                    sprites[30].setRegion(0, 0, -1, -1);
                    BitmapFont font;
                    (font = sprites[30]).setPersistent(true);
                }
                if (sprites[31] == null) {
                    sprites[31] = createPanel(31);
                    sprites[31].setRegion(0, 0, -1, -1);
                    BitmapFont font;
                    (font = sprites[31]).setPersistent(true);
                }
                return false;
            }

            if (step < 42) {
                // Steps 10 to 41 cover panel slots 0 to 31 and load only those that step 9 marked.
                int slot = step - 10;
                if (intData[slot] == 1) {
                    // In level 1, slot 0 is loaded from entry 28 instead of entry 0.
                    if (slot == 0 && currentLevel == 1) {
                        sprites[slot] = createPanel(28);
                    } else {
                        sprites[slot] = createPanel(slot);
                    }
                    // Slots 0, 8 and 22 get caches of their own. Every other panel uses cache 0,
                    // which step 42 allocates after these calls.
                    if (slot != 0 && slot != 8 && slot != 22) {
                        sprites[slot].useCache(0);
                        return false;
                    }
                    if (slot == 0) {
                        BitmapFont.allocCache(4, 200);
                        sprites[slot].useCache(4);
                        return false;
                    }
                    if (slot == 8) {
                        BitmapFont.allocCache(5, 200);
                        sprites[slot].useCache(5);
                        return false;
                    }
                    if (slot == 22) {
                        // From level 5 on, slot 22 is kept whole and marked persistent instead of
                        // cached.
                        if (currentLevel < 5) {
                            BitmapFont.allocCache(6, 100);
                            sprites[slot].useCache(6);
                            return false;
                        }
                        sprites[slot].setRegion(0, 0, -1, -1);
                        BitmapFont font;
                        (font = sprites[slot]).setPersistent(true);
                        return false;
                    }
                }
                return false;
            }

            if (step == 42) {
                sprites[13] = createPanel(13);
                sprites[13].useCache(0);
                BitmapFont.allocCache(0, 160);
                closeResource();
                return false;
            }

            if (step == 43 || step == 44 || step == 45) return false;
            if (step == 46) {
                loadSprites(false);
                if (sprites[8] != null) {
                    openResource("/14");
                    byte[] data1 = readEntryBytes(0);
                    sprites[8].setData(0, data1);
                    byte[] data2 = readEntryBytes(1);
                    sprites[8].setData(1, data2);
                    closeResource();
                }
                return false;
            }

            // Every step up to 46 reports unfinished, and steps 43 to 45 do nothing. The first
            // step above 46 returns true.
            if (step <= 46) return false;
            return true;
        } catch (Exception ex) {
            // A failing step returns false like an unfinished one. The message text is built and
            // then dropped.
            new StringBuffer().append("ERROR while creating level : ").append(ex).append(" during step : ").append(step).toString();
            return false;
        }
    }

    private static void unloadLevel() {
        clearSprites();
        byteData = null;
        bufferGraphics2 = null;
        backBuffer = null;
        Sprite.resetAll();
        bankCube = null;
        scriptIds = null;
        entryStates = null;
        entryOffsets = null;
        System.gc();
        backTileIds = null;
        backTileFlags = null;
        tileMap2 = null;
        byteBufD = null;
        byteBufE = null;
        backLayer = null;
        frontLayer = null;
        if (heldSprite != null) {
            heldSprite.attached = null;
            heldSprite = null;
        }
        for (int i = 0; i < 32; i++) {
            // Panels 16, 25 and 31 survive unloading.
            if (sprites[i] != null && i != 16 && i != 25 && i != 31) {
                sprites[i] = null;
            }
        }
        for (int i = 0; i < frameDelay; i++) {
            if (drawList[i] != null) {
                drawList[i].attached = null;
                drawList[i] = null;
            }
        }
        // Bank 0 strings are kept; banks 1 to 8 are cleared.
        for (int i = 1; i < 9; i++) {
            int j = i;
            bankStrings[i] = null;
        }
        if (activeSprite != null) activeSprite.attached = null;
        activeSprite = null;
        overlaySprite = null;
        entityCount = 0;
        levelData = null;
        BitmapFont.freeCache(0);
        BitmapFont.freeCache(1);
        BitmapFont.freeCache(4);
        BitmapFont.freeCache(5);
        BitmapFont.freeCache(6);
        frameCount = -1;
        mapName = null;
        focus = null;
        System.gc();
    }

    private static void startLevel(boolean resume) {
        if (dialogOpen) {
            dialogOpen = false;
            startTime = -1L;
        }
        if (bonusAvailable && !resume && currentLevel == 0) {
            flagJ = true;
        }
        if (!resume) {
            Sprite.levelFlag = false;
        }
        clearPending();
        // Cache 0 is freed and then handed to panel 22.
        if (sprites[22] != null) {
            BitmapFont.freeCache(0);
            sprites[22].useCache(0);
        }
        clearSprites();
        loadSprites(resume);
        if (resume) {
            incrementStat(1);
            short saved;
            // A non-zero short at offset 22 marks saved in-level state. New starts write 0 there,
            // so a later resume takes the default branch.
            if ((saved = readShort(saveBuffer, 22)) != 0) {
                player.posX = readShort(saveBuffer, 23);
                player.posY = readShort(saveBuffer, 25);
                player.flipped = readShort(saveBuffer, 27) == 1;
                Sprite.savedProgress = readShort(saveBuffer, 29);
                Sprite.savedStatus = readShort(saveBuffer, 31);
                durations[0] = readShort(saveBuffer, 39);
                durations[3] = readShort(saveBuffer, 41);
                // The value is stored in seconds and kept in milliseconds, so 3 becomes 3000.
                durations[2] = readShort(saveBuffer, 43) * 1000;
                bufferedFlagA = (byte) readShort(saveBuffer, 33);
                bonusTime = (byte) readShort(saveBuffer, 35);
                bonus = (byte) readShort(saveBuffer, 37);
                durations[5] = readShort(saveBuffer, 53);
            } else {
                // durations[1] survives the stat reset.
                int savedDuration = durations[1];
                resetStats();
                durations[1] = savedDuration;
                setMenuFlags(currentLevel);
                bufferedFlagA = defaultDuration;
                bonusTime = defaultRange;
                bonus = defaultBonus;
            }
        } else {
            // Starting level 6 anew unloads and moves to level 5 on screen 9, returning before the
            // setup below.
            if (currentLevel == 6) {
                unloadLevel();
                clearPending();
                currentLevel = 5;
                changeScreen(9);
                return;
            }
            resetStats();
            setMenuFlags(currentLevel);
            writeShort(saveBuffer, 22, (short) 0);
            bufferedFlagA = defaultDuration;
            bonusTime = defaultRange;
            bonus = defaultBonus;
        }
        Sprite.settings[1] = bufferedFlagA;
        resetPageTable();
        resetCamera();
        initHud();
        Sprite.currentEntry = Sprite.entries[counter];
        lastScreenState = -1;
        bannerOffset = 140;
        bannerTarget = 0;
        frameTimer = 0;
        changeScreen(8);
        // startTime is restored only on a resume with no focusItem; otherwise it is -1.
        if (resume && focusItem == null) {
            startTime = activeItem;
        } else {
            dialogOpen = false;
            startTime = -1L;
        }
        Sprite.selectedIndex = -1;
        // A resume sets score from coinTotal, and a new start clears both.
        if (!resume) {
            score = 0;
            coinTotal = 0;
        } else {
            score = coinTotal;
        }
        bannerTarget = 0;
        frameTimer = 0;
        focus = null;
        frameCount = -1;
        kernelB = 0;
        currentItem = 0;
    }

    // Reads a map layer and then its width and height from the following entry.
    private static byte[] readMapData(int size) {
        byte[] data = readEntryBytes(size);
        seekAndReadSize(size + 1);
        mapWidth = readNextValue();
        dataB = readNextValue();
        return data;
    }

    public static int getCollision(int x, int y) {
        // Every cell outside the map, on any side, reads as 20.
        if (x < 0 || x >= mapWidth || y >= dataB) return 20;
        if (y < 0) return 20;
        return tileMap2[x + y * mapWidth];
    }

    public static void setCollision(int x, int y, int value) {
        // Writes outside the map are ignored.
        if (x < 0 || y < 0 || x >= mapWidth || y >= dataB) return;
        tileMap2[x + y * mapWidth] = (byte) value;
    }

    // Table lookup with 256 steps per full turn.
    public static int sinDegrees(int deg) {
        while (deg < 0) deg += 360;
        // The index runs 0 to 255: 90 degrees gives 64, 359 gives 255, and 360 wraps to 0.
        return bankOffsets[(deg % 360 << 8) / 360];
    }

    public static int cosDegrees(int deg) {
        // 90 - deg may be negative, and sinDegrees brings it into range, so 180 reads index 192.
        return sinDegrees(90 - deg);
    }

    /**
     * first is not used and min is fixed at 0. The result lies in 0 to limit - 1 for a positive
     * limit, and limit 0 returns 0.
     */
    public static int randomRange(int first, int limit) {
        int max = limit;
        int min = 0;
        if (max != min) {
            int nextInt;
            return min + ((nextInt = random.nextInt()) < 0 ? -nextInt : nextInt) % (max - min);
        }
        return max;
    }

    // Octagonal approximation of the Euclidean distance.
    public static int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) return 0;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int small = dx > dy ? dy : dx;
        // This is about max + 3/8 of min, with each shift rounding down. 3 and 4 give 6, and 8 and
        // 8 give 11 against 11.3.
        return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);
    }

    private static BitmapFont createPanel(int index) {
        BitmapFont font = new BitmapFont();
        font.load(readEntryBytes(index), 0);
        return font;
    }

    public static BitmapFont getPanel(int index) {
        return sprites[index];
    }

    // Loads a string bank: a little-endian count, then one offset per string, then the text.
    private static void loadResourceBlob(int index) {
        openResource("/15");
        bankBytes[index] = readEntryBytes(index);
        closeResource();
        byte[] data = bankBytes[index];
        int count = ((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
        bankShorts[index] = new short[count + 1];
        int pos = 4;
        // Text starts after the count and the count four-byte offsets, so 3 strings put it at byte
        // 16.
        int base = 4 + (count << 2);
        bankShorts[index][0] = (short) base;
        for (int k = 0; k < count; k++) {
            // Each stored offset marks where string k ends, relative to the text start. Entry k
            // opens string k and entry k + 1 closes it, and offsets must fit in a short.
            bankShorts[index][k + 1] = (short) (base + (((data[pos + 3] & 0xFF) << 24) | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 1] & 0xFF) << 8) | (data[pos] & 0xFF)));
            pos += 4;
        }
    }

    static String readString(int bank, int idx) {
        // An out-of-range index, an empty string or a decode failure all give "".
        if (idx < 0 || idx >= bankShorts[bank].length - 1) return "";
        int len;
        if ((len = (bankShorts[bank][idx + 1] & 0xFFFF) - (bankShorts[bank][idx] & 0xFFFF)) == 0) return "";
        try {
            return new String(bankBytes[bank], bankShorts[bank][idx], len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    static int writeByte(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        return pos;
    }

    static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte) value;
        // The low byte goes first, and the return value is the position after both bytes.
        buf[pos++] = (byte) (value >>> 8);
        return pos;
    }
}
