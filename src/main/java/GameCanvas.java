/*
 * Runs the game in one full-screen canvas as a frame-driven state machine: each paint advances the
 * screen chosen by screenId by one frame and queues run() through callSerially, and run() services
 * the repaint and sleeps out the frame period. Levels, fonts, text and sounds come from packed
 * resource files read through openResource and readEntryBytes, and loadLevelStep builds a level
 * over many frames. Progress lives in the 512-byte saveBuffer, stored by persistSave. Key presses
 * reach isPressed only after advanceKeyState ends a paint, and drawing goes through helpers that
 * turn a 400x240 layout onto a 240-wide device surface.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * This canvas draws and advances the game in paint. screenId selects the screen, and stateTicks
 * counts that screen's frames.
 * <p>
 * All state is static, so every method works on one shared level at a time.
 */
final class GameCanvas extends Canvas implements Renderable, GameTicker, Runnable {
	/**
	 * Loaded on screen 1 from entries 1 and 2 of pack "/2", both with fontPalette and palette mode
	 * 1. Screen 9 drops fontSmall to free memory, and screen 2 reloads it when it finds it null.
	 */
	private static BitmapFont font;
	private static BitmapFont fontSmall;
	/**
	 * Tile sheets for the current level, loaded from pack "/13" in loadLevelStep and drawn into
	 * the back buffer by drawTileRange. frontLayer is not loaded for level type 5, and unloadLevel
	 * clears both.
	 */
	private static BitmapFont backLayer;
	private static BitmapFont frontLayer;
	/**
	 * 32 sheet slots created on screen 1. Slots 16, 25 and 31 are kept by unloadLevel across
	 * levels; the other slots are refilled per level by loadLevelStep from the panelNeeded marks.
	 */
	public static BitmapFont[] spriteSheets;
	private static Image backImage;
	private static Image frontImage;
	/**
	 * The Graphics passed to the current paint. It is set at the start of paint and nulled at its
	 * end, so the draw helpers that use it must only run from inside paint.
	 */
	private static Graphics screenGraphics;
	/**
	 * lastFrameTime and framePeriod pace the end of each frame (in run); framePeriod is the target frame
	 * period in ms.
	 */
	private long lastFrameTime;
	/**
	 * Frame period in milliseconds; 83 ms gives roughly 12 frames per second. run() sleeps to fill
	 * it and, on screen 8, keeps sleeping until a frame has lasted this long.
	 */
	private static int framePeriod;
	/**
	 * touchSuppressed and touchSuppressTicks are set by showNotify for 10 paints, during which
	 * paint drops touch state and sends off-screen releases.
	 */
	private static boolean touchSuppressed;
	/**
	 * justShown stays true for 20 paints after showNotify; while set, playSound does nothing and
	 * menu action 10 does not switch back to gameplay.
	 */
	private static boolean justShown;
	private static int touchSuppressTicks;
	private static int justShownTicks;
	/**
	 * While true, paint skips drawing the touch keys and labels, and drawTextScreen does not start
	 * music. Paint clears it once flashCountdown reaches 0.
	 */
	public static boolean running;
	public static int flashCountdown;
	/**
	 * Time of the last paint. A gap of 3 s or more outside screen 1 makes paint run hideNotify and
	 * showNotify as if the canvas had been hidden.
	 */
	private static long lastPaintTime;
	/**
	 * The screen being run. changeScreen is the normal way to change it and also zeroes
	 * stateTicks; it is set to 11 directly when the player confirms exit, which makes run()
	 * destroy the app.
	 */
	public static int screenId;
	/**
	 * Screen left by the last changeScreen. The back key on several screens returns to it, and
	 * changeScreen reads it to remap some targets.
	 */
	private static int previousScreenId;
	/**
	 * Frames spent on the current screen. changeScreen zeroes it and paint increments it before
	 * the screen switch, so each screen's first frame sees 1.
	 */
	public static int stateTicks;
	/**
	 * frameStartTime and previousFrameTime are the start times of this frame and the last one as
	 * taken in run(); their difference is added to the play-time stat.
	 */
	private static long frameStartTime;
	/**
	 * Milliseconds the current frame has taken so far, measured in run() on screen 8; updateGame
	 * subtracts it from the countdown each frame.
	 */
	public static long elapsedTime;
	private static long previousFrameTime;
	private static boolean canvasActive;
	// Set while a run() is queued; only paint and run() touch it (showNotify clears canvasActive).
	private static boolean frameQueued;
	/**
	 * Top-left of the 400x240 view in map pixels, clamped to the map and to the optional clamp
	 * limits in updateCamera; renderWorld and stepCutscene read and move it.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Where updateCamera wants the view to be; the camera moves toward it each frame by easeStep.
	 */
	public static int cameraTargetX;
	public static int cameraTargetY;
	/**
	 * Last per-frame camera move on each axis, as returned by easeStep; zero after a snap.
	 */
	private static int cameraStepX;
	private static int cameraStepY;
	private static int cursorX;
	private static int cursorY;
	/**
	 * Extra camera limits in map pixels, applied after the map clamp outside cutscenes. A zero
	 * value leaves that side unlimited, and a camera snap clears all four.
	 */
	public static int clampMinX;
	public static int clampMaxX;
	public static int clampMinY;
	public static int clampMaxY;
	/**
	 * Largest horizontal camera step per frame, between 12 and 24, reset to 12 on frames where the
	 * followed sprite keeps its facing.
	 */
	private static int cameraEaseLimitX;
	/**
	 * Facing of the followed sprite on the previous updateCamera call, compared to spot a turn.
	 */
	private static int lastFacing;
	/**
	 * Set by startScript. While true, updateCamera skips target tracking and easing, so only the
	 * script moves the camera; a finished script clears it.
	 */
	private static boolean cameraScripted;
	/**
	 * Visible rectangle as left, top, right, bottom in map pixels, rebuilt at the end of every
	 * updateCamera call.
	 */
	public static int[] viewRect;
	/**
	 * Bit flags passed to updateCamera: follow 1 eases normally, snap 2 jumps to the target and
	 * resets tracking, ease-x 4 forces horizontal easing even when the sprite stands still.
	 */
	private static int cameraModeFollow;
	public static int cameraModeSnap;
	public static int cameraModeEaseX;
	private static boolean ballActive;
	/**
	 * Sprite the camera tracks; a snap sets it back to the player.
	 */
	public static Sprite followedSprite;
	/**
	 * Camera zone the player is in, set by enterZone and cleared by exitZone or a snap; its
	 * zoneType picks how updateCamera frames the view.
	 */
	public static Sprite activeZone;
	/**
	 * Stack of collision tiles replaced by markTile while a type 1 zone is active, two ints per
	 * tile, emptied by restoreTiles.
	 */
	private static int[] tileBackup;
	private static int tileBackupTop;
	/**
	 * True while a yes/no prompt is open for pendingAction; menu screens then hand input to
	 * updateConfirmPrompt instead of moving the cursor.
	 */
	public static boolean confirming;
	private static BitmapFont splashSheet;
	/**
	 * Menu screens draw only on frames where this is set and clear it after drawing; changeScreen,
	 * showNotify, pointer events and selection keys set it again.
	 */
	public static boolean needsRedraw;
	/**
	 * Row state for the action 28 entry of menus 0 and 3: [0] holds its y plus 4 and [2] is 1
	 * while the cursor is on it. Screen 2 resets it to -1, 0, 0 before each redraw.
	 */
	private static int[] dialogRowState;
	/**
	 * Start time of the current splash phase; screens 1 and 26 hold each splash until 3 s have
	 * passed since it.
	 */
	private static long splashStartTime;
	private static BitmapFont menuSprite;
	private static boolean hudVisible;
	/**
	 * Choice made on the restart menu, screen 33: false leads screen 34 to resume with
	 * startLevel(true), true to restart with startLevel(false).
	 */
	private static boolean hardMode;
	/**
	 * Offscreen 400x240 image the Dialog is painted into on screen 7, then copied to the device
	 * turned by drawImageRotated.
	 */
	private static Image dialogBuffer;
	private static Graphics dialogBufferGraphics;
	/**
	 * Level type for each currentLevel. Type 5 skips the front tile layer and enables wake zones
	 * in updateGame; type 3 lets the first tile row go above the map and turns off the debug grid.
	 */
	static int[] levelTypes;
	public static int currentLevel;
	/**
	 * Per save slot, the number compared with levelGroupStarts to decide which levels are listed;
	 * screen 32 loads it as the low nibble of save byte 19 + slot plus one.
	 */
	public static int[] unlockedLevels;
	public static boolean hasSave;
	private static boolean backdropDrawn;
	private static boolean bannerActive;
	/**
	 * -1 when no checkpoint notice is showing; otherwise counts frames up to 16 while renderWorld
	 * blinks the notice.
	 */
	static int checkpointNoticeTicks;
	/**
	 * Frames left to show mapName, both set by script command 107; renderWorld counts it down and
	 * drops the name when it goes negative.
	 */
	private static int mapNameTicks;
	private static String mapName;
	/**
	 * Wake zones of the level. Each is an int array holding a rectangle for Sprite.overlaps plus
	 * an inside flag at [4]; loadSprites allocates ten slots and resets the count.
	 */
	public static int[][] wakeZones;
	public static int wakeZoneCount;
	/**
	 * Goal completion bits, three per level for six levels, so bits 0 to 17; stored at save offset
	 * 10.
	 */
	private static int goalBits;
	/**
	 * Extras switched on from screen 39, one bit per extra, stored at save offset 14. Bit 3 raises
	 * gaugeMax to 100 and bit 2 changes the gauge art.
	 */
	private static byte toggleBits;
	/**
	 * When true, the next frame of screen 41 draws the next unlock announcement; it is cleared as
	 * soon as one is drawn.
	 */
	private static boolean announcePending;
	/**
	 * Results screen input gate: changeScreen(15) sets resultsKeyDelay to 10 and resultsKeyReady
	 * false, paint counts the delay down, and the confirm key is accepted only once ready is true
	 * again, so about 10 frames pass first.
	 */
	private static boolean resultsKeyReady;
	private static int resultsKeyDelay;
	/**
	 * Six per-level counters cleared by resetStats: [2] is play time in ms added in run(), [1]
	 * counts resumes, [3] and [5] feed goal types 99 and 101, and [0], [2], [3] and [5] are
	 * restored from a checkpoint.
	 */
	public static int[] levelStats;
	/**
	 * Text ids of the three goal names shown for every level.
	 */
	private static int[] goalNameIds;
	/**
	 * Per level, the three goal types in order. Type 95 reads target column 0, type 97 column 1
	 * and types 99 and 101 column 2 of goalTargets, so each type must stay in its column.
	 */
	private static int[][] goalTypes;
	/**
	 * Per level: score target, time limit in seconds and a count target. Type 95 goals show and
	 * require 90 percent of the score target.
	 */
	private static int[][] goalTargets;
	/**
	 * Value stored per slot as a best result in completeLevel, picked by slotIndex: 200, 300 or
	 * 500.
	 */
	private static final int[] difficultyValues;
	/**
	 * Level countdown: countdownTime is in ms and drops by elapsedTime each gameplay frame; at or
	 * below zero while active it leads to screen 12. -1 marks no countdown, and savedCountdownTime
	 * is restored on a resume without focusItem.
	 */
	public static boolean countdownActive;
	public static long savedCountdownTime;
	public static long countdownTime;
	/**
	 * Guards completeLevel's save work so it runs once per visit to screen 15; changeScreen(15)
	 * clears it.
	 */
	private static boolean resultsProcessed;
	/**
	 * Number of unlock announcements owed after a level, counted in completeLevel and used up one
	 * per confirm on screen 41.
	 */
	private static int pendingUnlocks;
	/**
	 * Which unlock screen 41 announces, 0 to 3; it selects texts 120 + n and 116 + n.
	 */
	private static int announcedUnlock;
	/**
	 * Ids passed to Sprite.addEntry by setMenuFlags; entries 0 through currentLevel are added at
	 * each level start.
	 */
	private static int[] menuItemIds;
	/**
	 * Four sprites on sheet 25 made by createMenuSprites; screens 9 and 35 animate entry 2 above
	 * the progress bar.
	 */
	private static Sprite[] menuSprites;
	/**
	 * Save slot 0 to 2. It indexes unlockedLevels, save bytes 19 + slot, difficultyValues and
	 * Sprite.entries and themes, and is read from save byte 8.
	 */
	public static int slotIndex;
	/**
	 * Row of actions shown on screen 2; the pause screen 14 always uses row 1.
	 */
	public static int menuId;
	/**
	 * Selected row on whichever screen is active; moveCursor keeps it inside the list and many
	 * transitions reset it.
	 */
	public static int cursor;
	private static int[][] menuActionsWithPromo;
	/**
	 * Rows of action ids by menu; the same id is the text id drawn for the row and the case run by
	 * handleInput. Screen 32 points this at menuActionsNoPromo when Dialog is unavailable and may
	 * drop the first entry of row 1.
	 */
	static int[][] actions;
	private static int[][] menuActionsNoPromo;
	/**
	 * Action waiting for yes/no: 0 quit to menu, 7 exit, 11 restart, 63 erase progress; 10 marks a
	 * resume and -1 none.
	 */
	private static int pendingAction;
	/**
	 * Set by action 3 so that picking a slot from menu 4 goes to the level list when that slot has
	 * progress.
	 */
	private static boolean slotLocked;
	/**
	 * bonusAvailable and flagJ are set by action 67 and cleared by the new-game and continue
	 * actions; startLevel sets flagJ again on a fresh restart of level 0 while bonusAvailable is
	 * set.
	 */
	private static boolean bonusAvailable;
	public static boolean flagJ;
	/**
	 * Cursor and scrollRow saved when a touch selection starts, restored when a confirmation is
	 * cancelled or a sub-screen is left with back.
	 */
	private static int savedCursor;
	private static int savedScrollRow;
	/**
	 * Touch confirm animation: stepBlink raises blinkTick each frame and the selection runs when
	 * it equals blinkTarget (4); rows blink on even counts and resetBlink clears all three.
	 */
	private static int blinkTick;
	private static boolean blinkHighlight;
	private static int blinkTarget;
	/**
	 * Height of the black bars drawn at top and bottom of the view. renderWorld moves bannerOffset
	 * toward bannerTarget by 20 px a frame; scripts set the target to 0, 48 or 120.
	 */
	public static int bannerTarget;
	public static int bannerOffset;
	/**
	 * HUD frame and gauge sprites on sheet 16, rebuilt by initHud at each level start; their
	 * animations depend on gaugeMax, level 1 and extra 2.
	 */
	private static Sprite hudTop;
	private static Sprite gaugeBar;
	/**
	 * Full value of gauge Sprite.gauges[1]: 60 normally, 100 with extra 3. renderWorld caps the
	 * gauge at it and uses it to scale the bar.
	 */
	public static byte gaugeMax;
	public static byte bonusTime;
	/**
	 * Values gaugeMax, bonusTime and scoreTotal return to at each level start; completeLevel
	 * copies the end-of-level values here and new-game actions reset them to 60, 44 and 0.
	 */
	private static byte defaultGaugeMax;
	private static byte defaultBonusTime;
	/**
	 * Set to 60 by a script when a type 9 sprite enters animation 14; initHud zeroes it.
	 */
	public static int coinCount;
	/**
	 * Text of the black name strip at the bottom of the view and the frames left to show it; a
	 * negative count keeps it up.
	 */
	public static String playerName;
	public static int nameStripTicks;
	private static boolean flagV;
	private static boolean flagW;
	private static Sprite overlaySprite;
	/**
	 * scoreTotal sums level scores across a run and is saved at offset 51; score counts points in
	 * the current level, and checkpointScore is what a resume starts score from.
	 */
	public static int scoreTotal;
	private static int defaultScoreTotal;
	public static int score;
	public static int checkpointScore;
	/**
	 * Two bytes per level into pack "/13": [2 * level] picks the back tile sheet and [2 * level +
	 * 1] the front one.
	 */
	private static byte[] panelIds;
	/**
	 * Variant applied to frontLayer when its entry at [2 * level] is above 0.
	 */
	private static byte[] panelVariants;
	/**
	 * Offscreen tile cache, 21 by 13 tiles of 20 px, that drawTileRange fills and renderWorld
	 * copies out with wrap-around; created once in loadLevelStep and freed by unloadLevel.
	 */
	private static Image backBuffer;
	private static Graphics backBufferGraphics;
	/**
	 * fullRedrawPending makes the next renderWorld redraw every visible tile; the cached range
	 * records which tile columns and rows the buffer holds, so only newly visible ones are drawn.
	 */
	private static boolean fullRedrawPending;
	private static int cachedFirstCol;
	private static int cachedFirstRow;
	private static int cachedLastCol;
	private static int cachedLastRow;
	/**
	 * When false, drawOffscreen skips copying the tile buffer to the screen.
	 */
	private static boolean drawEnabled;
	/**
	 * The first type 0 object of the level file. It is kept outside the actors pool and added to
	 * the draw list after all actors.
	 */
	public static Sprite player;
	/**
	 * When set, a resume does not restore the saved countdown.
	 */
	public static Sprite focusItem;
	public static Sprite anchor;
	/**
	 * Removed from the pool as soon as a cutscene frame runs.
	 */
	public static Sprite exit;
	/**
	 * actorCapacity serves as the capacity of actors, removedSpriteMarks and drawList.
	 */
	public static int actorCapacity;
	/**
	 * Pool of level sprites. Removed sprites leave null holes whose indexes go on freeSlots for
	 * reuse, and actorCount only grows until clearSprites resets it.
	 */
	public static Sprite[] actors;
	public static int actorCount;
	public static Sprite[] drawList;
	public static int drawCount;
	private static int[] freeSlots;
	private static int freeCount;
	/**
	 * Up to ten sprites spawned by type 3 script entries, drawn only during cutscenes and cleared
	 * when a script finishes.
	 */
	private static int effectCapacity;
	private static Sprite[] effects;
	private static int effectCount;
	/**
	 * 14 bytes per level sprite, indexed by saveSlot: state, frame, x, y, timer and value as
	 * written by saveSprite and read back by loadSprites on a resume.
	 */
	public static byte[] savedSpriteStates;
	/**
	 * Per save slot mark written as -99 when a level sprite is removed; loadSprites(false) zeroes
	 * it.
	 */
	public static byte[] removedSpriteMarks;
	/**
	 * Palette shared by both fonts, read as a short array from the first entry of "/2".
	 */
	private static short[] fontPalette;
	/**
	 * Object records of the current level, a count byte then that many 16-bit arguments each; read
	 * by loadSprites and by load step 9.
	 */
	private static byte[] objectRecords;
	/**
	 * Pack per level holding the collision map, back tiles, objects and scripts; the index is
	 * currentLevel.
	 */
	private static String[] levelPaths;
	/**
	 * One flag per sheet slot, set in load step 9 for sheets the level's objects use and read by
	 * steps 10 to 41.
	 */
	private static int[] panelNeeded;
	/**
	 * Size in tiles of the last map read by readMapData; after a level loads it holds the back
	 * layer's size, used by getCollision and for the pixel sizes.
	 */
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Map size in pixels, 20 per tile; the camera is clamped so the 400x240 view stays inside it.
	 */
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	/**
	 * Tile ids (255 empty) and packed two-bit flip flags for each layer, plus the collision map,
	 * in which -1 is stored as 0 after loading.
	 */
	private static byte[] backTileIds;
	private static byte[] backTileFlags;
	private static byte[] collisionMap;
	private static byte[] frontTileIds;
	private static byte[] frontTileFlags;
	/**
	 * Tile columns per row for the back layer and collision rows, the number of rows for clamping,
	 * and the front layer's own width, by which it wraps.
	 */
	private static int backStride;
	private static int mapRows;
	private static int frontStride;
	/**
	 * Width of the collision map in tiles, kept apart from mapWidth, which the next read replaces.
	 */
	public static int collisionMapWidth;
	private static final String[] frontLayerPaths;
	/**
	 * 256 values read as ints from "/1", one per 1/256 of a turn, used by sinDegrees.
	 */
	private static int[] sineTable;
	/**
	 * Text banks: bank 0 holds menu and screen text, bank 1 + level the level's text, and bank 8
	 * is loaded at startup. bankBytes holds the raw data and bankStringOffsets the start of each
	 * string plus one end offset.
	 */
	private static String[][] bankStrings;
	private static byte[][] bankBytes;
	private static short[][] bankStringOffsets;
	/**
	 * visibleRows rows of the level list fit on screen; pageSize rows of a scrolling menu are
	 * drawn from scrollRow, and scrolling tells moveCursor and drawMenuItems whether the current
	 * menu scrolls.
	 */
	static int visibleRows;
	public static int scrollRow;
	static int pageSize;
	static boolean scrolling;
	/**
	 * Per script, one byte array per entry: the entry copied from the level data plus two bytes
	 * holding where its first command group starts.
	 */
	private static byte[][][] scriptEntries;
	/**
	 * Script ids from the level data; indexOfScript maps an id to an index.
	 */
	private static short[] scriptIds;
	/**
	 * Per script tick counter: -1 idle, -2 finished, 0 and up running; inCutscene is true while
	 * any is 0 or more.
	 */
	private static short[] scriptTicks;
	/**
	 * Per script and entry, the read position of the next command group; resetScripts sets it back
	 * to the stored start.
	 */
	private static int[][] entryOffsets;
	/**
	 * True while a script has opened a dialog on screen 21; scripts pause and inCutscene reports
	 * false until resumeScripts or resetScripts clears it.
	 */
	public static boolean scriptDialogOpen;
	/**
	 * Set when the dialog's skip key is pressed: updateGame then steps scripts until none is
	 * running, and script sounds, dialogs and hints are suppressed meanwhile.
	 */
	private static boolean skippingCutscene;
	/**
	 * Set and cleared by script actions 4 and 5; while set, the back key in a cutscene stops the
	 * playing sound.
	 */
	private static boolean cacheFlagB;
	private static boolean soundLoaded;
	/**
	 * Prompt state for script commands 105 and 106, created on the first startScript.
	 */
	private static int[] promptState;
	/**
	 * Argument bytes of script commands 100 and up, indexed by command minus 100.
	 */
	private static int[] opcodeArgLengths;
	/**
	 * Base animation per key bit index for the prompt sprite; +1 shows the right key pressed and
	 * +2 a wrong or missing one.
	 */
	private static int[] promptAnimations;
	public static Sprite promptSprite;
	/**
	 * Save record image. Offsets used: 6 started flag, 8 slot, 10 goalBits, 14 toggleBits, 15
	 * flagBits, 19 to 21 one byte per slot (high nibble level to continue, low nibble furthest
	 * level), 22 to 44 and 53 checkpoint values, 47, 49 and 51 run values, 55 onward a short per
	 * slot and level.
	 */
	static byte[] saveBuffer;
	/**
	 * Persistent flags saved at offset 15: 32, 64, 128 and 256 record unlocks already announced,
	 * 512 survives progress resets, and hints take bits through showHint.
	 */
	private static int flagBits;
	/**
	 * Key state as bit masks from mapKeyToFlag: keyPressed ORs into pressedKeys and heldKeys, and
	 * advanceKeyState moves pressedKeys into currentKeys at the end of each paint, which isPressed
	 * tests during the next frame.
	 */
	private static int currentKeys;
	private static int pressedKeys;
	private static int heldKeys;
	private static int prevHeld;
	/**
	 * Frames the same held keys have stayed held, -1 right after they change.
	 */
	static int repeatCount;
	private static int prevReleased;
	private static int releasedKeys;
	/**
	 * Last non-empty currentKeys and the frames since, for isDoubleTapped.
	 */
	private static int lastKeys;
	private static int lastKeyFrames;
	/**
	 * Key-sequence matchers for updateKeySequences: each Code array is a sequence of key masks and
	 * each CodePos field the next index to match.
	 */
	private static int altModeCodePos;
	private static int[] altModeCode;
	private static boolean shieldActive;
	private static int shieldCodePos;
	private static int[] shieldCode;
	private static boolean pendingLevelFail;
	private static int failLevelCodePos;
	private static int[] failLevelCode;
	private static boolean pendingLevelComplete;
	private static int completeLevelCodePos;
	private static boolean allLevelsUnlocked;
	private static boolean pendingUnlockGoals;
	private static int unlockLevelsCodePos;
	private static int unlockGoalsCodePos;
	private static int[] unlockLevelsCode;
	private static int[] unlockGoalsCode;
	private static int[] completeLevelCode;
	public static boolean doubleActive;
	private static int doubleActiveCodePos;
	private static int[] doubleActiveCode;
	private static boolean debugGrid;
	private static int debugGridCodePos;
	private static int[] debugGridCode;
	private static boolean ghostActive;
	/**
	 * True while a key in mask 0x4004 is held, updated on each keyPressed.
	 */
	public static boolean softKeyPressed;
	public static boolean levelFailed;
	/**
	 * First level of each group; group g covers levels starts[g] up to starts[g + 1] - 1, so the
	 * three groups are 0 to 5, 6 and 7, and 8 to 12.
	 */
	static int[] levelGroupStarts;
	/**
	 * Group chosen on screen 19, 0 to 2.
	 */
	static int levelGroup;
	/**
	 * Turns touches into key rows and buttons; created in the constructor and updated and painted
	 * at the end of every paint.
	 */
	private static TouchHandler touchHandler;
	private static long lastTapTime;
	private static int lastTapX;
	private static int lastTapY;
	/**
	 * Set to 1 by pointerDragged; paint counts it down to -1 and stops there.
	 */
	private static int dragCountdown;
	/**
	 * hasPendingInput is set by a release and read together with touchHandler.tappedRow to start a
	 * selection; pointerDown and pointerMoved track a press or drag in progress.
	 */
	private static boolean hasPendingInput;
	private static boolean pointerDown;
	private static boolean pointerMoved;
	private static boolean scrollRightEnabled;
	private static int lastPointerY;
	/**
	 * Scroll text state: scrollPos counts down from panelWidth by scrollSpeed each frame,
	 * scrollText is the text shown, and textPalette is the palette picked by a leading backslash
	 * and digit, -1 until read.
	 */
	private static int scrollPos;
	private static int blinkPhase;
	private static String scrollText;
	private static int textPalette;
	private static int scrollSpeed;
	/**
	 * Visible height of the scrolling text, 154, and width of its ring buffer image, 169, both set
	 * by changeScreen.
	 */
	private static int viewHeight;
	private static int panelWidth;
	/**
	 * Ring buffer image the scrolling text is drawn into one 14-pixel line at a time; textDirty
	 * asks for the text to be split into lines again.
	 */
	private static Image textBuffer;
	private static Graphics textBufferGraphics;
	private static boolean textDirty;
	/**
	 * Break position in scrollText of each line as found by splitLines, with lineCount lines.
	 */
	private static int[] lineStarts;
	private static int lineCount;
	/**
	 * Sound tables indexed by sound id 0 to 20. Sounds not preloaded are loaded when first played.
	 */
	private static final boolean[] soundPreloaded;
	/**
	 * Ids treated as effects, gated by effectsEnabled, and as music, gated by musicEnabled, in
	 * startSound.
	 */
	private static int[] effectSoundIds;
	private static int[] musicSoundIds;
	/**
	 * soundEnabled, musicEnabled and effectsEnabled gate playback; turning both music and effects
	 * off also clears soundEnabled.
	 */
	private static boolean soundEnabled;
	private static boolean musicEnabled;
	private static boolean effectsEnabled;
	/**
	 * Id of the last sound started, used for priority checks and by playRandomMusic.
	 */
	private static int currentSound;
	private static int volume;
	private static final byte[] soundPriority;
	/**
	 * Music ids chosen from by playRandomMusic.
	 */
	private static byte[] levelMusicIds;
	/**
	 * Portrait shown beside dialog lines on screen 21, on sheet 16, created during startup
	 * loading.
	 */
	private static Sprite portraitSprite;
	/**
	 * Set when the world behind a dialog must be drawn again; screen 21 draws it once and clears
	 * it.
	 */
	private static boolean worldRedrawPending;
	private static boolean dialogTextCentered;
	/**
	 * Dialog mode from setDialog: 0, 4 and 5 show one scrolling text, 1 to 3 a list of portrait
	 * lines; -1 means none. Modes 3 and 5 lead to the results screen when done.
	 */
	public static int activeMode;
	/**
	 * Line of dialogTexts being shown in the portrait modes; it reaches dialogTextCount after the
	 * last line.
	 */
	private static int dialogIndex;
	//Number of dialog lines loaded
	private static int dialogTextCount;
	private static String[] dialogTexts;
	private static int[] dialogPortraits;
	/**
	 * Script started after a portrait dialog ends, or -1 for none.
	 */
	public static int currentScript;
	/**
	 * First wrapped line drawn for the current dialog, text panel or hint; presses and hintTimer
	 * move it forward.
	 */
	private static int firstVisibleLine;
	/**
	 * Frames left before the hint box scrolls to its next two lines; showHint sets it to 12.
	 */
	private static int hintTimer;
	/**
	 * Graphics used by some draw calls, set to screenGraphics on screen 1 and swapped around
	 * Dialog painting on screen 7.
	 */
	public static Graphics activeGraphics = null;
	private static Graphics savedGraphics = null;
	/**
	 * screenHeight, 240, is the mirror width used by drawRectFlipped and rotatePointer.
	 */
	static int screenWidth = 320;
	static int screenHeight = 240;
	private static Display display;
	private static MIDlet midlet;
	private static long startupTime;
	/**
	 * The single canvas, set by the constructor.
	 */
	static GameCanvas instance;
	/**
	 * Tables filled by the constructor: keyCodeMap from device key codes to internal indices,
	 * gameActionMap from game action codes to the same kind of indices.
	 */
	private static Hashtable keyCodeMap;
	private static Hashtable gameActionMap;
	private static int targetFps = 25;
	private static int fixedPointOne = 256;
	private static Random random;
	// Angles are measured in 256 steps per full turn
	private static int angleSteps = 256;
	/**
	 * Right, straight and three-quarter angles in the 256-step system: 64, 128 and 192.
	 */
	private static int angle90 = 90 * angleSteps / 360;
	private static int angle180 = 180 * angleSteps / 360;
	private static int angle270 = 270 * angleSteps / 360;
	private static int angle360 = 360 * angleSteps / 360;
	/**
	 * Pi in 8.8 fixed point, 804 / 256 ≈ 3.14, matching fixedPointOne of 256.
	 */
	private static int fixedPi = 804;
	/**
	 * Open pack state: its name, its stream, where the bytes come from (1 class path, 3 memory
	 * buffer), the buffer for source 3, and the bytes consumed in the current stream.
	 */
	private static String packName;
	private static InputStream packStream;
	private static int packSource;
	private static byte[] packData;
	private static int packDataOffset;
	private static int packPosition;
	/**
	 * Pack header: total resource count, start offsets of the current chunk's resources, chunk
	 * count, first resource id of each chunk, and which chunk is open.
	 */
	private static short resourceCount;
	private static int[] chunkOffsets;
	private static short chunkCount;
	private static short[] chunkFirstIds;
	private static int currentChunk;
	/**
	 * First byte of the last entry found by seekAndReadSize; it is not counted in the returned
	 * size.
	 */
	static int resourceHeader;
	private static boolean streamFlag;
	/**
	 * 256-byte buffer skip reads through when the stream cannot seek.
	 */
	private static byte[] skipBuffer;
	/**
	 * Length-prefixed byte strings from "/0", returned as text by getSoundType.
	 */
	private static byte[][] strings;
	/**
	 * Bytes read through readByte(InputStream), added to packPosition after readValue.
	 */
	private static int bytesRead = 0;
	/**
	 * Colour and 16x16 pixel buffer used by fillTiledRegion, filled by setFillColor.
	 */
	private static int fillColor;
	private static int[] fillBuffer;
	private static boolean saveDirty = false;
	static final boolean debug;
	static int debugCounter;
	static int[][] clipStack;
	private static Image splashImage;
	static Image logoImage;
	/**
	 * Last pointer event kind reported by paint: 1 press, 2 release, 3 drag.
	 */
	private static int lastPointerEvent;
	/**
	 * Pointer position after rotatePointer, in layout coordinates.
	 */
	private static int pointerX;
	private static int pointerY;
	private static int splashStep;
	/**
	 * Pointer events waiting for the next paint.
	 */
	private static boolean pendingPress;
	private static boolean pendingRelease;
	private static boolean pendingDrag;

	static {
		debug = false;
		debugCounter = 0;
		clipStack = null;
		splashImage = null;
		logoImage = null;
		lastPointerEvent = 0;
		framePeriod = 83;
		touchSuppressed = false;
		justShown = false;
		touchSuppressTicks = 0;
		justShownTicks = 0;
		running = false;
		flashCountdown = 0;
		viewRect = new int[4];
		cameraModeFollow = 1;
		cameraModeSnap = 2;
		cameraModeEaseX = 4;
		ballActive = false;
		tileBackup = new int[500];
		tileBackupTop = -1;
		dialogRowState = new int[3];
		splashStartTime = 0L;
		hudVisible = false;
		hardMode = false;
		levelTypes = new int[] { 0, 0, 0, 1, 1, 1, 1, 1, 1 };
		int[] sectionStartIndices = { 0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 21, 22, 23, 26, 27, 28, 35, 37, 38, 43, -1, -1, 55, 57, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1 };
		unlockedLevels = new int[3];
		backdropDrawn = false;
		bannerActive = false;
		checkpointNoticeTicks = -1;
		mapNameTicks = 0;
		mapName = null;
		goalBits = 0;
		toggleBits = 0;
		announcePending = true;
		resultsKeyReady = false;
		resultsKeyDelay = 0;
		levelStats = new int[6];
		goalNameIds = new int[] { 92, 93, 94 };
		goalTypes = new int[][] { { 95, 97, 101 }, { 95, 97, 99 }, { 95, 97, 101 }, { 95, 97, 99 }, { 95, 97, 101 }, { 95, 97, 99 } };
		goalTargets = new int[][] { { 20, 170, 5 }, { 41, 135, 2 }, { 30, 450, 6 }, { 37, 330, 5 }, { 20, 300, 6 }, { 7, 180, 13 } };
		difficultyValues = new int[] { 200, 300, 500 };
		int[] tierValuesSmall = { 50, 100, 150 };
		int[] tierValuesLarge = { 150, 200, 300 };
		int[] tierValuesMedium = { 100, 150, 200 };
		int[] tierValuesSmallAlt = { 50, 100, 150 };
		countdownTime = -1L;
		resultsProcessed = false;
		pendingUnlocks = 0;
		announcedUnlock = 0;
		int[] unlockDefaults = { 1, 1, 1, 0, 0, 0, 0 };
		menuItemIds = new int[] { 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		menuSprites = new Sprite[4];
		slotIndex = 1;
		menuId = 0;
		// actions and menuActionsWithPromo are one array, not two. A change to a row made through either name
		// shows through the other.
		actions = menuActionsWithPromo = new int[][] { { 67, 91, 4, 5, 28 }, { 110, 10, 11, 62, 61, 111, 103, 5, 0, 7 }, { 9 }, { 2, 91, 4, 5, 28 },
				{ 29, 30, 31 }, { 14, 15 }, { 67, 91, 4, 5, 28, 64 }, { 2, 91, 4, 5, 28, 64 }, { 62, 61, 63, 6 }, { 1, 3, 103 },
				{ 112, 113, 114, 115 } };
		// This mirrors menuActionsWithPromo except that rows 0 and 3 have no trailing 28 and rows 6 and 7 are
		// empty. The other rows match in value but are separate arrays.
		menuActionsNoPromo = new int[][] { { 67, 91, 4, 5 }, { 110, 10, 11, 62, 61, 111, 103, 5, 0, 7 }, { 9 }, { 2, 91, 4, 5 }, { 29, 30, 31 },
				{ 14, 15 }, new int[0], new int[0], { 62, 61, 63, 6 }, { 1, 3, 103 }, { 112, 113, 114, 115 } };
		pendingAction = -1;
		slotLocked = false;
		bonusAvailable = false;
		flagJ = false;
		savedCursor = 1;
		savedScrollRow = 0;
		blinkTick = 0;
		blinkHighlight = false;
		blinkTarget = 4;
		gaugeMax = 60;
		bonusTime = 44;
		defaultGaugeMax = 60;
		defaultBonusTime = 44;
		panelIds = new byte[] { 0, 3, 0, 3, 1, 4, 0, 3, 2, 3, 2, 3, 2, 3 };
		panelVariants = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		drawEnabled = true;
		// Set before the pools below because it sizes drawList, freeSlots, savedSpriteStates and
		// removedSpriteMarks. Changing actorCapacity later does not resize them, and actors is fixed at 300
		// separately.
		actorCapacity = 300;
		actors = new Sprite[300];
		drawList = new Sprite[actorCapacity];
		freeSlots = new int[actorCapacity];
		freeCount = 0;
		effectCapacity = 10;
		effects = new Sprite[10];
		savedSpriteStates = new byte[actorCapacity * 14];
		removedSpriteMarks = new byte[actorCapacity];
		// Same paths as frontLayerPaths but a separate array, so editing one leaves the other
		// unchanged.
		levelPaths = new String[] { "/7", "/8", "/9", "/10", "/11", "/12" };
		panelNeeded = new int[32];
		frontLayerPaths = new String[] { "/7", "/8", "/9", "/10", "/11", "/12" };
		// Nine slots are allocated, but visibleRows says only the first 6 are in use.
		bankStrings = new String[9][];
		bankBytes = new byte[9][];
		bankStringOffsets = new short[9][];
		visibleRows = 6;
		scrollRow = 0;
		pageSize = 6;
		scrolling = false;
		soundLoaded = false;
		// Command 100 reads three shorts, 102, 104 and 105 one short, 103 none, and 106 and 107
		// two shorts each; 101 skips two bytes.
		opcodeArgLengths = new int[] { 6, 2, 2, 0, 2, 2, 4, 4 };
		promptAnimations = new int[] { 39, 42, 45, 48, 51, 54, 57, 60, 63, 66 };
		saveBuffer = new byte[512];
		altModeCodePos = 0;
		altModeCode = new int[] { 2, 1, 1, 32 };
		shieldActive = false;
		shieldCodePos = 0;
		// Each code is a single key bit: shield 1<<20, failLevel 1<<21, completeLevel 1<<22,
		// doubleActive 1<<23, debugGrid 1<<24 and unlockLevels 1<<25.
		shieldCode = new int[] { 1048576 };
		pendingLevelFail = false;
		failLevelCodePos = 0;
		failLevelCode = new int[] { 2097152 };
		pendingLevelComplete = false;
		completeLevelCodePos = 0;
		allLevelsUnlocked = false;
		pendingUnlockGoals = false;
		unlockLevelsCodePos = 0;
		unlockGoalsCodePos = 0;
		unlockLevelsCode = new int[] { 33554432 };
		// unlockGoalsCode holds bit 20, the same bit as shieldCode.
		unlockGoalsCode = new int[] { 1048576 };
		completeLevelCode = new int[] { 4194304 };
		doubleActive = false;
		doubleActiveCodePos = 0;
		doubleActiveCode = new int[] { 8388608 };
		debugGrid = false;
		debugGridCodePos = 0;
		debugGridCode = new int[] { 16777216 };
		ghostActive = false;
		softKeyPressed = false;
		levelFailed = false;
		levelGroupStarts = new int[] { 0, 6, 8, 13 };
		dragCountdown = 1;
		hasPendingInput = false;
		pointerDown = false;
		pointerMoved = false;
		scrollRightEnabled = false;
		lastPointerY = -1;
		scrollPos = 1;
		textPalette = -1;
		scrollSpeed = 2;
		lineStarts = new int[400];
		// Parallel to soundPriority with 21 entries each. Only entry 0 is not preloaded.
		soundPreloaded = new boolean[] { false, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true };
		// The 14 entries index the 21-entry sound tables, so each must stay below 21.
		effectSoundIds = new int[] { 0, 8, 16, 17, 18, 9, 10, 11, 12, 13, 14, 15, 19, 20 };
		musicSoundIds = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		soundEnabled = false;
		musicEnabled = true;
		effectsEnabled = true;
		volume = 80;
		// Priority per sound id: music 0 to 7 has 1, effects 2 to 4. startSound lets a new sound
		// replace the playing one only when the playing one's value is not below the new one's.
		soundPriority = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 4, 2, 3, 3, 2, 3, 2, 2, 2, 2, 2, 2, 2 };
		levelMusicIds = new byte[] { 1, 2, 3, 4, 5 };
		worldRedrawPending = true;
		dialogTextCentered = false;
		// Texts and portraits are parallel tables of 15 entries, so a line index indexes both.
		dialogTexts = new String[15];
		dialogPortraits = new int[15];
		firstVisibleLine = 0;
	}

	/**
	 * The result comes only from Dialog.isAvailable(). Nothing about loaded resources is checked.
	 */
	private static boolean isLoaded() {
		return Dialog.isAvailable();
	}

	/**
	 * Keeps the canvas as instance, makes it full screen and current, builds the key tables, seeds
	 * the random source from the clock and starts on screen 0 with no previous screen.
	 */
	GameCanvas(Object midletParam, Object displayParam) {
		instance = this;
		midlet = (MIDlet) midletParam;
		display = (Display) displayParam;
		setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
		gameActionMap = new Hashtable();
		// Key codes ('0'-'9', '#', '*' and device keys) mapped to internal key indices
		keyCodeMap = new Hashtable();
		keyCodeMap.put(new Integer(48), new Integer(6));
		keyCodeMap.put(new Integer(49), new Integer(7));
		keyCodeMap.put(new Integer(50), new Integer(1));
		keyCodeMap.put(new Integer(51), new Integer(9));
		keyCodeMap.put(new Integer(52), new Integer(3));
		keyCodeMap.put(new Integer(53), new Integer(5));
		keyCodeMap.put(new Integer(54), new Integer(4));
		keyCodeMap.put(new Integer(55), new Integer(13));
		keyCodeMap.put(new Integer(56), new Integer(2));
		keyCodeMap.put(new Integer(57), new Integer(15));
		keyCodeMap.put(new Integer(35), new Integer(17));
		keyCodeMap.put(new Integer(42), new Integer(16));
		keyCodeMap.put(new Integer(21), new Integer(18));
		keyCodeMap.put(new Integer(22), new Integer(19));
		keyCodeMap.put(new Integer(-8), new Integer(24));
		// Game action codes map to the same internal indices; codes in neither table have no
		// entry.
		gameActionMap.put(new Integer(20), new Integer(5));
		gameActionMap.put(new Integer(1), new Integer(1));
		gameActionMap.put(new Integer(6), new Integer(2));
		gameActionMap.put(new Integer(2), new Integer(3));
		gameActionMap.put(new Integer(5), new Integer(4));
		startupTime = System.currentTimeMillis();
		canvasActive = false;
		long now = System.currentTimeMillis();
		// random is static, so a second canvas reseeds the same generator instead of making a new
		// one.
		if (random == null) {
			random = new Random(now);
		} else {
			random.setSeed(now);
		}
		screenId = 0;
		previousScreenId = -1;
		stateTicks = 0;
		// TouchHandler.create gets this canvas; paint and the pointer methods use the handler from
		// then on.
		touchHandler = TouchHandler.create(this);
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Any sound stops while the canvas is hidden.
	 */
	public final void hideNotify() {
		stopSoundOnHide();
	}

	/**
	 * Runs when the canvas becomes visible again, and from paint after a long stall. It suppresses
	 * touch for 10 paints and sounds for 20, moves gameplay screens to the pause menu, sets the
	 * cursor for screens that would keep a stale row, clears keys and asks for a redraw.
	 */
	public final void showNotify() {
		canvasActive = false;
		touchSuppressed = true;
		touchSuppressTicks = 10;
		justShown = true;
		justShownTicks = 20;

		// Only the last group decides: screens 8, 17 and 21 move to the pause screen 14 with
		// cursor 0.
		if (screenId != 1 && screenId != 9 && screenId != 15 && screenId != 26 && screenId != 32 && (screenId == 8 || screenId == 17 || screenId == 21)) {
			cursor = 0;
			changeScreen(14);
		}

		// A move to 14 above lands here too, so after a pause the cursor ends on row 1 of the
		// pause menu; screen 12 gets 0.
		if (screenId == 14 || screenId == 12) cursor = screenId == 12 ? 0 : 1;

		// With a quit, exit, restart or erase prompt open, the cursor goes to row 1 of the yes/no
		// list.
		if ((pendingAction == 7 || pendingAction == 11 || pendingAction == 0 || pendingAction == 63) && confirming) cursor = 1;
		if (screenId == 34 || screenId == 11 || pendingAction == 7) cursor = 1;
		frameStartTime = System.currentTimeMillis();
		clearKeys();
		// Screen 41 draws only when announcePending is set, so no redraw is requested there.
		if (screenId != 41) {
			needsRedraw = true;
			return;
		}
		needsRedraw = false;
	}

  /**
   * Runs one frame: counts down the per-frame timers, reports a pending pointer event, runs the
   * screen in screenId, paints touch controls, applies debug toggles, latches this frame's key
   * presses and queues run().
   */
  public final void paint(Graphics canvasGraphics)
  {
    // Touch suppression and the sound lockout each count down once per paint and end at zero.
    if (touchSuppressed && touchSuppressTicks > 0) touchSuppressTicks--;
    if (touchSuppressTicks == 0) touchSuppressed = false;
    if (justShown && justShownTicks > 0) justShownTicks--;
    if (justShownTicks == 0) justShown = false;
    // A release recorded since the last frame forgets the last pointer y.
    if (hasPendingInput) lastPointerY = -1;
    if (dragCountdown != -1) dragCountdown--;
    if (flashCountdown != 0) flashCountdown--;
    if (running && flashCountdown == 0) running = false;
    // The results screen accepts its confirm key once resultsKeyDelay has counted down to zero.
    if (resultsKeyDelay != 0) resultsKeyDelay--;
    if (resultsKeyDelay == 0 && !resultsKeyReady) resultsKeyReady = true;

    // While touchSuppressed is set, touch state is dropped. A release far off screen at -9999 is sent
    // so no on-screen control stays held.
    if (touchSuppressed)
    {
      hasPendingInput = false;
      pointerMoved = false;
      pointerDown = false;
      if (touchHandler != null)
      {
        touchHandler.handleTap(-9999, -9999);
        pointerReleased(-9999, -9999);
        pointerReleased(-9999, -9999);
      }
    }

    //If 3+ seconds passed since the last paint (outside screen 1),
    //reset the processing state via hideNotify/showNotify
    if (lastPaintTime != 0L && screenId != 1)
    {
      long delta = System.currentTimeMillis() - lastPaintTime;
      if (delta >= 3000L)
      {
        elapsedTime = 0L;
        hideNotify();
        showNotify();
      }
    }
    lastPaintTime = System.currentTimeMillis();

    // Only one pointer event is reported per frame, press before release before drag; a release
    // also drops a drag waiting beside it.
    if (pendingPress)
    {
      setLastPointerEvent(1);
      pendingPress = false;
    }
    else if (pendingRelease)
    {
      setLastPointerEvent(2);
      pendingRelease = false;
      pendingDrag = false;
    }
    else if (pendingDrag)
    {
      setLastPointerEvent(3);
      pendingDrag = false;
    }

    try
    {
      // Sprite drawing uses the same Graphics as this frame.
      screenGraphics = canvasGraphics;
      Sprite.graphics = canvasGraphics;
      // changeScreen zeroes stateTicks, so a screen's first frame here sees 1.
      stateTicks++;
      switch (screenId)
      {
        // Draws the splash once and moves to screen 1 in the same frame.
        case 0:
          //Case 0: splash image, then go to screen 1
          //Fill entire screen with black
          screenGraphics.setClip(0, 0, 240, 400);
          screenGraphics.setColor(0);
          fillRectFlipped(screenGraphics, 0, 0, 400, 240);
          //Try loading intro image from resource "/5" (index 29)
          try
          {
            if (splashSheet == null)
              openResource("/5");
            splashSheet = loadSheet(29);
            splashSheet.decodeModules(0, 0, -1, -1);
            splashSheet.prerender(null, 0, 0);
            closeResource();
          }
          catch (Exception ignored) {}
          //Draw intro image centered at (200,130)
          splashSheet.drawFrame(screenGraphics, 0, 200, 130, 0, 0, 0);
          // Starts the 3-second splash timer only once; screen 1 compares against it.
          if (splashStartTime == 0L)
            splashStartTime = System.currentTimeMillis();
          changeScreen(1);
          break;

        case 1:
          //Case 1: Asset loading screen (loads font images from resource "/2")
          screenGraphics.setClip(0, 0, 240, 400);
          cursor = 0;
          //Fill entire screen with black
          screenGraphics.setColor(0);
          fillRectFlipped(screenGraphics, 0, 0, 400, 240);
          //Draw intro/progress image
          splashSheet.drawFrame(screenGraphics, 0, 200, 130, 0, 0, 0);
          if (needsRedraw)
            needsRedraw = false;
          activeGraphics = screenGraphics;
          // Tick 1 creates the sheet slots and loads both fonts from "/2"; entry 0 is the palette,
          // read as a typed array by readValue.
          if (stateTicks == 1)
          {
            //Tick 1: Create sprite bank (32 slots), then load bitmap data
            spriteSheets = new BitmapFont[32];
            openResource("/2");
            seekAndReadSize(0);
            // bytesRead is zeroed before readValue and added to packPosition afterwards, so
            // packPosition accumulates what each read counts.
            bytesRead = 0;
            Object data = readValue(packStream);
            packPosition += bytesRead;
            fontPalette = (short[])data;
            fontSmall = loadSheet(2);
            (font = loadSheet(1)).setPaletteData(fontPalette);
            fontSmall.setPaletteData(fontPalette);
            font.paletteMode = 1;
            fontSmall.paletteMode = 1;
            font.useCache(2);
            fontSmall.useCache(2);
            // Cache 2, sized 60, serves both fonts since both use it.
            BitmapFont.allocCache(2, 60);
            closeResource();
          }
          else if (stateTicks == 2)
          {
            // Tick 2 loads text bank 0, so menu text is available from tick 3 on.
            loadTextBank(0);
          }
          else if (stateTicks != 3 && stateTicks >= 4 && System.currentTimeMillis() - splashStartTime > 3000L)
          {
            //After at least 3 seconds, go to state 26
            changeScreen(26);
          }
          System.gc();
          break;

        // Screen 2 runs the main, level, slot and option menus; menuId picks the row of actions
        // shown.
        case 2:
        {
          //Case 2: Reloads fontSmall if null
          if (fontSmall == null)
          {
            try
            {
              openResource("/2");
              (fontSmall = loadSheet(2)).setPaletteData(fontPalette);
              fontSmall.paletteMode = 1;
              fontSmall.useCache(2);
              closeResource();
            }
            catch (Exception ignored) {}
          }
          // A completed alternate-mode key sequence flips Sprite.altMode.
          if (updateKeySequences())
            Sprite.altMode = !Sprite.altMode;
          if (!confirming)
          {
            if (needsRedraw)
            {
              dialogRowState[0] = -1;
              dialogRowState[1] = 0;
              dialogRowState[2] = 0;
              // Coming from the loading screen 35, menuSprite frame 1 is drawn directly; otherwise
              // drawMenuBackground draws it.
              if (previousScreenId != 35)
                drawMenuBackground(1);
              else
                menuSprite.drawFrame(screenGraphics, 1, 200, 120, 0, 0, 0);
              font.setPalette(0);
              int labelId;
              int labelX;
              int labelY;
              // The label position depends on the screen and menu; the label id is always menuId.
              if (screenId == 14)
              {
                labelId = menuId;
                labelX = 200;
                labelY = 65;
              }
              else if (menuId != 0 && menuId != 3)
              {
                if (menuId == 9)
                {
                  labelId = menuId;
                  labelX = 200;
                  labelY = 85;
                }
                else if (menuId == 8)
                {
                  labelId = menuId;
                  labelX = 200;
                  labelY = 85;
                }
                else
                {
                  labelId = menuId;
                  labelX = 200;
                  if (menuId == 2)
                    labelY = 50;
                  else if (menuId == 4)
                    labelY = 120;
                  else if (menuId == 0 || menuId == 3 || menuId == 6 || menuId == 7)
                  {
                    labelY = 60;
                  }
                  else
                  {
                    labelY = 110;
                  }
                }
              }
              else
              {
                labelId = menuId;
                labelX = 200;
                labelY = 60;
              }
              showList(labelId, labelX, labelY);
              font.setPalette(0);
              needsRedraw = false;
            }
            // Cursor moves and keys in the confirm and back masks schedule a redraw for the next
            // frame; this frame is already drawn.
            if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072) || isPressed(262144) || isPressed(65536))
              needsRedraw = true;
          }
          // While a prompt is open the prompt handles drawing and selection; otherwise the cursor
          // moves within the current list.
          if (confirming)
            updateConfirmPrompt();
          else
          {
            int target;
            // The list length is capped at the group's end. With levelGroupStarts[levelGroup] = 0 and
            // levelGroupStarts[levelGroup + 1] = 6, unlockedLevels = 4 gives 4 entries, and unlockedLevels = 8 gives 6.
            target = unlockedLevels[slotIndex] - 1 < levelGroupStarts[levelGroup + 1] ? unlockedLevels[slotIndex] : levelGroupStarts[levelGroup + 1];
            // The level list covers the unlocked levels of the group: with group 1 (levels 6 and
            // 7) and unlockedLevels 7, target is 7 and the list has 7 - 6 = 1 row.
            moveCursor(menuId == 2 ? target - levelGroupStarts[levelGroup] : actions[menuId].length);
          }
          // Input is handled every frame, prompt or not; handleInput itself checks confirming.
          handleInput(menuId);
          break;
        }

        // Help pages: eleven texts from id 32 on, one per cursor value, with the paging keys
        // turning pages.
        case 5:
        {
          //Case 5: paged text list (11 pages)
          if (needsRedraw)
          {
            needsRedraw = false;
            drawMenuBackground(previousScreenId == 14 ? -1 : 1);
            prepareMenu(999, 200, 110);
            font.setPalette(3);
            font.drawString(screenGraphics, readString(0, 5), 200, 46, 17);
            font.setPalette(3);
            font.drawParagraph(screenGraphics, readString(0, 32 + cursor), 200, 138, 3);
            font.drawParagraph(screenGraphics, new StringBuffer().append(cursor + 1).append(" / ").append(11).toString(), 200, 235, 33);
            font.setPalette(0);
            readString(0, 17);
          }
          if (isPressed(8256) || isPressed(4112) || isPressed(262144))
            needsRedraw = true;
          int index;
          // The next page wraps: cursor 10 becomes 11 % 11 = 0.
          if (isPressed(8256))
          {
            index = ++cursor % 11;
            cursor = index;
            playSound(16);
          }
          else if (isPressed(4112))
          {
            // From page 0 the previous page is 10.
            if (cursor < 1)
              index = 10;
            else
            {
              index = cursor - 1;
              cursor = index;
            }
            cursor = index;
            playSound(16);
          }
          if (isPressed(262144))
          {
            // Back restores the list position and scrollRow saved before this screen.
            changeScreen(previousScreenId);
            playSound(18);
            cursor = savedCursor;
            scrollRow = savedScrollRow;
          }
          break;
        }

        case 6:
        case 20:
          drawTextScreen();
          break;

        // Screen 7 paints the Dialog into the offscreen buffer each frame, copies it turned to the
        // device, and passes it one translated key.
        case 7:
        {
          //Case 7: modal dialog drawn into an offscreen buffer
          if (dialogBuffer == null)
            dialogBuffer = Image.createImage(400, 240);
          setActiveGraphics(dialogBufferGraphics = dialogBuffer.getGraphics());
          Dialog.paint(dialogBufferGraphics);
          dialogBufferGraphics = null;
          setActiveGraphics(null);
          setActiveGraphics(screenGraphics);
          drawImageRotated(screenGraphics, dialogBuffer);
          int target;
          target = 0;
          // Each key mask becomes a code Dialog understands; 0 means no key.
          if (isPressed(16388))
            target = 21;
          else if (isPressed(33024))
            target = 32;
          else if (isPressed(4112))
            target = 23;
          else if (isPressed(8256))
            target = 24;
          else if (isPressed(262144))
            target = 26;
          else if (isPressed(196640))
            target = 25;
          boolean picked;
          if (picked = Dialog.handleKey(target))
          {
            changeScreen(35);
          }
          break;
        }

        case 8:
          updateGame();
          break;

        case 9:
          pendingLevelFail = false;
          pendingLevelComplete = false;
          allLevelsUnlocked = false;
          pendingUnlockGoals = false;
          fontSmall = null;
          setFlippedClip(screenGraphics, 0, 0, 400, 240);
          screenGraphics.setColor(51);
          fillRectFlipped(screenGraphics, 0, 0, 400, 240);
          screenGraphics.setColor(16711680);
          font.setPalette(3);
          if (stateTicks > 47 && (currentLevel < (readByte(saveBuffer, 19 + slotIndex) & 15) || currentLevel == 6 && !isFlagClear(32)))
          {
            spriteSheets[25].drawFrame(screenGraphics, spriteSheets[25].getFrame(1, 0), 200, 45, 0, 0, 0);
            drawLevelGoals(currentLevel);
            if (stateTicks % 10 < 5) font.drawString(screenGraphics, readString(0, 8), 200, 213, 17);
          }
          else
          {
            font.setPalette(3);
            if (stateTicks <= 47) font.drawString(screenGraphics, readString(0, 24), 200, 10, 17);
            menuSprites[2].x = 200;
            menuSprites[2].y = 45;
            menuSprites[2].setAnimation(1);
            menuSprites[2].paintAt(0, 0);
            menuSprites[2].update();
            if (stateTicks <= 47) drawProgressBar(stateTicks, 47);
            else
            {
              if (stateTicks % 10 < 5) font.drawString(screenGraphics, readString(0, 8), 200, 213, 17);
            }
            if (scrollText == null) scrollText = readString(0, 78 + currentLevel);
            short[] widths = font.wrapText(scrollText, 395, false);
            font.drawWrapped(screenGraphics, scrollText, widths, 200, 126, 0, 999,  3, -1, false);
            scrollPos -= scrollSpeed;
            BitmapFont.rangeStart = -1;
            BitmapFont.rangeEnd = -1;
          }
          if (loadLevelStep(stateTicks) && isPressed(65568))
          {
            screenGraphics.setColor(0);
            fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            playSound(17);

            writeByte(saveBuffer, 6, 1);
            writeByte(saveBuffer, 19 + slotIndex, currentLevel << 4 | readByte(saveBuffer, 19 + slotIndex) & 15);
            persistSave(true);
            writeShort(saveBuffer, 22, (short)0);
            // The multipliers return to their defaults at each level start, and gauges[1] takes
            // the first of them.
            gaugeMax = defaultGaugeMax;
            bonusTime = defaultBonusTime;
            scoreTotal = defaultScoreTotal;
            Sprite.gauges[1]  = gaugeMax;
            resetCamera();
            initHud();

            backdropDrawn = true;
            bannerOffset = 140;
            bannerTarget = 0;
            hintTimer = 0;
            changeScreen(8);
            setMenuFlags(currentLevel);
            if (currentLevel == 5) Sprite.theme = 3;
            else Sprite.theme = Sprite.themes[slotIndex];
            releaseTextBuffer();
            scrollText = null;
          }
          System.gc();
          break;

        case 12:
        case 13:
        {
          drawMenuBackground(1);
          font.setPalette(1);
          if (screenId == 12)
          {
            moveCursor(actions[5].length);
            setupMenuScroll(5, 95, 14);
            drawMenuItems(5, 200, 95);
            setFlippedClip(screenGraphics, 0, 0, 400, 240);
          }
          else font.drawParagraph(screenGraphics, readString(0, 45 + cursor), 200, 120, 3);
          if (screenId == 12)
          {
            activeGraphics.setColor(16777215);
            drawFlippedLine(activeGraphics, 0, 40, 400, 40);
            drawFlippedLine(activeGraphics, 0, 200, 400, 200);
            font.setPalette(3);
            font.drawParagraph(screenGraphics, readString(0, 12), 200, 70, 3);
            // A touch key with pending input, or blinkHighlight, starts the transition. The action
            // runs only on the frame blinkTick reaches blinkTarget, and the transition is
            // then reset.
            if (touchHandler.tappedRow != -1 && hasPendingInput || blinkHighlight)
            {
              stepBlink(4);
              if (blinkTick == blinkTarget)
              {
                // Selection 0 starts the level. Any other selection returns to screen 35 with
                // cursor and scrollRow cleared.
                if ((cursor = TouchHandler.confirmedIndex) == 0)
                {
                  cursor = 0;
                  clearKeys();
                  playSound(17);
                  startLevel(true);
                }
                else
                {
                  clearKeys();
                  playSound(18);
                  changeScreen(35);
                  stateTicks = 0;
                  cursor = 0;
                  scrollRow = 0;
                }
                if (blinkTarget == blinkTick) resetBlink();
              }
            }
          }
          else
          {
            font.setPalette(0);
            font.drawParagraph(screenGraphics, readString(0, 25), 200, 180, 3);
            readString(0, 15);
            readString(0, 14);
            if (isPressed(262144))
            {
              changeScreen(35);
              stateTicks = 0;
              break;
            }
            if (isPressed(131072)) startLevel(true);
          }
          break;
        }

        case 14:
        {
          //Case 14: menu list 1
          worldRedrawPending = true;
          if (!confirming)
          {
            if (needsRedraw)
            {
              drawMenuBackground(-1);
              font.setPalette(0);
              showList(1, 200, 75);
              needsRedraw = false;
            }
            if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072) || isPressed(262144) || isPressed(65536)) needsRedraw = true;
          }
          if (confirming) updateConfirmPrompt();
          if (anyKeyPressed()) stateTicks = 0;
          if (!confirming) moveCursor(actions[1].length);
          handleInput(1);
          break;
        }

        case 15:
          completeLevel();
          break;

        case 18:
          if (needsRedraw)
          {
            screenGraphics.setClip(0, 0, 240, 400);
            needsRedraw = false;
          } else setFlippedClip(activeGraphics, 0, 210, 400, 20);
          try
          {
            if (menuSprite == null)
            {
              openResource("/4");
              (menuSprite = loadSheet(0)).decodeModules(0, 0, -1, -1);
              menuSprite.prerender(null, 0, 0);
              closeResource();
            }
          }
          catch (Exception ex)
          {
            ex.toString();
          }
          menuSprite.drawFrame(screenGraphics, 0, 200, 120, 0, 0, 0);
          font.setPalette(3);
          if (stateTicks % 10 >  5) font.drawString(screenGraphics, readString(0, 8), 200, 210, 17);
          if (isPressed(65568))
          {
            playSound(17);
            changeScreen(2);
          }
          break;

        case 19:
        {
          //Case 19: pick a level range
          font.setPalette(0);
          if (stateTicks % 10 < 5) font.drawParagraph(screenGraphics, readString(0, 55), 200, 180, 17);
          readString(0, 17);
          readString(0, 16);
          if (isPressed(196640))
          {
            if (levelGroupStarts[cursor] >= unlockedLevels[slotIndex]) break;
            levelGroup = cursor;
            cursor = 0;
            changeScreen(2);
            menuId = 2;
          }
          else if (isPressed(262144)) changeScreen(2);
          else
          {
            if (isPressed(4112) && cursor > 0)
            {
              cursor--;
              break;
            }
            if (isPressed(8256) && cursor < 2 && unlockedLevels[slotIndex] > levelGroupStarts[cursor + 1]) cursor++;
          }
          break;
        }

        case 21:
          if (isPressed(262144) || isPressed(196640)) needsRedraw = true;
          if (needsRedraw)
          {
            needsRedraw = false;
            screenGraphics.setClip(0, 0, 240, 400);
            // worldRedrawPending is set on screen 14 and by a dialogue step, and cleared here, so renderWorld
            // runs once for each time it is set.
            if (worldRedrawPending) { renderWorld(); worldRedrawPending = false; }
            switch (activeMode)
            {
              case 0: // Modes 0, 4, 5: scrolling text panel

              case 4:
              case 5:
              {
                int textHeight = font.getTextHeight(dialogTexts[0]);
                int textY = 240 - textHeight - 22 - 5;
                screenGraphics.setColor(0);
                fillRectFlipped(screenGraphics, 0, textY - 3, 400, 240 - textHeight);
                drawPanelBorder(0, textY - 1, 400, textHeight + 4);
                font.setPalette(3);
                String text = dialogTexts[0];
                short[] widths = font.wrapText(text, 396, false);
                font.drawWrapped(screenGraphics, text, widths, 200, textY + (textHeight >> 1), firstVisibleLine, 3,  3, -1, false);
                if (stateTicks % 10 < 5)
                {
                  int savedColor = font.getPalette();
                  font.setPalette(0);
                  font.drawString(screenGraphics, readString(0, 8), 200, 228, 17);
                  font.setPalette(savedColor);
                }
                if (isPressed(65568))
                {
                  // Each press moves firstVisibleLine by 3 until it reaches widths[0] - 3, and that
                  // press ends the text. For example, widths[0] = 8 gives 0, 3, 6, and the press
                  // at 6 leaves.
                  if (firstVisibleLine >= widths[0] - 3)
                  {
                    //End of text reached: leave the text mode
                    firstVisibleLine = 0;
                    int mode = activeMode;
                    activeMode = -1;
                    if (mode == 5) changeScreen(15);
                    else changeScreen(8);
                  }
                  else
                  {
                    if (firstVisibleLine < widths[0] - 3) firstVisibleLine += 3;
                    playSound(16);
                  }
                  needsRedraw = true;
                }
                break;
              }

              case 1: // Modes 1, 2, 3: dialog lines with a portrait sprite

              case 2:
              case 3:
              {
                setFlippedClip(screenGraphics, 0, 0, 400, 240);
                int textHeight = font.getTextHeight(dialogTexts[dialogIndex]);
                int textY;
                //Portrait sprite selection based on dialogPortraits type
                if (dialogPortraits[dialogIndex] == 1)
                {
                  // Every type uses the same textY; only the portrait animation differs. For
                  // example, textHeight 30 gives 20. Type 8 sets dialogTextCentered, which picks the
                  // centered text layout below.
                  textY = 240 - textHeight - 190;
                  portraitSprite.setAnimation(34);
                  portraitSprite.y = textY + textHeight - 4;
                  dialogTextCentered = false;
                }
                else if (dialogPortraits[dialogIndex] == 2) { textY = 240 - textHeight - 190; portraitSprite.setAnimation(32); portraitSprite.y = 0; dialogTextCentered = false; }
                else if (dialogPortraits[dialogIndex] == 3) { textY = 240 - textHeight - 190; portraitSprite.y = 0; portraitSprite.setAnimation(33); dialogTextCentered = false; }
                else if (dialogPortraits[dialogIndex] == 4) { textY = 240 - textHeight - 190; portraitSprite.setAnimation(53); portraitSprite.y = 0; dialogTextCentered = false; }
                else if (dialogPortraits[dialogIndex] == 5) { textY = 240 - textHeight - 190; portraitSprite.setAnimation(54); portraitSprite.y = 0; dialogTextCentered = false; }
                else if (dialogPortraits[dialogIndex] == 6) { textY = 240 - textHeight - 190; portraitSprite.setAnimation(55); portraitSprite.y = 0; dialogTextCentered = false; }
                else if (dialogPortraits[dialogIndex] == 7) { textY = 240 - textHeight - 190; portraitSprite.setAnimation(56); portraitSprite.y = 0; dialogTextCentered = false; }
                else if (dialogPortraits[dialogIndex] == 8) { textY = 240 - textHeight - 190; portraitSprite.setAnimation(54); portraitSprite.y = 0; dialogTextCentered = true; }
                else { textY = 240 - textHeight - 190; portraitSprite.setAnimation(33); portraitSprite.y = 0; dialogTextCentered = false; }
                screenGraphics.setColor(0);
                fillRectFlipped(screenGraphics, 0, 240 - textHeight + 10, 400, textHeight);
                drawPanelBorder(0, textY - 3, 400, textHeight);
                portraitSprite.paintAt(-5, 0);
                font.setPalette(3);
                String text = dialogTexts[dialogIndex];
                short[] widths = font.wrapText(text, 250, false);
                if (!dialogTextCentered)
                {
                  font.drawWrapped(screenGraphics, text, widths, 52, textY + 15, firstVisibleLine, 2,  20, -1, false);
                }
                else
                {
                  //Centered text
                  font.drawWrapped(screenGraphics, text, widths, 200, textY + 15, firstVisibleLine, 2,  5, -1, false);
                }
                if (stateTicks % 10 < 5)
                {
                  int savedColor = font.getPalette();
                  font.setPalette(0);
                  font.setPalette(savedColor);
                }
                if (isPressed(65568))
                {
                  playSound(17);
                  // A press moves to the next line only when the text is fully stepped through.
                  // With widths[0] = 5, firstVisibleLine goes 0, 2, 4, and the press at 4 advances
                  // dialogIndex. On the last item the presses only step, up to widths[0] - 2.
                  if (dialogIndex < dialogTextCount && firstVisibleLine >= widths[0] - 2)
                  {
                    //Advance to next dialog line
                    dialogIndex++;
                    firstVisibleLine = 0;
                  }
                  else
                  {
                    if (firstVisibleLine < widths[0] - 2) firstVisibleLine += 2;
                  }
                  // the next text is drawn on the world again, not on the one before
                  worldRedrawPending = true;
                  needsRedraw = true;
                }
                // With scriptDialogOpen set, this key jumps straight to the last line.
                if (scriptDialogOpen && isPressed(131072))
                {
                  //Cancel and skip to the last item
                  skippingCutscene = true;
                  dialogIndex = dialogTextCount;
                  resumeScripts();
                  resetSelection();
                } else
                {
                  if (scriptDialogOpen) readString(0, 19);
                  // This break leaves only the activeMode switch, not the screen switch, so the
                  // blinking icon, the back key and the touch overlay below still run this frame.
                  // The three breaks below work the same way.
                  if (dialogIndex != dialogTextCount) break;
                  //After the last item, leave the dialog
                  if (activeMode == 1)
                  {
                    if (currentLevel == 6)
                    {
                      currentLevel = 0;
                      unloadLevel();
                      changeScreen(2);
                      break;
                    }
                    changeScreen(8);
                    break;
                  }
                  if (activeMode == 3)
                  {
                    changeScreen(15);
                    break;
                  }
                  if (scriptDialogOpen) resumeScripts();
                  else if (currentScript > -1) startScript(currentScript);
                  else if (Sprite.focused != null && Sprite.focused.type == 21 && Sprite.focused.state == 0) Sprite.focused.setAnimation(0);
                }
                changeScreen(8);
                break;
              }
            }
          }
          //Blinking icon
          if (stateTicks % 10 < 5) spriteSheets[16].drawAnimationFrame(screenGraphics, 60, 0, 335, 25, 0, 0, 0);
          else
          {
            screenGraphics.setColor(0);
            fillRectFlipped(screenGraphics, 329, -6, 30, 30);
          }
          if (isPressed(262144))
          {
            cursor = 0;
            changeScreen(14);
          }
          screenGraphics.setClip(0, 0, 240, 400);
          if (scriptDialogOpen)
            if (touchHandler.isHeld(12)) spriteSheets[31].drawFrameAnchored(screenGraphics, 25, 380, 220, 0, 0, 0, 3);
            else spriteSheets[31].drawFrameAnchored(screenGraphics, 24, 380, 220, 0, 0, 0, 3);
          drawPauseButton();
          break;

        case 24:
        case 25:
          drawTextScreen();
          break;

        case 26:
          screenGraphics.setClip(0, 0, 240, 400);
          screenGraphics.setColor(0);
          font.setPalette(3);
          // splashStartTime restarts at ticks 1, 16 and 24. Each splash phase therefore times its
          // 3-second minimum from its own start.
          if (stateTicks == 1 || stateTicks == 16 || stateTicks == 24)
          {
            screenGraphics.setColor(0);
            fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            splashStartTime = System.currentTimeMillis();
          }
          if (stateTicks < 16)
          {
            //Phase 1 (ticks < 16): splash image and the first sprite banks
            if (stateTicks == 1 || needsRedraw)
            {
              fillRectFlipped(screenGraphics, 0, 0, 400, 240);
              try
              {
                if (splashSheet == null)
                {
                  openResource("/5");
                  (splashSheet = loadSheet(29)).decodeModules(0, 0, -1, -1);
                  splashSheet.prerender(null, 0, 0);
                  closeResource();
                }
              }
              catch (Exception ex)
              {
                ex.toString();
              }
              splashSheet.drawFrame(screenGraphics, 1, 200, 140, 0, 0, 0);
              needsRedraw = false;
            }
            if (stateTicks == 2)
            {
              try
              {
                openResource("/6");
                spriteSheets[25] = loadSheet(25);
                spriteSheets[25].useCache(3);
                closeResource();
                openResource("/5");
                if (spriteSheets[31] == null)
                {
                  spriteSheets[31] = loadSheet(31);
                  spriteSheets[31].decodeModules(0, 0, -1, -1);
                  spriteSheets[31].setPersistent(true);
                }
                closeResource();
                BitmapFont.allocCache(3, 10);
                createMenuSprites();
              }
              catch (Exception ex)
              {
                ex.toString();
              }
            }
            // Stepping stateTicks back holds the splash on tick 15, because the increment at the
            // top of the next paint brings it back to 15. The hold lasts until 3 s have passed
            // since splashStartTime.
            if (stateTicks == 15 && System.currentTimeMillis() - splashStartTime < 3000L) stateTicks--;
            break;
          }
          if (stateTicks < 24 || needsRedraw)
          {
            fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            splashSheet.drawFrame(screenGraphics, 2, 200, 115, 0, 0, 0);
            if (stateTicks == 23 && System.currentTimeMillis() - splashStartTime < 3000L) stateTicks--;
            needsRedraw = false;
            break;
          }
          if (splashSheet != null) splashSheet.drawFrame(screenGraphics, 2, 200, 115, 0, 0, 0);
          splashSheet = null;
          soundEnabled = true;
          musicEnabled = true;
          effectsEnabled = true;
          changeScreen(32);
          stateTicks = 0;
          break;

        case 27:
        {
          //Case 27: confirmation prompt
          screenGraphics.setClip(0, 0, 240, 400);
          screenGraphics.setColor(0);
          fillRectFlipped(screenGraphics, 0, 0, 400, 240);
          font.setPalette(3);
          font.drawParagraph(screenGraphics, readString(0, 54), 200, 120, 3);
          readString(0, 16);
          if (isPressed(196640))
          {
            if (isLoaded())
            {
              setFlags(512);
              writeInt(saveBuffer, 15, flagBits);
              persistSave(true);
              changeScreen(7);
              Dialog.show(new StringBuffer().append(readString(0, 24)).append("...").toString(), 0);
            }
            else changeScreen(2);
          }
          break;
        }

        case 30:
        case 301:
        case 302:
          updateMessageScreen();
          break;

        case 32:
        {
          //Case 32: startup loading with progress bar
          try
          {
            if (stateTicks == 2)
            {
              // saveBuffer[8] is set to 1 before persistSave(false), and slotIndex is read back from
              // offset 8 afterwards.
              saveBuffer[8] = 1;
              persistSave(false);
              slotIndex = readByte(saveBuffer, 8);
              flagBits = readInt(saveBuffer, 15);
              goalBits = readInt(saveBuffer, 10);
              toggleBits = readByte(saveBuffer, 14);

              // The low nibble of each saved byte plus one gives the value compared against
              // levelGroupStarts[] on screens 2 and 19. For example, nibble 5 gives 6.
              unlockedLevels[0] = (readByte(saveBuffer, 19) & 15) + 1;
              unlockedLevels[1] = (readByte(saveBuffer, 20) & 15) + 1;
              unlockedLevels[2] = (readByte(saveBuffer, 21) & 15) + 1;
            } else
            {
              if (stateTicks == 3)
              {
                if (unlockedLevels[1] >= 6 && isFlagClear(32)) setFlags(32);
                if (allGoalsMet(0) && isFlagClear(64)) setFlags(64);
                if (allGoalsMet(1) && isFlagClear(128)) setFlags(128);
                if (allGoalsMet(2) && isFlagClear(256)) setFlags(256);
                writeInt(saveBuffer, 15, flagBits);
                loadTextBank(8);
              }
              else if (stateTicks == 4)
              {
                //Tick 4: read the 256-entry table from "/1"
                openResource("/1");
                seekAndReadSize(0);
                sineTable = new int[256];
                for (int idx = 0; idx < 256; idx++) sineTable[idx] = readInt();
                closeResource();
                String appProperty;
                if ((appProperty = GloftTDKM.instance.getAppProperty("HAS-BLOOD")) != null) appProperty.equals("1");
                Dialog.init(GloftTDKM.instance, GloftTDKM.canvas, 400, 240);
                if (!isLoaded()) actions = menuActionsNoPromo;
                else actions = menuActionsWithPromo;
                String urlSupport;
                if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) == null || urlSupport.equals("0"))
                {
                  //Without URL support, drop the first entry of menu 1 when it lists option 110
                  int found = 0;
                  for (int j = 0; j < actions[1].length; j++)
                    if (actions[1][j] == 110) found = 1;
                  if (found != 0)
                  {
                    int[] ids = new int[actions[1].length - 1];
                    for (int j = 0; j < actions[1].length; j++)
                      if (j < actions[1].length - 1) ids[j] = actions[1][j + 1];
                    actions[1] = ids;
                  }
                }
              }
              else if (stateTicks == 6)
              {
                //Tick 6: load the sound table
                loadSoundTable();
              } else
              {
                if (stateTicks == 8)
                {
                  //Tick 8: load sprite bank 16 from "/6"
                  openResource("/6");
                  spriteSheets[16] = loadSheet(16);
                  spriteSheets[16].useCache(3);
                  BitmapFont.allocCache(3, 10);
                  closeResource();
                } else
                {
                  if (stateTicks == 10)
                  {
                    //Tick 10: create the portrait sprite
                    (portraitSprite = new Sprite()).sheet = spriteSheets[16];
                    portraitSprite.x = 10;
                  }
                  else if (stateTicks > 10)
                  {
                    //Ticks 11-31: load the sounds
                    if (stateTicks < 32)
                    {
                      new StringBuffer().append("Load sound: ").append(stateTicks - 11).toString();
                      if (stateTicks == 11) loadSoundData(stateTicks - 11, true, false);
                      else if (stateTicks == 31) loadSoundData(stateTicks - 11, false, true);
                      else loadSoundData(stateTicks - 11, false, false);
                    } else if (stateTicks > 32)
                    {
                      stateTicks = 0;
                      changeScreen(18);
                      if (musicEnabled) playSound(0);
                    }
                  }
                }
              }
            }
          }
          catch (Exception ex)
          {
            ex.toString();
          }
          if (stateTicks > 0)
          {
            //Draw loading bar: fill red rect width proportional to progress
            screenGraphics.setColor(51);
            fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            screenGraphics.setColor(16777215);
            drawRectFlipped(screenGraphics, 13, 218, 374, 9);
            screenGraphics.setColor(0);
            fillRectFlipped(screenGraphics, 14, 219, 372, 8);
            screenGraphics.setColor(16711680);
            fillRectFlipped(screenGraphics, 14, 219, 373 * stateTicks / 32, 8);
            font.setPalette(3);
            font.drawString(screenGraphics, "&", 373 * stateTicks / 32 + 10, 219, 17);
            font.setPalette(3);
            font.drawString(screenGraphics, readString(0, 24), 200, 10, 17);
          }
          break;
        }

        case 33:
          updateRestartMenu();
          break;

        case 34:
          updateRestartConfirm();
          break;

        case 35:
          updateLoadingScreen();
          break;

        case 37:
        case 38:
        {
          if (screenId == 38)
          {
            if (needsRedraw)
            {
              needsRedraw = false;
              drawMenuBackground(-1);
              drawLevelGoals(currentLevel);
            }
            if (isPressed(262144))
            {
              changeScreen(previousScreenId);
              playSound(18);
            }
            break;
          }
          if (needsRedraw)
          {
            needsRedraw = false;
            drawMenuBackground(-1);
            drawLevelGoals(cursor);
            font.drawParagraph(screenGraphics, readString(0, 104 + cursor), 200, 225, 33);
            readString(0, 17);
          }
          if (isPressed(8256) || isPressed(4112) || isPressed(262144)) needsRedraw = true;
          int next;
          if (isPressed(8256))
          {
            next = ++cursor % 6;
            cursor = next;
            playSound(16);
          }
          else if (isPressed(4112))
          {
            if (cursor < 1) next = 5;
            else
            {
              next = cursor - 1;
              cursor = next;
            }
            cursor = next;
            playSound(16);
          }
          if (isPressed(262144))
          {
            changeScreen(previousScreenId);
            playSound(18);
            cursor = 0;
            scrollRow = 0;
            menuId = 9;
          }
          break;
        }

        case 39:
        case 40:
          if (screenId == 40)
          {
            if (needsRedraw)
            {
              needsRedraw = false;
              drawMenuBackground(-1);
              font.setPalette(3);
              font.drawString(screenGraphics, readString(0, 112 + cursor), 200, 15, 17);
              String label = readString(0, 116 + cursor);
              short[] widths = font.wrapText(label, 384, false);
              font.drawWrapped(screenGraphics, label, widths, 200, 120, 0, 999, 3, -1, false);
              readString(0, 17);
            }
            if (isPressed(262144))
            {
              changeScreen(previousScreenId);
              playSound(18);
            }
            break;
          }
          if (needsRedraw)
          {
            needsRedraw = false;
            drawMenuBackground(-1);
            font.setPalette(3);
            font.drawString(screenGraphics, readString(0, 111), 200, 15, 17);
            showList(10, 215, 65);
            readString(0, 17);
            readString(0, 16);
          }
          if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072) || isPressed(262144) || isPressed(65536))
            needsRedraw = true;
          moveCursor(actions[10].length);
          if (touchHandler.tappedRow != -1 && hasPendingInput || blinkHighlight)
          {
            stepBlink(4);
            if (blinkTick == blinkTarget)
            {
              if (cursor == 0 && (readByte(saveBuffer, 20) & 15) >= 6)
              {
                if (isExtraEnabled(cursor)) setExtraEnabled((byte)cursor, false);
                else setExtraEnabled((byte)cursor, true);
              }
              else if (cursor != 0 && allGoalsMet(cursor - 1))
              {
                if (isExtraEnabled(cursor)) setExtraEnabled((byte)cursor, false);
                else setExtraEnabled((byte)cursor, true);
                if (cursor == 2 || cursor == 3)
                {
                  byte oldMul = gaugeMax;
                  if (isExtraEnabled(3)) gaugeMax = 100;
                  else gaugeMax = 60;
                  Sprite.gauges[1] = Sprite.gauges[1] * gaugeMax / oldMul;
                  if (gaugeMax == 60)
                  {
                    if (currentLevel == 1)
                    {
                      hudTop.setAnimation(57);
                      gaugeBar.setAnimation(50);
                    }
                    else hudTop.setAnimation(12);
                    if (isExtraEnabled(2)) gaugeBar.setAnimation(61);
                    else gaugeBar.setAnimation(50);
                  }
                  else
                  {
                    if (currentLevel == 1) hudTop.setAnimation(59);
                    else hudTop.setAnimation(14);
                    if (isExtraEnabled(2)) gaugeBar.setAnimation(63);
                    else gaugeBar.setAnimation(52);
                  }
                }
              }
              else
              {
                changeScreen(40);
              }
              playSound(17);
              if (blinkTarget == blinkTick) resetBlink();
            }
          }
          else if (isPressed(262144))
          {
            changeScreen(14);
            cursor = savedCursor;
            scrollRow = savedScrollRow;
            playSound(18);
          }
          break;

        case 41:
        {
          //Case 41: unlock announcements after a level
          if (announcePending)
          {
            announcePending = false;
            needsRedraw = false;
            drawMenuBackground(-1);
            int picked;
            picked = 0;
            announcedUnlock = 0;
            if (currentLevel == 6 && isFlagClear(32)) { setFlags(32); picked = 1; announcedUnlock = 0; }
            else if (allGoalsMet(0) && isFlagClear(64)) { setFlags(64); picked = 1; announcedUnlock = 1; }
            else if (allGoalsMet(1) && isFlagClear(128)) { setFlags(128); picked = 1; announcedUnlock = 2; }
            else if (allGoalsMet(2) && isFlagClear(256)) { setFlags(256); picked = 1; announcedUnlock = 3; }
            writeInt(saveBuffer, 15, flagBits);
            if (picked != 0)
            {
              font.drawParagraph(screenGraphics, readString(0, 124), 200, 20, 3);
              font.drawParagraph(screenGraphics, readString(0, 120 + announcedUnlock), 200, 60, 3);
              font.drawParagraph(screenGraphics, readString(0, 116 + announcedUnlock), 200, 155, 3);
            }
            readString(0, 60);
          }
          // Setting announcePending makes the next frame draw the next announcement.
          if (isPressed(196640))
          {
            announcePending = true;
            playSound(17);
            try { Thread.sleep(600L); }
            catch (Exception ignored) {}
            // Each confirm uses up one of pendingUnlocks and redraws for another announcement. The
            // last one leaves, to screen 9, or to screen 24 after level 6.
            if(pendingUnlocks > 1) { needsRedraw = true; pendingUnlocks--; }
            else
            {
              pendingUnlocks = 0;
              if (currentLevel < 6)
                changeScreen(9);
              else
              {
                currentLevel = 0;
                cursor = 0;
                changeScreen(24);
              }
            }
          }
          break;
        }
      }
      if (touchHandler != null) touchHandler.update();
      touchHandler.paintPageArrows(canvasGraphics);
      if (!running)
      {
        touchHandler.paintKeys(canvasGraphics);
        touchHandler.paintLabels(canvasGraphics);
      }
      //Reset per-frame flags
      Sprite.eventFired = false;
      Sprite.eventHandled = false;
      Sprite.eventQueued = false;
      if (pendingLevelFail && screenId == 8)
      {
        changeScreen(12);
        pendingLevelFail = false;
      }
      if (pendingLevelComplete && screenId == 8)
      {
        changeScreen(15);
        pendingLevelComplete = false;
      }
      if (allLevelsUnlocked && screenId == 2)
      {
        unlockedLevels[0] = 6;
        unlockedLevels[1] = 6;
        unlockedLevels[2] = 6;
      }
      if (pendingUnlockGoals && screenId == 2)
      {
        setAllGoalsMet();
        // Turned off after one setAllGoalsMet, so the goals are set once per request.
        pendingUnlockGoals = !pendingUnlockGoals;
      }
      screenGraphics = null;
      advanceKeyState();
      // Queues run() to execute after this paint returns, unless one is queued already: a paint
      // the host asks for on its own would otherwise start a second frame loop beside the first.
      if (!frameQueued) { frameQueued = true; Display.getDisplay(GloftTDKM.instance).callSerially(this); }
    }
    catch (Exception ex)
    {
      ex.toString();
    }
  }

    public static boolean playRandomMusic() {
        final byte soundId = GameCanvas.levelMusicIds[randomRange(0, 5)];
        if ((isSoundPlaying()) && ((currentSound == 1) || (currentSound == 2) || (currentSound == 3) || (currentSound == 4) || (currentSound == 5))) {
            return false;
        } else if (GameCanvas.screenId == 14) {
            startSound(soundId, true);
        } else {
            playSound(soundId);
        }
        return true;
    }

    public static void changeScreen(int newScreen) {
        if (newScreen == 15) {
            GameCanvas.resultsKeyReady = false;
            GameCanvas.resultsKeyDelay = 10;
        }
        if ((newScreen == 9) || (newScreen == 32)) {
            try {
                Thread.sleep(1000L);
            } catch (final Exception ignored) {
            }
            if (GameCanvas.currentSound != 17) {
                stopSound();
            }
        } else if ((newScreen == 12) || (newScreen == 13)) {
            GameCanvas.stopSound();
            GameCanvas.playSound(7);
            GameCanvas.cursor = 0;
        } else if (newScreen == 15) {
            GameCanvas.resultsProcessed = false;
        } else if (((newScreen == 8) || (newScreen == 21)) && (GameCanvas.screenId == 9)) {
            GameCanvas.countdownActive = false;
            GameCanvas.countdownTime = -1L;
            if (GameCanvas.currentLevel < 6) {
                GameCanvas.score = 0;
            }
            GameCanvas.checkpointScore = 0;
        } else if ((newScreen == 8) && (GameCanvas.previousScreenId == 17)) {
            newScreen = 17;
        } else if ((newScreen == 8) && ((GameCanvas.previousScreenId == 21) || (((GameCanvas.previousScreenId == 39) || (GameCanvas.previousScreenId == 38) || (GameCanvas.previousScreenId == 5) || (GameCanvas.previousScreenId == 33)) && ((GameCanvas.dialogIndex != GameCanvas.dialogTextCount) || (GameCanvas.activeMode == 0))))) {
            newScreen = 21;
        }
        if ((newScreen == 6) || (newScreen == 20) || (newScreen == 24) || (newScreen == 25) || (newScreen == 9)) {
            GameCanvas.viewHeight = 154;
            GameCanvas.textBuffer = Image.createImage(GameCanvas.panelWidth = 40 + GameCanvas.viewHeight - 25, 400);
            GameCanvas.textBufferGraphics = GameCanvas.textBuffer.getGraphics();
            GameCanvas.textBufferGraphics.setColor(0);
            GameCanvas.textBufferGraphics.fillRect(240 - GameCanvas.panelWidth - 28, 0, GameCanvas.panelWidth + 28, 400);
            GameCanvas.textDirty = true;
            // scrollPos starts at the full panel width.
            GameCanvas.scrollPos = GameCanvas.panelWidth;
        }
        if (newScreen == 6) {
            final String aboutText = readString(0, 26);
            final String midletVersion = GloftTDKM.instance.getAppProperty("MIDlet-Version");
            final int index;
            if ((index = aboutText.indexOf("X.X.X")) != -1) {
                GameCanvas.bankStrings[0][26] = new StringBuffer().append(aboutText.substring(0, index)).append(" ").append(midletVersion).append(aboutText.substring(index + "X.X.X".length())).toString();
            }
        }
        if (newScreen == 2) {
            // slotIndex and menuId come from save bytes 8 and 6. menuId is 0 when byte 6 is 0, and 3
            // otherwise.
            GameCanvas.slotIndex = GameCanvas.saveBuffer[8];
            if (GameCanvas.saveBuffer[6] == 0) {
                GameCanvas.menuId = 0;
            } else {
                GameCanvas.menuId = 3;
            }
            GameCanvas.cursor = 0;
            GameCanvas.scrollRow = 0;
            // Coming from any screen not listed resets the dialog, and also requests state 0 when
            // musicEnabled is set.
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
                    GameCanvas.stopSound();
                    if (GameCanvas.musicEnabled) {
                        GameCanvas.playSound(0);
                        break;
                    }
                    break;
                }
            }
        }
        if ((newScreen == 14) || (newScreen == 7)) {
            if ((GameCanvas.screenId == 8) || (GameCanvas.screenId == 21) || ((GameCanvas.screenId == 17) && (newScreen != 7))) {
                GameCanvas.cursor = 1;

                String urlSupport;
                if ((urlSupport = GameCanvas.midlet.getAppProperty("URL-SUPPORT")) == null) {
                    GameCanvas.cursor = 0;
                } else if (urlSupport.equals("0")) {
                    GameCanvas.cursor = 0;
                }
                GameCanvas.scrollRow = 0;
            }
            GameCanvas.stopSound();
            if ((newScreen == 14) && ((GameCanvas.screenId == 8) || (GameCanvas.screenId == 21) || (GameCanvas.screenId == 17))) {
                GameCanvas.playSound(17);
            }
        }
        if (newScreen == 7) {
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
        GameCanvas.hasSave = false;
        // hasSave is true only for screens 21, 13, 12, 17 and 16.
        if ((newScreen == 21) || (newScreen == 13) || (newScreen == 12) || (newScreen == 17) || (newScreen == 16)) {
            GameCanvas.hasSave = true;
        }
        GameCanvas.stateTicks = 0;
        // previousScreenId and screenId change only here, after every branch above. All the
        // remapping checks therefore compare against the screen being left, not the new one.
        GameCanvas.previousScreenId = GameCanvas.screenId;
        GameCanvas.screenId = newScreen;
        GameCanvas.clearKeys();
        GameCanvas.needsRedraw = true;
    }

    public final void run() {
        frameQueued = false;
        if (GameCanvas.screenId != 11) {
            GameCanvas.previousFrameTime = GameCanvas.frameStartTime;
            GameCanvas.frameStartTime = System.currentTimeMillis();
            // Time is added to levelStats[2] only on screen 8 with no active entries, and only when
            // the clock moved forward.
            if ((GameCanvas.screenId == 8) && (!inCutscene())) {
                if (GameCanvas.frameStartTime > GameCanvas.previousFrameTime) {
                    GameCanvas.levelStats[2] += (int) (GameCanvas.frameStartTime - GameCanvas.previousFrameTime);
                }
            }
            // On the event thread MicroEmulator's serviceRepaints paints at once; a repaint() before
            // it would queue a second paint of the same frame.
            this.serviceRepaints();
            // Paced here, after serviceRepaints and before the frame is measured, not inside paint: a
            // sleep in paint holds the host's screen image, so the emulator window never gets to show
            // a frame.
            try
            {
              long now = System.currentTimeMillis();
              lastFrameTime = Math.min(lastFrameTime, now);
              // The sleep covers the rest of the frame period and is never shorter than 1 ms. For example,
              // with framePeriod = 50 and 20 ms since lastFrameTime, it sleeps 30 ms.
              Thread.sleep(Math.max(1L, framePeriod - (now - lastFrameTime)));
              lastFrameTime = System.currentTimeMillis();
            }
            catch (Exception ignored) {}
            if (GameCanvas.screenId == 8) {
                GameCanvas.elapsedTime = System.currentTimeMillis() - GameCanvas.frameStartTime;
                // Keep each frame at about 83 ms
                while ((GameCanvas.elapsedTime > 0L) && (GameCanvas.elapsedTime < GameCanvas.framePeriod)) {
                    try {
                        long delay = GameCanvas.framePeriod - GameCanvas.elapsedTime;
                        if (((GameCanvas.screenId == 9) || (GameCanvas.screenId == 1)) && (delay > 10L)) {
                            delay = 10L;
                        }
                        if (delay > GameCanvas.framePeriod) {
                            delay = GameCanvas.framePeriod;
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

    public static void clearPending() {
    }

    public static void stopSoundOnHide() {
        GameCanvas.stopSound();
    }

    // The screen is drawn rotated, so x is mirrored against the 240-pixel width
    private static void setClipRegion(final int y, final int x, final int height, final int width) {
        GameCanvas.screenGraphics.setClip(240 - x - width, y, width, height);
    }

    private static void setAllGoalsMet() {
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 3; ++j) {
                setGoalMet(i, j);
            }
        }
    }

    /**
     * Passing cameraModeSnap as mode makes the snap branch run whenever cameraModeSnap is nonzero.
     */
    private static void resetCamera() {
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        GameCanvas.cameraTargetY = 0;
        GameCanvas.cameraTargetX = 0;
        GameCanvas.cameraStepY = 0;
        GameCanvas.cameraStepX = 0;
        GameCanvas.cameraScripted = false;
        GameCanvas.cameraEaseLimitX = 0;
        GameCanvas.updateCamera(GameCanvas.cameraModeSnap);
    }

    public static void updateCamera(final int mode) {
        if ((mode & GameCanvas.cameraModeSnap) != 0x0) {
            GameCanvas.player.reset();
            GameCanvas.followedSprite = GameCanvas.player;
            Sprite.focusTarget = null;
            GameCanvas.activeZone = null;
            GameCanvas.cursorY = 0;
            GameCanvas.cursorX = 0;
        }
        if (!GameCanvas.cameraScripted) {
            boolean fastFollow;
            if ((GameCanvas.followedSprite.type == 4) && (GameCanvas.followedSprite.state == 6)) {
                GameCanvas.cameraTargetX = GameCanvas.followedSprite.x - 200;
                fastFollow = true;
            } else {
                boolean yFixed = false;
                boolean xFixed = false;
                fastFollow = GameCanvas.followedSprite == GameCanvas.player && (GameCanvas.followedSprite.state == 97 || GameCanvas.followedSprite.state == 94 || GameCanvas.followedSprite.state == 96 || GameCanvas.followedSprite.state == 50 || GameCanvas.followedSprite.state == 51 || GameCanvas.followedSprite.state == 78 || GameCanvas.followedSprite.state == 102 || GameCanvas.followedSprite.state == 105 || GameCanvas.followedSprite.state == 106 || GameCanvas.followedSprite.state == 126 || GameCanvas.followedSprite.state == 125 || GameCanvas.followedSprite.state == 65 || GameCanvas.followedSprite.state == 66 || GameCanvas.followedSprite.state == 67 || GameCanvas.followedSprite.state == 81 || GameCanvas.followedSprite.state == 61 || GameCanvas.followedSprite.state == 64 || ((GameCanvas.followedSprite.state == 42 || GameCanvas.followedSprite.state == 43 || GameCanvas.followedSprite.state == 45) && GameCanvas.followedSprite.linked != null && GameCanvas.followedSprite.linked.type == 17));
                if (GameCanvas.activeZone != null && GameCanvas.activeZone.anchor != null) {
                    switch (GameCanvas.activeZone.zoneType) {
                        case 0: {
                            GameCanvas.cameraTargetX = GameCanvas.followedSprite.x - (GameCanvas.activeZone.anchor[2] - GameCanvas.activeZone.x);
                            GameCanvas.cameraTargetY = GameCanvas.followedSprite.y - (GameCanvas.activeZone.anchor[3] - GameCanvas.activeZone.y);
                            fastFollow = true;
                            yFixed = true;
                            xFixed = true;
                            break;
                        }
                        case 2: {
                            final int offsetX = GameCanvas.activeZone.anchor[2] - GameCanvas.activeZone.x;
                            final int offsetY = GameCanvas.activeZone.anchor[3] - GameCanvas.activeZone.y;
                            if (offsetX == 1) {
                                xFixed = true;
                            } else if (offsetX > 1) {
                                GameCanvas.cameraTargetX = GameCanvas.followedSprite.x - offsetX;
                                xFixed = true;
                            }
                            if (offsetY == 1) {
                                yFixed = true;
                                break;
                            } else if (offsetY > 1) {
                                GameCanvas.cameraTargetY = GameCanvas.followedSprite.y - offsetY;
                                yFixed = true;
                            }
                            break;
                        }
                    }
                }
                int targetX;
                if (!xFixed) {
                    if (Sprite.focusTarget != null && (Math.abs(Sprite.focusTarget.x - GameCanvas.followedSprite.x) < 200 || (Sprite.focusTarget == Sprite.primaryTarget && Math.abs(Sprite.focusTarget.x - GameCanvas.followedSprite.x) < 400))) {
                        targetX = (Sprite.focusTarget.x + GameCanvas.followedSprite.x) / 2 - 200;
                        if (GameCanvas.currentLevel == 1) {
                            targetX = (Sprite.focusTarget.x + GameCanvas.followedSprite.x) / 2 - 100;
                        }
                    } else {
                        targetX = ((GameCanvas.followedSprite == GameCanvas.player && (GameCanvas.followedSprite.state == 50 || GameCanvas.followedSprite.state == 51 || GameCanvas.followedSprite.state == 78 || GameCanvas.followedSprite.state == 126 || GameCanvas.followedSprite.state == 125 || GameCanvas.followedSprite.state == 102 || GameCanvas.followedSprite.state == 105 || GameCanvas.followedSprite.state == 106 || GameCanvas.followedSprite.state == 65 || GameCanvas.followedSprite.state == 66 || GameCanvas.followedSprite.state == 67 || GameCanvas.followedSprite.state == 35 || GameCanvas.followedSprite.state == 81 || GameCanvas.followedSprite.state == 94 || GameCanvas.followedSprite.state == 61 || ((GameCanvas.followedSprite.state == 42 || GameCanvas.followedSprite.state == 43 || GameCanvas.followedSprite.state == 45) && GameCanvas.followedSprite.linked != null && GameCanvas.followedSprite.linked.type == 17))) ? (GameCanvas.followedSprite.x - 200) : (GameCanvas.followedSprite.flipped ? (GameCanvas.followedSprite.x - 300) : (GameCanvas.followedSprite.x - 100)));
                    }
                    GameCanvas.cameraTargetX = targetX;
                }
                if (!yFixed) {
                    if (!Sprite.centerVertical && (mode & GameCanvas.cameraModeSnap) == 0x0) {
                        if (GameCanvas.followedSprite.state == 209 || GameCanvas.followedSprite.state == 208) {
                            GameCanvas.cameraTargetY = GameCanvas.followedSprite.y + 120;
                        } else if (GameCanvas.followedSprite.state == 32 || GameCanvas.followedSprite.state == 33) {
                            GameCanvas.cameraTargetY = GameCanvas.followedSprite.y - 120;
                        } else if (GameCanvas.followedSprite.state == 56 || GameCanvas.followedSprite.state == 102 || GameCanvas.followedSprite.state == 105 || GameCanvas.followedSprite.state == 106 || GameCanvas.followedSprite.state == 48 || GameCanvas.followedSprite.state == 49 || GameCanvas.followedSprite.state == 50 || GameCanvas.followedSprite.state == 51 || GameCanvas.followedSprite.state == 52 || GameCanvas.followedSprite.state == 78 || GameCanvas.followedSprite.state == 79 || GameCanvas.followedSprite.state == 94 || GameCanvas.followedSprite.state == 61 || (GameCanvas.followedSprite.state == 42 && GameCanvas.followedSprite.linked != null && GameCanvas.followedSprite.linked.type == 17)) {
                            GameCanvas.cameraTargetY = GameCanvas.followedSprite.y - 120;
                        } else if (GameCanvas.followedSprite.state == 55) {
                            GameCanvas.cameraTargetY = GameCanvas.followedSprite.y - 160;
                        }
                    } else {
                        GameCanvas.cameraTargetY = GameCanvas.followedSprite.y - 160;
                    }
                    if (GameCanvas.followedSprite.hitBox[1] < GameCanvas.cameraTargetY + 40) {
                        GameCanvas.cameraTargetY = GameCanvas.followedSprite.hitBox[1] - 40;
                    } else if (GameCanvas.followedSprite.hitBox[3] > GameCanvas.cameraTargetY + 240 - 40) {
                        GameCanvas.cameraTargetY = GameCanvas.followedSprite.hitBox[3] + 40 - 240;
                    }
                }
                if ((GameCanvas.activeZone != null && GameCanvas.activeZone.zoneBounds != null) && GameCanvas.activeZone.zoneType == 1) {
                    final int minX = GameCanvas.activeZone.zoneBounds[0];
                    final int minY = GameCanvas.activeZone.zoneBounds[1];
                    final int maxX = GameCanvas.activeZone.zoneBounds[2];
                    final int maxY = GameCanvas.activeZone.zoneBounds[3];
                    if (GameCanvas.cameraTargetX < minX) {
                        GameCanvas.cameraTargetX = minX;
                    } else if (GameCanvas.cameraTargetX + 400 > maxX) {
                        GameCanvas.cameraTargetX = maxX - 400;
                    }
                    if (GameCanvas.cameraTargetY < minY) {
                        GameCanvas.cameraTargetY = minY;
                    } else if (GameCanvas.cameraTargetY + 240 > maxY) {
                        GameCanvas.cameraTargetY = maxY - 240;
                    }
                }
                // cameraEaseLimitX is the horizontal ease limit. It is reset to 12 whenever facing
                // matches the last frame, and grows by one, up to 24, only on a frame where facing
                // changed.
                if (GameCanvas.lastFacing != GameCanvas.followedSprite.facing) {
                    if (GameCanvas.cameraEaseLimitX < 24) {
                        ++GameCanvas.cameraEaseLimitX;
                    }
                } else {
                    GameCanvas.cameraEaseLimitX = 12;
                }
                GameCanvas.lastFacing = GameCanvas.followedSprite.facing;
            }
            // When the cameraModeSnap bit is set, the camera jumps straight to the target and all four
            // extra clamps are cleared.
            if ((mode & GameCanvas.cameraModeSnap) != 0x0) {
                GameCanvas.cameraX = GameCanvas.cameraTargetX;
                GameCanvas.cameraY = GameCanvas.cameraTargetY;
                GameCanvas.cameraStepX = 0;
                GameCanvas.cameraStepY = 0;
                GameCanvas.clampMaxY = 0;
                GameCanvas.clampMaxX = 0;
                GameCanvas.clampMinY = 0;
                GameCanvas.clampMinX = 0;
            } else {
                if (GameCanvas.followedSprite.speedX != 0 || ((mode & GameCanvas.cameraModeEaseX) != 0x0) || Sprite.focusTarget != null || fastFollow) {
                    // Horizontal easing only moves while the sprite has x speed, the cameraModeEaseX
                    // bit is set, a focus target exists, or fastFollow is on. Otherwise the camera
                    // x holds still.
                    GameCanvas.cameraStepX = easeStep(GameCanvas.cameraTargetX - GameCanvas.cameraX, GameCanvas.cameraEaseLimitX);
                } else {
                    GameCanvas.cameraStepX = 0;
                }
                GameCanvas.cameraStepY = easeStep(GameCanvas.cameraTargetY - GameCanvas.cameraY, 24);
                GameCanvas.cameraX += GameCanvas.cameraStepX;
                GameCanvas.cameraY += GameCanvas.cameraStepY;
            }
        }
        if (Sprite.scriptActive && Sprite.centerCamera) {
            GameCanvas.cameraX = GameCanvas.followedSprite.x - 200;
            GameCanvas.cameraY = GameCanvas.followedSprite.y - 120;
        }
        if (GameCanvas.cameraX < 0) {
            GameCanvas.cameraX = 0;
        } else if (GameCanvas.cameraX > GameCanvas.mapPixelWidth - 400) {
            GameCanvas.cameraX = GameCanvas.mapPixelWidth - 400;
        }
        if (GameCanvas.cameraY < 0) {
            GameCanvas.cameraY = 0;
        } else if (GameCanvas.cameraY > GameCanvas.mapPixelHeight - 240) GameCanvas.cameraY = GameCanvas.mapPixelHeight - 240;
        // These limits are applied after the map clamp and override it. A value of 0 disables a
        // limit. clampMinX and clampMinY are the lower bounds.
        if (!inCutscene()) {
            if (GameCanvas.clampMinX > 0 && GameCanvas.cameraX < GameCanvas.clampMinX) {
                GameCanvas.cameraX = GameCanvas.clampMinX;
            } else if (GameCanvas.clampMaxX > 0 && GameCanvas.cameraX > GameCanvas.clampMaxX - 400) {
                GameCanvas.cameraX = GameCanvas.clampMaxX - 400;
            }
            if (GameCanvas.clampMinY > 0 && GameCanvas.cameraY < GameCanvas.clampMinY) {
                GameCanvas.cameraY = GameCanvas.clampMinY;
            } else if (GameCanvas.clampMaxY > 0 && GameCanvas.cameraY > GameCanvas.clampMaxY - 240) GameCanvas.cameraY = GameCanvas.clampMaxY - 240;
        }
        // viewRect holds the visible rectangle as left, top, right, bottom, 400 by 240.
        GameCanvas.viewRect[0] = GameCanvas.cameraX;
        GameCanvas.viewRect[1] = GameCanvas.cameraY;
        GameCanvas.viewRect[2] = GameCanvas.cameraX + 400;
        GameCanvas.viewRect[3] = GameCanvas.cameraY + 240;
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
        GameCanvas.activeZone = zone;
        if (zone.zoneType == 1) {
            final int left = GameCanvas.activeZone.zoneBounds[0] / 20;
            final int top = GameCanvas.activeZone.zoneBounds[1] / 20;
            final int right = GameCanvas.activeZone.zoneBounds[2] / 20;
            final int bottom = GameCanvas.activeZone.zoneBounds[3] / 20;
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
        // Tiles are restored only for type 1, the only type enterZone marks. activeZone must be
        // non-null here.
        if (GameCanvas.activeZone.zoneType == 1) restoreTiles();
        GameCanvas.activeZone = null;
    }

    // Pushes the old tile and its index on the backup stack, then sets the tile to 20
    private static void markTile(final int column, final int row, final int tile) {
        final int index;
        if ((index = column + row * GameCanvas.mapWidth) >= GameCanvas.collisionMap.length) {
            return;
        }
        // The tile backup stack lives in tileBackup, with tileBackupTop as its top. It is pre-incremented,
        // so slot 0 is never written, and each marked tile takes two slots: old tile, then index.
        // Corner tiles are pushed twice, the second time holding 20. restoreTiles pops in reverse
        // order, so the first, original value is the one written back last.
        GameCanvas.tileBackup[++GameCanvas.tileBackupTop] = GameCanvas.collisionMap[index];
        GameCanvas.tileBackup[++GameCanvas.tileBackupTop] = index;
        GameCanvas.collisionMap[index] = 20;
    }

    private static void restoreTiles() {
        // Pops index first, then tile, the reverse of the push order in markTile. It stops when
        // tileBackupTop reaches 0, leaving the stack empty for the next zone.
        while (GameCanvas.tileBackupTop > 0) {
            final int index = GameCanvas.tileBackup[GameCanvas.tileBackupTop--];
            GameCanvas.collisionMap[index] = (byte) GameCanvas.tileBackup[GameCanvas.tileBackupTop--];
        }
    }

    private static void updateConfirmPrompt() {
        if (isPressed(16388) || isPressed(33024)) {
            GameCanvas.needsRedraw = true;
        }
        if (GameCanvas.needsRedraw) {
            GameCanvas.drawMenuBackground(1);
            GameCanvas.moveCursor(GameCanvas.actions[5].length);
            showList(5, 200, 140);
            GameCanvas.screenGraphics.setClip(0, 0, 240, 400);
            String text = "";
            if (GameCanvas.pendingAction == 7) {
                text = readString(0, 13);
            } else if (GameCanvas.pendingAction == 11) {
                text = readString(0, 25);
            } else if (GameCanvas.pendingAction == 0) {
                text = readString(0, 69);
            } else if (GameCanvas.pendingAction == 63) {
                text = readString(0, 57);
            }
            GameCanvas.font.setPalette(3);
            GameCanvas.font.drawParagraph(GameCanvas.screenGraphics, text, 200, 109, 3);
            GameCanvas.needsRedraw = false;
        }
        if ((GameCanvas.touchHandler.tappedRow != -1 && GameCanvas.hasPendingInput) || GameCanvas.blinkHighlight) {
            GameCanvas.stepBlink(4);
            // The confirm or cancel action only runs once blinkTick reaches blinkTarget.
            // Until then the method returns early and the prompt stays open.
            if (GameCanvas.blinkTick != GameCanvas.blinkTarget) {
                return;
            }
            GameCanvas.needsRedraw = true;
            // A choice of 0 confirms, and anything else cancels. Cancelling on screen 14 restores
            // the cursor and scrollRow saved before the prompt.
            if ((GameCanvas.cursor = TouchHandler.confirmedIndex) == 0) {
                GameCanvas.clearKeys();
                if (GameCanvas.pendingAction == 7) {
                    GameCanvas.confirming = false;
                    GameCanvas.cursor = 0;
                    GameCanvas.screenId = 11;

                    persistSave(true);

                } else if (GameCanvas.pendingAction != 10) {
                    if (GameCanvas.pendingAction == 11) {
                        GameCanvas.confirming = false;
                        GameCanvas.cursor = 0;
                        GameCanvas.startLevel(false);
                    } else if (GameCanvas.pendingAction == 0) {
                        GameCanvas.confirming = false;
                        GameCanvas.cursor = 0;
                        GameCanvas.playSound(17);
                        GameCanvas.changeScreen(35);
                        GameCanvas.stateTicks = 0;
                    } else if (GameCanvas.pendingAction == 63) {
                        if ((GameCanvas.flagBits & 0x200) != 0x0) {
                            GameCanvas.flagBits = 512;
                        } else {
                            GameCanvas.flagBits = 0;
                        }
                        GameCanvas.currentLevel = 0;
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 8, GameCanvas.slotIndex = 1);
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 19, (GameCanvas.unlockedLevels[0] = 0));
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 20, (GameCanvas.unlockedLevels[1] = 0));
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 21, (GameCanvas.unlockedLevels[2] = 0));
                        GameCanvas.writeInt(GameCanvas.saveBuffer, 15, GameCanvas.flagBits);
                        GameCanvas.writeInt(GameCanvas.saveBuffer, 10, GameCanvas.goalBits = 0);
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 14, GameCanvas.toggleBits = 0);
                        GameCanvas.writeByte(GameCanvas.saveBuffer, 6, 0);
                        persistSave(true);
                        for (int i = 0; i < 6; ++i) {
                            for (int j = 0; j < 3; ++j) {
                                GameCanvas.writeShort(GameCanvas.saveBuffer, 55 + j * 12 + (i << 1), (short) 0);
                            }
                        }
                        persistSave(true);
                        GameCanvas.defaultGaugeMax = 60;
                        GameCanvas.defaultBonusTime = 44;
                        GameCanvas.defaultScoreTotal = 0;
                        GameCanvas.needsRedraw = true;
                        GameCanvas.confirming = false;
                        GameCanvas.cursor = 0;
                        GameCanvas.clearKeys();
                        GameCanvas.playSound(17);
                        GameCanvas.changeScreen(302);
                    }
                }
            } else {
                GameCanvas.playSound(18);
                GameCanvas.confirming = false;
                if (GameCanvas.screenId != 14) {
                    GameCanvas.cursor = 0;
                } else {
                    GameCanvas.cursor = GameCanvas.savedCursor;
                    GameCanvas.scrollRow = GameCanvas.savedScrollRow;
                }
                GameCanvas.clearKeys();
            }
            GameCanvas.pendingAction = -1;
            if (GameCanvas.blinkTarget == GameCanvas.blinkTick) GameCanvas.resetBlink();
        }
        if (isPressed(262144)) {
            GameCanvas.playSound(18);
            GameCanvas.needsRedraw = true;
            GameCanvas.pendingAction = -1;
            GameCanvas.confirming = false;
            if (GameCanvas.screenId != 14) GameCanvas.cursor = 0;
            else {
                GameCanvas.cursor = GameCanvas.savedCursor;
                GameCanvas.scrollRow = GameCanvas.savedScrollRow;
            }
            GameCanvas.clearKeys();
        }
    }

    private static void loadMenuSprite() {
        try {
            if (GameCanvas.menuSprite == null) {
                openResource("/4");
                (GameCanvas.menuSprite = loadSheet(0)).decodeModules(0, 0, -1, -1);
                GameCanvas.menuSprite.prerender(null, 0, 0);
                closeResource();
            }
        } catch (final Exception exception) {
            exception.toString();
            GameCanvas.menuSprite = null;
            closeResource();
        }
    }

    private static void updateMessageScreen() {
        GameCanvas.drawMenuBackground(-1);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 400);
        int textId = 57;
        if (GameCanvas.screenId == 301) {
            textId = 70;
        } else if (GameCanvas.screenId == 302) textId = 71;
        GameCanvas.font.setPalette(3);
        GameCanvas.font.drawParagraph(GameCanvas.screenGraphics, readString(0, textId), 200, 120, 3);
        if (GameCanvas.screenId == 30) {
            readString(0, 15);
            readString(0, 14);
        } else if (GameCanvas.screenId == 302) readString(0, 14);
        else readString(0, 17);
        if (isPressed(262144)) {
            if (GameCanvas.screenId == 301) {
                GameCanvas.changeScreen(2);
                GameCanvas.menuId = 8;
                GameCanvas.clearKeys();
                GameCanvas.playSound(18);
                return;
            } else if (GameCanvas.screenId != 302) {
                GameCanvas.changeScreen(2);
                GameCanvas.cursor = 0;
                GameCanvas.menuId = 9;
                GameCanvas.playSound(18);
                return;
            }
        } else if (isPressed(196640) && (GameCanvas.screenId == 302)) {
            GameCanvas.changeScreen(2);
            GameCanvas.menuId = 8;
            GameCanvas.clearKeys();
            GameCanvas.playSound(17);
            return;
        } else if (isPressed(131072) && (GameCanvas.screenId == 30)) {
            GameCanvas.changeScreen(2);
            if ((GameCanvas.flagBits & 0x200) != 0x0) {
                GameCanvas.flagBits = 512;
            } else {
                GameCanvas.flagBits = 0;
            }
            GameCanvas.currentLevel = 0;
            GameCanvas.unlockedLevels[0] = 0;
            GameCanvas.unlockedLevels[1] = 0;
            GameCanvas.unlockedLevels[2] = 0;
            GameCanvas.writeByte(GameCanvas.saveBuffer, 19, 0);
            GameCanvas.writeByte(GameCanvas.saveBuffer, 20, 0);
            GameCanvas.writeByte(GameCanvas.saveBuffer, 21, 0);
            GameCanvas.writeInt(GameCanvas.saveBuffer, 15, GameCanvas.flagBits);
            GameCanvas.writeInt(GameCanvas.saveBuffer, 10, GameCanvas.goalBits = 0);
            GameCanvas.writeByte(GameCanvas.saveBuffer, 14, GameCanvas.toggleBits = 0);
            persistSave(true);

            GameCanvas.defaultGaugeMax = 60;
            GameCanvas.defaultBonusTime = 44;
            GameCanvas.defaultScoreTotal = 0;
            GameCanvas.playSound(17);
            // changeScreen(9) blocks for one second and resets stats. cursor, menuId and slotIndex
            // are assigned afterwards so they are not overwritten.
            GameCanvas.changeScreen(9);
            GameCanvas.cursor = 1;
            GameCanvas.menuId = 1;
            GameCanvas.slotIndex = GameCanvas.saveBuffer[8];
        }
    }

    private static void drawLevelGoals(final int levelIndex) {
        GameCanvas.font.setPalette(3);
        GameCanvas.font.drawString(GameCanvas.screenGraphics, readString(0, 103), 200, 10, 17);
        int row = 0;
        GameCanvas.screenGraphics.setColor(16777215);
        drawFlippedLine(GameCanvas.screenGraphics, 0, 29, 400, 29);
        for (int i = 0; i < 3; ++i) {
            GameCanvas.font.setPalette(1);
            GameCanvas.font.drawString(GameCanvas.screenGraphics, readString(0, GameCanvas.goalNameIds[i]), 70, 38 + row * 15, 6);
            if (hasFlag(levelIndex, i)) {
                GameCanvas.spriteSheets[25].drawFrameAnchored(GameCanvas.screenGraphics, i + 34, 5, 43 + row * 15, 0, 0, 0, 6);
            } else {
                GameCanvas.spriteSheets[25].drawFrameAnchored(GameCanvas.screenGraphics, i + 37, 5, 43 + row * 15, 0, 0, 0, 6);
            }
            ++row;
            GameCanvas.font.setPalette(3);
            String valueText = "-";
            int value;
            if (GameCanvas.goalTypes[levelIndex][i] == 95) {
                // goalTargets[levelIndex][0] must be nonzero, because it is also the divisor.
                // For example, 200 gives 180, shown as "180(90%)".
                value = 90 * GameCanvas.goalTargets[levelIndex][0] / 100;
                valueText = new StringBuffer().append(value).append("(").append(value * 100 / GameCanvas.goalTargets[levelIndex][0]).append("%)").toString();
            } else if (GameCanvas.goalTypes[levelIndex][i] == 97) {
                valueText = formatTime(value = GameCanvas.goalTargets[levelIndex][1]);
            } else if ((GameCanvas.goalTypes[levelIndex][i] == 101) || (GameCanvas.goalTypes[levelIndex][i] == 99)) valueText = new StringBuffer().append(value = GameCanvas.goalTargets[levelIndex][2]).toString();
            GameCanvas.font.drawParagraph(GameCanvas.screenGraphics, new StringBuffer().append(readString(0, GameCanvas.goalTypes[levelIndex][i])).append(" ").append(valueText).toString(), 200, 38 + row * 15 + 7, 3);
            ++row;
            ++row;
            GameCanvas.screenGraphics.setColor(16777215);
            drawFlippedLine(GameCanvas.screenGraphics, 0, 38 + row * 15 - 9, 400, 38 + row * 15 - 9);
        }
    }

    private static void updateRestartMenu() {
        if (Sprite.unlocked || currentLevel == 6) {
            if (GameCanvas.isPressed(0x4004)) {
                if (cursor != 0) {
                    GameCanvas.playSound(16);
                }
                needsRedraw = true;
                cursor = 0;
            } else if (GameCanvas.isPressed(0x8100)) {
                if (cursor != 1) {
                    GameCanvas.playSound(16);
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
            font.setPalette(3);
            font.drawParagraph(screenGraphics, GameCanvas.readString(0, 84), 200, 48, 3);
            spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 200, 104, 0, 0, 0, 3);
            spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 200, 154, 0, 0, 0, 3);
            if (touchHandler.tappedRow == cursor && blinkTick % 2 == 0) {
                spriteSheets[25].drawFrameAnchored(screenGraphics, 41, 190, 50 * cursor + 98 - 4, 0, 0, 0, 3);
            }
            if (!Sprite.unlocked && currentLevel != 6) {
                font.setPalette(2);
            } else {
                font.setPalette(3);
            }
            if (blinkTick % 2 == 0 && touchHandler.tappedRow == 0) {
                font.setPalette(4);
            }
            font.drawString(screenGraphics, GameCanvas.readString(0, 85), 200, 102, 3);
            font.setPalette(3);
            if (blinkTick % 2 == 0 && touchHandler.tappedRow == 1) {
                font.setPalette(4);
            }
            font.drawString(screenGraphics, GameCanvas.readString(0, 86), 200, 152, 3);
            GameCanvas.readString(0, 17);
            needsRedraw = false;
        }
        if (touchHandler.tappedRow != -1 && hasPendingInput || blinkHighlight) {
            GameCanvas.stepBlink(4);
            // Confirmation waits until the transition count reaches blinkTarget, so the selection
            // only takes effect after the animation ends.
            if (blinkTick != blinkTarget) return;
            needsRedraw = true;
            if ((cursor = TouchHandler.confirmedIndex) == 0) {
                hardMode = false;
            } else {
                hardMode = true;
            }
            cursor = 1;
            GameCanvas.playSound(17);
            GameCanvas.changeScreen(34);
            if (blinkTarget == blinkTick) {
                GameCanvas.resetBlink();
            }
        }
        if (GameCanvas.isPressed(0x40000)) {
            needsRedraw = true;
            cursor = savedCursor;
            scrollRow = savedScrollRow;
            GameCanvas.changeScreen(14);
            GameCanvas.playSound(18);
            GameCanvas.clearKeys();
        }
    }

    private static void updateRestartConfirm() {
        if (GameCanvas.isPressed(0x4004)) {
            if (cursor != 0) {
                GameCanvas.playSound(16);
            }
            needsRedraw = true;
            cursor = 0;
        } else if (GameCanvas.isPressed(0x8100)) {
            if (cursor != 1) {
                GameCanvas.playSound(16);
            }
            needsRedraw = true;
            cursor = 1;
        }
        if (needsRedraw) {
            screenGraphics.setColor(51);
            GameCanvas.fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            GameCanvas.showList(5, 200, 150);
            GameCanvas.setFlippedClip(screenGraphics, 0, 0, 400, 240);
            font.setPalette(3);
            if (!hardMode) {
                font.drawParagraph(screenGraphics, GameCanvas.readString(0, 87), 200, 100, 3);
            } else {
                font.drawParagraph(screenGraphics, GameCanvas.readString(0, 88), 200, 100, 3);
            }
            needsRedraw = false;
        }
        GameCanvas.readString(0, 17);
        if (touchHandler.tappedRow != -1 && hasPendingInput || blinkHighlight) {
            GameCanvas.stepBlink(4);
            if (blinkTick != blinkTarget) return;
            if ((cursor = TouchHandler.confirmedIndex) == 0) {
                if (!hardMode) {
                    cursor = 0;
                    GameCanvas.clearKeys();
                    GameCanvas.playSound(17);
                    GameCanvas.startLevel(true);
                } else {
                    GameCanvas.playSound(17);
                    GameCanvas.startLevel(false);
                    bannerActive = true;
                }
            } else {
                needsRedraw = true;
                cursor = 0;
                GameCanvas.playSound(18);
                GameCanvas.changeScreen(33);
                GameCanvas.clearKeys();
            }
            if (blinkTarget == blinkTick) {
                GameCanvas.resetBlink();
            }
        }
        if (GameCanvas.isPressed(0x40000)) {
            needsRedraw = true;
            cursor = 0;
            GameCanvas.playSound(18);
            GameCanvas.changeScreen(33);
            GameCanvas.clearKeys();
        }
    }

    private static void drawImageRotated(Graphics graphics, Image image) {
        int x;
        for (x = 0; x < 400; x += 80) {
            int y = 0;
            while (y < 240) {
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
        GameCanvas.updateKeySequences();
        if (countdownActive && countdownTime > 0 && screenId == 8) {
            countdownTime -= elapsedTime;
        }
        if (countdownActive && countdownTime <= 0) {
            GameCanvas.changeScreen(12);
        }
        if (GameCanvas.isPressed(2048)) {
            Sprite.toggled = !Sprite.toggled;
        }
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
                for (int zoneIndex = 0; zoneIndex < wakeZoneCount; zoneIndex++) {
                    int[] zone;
                    if (Sprite.overlaps(zone = wakeZones[zoneIndex], player.hitBox)) {
                        // wakeZones[i][4] records whether the player is inside zone i. Actors are
                        // woken only on the frame the player enters.
                        if (wakeZones[zoneIndex][4] == 0) {
                            wakeZones[zoneIndex][4] = 1;
                            for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                                if (actors[actorIndex] != null && (actors[actorIndex].flags & 0x100) == 0 && (actors[actorIndex].type == 17 && actors[actorIndex].state == 28
                                        || actors[actorIndex].type == 9 && actors[actorIndex].state == 38
                                        || actors[actorIndex].type == 4 && (actors[actorIndex].state == 47 || actors[actorIndex].state == 49)) && Sprite.overlaps(zone, actors[actorIndex].hitBox)
                                        && (actors[actorIndex].flags & 0x10) == 0) {
                                    actors[actorIndex].flags |= 0x10;
                                }
                            }
                        }
                    } else if (wakeZones[zoneIndex][4] != 0) {
                        wakeZones[zoneIndex][4] = 0;
                        for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                            if (actors[actorIndex] != null && (actors[actorIndex].flags & 0x100) == 0 && actors[actorIndex].type != 22 && Sprite.overlaps(zone, actors[actorIndex].hitBox)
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
            for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                if (actors[actorIndex] != null) {
                    actors[actorIndex].prepare();
                }
                if (actors[actorIndex] != null && (actors[actorIndex].flags & 0x100) == 0
                        && (actors[actorIndex].priority < 2 && (actors[actorIndex].flags & 0x20) == 0 || (actors[actorIndex].flags & 0x10) != 0)) {
                    actors[actorIndex].update();
                    if (actors[actorIndex] != null && actors[actorIndex].linked != null) {
                        actors[actorIndex].linked.update();
                    }
                    if (actors[actorIndex] != null && actors[actorIndex].attachment != null) {
                        actors[actorIndex].attachment.update();
                    }
                }
            }
        }
        if (skippingCutscene) {
            while (GameCanvas.inCutscene()) {
                GameCanvas.stepCutscene();
            }
            skippingCutscene = false;
        }
        if (!backdropDrawn) {
            if (spriteSheets[8] != null) {
                int frame = 0;
                while (frame < spriteSheets[8].getFrameCount(89)) {
                    spriteSheets[8].drawAnimationFrame(screenGraphics, 89, frame, 200, 120, 0, 0, 0);
                    ++frame;
                }
            }
            backdropDrawn = true;
        }
        GameCanvas.renderWorld();
        if (promptSprite != null) {
            promptSprite.update();
            promptSprite.draw();
        }
        if (GameCanvas.isPressed(0x40000)) {
            cursor = 0;
            GameCanvas.changeScreen(14);
        }
        GameCanvas.updateCamera(cameraModeFollow);
        GameCanvas.drawPauseButton();
        if (player.state == 174 || GameCanvas.inCutscene() || screenId == 21) return;
        if (currentLevel == 1) {
            if (Sprite.promptPending) {
                GameCanvas.drawBackButton();
            }
        } else if (GameCanvas.isActionable()) {
            GameCanvas.drawBackButton();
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
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 20, 327, 202, 0, 0, 0, 3);
                    } else {
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 19, 327, 202, 0, 0, 0, 3);
                    }
                } else if (touchHandler.isHeld(10)) {
                    spriteSheets[30].drawFrameAnchored(screenGraphics, 14, 377, 117, 0, 0, 0, 3);
                } else {
                    spriteSheets[30].drawFrameAnchored(screenGraphics, 13, 377, 117, 0, 0, 0, 3);
                }
            }
        }
        if (currentLevel != 1) {
            if (GameCanvas.canUseItem()) {
                if (touchHandler.isHeld(11)) {
                    spriteSheets[30].drawFrameAnchored(screenGraphics, 12, 377, 157, 0, 0, 0, 3);
                } else {
                    spriteSheets[30].drawFrameAnchored(screenGraphics, 11, 377, 157, 0, 0, 0, 3);
                }
            }
            if (touchHandler.activeButton != -1) {
                switch (touchHandler.buttons[touchHandler.activeButton][4]) {
                    case 102: {
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 1, 61, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 103: {
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 2, 61, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 104: {
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 3, 61, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 105: {
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 4, 60, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 107: {
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 5, 62, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 108: {
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 8, 61, 188, 0, 0, 0, 3);
                        break;
                    }
                    case 109: {
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 7, 61, 189, 0, 0, 0, 3);
                        break;
                    }
                    case 110: {
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 6, 61, 188, 0, 0, 0, 3);
                        break;
                    }
                    default: {
                        spriteSheets[30].drawFrameAnchored(screenGraphics, 0, 61, 188, 0, 0, 0, 3);
                    }
                }
            } else {
                spriteSheets[30].drawFrameAnchored(screenGraphics, 0, 61, 188, 0, 0, 0, 3);
            }
            int hintX = 60;
            int hintY = 190;
            if (Sprite.hintRight) {
                hintX = 90;
            }
            if (Sprite.hintLeft) {
                hintX = 30;
            }
            if (Sprite.hintUp) {
                hintY = 160;
            }
            if (blinkPhase == 0 && (Sprite.hintUp || Sprite.hintRight || Sprite.hintLeft)) {
                spriteSheets[30].drawFrameAnchored(screenGraphics, 18, hintX, hintY, 0, 0, 0, 3);
            }
            blinkPhase = blinkPhase != 0 && blinkPhase == 1 ? 0 : 1;
        }
    }

    private static void renderWorld() {
        int camX = cameraX;
        int camY = cameraY;
        int left = camX;
        // Java division truncates toward zero, so a negative camera Y is shifted one tile up for
        // the first row. For example, camY -5 gives firstRow -1 instead of 0. The shift is undone
        // before lastRow (234 / 20 = 11) and the buffer copy.
        if (camY < 0) {
            camY -= 20;
        }
        int firstCol;
        int fromCol = firstCol = left / 20;
        int lastCol;
        int toCol = lastCol = (left + 400 - 1) / 20;
        int firstRow = camY / 20;
        if (camY < 0) {
            camY += 20;
        }
        int lastRow = (camY + 240 - 1) / 20;
        if (firstCol < 0) {
            firstCol = 0;
            fromCol = 0;
        } else if (firstCol > backStride - 1) {
            firstCol = backStride - 1;
        }
        if (firstRow < 0 && levelTypes[currentLevel] != 3) {
            firstRow = 0;
        } else if (firstRow > mapRows - 1) {
            firstRow = mapRows - 1;
        }
        // Only the tile columns and rows that scrolled into view are redrawn; a jump forces a full redraw.
        if (!fullRedrawPending && (firstCol != cachedFirstCol || lastCol != cachedLastCol)) {
            if (lastCol < cachedFirstCol || firstCol > cachedLastCol) {
                fullRedrawPending = true;
            } else if (firstCol < cachedFirstCol) {
                fromCol = cachedFirstCol;
                GameCanvas.drawTileRange(firstCol, firstRow, cachedFirstCol - 1, lastRow);
            } else if (lastCol > cachedLastCol) {
                toCol = cachedLastCol;
                GameCanvas.drawTileRange(cachedLastCol + 1, firstRow, lastCol, lastRow);
            }
        }
        if (!fullRedrawPending && (firstRow != cachedFirstRow || lastRow != cachedLastRow)) {
            if (lastRow < cachedFirstRow || firstRow > cachedLastRow) {
                fullRedrawPending = true;
            } else if (firstRow < cachedFirstRow) {
                GameCanvas.drawTileRange(fromCol, firstRow, toCol, cachedFirstRow - 1);
            } else if (lastRow > cachedLastRow) {
                GameCanvas.drawTileRange(fromCol, cachedLastRow + 1, toCol, lastRow);
            }
        }
        if (fullRedrawPending) {
            fullRedrawPending = false;
            GameCanvas.drawTileRange(firstCol, firstRow, lastCol, lastRow);
        }
        cachedFirstCol = firstCol;
        cachedFirstRow = firstRow;
        cachedLastCol = lastCol;
        cachedLastRow = lastRow;
        // The offscreen buffer wraps around at 420x260, so the view is copied in up to four pieces.
        int wrapY = camY;
        int wrapX = left;
        if (wrapY < 0) {
            wrapY = wrapY % 260 + 260;
        }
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
                    // Indexes past the end of collisionMap are skipped so that grid cells below the
                    // map cannot throw.
                    if (col + row * mapWidth < collisionMap.length) {
                        byte tile;
                        if ((tile = collisionMap[col + row * mapWidth]) != 0) {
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
        for (int index = 0; index < actorCount; index++) {
            Sprite actor;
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
            GameCanvas.addToDrawList(player);
        }
        for (int index = 0; index < drawCount; index++) {
            Sprite actor = drawList[index];
            actor.draw();
            if (actor.attachment != null && actor.attachment.isVisible() && (actor.attachment.flags & 0x80) == 0) {
                actor.attachment.draw();
            }
            if (actor.type == 21 && actor.state != 8 && actor.state != 0 && !GameCanvas.inCutscene() && screenId == 8) {
                spriteSheets[16].drawFrame(screenGraphics, 76, 159, 228, 0, 0, 0);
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
            if (gaugeMax == 0) {
                gaugeMax = 60;
            }
            if (GameCanvas.isExtraEnabled(3)) {
                gaugeMax = 100;
            } else {
                gaugeMax = 60;
            }
            if (Sprite.gauges[1] > gaugeMax) {
                Sprite.gauges[1] = gaugeMax;
            }
            GameCanvas.setFlippedClip(screenGraphics, 0, 0, 400, 240);
            hudTop.moveTo(0, 0);
            hudTop.paint();
            int[] rect;
            int barWidth = ((rect = gaugeBar.getRect())[2] - rect[0]) * Sprite.gauges[1] / gaugeMax;
            GameCanvas.setFlippedClip(screenGraphics, rect[0], rect[1], Sprite.gauges[1] != 0 && barWidth <= 1 ? 2 : barWidth, rect[3] - rect[1]);
            gaugeBar.moveTo(0, 0);
            gaugeBar.paint();
            GameCanvas.setFlippedClip(screenGraphics, 0, 0, 400, 240);
            spriteSheets[16].drawFrame(screenGraphics, 94, 235 - (GameCanvas.isExtraEnabled(0) ? 20 : 0), 23, 0, 0, 0);
            font.setPalette(3);
            if (GameCanvas.isExtraEnabled(0)) {
                font.drawString(screenGraphics, new StringBuffer().append(" ").append(score).append("/").append(goalTargets[currentLevel][0]).toString(), 247, 23, 6);
            } else {
                font.drawString(screenGraphics, new StringBuffer().append(" ").append(score).toString(), 267, 23, 6);
            }
            flagV = false;
            flagW = false;
            // nameStripTicks counts down the frames the name strip is shown. When it reaches 0 the name
            // is cleared. A negative value keeps it up with no countdown.
            if (playerName != null && nameStripTicks != 0) {
                screenGraphics.setColor(0);
                GameCanvas.fillRectFlipped(screenGraphics, 0, 195, 400, 45);
                font.drawParagraph(screenGraphics, playerName, 200, 202, 17);
                if (nameStripTicks > 0) {
                    --nameStripTicks;
                }
                if (nameStripTicks == 0) {
                    playerName = null;
                }
            }
            if (countdownActive && screenId != 14) {
                GameCanvas.setFlippedClip(screenGraphics, 0, 0, 400, 240);
                screenGraphics.setColor(0);
                screenGraphics.setColor(0xFFFF00);
                font.setPalette(1);
                int savedPalette = font.getPalette();
                // countdownTime is in milliseconds and is shown as whole seconds.
                font.drawString(screenGraphics, new StringBuffer().append(GameCanvas.readString(0, 59)).append(":").append(countdownTime / 1000L).toString(), 2, 42, 20);
                font.setPalette(savedPalette);
            }
        }
        if (bannerTarget != bannerOffset) {
            int delta;
            if ((delta = bannerTarget - bannerOffset) > -20 && delta < 20) {
                bannerOffset = bannerTarget;
            } else if (bannerTarget == 48 && bannerOffset == 0) {
                bannerOffset = 48;
            } else {
                bannerOffset += delta > 0 ? 20 : -20;
            }
        }
        screenGraphics.setClip(0, 0, 240, 400);
        if (bannerOffset > 0) {
            screenGraphics.setColor(0);
            GameCanvas.fillRectFlipped(screenGraphics, 0, 0, 400, bannerOffset);
            GameCanvas.fillRectFlipped(screenGraphics, 0, 240 - bannerOffset, 400, bannerOffset);
        }
        if (GameCanvas.inCutscene() && cacheFlagB) {
            GameCanvas.readString(0, 19);
        }
        if (checkpointNoticeTicks >= 0) {
            if (++checkpointNoticeTicks % 8 < 4) {
                int savedPalette = font.getPalette();
                font.setPalette(3);
                font.drawString(screenGraphics, GameCanvas.readString(0, 66), 392, 50, 24);
                font.setPalette(savedPalette);
            }
            if (checkpointNoticeTicks >= 16) {
                checkpointNoticeTicks = -1;
            }
        }
        // mapNameTicks counts down the frames the map name stays on screen. Once it goes negative the
        // name is dropped.
        if (mapNameTicks >= 0 && mapName != null) {
            font.setPalette(0);
            int savedPalette = font.getPalette();
            font.setPalette(1);
            font.drawString(screenGraphics, mapName, 200, 218, 33);
            font.setPalette(savedPalette);
            --mapNameTicks;
        } else {
            mapName = null;
        }
        if (hintTimer > 0 && dialogTexts[0] != null) {
            String text = dialogTexts[0];
            short[] lines;
            short lineCount = (lines = font.wrapText(text, 250, false))[0];
            screenGraphics.setColor(0xFFFFFF);
            GameCanvas.fillRectFlipped(screenGraphics, 0, 0, 400, 50);
            screenGraphics.setColor(0);
            GameCanvas.fillRectFlipped(screenGraphics, 1, 1, 398, 48);
            font.drawWrapped(screenGraphics, text, lines, 200, 15, firstVisibleLine, 2, 1, -1, false);
            --hintTimer;
            // Scrolls two lines further once the current ones have been shown long enough.
            if (firstVisibleLine < lineCount - 2 && hintTimer <= 0) {
                firstVisibleLine += 2;
                hintTimer = 12;
            }
        }
        screenGraphics.setClip(0, 0, 240, 400);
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
        // Each group owns three bits of goalBits. For example, group 2, bit 1 tests bit 7
        // (mask 0x80).
        if ((goalBits & 1 << group * 3 + bit) != 0) {
            return true;
        }
        return false;
    }

   private static boolean allGoalsMet(int goal) {
      for(int level = 0; level < 6; ++level) {
         if(!hasFlag(level, goal)) {
            return false;
         }
      }

      return true;
   }

   // Marks goal "goal" of level "level" as achieved (three goal bits per level).
   private static void setGoalMet(int level, int goal) {
      goalBits |= 1 << 3 * level + goal & 1048575;
   }

   private static void setExtraEnabled(byte bit, boolean set) {
      if(set) {
         // Bits 8 and above mask to 0, so such calls leave toggleBits unchanged.
         toggleBits |= 1 << bit & 255;
      } else {
         toggleBits &= ~(1 << bit & 255);
      }

   }

   public static boolean isExtraEnabled(int bit) {
      return (toggleBits & 1 << bit) != 0;
   }

   public static void incrementStat(int stat) {
      levelStats[stat]++;
   }

   private static void resetStats() {
      for(int stat = 0; stat < 6; ++stat) {
         levelStats[stat] = 0;
      }

   }

   private static void completeLevel() {
      int difficulty = difficultyValues[slotIndex];
      // completeLevel runs on every tick of the results state. The save and goal work happens
      // once, guarded by resultsProcessed; later ticks only redraw and wait for input.
      if(!resultsProcessed) {
         unloadLevel();
         stopSound();
         resultsProcessed = true;
         if(difficulty > readShort(saveBuffer, 55 + slotIndex * 12 + (currentLevel << 1))) {
            writeShort(saveBuffer, 55 + slotIndex * 12 + (currentLevel << 1), (short)difficulty);
         }

         int i;
         int j;
         // Goal type 95 needs score of at least 90% of the target, truncated: a target of 500
         // needs 450. Type 97 needs levelStats[2] / 1000 at or under the limit. Type 101 needs
         // levelStats[5] at or above it. Type 99 needs levelStats[3] strictly below it.
         for(i = 0; i < 3; ++i) {
            if(goalTypes[currentLevel][i] == 95) {
               j = goalTargets[currentLevel][i] * 90 / 100;
               if(score >= j) {
                  setGoalMet(currentLevel, i);
               }
            } else if(goalTypes[currentLevel][i] == 97) {
               if((j = levelStats[2] / 1000) <= goalTargets[currentLevel][i]) {
                  setGoalMet(currentLevel, i);
               }
            } else if(goalTypes[currentLevel][i] == 101) {
               if((j = levelStats[5]) >= goalTargets[currentLevel][i]) {
                  setGoalMet(currentLevel, i);
               }
            } else if(goalTypes[currentLevel][i] == 99 && (j = levelStats[3]) < goalTargets[currentLevel][i]) {
               setGoalMet(currentLevel, i);
            }
         }

         ++currentLevel;
         pendingUnlocks = 0;
         if(currentLevel == 6 && isFlagClear(32)) {
            ++pendingUnlocks;
         }

         if(allGoalsMet(0) && isFlagClear(64)) {
            ++pendingUnlocks;
         }

         if(allGoalsMet(1) && isFlagClear(128)) {
            ++pendingUnlocks;
         }

         if(allGoalsMet(2) && isFlagClear(256)) {
            ++pendingUnlocks;
         }

         defaultGaugeMax = gaugeMax;
         defaultBonusTime = bonusTime;
         defaultScoreTotal = scoreTotal;
         writeByte(saveBuffer, 8, slotIndex);
         writeInt(saveBuffer, 15, flagBits);
         writeInt(saveBuffer, 10, goalBits);
         writeByte(saveBuffer, 14, toggleBits);
         i = saveBuffer[19 + slotIndex] & 15;
         if(i < currentLevel) {
            (new StringBuffer()).append("SAVE WITH LOCK: ").append(currentLevel).toString();
            if(currentLevel != 6) {
               writeByte(saveBuffer, 19 + slotIndex, currentLevel << 4 | currentLevel);
            } else {
               writeByte(saveBuffer, 19 + slotIndex, currentLevel - 1 << 4 | currentLevel);
            }
         } else if(currentLevel != 6) {
            j = currentLevel << 4;
            writeByte(saveBuffer, 19 + slotIndex, j | saveBuffer[19 + slotIndex] & 15);
         } else {
            j = currentLevel - 1 << 4;
            writeByte(saveBuffer, 19 + slotIndex, j | saveBuffer[19 + slotIndex] & 15);
         }

         writeShort(saveBuffer, 47, (short)gaugeMax);
         writeShort(saveBuffer, 49, (short)bonusTime);
         writeShort(saveBuffer, 51, (short)scoreTotal);
         writeShort(saveBuffer, 39, (short)0);
         persistSave(true);
         playSound(6);
      }

      if(isPressed(196640)) {
         needsRedraw = true;
      }

      String text;
      if(!confirming) {
         if(needsRedraw) {
            needsRedraw = false;
            // Only the first redraw adds the level score to scoreTotal and saves it. Setting stateTicks
            // to 25 afterwards keeps this from repeating unless stateTicks returns to 1.
            if(stateTicks == 1) {
               // Chained assignment: scoreTotal grows by score first, then defaultScoreTotal takes the new
               // total.
               defaultScoreTotal = scoreTotal += score;
               writeShort(saveBuffer, 51, (short)defaultScoreTotal);
               unloadLevel();
            }

            stateTicks = 25;
            screenGraphics.setClip(0, 0, 240, 400);
            drawMenuBackground(-1);
            font.setPalette(3);
            font.drawString(screenGraphics, readString(0, 50), 200, 15, 17);
            font.setPalette(3);
            // row counts 17-pixel rows: one row for the goal name and two for its description. For
            // goal 0 the name sits at y 50, the text at 75 and the separator at 90.
            int row = 0;
            screenGraphics.setColor(16777215);
            drawFlippedLine(screenGraphics, 0, 39, 400, 39);

            for(int j = 0; j < 3; ++j) {
               font.setPalette(1);
               font.drawString(screenGraphics, readString(0, goalNameIds[j]), 70, 50 + row * 17, 6);
               if(hasFlag(currentLevel - 1, j)) {
                  spriteSheets[25].drawFrameAnchored(screenGraphics, j + 34, 10, 50 + row * 17, 0, 0, 0, 6);
               } else {
                  spriteSheets[25].drawFrameAnchored(screenGraphics, j + 37, 10, 50 + row * 17, 0, 0, 0, 6);
               }

               ++row;
               text = "-";
               if(goalTypes[currentLevel - 1][j] == 95) {
                  // The target in goalTargets must be non-zero for type 95, or this division throws.
                  // Score 450 against 500 shows 90%.
                  int percent = score * 100 / goalTargets[currentLevel - 1][j];
                  text = (new StringBuffer()).append(score).append("(").append(percent).append("%)").toString();
               } else if(goalTypes[currentLevel - 1][j] == 97) {
                  int seconds = levelStats[2] / 1000;
                  text = formatTime(seconds);
               } else if(goalTypes[currentLevel - 1][j] == 101) {
                  int count = levelStats[5];
                  text = (new StringBuffer()).append(count).toString();
               } else if(goalTypes[currentLevel - 1][j] == 99) {
                  int count = levelStats[3];
                  text = (new StringBuffer()).append(count).toString();
               }

               font.setPalette(3);
               font.drawParagraph(screenGraphics, (new StringBuffer()).append(readString(0, goalTypes[currentLevel - 1][j] + 1)).append(" ").append(text).toString(), 200, 50 + row * 17 + 8, 3);
               row += 2;
               screenGraphics.setColor(16777215);
               drawFlippedLine(screenGraphics, 0, 50 + row * 17 - 11, 400, 50 + row * 17 - 11);
            }

            readString(0, 16);
         }
      } else {
         stopSound();
         needsRedraw = true;
         updateConfirmPrompt();
      }

      if(isPressed(196640) && resultsKeyReady) {
         playSound(17);
         if(pendingUnlocks > 0) {
            changeScreen(41);
         } else if(currentLevel < 6) {
            changeScreen(9);
         } else {
            currentLevel = 0;
            cursor = 0;
            changeScreen(24);
         }
      }

      screenGraphics.setColor(51);
      fillRectFlipped(screenGraphics, 0, 210, 400, 30);
      if((System.currentTimeMillis() & 512L) != 0L) {
         setFlippedClip(activeGraphics, 0, 210, 400, 20);
         text = readString(0, 8);
         font.drawString(screenGraphics, text, 200, 220, 17);
      }

   }

   private static void drawProgressBar(int progress, int total) {
      setFlippedClip(activeGraphics, 13, 213, 374, 233);
      setFlippedClip(activeGraphics, 0, 0, 400, 240);
      spriteSheets[25].drawFrame(screenGraphics, 29, 13, 213, 0, 0, 0);
      if(progress > 0) {
         screenGraphics.setColor(16711680);
         fillRectFlipped(screenGraphics, 14, 214, progress * 372 / 47, 7);
         font.setPalette(3);
         font.drawString(screenGraphics, "&", progress * 372 / 47 + 10, 214, 17);
      }

   }

   private static void setMenuFlags(int item) {
      Sprite.selectedEntry = 0;
      if(item >= 0) {
         Sprite.setEntryMode(1);
      }

      Sprite.entryOffset = 0;
      Sprite.entryFlags = 0;

      for(int i = 0; i <= item; ++i) {
         Sprite.addEntry(menuItemIds[i]);
      }

      if(currentLevel == 8) {
         Sprite.entryFlags = (Sprite.entryFlags &= -2) & -5;
      }

      Sprite.entryFlags |= 2;
   }

   private static void updateLoadingScreen() {
      setFlippedClip(screenGraphics, 0, 0, 400, 240);
      screenGraphics.setColor(51);
      fillRectFlipped(screenGraphics, 0, 0, 400, 240);
      font.setPalette(3);
      font.drawString(screenGraphics, readString(0, 24), 200, 10, 17);
      screenGraphics.setColor(16711680);
      if(stateTicks <= 47) {
         menuSprites[2].x = 200;
         menuSprites[2].y = 45;
         menuSprites[2].setAnimation(1);
         menuSprites[2].paintAt(0, 0);
         menuSprites[2].update();
         drawProgressBar(stateTicks, 47);
      } else {
         changeScreen(2);
      }

      try {
         if(stateTicks == 2) {
            unloadLevel();
         }

         if(stateTicks == 4 && menuSprite == null) {
            loadMenuSprite();
         }
      } catch (Exception ignored) {
         ;
      }

   }

   private static void createMenuSprites() {
      try {
         for(int i = 0; i < 4; ++i) {
            menuSprites[i] = new Sprite();
            menuSprites[i].sheet = spriteSheets[25];
            if(i == 1) {
               menuSprites[1].setAnimation(0);
            }
         }
      } catch (Exception e) {
         e.toString();
      }

   }

   /**
    * Each call moves the counter one step. handleInput acts only when it reaches blinkTarget (4),
    * so a press fires on the fourth tick. blinkHighlight keeps this branch entered on those ticks
    * without further touch input.
    */
   private static void stepBlink(int steps) {
      blinkHighlight = true;
      needsRedraw = true;
      ++blinkTick;
      blinkTarget = 4;
   }

   private static void resetBlink() {
      blinkHighlight = false;
      blinkTick = 0;
      blinkTarget = 0;
      touchHandler.tappedRow = -1;
      hasPendingInput = false;
   }

   private static void handleInput(int menu) {
      if(confirming) {
         if(isPressed(262144)) {
            confirming = false;
            stateTicks = 0;
            cursor = savedCursor;
            scrollRow = savedScrollRow;
            playSound(18);
            return;
         }

         if(isPressed(131072)) {
            confirming = false;
            if(pendingAction == 7) {
               screenId = 11;
               persistSave(true);
               playSound(17);
               return;
            }

            if(actions[menu][cursor] == 11) {
               playSound(17);
               startLevel(false);
               return;
            }

            if(actions[menu][cursor] == 0) {
               unloadLevel();
               changeScreen(2);
               return;
            }
         }
      } else if(isPressed(262144)) {
         slotLocked = false;
         if(menu != 0 && menu != 3) {
            if(menu == 2) {
               changeScreen(2);
               cursor = 0;
               menuId = 9;
            } else if(menu == 4) {
               changeScreen(2);
               cursor = 0;
               menuId = 9;
            } else if(menu == 9) {
               changeScreen(2);
            } else if(menu == 1) {
               if(musicEnabled && isEffect(currentSound)) {
                  stopSound();
               }

               playSound(18);
               clearKeys();
               changeScreen(8);
            } else if(menu == 8) {
               changeScreen(2);
            }
         } else {
            confirming = true;
            cursor = 1;
            pendingAction = 7;
            playSound(17);
         }

         if(menu != 0 && menu != 3 && menu != 6 && menu != 7) {
            playSound(18);
            return;
         }
      } else if(touchHandler.tappedRow != -1 && hasPendingInput || blinkHighlight) {
         // Saved so that cancelling the confirmation that may follow restores cursor and scrollRow.
         savedCursor = cursor;
         savedScrollRow = scrollRow;
         stepBlink(4);
         if(blinkTick != blinkTarget) {
            return;
         }

         if(menu == 2) {
            frontImage = null;
            backImage = null;
            System.gc();
            currentLevel = cursor + levelGroupStarts[levelGroup];
            writeShort(saveBuffer, 22, (short)0);
            cursor = 0;
            playSound(17);
            changeScreen(9);
            if(blinkTarget == blinkTick) {
               resetBlink();
            }

            return;
         }

         if(menu == 4) {
            frontImage = null;
            backImage = null;
            slotIndex = cursor;
            writeByte(saveBuffer, 22, (byte)slotIndex);
            writeShort(saveBuffer, 22, (short)0);
            if(slotLocked && unlockedLevels[slotIndex] != 0) {
               slotLocked = false;
               cursor = 0;
               menuId = 2;
               return;
            }

            slotLocked = false;
            currentLevel = 0;
            defaultGaugeMax = 60;
            defaultBonusTime = 44;
            defaultScoreTotal = 0;
            changeScreen(9);
            cursor = 1;
            menuId = 1;
            return;
         }

         if(actions[menu][cursor] != 62 && actions[menu][cursor] != 61 && actions[menu][cursor] != 10) {
            playSound(17);
         }

         switch(actions[menu][cursor]) {
         case 0:
            confirming = true;
            cursor = 1;
            pendingAction = 0;
            break;
         case 1:
            if((saveBuffer[19] & 15) <= 0 && (saveBuffer[20] & 15) <= 0 && (saveBuffer[21] & 15) <= 0 && saveBuffer[6] == 0) {
               if((flagBits & 512) != 0) {
                  flagBits = 512;
               } else {
                  flagBits = 0;
               }

               currentLevel = 0;
               slotIndex = saveBuffer[8];
               unlockedLevels[0] = 0;
               unlockedLevels[1] = 0;
               unlockedLevels[2] = 0;
               writeByte(saveBuffer, 19, unlockedLevels[0]);
               if(saveBuffer[20] >= 16) {
                  writeByte(saveBuffer, 20, 16);
               } else {
                  writeByte(saveBuffer, 20, unlockedLevels[1]);
               }

               writeByte(saveBuffer, 21, unlockedLevels[2]);
               persistSave(true);
               writeInt(saveBuffer, 15, flagBits);
               goalBits = 0;
               writeInt(saveBuffer, 10, goalBits);
               toggleBits = 0;
               writeByte(saveBuffer, 14, toggleBits);
               defaultGaugeMax = 60;
               defaultBonusTime = 44;
               defaultScoreTotal = 0;
               changeScreen(9);
               cursor = 1;
               menuId = 1;
            } else {
               changeScreen(30);
            }

            bonusAvailable = false;
            flagJ = false;
            break;
         case 2:
            frontImage = null;
            backImage = null;
            slotIndex = saveBuffer[8];
            currentLevel = (saveBuffer[19 + slotIndex] & 240) >> 4;
            if((defaultGaugeMax = (byte)readShort(saveBuffer, 47)) == 0) {
               defaultGaugeMax = 60;
            }

            if((defaultBonusTime = (byte)readShort(saveBuffer, 49)) == 0) {
               defaultBonusTime = 44;
            }

            defaultScoreTotal = readShort(saveBuffer, 51);
            flagBits = readInt(saveBuffer, 15);
            goalBits = readInt(saveBuffer, 10);
            cursor = 0;
            changeScreen(9);
            bonusAvailable = false;
            flagJ = false;
            break;
         case 3:
            defaultScoreTotal = 0;
            cursor = 0;
            if(Sprite.unlockAll) {
               unlockedLevels[0] = 6;
               unlockedLevels[1] = 6;
               unlockedLevels[2] = 6;
            } else if(!allLevelsUnlocked) {
               unlockedLevels[0] = (saveBuffer[19] & 15) + 1;
               unlockedLevels[1] = (saveBuffer[20] & 15) + 1;
               unlockedLevels[2] = (saveBuffer[21] & 15) + 1;
            }

            slotLocked = true;
            menuId = 2;
            break;
         case 4:
            changeScreen(2);
            menuId = 8;
            break;
         case 5:
            cursor = 0;
            changeScreen(5);
            break;
         case 6:
            changeScreen(6);
            break;
         case 7:
            confirming = true;
            cursor = 1;
            pendingAction = 7;
            break;
         case 8:
         case 9:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 65:
         case 66:
         case 68:
         case 69:
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         case 77:
         case 78:
         case 79:
         case 80:
         case 81:
         case 82:
         case 83:
         case 84:
         case 85:
         case 86:
         case 87:
         case 88:
         case 89:
         case 90:
         case 92:
         case 93:
         case 94:
         case 95:
         case 96:
         case 97:
         case 98:
         case 99:
         case 100:
         case 101:
         case 102:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         default:
            break;
         case 10:
            clearKeys();
            if(musicEnabled && isEffect(currentSound)) {
               stopSound();
            }

            playSound(18);
            if(!justShown) {
               changeScreen(8);
            }

            cursor = 0;
            pendingAction = 10;
            break;
         case 11:
            if(Sprite.unlocked || currentLevel == 6) {
               cursor = 0;
            }

            changeScreen(33);
            needsRedraw = true;
            break;
         case 28:
            if(Dialog.isAvailable()) {
               setFlags(512);
               writeInt(saveBuffer, 15, flagBits);
               persistSave(true);
               changeScreen(7);
               Dialog.show((new StringBuffer()).append(readString(0, 24)).append("...").toString(), 0);
            }
            break;
         case 61:
            if(musicEnabled) {
               stopSound();
               musicEnabled = false;
            } else {
               musicEnabled = true;
               soundEnabled = true;
               if(menu == 1) {
                  playSound(6);
               } else {
                  playSound(0);
               }
            }

            stateTicks = 0;
            if(!musicEnabled && !effectsEnabled) {
               soundEnabled = false;
               stopSound();

               try {
                  Thread.sleep(600L);
               } catch (Exception ignored) {
                  ;
               }

               currentSound = 0;
            }
            break;
         case 62:
            if(effectsEnabled) {
               effectsEnabled = false;
            } else {
               stopSound();
               effectsEnabled = true;
               soundEnabled = true;
               if(isSoundPlaying()) {
                  stopSound();
               }

               try {
                  Thread.sleep(600L);
               } catch (Exception ignored) {
                  ;
               }

               playSound(17);
            }

            stateTicks = 0;
            if(!musicEnabled && !effectsEnabled) {
               soundEnabled = false;
               stopSound();
               currentSound = 0;
            }
            break;
         case 63:
            if(saveBuffer[19] == 0 && saveBuffer[20] == 0 && saveBuffer[21] == 0) {
               int total = 0;

               for(int slot = 0; slot < 3; ++slot) {
                  total += readShort(saveBuffer, 55 + slot * 12);
               }

               if(total != 0 || saveBuffer[6] != 0) {
                  confirming = true;
                  cursor = 1;
                  pendingAction = 63;
                  break;
               }

               changeScreen(301);
            } else {
               confirming = true;
               cursor = 1;
               pendingAction = 63;
            }
            break;
         case 64:
            if(Dialog.canOpen()) {
               changeScreen(7);
               stopSound();
               Dialog.open();
            }
            break;
         case 67:
            bonusAvailable = true;
            flagJ = true;
            currentLevel = 0;
            defaultGaugeMax = 60;
            defaultBonusTime = 44;
            defaultScoreTotal = 0;
            changeScreen(9);
            cursor = 1;
            menuId = 1;
            break;
         case 91:
            cursor = 0;
            menuId = 9;
            break;
         case 103:
            if(menu == 1) {
               changeScreen(38);
            } else {
               cursor = 0;
               changeScreen(37);
            }
            break;
         case 110:
            String supportUrl = midlet.getAppProperty("URL-SUPPORT");
            openPlatformUrl(supportUrl.trim());
            break;
         case 111:
            cursor = 0;
            scrollRow = 0;
            changeScreen(39);
         }

         if(blinkTick == blinkTarget) {
            resetBlink();
         }
      }

   }

   private static void initHud() {
      hudTop = null;
      hudTop = new Sprite();
      hudTop.sheet = spriteSheets[16];
      gaugeBar = null;
      gaugeBar = new Sprite();
      gaugeBar.sheet = spriteSheets[16];
      byte previousMax = gaugeMax;
      if(isExtraEnabled(3)) {
         gaugeMax = 100;
      } else {
         gaugeMax = 60;
      }

      // Rescale the current gauge value to the new maximum.
      Sprite.gauges[1] = Sprite.gauges[1] * gaugeMax / previousMax;
      if(gaugeMax == 60) {
         if(currentLevel == 1) {
            hudTop.setAnimation(57);
            gaugeBar.setAnimation(50);
         } else {
            hudTop.setAnimation(12);
         }

         if(isExtraEnabled(2)) {
            gaugeBar.setAnimation(61);
         } else {
            gaugeBar.setAnimation(50);
         }
      } else {
         if(currentLevel == 1) {
            hudTop.setAnimation(59);
         } else {
            hudTop.setAnimation(14);
         }

         if(isExtraEnabled(2)) {
            gaugeBar.setAnimation(63);
         } else {
            gaugeBar.setAnimation(52);
         }
      }

      hudTop.x = 0;
      gaugeBar.x = 0;
      hudTop.y = 0;
      gaugeBar.y = 0;
      coinCount = 0;
      overlaySprite = new Sprite();
      overlaySprite.sheet = spriteSheets[16];
   }

   public static void addPoint() {
      ++score;
   }

   public static void fillTimer() {
      if(Sprite.gauges[1] < gaugeMax - 20) {
         Sprite.gauges[1] += 20;
      } else {
         Sprite.gauges[1] = gaugeMax;
      }

   }

   public static void updateHudIcon() {
      if(gaugeMax == 60) {
         hudTop.setAnimation(27);
      } else if(gaugeMax == 80) {
         hudTop.setAnimation(28);
      }

   }

    // Draws the tiles of both layers in the given tile range into the back buffer.
    // Each tile has two flip bits packed four to a byte.
    private static void drawTileRange(int x0, int y0, int x1, int y1) {
        for (int ty = y0; ty <= y1; ty++) {
            int py = ty % 13;
            for (int tx = x0; tx <= x1; tx++) {
                int px = tx % 21;

                if (levelTypes[currentLevel] != 5) {
                    Graphics g = backBufferGraphics;
                    // The front index wraps x by frontStride, so the front map repeats horizontally.
                    // y does not wrap.
                    int idx = tx % frontStride + ty * frontStride;
                    int dstY = py * 20 - 20;
                    int dstX = px * 20;
                    Graphics gfx = g;
                    if ((frontTileIds[idx] & 0xff) != 255) {
                        int flipBits = 0;
                        int tileId = frontTileIds[idx] & 0xff;
                        int packed = frontTileFlags[idx >> 2] & 0xff;
                        int flip = (packed >> (3 - (idx & 3) << 1)) & 3;
                        if (flip != 0) {
                            if ((flip & 1) != 0) flipBits = 1;
                            if ((flip & 2) != 0) flipBits |= 2;
                        }
                        int fx = 0, fy = 0;
                        if ((flipBits & 1) != 0) dstX += 20;
                        if ((flipBits & 2) != 0) dstY += 20;
                        frontLayer.drawFrame(gfx, tileId, dstX, dstY, flipBits, fx, fy);
                    }
                }

                Graphics g = backBufferGraphics;
                int idx = tx + ty * backStride;
                int dstY = py * 20 - 20;
                int dstX = px * 20;
                Graphics gfx = g;
                if (idx >= 0 && idx < backTileIds.length && (backTileIds[idx] & 0xff) != 255) {
                    int flipBits = 0;
                    int tileId = backTileIds[idx] & 0xff;
                    int packed = backTileFlags[idx >> 2] & 0xff;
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
            screenGraphics.drawImage(backBuffer, 240 - (x - baseX) - 260, y - baseY, 0);
        }
    }

    public static void addSprite(Sprite e) {
        e.saveSlot = -98;
        if (freeCount > 0) {
            actors[freeSlots[--freeCount]] = e;
            return;
        }
        // Once actorCount reaches actorCapacity and no slot is free, the sprite is dropped without
        // notice.
        if (actorCount >= actorCapacity) return;
        actors[actorCount++] = e;
    }

    public static void removeSprite(Sprite e) {
        if (e == null) return;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == e) {
                if (e.saveSlot != -98) removedSpriteMarks[e.saveSlot] = -99;
                actors[i].dispose();
                actors[i] = null;
                // actorCount is not lowered, so actors keeps null holes that every loop up to
                // actorCount must skip.
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    public static Sprite findSpriteById(int id) {
        if (player != null && player.id == id) return player;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].id == id) return actors[i];
        }
        return null;
    }

    // Each sprite takes 14 bytes of save data.
    public static void saveSprite(Sprite e, int index) {
        savedSpriteStates[index * 14] = (byte) e.state;
        savedSpriteStates[index * 14 + 1] = (byte) e.frame;
        writeShort(savedSpriteStates, index * 14 + 2, (short) e.x);
        writeShort(savedSpriteStates, index * 14 + 4, (short) e.y);
        writeInt(savedSpriteStates, index * 14 + 6, e.timer);
        writeInt(savedSpriteStates, index * 14 + 10, e.value);
    }

    /**
     * Object records are a count byte followed by that many little-endian 16-bit arguments, at
     * most 20. When keepExisting is false, removedSpriteMarks is zeroed and each sprite's starting state
     * is written to savedSpriteStates. When it is true, the saved state is restored instead.
     */
    private static void loadSprites(boolean keepExisting) {
        short[] args = new short[20];
        int pos = 0;
        Sprite.resetAll();
        wakeZoneCount = 0;
        wakeZones = new int[10][];

        if (!keepExisting) {
            for (int i = 0; i < actorCapacity; i++) removedSpriteMarks[i] = 0;
        }

        int spriteIndex = 0;
        while (pos < objectRecords.length) {
            byte count = objectRecords[pos++];
            for (int j = 0; j < count; j++) {
                args[j] = (short) ((objectRecords[pos++] & 0xFF) + (objectRecords[pos++] << 8));
            }

            Sprite e = new Sprite(args);
            if (e.type != 0) {
                e.saveSlot = spriteIndex++;
                if (!keepExisting) {
                    saveSprite(e, spriteIndex - 1);
                } else {
                    if (savedSpriteStates[(spriteIndex - 1) * 14] == -99) continue;
                    e.state = savedSpriteStates[(spriteIndex - 1) * 14] & 0x00FF;
                    e.frame = savedSpriteStates[(spriteIndex - 1) * 14 + 1] & 0x00FF;
                    e.x = readShort(savedSpriteStates, (spriteIndex - 1) * 14 + 2);
                    e.y = readShort(savedSpriteStates, (spriteIndex - 1) * 14 + 4);
                    e.timer = readInt(savedSpriteStates, (spriteIndex - 1) * 14 + 6);
                    e.value = readInt(savedSpriteStates, (spriteIndex - 1) * 14 + 10);
                }
            }

            e.init();

            if (e.type == 0) {
                if (player == null) player = e;
            } else if (e.type != 23) {
                addSprite(e);
                actors[actorCount - 1].saveSlot = spriteIndex - 1;
            }
        }
    }

    private static void clearSprites() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].dispose();
                actors[i] = null;
            }
        }
        actorCount = 0;
        freeCount = 0;
        player = null;
        activeZone = null;
        playerName = null;
        restoreTiles();
    }

    // Runs one step of level loading; returns true once all steps are done.
    private static boolean loadLevelStep(int step) {
        try {
            if (step == 1) {
                loadTextBank(1 + currentLevel);
                return false;
            }

            if (step == 2) {
                if (backBuffer == null) backBuffer = Image.createImage(260, 420);
                if (backBufferGraphics == null) backBufferGraphics = backBuffer.getGraphics();
                fullRedrawPending = true;
                return false;
            }

            if (step == 3) {
                int lvl = currentLevel;
                if (levelTypes[lvl] != 5) {
                    openResource(frontLayerPaths[lvl]);
                    frontTileIds = readMapData(7);
                    frontTileFlags = readEntryBytes(9);
                    // readMapData overwrites mapWidth and mapHeight, so each layer's size must be
                    // copied before the next read. frontStride takes the front width here.
                    frontStride = mapWidth;
                    closeResource();
                }
                openResource(levelPaths[lvl]);
                collisionMap = readMapData(1);
                // The collision map width goes into collisionMapWidth and backStride. The next readMapData
                // replaces mapWidth and mapHeight with entry 3's size, which mapPixelWidth, mapPixelHeight and
                // getCollision then use.
                collisionMapWidth = mapWidth;
                backStride = mapWidth;
                mapRows = mapHeight;
                backTileIds = readMapData(3);
                backTileFlags = readEntryBytes(5);
                mapPixelWidth = mapWidth * 20;
                mapPixelHeight = mapHeight * 20;
                closeResource();
                for (int i = 0; i < collisionMap.length; i++) {
                    if (collisionMap[i] == -1) collisionMap[i] = 0;
                }
                tileBackupTop = -1;
                return false;
            }

            if (step < 8) {
                int slot = step - 4;

                if (slot == 0) {
                    openResource("/13");
                    backLayer = loadSheet(panelIds[currentLevel << 1]);
                } else if (slot == 1) {
                    if (levelTypes[currentLevel] != 5) {
                        frontLayer = loadSheet(panelIds[1 + (currentLevel << 1)]);
                    }
                    byte level;
                    if ((level = panelVariants[currentLevel << 1]) > 0) {
                        frontLayer.applyVariant(level);
                    }
                    fullRedrawPending = true;
                    closeResource();
                } else if (slot == 2) {
                    backLayer.useCache(1);
                    if (levelTypes[currentLevel] != 5) {
                        frontLayer.useCache(1);
                    }
                } else if (slot == 3) {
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
                openResource(levelPaths[lvl]);
                byte[] objectData = readEntryBytes(0);
                byte[] script = readEntryBytes(6);
                closeResource();
                objectRecords = objectData;
                int pos = 0;
                pos++;
                short count = script[0];
                scriptEntries = new byte[count][][];
                scriptIds = new short[count];
                entryOffsets = new int[count][];

                for (int i = 0; i < count; i++) {
                    scriptIds[i] = (short) ((script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    byte entryCount = script[pos++];
                    pos += 2;
                    scriptEntries[i] = new byte[entryCount][];
                    entryOffsets[i] = new int[entryCount];

                    for (int j = 0; j < entryCount; j++) {
                        int start = pos;
                        byte opType = script[pos++];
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
                            byte cmdCount = script[pos++];
                            for (int l = 0; l < cmdCount; l++) {
                                byte opcode;
                                if ((opcode = script[pos++]) >= 100) {
                                    pos += opcodeArgLength(opcode);
                                } else {
                                    switch (opcode) {
                                        case 21: case 41: case 11: case 12: case 31: pos += 2; pos += 2; break;
                                        case 42: case 32: case 22: pos++; break;
                                        case 43: case 44: case 23: case 24: pos += 4; break;
                                        case 34: case 35: case 36:
                                            pos += (((opcode - 34) % 3) + 1 << 1) + 2; break;
                                        case 37: case 38: case 39:
                                            pos += ((opcode - 34) % 3 + 1) << 1; break;
                                    }
                                }
                            }
                        }

                        int entryLen = pos - start;
                        scriptEntries[i][j] = new byte[entryLen + 2];
                        entryOffsets[i][j] = groupStart - start;
                        System.arraycopy(script, start, scriptEntries[i][j], 0, entryLen);
                        scriptEntries[i][j][entryLen] = (byte) entryOffsets[i][j];
                        scriptEntries[i][j][entryLen + 1] = (byte) (entryOffsets[i][j] >> 8);
                    }
                }

                scriptTicks = new short[count];
                resetScripts();
                return false;
            }

            if (step == 9) {
                openResource("/5");
                for (int i = 0; i < 32; i++) panelNeeded[i] = 0;

                // Mark which sprite resources the level's objects need.
                short[] args = new short[20];
                int i = 0;
                while (i < objectRecords.length) {
                    byte count = objectRecords[i++];
                    for (int j = 0; j < count; j++) {
                        args[j] = (short) ((objectRecords[i++] & 0xFF) + (objectRecords[i++] << 8));
                    }
                    if (args[0] < Sprite.resourceSlots.length && Sprite.resourceSlots[args[0]] != -1) {
                        panelNeeded[Sprite.resourceSlots[args[0]]] = 1;
                    }
                }

                if (spriteSheets[30] == null) {
                    spriteSheets[30] = loadSheet(30);
                    spriteSheets[30].decodeModules(0, 0, -1, -1);
                    spriteSheets[30].setPersistent(true);
                }
                if (spriteSheets[31] == null) {
                    spriteSheets[31] = loadSheet(31);
                    spriteSheets[31].decodeModules(0, 0, -1, -1);
                    spriteSheets[31].setPersistent(true);
                }
                return false;
            }

            if (step < 42) {
                int slot = step - 10;
                if (panelNeeded[slot] == 1) {
                    if (slot == 0 && currentLevel == 1) {
                        spriteSheets[slot] = loadSheet(28);
                    } else {
                        spriteSheets[slot] = loadSheet(slot);
                    }
                    if (slot != 0 && slot != 8 && slot != 22) {
                        spriteSheets[slot].useCache(0);
                        return false;
                    }
                    if (slot == 0) {
                        BitmapFont.allocCache(4, 200);
                        spriteSheets[slot].useCache(4);
                        return false;
                    }
                    if (slot == 8) {
                        BitmapFont.allocCache(5, 200);
                        spriteSheets[slot].useCache(5);
                        return false;
                    }
                    if (slot == 22) {
                        if (currentLevel < 5) {
                            BitmapFont.allocCache(6, 100);
                            spriteSheets[slot].useCache(6);
                            return false;
                        }
                        spriteSheets[slot].decodeModules(0, 0, -1, -1);
                        spriteSheets[slot].setPersistent(true);
                        return false;
                    }
                }
                return false;
            }

            if (step == 42) {
                spriteSheets[13] = loadSheet(13);
                spriteSheets[13].useCache(0);
                BitmapFont.allocCache(0, 160);
                closeResource();
                return false;
            }

            if (step == 43 || step == 44 || step == 45) return false;
            if (step == 46) {
                loadSprites(false);
                if (spriteSheets[8] != null) {
                    openResource("/14");
                    spriteSheets[8].setData(0, readEntryBytes(0));
                    spriteSheets[8].setData(1, readEntryBytes(1));
                    closeResource();
                }
                return false;
            }

            if (step <= 46) return false;
            return true;
        } catch (Exception ex) {
            new StringBuffer().append("ERROR while creating level : ").append(ex).append(" during step : ").append(step).toString();
            return false;
        }
    }

    private static void unloadLevel() {
        clearSprites();
        objectRecords = null;
        backBufferGraphics = null;
        backBuffer = null;
        Sprite.resetAll();
        scriptEntries = null;
        scriptIds = null;
        scriptTicks = null;
        entryOffsets = null;
        System.gc();
        backTileIds = null;
        backTileFlags = null;
        collisionMap = null;
        frontTileIds = null;
        frontTileFlags = null;
        backLayer = null;
        frontLayer = null;
        if (gaugeBar != null) {
            gaugeBar.attached = null;
            gaugeBar = null;
        }
        for (int i = 0; i < 32; i++) {
            if (spriteSheets[i] != null && i != 16 && i != 25 && i != 31) {
                spriteSheets[i] = null;
            }
        }
        for (int i = 0; i < actorCapacity; i++) {
            if (drawList[i] != null) {
                drawList[i].attached = null;
                drawList[i] = null;
            }
        }
        for (int i = 1; i < 9; i++) {
            bankStrings[i] = null;
        }
        if (followedSprite != null) followedSprite.attached = null;
        followedSprite = null;
        overlaySprite = null;
        wakeZoneCount = 0;
        wakeZones = null;
        BitmapFont.freeCache(0);
        BitmapFont.freeCache(1);
        BitmapFont.freeCache(4);
        BitmapFont.freeCache(5);
        BitmapFont.freeCache(6);
        checkpointNoticeTicks = -1;
        mapName = null;
        promptSprite = null;
        System.gc();
    }

    private static void startLevel(boolean resume) {
        if (countdownActive) {
            countdownActive = false;
            countdownTime = -1L;
        }
        if (bonusAvailable && !resume && currentLevel == 0) {
            flagJ = true;
        }
        if (!resume) {
            Sprite.levelFlag = false;
        }
        clearPending();
        if (spriteSheets[22] != null) {
            BitmapFont.freeCache(0);
            spriteSheets[22].useCache(0);
        }
        clearSprites();
        loadSprites(resume);
        if (resume) {
            incrementStat(1);
            if (readShort(saveBuffer, 22) != 0) {
                player.x = readShort(saveBuffer, 23);
                player.y = readShort(saveBuffer, 25);
                player.flipped = readShort(saveBuffer, 27) == 1;
                Sprite.savedProgress = readShort(saveBuffer, 29);
                Sprite.savedStatus = readShort(saveBuffer, 31);
                levelStats[0] = readShort(saveBuffer, 39);
                levelStats[3] = readShort(saveBuffer, 41);
                levelStats[2] = readShort(saveBuffer, 43) * 1000;
                gaugeMax = (byte) readShort(saveBuffer, 33);
                bonusTime = (byte) readShort(saveBuffer, 35);
                scoreTotal = (byte) readShort(saveBuffer, 37);
                levelStats[5] = readShort(saveBuffer, 53);
            } else {
                // levelStats[1] survives the stat reset.
                int savedDuration = levelStats[1];
                resetStats();
                levelStats[1] = savedDuration;
                setMenuFlags(currentLevel);
                gaugeMax = defaultGaugeMax;
                bonusTime = defaultBonusTime;
                scoreTotal = defaultScoreTotal;
            }
        } else {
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
            gaugeMax = defaultGaugeMax;
            bonusTime = defaultBonusTime;
            scoreTotal = defaultScoreTotal;
        }
        Sprite.gauges[1] = gaugeMax;
        resetScripts();
        resetCamera();
        initHud();
        Sprite.currentEntry = Sprite.entries[slotIndex];
        previousScreenId = -1;
        bannerOffset = 140;
        bannerTarget = 0;
        hintTimer = 0;
        changeScreen(8);
        // countdownTime is restored only on a resume with no focusItem; otherwise it is -1.
        if (resume && focusItem == null) {
            countdownTime = savedCountdownTime;
        } else {
            countdownActive = false;
            countdownTime = -1L;
        }
        Sprite.selectedIndex = -1;
        // A resume sets score from checkpointScore, and a new start clears both.
        if (!resume) {
            score = 0;
            checkpointScore = 0;
        } else {
            score = checkpointScore;
        }
        bannerTarget = 0;
        hintTimer = 0;
        promptSprite = null;
        checkpointNoticeTicks = -1;
        dialogTextCount = 0;
        dialogIndex = 0;
    }

    // Reads a map layer and then its width and height from the following entry.
    private static byte[] readMapData(int size) {
        byte[] data = readEntryBytes(size);
        seekAndReadSize(size + 1);
        mapWidth = readShort();
        mapHeight = readShort();
        return data;
    }

    public static int getCollision(int x, int y) {
        if (x < 0 || x >= mapWidth || y >= mapHeight) return 20;
        if (y < 0) return 20;
        return collisionMap[x + y * mapWidth];
    }

    public static void setCollision(int x, int y, int value) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) return;
        collisionMap[x + y * mapWidth] = (byte) value;
    }

    // Table lookup with 256 steps per full turn.
    public static int sinDegrees(int deg) {
        while (deg < 0) deg += 360;
        return sineTable[(deg % 360 << 8) / 360];
    }

    public static int cosDegrees(int deg) {
        return sinDegrees(90 - deg);
    }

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
        return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);
    }

    private static BitmapFont loadSheet(int index) {
        BitmapFont font = new BitmapFont();
        font.load(readEntryBytes(index), 0);
        return font;
    }

    public static BitmapFont getSheet(int index) {
        return spriteSheets[index];
    }

    // Loads a string bank: a little-endian count, then one offset per string, then the text.
    private static void loadTextBank(int index) {
        openResource("/15");
        bankBytes[index] = readEntryBytes(index);
        closeResource();
        byte[] data = bankBytes[index];
        int count = ((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
        bankStringOffsets[index] = new short[count + 1];
        int pos = 4;
        int base = 4 + (count << 2);
        bankStringOffsets[index][0] = (short) base;
        for (int k = 0; k < count; k++) {
            bankStringOffsets[index][k + 1] = (short) (base + (((data[pos + 3] & 0xFF) << 24) | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 1] & 0xFF) << 8) | (data[pos] & 0xFF)));
            pos += 4;
        }
    }

    static String readString(int bank, int idx) {
        if (idx < 0 || idx >= bankStringOffsets[bank].length - 1) return "";
        int len;
        if ((len = (bankStringOffsets[bank][idx + 1] & 0xFFFF) - (bankStringOffsets[bank][idx] & 0xFFFF)) == 0) return "";
        try {
            return new String(bankBytes[bank], bankStringOffsets[bank][idx], len, "UTF-8");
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
        buf[pos++] = (byte) (value >>> 8);
        return pos;
    }

    // Writes a little-endian int and returns the offset after it.
    static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static byte readByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    // Reads a little-endian short.
    static short readShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    // Reads a little-endian int.
    static int readInt(byte[] buffer, int offset) {
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
    }

    /**
     * row indexes actions[menu], and the entry found there is the text id looked up in table 0.
     */
    private static String menuText(int menu, int row) {
        return readString(0, actions[menu][row]);
    }

    private static void drawMenuBackground(int mode) {
        screenGraphics.setClip(0, 0, 240, 400);
        screenGraphics.setColor(51);
        fillRectFlipped(screenGraphics, 0, 0, 400, 240);
        if (mode == 1 && screenId != 12 && screenId != 13 && screenId != 14) {
            if (menuSprite == null) {
                loadMenuSprite();
            }
            if (screenId == 23) {
                System.out.println("9999999999");
                menuSprite.drawFrame(screenGraphics, 1, 200, 120, 0, 0, 0);
                return;
            }
            System.out.println("8888888888.........");
            menuSprite.drawFrame(screenGraphics, 1, 200, 120, 0, 0, 0);
        }
    }

    private static void setupMenuScroll(int menu, int y, int unused) {
        if (menu == 0 || menu == 1 || menu == 2 || menu == 3 || menu == 4 || menu == 5 || menu == 10) {
            int length = actions[menu].length;
            if (menu != 0 && menu != 3 && menu != 1 && menu != 10 || menu == 10) {
                scrolling = false;
            } else {
                scrolling = true;
                if (length > pageSize) {
                    if (menu != 1) {
                        pageSize = 6;
                        return;
                    }
                    pageSize = 3;
                }
            }
            return;
        }
        if (menu == 999) {
            screenGraphics.setClip(0, 0, 240, 400);
        }
    }

    private static void prepareMenu(int menu, int x, int y) {
        setupMenuScroll(menu, y, 0);
    }

    private static void showList(int menu, int x, int y) {
        setupMenuScroll(menu, y, 0);
        drawMenuItems(menu, x, y);
    }

    private static void drawMenuItems(int menu, int x, int y) {
        x -= 15;
        if (menu == 2) {
            // level selection list with stars
            font.setPalette(3);
            font.drawString(screenGraphics, readString(0, 3), 200, 20, 17);
            int unlocked = unlockedLevels[slotIndex] - 1 < levelGroupStarts[levelGroup + 1] ? unlockedLevels[slotIndex] : levelGroupStarts[levelGroup + 1];
            int shown = 0;
            for (int level = 0; level < levelGroupStarts[levelGroup + 1]; level++) {
                if (cursor - level > visibleRows - 1) {
                    y -= 24;
                } else {
                    shown++;
                    if (shown <= visibleRows) {
                        int rowY = y + level * 32;
                        if (touchHandler.tappedRow == level && blinkTick % 2 == 0) {
                            spriteSheets[25].drawFrameAnchored(screenGraphics, 41, 155, rowY + 4 - 12, 0, 0, 0, 3);
                        } else {
                            spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 165, rowY + 4 - 12 + 10, 0, 0, 0, 3);
                        }
                        String label = new StringBuffer().append(menuText(2, 0)).append(" ").append(level + levelGroupStarts[levelGroup] + 1).toString();
                        if (level < unlocked) {
                            font.setPalette(3);
                        } else {
                            font.setPalette(2);
                        }
                        if (blinkTick % 2 == 0 && touchHandler.tappedRow == level) {
                            font.setPalette(cursor == level ? 4 : 3);
                        }
                        font.drawString(screenGraphics, label, 166, rowY, 3);
                        for (int star = 0; star < 3; star++) {
                            if (hasFlag(level, star)) {
                                spriteSheets[25].drawFrameAnchored(screenGraphics, star + 34, 260 + star * 20, rowY + (screenId == 2 ? 0 : 5), 0, 0, 0, 6);
                            } else {
                                spriteSheets[25].drawFrameAnchored(screenGraphics, star + 37, 260 + star * 20, rowY + (screenId == 2 ? 0 : 5), 0, 0, 0, 6);
                            }
                        }
                    }
                }
            }
            if (unlocked > visibleRows) {
                spriteSheets[25].drawFrame(screenGraphics, 1, 200, 83, 0, 0, 0);
                spriteSheets[25].drawFrame(screenGraphics, 3, 200, 216, 0, 0, 0);
            }
        } else {
            if (menuId == 8 && !confirming) {
                font.setPalette(3);
                font.drawString(screenGraphics, readString(0, 4), 200, y - 55 - 10, 17);
            }
            int drawn = 0;
            int end;
            // A non-scrolling menu resets scrollRow to 0 so the whole list draws from the top.
            if (scrolling) {
                end = scrollRow + pageSize;
            } else {
                end = actions[menu].length;
                scrollRow = 0;
            }
            for (int row = scrollRow; row < actions[menu].length && row < end; row++) {
                if (menu != 0 && menu != 3 || (Dialog.isAvailable() || actions[menu][row] != 28) && (Dialog.canOpen() || actions[menu][row] != 64)) {
                    int rowY = y + (39 + (screenId == 14 ? 12 : 0)) * drawn;
                    if (screenId == 14) {
                        rowY = y + (38 + (screenId == 14 ? 12 : 0)) * drawn;
                    }
                    int frame = menu != 0 && menu != 3 && menu != 9 ? 40 : 27;
                    if (menu != 5 && cursor == row) {
                        if (screenId == 14) {
                            if (touchHandler.tappedRow == row - scrollRow && blinkTick % 2 == 0) {
                                spriteSheets[25].drawFrameAnchored(screenGraphics, 41, 190, rowY - 6 - 4, 0, 0, 0, 3);
                            } else {
                                spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 200, rowY - 6 - 4 + 10, 0, 0, 0, 3);
                            }
                            if (blinkTick % 2 == 0 && blinkHighlight) {
                                spriteSheets[25].drawFrameAnchored(screenGraphics, 41, 190, rowY - 6 - 4, 0, 0, 0, 3);
                            }
                        } else if (menu != 0 && menu != 3 && menu != 9) {
                            if (menu == 10) {
                                if (touchHandler.tappedRow == row && blinkTick % 2 == 0) {
                                    spriteSheets[25].drawFrameAnchored(screenGraphics, 41, 190, rowY + 4 - 12, 0, 0, 0, 3);
                                } else {
                                    spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 200, rowY + 4 - 12 + 10, 0, 0, 0, 3);
                                }
                                if (blinkTick % 2 == 0 && blinkHighlight) {
                                    spriteSheets[25].drawFrameAnchored(screenGraphics, 41, 190, rowY + 4 - 12, 0, 0, 0, 3);
                                }
                            } else {
                                if (touchHandler.tappedRow == row && blinkTick % 2 == 0) {
                                    spriteSheets[25].drawFrameAnchored(screenGraphics, 41, 190, rowY + 4 - 12, 0, 0, 0, 3);
                                } else {
                                    spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 200, rowY + 4 - 12 + 10, 0, 0, 0, 3);
                                }
                                if (blinkTick % 2 == 0 && blinkHighlight) {
                                    spriteSheets[25].drawFrameAnchored(screenGraphics, 41, 190, rowY + 4 - 12, 0, 0, 0, 3);
                                }
                            }
                        } else if (actions[menu][row] != 28 && actions[menu][row] != 64) {
                            if (touchHandler.tappedRow == row && blinkTick % 2 == 0) {
                                spriteSheets[25].drawFrameAnchored(screenGraphics, frame, 400, rowY + 4 - 11, 0, 0, 0, 10);
                            }
                            if (blinkTick % 2 == 0 && blinkHighlight) {
                                spriteSheets[25].drawFrameAnchored(screenGraphics, frame, 400, rowY + 4 - 11, 0, 0, 0, 10);
                            }
                        } else {
                            screenGraphics.setColor(16777215);
                            if (!Dialog.canOpen() && actions[menu][row] == 28) {
                                if (touchHandler.tappedRow == row && blinkTick % 2 == 0) {
                                    fillRectFlipped(screenGraphics, 135, 220, 130, 16);
                                }
                            } else if (Dialog.canOpen() && actions[menu][row] == 64) {
                                if (touchHandler.tappedRow == row && blinkTick % 2 == 0) {
                                    fillRectFlipped(screenGraphics, 135, 220, 130, 16);
                                }
                            } else if (actions[menu][row] == 28 && touchHandler.tappedRow == row && blinkTick % 2 == 0) {
                                fillRectFlipped(screenGraphics, 135, 204, 130, 16);
                            }
                        }
                    } else {
                        if (screenId == 14 && !confirming) {
                            spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 200, rowY - 6 - 4 + 10, 0, 0, 0, 3);
                        }
                        if (screenId == 39) {
                            spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 200, rowY + 4 - 12 + 10, 0, 0, 0, 3);
                        }
                        if (menuId == 8 && !confirming) {
                            spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 200, rowY + 4 - 12 + 10, 0, 0, 0, 3);
                        }
                    }
                    String label = menuText(menu, row);
                    if (menu != 0 && menu != 3 && menu != 9) {
                        font.setPalette(3);
                    } else if (blinkTick % 2 == 0) {
                        if (touchHandler.tappedRow == row) {
                            fontSmall.setPalette(cursor == row ? 4 : 3);
                        } else {
                            fontSmall.setPalette(3);
                        }
                    } else {
                        fontSmall.setPalette(3);
                    }
                    if ((menu == 0 || menu == 3) && (Dialog.isAvailable() && actions[menu][row] == 28 || Dialog.canOpen() && actions[menu][row] == 64)) {
                        font.setPalette(1);
                    }
                    if (actions[menu][row] == 62) {
                        if (blinkTick % 2 == 0) {
                            if (touchHandler.tappedRow == row - scrollRow) {
                                font.setPalette(cursor == row ? 4 : 3);
                            } else {
                                font.setPalette(3);
                            }
                        } else {
                            font.setPalette(3);
                        }
                        if (screenId == 14) {
                            font.drawString(screenGraphics, new StringBuffer().append(label).append(": ").append(readString(0, effectsEnabled ? 21 : 22)).toString(),
                                    200, rowY + 4 - 6, 3);
                        } else {
                            font.drawString(screenGraphics, new StringBuffer().append(label).append(": ").append(readString(0, effectsEnabled ? 21 : 22)).toString(),
                                    200, rowY, 3);
                        }
                    } else if (actions[menu][row] == 61) {
                        if (blinkTick % 2 == 0) {
                            if (touchHandler.tappedRow == row - scrollRow) {
                                font.setPalette(cursor == row ? 4 : 3);
                            } else {
                                font.setPalette(3);
                            }
                        } else {
                            font.setPalette(3);
                        }
                        if (screenId == 14) {
                            font.drawString(screenGraphics, new StringBuffer().append(label).append(": ").append(readString(0, musicEnabled ? 21 : 22)).toString(),
                                    200, rowY + 4 - 6, 3);
                        } else {
                            font.drawString(screenGraphics, new StringBuffer().append(label).append(": ").append(readString(0, musicEnabled ? 21 : 22)).toString(),
                                    200, rowY, 3);
                        }
                    } else if (menu == 4) {
                        int savedPalette = font.getPalette();
                        if (row == 2) {
                            if (saveBuffer[20] < 16 && menu == 4) {
                                font.setPalette(2);
                            }
                        }
                        if (screenId == 14) {
                            font.drawString(screenGraphics, label, 200, rowY + 4, 3);
                        } else if (menu == 4) {
                            font.drawString(screenGraphics, label, 200, rowY + 4, 3);
                        } else {
                            fontSmall.drawString(screenGraphics, label, 390, rowY + 4, 10);
                        }
                        font.setPalette(savedPalette);
                    } else {
                        if (menu != 5) {
                            if (screenId == 14) {
                                if (blinkTick % 2 == 0) {
                                    if (touchHandler.tappedRow == row - scrollRow) {
                                        font.setPalette(4);
                                    } else {
                                        font.setPalette(3);
                                    }
                                } else {
                                    font.setPalette(3);
                                }
                                font.drawString(screenGraphics, label, 200, rowY + 4 - 6, 3);
                            } else if (menu != 0 && menu != 3 && menu != 9) {
                                if (menu == 10) {
                                    font.setPalette(3);
                                    if (blinkTick % 2 == 0) {
                                        if (touchHandler.tappedRow == row) {
                                            font.setPalette(cursor == row ? 4 : 3);
                                        } else {
                                            font.setPalette(3);
                                        }
                                    } else {
                                        font.setPalette(3);
                                    }
                                    if (isExtraEnabled(row)) {
                                        font.setPalette(1);
                                    }
                                    if (currentLevel == 1 && row == 1) {
                                        font.setPalette(2);
                                    }
                                    font.drawString(screenGraphics, label, x, rowY + 3, 3);
                                } else {
                                    if (blinkTick % 2 == 0) {
                                        if (touchHandler.tappedRow == row) {
                                            font.setPalette(cursor == row ? 4 : 3);
                                        } else {
                                            font.setPalette(3);
                                        }
                                    } else {
                                        font.setPalette(3);
                                    }
                                    font.drawString(screenGraphics, label, 200, rowY, 3);
                                }
                            } else if (!Dialog.canOpen() && actions[menu][row] == 28) {
                                font.drawString(screenGraphics, label, 200, 224, 17);
                            } else if (Dialog.canOpen() && actions[menu][row] == 64) {
                                font.drawString(screenGraphics, label, 200, 224, 17);
                            } else if (actions[menu][row] == 28) {
                                font.drawString(screenGraphics, label, 200, 208, 17);
                            } else {
                                fontSmall.drawString(screenGraphics, label, 390, rowY + 4, 10);
                            }
                        } else {
                            if (cursor == row) {
                                if (touchHandler.tappedRow == row && blinkTick % 2 == 0) {
                                    spriteSheets[25].drawFrameAnchored(screenGraphics, 41, 188, rowY - 4, 0, 0, 0, 3);
                                } else {
                                    spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 198, rowY - 4 + 10, 0, 0, 0, 3);
                                }
                                if (blinkTick % 2 == 0 && blinkHighlight) {}
                            } else {
                                spriteSheets[25].drawFrameAnchored(screenGraphics, 40, 198, rowY - 4 + 10, 0, 0, 0, 3);
                            }
                            if (blinkTick % 2 == 0 && touchHandler.tappedRow == row) {
                                font.setPalette(cursor == row ? 4 : 3);
                            }
                            font.drawString(screenGraphics, label, 200, rowY + 4, 3);
                        }
                        if (Dialog.isAvailable() && actions[menu][row] == 28) {
                            dialogRowState[0] = rowY + 4;
                            if (cursor == row) {
                                dialogRowState[2] = 1;
                            } else {
                                dialogRowState[2] = 0;
                            }
                        }
                    }
                    drawn++;
                    if ((menu == 0 || menu == 3) && drawn >= pageSize) {
                        break;
                    }
                    if (scrolling) {
                        drawn %= pageSize;
                    }
                }
            }
        }
        if (menu == 1 || menu == 8 || menu == 2 || menu == 9 || menu == 4 || menu == 0 || menu == 3 || confirming) {
            readString(0, 17);
        }
        if (menu != 1 && menu != 0 && menu != 8 && menu != 2 && menu != 4 && menu != 5 && menu != 3) {
            readString(0, 16);
            return;
        }
        readString(0, 60);
    }

    // Moves the cursor one row with the keys, wrapping within the count rows of the list shown.
    private static void moveCursor(int count) {
        // A count of zero or less leaves the cursor unchanged.
        if (count <= 0) {
            return;
        }
        if (cursor >= count) {
            cursor = count - 1;
        }
        if (isPressed(16388)) {
            playSound(16);
            if (cursor == 0) {
                cursor = count - 1;
            } else {
                cursor--;
            }
        } else if (isPressed(33024)) {
            playSound(16);
            if (cursor == count - 1) {
                cursor = 0;
            } else {
                cursor++;
            }
        } else {
            return;
        }
        // On a scrolling menu the first row shown follows the cursor, so it stays on the page.
        if (scrolling) {
            if (cursor < scrollRow) {
                scrollRow = cursor;
            } else if (cursor >= scrollRow + pageSize) {
                scrollRow = cursor - pageSize + 1;
            }
        }
    }

    private static void resetScripts() {
        scriptDialogOpen = false;
        for (int i = 0; i < scriptTicks.length; i++) {
            // A position of -1 marks a script idle; inCutscene treats any position of 0 or
            // more as running.
            scriptTicks[i] = -1;
        }
        for (int i = 0; i < scriptIds.length; i++) {
            byte[][] parts = scriptEntries[i];
            for (int j = 0; j < parts.length; j++) {
                byte[] part = parts[j];
                // length is stored in the last two bytes, little-endian
                entryOffsets[i][j] = (part[part.length - 2] & 0xff) + ((part[part.length - 1] & 0xff) << 8);
            }
        }
    }

    public static void startScript(int script) {
        currentScript = script;
        cameraScripted = true;
        // Position 0 marks this script as running. The index must be valid, so a -1 from
        // indexOfScript has to be checked first.
        scriptTicks[script] = 0;
        bannerTarget = 48;
        cacheFlagB = false;
        clearKeys();
        if (promptState == null) {
            (promptState = new int[4])[1] = -1;
        }
        skippingCutscene = false;
        // The player's movement is zeroed so it does not keep drifting while the script runs.
        player.speedX = 0;
        player.speedY = 0;
    }

    private static void resumeScripts() {
        scriptDialogOpen = false;
    }

    public static int indexOfScript(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public static boolean inCutscene() {
        if (scriptDialogOpen) {
            return false;
        }
        if (scriptTicks != null) {
            for (int i = 0; i < scriptTicks.length; i++) {
                if (scriptTicks[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Steps every active script track by one tick.
    private static void stepCutscene()
    {
        if (scriptDialogOpen) {
            return;
        }
        Sprite skipTarget = null;
        if (isPressed(262144) && cacheFlagB)
        {
            if (isSoundPlaying())
            {
                stopSound();
            }
        }
        for (int i = 0; i < scriptIds.length; i++)
        {
            if (scriptTicks[i] < 0) {
                continue;
            }
            boolean finished = true;
            byte[][] channels = scriptEntries[i];
            short tick = scriptTicks[i]++;
            for (int j = 0; j < channels.length; j++)
            {
                Sprite s = null;
                byte[] buf = channels[j];
                if (entryOffsets[i][j] < buf.length - 2)
                {
                    byte opcode = buf[0];
                    switch (opcode)
                    {
                        case 2:
                            int actorId = (buf[2] & 0xFF) + ((buf[3] & 0xFF) << 8);
                            s = findSpriteById(actorId);
                            break;
                        case 3:
                            short spriteId = (short) ((buf[2] & 0xFF) + ((buf[3] & 0xFF) << 8));
                            int combinedIndex = (spriteId << 16) + (i << 8) + j;
                            s = null;
                            for (int k = 0; k < effectCount; k++)
                            {
                                if (effects[k] != null && effects[k].id == combinedIndex)
                                {
                                    s = effects[k];
                                    break;
                                }
                            }
                            if (s == null)
                            {
                                // The sprite created by play is taken from Sprite.lastSpawned, and the
                                // field is cleared so the next play does not hand back the same
                                // object.
                                player.play(0, spriteId, 0, 200);
                                s = Sprite.lastSpawned;
                                Sprite.lastSpawned = null;
                                s.id = combinedIndex;
                                s.flagged = false;
                                if (effectCount < effectCapacity)
                                {
                                    effects[effectCount++] = s;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    int idx = entryOffsets[i][j];
                    int destX = 0;
                    int destY = 0;
                    short destTick = -1;
                    short frameTime = (short) ((buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8));
                    int commandCount = buf[idx++];
                    for (int k = 0; k < commandCount; k++)
                    {
                        byte command = buf[idx++];
                        // Commands 100 and up take their argument length from opcodeArgLengths. They
                        // run only on the entry's own tick, except 106, which runs every tick
                        // until then so it can poll input. command is a signed byte, so only
                        // 100..127 reach here.
                        if (command >= 100)
                        {
                            int argLength = opcodeArgLength(command);
                            if (tick == frameTime || command == 106)
                            {
                                int argIdx = idx;
                                switch (command)
                                {
                                    case 100:
                                        short spriteId = (short) ((buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8));
                                        short targetX = (short) ((buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8));
                                        short targetY = (short) ((buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8));
                                        Sprite sprite = findSpriteById(spriteId);
                                        sprite.setVelocity(targetX, targetY);
                                        break;
                                    case 102:
                                        if (!skippingCutscene)
                                        {
                                            short newState = (short) ((buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8));
                                            playSound(newState);
                                        }
                                        break;
                                    case 103:
                                        stopSound();
                                        break;
                                    case 105:
                                        int interval = (buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8);
                                        promptState[0] = interval;
                                        int n = 0;
                                        while ((interval >> n) > 1)
                                        {
                                            n++;
                                        }
                                        if (promptState[0] == 32)
                                        {
                                            promptState[0] = 65568;
                                        }
                                        else if (promptState[0] == 4)
                                        {
                                            promptState[0] = 16388;
                                        }
                                        else if (promptState[0] == 16)
                                        {
                                            promptState[0] = 4112;
                                        }
                                        else if (promptState[0] == 64)
                                        {
                                            promptState[0] = 8256;
                                        }
                                        else if (promptState[0] == 256)
                                        {
                                            promptState[0] = 33024;
                                        }
                                        // Prompt state read by command 106: [0] is the key mask
                                        // tested by isPressed, [1] the choice made (0 none), and
                                        // [2] the bit index used to pick animations from
                                        // promptAnimations.
                                        promptState[2] = n;
                                        promptState[1] = 0;
                                        // An existing promptSprite is kept; it is dropped only
                                        // when the prompt ends with no choice.
                                        if (promptSprite == null)
                                        {
                                            player.play(12, 12, promptAnimations[n], 302);
                                            promptSprite = Sprite.lastSpawned;
                                            promptSprite.flagged = false;
                                        }
                                        break;
                                    case 106:
                                        int choiceX = (buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8);
                                        int choiceY = (buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8);
                                        // Before the deadline, the first matching press fixes the
                                        // choice. State 1 means the prompt mask was pressed, 2
                                        // means some other key in 1020 was pressed. Once
                                        // promptState[1] is non-zero, later presses are ignored.
                                        if (tick < frameTime)
                                        {
                                            if (isPressed(promptState[0]) && promptState[1] == 0)
                                            {
                                                promptState[1] = 1;
                                                promptSprite.setAnimation(promptAnimations[promptState[2]] + 1);
                                            }
                                            else if (isPressed(1020) && promptState[1] == 0)
                                            {
                                                promptState[1] = 2;
                                                promptSprite.setAnimation(promptAnimations[promptState[2]] + 2);
                                            }
                                        }
                                        if (tick == frameTime)
                                        {
                                            if (promptState[1] == 1 && choiceX > 0)
                                            {
                                                resetScripts();
                                                startScript(indexOfScript(choiceX));
                                                promptState[0] = 0;
                                                return;
                                            }
                                            if (promptState[1] != 1 && choiceY > 0)
                                            {
                                                if (promptState[1] == 0)
                                                {
                                                    promptSprite.setAnimation(promptAnimations[promptState[2]] + 2);
                                                }
                                                resetScripts();
                                                startScript(indexOfScript(choiceY));
                                                promptState[0] = 0;
                                                return;
                                            }
                                            if (choiceX <= 0 && choiceY <= 0)
                                            {
                                                if (promptState[1] == 0)
                                                {
                                                    changeScreen(12);
                                                }
                                                promptSprite = null;
                                                return;
                                            }
                                        }
                                        break;
                                    case 107:
                                        int offset = (buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8);
                                        int newCursor = (buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8);
                                        mapName = readString(1 + currentLevel, offset);
                                        mapNameTicks = newCursor;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Arguments are skipped by the table length whether or not the command
                            // ran. Each opcodeArgLengths entry must equal the bytes its case reads, or
                            // later commands are parsed from the wrong offset.
                            idx += argLength;
                            continue;
                        }
                        switch (command)
                        {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                short targetX = (short) ((buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8));
                                short targetY = (short) ((buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8));
                                if (tick <= frameTime)
                                {
                                    destX = targetX;
                                    destY = targetY;
                                    if (command == 12)
                                    {
                                        destX -= 200;
                                        destY -= 120;
                                    }
                                    if (command == 11 || command == 12)
                                    {
                                        // Keeps the camera inside the map. For example, with mapPixelWidth
                                        // 800, a target of 700 is clamped to 400.
                                        if (destX < 0)
                                        {
                                            destX = 0;
                                        }
                                        else if (destX > mapPixelWidth - 400)
                                        {
                                            destX = mapPixelWidth - 400;
                                        }
                                        if (destY < 0)
                                        {
                                            destY = 0;
                                        }
                                        else if (destY > mapPixelHeight - 240)
                                        {
                                            destY = mapPixelHeight - 240;
                                        }
                                    }
                                    destTick = frameTime;
                                }
                                if (opcode == 3 && tick == 0 && frameTime == 0)
                                {
                                    s.x = targetX;
                                    s.y = targetY;
                                }
                                continue;
                            case 22:
                            case 32:
                            case 42:
                                if (frameTime <= tick)
                                {
                                    int id = buf[idx];
                                    if (id < 0)
                                    {
                                        id += 256;
                                    }
                                    s.setAnimation(id);
                                    if (s.type == 9 && id == 14)
                                    {
                                        s.waiting = true;
                                        s.step = 1;
                                        Sprite.current = s;
                                        coinCount = 60;
                                    }
                                }
                                idx++;
                                continue;
                            case 23:
                            case 43:
                                if (frameTime <= tick)
                                {
                                    // '+' binds tighter than '<<': the first three bytes are summed and shifted left by 16
                                    int mask = (buf[idx] & 0xFF) + ((buf[idx + 1] & 0xFF) << 8)
                                            + (buf[idx + 2] & 0xFF) << 16 + ((buf[idx + 3] & 0xFF) << 24);
                                    s.stateBits |= mask >> 16;
                                    s.flagged = (s.stateBits & 0x1) != 0;
                                }
                                idx += 4;
                                continue;
                            case 24:
                            case 44:
                                if (frameTime <= tick)
                                {
                                    // '+' binds tighter than '<<': the first three bytes are summed and shifted left by 16
                                    int mask = (buf[idx] & 0xFF) + ((buf[idx + 1] & 0xFF) << 8)
                                            + (buf[idx + 2] & 0xFF) << 16 + ((buf[idx + 3] & 0xFF) << 24);
                                    s.stateBits &= ~(mask >> 16);
                                    s.flagged = (mask >> 16 & 0x1) != 0 ? false : s.flagged;
                                }
                                idx += 4;
                                continue;
                            case 34:
                            case 35:
                            case 36:
                                int n = (buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8);
                                skipTarget = findSpriteById(n);
                                break;
                            case 37:
                            case 38:
                            case 39:
                                break;
                            default:
                                continue;
                        }
                        int commandArgsCount = (command - 34) % 3 + 1;
                        int action = -1;
                        int firstArg = -1;
                        int secondArg = -1;
                        if (commandArgsCount >= 1)
                        {
                            action = (buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8);
                        }
                        if (commandArgsCount >= 2)
                        {
                            firstArg = (buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8);
                        }
                        if (commandArgsCount >= 3)
                        {
                            secondArg = (buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8);
                        }
                        if (skipTarget != null)
                        {
                            skipTarget = null;
                            continue;
                        }
                        if (tick != frameTime)
                        {
                            continue;
                        }
                        if (commandArgsCount == 1)
                        {
                            switch (action)
                            {
                                case 4:
                                    cacheFlagB = true;
                                    break;
                                case 5:
                                    cacheFlagB = false;
                                    break;
                                default:
                                    break;
                            }
                            continue;
                        }
                        if (commandArgsCount == 2)
                        {
                            switch (action)
                            {
                                case 0:
                                    bannerTarget = 120;
                                    break;
                                case 1:
                                    bannerTarget = 48;
                                    break;
                                case 2:
                                    bannerTarget = 0;
                                    break;
                                case 3:
                                    changeScreen(15);
                                    break;
                                case 4:
                                    changeScreen(13);
                                    break;
                                case 5:
                                    try
                                    {
                                        openResource("/5");
                                        spriteSheets[0] = loadSheet(firstArg);
                                        player.sheet = spriteSheets[0];
                                        closeResource();
                                    }
                                    catch (Exception e)
                                    {
                                        String message = "" + e;
                                    }
                                    break;
                                case 6:
                                    if (firstArg == 0)
                                    {
                                        bannerOffset = 120;
                                        bannerTarget = 120;
                                    }
                                    else
                                    {
                                        bannerTarget = 120;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            continue;
                        }
                        if (commandArgsCount == 3)
                        {
                            switch (action)
                            {
                                case 0:
                                    if (!skippingCutscene)
                                    {
                                        playSound(17);
                                        // When setDialog reports true, the game ends and later
                                        // calls return at once.
                                        if (setDialog(2, 1 + currentLevel, firstArg, secondArg))
                                        {
                                            changeScreen(21);
                                            scriptDialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (!skippingCutscene)
                                    {
                                        // secondArg is a bit index, e.g. 3 gives mask 8.
                                        showHint(firstArg, 1 << secondArg);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (frameTime == tick)
                    {
                        entryOffsets[i][j] = idx;
                    }
                    else if (frameTime < tick)
                    {
                        entryOffsets[i][j] = idx;
                    }
                    if (entryOffsets[i][j] < buf.length - 2)
                    {
                        finished = false;
                    }
                    else if (opcode == 3)
                    {
                        removeSprite(s);
                    }
                    if (destTick >= 0)
                    {
                        if (opcode == 1)
                        {
                            // Moves 1/(remaining ticks + 1) of the distance each tick, so the
                            // target is reached exactly when tick equals destTick. For example, cameraX
                            // 0, destX 100, destTick 9 and tick 5 move 100 / 5 = 20. Integer division
                            // truncates toward zero.
                            cameraX += (destX - cameraX) / (destTick - tick + 1);
                            cameraY += (destY - cameraY) / (destTick - tick + 1);
                        }
                        else
                        {
                            s.x += (destX - s.x) / (destTick - tick + 1);
                            s.y += (destY - s.y) / (destTick - tick + 1);
                            s.updateHitBox();
                        }
                    }
                }
            }
            if (finished)
            {
                cameraScripted = false;
                scriptTicks[i] = -2;
                bannerTarget = 0;
                for (int k = 0; k < effectCount; k++)
                {
                    effects[k] = null;
                }
                effectCount = 0;
            }
        }
    }

    private static int opcodeArgLength(int opcodeIndex)
    {
        return opcodeArgLengths[opcodeIndex - 100];
    }

    private static void persistSave(boolean write)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("/DarkKnightRises.sav", true);
            if (rs.getNumRecords() <= 0)
            {
                if (write)
                {
                    rs.addRecord(saveBuffer, 0, 512);
                }
                else
                {
                    rs.closeRecordStore();
                    return;
                }
            }
            else if (write)
            {
                rs.setRecord(1, saveBuffer, 0, 512);
            }
            else
            {
                rs.getRecord(1, saveBuffer, 0);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // The store is closed on the error path too; a store that never opened leaves rs null.
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    public static boolean isFlagClear(int mask)
    {
        return (flagBits & mask) == 0;
    }

    private static void setFlags(int bits)
    {
        flagBits |= bits & 0xffff;
    }

    private static int mapKeyToFlag(int keyCode)
    {
        switch (Math.abs(keyCode))
        {
            case 101:
                return 1;
            case 102:
                return 2;
            case 103:
                return 4;
            case 104:
                return 8;
            case 105:
                return 16;
            case 106:
                return 32;
            case 107:
                return 64;
            case 108:
                return 128;
            case 109:
                return 256;
            case 110:
                return 512;
            case 111:
                return 1024;
            case 112:
                return 2048;
            case 113:
                return 131072;
            case 114:
                return 262144;
            case 6699:
                return 8388608;
            case 6969:
                return 1048576;
            case 6996:
                return 16777216;
            case 9669:
                return 33554432;
            case 9696:
                return 2097152;
            case 9966:
                return 4194304;
        }
        return 0;
    }

    /**
     * Each sequence advances on a matching press and restarts on any other press; completing one
     * toggles its flag. Returns true only when altModeCode completes, which also skips the sequences
     * after it for that tick.
     */
    private static boolean updateKeySequences()
    {

        if (isPressed(altModeCode[altModeCodePos]))
        {
            if (++altModeCodePos == altModeCode.length)
            {
                altModeCodePos = 0;
                final boolean shouldRestart = true;
                playSound(17);
                clearKeys();

                return shouldRestart;
            }
        }
        else if (anyKeyPressed())
        {
            altModeCodePos = 0;
        }


        if (isPressed(shieldCode[shieldCodePos]))
        {
            if (++shieldCodePos == shieldCode.length)
            {
                shieldCodePos = 0;
                shieldActive = !shieldActive;
            }
        }
        else if (anyKeyPressed())
        {
            shieldCodePos = 0;
        }

        if (isPressed(failLevelCode[failLevelCodePos]))
        {
            if (++failLevelCodePos == failLevelCode.length)
            {
                failLevelCodePos = 0;
                pendingLevelFail = !pendingLevelFail;
            }
        }
        else if (anyKeyPressed())
        {
            failLevelCodePos = 0;
        }
        if (isPressed(completeLevelCode[completeLevelCodePos]))
        {
            if (++completeLevelCodePos == completeLevelCode.length)
            {
                completeLevelCodePos = 0;
                pendingLevelComplete = !pendingLevelComplete;
            }
        }
        else if (anyKeyPressed())
        {
            completeLevelCodePos = 0;
        }
        if (isPressed(unlockLevelsCode[unlockLevelsCodePos]))
        {
            if (++unlockLevelsCodePos == unlockLevelsCode.length)
            {
                unlockLevelsCodePos = 0;
                allLevelsUnlocked = !allLevelsUnlocked;
            }
        }
        else if (anyKeyPressed())
        {
            unlockLevelsCodePos = 0;
        }
        if (isPressed(unlockGoalsCode[unlockGoalsCodePos]))
        {
            if (++unlockGoalsCodePos == unlockGoalsCode.length)
            {
                unlockGoalsCodePos = 0;
                pendingUnlockGoals = !pendingUnlockGoals;
            }
        }
        else if (anyKeyPressed())
        {
            unlockGoalsCodePos = 0;
        }
        if (isPressed(doubleActiveCode[doubleActiveCodePos]))
        {
            if (++doubleActiveCodePos == doubleActiveCode.length)
            {
                doubleActiveCodePos = 0;
                doubleActive = !doubleActive;
            }
        }
        else if (anyKeyPressed())
        {
            doubleActiveCodePos = 0;
        }
        if (isPressed(debugGridCode[debugGridCodePos]))
        {
            if (++debugGridCodePos == debugGridCode.length)
            {
                debugGridCodePos = 0;
                debugGrid = !debugGrid;
            }
        }
        else if (anyKeyPressed())
        {
            debugGridCodePos = 0;
        }
        return false;
    }

    private static void advanceKeyState()
    {
        if (currentKeys != 0)
        {
            lastKeys = currentKeys;
            lastKeyFrames = 0;
        }
        lastKeyFrames++;
        if (prevHeld != heldKeys)
        {
            repeatCount = -1;
        }
        if (prevHeld != 0)
        {
            repeatCount++;
        }
        prevHeld = heldKeys;
        currentKeys = pressedKeys;
        prevReleased = releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    protected final void keyPressed(int key)
    {
        pressedKeys |= mapKeyToFlag(key);
        if (GameCanvas.inCutscene() && pressedKeys != 131072 && pressedKeys != 262144 && (GameCanvas.promptState[0] & pressedKeys) == 0 && GameCanvas.screenId == 8)
        {
            GameCanvas.clearKeys();
            return;
        }
        prevHeld |= pressedKeys;
        heldKeys |= pressedKeys;
        if (((heldKeys & 0x2040) != 0 || (heldKeys & 0x1010) != 0) && Sprite.touchMode)
        {
            heldKeys = 0;
            pressedKeys = 0;
            prevHeld = 0;
        }
        if (currentLevel == 1 && (((heldKeys & 0x1010) != 0) || (heldKeys & 2) != 0) && screenId == 8)
        {
            clearKeys();
            return;
        }

        if ((heldKeys & 0x4004) != 0)
        {
            softKeyPressed = true;
        }
        else
        {
            softKeyPressed = false;
        }
    }

    protected final void keyReleased(int key)
    {
        heldKeys = 0;
        prevHeld = 0;
        pressedKeys = 0;
        releasedKeys |= mapKeyToFlag(key);
    }

    public static boolean isHeld(int mask)
    {
        return (prevHeld & mask) != 0;
    }

    public static boolean isPressed(int mask)
    {
        return (currentKeys & mask) != 0;
    }

    public static boolean isReleased(int mask)
    {
        return (prevReleased & mask) != 0;
    }

    public static boolean isDoubleTapped(int mask)
    {
        return (currentKeys & mask) != 0 && currentKeys == lastKeys && lastKeyFrames < 5;
    }

    private static boolean anyKeyPressed()
    {
        return currentKeys != 0;
    }

    public static void clearKeys()
    {
        heldKeys = 0;
        prevHeld = 0;
        currentKeys = 0;
        prevReleased = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    protected final void pointerReleased(int x, int y)
    {
        if (y == 0 && x == 0)
        {
            return;
        }
        if (blinkHighlight)
        {
            return;
        }
        hasPendingInput = true;
        pointerDown = false;
        pointerMoved = false;
        pointerX = x;
        pointerY = y;
        rotatePointer();
        pendingRelease = true;
        long now = System.currentTimeMillis();
        if (now - lastTapTime < 6)
        {
            if (Math.abs(pointerX - lastTapX) < 30)
            {
                Math.abs(pointerY - lastTapY);
            }
        }
        lastTapTime = now;
        lastTapX = pointerX;
        lastTapY = pointerY;
        touchHandler.handleTap(pointerX, pointerY);
        if (acceptsTouch())
        {
            needsRedraw = true;
        }
    }

    /**
     * Ignored while input is locked. The coordinates are transformed before touchHandler sees them, and
     * needsRedraw is only ever set here, never cleared.
     */
    protected final void pointerPressed(int x, int y) {
        if (blinkHighlight) {
            return;
        }
        hasPendingInput = false;
        pointerDown = true;
        pointerMoved = false;
        pointerX = x;
        pointerY = y;
        rotatePointer();
        pendingPress = true;
        touchHandler.press(pointerX, pointerY);
        if (acceptsTouch()) {
            needsRedraw = true;
        }
        lastPointerY = pointerY;
    }

    protected final void pointerDragged(int x, int y) {
        if (blinkHighlight) {
            return;
        }
        hasPendingInput = false;
        pointerDown = false;
        pointerMoved = true;
        dragCountdown = 1;
        pointerX = x;
        pointerY = y;
        rotatePointer();
        pendingDrag = true;
        touchHandler.drag(pointerX, pointerY);
        if (acceptsTouch()) {
            needsRedraw = true;
        }
        lastPointerY = pointerY;
    }

    public static boolean acceptsTouch() {
        if (screenId != 38 && screenId != 41) {
            return true;
        }
        return false;
    }

    public static boolean canUseItem() {
        if (player.state != 170 && player.state != 57 && player.state != 55 && player.state != 56
                && player.state != 59 && player.state != 230 && player.state != 231 && player.state != 117
                && player.state != 48 && player.state != 49 && player.state != 69 && player.state != 148
                && player.state != 39 && player.state != 47 && player.state != 40 && player.state != 66) {
            return true;
        }
        return false;
    }

    /**
     * This checks the same types as canUseItem, except that 117 is left out and 170 counts
     * only when its linked is missing or is not of type 17. player must not be null.
     */
    public static boolean isActionable() {
        if (player.state == 170 && (player.linked == null || player.linked.type != 17) || player.state == 57
                || player.state == 55 || player.state == 56 || player.state == 59 || player.state == 230
                || player.state == 231 || player.state == 48 || player.state == 49 || player.state == 69
                || player.state == 148 || player.state == 39 || player.state == 47
                || player.state == 40 || player.state == 66) {
            return false;
        }
        return true;
    }

    private static void drawBackButton() {
        if (touchHandler.isHeld(5)) {
            spriteSheets[30].drawFrameAnchored(screenGraphics, 10, 327, 202, 0, 0, 0, 3);
            return;
        }
        spriteSheets[30].drawFrameAnchored(screenGraphics, 9, 327, 202, 0, 0, 0, 3);
    }

    private static void drawPauseButton() {
        if (touchHandler.isHeld(13)) {
            spriteSheets[31].drawFrameAnchored(screenGraphics, 1, 380, 20, 0, 0, 0, 3);
            return;
        }
        spriteSheets[31].drawFrameAnchored(screenGraphics, 0, 380, 20, 0, 0, 0, 3);
    }

    private static void drawTextScreen() {
        if (musicEnabled && !isSoundPlaying() && (screenId == 6 || screenId == 25) && !running) {
            playSound(0);
        }
        setFlippedClip(screenGraphics, 0, 0, 400, 240);
        screenGraphics.setColor(0);
        fillRectFlipped(screenGraphics, 0, 0, 400, 240);
        if (screenId != 24) {
            font.drawString(screenGraphics, readString(0, 6), 200, 19, 17);
        }
        setFlippedClip(screenGraphics, 0, 0, 400, 218);
        setFlippedClip(screenGraphics, 0, 60, 400, viewHeight - 20);
        if (scrollText == null) {
            scrollText = readString(0, 44);
            if (screenId != 6 && screenId != 25) {
                if (screenId == 24) {
                    scrollText = readString(0, 44);
                }
            } else {
                // insert the application version in place of the "$VVV" marker
                int markerIndex = (scrollText = readString(0, 26)).indexOf("$VVV");
                // "$VVV" is four characters long, so the text resumes at markerIndex + 4.
                scrollText = new StringBuffer().append(scrollText.substring(0, markerIndex))
                        .append(((MIDlet) GloftTDKM.instance).getAppProperty("MIDlet-Version"))
                        .append(scrollText.substring(markerIndex + 4)).toString();
            }
        }
        Graphics graphics = screenGraphics;
        String text = scrollText;
        int position = scrollPos;
        int height = viewHeight;
        int bufferHeight = (viewHeight / 14 + 1) * 14;
        if (textDirty) {
            splitLines(text);
            textDirty = false;
        }
        int line;
        int done;
        // Each 14 pixels scrolled from panelWidth moves on one line. Once past the end, done is
        // set and scrolling restarts at panelWidth.
        if ((line = (panelWidth - position) / 14) >= lineCount + panelWidth / 14) {
            done = 1;
        } else {
            // render the next line into the ring buffer image
            int offset = line * 14 % bufferHeight;
            textBufferGraphics.setColor(0);
            textBufferGraphics.fillRect(240 - offset - 14 - 100 + 28 + 1, 0, 14, 400);
            if (screenId != 6 && screenId != 25) {
                font.setPalette(3);
            } else {
                font.setPalette(textPalette);
            }
            if (lineStarts[line] >= 0 && lineStarts[line] < text.length() && text.charAt(lineStarts[line]) == '\\') {
                int start = lineStarts[line] + (line > 0 ? 2 : 0);
                int end = lineStarts[line + 1];
                BitmapFont.rangeStart = start;
                BitmapFont.rangeEnd = end;
            } else {
                int start = lineStarts[line] + (line > 0 ? 1 : 0);
                int end = lineStarts[line + 1];
                BitmapFont.rangeStart = start;
                BitmapFont.rangeEnd = end;
            }
            font.drawRange(textBufferGraphics, text, 200, offset + 2 + 100 - 28, 17, false);
            if (screenId == 6 || screenId == 25) {
                textPalette = font.getPalette();
            }
            int shift = (position - 40) % bufferHeight;
            graphics.drawImage(textBuffer, 240 - shift - 40 - 28, 0, 24);
            if (shift + bufferHeight < height) {
                graphics.drawImage(textBuffer, 240 - shift - 40 - 28 - bufferHeight, 0, 24);
            }
            done = 0;
        }
        scrollPos -= scrollSpeed;
        if (done != 0) {
            scrollPos = panelWidth;
        }
        BitmapFont.rangeStart = -1;
        BitmapFont.rangeEnd = -1;
        font.setPalette(0);
        if (screenId != 24 && screenId != 25) {
            readString(0, 17);
        }
        if (screenId != 6) {
            readString(0, 16);
        }
        scrollSpeed = 2;
        if (isPressed(196640) && screenId == 20) {
            changeScreen(9);
            releaseTextBuffer();
            scrollText = null;
            textPalette = -1;
            return;
        }
        if (isPressed(196640) && screenId == 24) {
            playSound(17);
            releaseTextBuffer();
            scrollText = null;
            textPalette = -1;
            changeScreen(25);
            return;
        }
        if (isPressed(196640) && screenId == 25) {
            playSound(17);
            if (Dialog.isAvailable()) {
                changeScreen(27);
            } else {
                changeScreen(2);
            }
            releaseTextBuffer();
            scrollText = null;
            textPalette = -1;
            return;
        }
        if (!pointerDown && !pointerMoved) {
            if (isPressed(262144) && screenId != 24 && screenId != 25 && screenId != 20) {
                changeScreen(2);
                menuId = 8;
                releaseTextBuffer();
                scrollRow = 0;
                scrollText = null;
                scrollSpeed = 2;
                textPalette = -1;
                playSound(18);
            }
            return;
        }
        // scroll faster while the screen is touched
        scrollSpeed = 8;
    }

    private static void releaseTextBuffer() {
        textBuffer = null;
        textBufferGraphics = null;
        System.gc();
    }

    private static void splitLines(String text) {
        int lines = 0;
        int width = 0;
        int chars = 0;
        int length = text.length();
        int[] breaks = new int[400];
        for (int i = 0; i < lineStarts.length; i++) {
            lineStarts[i] = 0;
        }
        lineStarts[0] = -1;
        lineCount = 0;
        for (int i = 0; i < length; i++) {
            // a leading "\<digit>" selects the text palette
            if (textPalette == -1 && text.charAt(i) == '\\' && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                textPalette = text.charAt(i + 1) - 48;
            }
            if (text.charAt(i) == '\n' && width <= 390) {
                breaks[lines++] = i;
                lineStarts[lines] = i;
                chars = 0;
                width = 0;
            } else {
                if ((text.charAt(i) == '\n' || text.charAt(i) == ' ' || i == length - 1) && width > 390) {
                    // line too wide: step back to the previous space
                    do {
                        i--;
                    } while (text.charAt(i) != ' ' && i > (lines > 0 ? breaks[lines - 1] : 0));
                    if (i == (lines > 0 ? breaks[lines - 1] : 0)) {
                        i = (lines > 0 ? breaks[lines - 1] : 0) + chars;
                    }
                    breaks[lines++] = i;
                    lineStarts[lines] = i;
                    chars = 0;
                    width = 0;
                    continue;
                }
                width += font.charWidth(text.charAt(i));
                chars++;
            }
        }
        if (textPalette == -1) {
            textPalette = 0;
        }
        breaks[lines++] = length;
        lineStarts[lines] = text.length();
        lineCount = lines;
    }

    private static boolean isEffect(int sound) {
        for (int i = 0; i < musicSoundIds.length; i++) {
            if (sound == musicSoundIds[i]) {
                return true;
            }
        }
        return false;
    }

    private static void loadSoundData(int sound, boolean withPack, boolean close) {
        try {
            if (!soundPreloaded[sound]) {
                if (withPack) {
                    openResource("/3");
                }
                if (close) {
                    closeResource();
                }
                return;
            }
            if (withPack && close) {
                loadSoundData(sound);
                return;
            }
            if (!Sound.isLoaded(sound)) {
                if (withPack) {
                    openResource("/3");
                    Sound.load("/3", sound, false);
                    return;
                }
                if (close) {
                    Sound.load("/3", sound, false);
                    closeResource();
                    return;
                }
                Sound.load("/3", sound, false);
            }
        } catch (Exception e) {
            return;
        }
    }

    private static void loadSoundData(int sound) {
        try {
            if (!Sound.isLoaded(sound)) {
                openResource("/3");
                Sound.load("/3", sound, false);
                closeResource();
            }
        } catch (Exception e) {
            return;
        }
    }

    private static boolean isSoundPlaying() {
        try {
            if (!soundEnabled) {
                return false;
            }
            return Sound.isPlaying(0);
        } catch (Exception e) {
            return false;
        }
    }

    public static void playSound(int sound) {
        if (justShown) {
            return;
        }
        startSound(sound, false);
    }

    /**
     * Effects play only while effectsEnabled is set, and music only while musicEnabled is set. Sounds
     * that are neither are dropped. All sounds share channel 0.
     */
    private static void startSound(int sound, boolean loop) {
        if (sound != -1 && (soundEnabled || musicEnabled)) {
            allowed: {
                if (effectsEnabled) {
                    int i = 0;
                    int found;
                    while (true) {
                        if (i >= effectSoundIds.length) {
                            found = 0;
                            break;
                        }
                        if (sound == effectSoundIds[i]) {
                            found = 1;
                            break;
                        }
                        i++;
                    }
                    if (found != 0) {
                        break allowed;
                    }
                }
                if (!musicEnabled || !isEffect(sound)) {
                    return;
                }
            }
            // a playing sound is only replaced by one of at least equal priority
            if (isSoundPlaying() && (soundPriority[currentSound] < soundPriority[sound] || sound == currentSound)) {
                return;
            }
            if (!soundPreloaded[sound]) {
                loadSoundData(sound);
            }
            try {
                Sound.play(0, sound, loop ? 0 : 1, volume, soundPriority[sound]);
                currentSound = sound;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void stopSound() {
        try {
            Thread.sleep(100L);
            Sound.stop(0);
        } catch (Exception e) {
            return;
        }
    }

    private static void loadSoundTable() {
        try {
            String path = "/0";
            if (strings == null) {
                InputStream previous = packStream;
                packStream = openStream(path);
                int count;
                strings = new byte[count = readByte()][];
                for (int i = 0; i < count; i++) {
                    int size = readByte();
                    strings[i] = new byte[size];
                    readFully(strings[i], 0, size);
                }
                try {
                    packStream.close();
                } catch (Exception e) {}
                packStream = previous;
            }
            Sound.init(21);
            Sound.setVolume(volume);
        } catch (Exception e) {
            return;
        }
    }

    public static boolean setDialog(int type, int bank, int first, int last) {
        firstVisibleLine = 0;
        if (first == -1) {
            return false;
        }
        activeMode = type;
        if (type != 0 && type != 4 && type != 5 && type != 7) {
            if (last < first) {
                last = first;
            }
            dialogTextCount = last - first + 1;
            for (int i = 0; i < dialogTextCount; i++) {
                String line;
                // a leading digit gives the icon of the line
                if ((line = readString(bank, first + i)).charAt(0) >= '0' && line.charAt(0) <= '9') {
                    dialogPortraits[i] = line.charAt(0) - 48;
                    dialogTexts[i] = line.substring(2, line.length());
                } else {
                    dialogPortraits[i] = 4;
                    dialogTexts[i] = line.substring(0, line.length());
                }
            }
            dialogIndex = 0;
        } else {
            String line;
            if ((line = readString(bank, first)).charAt(0) >= '0' && line.charAt(0) <= '9') {
                line = line.substring(2, line.length());
            }
            dialogTexts[0] = line;
        }
        return true;
    }

    private static void drawPanelBorder(int x, int y, int width, int height) {
        screenGraphics.setColor(0);
        fillRectFlipped(screenGraphics, 0, y, 400, height);
        screenGraphics.setColor(5100522);
        spriteSheets[16].drawModule(screenGraphics, 75, 200, y - 2, 0, 0, 0);
        screenGraphics.setColor(3306690);
        spriteSheets[16].drawModule(screenGraphics, 75, 200, y + height, 0, 0, 0);
    }

    /**
     * Shows the hint and plays its sound only when isFlagClear accepts hintId, then marks it so it
     * shows once.
     */
    public static void showHint(int textId, int hintId) {
        if (isFlagClear(hintId)) {
            playSound(17);
            setFlags(hintId);
            hintTimer = 12;
            String text;
            if ((text = readString(1 + currentLevel, textId)).charAt(0) >= '0' && text.charAt(0) <= '9') {
                text = text.substring(2, text.length());
            }
            dialogTexts[0] = text;
            firstVisibleLine = 0;
        }
    }

    private static String formatTime(int seconds) {
        String prefix = new StringBuffer().append(seconds / 60).append(":").toString();
        int rest;
        if ((rest = seconds % 60) < 0) {
            rest = -rest;
        }
        if (rest < 10) {
            prefix = new StringBuffer().append(prefix).append("0").toString();
        }
        return new StringBuffer().append(prefix).append(rest).toString();
    }

    public final void sizeChanged(int w, int h) {}

    public static void resetSelection() {}

    /**
     * The number of resources in the current chunk is the next chunk's first id minus this one's;
     * the last chunk uses resourceCount instead. With first ids {0, 40} and resourceCount 70, chunk 1 holds
     * 30 resources and reads 31 offsets.
     */
    private static void readChunkOffsets() {
        int count;
        if (currentChunk == chunkCount - 1) {
            count = resourceCount - chunkFirstIds[currentChunk];
        } else {
            count = chunkFirstIds[currentChunk + 1] - chunkFirstIds[currentChunk];
        }
        chunkOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            chunkOffsets[i] = readInt();
        }
    }

    static final void openResource(String name) {
        packSource = 1;
        if (packName == null || name == null || name.compareTo(packName) != 0) {
            closeResource();
            packName = name;
            packData = null;
            packDataOffset = 0;
            packStream = openStream(packName);
            resourceCount = (short) readShort();
            chunkFirstIds = new short[chunkCount = (short) readShort()];
            for (int i = 0; i < chunkCount; i++) {
                chunkFirstIds[i] = (short) readShort();
            }
            currentChunk = 0;
            readChunkOffsets();
        }
    }

    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (packSource == 3) {
            stream = new ByteArrayInputStream(packData, packDataOffset, packData.length - packDataOffset);
        } else if (packSource != 2 && packSource == 1) {
            // Absolute names such as "/3" resolve from the jar root. (String.class would search
            // only its own module on Java 9 and later, where tests host the game.)
            stream = GameCanvas.class.getResourceAsStream(name);
        }
        return stream;
    }

    private static void closeResource() {
        closeStream();
        if (packSource == 3) {
            packData = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e) {}
            packStream = null;
        }
        packPosition = 0;
    }

    private static int seekAndReadSize(int id) {
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0 && chunkFirstIds[chunk] > id; chunk--) {}
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeResource();
            // packName is cleared first because openResource skips reopening when the name is
            // unchanged.
            if (currentChunk == 0) {
                String name = packName;
                packName = null;
                openResource(name);
            } else {
                packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
                readChunkOffsets();
            }
        } else if (packStream == null) {
            if (currentChunk == 0) {
                String name = packName;
                packName = null;
                openResource(name);
            } else {
                packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
            }
        }
        int index = id - chunkFirstIds[currentChunk];
        int offset = chunkOffsets[index];
        int size = chunkOffsets[index + 1] - chunkOffsets[index];
        int target = offset;
        if (packPosition != target) {
            if (packPosition > target) {
                // going backwards: reopen the stream from the start
                closeStream();
                if (currentChunk == 0) {
                    packStream = openStream(packName);
                } else {
                    packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
                }
            } else {
                target -= packPosition;
            }
            skip(target);
        }
        streamFlag = false;
        if (size > 0) {
            resourceHeader = readByte() & 0xff;
            size--;
        }
        return size;
    }

    static final byte[] readEntryBytes(int id) {
        int size = seekAndReadSize(id);
        byte[] data;
        readFully(data = new byte[size], 0, data.length);
        return data;
    }

    private static void skip(int count) {
        if (count == 0) {
            return;
        }
        if (packSource == 3) {
            packPosition += count;
            try {
                for (; count > 0; count = (int) (count - packStream.skip(count))) {}
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readByte() {
        int value = 0;
        try {
            value = packStream.read();
        } catch (Exception e) {}
        packPosition++;
        return value;
    }

    private static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readInt() {
        return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    private static int readFully(byte[] buffer, int unused, int length) {
        int offset = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = packStream.read(buffer, offset, remaining);
                if (read < 0) {
                    break;
                }
                remaining -= read;
                offset += read;
            }
        } catch (Exception e) {}
        packPosition += length;
        return length;
    }

    static String getSoundType(int index) {
        if (index >= strings.length) {
            return "";
        }
        try {
            return new String(strings[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void setActiveGraphics(Graphics graphics) {
        if (graphics == null) {
            activeGraphics = null;
            return;
        }
        activeGraphics = graphics;
    }

    private static void setRgbColor(Graphics graphics, int red, int green, int blue) {
        graphics.setColor(red << 16 | green << 8 | blue);
    }

    // the clip helpers below map between the rotated layout and the device screen
    static final int getFlippedClipX(Graphics graphics) {
        // This and the three helpers below invert setFlippedClip, so a clip set through setFlippedClip reads
        // back unchanged.
        return graphics.getClipY();
    }

    /**
     * Inverse of the device x used in setFlippedClip: BitmapFont.mirrorBase - x - width gives back layout y.
     */
    static final int getFlippedClipY(Graphics graphics) {
        return BitmapFont.mirrorBase - graphics.getClipX() - graphics.getClipWidth();
    }

    static final int getFlippedClipWidth(Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final int getFlippedClipHeight(Graphics graphics) {
        return graphics.getClipWidth();
    }

    /**
     * Takes a rectangle in the rotated 400-wide layout and turns it into device coordinates:
     * layout x becomes device y, and layout y counts back from the right edge. With a BitmapFont.mirrorBase
     * of 240, setFlippedClip(0, 60, 400, 100) becomes the device clip (80, 0, 100, 400).
     */
    static final void setFlippedClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(BitmapFont.mirrorBase - y - height, x, height, width);
    }

    static final boolean isValid(Graphics graphics) {
        if (graphics != null) {
            return true;
        }
        return false;
    }

    /**
     * Each point (x, y) maps to device (BitmapFont.mirrorBase - y - 1, x). The extra -1 is there because a
     * line addresses pixels, while setFlippedClip works with edges.
     */
    static final void drawFlippedLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(BitmapFont.mirrorBase - y1 - 1, x1, BitmapFont.mirrorBase - y2 - 1, x2);
    }

    /**
     * Fills a rectangle given in rotated coordinates.
     */
    static final void fillRectFlipped(Graphics graphics, int y, int x, int height, int width) {
        graphics.fillRect(BitmapFont.mirrorBase - x - width, y, width, height);
    }

    static final void drawRectFlipped(Graphics graphics, int y, int x, int height, int width) {
        graphics.drawRect(screenHeight - x - width - 1, y, width, height);
    }

    /** Fills an arc given in rotated coordinates; the start angle is turned by -90 degrees. */
    static final void fillArcFlipped(Graphics graphics, int y, int x, int height, int width, int startAngle, int arcAngle) {
        int screenX = BitmapFont.mirrorBase - x - width;
        graphics.fillArc(screenX, y, width, height, startAngle - 90, arcAngle);
    }

    /** Same as fillArcFlipped but draws the arc outline. */
    static final void drawArcFlipped(Graphics graphics, int y, int x, int height, int width, int startAngle, int arcAngle) {
        int screenX = BitmapFont.mirrorBase - x - width;
        graphics.drawArc(screenX, y, width, height, startAngle - 90, arcAngle);
    }

    /** Draws the outline and fills a triangle in rotated coordinates; vertices use BitmapFont.mirrorBase - coord. */
    static final void fillTriangleFlipped(Graphics graphics, int y1, int x1, int y2, int x2, int y3, int x3) {
        drawFlippedLine(graphics, y1, x1, y2, x2);
        drawFlippedLine(graphics, y1, x1, y3, x3);
        drawFlippedLine(graphics, y3, x3, y2, x2);
        // The vertices are (x1, y1), (x2, y2) and (x3, y3). Each screen x is mirrorBase minus the
        // given x.
        graphics.fillTriangle(BitmapFont.mirrorBase - x1, y1, BitmapFont.mirrorBase - x2, y2, BitmapFont.mirrorBase - x3, y3);
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    /**
     * Draws ARGB pixels with an optional transform. When flip is set, the target
     * rectangle is first mapped into rotated coordinates.
     */
    static final void drawRgbTransformed(Graphics graphics, int[] rgbData, int rgbOffset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean keepAlpha, int transform, int extra, boolean flip) {
        if (flip) {
            int actualHeight = height;
            if ((transform & 4) != 0) {
                int t = transform & ~4;
                // Toggle the two lower transform bits when bit 4 is already set.
                t = (t & 2) != 0 ? (t & ~2) : (t | 2);
                t = (t & 1) != 0 ? (t & ~1) : (t | 1);
                transform = t;
                actualHeight = width;
            } else {
                transform |= 4;
            }
            int temp = x;
            x = BitmapFont.mirrorBase - y - actualHeight;
            y = temp;
        }

        if (transform != 0) {
            // Bit 4 turns the image by 90 degrees, so width and height swap.
            int originalWidth = 0;
            if ((transform & 4) != 0) {
                originalWidth = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            rgbData = BitmapFont.transformPixels(rgbData, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = originalWidth;
            }
        }

        int originX = graphics.getTranslateX();
        int originY = graphics.getTranslateY();
        graphics.translate(-originX, -originY);
        graphics.drawRGB(rgbData, rgbOffset, scanlength, x + originX, y + originY, width, height, processAlpha);
        graphics.translate(originX, originY);
    }

    /**
     * Open a platform URL handler (browser, etc.).
     * Equivalent to MIDlet.platformRequest(...) wrapped to avoid checked exceptions.
     */
    private static boolean openPlatformUrl(String url) {
        try {
            return midlet.platformRequest(url);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Create an Image from a byte array.
     * The offset argument is ignored; decoding always starts at index 0.
     */
    public static final Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Extract an ARGB pixel buffer from an Image.
     * Equivalent to Image.getRGB(int[], int, int, int, int, int, int).
     */
    public static final void getImageRgb(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    private static int writeByte(byte[] buffer, int index, byte value) {
        buffer[index++] = value;
        return index;
    }

    /**
     * Read a nested value from a stream (byte/short/int arrays).
     * Encoding:
     * - element encoding in the high nibble of an unsigned byte
     * - value kind in the low three bits
     * - length as either 1 byte or 2 bytes (little-endian) depending on bit 3
     */
    private static Object readValue(InputStream stream) {
        Object result = null;
        try {
            int data = readByte(stream);
            int encoding = data >> 4;
            int control = data & 0x07;
            int length = (data & 0x08) != 0 ? readShort(stream) : readByte(stream);

            switch (control) {
                case 0: {
                    // Raw bytes.
                    byte[] bytes = new byte[length];
                    for (int index = 0; index < length; index++) {
                        bytes[index] = (byte) readByte(stream);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    // Shorts, stored as bytes (encoding 0) or as 16-bit values.
                    short[] shorts = new short[length];
                    if (encoding == 0) {
                        for (int index = 0; index < length; index++) {
                            shorts[index] = (byte) readByte(stream);
                        }
                    } else {
                        for (int index = 0; index < length; index++) {
                            shorts[index] = (short) readShort(stream);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    // Byte/short/int encoding (encoding 0..2) for ints.
                    int[] ints = new int[length];
                    if (encoding == 0) {
                        for (int index = 0; index < length; index++) {
                            ints[index] = (byte) readByte(stream);
                        }
                    } else if (encoding == 1) {
                        for (int index = 0; index < length; index++) {
                            ints[index] = (short) readShort(stream);
                        }
                    } else {
                        for (int index = 0; index < length; index++) {
                            ints[index] = (readByte(stream) & 0xFF) | ((readByte(stream) & 0xFF) << 8) | ((readByte(stream) & 0xFF) << 16) | ((readByte(stream) & 0xFF) << 24);
                        }
                    }
                    result = ints;
                    break;
                }
                default: {
                    // Nested arrays; choose the innermost element type based on control.
                    Object[] nested;
                    switch (control & 0x03) {
                        case 0:
                            nested = encoding == 2 ? (Object[]) new byte[length][] : new byte[length][][];
                            break;
                        case 1:
                            nested = encoding == 2 ? (Object[]) new short[length][] : new short[length][][];
                            break;
                        default:
                            nested = encoding == 2 ? (Object[]) new int[length][] : new int[length][][];
                            break;
                    }
                    for (int index = 0; index < length; index++) {
                        nested[index] = readValue(stream);
                    }
                    result = nested;
                    break;
                }
            }
        } catch (Exception exception) {
            // Silent failure: the result stays null.
        }
        return result;
    }

    private static int readByte(InputStream stream) throws IOException {
        int value = stream.read();
        if (value >= 0) {
            bytesRead++;
        }
        return value;
    }

    private static int readShort(InputStream stream) throws IOException {
        return (readByte(stream) & 0xFF) | ((readByte(stream) & 0xFF) << 8);
    }

    public static void setFillColor(int newColor) {
        if (newColor != fillColor || fillBuffer == null) {
            fillColor = newColor;

            // Allocate once; fill repeats for 16x16 tiles (256 ints).
            if (fillBuffer == null) {
                fillBuffer = new int[256];
            }

            for (int index = 256; index > 0; ) {
                fillBuffer[--index] = newColor;
            }
        }
    }

    /**
     * Fill a rectangle using a tiled ARGB buffer (16x16).
     */
    public static void fillTiledRegion(Graphics graphics, int x, int y, int width, int height) {
        int clipLeft = graphics.getClipY();
        int clipTop = getFlippedClipY(graphics);
        int clipRight = clipLeft + graphics.getClipHeight();
        int clipBottom = clipTop + graphics.getClipWidth();

        int left = x > clipLeft ? x : clipLeft;
        int top = y > clipTop ? y : clipTop;
        int right = (x + width < clipRight ? x + width : clipRight) - left;
        int bottom = (y + height < clipBottom ? y + height : clipBottom) - top;

        if (right > 0 && bottom > 0) {
            setFlippedClip(graphics, left, top, right, bottom);

            // Clip to the region, then blit the fill buffer onto the rotated rectangle.
            int mirrorLeft = BitmapFont.mirrorBase - top - bottom;
            int mirrorTop = left;
            int mirrorWidth = bottom;
            int mirrorHeight = right;

            if (mirrorWidth * mirrorHeight < 256) {
                drawRgbTransformed(graphics, fillBuffer, 0, mirrorWidth, mirrorLeft, mirrorTop, mirrorWidth, mirrorHeight, true, true, 0, -1, false);
            } else {
                int tileBottom = mirrorWidth + mirrorLeft;
                int tileRight = mirrorHeight + mirrorTop;
                for (int tileY = mirrorLeft; tileY < tileBottom; tileY += 16) {
                    for (int tileX = mirrorTop; tileX < tileRight; tileX += 16) {
                        drawRgbTransformed(graphics, fillBuffer, 0, 16, tileY, tileX, 16, 16, true, true, 0, -1, false);
                    }
                }
            }

            setFlippedClip(graphics, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        }
    }

    /**
     * Fill a rectangle with a linear gradient.
     * Direction 4 and 8 step along x, 16 and 32 along y; 4 and 16 start at the far edge.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo, int direction) {
        // Extract RGB channels.
        int redStart = (colorFrom >> 16) & 0xFF;
        int greenStart = (colorFrom >> 8) & 0xFF;
        int blueStart = colorFrom & 0xFF;

        int redEnd = (colorTo >> 16) & 0xFF;
        int greenEnd = (colorTo >> 8) & 0xFF;
        int blueEnd = colorTo & 0xFF;

        // Per-axis deltas.
        int redDelta = redEnd - redStart;
        int greenDelta = greenEnd - greenStart;
        int blueDelta = blueEnd - blueStart;

        int right = (x + width) - 1;
        int bottom = (y + height) - 1;

        // 16.16 fixed-point current color accumulators.
        int redAccumulator = redStart << 16;
        int greenAccumulator = greenStart << 16;
        int blueAccumulator = blueStart << 16;

        if (direction == 4) {
            int totalPixels = right - x;
            int redStep = (redDelta << 16) / totalPixels;
            int greenStep = (greenDelta << 16) / totalPixels;
            int blueStep = (blueDelta << 16) / totalPixels;

            for (int column = right; column >= x; column--) {
                setRgbColor(graphics, redAccumulator >> 16, greenAccumulator >> 16, blueAccumulator >> 16);
                drawFlippedLine(graphics, column, y, column, bottom);

                redAccumulator += redStep;
                greenAccumulator += greenStep;
                blueAccumulator += blueStep;
            }
        } else if (direction == 8) {
            int totalPixels = right - x;
            int redStep = (redDelta << 16) / totalPixels;
            int greenStep = (greenDelta << 16) / totalPixels;
            int blueStep = (blueDelta << 16) / totalPixels;

            for (int column = x; column <= right; column++) {
                setRgbColor(graphics, redAccumulator >> 16, greenAccumulator >> 16, blueAccumulator >> 16);
                drawFlippedLine(graphics, column, y, column, bottom);

                redAccumulator += redStep;
                greenAccumulator += greenStep;
                blueAccumulator += blueStep;
            }
        } else if (direction == 16) {
            int totalPixels = bottom - y;
            int redStep = (redDelta << 16) / totalPixels;
            int greenStep = (greenDelta << 16) / totalPixels;
            int blueStep = (blueDelta << 16) / totalPixels;

            for (int row = bottom; row >= y; row--) {
                setRgbColor(graphics, redAccumulator >> 16, greenAccumulator >> 16, blueAccumulator >> 16);
                drawFlippedLine(graphics, x, row, right, row);

                redAccumulator += redStep;
                greenAccumulator += greenStep;
                blueAccumulator += blueStep;
            }
        } else if (direction == 32) {
            int totalPixels = bottom - y;
            int redStep = (redDelta << 16) / totalPixels;
            int greenStep = (greenDelta << 16) / totalPixels;
            int blueStep = (blueDelta << 16) / totalPixels;

            for (int row = y; row <= bottom; row++) {
                setRgbColor(graphics, redAccumulator >> 16, greenAccumulator >> 16, blueAccumulator >> 16);
                drawFlippedLine(graphics, x, row, right, row);

                redAccumulator += redStep;
                greenAccumulator += greenStep;
                blueAccumulator += blueStep;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    private static final void setLastPointerEvent(int value) {
        lastPointerEvent = value;
    }

    // Rotates the stored point: the new y is mirrored from x, the new x is the old y.
    private static final void rotatePointer() {
        int previousY = pointerY;
        pointerY = screenHeight - pointerX;
        pointerX = previousY;
    }
}
