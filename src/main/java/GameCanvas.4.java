import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas
extends Canvas
implements Renderable,GameTicker,Runnable {
    private static BitmapFont font;
    public static BitmapFont[] sprites;
    private static Graphics screenGraphics;
    public static boolean running;
    public static int screenId;
    public static int stateTicks;
    public static long elapsedTime;
    public static int cameraX;
    public static int cameraY;
    public static int bonusCount;
    public static int clampMinX;
    public static int clampMaxX;
    public static int menuIndex;
    private static int backgroundId;
    public static int ballRadius;
    public static Sprite activeScreen;
    public static boolean needsRedraw;
    private static boolean hardMode;
    static int[] levelTypes;
    public static int currentLevel;
    public static int[] levelValues;
    public static boolean gameFlag;
    private static boolean backdropDrawn;
    private static boolean bannerActive;
    static int frameCount;
    private static int keyRepeat;
    private static String mapName;
    public static int[][] levelData;
    public static int entityCount;
    private static int difficultyLevel;
    public static int[] durations;
    private static int[][] enemySpawnTable;
    public static boolean dialogOpen;
    public static long activeItem;
    public static long startTime;
    public static int cursor;
    public static boolean flagJ;
    private static int savedCursor;
    private static int jumpCount;
    private static int activeTransitions;
    private static boolean blinkHighlight;
    private static int dialogTarget;
    public static int bannerTarget;
    public static int bannerOffset;
    private static Sprite hudTop;
    private static Sprite heldSprite;
    public static byte bufferedFlagA;
    public static byte bonusTime;
    public static int coinCount;
    public static String playerName;
    public static int cursorPos;
    private static boolean flagV;
    private static boolean flagW;
    public static int score;
    private static boolean bufferReady;
    private static int cacheX0;
    private static int cacheY0;
    private static int cacheX1;
    private static int cacheY1;
    public static Sprite player;
    public static Sprite exit;
    public static Sprite[] actors;
    public static int entityCount2;
    public static Sprite[] drawList;
    public static int drawCount;
    private static Sprite[] effects;
    private static int effectCount;
    private static int mapWidth;
    private static byte[] tileMap2;
    private static int backStride;
    private static int mapRows;
    public static int score2;
    private static boolean cacheFlagA;
    private static boolean cacheFlagB;
    public static Sprite focus;
    private static boolean debugGrid;
    private static Menu touchHandler;
    private static boolean hasPendingInput;
    private static int blinkPhase;
    private static String[] kernelNames;
    private static int inputCounter;
    private static int frameTimer;

    private static void updateTitle2() {
        // Unless the content is unlocked or the level is 6, the cursor is pinned to the second
        // entry and cannot move.
        if (Sprite.unlocked || currentLevel == 6) {
            if (GameCanvas.isPressed(0x4004)) {
                if (cursor != 0) {
                    GameCanvas.requestState(16);
                }
                needsRedraw = true;
                cursor = 0;
            } else if (GameCanvas.isPressed(0x8100)) {
                if (cursor != 1) {
                    GameCanvas.requestState(16);
                }
                needsRedraw = true;
                cursor = 1;
            }
        } else {
            cursor = 1;
        }
        if (needsRedraw) {
            GameCanvas.setFlippedClip(screenGraphics, 0, 0, 400, 240);
            screenGraphics.setColor(51);
            GameCanvas.fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            GameCanvas.readString(0, 17);
            GameCanvas.readString(0, 16);
            font.setStyle(3);
            font.drawWrapped(screenGraphics, GameCanvas.readString(0, 84), 200, 48, 3);
            sprites[25].drawFrameAligned(screenGraphics, 40, 200, 104, 0, 0, 0, 3);
            sprites[25].drawFrameAligned(screenGraphics, 40, 200, 154, 0, 0, 0, 3);
            // The highlight blinks on even transition counts. Its y is 94 for entry 0 and 144 for
            // entry 1.
            if (touchHandler.selected == cursor && activeTransitions % 2 == 0) {
                sprites[25].drawFrameAligned(screenGraphics, 41, 190, 50 * cursor + 98 - 4, 0, 0, 0, 3);
            }
            if (!Sprite.unlocked && currentLevel != 6) {
                font.setStyle(2);
            } else {
                font.setStyle(3);
            }
            if (activeTransitions % 2 == 0 && touchHandler.selected == 0) {
                font.setStyle(4);
            }
            font.drawText(screenGraphics, GameCanvas.readString(0, 85), 200, 102, 3);
            font.setStyle(3);
            if (activeTransitions % 2 == 0 && touchHandler.selected == 1) {
                font.setStyle(4);
            }
            font.drawText(screenGraphics, GameCanvas.readString(0, 86), 200, 152, 3);
            GameCanvas.readString(0, 17);
            needsRedraw = false;
        }
        if (touchHandler.selected != -1 && hasPendingInput || blinkHighlight) {
            GameCanvas.setPendingX(4);
            // Confirmation waits until the transition count reaches dialogTarget, so the selection
            // only takes effect after the animation ends.
            if (activeTransitions != dialogTarget) return;
            needsRedraw = true;
            // Entry 0 selects normal mode and any other entry selects hard mode.
            if ((cursor = Menu.confirmedIndex) == 0) {
                hardMode = false;
            } else {
                hardMode = true;
            }
            cursor = 1;
            GameCanvas.requestState(17);
            GameCanvas.changeScreen(34);
            if (dialogTarget == activeTransitions) {
                GameCanvas.resetTransition();
            }
        }
        if (GameCanvas.isPressed(0x40000)) {
            needsRedraw = true;
            cursor = savedCursor;
            score2 = jumpCount;
            GameCanvas.changeScreen(14);
            GameCanvas.requestState(18);
            GameCanvas.clearKeys();
        }
    }

    private static void updateOptions() {
        if (GameCanvas.isPressed(0x4004)) {
            if (cursor != 0) {
                GameCanvas.requestState(16);
            }
            needsRedraw = true;
            cursor = 0;
        } else if (GameCanvas.isPressed(0x8100)) {
            if (cursor != 1) {
                GameCanvas.requestState(16);
            }
            needsRedraw = true;
            cursor = 1;
        }
        if (needsRedraw) {
            screenGraphics.setColor(51);
            GameCanvas.fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            GameCanvas.showList(5, 200, 150);
            GameCanvas.setFlippedClip(screenGraphics, 0, 0, 400, 240);
            font.setStyle(3);
            if (!hardMode) {
                font.drawWrapped(screenGraphics, GameCanvas.readString(0, 87), 200, 100, 3);
            } else {
                font.drawWrapped(screenGraphics, GameCanvas.readString(0, 88), 200, 100, 3);
            }
            needsRedraw = false;
        }
        GameCanvas.readString(0, 17);
        if (touchHandler.selected != -1 && hasPendingInput || blinkHighlight) {
            GameCanvas.setPendingX(4);
            if (activeTransitions != dialogTarget) return;
            // Entry 0 starts the level, passing true for normal mode and false for hard mode. Any
            // other entry returns to screen 33.
            if ((cursor = Menu.confirmedIndex) == 0) {
                if (!hardMode) {
                    cursor = 0;
                    GameCanvas.clearKeys();
                    GameCanvas.requestState(17);
                    GameCanvas.startLevel(true);
                } else {
                    GameCanvas.requestState(17);
                    GameCanvas.startLevel(false);
                    bannerActive = true;
                }
            } else {
                needsRedraw = true;
                cursor = 0;
                GameCanvas.requestState(18);
                GameCanvas.changeScreen(33);
                GameCanvas.clearKeys();
            }
            if (dialogTarget == activeTransitions) {
                GameCanvas.resetTransition();
            }
        }
        if (GameCanvas.isPressed(0x40000)) {
            needsRedraw = true;
            cursor = 0;
            GameCanvas.requestState(18);
            GameCanvas.changeScreen(33);
            GameCanvas.clearKeys();
        }
    }

    private static void drawTiledBackground(Graphics graphics, Image image) {
        int x;
        for (x = 0; x < 400; x += 80) {
            int y = 0;
            while (y < 240) {
                // Transform 5 rotates each 80x80 tile a quarter turn, and the destination x is 240
                // - y - 80. This maps the landscape layout onto the portrait 240-wide display.
                graphics.drawRegion(image, x, y, 80, 80, 5, 240 + -y - 80, x, 20);
                y += 80;
            }
        }
    }

    // Inserts the sprite keeping the draw list sorted by depth.
    private static void addToDrawList(Sprite sprite) {
        int index;
        int pos;
        for (index = 0; index < drawCount && drawList[index].depth < sprite.depth; ++index) {
        }
        pos = drawCount;
        while (pos > index) {
            drawList[pos] = drawList[pos - 1];
            --pos;
        }
        drawList[index] = sprite;
        ++drawCount;
    }

    private static void updateGame() {
        if (bannerActive) {
            bannerActive = false;
        }
        GameCanvas.processInput();
        // The countdown runs only on screen 8. It keeps the dialog-open screen change firing every
        // frame once it has expired.
        if (dialogOpen && startTime > 0 && screenId == 8) {
            startTime -= elapsedTime;
        }
        if (dialogOpen && startTime <= 0) {
            GameCanvas.changeScreen(12);
        }
        if (GameCanvas.isPressed(2048)) {
            Sprite.toggled = !Sprite.toggled;
        }
        // During a cutscene the exit is removed and only the cutscene advances. No actor is
        // updated.
        if (GameCanvas.inCutscene()) {
            GameCanvas.removeSprite(exit);
            exit = null;
            GameCanvas.stepCutscene();
        } else {
            player.update();
            if (player.linked != null) {
                player.linked.update();
            }
            if (player.attachment != null) {
                player.attachment.update();
            }
            if (levelTypes[currentLevel] == 5) {
                // Zones activate the actors inside them while the player stands in the zone.
                for (int zoneIndex = 0; zoneIndex < entityCount; zoneIndex++) {
                    int[] zone;
                    if (Sprite.overlaps(zone = levelData[zoneIndex], player.bounds)) {
                        // levelData[i][4] records whether the player is inside zone i. Actors are
                        // woken only on the frame the player enters.
                        if (levelData[zoneIndex][4] == 0) {
                            levelData[zoneIndex][4] = 1;
                            for (int actorIndex = 0; actorIndex < entityCount2; actorIndex++) {
                                if (actors[actorIndex] != null && (actors[actorIndex].flags & 0x100) == 0 && (actors[actorIndex].type == 17 && actors[actorIndex].state == 28
                                        || actors[actorIndex].type == 9 && actors[actorIndex].state == 38
                                        || actors[actorIndex].type == 4 && (actors[actorIndex].state == 47 || actors[actorIndex].state == 49)) && Sprite.overlaps(zone, actors[actorIndex].bounds)
                                        && (actors[actorIndex].flags & 0x10) == 0) {
                                    actors[actorIndex].flags |= 0x10;
                                }
                            }
                        }
                    } else if (levelData[zoneIndex][4] != 0) {
                        levelData[zoneIndex][4] = 0;
                        for (int actorIndex = 0; actorIndex < entityCount2; actorIndex++) {
                            if (actors[actorIndex] != null && (actors[actorIndex].flags & 0x100) == 0 && actors[actorIndex].type != 22 && Sprite.overlaps(zone, actors[actorIndex].bounds)
                                    && (actors[actorIndex].flags & 0x10) != 0) {
                                actors[actorIndex].flags &= ~0x10;
                                if (actors[actorIndex].linked != null) {
                                    actors[actorIndex].linked.flags &= ~0x100;
                                    actors[actorIndex].linked = null;
                                }
                            }
                        }
                    }
                }
            }
            for (int actorIndex = 0; actorIndex < entityCount2; actorIndex++) {
                if (actors[actorIndex] != null) {
                    actors[actorIndex].prepare();
                }
                // Actors flagged 0x100 are never updated here. Other actors run when their
                // priority is below 2 and 0x20 is clear, or when a zone has woken them with 0x10.
                if (actors[actorIndex] != null && (actors[actorIndex].flags & 0x100) == 0
                        && (actors[actorIndex].priority < 2 && (actors[actorIndex].flags & 0x20) == 0 || (actors[actorIndex].flags & 0x10) != 0)) {
                    actors[actorIndex].update();
                    // The slot is checked again after update, so an actor whose slot was emptied
                    // during its own update is not touched.
                    if (actors[actorIndex] != null && actors[actorIndex].linked != null) {
                        actors[actorIndex].linked.update();
                    }
                    if (actors[actorIndex] != null && actors[actorIndex].attachment != null) {
                        actors[actorIndex].attachment.update();
                    }
                }
            }
        }
        // Runs the whole cutscene in a single frame instead of one step per frame.
        if (cacheFlagA) {
            while (GameCanvas.inCutscene()) {
                GameCanvas.stepCutscene();
            }
            cacheFlagA = false;
        }
        // The backdrop animation is painted once into the screen graphics, and only when sprite
        // set 8 is loaded.
        if (!backdropDrawn) {
            if (sprites[8] != null) {
                int frame = 0;
                while (frame < sprites[8].getFrameCount(89)) {
                    sprites[8].drawAnimationFrame(screenGraphics, 89, frame, 200, 120, 0, 0, 0);
                    ++frame;
                }
            }
            backdropDrawn = true;
        }
        GameCanvas.renderWorld();
        if (focus != null) {
            focus.update();
            focus.draw();
        }
        if (GameCanvas.isPressed(0x40000)) {
            cursor = 0;
            GameCanvas.changeScreen(14);
        }
        GameCanvas.updateCamera(backgroundId);
        GameCanvas.drawMusicToggle();
        // Touch controls and action buttons are hidden in player state 174, during cutscenes, and
        // on screen 21.
        if (player.state == 174 || GameCanvas.inCutscene() || screenId == 21) return;
        if (currentLevel == 1) {
            if (Sprite.promptPending) {
                GameCanvas.handleTouchControls();
            }
        } else if (GameCanvas.controlsEnabled()) {
            GameCanvas.handleTouchControls();
        }
        if (Sprite.actionAvailable && player.mode != 0 && player.mode != 1) {
            boolean showAction = true;
            if (player.state == 230 || player.state == 231) {
                Sprite.actionAvailable = false;
                showAction = false;
            }
            if (showAction) {
                if (currentLevel == 1) {
                    if (touchHandler.isHeld(10)) {
                        sprites[30].drawFrameAligned(screenGraphics, 20, 327, 202, 0, 0, 0, 3);
                    } else {
                        sprites[30].drawFrameAligned(screenGraphics, 19, 327, 202, 0, 0, 0, 3);
                    }
                } else if (touchHandler.isHeld(10)) {
                    sprites[30].drawFrameAligned(screenGraphics, 14, 377, 117, 0, 0, 0, 3);
                } else {
                    sprites[30].drawFrameAligned(screenGraphics, 13, 377, 117, 0, 0, 0, 3);
                }
            }
        }
        if (currentLevel != 1) {
            if (GameCanvas.itemButtonEnabled()) {
                if (touchHandler.isHeld(11)) {
                    sprites[30].drawFrameAligned(screenGraphics, 12, 377, 157, 0, 0, 0, 3);
                } else {
                    sprites[30].drawFrameAligned(screenGraphics, 11, 377, 157, 0, 0, 0, 3);
                }
            }
            if (touchHandler.activeButton != -1) {
                switch (touchHandler.buttons[touchHandler.activeButton][4]) {
                    case 102: {
                        sprites[30].drawFrameAligned(screenGraphics, 1, 61, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 103: {
                        sprites[30].drawFrameAligned(screenGraphics, 2, 61, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 104: {
                        sprites[30].drawFrameAligned(screenGraphics, 3, 61, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 105: {
                        sprites[30].drawFrameAligned(screenGraphics, 4, 60, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 107: {
                        sprites[30].drawFrameAligned(screenGraphics, 5, 62, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 108: {
                        sprites[30].drawFrameAligned(screenGraphics, 8, 61, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 109: {
                        sprites[30].drawFrameAligned(screenGraphics, 7, 61, 189, 0, 0, 0, 3);
                        break;
                    }
                    case 110: {
                        sprites[30].drawFrameAligned(screenGraphics, 6, 61, 188, 0, 0, 0, 3);
                        break;
                    }
                    default: {
                        sprites[30].drawFrameAligned(screenGraphics, 0, 61, 188, 0, 0, 0, 3);
                    }
                }
            } else {
                sprites[30].drawFrameAligned(screenGraphics, 0, 61, 188, 0, 0, 0, 3);
            }
            int hintX = 60;
            int hintY = 190;
            if (Sprite.hintRight) {
                hintX = 90;
            }
            if (Sprite.hintLeft) {
                // If both horizontal hints are set, left wins.
                hintX = 30;
            }
            if (Sprite.hintUp) {
                hintY = 160;
            }
            if (blinkPhase == 0 && (Sprite.hintUp || Sprite.hintRight || Sprite.hintLeft)) {
                sprites[30].drawFrameAligned(screenGraphics, 18, hintX, hintY, 0, 0, 0, 3);
            }
            // blinkPhase alternates 0 and 1 each frame, so the direction hint shows on every other
            // frame.
            blinkPhase = blinkPhase != 0 && blinkPhase == 1 ? 0 : 1;
        }
    }

    private static void renderWorld() {
        int camX = cameraX;
        int camY = cameraY;
        int left = camX;
        // Java division truncates toward zero, so a negative camera Y is shifted one tile up for
        // the row math. For example, camY -5 gives firstRow -1 instead of 0, and lastRow (234 /
        // 20) 11 instead of 10. The shift is undone before the buffer copy.
        if (camY < 0) {
            camY -= 20;
        }
        int firstCol;
        int fromCol = firstCol = left / 20;
        int lastCol;
        int toCol = lastCol = (left + 400 - 1) / 20;
        int firstRow = camY / 20;
        int lastRow = (camY + 240 - 1) / 20;
        if (camY < 0) {
            camY += 20;
        }
        if (firstCol < 0) {
            firstCol = 0;
            fromCol = 0;
        } else if (firstCol > backStride - 1) {
            firstCol = backStride - 1;
        }
        // Rows above the map are kept only for level type 3. Every other level clamps the first
        // row to 0.
        if (firstRow < 0 && levelTypes[currentLevel] != 3) {
            firstRow = 0;
        } else if (firstRow > mapRows - 1) {
            firstRow = mapRows - 1;
        }
        // Only the tile columns and rows that scrolled into view are redrawn; a jump forces a full redraw.
        if (!bufferReady && (firstCol != cacheX0 || lastCol != cacheX1)) {
            // If the old and new column ranges share no column, there is nothing to reuse. The
            // whole view is redrawn once below.
            if (lastCol < cacheX0 || firstCol > cacheX1) {
                bufferReady = true;
            } else if (firstCol < cacheX0) {
                fromCol = cacheX0;
                GameCanvas.drawTileRange(firstCol, firstRow, cacheX0 - 1, lastRow);
            } else if (lastCol > cacheX1) {
                toCol = cacheX1;
                GameCanvas.drawTileRange(cacheX1 + 1, firstRow, lastCol, lastRow);
            }
        }
        if (!bufferReady && (firstRow != cacheY0 || lastRow != cacheY1)) {
            if (lastRow < cacheY0 || firstRow > cacheY1) {
                bufferReady = true;
            } else if (firstRow < cacheY0) {
                GameCanvas.drawTileRange(fromCol, firstRow, toCol, cacheY0 - 1);
            } else if (lastRow > cacheY1) {
                GameCanvas.drawTileRange(fromCol, cacheY1 + 1, toCol, lastRow);
            }
        }
        if (bufferReady) {
            bufferReady = false;
            GameCanvas.drawTileRange(firstCol, firstRow, lastCol, lastRow);
        }
        // The cache must hold the range now in the buffer. Otherwise the next frame would compute
        // its strips against a stale range.
        cacheX0 = firstCol;
        cacheY0 = firstRow;
        cacheX1 = lastCol;
        cacheY1 = lastRow;
        // The offscreen buffer wraps around at 420x260, so the view is copied in up to four pieces.
        int wrapY = camY;
        int wrapX = left;
        // Folds a negative Y into the 0..259 ring. For example, -30 becomes 230, and -260 becomes
        // 260, which the modulo below turns into 0.
        if (wrapY < 0) {
            wrapY = wrapY % 260 + 260;
        }
        // Example: with wrapX 100, srcX is 100 and endX is 500 % 420 = 80. Because endX < srcX,
        // the view is copied as 320 px from x 100 and 80 px from x 0, placed at 320. endX never
        // equals srcX, because 400 is not a multiple of 420.
        int srcX = wrapX % 420;
        int srcY = wrapY % 260;
        int endX = (wrapX + 400) % 420;
        int endY = (wrapY + 240) % 260;
        if (endX > srcX) {
            if (endY > srcY) {
                GameCanvas.drawOffscreen(srcX, srcY, 400, 240, 0, 0);
            } else {
                GameCanvas.drawOffscreen(srcX, srcY, 400, 240 - endY, 0, 0);
                GameCanvas.drawOffscreen(srcX, 0, 400, endY, 0, 240 - endY);
            }
        } else if (endY > srcY) {
            GameCanvas.drawOffscreen(srcX, srcY, 400 - endX, 240, 0, 0);
            GameCanvas.drawOffscreen(0, srcY, endX, 240, 400 - endX, 0);
        } else {
            // Both axes wrap, so the four corners of the ring buffer are copied to the four
            // quadrants of the screen.
            GameCanvas.drawOffscreen(srcX, srcY, 400 - endX, 240 - endY, 0, 0);
            GameCanvas.drawOffscreen(srcX, 0, 400 - endX, endY, 0, 240 - endY);
            GameCanvas.drawOffscreen(0, srcY, endX, 240 - endY, 400 - endX, 0);
            GameCanvas.drawOffscreen(0, 0, endX, endY, 400 - endX, 240 - endY);
        }
        if (debugGrid && levelTypes[currentLevel] != 3) {
            int gridX = cameraX;
            int gridY = cameraY;
            int startCol = gridX / 20;
            int startRow = gridY / 20;
            int endCol = (gridX + 400 - 1) / 20;
            int endRow = (gridY + 240 - 1) / 20;
            GameCanvas.setClipRegion(0, 0, 400, 240);
            int drawX = startCol * 20 - gridX;
            for (int col = startCol; col <= endCol; col++) {
                int drawY = startRow * 20 - gridY;
                for (int row = startRow; row <= endRow; row++) {
                    // Indexes past the end of tileMap2 are skipped so that grid cells below the
                    // map cannot throw.
                    if (col + row * mapWidth < tileMap2.length) {
                        byte tile;
                        if ((tile = tileMap2[col + row * mapWidth]) != 0) {
                            screenGraphics.setColor(GameTicker.TILE_COLORS[tile]);
                            screenGraphics.drawRect(drawX, drawY, 19, 19);
                        }
                        drawY += 20;
                    }
                }
                drawX += 20;
            }
        }
        GameCanvas.setClipRegion(0, 0, 400, 240);
        drawCount = 0;
        for (int index = 0; index < entityCount2; index++) {
            Sprite actor;
            // Flag 0x80 hides a sprite from drawing. Flag 0x10 or 0x100 keeps it in the draw list
            // even when isVisible() is false.
            if (actors[index] != null && ((actor = actors[index]).flags & 0x80) == 0) {
                if (actor.isVisible() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0) {
                    if (!(actor.type == 22 || actor.type == 2 || GameCanvas.inCutscene() && actor.type == 12)) {
                        GameCanvas.addToDrawList(actor);
                    }
                } else if (actor == Sprite.attached) {
                    Sprite.attached.tickHidden();
                    if (player.state != 230 && player.state != 231) {
                        Sprite.attached = null;
                        Sprite.attachValue = 0;
                        Sprite.attachMode = 0;
                    }
                }
            }
        }
        if (GameCanvas.inCutscene()) {
            for (int index = 0; index < effectCount; index++) {
                Sprite effect;
                if (effects[index] != null && (effect = effects[index]).isVisible() && (effect.flags & 0x80) == 0) {
                    GameCanvas.addToDrawList(effect);
                }
            }
        }
        if ((player.flags & 0x80) == 0) {
            // The player is inserted last, so it lands before actors of equal depth and is drawn
            // beneath them.
            GameCanvas.addToDrawList(player);
        }
        for (int index = 0; index < drawCount; index++) {
            Sprite actor = drawList[index];
            actor.draw();
            if (actor.attachment != null && actor.attachment.isVisible() && (actor.attachment.flags & 0x80) == 0) {
                actor.attachment.draw();
            }
            // The energy bar scales 0..900 energy onto 135 px; 450 energy gives 67 px. Below 90 it
            // blinks red and white each tick, below 450 it is yellow, and otherwise green.
            if (actor.type == 21 && actor.state != 8 && actor.state != 0 && !GameCanvas.inCutscene() && screenId == 8) {
                sprites[16].drawFrame(screenGraphics, 76, 159, 228, 0, 0, 0);
                if (actor.energy < 90) {
                    screenGraphics.setColor(stateTicks % 2 == 0 ? 0xFF0000 : 0xFFFFFF);
                    GameCanvas.fillRectFlipped(screenGraphics, 91, 226, actor.energy * 135 / 900, 2);
                } else if (actor.energy < 450) {
                    screenGraphics.setColor(0xFFFF00);
                    GameCanvas.fillRectFlipped(screenGraphics, 91, 226, actor.energy * 135 / 900, 2);
                } else {
                    screenGraphics.setColor(65280);
                    GameCanvas.fillRectFlipped(screenGraphics, 91, 226, actor.energy * 135 / 900, 2);
                }
            }
        }
        if (!GameCanvas.inCutscene()) {
            GameCanvas.setFlippedClip(screenGraphics, 0, 0, 400, 48);
            screenGraphics.setColor(2404825);
            if (bufferedFlagA == 0) {
                bufferedFlagA = 60;
            }
            // HUD capacity is 100 when lock bit 3 is set and 60 otherwise. The stored stat is
            // clamped to it, so the bar never exceeds full width.
            if (GameCanvas.hasLockBit(3)) {
                bufferedFlagA = 100;
            } else {
                bufferedFlagA = 60;
            }
            if (Sprite.playerStats[1] > bufferedFlagA) {
                Sprite.playerStats[1] = bufferedFlagA;
            }
            GameCanvas.setFlippedClip(screenGraphics, 0, 0, 400, 240);
            hudTop.moveTo(0, 0);
            hudTop.paint();
            int[] rect;
            // Example: a 120 px bar, stat 1 and capacity 100 gives 1 px. Any non-zero stat that
            // rounds to 1 px or less is clipped to 2 px so it stays visible.
            int barWidth = ((rect = heldSprite.getRect())[2] - rect[0]) * Sprite.playerStats[1] / bufferedFlagA;
            GameCanvas.setFlippedClip(screenGraphics, rect[0], rect[1], Sprite.playerStats[1] != 0 && barWidth <= 1 ? 2 : barWidth, rect[3] - rect[1]);
            heldSprite.moveTo(0, 0);
            heldSprite.paint();
            GameCanvas.setFlippedClip(screenGraphics, 0, 0, 400, 240);
            sprites[16].drawFrame(screenGraphics, 94, 235 - (GameCanvas.hasLockBit(0) ? 20 : 0), 23, 0, 0, 0);
            font.setStyle(3);
            if (GameCanvas.hasLockBit(0)) {
                font.drawText(screenGraphics, new StringBuffer().append(" ").append(score).append("/").append(enemySpawnTable[currentLevel][0]).toString(), 247, 23, 6);
            } else {
                font.drawText(screenGraphics, new StringBuffer().append(" ").append(score).toString(), 267, 23, 6);
            }
            flagV = false;
            flagW = false;
            // cursorPos counts down the frames the name strip is shown. When it reaches 0 the name
            // is cleared. A negative value keeps it up with no countdown.
            if (playerName != null && cursorPos != 0) {
                screenGraphics.setColor(0);
                GameCanvas.fillRectFlipped(screenGraphics, 0, 195, 400, 45);
                font.drawWrapped(screenGraphics, playerName, 200, 202, 17);
                if (cursorPos > 0) {
                    --cursorPos;
                }
                if (cursorPos == 0) {
                    playerName = null;
                }
            }
            if (dialogOpen && screenId != 14) {
                GameCanvas.setFlippedClip(screenGraphics, 0, 0, 400, 240);
                screenGraphics.setColor(0);
                screenGraphics.setColor(0xFFFF00);
                font.setStyle(1);
                int style = font.getStyle();
                // startTime is in milliseconds and is shown as whole seconds.
                font.drawText(screenGraphics, new StringBuffer().append(GameCanvas.readString(0, 59)).append(":").append(startTime / 1000L).toString(), 2, 42, 20);
                font.setStyle(style);
            }
        }
        if (bannerTarget != bannerOffset) {
            int delta;
            // The banner slides 20 px per frame and snaps once within 20 px. Opening from 0 to 48
            // jumps straight there.
            if ((delta = bannerTarget - bannerOffset) > -20 && delta < 20) {
                bannerOffset = bannerTarget;
            } else if (bannerTarget == 48 && bannerOffset == 0) {
                bannerOffset = 48;
            } else {
                bannerOffset += delta > 0 ? 20 : -20;
            }
        }
        // setClip takes the physical 240x400 portrait size, while the flipped helpers take 400x240
        // landscape coordinates.
        screenGraphics.setClip(0, 0, 240, 400);
        if (bannerOffset > 0) {
            screenGraphics.setColor(0);
            GameCanvas.fillRectFlipped(screenGraphics, 0, 0, 400, bannerOffset);
            GameCanvas.fillRectFlipped(screenGraphics, 0, 240 - bannerOffset + 10 - 10, 400, bannerOffset);
        }
        if (GameCanvas.inCutscene() && cacheFlagB) {
            GameCanvas.readString(0, 19);
        }
        // The notice blinks on for frames where the count modulo 8 is below 4. It stops after 16
        // frames by parking the count at -1.
        if (frameCount >= 0) {
            if (++frameCount % 8 < 4) {
                int style = font.getStyle();
                font.setStyle(3);
                font.drawText(screenGraphics, GameCanvas.readString(0, 66), 392, 50, 24);
                font.setStyle(style);
            }
            if (frameCount >= 16) {
                frameCount = -1;
            }
        }
        // keyRepeat counts down the frames the map name stays on screen. Once it goes negative the
        // name is dropped.
        if (keyRepeat >= 0 && mapName != null) {
            font.setStyle(0);
            int style = font.getStyle();
            font.setStyle(1);
            font.drawText(screenGraphics, mapName, 200, 218, 33);
            font.setStyle(style);
            --keyRepeat;
        } else {
            mapName = null;
        }
        if (frameTimer > 0 && kernelNames[0] != null) {
            String text = kernelNames[0];
            short[] lines;
            short lineCount = (lines = font.wrapLines(text, 250, false))[0];
            screenGraphics.setColor(0xFFFFFF);
            GameCanvas.fillRectFlipped(screenGraphics, 0, 0, 400, 50);
            screenGraphics.setColor(0);
            GameCanvas.fillRectFlipped(screenGraphics, 1, 1, 398, 48);
            font.drawLines(screenGraphics, text, lines, 200, 15, inputCounter, 2, 1, -1, false);
            --frameTimer;
            // Scrolls two lines further once the current ones have been shown long enough.
            if (inputCounter < lineCount - 2 && frameTimer <= 0) {
                inputCounter += 2;
                frameTimer = 12;
            }
        }
        screenGraphics.setClip(0, 0, 240, 400);
        // The player or companion is repositioned only when the banner has fully reached 120 on
        // screen 21.
        if (bannerOffset != 120 || bannerTarget != 120 || screenId != 21) return;
        if (currentLevel == 2) {
            if (Sprite.companion == null) return;
            Sprite.companion.setAnimation(0);
            Sprite.companion.moveTo(cameraX, cameraY);
            return;
        }
        if (currentLevel == 1) {
            player.setAnimation(0);
        } else {
            player.setAnimation(29);
        }
        player.moveTo(cameraX, cameraY);
    }

    private static boolean hasFlag(int group, int bit) {
        // Each group owns three bits of difficultyLevel. For example, group 2, bit 1 tests bit 7
        // (mask 0x80).
        if ((difficultyLevel & 1 << group * 3 + bit) != 0) {
            return true;
        }
        return false;
    }
}
