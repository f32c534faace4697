import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Renderable, GameTicker, Runnable {

    private static BitmapFont font;
    public static BitmapFont[] sprites;
    private static Image backImage;
    private static Image frontImage;
    private static Graphics screenGraphics;
    public static boolean running;
    public static int screenId;
    private static int previousScreen;
    public static int stateTicks;
    private static long frameStartTime;
    public static long elapsedTime;
    private static long lastFrameTime;
    public static int cameraX;
    public static int cameraY;
    public static int scoreTier;
    public static int bonusCount;
    private static int _cameraX2;
    private static int _cameraY2;
    private static int cursorX;
    private static int cursorY;
    public static int clampMinX;
    public static int clampMaxX;
    public static int menuIndex;
    public static int clampMaxY;
    private static int animFrame;
    private static int animTick;
    private static boolean cameraSnap;
    public static int[] ballPos;
    public static int ballRadius;
    public static int ballGravity;
    public static Sprite activeSprite;
    public static Sprite activeScreen;
    private static int[] tileMap;
    private static int tempData;
    public static boolean promptActive;
    public static boolean needsRedraw;
    private static BitmapFont menuSprite;
    public static int currentLevel;
    public static int[] flags;
    public static boolean screenFlag;
    static int frameCount;
    public static int[][] levelData;
    private static int difficultyLevel;
    private static byte characterId;
    private static boolean exitPending;
    private static int exitTimer;
    public static int[] durations;
    private static int[] colorA;
    private static int[][] colorB;
    private static int[][] enemySpawnTable;
    public static boolean dialogOpen;
    public static long startTime;
    private static boolean exitPrompt;
    public static int counter;
    public static int menuId;
    public static int cursor;
    private static int[][] actions;
    private static int pendingAction;
    public static boolean toggleFlag;
    private static int savedCursor;
    private static int jumpCount;
    private static int transitionStep;
    private static boolean blinkHighlight;
    private static int dialogTarget;
    private static byte defaultDuration;
    private static byte defaultRange;
    public static int pendingScore;
    public static int pendingCoins;
    private static int defaultBonus;
    public static int score;
    public static int coinTotal;
    public static Sprite player;
    private static int mapColumns;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] tileMap2;
    private static String[][] bankStrings;
    public static int score2;
    static byte[] saveBuffer;
    private static int flagBits;
    private static Menu touchHandler;
    private static boolean hasPendingInput;
    private static int panelOffset;
    private static int panelInset;
    private static int panelWidth;
    private static Image imageD;
    private static Graphics graphicsD;
    private static boolean drawFlag;
    private static boolean hasAlt;
    private static int currentSound;
    private static byte[] codeTable;
    public static int activeMode;
    private static int stageIndex;
    private static int stageTarget;
    private static MIDlet midlet;

    public static boolean advanceState() {
        final byte soundId = GameCanvas.codeTable[randomRange(0, 5)];
        // This returns false and does nothing while sound 1 to 5 is still playing. Otherwise the
        // random code is played at once on screen 14 and only requested elsewhere.
        if ((isSoundPlaying()) && ((currentSound == 1) || (currentSound == 2) || (currentSound == 3) || (currentSound == 4) || (currentSound == 5))) {
            return false;
        } else if (GameCanvas.screenId == 14) {
            playSound(soundId, true);
        } else {
            requestState(soundId);
        }
        return true;
    }

    public static void changeScreen(int newScreen) {
        if (newScreen == 15) {
            GameCanvas.exitPending = false;
            GameCanvas.exitTimer = 10;
        }
        // Sleeping blocks the calling thread for one second before the screen switches. While
        // sound 17 is current, the dialog is left as it is.
        if ((newScreen == 9) || (newScreen == 32)) {
            try {
                Thread.sleep(1000L);
            } catch (final Exception ignored) {
            }
            if (GameCanvas.currentSound != 17) {
                resetDialog();
            }
        } else if ((newScreen == 12) || (newScreen == 13)) {
            GameCanvas.resetDialog();
            GameCanvas.requestState(7);
            GameCanvas.cursor = 0;
        } else if (newScreen == 15) {
            GameCanvas.exitPrompt = false;
        } else if (((newScreen == 8) || (newScreen == 21)) && (GameCanvas.screenId == 9)) {
            GameCanvas.dialogOpen = false;
            GameCanvas.startTime = -1L;
            if (GameCanvas.currentLevel < 6) {
                GameCanvas.score = 0;
            }
            GameCanvas.coinTotal = 0;
        } else if ((newScreen == 8) && (GameCanvas.previousScreen == 17)) {
            newScreen = 17;
        } else if ((newScreen == 8) && ((GameCanvas.previousScreen == 21) || (((GameCanvas.previousScreen == 39) || (GameCanvas.previousScreen == 38) || (GameCanvas.previousScreen == 5) || (GameCanvas.previousScreen == 33)) && ((GameCanvas.stageIndex != GameCanvas.stageTarget) || (GameCanvas.activeMode == 0))))) {
            newScreen = 21;
        }
        if ((newScreen == 6) || (newScreen == 20) || (newScreen == 24) || (newScreen == 25) || (newScreen == 9)) {
            GameCanvas.panelInset = 154;
            // panelWidth is 40 + 154 - 25 = 169, so the image is 169 by 400. The fill starts at x
            // 240 - 169 - 28 = 43 and is 197 wide.
            GameCanvas.imageD = Image.createImage(GameCanvas.panelWidth = 40 + GameCanvas.panelInset - 25, 400);
            GameCanvas.graphicsD = GameCanvas.imageD.getGraphics();
            GameCanvas.graphicsD.setColor(0);
            GameCanvas.graphicsD.fillRect(240 - GameCanvas.panelWidth - 28, 0, GameCanvas.panelWidth + 28, 400);
            GameCanvas.drawFlag = true;
            // panelOffset starts at the full panel width.
            GameCanvas.panelOffset = GameCanvas.panelWidth;
        }
        if (newScreen == 6) {
            final String s = getString(0, 26);
            final String appProperty = ((MIDlet) GloftTDKM.instance).getAppProperty("MIDlet-Version");
            final int index;
            // The app version property replaces the first "X.X.X" in string 26 of bank 0, preceded
            // by a space. Once replaced, later visits find no marker and leave the string alone.
            if ((index = s.indexOf("X.X.X")) != -1) {
                GameCanvas.bankStrings[0][26] = new StringBuffer().append(s.substring(0, index)).append(" ").append(appProperty).append(s.substring(index + "X.X.X".length())).toString();
            }
        }
        if (newScreen == 2) {
            // counter and menuId come from save bytes 8 and 6. menuId is 0 when byte 6 is 0, and 3
            // otherwise.
            GameCanvas.counter = GameCanvas.saveBuffer[8];
            if (GameCanvas.saveBuffer[6] == 0) {
                GameCanvas.menuId = 0;
            } else {
                GameCanvas.menuId = 3;
            }
            GameCanvas.cursor = 0;
            GameCanvas.score2 = 0;
            // Coming from any screen not listed resets the dialog, and also requests state 0 when
            // hasAlt is set.
            switch (GameCanvas.screenId) {
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 18:
                case 19:
                case 20:
                case 25:
                case 30:
                case 37:
                case 38:
                case 39:
                case 301:
                case 302: {
                    break;
                }
                default: {
                    GameCanvas.resetDialog();
                    if (GameCanvas.hasAlt) {
                        GameCanvas.requestState(0);
                        break;
                    }
                    break;
                }
            }
        }
        if ((newScreen == 14) || (newScreen == 7)) {
            if ((GameCanvas.screenId == 8) || (GameCanvas.screenId == 21) || ((GameCanvas.screenId == 17) && (newScreen != 7))) {
                // The cursor starts at 1 only when the URL-SUPPORT property exists and is not "0".
                GameCanvas.cursor = 1;

                String urlSupport;
                if ((urlSupport = GameCanvas.midlet.getAppProperty("URL-SUPPORT")) == null) {
                    GameCanvas.cursor = 0;
                } else if (urlSupport.equals("0")) {
                    GameCanvas.cursor = 0;
                }
                GameCanvas.score2 = 0;
            }
            GameCanvas.resetDialog();
            if ((newScreen == 14) && ((GameCanvas.screenId == 8) || (GameCanvas.screenId == 21) || (GameCanvas.screenId == 17))) {
                GameCanvas.requestState(17);
            }
        }
        if (newScreen == 7) {
            // Both screen images and the menu sprite are dropped before collecting garbage, to
            // free memory for the next screen.
            GameCanvas.backImage = (GameCanvas.frontImage = null);
            if (GameCanvas.menuSprite != null) {
                GameCanvas.menuSprite = null;
            }
            System.gc();
        }
        if ((newScreen == 18) && (GameCanvas.menuSprite != null)) {
            GameCanvas.menuSprite = null;
        }
        if (newScreen == 9) {
            GameCanvas.resetStats();
            GameCanvas.backImage = (GameCanvas.frontImage = null);
            if (GameCanvas.menuSprite != null) {
                GameCanvas.menuSprite = null;
            }
        }
        GameCanvas.screenFlag = false;
        // screenFlag is true only for screens 21, 13, 12, 17 and 16.
        if ((newScreen == 21) || (newScreen == 13) || (newScreen == 12) || (newScreen == 17) || (newScreen == 16)) {
            GameCanvas.screenFlag = true;
        }
        GameCanvas.stateTicks = 0;
        // previousScreen and screenId change only here, after every branch above. All the
        // remapping checks therefore compare against the screen being left, not the new one.
        GameCanvas.previousScreen = GameCanvas.screenId;
        GameCanvas.screenId = newScreen;
        GameCanvas.clearKeys();
        GameCanvas.needsRedraw = true;
    }

    public final void run() {
        // Screen 11 is the exit screen, so reaching it ends the app instead of drawing a frame.
        if (GameCanvas.screenId != 11) {
            GameCanvas.lastFrameTime = GameCanvas.frameStartTime;
            GameCanvas.frameStartTime = System.currentTimeMillis();
            // Time is added to durations[2] only on screen 8 with no active entries, and only when
            // the clock moved forward.
            if ((GameCanvas.screenId == 8) && (!hasActiveEntries())) {
                if (GameCanvas.frameStartTime > GameCanvas.lastFrameTime) {
                    GameCanvas.durations[2] += (int) (GameCanvas.frameStartTime - GameCanvas.lastFrameTime);
                }
            }
            this.repaint();
            this.serviceRepaints();
            // Frame pacing only applies on screen 8. Other screens run as fast as repaint allows.
            if (GameCanvas.screenId == 8) {
                GameCanvas.elapsedTime = System.currentTimeMillis() - GameCanvas.frameStartTime;
                // Keep each frame at about 83 ms
                while ((GameCanvas.elapsedTime > 0L) && (GameCanvas.elapsedTime < 83L)) {
                    try {
                        long delay = 83L - GameCanvas.elapsedTime;
                        if (((GameCanvas.screenId == 9) || (GameCanvas.screenId == 1)) && (delay > 10L)) {
                            delay = 10L;
                        }
                        if (delay > 83L) {
                            delay = 83L;
                        }
                        Thread.sleep(delay);
                    } catch (final Exception ignored) {
                    }
                    GameCanvas.elapsedTime = System.currentTimeMillis() - GameCanvas.frameStartTime;
                }
            }
        } else {
            GloftTDKM.instance.destroyApp(true);
        }
    }

    public static void idle() {
    }

    public static void resetState() {
        GameCanvas.resetDialog();
    }

    // The screen is drawn rotated, so x is mirrored against the 240-pixel width
    private static void markClip(final int y, final int x, final int height, final int width) {
        // For example, x 10 with width 50 gives a clip x of 180.
        GameCanvas.screenGraphics.setClip(240 - x - width, y, width, height);
    }

    private static void initGrid() {
        // This walks the same 6 by 3 grid that the per-level shorts in saveBuffer use.
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 3; ++j) {
                setUnlockBit(i, j);
            }
        }
    }

    /**
     * Passing ballRadius as mode makes the snap branch run whenever ballRadius is nonzero.
     */
    private static void resetCamera() {
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        GameCanvas.bonusCount = 0;
        GameCanvas.scoreTier = 0;
        GameCanvas._cameraY2 = 0;
        GameCanvas._cameraX2 = 0;
        GameCanvas.cameraSnap = false;
        GameCanvas.animFrame = 0;
        GameCanvas.updateCamera(GameCanvas.ballRadius);
    }

    public static void updateCamera(final int mode) {
        if ((mode & GameCanvas.ballRadius) != 0x0) {
            GameCanvas.player.reset();
            GameCanvas.activeSprite = GameCanvas.player;
            Sprite.focusTarget = null;
            GameCanvas.activeScreen = null;
            GameCanvas.cursorY = 0;
            GameCanvas.cursorX = 0;
        }
        if (!GameCanvas.cameraSnap) {
            boolean fastFollow;
            if ((GameCanvas.activeSprite.type == 4) && (GameCanvas.activeSprite.state == 6)) {
                GameCanvas.scoreTier = GameCanvas.activeSprite.x - 200;
                fastFollow = true;
            } else {
                boolean yFixed = false;
                boolean xFixed = false;
                fastFollow = GameCanvas.activeSprite == GameCanvas.player && (GameCanvas.activeSprite.state == 97 || GameCanvas.activeSprite.state == 94 || GameCanvas.activeSprite.state == 96 || GameCanvas.activeSprite.state == 50 || GameCanvas.activeSprite.state == 51 || GameCanvas.activeSprite.state == 78 || GameCanvas.activeSprite.state == 102 || GameCanvas.activeSprite.state == 105 || GameCanvas.activeSprite.state == 106 || GameCanvas.activeSprite.state == 126 || GameCanvas.activeSprite.state == 125 || GameCanvas.activeSprite.state == 65 || GameCanvas.activeSprite.state == 66 || GameCanvas.activeSprite.state == 67 || GameCanvas.activeSprite.state == 81 || GameCanvas.activeSprite.state == 61 || GameCanvas.activeSprite.state == 64 || ((GameCanvas.activeSprite.state == 42 || GameCanvas.activeSprite.state == 43 || GameCanvas.activeSprite.state == 45) && GameCanvas.activeSprite.linked != null && GameCanvas.activeSprite.linked.type == 17));
                if (GameCanvas.activeScreen != null && GameCanvas.activeScreen.anchor != null) {
                    switch (GameCanvas.activeScreen.zoneType) {
                        case 0: {
                            GameCanvas.scoreTier = GameCanvas.activeSprite.x - (GameCanvas.activeScreen.anchor[2] - GameCanvas.activeScreen.x);
                            GameCanvas.bonusCount = GameCanvas.activeSprite.y - (GameCanvas.activeScreen.anchor[3] - GameCanvas.activeScreen.y);
                            fastFollow = true;
                            yFixed = true;
                            xFixed = true;
                            break;
                        }
                        case 2: {
                            final int offsetX = GameCanvas.activeScreen.anchor[2] - GameCanvas.activeScreen.x;
                            final int offsetY = GameCanvas.activeScreen.anchor[3] - GameCanvas.activeScreen.y;
                            // For type 2, an offset of 1 freezes that axis at its current target,
                            // and an offset above 1 locks the sprite at that offset. An offset
                            // below 1 leaves the axis to the normal follow code.
                            if (offsetX == 1) {
                                xFixed = true;
                            } else if (offsetX > 1) {
                                GameCanvas.scoreTier = GameCanvas.activeSprite.x - offsetX;
                                xFixed = true;
                            }
                            if (offsetY == 1) {
                                yFixed = true;
                                break;
                            } else if (offsetY > 1) {
                                GameCanvas.bonusCount = GameCanvas.activeSprite.y - offsetY;
                                yFixed = true;
                            }
                            break;
                        }
                    }
                }
                int targetX;
                if (!xFixed) {
                    if (Sprite.focusTarget != null && (Math.abs(Sprite.focusTarget.x - GameCanvas.activeSprite.x) < 200 || (Sprite.focusTarget == Sprite.primaryTarget && Math.abs(Sprite.focusTarget.x - GameCanvas.activeSprite.x) < 400))) {
                        // The camera centres on the midpoint of sprite and focus target. Level 1
                        // uses an offset of 100 instead of 200.
                        targetX = (Sprite.focusTarget.x + GameCanvas.activeSprite.x) / 2 - 200;
                        if (GameCanvas.currentLevel == 1) {
                            targetX = (Sprite.focusTarget.x + GameCanvas.activeSprite.x) / 2 - 100;
                        }
                    } else {
                        // The target puts the sprite at 200 of the 400-pixel width, or at 300 when
                        // flipped and 100 otherwise, so more view lies ahead. For example, x 1000
                        // unflipped gives a camera x of 900.
                        targetX = ((GameCanvas.activeSprite == GameCanvas.player && (GameCanvas.activeSprite.state == 50 || GameCanvas.activeSprite.state == 51 || GameCanvas.activeSprite.state == 78 || GameCanvas.activeSprite.state == 126 || GameCanvas.activeSprite.state == 125 || GameCanvas.activeSprite.state == 102 || GameCanvas.activeSprite.state == 105 || GameCanvas.activeSprite.state == 106 || GameCanvas.activeSprite.state == 65 || GameCanvas.activeSprite.state == 66 || GameCanvas.activeSprite.state == 67 || GameCanvas.activeSprite.state == 35 || GameCanvas.activeSprite.state == 81 || GameCanvas.activeSprite.state == 94 || GameCanvas.activeSprite.state == 61 || ((GameCanvas.activeSprite.state == 42 || GameCanvas.activeSprite.state == 43 || GameCanvas.activeSprite.state == 45) && GameCanvas.activeSprite.linked != null && GameCanvas.activeSprite.linked.type == 17))) ? (GameCanvas.activeSprite.x - 200) : (GameCanvas.activeSprite.flipped ? (GameCanvas.activeSprite.x - 300) : (GameCanvas.activeSprite.x - 100)));
                    }
                    GameCanvas.scoreTier = targetX;
                }
                if (!yFixed) {
                    if (!Sprite.centerVertical && (mode & GameCanvas.ballRadius) == 0x0) {
                        if (GameCanvas.activeSprite.state == 209 || GameCanvas.activeSprite.state == 208) {
                            GameCanvas.bonusCount = GameCanvas.activeSprite.y + 120;
                        } else if (GameCanvas.activeSprite.state == 32 || GameCanvas.activeSprite.state == 33) {
                            GameCanvas.bonusCount = GameCanvas.activeSprite.y - 120;
                        } else if (GameCanvas.activeSprite.state == 56 || GameCanvas.activeSprite.state == 102 || GameCanvas.activeSprite.state == 105 || GameCanvas.activeSprite.state == 106 || GameCanvas.activeSprite.state == 48 || GameCanvas.activeSprite.state == 49 || GameCanvas.activeSprite.state == 50 || GameCanvas.activeSprite.state == 51 || GameCanvas.activeSprite.state == 52 || GameCanvas.activeSprite.state == 78 || GameCanvas.activeSprite.state == 79 || GameCanvas.activeSprite.state == 94 || GameCanvas.activeSprite.state == 61 || (GameCanvas.activeSprite.state == 42 && GameCanvas.activeSprite.linked != null && GameCanvas.activeSprite.linked.type == 17)) {
                            GameCanvas.bonusCount = GameCanvas.activeSprite.y - 120;
                        } else if (GameCanvas.activeSprite.state == 55) {
                            GameCanvas.bonusCount = GameCanvas.activeSprite.y - 160;
                        }
                    } else {
                        GameCanvas.bonusCount = GameCanvas.activeSprite.y - 160;
                    }
                    // This keeps the hit box at least 40 pixels inside the top and bottom of the
                    // 240-pixel view. For example, a hitBox top of 100 with a target of 80 pulls
                    // the target to 60.
                    if (GameCanvas.activeSprite.hitBox[1] < GameCanvas.bonusCount + 40) {
                        GameCanvas.bonusCount = GameCanvas.activeSprite.hitBox[1] - 40;
                    } else if (GameCanvas.activeSprite.hitBox[3] > GameCanvas.bonusCount + 240 - 40) {
                        GameCanvas.bonusCount = GameCanvas.activeSprite.hitBox[3] + 40 - 240;
                    }
                }
                if ((GameCanvas.activeScreen != null && GameCanvas.activeScreen.zoneBounds != null) && GameCanvas.activeScreen.zoneType == 1) {
                    final int minX = GameCanvas.activeScreen.zoneBounds[0];
                    final int minY = GameCanvas.activeScreen.zoneBounds[1];
                    final int maxX = GameCanvas.activeScreen.zoneBounds[2];
                    final int maxY = GameCanvas.activeScreen.zoneBounds[3];
                    if (GameCanvas.scoreTier < minX) {
                        GameCanvas.scoreTier = minX;
                    } else if (GameCanvas.scoreTier + 400 > maxX) {
                        GameCanvas.scoreTier = maxX - 400;
                    }
                    if (GameCanvas.bonusCount < minY) {
                        GameCanvas.bonusCount = minY;
                    } else if (GameCanvas.bonusCount + 240 > maxY) {
                        GameCanvas.bonusCount = maxY - 240;
                    }
                }
                // animFrame is the horizontal ease limit. It is reset to 12 whenever facing
                // matches the last frame, and grows by one, up to 24, only on a frame where facing
                // changed.
                if (GameCanvas.animTick != GameCanvas.activeSprite.facing) {
                    if (GameCanvas.animFrame < 24) {
                        ++GameCanvas.animFrame;
                    }
                } else {
                    GameCanvas.animFrame = 12;
                }
                GameCanvas.animTick = GameCanvas.activeSprite.facing;
            }
            // When the ballRadius bit is set, the camera jumps straight to the target and all four
            // extra clamps are cleared.
            if ((mode & GameCanvas.ballRadius) != 0x0) {
                GameCanvas.cameraX = GameCanvas.scoreTier;
                GameCanvas.cameraY = GameCanvas.bonusCount;
                GameCanvas._cameraX2 = 0;
                GameCanvas._cameraY2 = 0;
                GameCanvas.clampMaxY = 0;
                GameCanvas.clampMaxX = 0;
                GameCanvas.menuIndex = 0;
                GameCanvas.clampMinX = 0;
            } else {
                if (GameCanvas.activeSprite.speedX != 0 || ((mode & GameCanvas.ballGravity) != 0x0) || Sprite.focusTarget != null || fastFollow) {
                    // Horizontal easing only moves while the sprite has x speed, the ballGravity
                    // bit is set, a focus target exists, or fastFollow is on. Otherwise the camera
                    // x holds still.
                    GameCanvas._cameraX2 = easeStep(GameCanvas.scoreTier - GameCanvas.cameraX, GameCanvas.animFrame);
                } else {
                    GameCanvas._cameraX2 = 0;
                }
                GameCanvas._cameraY2 = easeStep(GameCanvas.bonusCount - GameCanvas.cameraY, 24);
                GameCanvas.cameraX += GameCanvas._cameraX2;
                GameCanvas.cameraY += GameCanvas._cameraY2;
            }
        }
        // Script centering overrides any easing this frame but is still subject to the clamps
        // below.
        if (Sprite.scriptActive && Sprite.centerCamera) {
            GameCanvas.cameraX = GameCanvas.activeSprite.x - 200;
            GameCanvas.cameraY = GameCanvas.activeSprite.y - 120;
        }
        if (GameCanvas.cameraX < 0) {
            GameCanvas.cameraX = 0;
        } else if (GameCanvas.cameraX > GameCanvas.mapWidth - 400) {
            GameCanvas.cameraX = GameCanvas.mapWidth - 400;
        }
        if (GameCanvas.cameraY < 0) {
            GameCanvas.cameraY = 0;
        } else if (GameCanvas.cameraY > GameCanvas.mapHeight - 240) GameCanvas.cameraY = GameCanvas.mapHeight - 240;
        // These limits are applied after the map clamp and override it. A value of 0 disables a
        // limit. clampMinX and menuIndex are the lower bounds.
        if (!hasActiveEntries()) {
            if (GameCanvas.clampMinX > 0 && GameCanvas.cameraX < GameCanvas.clampMinX) {
                GameCanvas.cameraX = GameCanvas.clampMinX;
            } else if (GameCanvas.clampMaxX > 0 && GameCanvas.cameraX > GameCanvas.clampMaxX - 400) {
                GameCanvas.cameraX = GameCanvas.clampMaxX - 400;
            }
            if (GameCanvas.menuIndex > 0 && GameCanvas.cameraY < GameCanvas.menuIndex) {
                GameCanvas.cameraY = GameCanvas.menuIndex;
            } else if (GameCanvas.clampMaxY > 0 && GameCanvas.cameraY > GameCanvas.clampMaxY - 240) GameCanvas.cameraY = GameCanvas.clampMaxY - 240;
        }
        // ballPos holds the visible rectangle as left, top, right, bottom, 400 by 240.
        GameCanvas.ballPos[0] = GameCanvas.cameraX;
        GameCanvas.ballPos[1] = GameCanvas.cameraY;
        GameCanvas.ballPos[2] = GameCanvas.cameraX + 400;
        GameCanvas.ballPos[3] = GameCanvas.cameraY + 240;
    }

    // Half of the distance, limited to +/- maxStep
    private static int easeStep(final int distance, final int maxStep) {
        int step;
        if ((step = distance / 2) > maxStep) {
            step = maxStep;
        } else if (step < -maxStep) {
            step = -maxStep;
        }
        return step;
    }

    public static void enterZone(final Sprite zone) {
        GameCanvas.activeScreen = zone;
        if (zone.zoneType == 1) {
            // Zone bounds are in pixels and become 20-pixel tile coordinates. For example, x
            // bounds 100 to 400 give columns 5 and 20, so columns 4, 5, 20 and 21 are marked on
            // every row.
            final int left = GameCanvas.activeScreen.zoneBounds[0] / 20;
            final int top = GameCanvas.activeScreen.zoneBounds[1] / 20;
            final int right = GameCanvas.activeScreen.zoneBounds[2] / 20;
            final int bottom = GameCanvas.activeScreen.zoneBounds[3] / 20;
            // Each side is walled two tiles thick. A side pair is skipped when either of its
            // coordinates divides down to 0.
            if ((left != 0) && (right != 0)) {
                for (int row = top; row < bottom; ++row) {
                    markTile(left, row, 20);
                    markTile(left - 1, row, 20);
                    markTile(right, row, 20);
                    markTile(right + 1, row, 20);
                }
            }
            if ((top != 0) && (bottom != 0)) {
                for (int column = left; column < right; ++column) {
                    markTile(column, top, 20);
                    markTile(column, top - 1, 20);
                    markTile(column, bottom, 20);
                    markTile(column, bottom + 1, 20);
                }
            }
        }
    }

    public static void exitZone() {
        // Tiles are restored only for type 1, the only type enterZone marks. activeScreen must be
        // non-null here.
        if (GameCanvas.activeScreen.zoneType == 1) restoreTiles();
        GameCanvas.activeScreen = null;
    }

    // Pushes the old tile and its index on the backup stack, then sets the tile to 20
    private static void markTile(final int column, final int row, final int tile) {
        final int index;
        // Only the upper end of the index is checked, so writes past the tile map are skipped.
        if ((index = column + row * GameCanvas.mapColumns) >= GameCanvas.tileMap2.length) {
            return;
        }
        // The tile backup stack lives in tileMap, with tempData as its top. It is pre-incremented,
        // so slot 0 is never written, and each marked tile takes two slots: old tile, then index.
        // Corner tiles are pushed twice, the second time holding 20. restoreTiles pops in reverse
        // order, so the first, original value is the one written back last.
        GameCanvas.tileMap[++GameCanvas.tempData] = GameCanvas.tileMap2[index];
        GameCanvas.tileMap[++GameCanvas.tempData] = index;
        GameCanvas.tileMap2[index] = 20;
    }

    private static void restoreTiles() {
        // Pops index first, then tile, the reverse of the push order in markTile. It stops when
        // tempData reaches 0, leaving the stack empty for the next zone.
        while (GameCanvas.tempData > 0) {
            final int index = GameCanvas.tileMap[GameCanvas.tempData--];
            GameCanvas.tileMap2[index] = (byte) GameCanvas.tileMap[GameCanvas.tempData--];
        }
    }

    private static void updateMenu() {
        // These keys force a full redraw of the prompt.
        if (isKeyPressed(16388) || isKeyPressed(33024)) {
            GameCanvas.needsRedraw = true;
        }
        if (GameCanvas.needsRedraw) {
            GameCanvas.drawDialog(1);
            GameCanvas.moveCursor(GameCanvas.actions[5].length);
            showList(5, 200, 140);
            GameCanvas.screenGraphics.setClip(0, 0, 240, 400);
            String text = "";
            // The prompt text depends on pendingAction, which is 7, 11, 0 or 63. Any other value
            // shows an empty string.
            if (GameCanvas.pendingAction == 7) {
                text = getString(0, 13);
            } else if (GameCanvas.pendingAction == 11) {
                text = getString(0, 25);
            } else if (GameCanvas.pendingAction == 0) {
                text = getString(0, 69);
            } else if (GameCanvas.pendingAction == 63) {
                text = getString(0, 57);
            }
            GameCanvas.font.setPalette(3);
            GameCanvas.font.drawTextBlock(GameCanvas.screenGraphics, text, 200, 109, 3);
            GameCanvas.needsRedraw = false;
        }
        if ((GameCanvas.touchHandler.touchIndex != -1 && GameCanvas.hasPendingInput) || GameCanvas.blinkHighlight) {
            GameCanvas.startTransition(4);
            // The confirm or cancel action only runs once transitionStep reaches dialogTarget.
            // Until then the method returns early and the prompt stays open.
            if (GameCanvas.transitionStep != GameCanvas.dialogTarget) {
                return;
            }
            GameCanvas.needsRedraw = true;
            // A choice of 0 confirms, and anything else cancels. Cancelling on screen 14 restores
            // the cursor and score2 saved before the prompt.
            if ((GameCanvas.cursor = Menu.choice) == 0) {
                GameCanvas.clearKeys();
                if (GameCanvas.pendingAction == 7) {
                    GameCanvas.promptActive = false;
                    GameCanvas.cursor = 0;
                    // screenId is set directly, not through changeScreen. run() sees 11 on its
                    // next call and destroys the app, so the save is written before then.
                    GameCanvas.screenId = 11;

                    persistSave(true);

                } else if (GameCanvas.pendingAction != 10) {
                    if (GameCanvas.pendingAction == 11) {
                        GameCanvas.promptActive = false;
                        GameCanvas.cursor = 0;
                        GameCanvas.startLevel(false);
                    } else if (GameCanvas.pendingAction == 0) {
                        GameCanvas.promptActive = false;
                        GameCanvas.cursor = 0;
                        GameCanvas.requestState(17);
                        GameCanvas.changeScreen(35);
                        GameCanvas.stateTicks = 0;
                    } else if (GameCanvas.pendingAction == 63) {
                        if ((GameCanvas.flagBits & 0x200) != 0x0) {
                            GameCanvas.flagBits = 512;
                        } else {
                            GameCanvas.flagBits = 0;
                        }
                        GameCanvas.currentLevel = 0;
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 8, GameCanvas.counter = 1);
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 19, (GameCanvas.flags[0] = 0));
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 20, (GameCanvas.flags[1] = 0));
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 21, (GameCanvas.flags[2] = 0));
                        GameCanvas.writeInt(GameCanvas.saveBuffer, 15, GameCanvas.flagBits = 0);
                        GameCanvas.writeInt(GameCanvas.saveBuffer, 10, GameCanvas.difficultyLevel = 0);
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 14, GameCanvas.characterId = 0);
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 6, 0);
                        persistSave(true);
                        for (int i = 0; i < 6; ++i) {
                            for (int j = 0; j < 3; ++j) {
                                // Each block of 12 bytes holds six shorts. Offsets run from 55 up
                                // to 55 + 24 + 10 = 89 for i = 5, j = 2, so bytes 55 to 90 are
                                // cleared.
                                GameCanvas.writeShort(GameCanvas.saveBuffer, 55 + j * 12 + (i << 1), (short) 0);
                            }
                        }
                        persistSave(true);
                        GameCanvas.defaultDuration = 60;
                        GameCanvas.defaultRange = 44;
                        GameCanvas.defaultBonus = 0;
                        GameCanvas.needsRedraw = true;
                        GameCanvas.promptActive = false;
                        GameCanvas.cursor = 0;
                        GameCanvas.clearKeys();
                        GameCanvas.requestState(17);
                        GameCanvas.changeScreen(302);
                    }
                }
            } else {
                GameCanvas.requestState(18);
                GameCanvas.promptActive = false;
                if (GameCanvas.screenId != 14) {
                    GameCanvas.cursor = 0;
                } else {
                    GameCanvas.cursor = GameCanvas.savedCursor;
                    GameCanvas.score2 = GameCanvas.jumpCount;
                }
                GameCanvas.clearKeys();
            }
            // pendingAction is cleared on every completed choice, including action 10, which does
            // nothing.
            GameCanvas.pendingAction = -1;
            if (GameCanvas.dialogTarget == GameCanvas.transitionStep) GameCanvas.resetTransition();
        }
        // This key cancels in the same way a non-zero choice does.
        if (isKeyPressed(262144)) {
            GameCanvas.requestState(18);
            GameCanvas.needsRedraw = true;
            GameCanvas.pendingAction = -1;
            GameCanvas.promptActive = false;
            if (GameCanvas.screenId != 14) GameCanvas.cursor = 0;
            else {
                GameCanvas.cursor = GameCanvas.savedCursor;
                GameCanvas.score2 = GameCanvas.jumpCount;
            }
            GameCanvas.clearKeys();
        }
    }

    private static void loadMenuSprite() {
        try {
            // The menu sprite loads only while it is null. changeScreen clears it for screens 7, 9
            // and 18, so it is reloaded on later use.
            if (GameCanvas.menuSprite == null) {
                openResource("/4");
                (GameCanvas.menuSprite = createPanel(0)).loadData(0, 0, -1, -1);
                GameCanvas.menuSprite.buildImages(null, 0, 0);
                closeResource();
            }
        } catch (final Exception exception) {
            exception.toString();
        }
    }

    private static void updateTitle() {
        GameCanvas.drawDialog(-1);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 400);
        int textId = 57;
        if (GameCanvas.screenId == 301) {
            textId = 70;
        } else if (GameCanvas.screenId == 302) textId = 71;
        GameCanvas.font.setPalette(3);
        GameCanvas.font.drawTextBlock(GameCanvas.screenGraphics, getString(0, textId), 200, 120, 3);
        if (GameCanvas.screenId == 30) {
            getString(0, 15);
            getString(0, 14);
        } else if (GameCanvas.screenId == 302) getString(0, 14);
        else getString(0, 17);
        if (isKeyPressed(262144)) {
            if (GameCanvas.screenId == 301) {
                GameCanvas.changeScreen(2);
                GameCanvas.menuId = 8;
                GameCanvas.clearKeys();
                GameCanvas.requestState(18);
                return;
            } else if (GameCanvas.screenId != 302) {
                GameCanvas.changeScreen(2);
                GameCanvas.cursor = 0;
                // menuId and cursor are set after changeScreen(2), because that call overwrites
                // them from saveBuffer.
                GameCanvas.menuId = 9;
                GameCanvas.requestState(18);
                return;
            }
        } else if (isKeyPressed(196640) && (GameCanvas.screenId == 302)) {
            GameCanvas.changeScreen(2);
            GameCanvas.menuId = 8;
            GameCanvas.clearKeys();
            GameCanvas.requestState(17);
            return;
        } else if (isKeyPressed(131072) && (GameCanvas.screenId == 30)) {
            GameCanvas.changeScreen(2);
            if ((GameCanvas.flagBits & 0x200) != 0x0) {
                GameCanvas.flagBits = 512;
            } else {
                GameCanvas.flagBits = 0;
            }
            GameCanvas.currentLevel = 0;
            GameCanvas.flags[0] = 0;
            GameCanvas.flags[1] = 0;
            GameCanvas.flags[2] = 0;
            GameCanvas.writeByte(GameCanvas.saveBuffer, 19, 0);
            GameCanvas.writeByte(GameCanvas.saveBuffer, 20, 0);
            GameCanvas.writeByte(GameCanvas.saveBuffer, 21, 0);
            GameCanvas.writeInt(GameCanvas.saveBuffer, 15, GameCanvas.flagBits = 0);
            GameCanvas.writeInt(GameCanvas.saveBuffer, 10, GameCanvas.difficultyLevel = 0);
            GameCanvas.writeByte(GameCanvas.saveBuffer, 14, GameCanvas.characterId = 0);
            persistSave(true);

            GameCanvas.defaultDuration = 60;
            GameCanvas.defaultRange = 44;
            GameCanvas.defaultBonus = 0;
            GameCanvas.requestState(17);
            // changeScreen(9) blocks for one second and resets stats. cursor, menuId and counter
            // are assigned afterwards so they are not overwritten.
            GameCanvas.changeScreen(9);
            GameCanvas.cursor = 1;
            GameCanvas.menuId = 1;
            GameCanvas.counter = GameCanvas.saveBuffer[8];
        }
    }

    private static void drawStats(final int levelIndex) {
        GameCanvas.font.setPalette(3);
        GameCanvas.font.drawText(GameCanvas.screenGraphics, getString(0, 103), 200, 10, 17);
        int row = 0;
        GameCanvas.screenGraphics.setColor(16777215);
        drawFlippedLine(GameCanvas.screenGraphics, 0, 29, 400, 29);
        // Each entry uses three 15-pixel rows. For i = 0, the label is at y 38, the value at 60
        // and the separator at 74.
        for (int i = 0; i < 3; ++i) {
            GameCanvas.font.setPalette(1);
            GameCanvas.font.drawText(GameCanvas.screenGraphics, getString(0, GameCanvas.colorA[i]), 70, 38 + row * 15, 6);
            // Icon frame 34 + i marks a set flag, and frame 37 + i an unset one.
            if (hasFlag(levelIndex, i + 0)) {
                GameCanvas.sprites[25].paintFrame(GameCanvas.screenGraphics, i + 34, 5, 43 + row * 15, 0, 0, 0, 6);
            } else {
                GameCanvas.sprites[25].paintFrame(GameCanvas.screenGraphics, i + 37, 5, 43 + row * 15, 0, 0, 0, 6);
            }
            ++row;
            GameCanvas.font.setPalette(3);
            String valueText = "-";
            int value;
            if (GameCanvas.colorB[levelIndex][i] == 95) {
                // enemySpawnTable[levelIndex][0] must be nonzero, because it is also the divisor.
                // For example, 200 gives 180, shown as "180(90%)".
                value = 90 * GameCanvas.enemySpawnTable[levelIndex][0] / 100;
                valueText = new StringBuffer().append(value).append("(").append(value * 100 / GameCanvas.enemySpawnTable[levelIndex][0]).append("%)").toString();
            } else if (GameCanvas.colorB[levelIndex][i] == 97) {
                valueText = formatTime(value = GameCanvas.enemySpawnTable[levelIndex][1]);
            } else if ((GameCanvas.colorB[levelIndex][i] == 101) || (GameCanvas.colorB[levelIndex][i] == 99)) valueText = new StringBuffer().append(value = GameCanvas.enemySpawnTable[levelIndex][2]).append("").toString();
            GameCanvas.font.drawTextBlock(GameCanvas.screenGraphics, new StringBuffer().append(getString(0, GameCanvas.colorB[levelIndex][i])).append(" ").append(valueText).toString(), 200, 38 + row * 15 + 7, 3);
            ++row;
            ++row;
            GameCanvas.screenGraphics.setColor(16777215);
            drawFlippedLine(GameCanvas.screenGraphics, 0, 38 + row * 15 - 9, 400, 38 + row * 15 - 9);
        }
    }
}
