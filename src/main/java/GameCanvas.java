import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Renderable, GameTicker, Runnable {
	private static BitmapFont font;
	private static BitmapFont fontSmall;
	private static BitmapFont backLayer;
	private static BitmapFont frontLayer;
	public static BitmapFont[] sprites;
	private static Image backImage;
	private static Image frontImage;
	private static Graphics screenGraphics;
	private long lastFrameTime;
	private static int frameDelay2;
	private static boolean paintPending;
	private static boolean flashing;
	private static int idleCounter;
	private static int flashTicks;
	public static boolean running;
	public static int flashCountdown;
	private static long lastPaintTime;
	public static int screenId;
	private static int lastScreenState;
	public static int stateTicks;
	private static long lastFrameTime2;
	public static long elapsedTime;
	private static long frameStartTime;
	private static boolean canvasActive;
	public static int cameraX;
	public static int cameraY;
	public static int scoreTier;
	public static int bonusCount;
	private static int cameraVelX;
	private static int cameraVelY;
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
	private static int backgroundId;
	public static int ballRadius;
	public static int ballGravity;
	private static boolean ballActive;
	public static Sprite activeSprite;
	public static Sprite activeScreen;
	private static int[] tileMap;
	private static int pendingIndex;
	public static boolean confirming;
	private static BitmapFont dialogSprite;
	public static boolean needsRedraw;
	private static int[] progressBars;
	private static long progressTime;
	private static BitmapFont hudSprite;
	private static boolean hudVisible;
	private static boolean hardMode;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	static int[] levelTypes;
	public static int currentLevel;
	public static int[] flags;
	public static boolean hasSave;
	private static boolean pendingExit;
	private static boolean levelLoaded;
	static int frameCount;
	private static int keyRepeat;
	private static String mapName;
	public static int[][] levelGrid;
	public static int levelMapType;
	private static int difficultyLevel;
	private static byte CHARACTER;
	private static boolean musicOn;
	private static boolean exitPending;
	private static int exitTimer;
	public static int[] durations;
	private static int[] colorA;
	private static int[][] colorB;
	private static int[][] enemySpawnTable;
	private static final int[] difficultyValues;
	public static boolean demoMode;
	public static long pauseTime;
	public static long startTime;
	private static boolean exitPrompt;
	private static int earnedStars;
	private static int creditsStep;
	private static int[] menuItemIds;
	private static Sprite[] menuSprites;
	public static int counter;
	public static int menuId;
	public static int cursor;
	private static int[][] levelMapA;
	private static int[][] actions;
	private static int[][] levelMapB;
	private static int pendingAction;
	private static boolean slotLocked;
	private static boolean bonusAvailable;
	public static boolean bonusUnlocked;
	private static int savedCursor;
	private static int jumpCount;
	private static int activeTransitions;
	private static boolean blinkHighlight;
	private static int dialogTarget;
	public static int scrollX;
	public static int scrollY;
	private static Sprite hudTop;
	private static Sprite heldSprite;
	public static byte panelWidth;
	public static byte panelHeight;
	private static byte defaultPanelWidth;
	private static byte defaultPanelHeight;
	public static int messageId;
	public static String messageText;
	public static int messageTimer;
	private static boolean messageVisible;
	private static boolean messageQueued;
	private static Sprite overlaySprite;
	public static int overlayFrame;
	private static int overlayTimer;
	public static int viewWidth;
	public static int viewHeight;
	private static byte[] panelIds;
	private static byte[] panelLevels;
	private static Image backBuffer;
	private static Graphics bufferGraphics2;
	private static boolean bufferReady;
	private static int cacheX0;
	private static int cacheY0;
	private static int cacheX1;
	private static int cacheY1;
	private static boolean drawEnabled;
	public static Sprite player;
	public static Sprite focusItem;
	public static Sprite anchor;
	public static Sprite exit;
	public static int frameDelay;
	public static Sprite[] actors;
	public static int entityCount;
	public static Sprite[] drawList;
	public static int drawCount;
	private static int[] freeSlots;
	private static int freeCount;
	private static int poolCapacity;
	private static Sprite[] effects;
	private static int effectCount;
	public static byte[] spriteData;
	public static byte[] spriteDataB;
	private static short[] tileIndices;
	private static byte[] tileFlags;
	private static String[] bankLabels;
	private static int[] bankOffsets;
	private static int bankIndex;
	private static int bankCount;
	private static int bankSize;
	private static int bankPosition;
	private static byte[] mapLayer;
	private static byte[] collisionLayer;
	private static byte[] objectLayer;
	private static byte[] decorLayer;
	private static byte[] triggerLayer;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapTileCount;
	public static int mapId;
	private static final String[] resourcePaths;
	private static int[] resourceSizes;
	private static String[][] textTables;
	private static byte[][] textData;
	private static short[][] textOffsets;
	private static int textTableCount;
	public static int language;
	private static int resourceCount;
	private static boolean resourcesLoaded;
	private static byte[][][] bankData;
	private static short[] frameOffsets;
	private static short[] frameLengths;
	private static int[][] animationTable;
	public static boolean paused;
	private static boolean soundPlaying;
	private static boolean vibrationOn;
	private static boolean soundLoaded;
	private static int[] soundIds;
	private static int[] soundPriorities;
	private static int[] digitFrameIds;
	public static Sprite cameraTarget;
	static byte[] loadedResources;
	private static int inputFlags;
	private static int pressedFlags;
	private static int releasedFlags;
	private static int heldFlags;
	private static int lastKeyCode;
	static int keyHoldTicks;
	private static int touchX;
	private static int touchY;
	private static int touchStartX;
	private static int touchStartY;
	private static int comboCount;
	private static int[] scoreMultipliers;
	private static boolean shieldActive;
	private static int shieldTimer;
	private static int[] shieldMask;
	private static boolean speedActive;
	private static int speedTimer;
	private static int[] speedMask;
	private static boolean magnetActive;
	private static int magnetTimer;
	private static boolean freezeActive;
	private static boolean freezePending;
	private static int freezeTimer;
	private static int freezeCooldown;
	private static int[] freezeMask;
	private static int[] slowMask;
	private static int[] doubleMask;
	public static boolean doubleActive;
	private static int doubleTimer;
	private static int[] invincibleMask;
	private static boolean invincibleActive;
	private static int invincibleTimer;
	private static int[] ghostMask;
	private static boolean ghostActive;
	public static boolean levelComplete;
	public static boolean levelFailed;
	private static int[] tutorialSteps;
	private static int tutorialStep;
	private static TouchHandler touchHandler;
	private static long tutorialTime;
	private static int tutorialX;
	private static int tutorialY;
	private static int pageCount;
	private static boolean scrollUpEnabled;
	private static boolean scrollDownEnabled;
	private static boolean scrollLeftEnabled;
	private static boolean scrollRightEnabled;
	private static int selectedItem;
	private static int itemsPerPage;
	private static int pageIndex;
	private static String helpText;
	private static int highlightedRow;
	private static int rowSpacing;
	private static int textScroll;
	private static int textHeight;
	private static Image textImage;
	private static Graphics textGraphics;
	private static boolean textDirty;
	private static int[] lineBreaks;
	private static int lineCount;
	private static final boolean[] shopItemVisible;
	private static int[] shopOrder;
	private static int[] shopCategories;
	private static boolean shopOpen;
	private static boolean shopScrollable;
	private static boolean shopAffordable;
	private static int shopScroll;
	private static int shopRowHeight;
	private static final byte[] shopItemCosts;
	private static byte[] upgradeLevels;
	private static Sprite shopPreview;
	private static boolean showHints;
	private static boolean hintShown;
	public static int coins;
	private static int rankIndex;
	private static int rankCount;
	private static String[] highScoreNames;
	private static int[] highScores;
	public static int highScoreRank;
	private static int newScoreIndex;
	private static int scoreEntryCursor;
	public static Graphics graphics = null;
	private static Graphics savedGraphics = null;
	static int screenWidth = 320;
	static int screenHeight = 240;
	private static Display display;
	private static MIDlet midlet;
	private static long startupTime;
	static GameCanvas instance;
	private static Hashtable keyCodeMap;
	private static Hashtable gameActionMap;
	/**
	 * 25 frames per second leaves 1000 / 25 = 40 ms per frame.
	 */
	private static int targetFps = 25;
	/**
	 * Fixed-point unit with 8 fractional bits, so 1.0 is 256 and 0.5 is 128.
	 */
	private static int fixedPointOne = 256;
	private static Random random;
	// Angles are measured in 256 steps per full turn
	private static int angleSteps = 256;
	/**
	 * With 256 steps per turn these come out exact: 64, 128, 192 and 256.
	 */
	private static int angle90 = 90 * angleSteps / 360;
	private static int angle180 = 180 * angleSteps / 360;
	private static int angle270 = 270 * angleSteps / 360;
	private static int angle360 = 360 * angleSteps / 360;
	/**
	 * Pi in the 256-per-unit fixed point: 804 / 256 = 3.140625.
	 */
	private static int fixedPi = 804;
	private static String resourceName;
	private static InputStream resourceStream;
	private static int resourceLength;
	private static byte[] readBuffer;
	private static int readPosition;
	private static int readLimit;
	private static short paletteSize;
	private static int[] palette;
	private static short moduleCount;
	private static short[] moduleOffsets;
	private static int moduleIndex;
	static int loadProgress;
	private static boolean loading;
	private static byte[] saveData;
	private static byte[][] saveRecords;
	private static int saveVersion = 0;
	private static int recordCount;
	private static int[] recordSizes;
	private static boolean saveDirty = false;
	static final boolean debug;
	static int debugCounter;
	static int[][] clipStack;
	private static Image splashImage;
	static Image logoImage;
	private static int splashTimer;
	private static int splashX;
	private static int splashY;
	private static int splashStep;
	private static boolean splashDone;
	private static boolean logoShown;
	private static boolean introSkipped;

	static {
		debug = false;
		debugCounter = 0;
		clipStack = null;
		splashImage = null;
		logoImage = null;
		splashTimer = 0;
		frameDelay2 = 83;
		paintPending = false;
		flashing = false;
		idleCounter = 0;
		flashTicks = 0;
		running = false;
		flashCountdown = 0;
		ballPos = new int[4];
		backgroundId = 1;
		ballRadius = 2;
		ballGravity = 4;
		ballActive = false;
		tileMap = new int[500];
		pendingIndex = -1;
		progressBars = new int[3];
		progressTime = 0L;
		hudVisible = false;
		hardMode = false;
		levelTypes = new int[] { 0, 0, 0, 1, 1, 1, 1, 1, 1 };
		int[] sectionStartIndices = { 0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 21, 22, 23, 26, 27, 28, 35, 37, 38, 43, -1, -1, 55, 57, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1 };
		flags = new int[3];
		pendingExit = false;
		levelLoaded = false;
		frameCount = -1;
		keyRepeat = 0;
		mapName = null;
		difficultyLevel = 0;
		CHARACTER = 0;
		musicOn = true;
		exitPending = false;
		exitTimer = 0;
		durations = new int[6];
		colorA = new int[] { 92, 93, 94 };
		// Six rows that alternate between ending in 101 and ending in 99.
		colorB = new int[][] { { 95, 97, 101 }, { 95, 97, 99 }, { 95, 97, 101 }, { 95, 97, 99 }, { 95, 97, 101 }, { 95, 97, 99 } };
		enemySpawnTable = new int[][] { { 20, 170, 5 }, { 41, 135, 2 }, { 30, 450, 6 }, { 37, 330, 5 }, { 20, 300, 6 }, { 7, 180, 13 } };
		difficultyValues = new int[] { 200, 300, 500 };
		int[] tierValuesSmall = { 50, 100, 150 };
		int[] tierValuesLarge = { 150, 200, 300 };
		int[] tierValuesMedium = { 100, 150, 200 };
		int[] tierValuesSmallAlt = { 50, 100, 150 };
		startTime = -1L;
		exitPrompt = false;
		earnedStars = 0;
		creditsStep = 0;
		int[] unlockDefaults = { 1, 1, 1, 0, 0, 0, 0 };
		menuItemIds = new int[] { 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		menuSprites = new Sprite[4];
		counter = 1;
		menuId = 0;
		// actions and levelMapA are one array, not two. A change to a row made through either name
		// shows through the other.
		actions = levelMapA = new int[][] { { 67, 91, 4, 5, 28 }, { 110, 10, 11, 62, 61, 111, 103, 5, 0, 7 }, { 9 }, { 2, 91, 4, 5, 28 },
				{ 29, 30, 31 }, { 14, 15 }, { 67, 91, 4, 5, 28, 64 }, { 2, 91, 4, 5, 28, 64 }, { 62, 61, 63, 6 }, { 1, 3, 103 },
				{ 112, 113, 114, 115 } };
		// This mirrors levelMapA except that rows 0 and 3 have no trailing 28 and rows 6 and 7 are
		// empty. The other rows match in value but are separate arrays.
		levelMapB = new int[][] { { 67, 91, 4, 5 }, { 110, 10, 11, 62, 61, 111, 103, 5, 0, 7 }, { 9 }, { 2, 91, 4, 5 }, { 29, 30, 31 },
				{ 14, 15 }, new int[0], new int[0], { 62, 61, 63, 6 }, { 1, 3, 103 }, { 112, 113, 114, 115 } };
		pendingAction = -1;
		slotLocked = false;
		bonusAvailable = false;
		bonusUnlocked = false;
		savedCursor = 1;
		jumpCount = 0;
		activeTransitions = 0;
		blinkHighlight = false;
		dialogTarget = 4;
		// The current panel size starts equal to the defaults, which are kept separately.
		panelWidth = 60;
		panelHeight = 44;
		defaultPanelWidth = 60;
		defaultPanelHeight = 44;
		panelIds = new byte[] { 0, 3, 0, 3, 1, 4, 0, 3, 2, 3, 2, 3, 2, 3 };
		panelLevels = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		drawEnabled = true;
		// Set before the pools below because it sizes drawList, freeSlots, spriteData and
		// spriteDataB. Changing frameDelay later does not resize them, and actors is fixed at 300
		// separately.
		frameDelay = 300;
		actors = new Sprite[300];
		drawList = new Sprite[frameDelay];
		freeSlots = new int[frameDelay];
		freeCount = 0;
		poolCapacity = 10;
		effects = new Sprite[10];
		// 14 bytes per pooled sprite, so 300 * 14 = 4200 bytes.
		spriteData = new byte[frameDelay * 14];
		spriteDataB = new byte[frameDelay];
		// Same paths as resourcePaths but a separate array, so editing one leaves the other
		// unchanged.
		bankLabels = new String[] { "/7", "/8", "/9", "/10", "/11", "/12" };
		bankOffsets = new int[32];
		resourcePaths = new String[] { "/7", "/8", "/9", "/10", "/11", "/12" };
		// Nine slots are allocated, but textTableCount says only the first 6 are in use.
		textTables = new String[9][];
		textData = new byte[9][];
		textOffsets = new short[9][];
		textTableCount = 6;
		language = 0;
		resourceCount = 6;
		resourcesLoaded = false;
		soundLoaded = false;
		soundPriorities = new int[] { 6, 2, 2, 0, 2, 2, 4, 4 };
		// Ten entries, one per digit 0 to 9, each 3 above the last: 39 + 3 * digit.
		digitFrameIds = new int[] { 39, 42, 45, 48, 51, 54, 57, 60, 63, 66 };
		loadedResources = new byte[512];
		comboCount = 0;
		scoreMultipliers = new int[] { 2, 1, 1, 32 };
		shieldActive = false;
		shieldTimer = 0;
		// Each power-up mask is a single bit: shield 1<<20, speed 1<<21, double 1<<22, invincible
		// 1<<23, ghost 1<<24 and freeze 1<<25.
		shieldMask = new int[] { 1048576 };
		speedActive = false;
		speedTimer = 0;
		speedMask = new int[] { 2097152 };
		magnetActive = false;
		magnetTimer = 0;
		freezeActive = false;
		freezePending = false;
		freezeTimer = 0;
		freezeCooldown = 0;
		freezeMask = new int[] { 33554432 };
		// slowMask holds bit 20, the same bit as shieldMask.
		slowMask = new int[] { 1048576 };
		doubleMask = new int[] { 4194304 };
		doubleActive = false;
		doubleTimer = 0;
		invincibleMask = new int[] { 8388608 };
		invincibleActive = false;
		invincibleTimer = 0;
		ghostMask = new int[] { 16777216 };
		ghostActive = false;
		levelComplete = false;
		levelFailed = false;
		tutorialSteps = new int[] { 0, 6, 8, 13 };
		pageCount = 1;
		scrollUpEnabled = false;
		scrollDownEnabled = false;
		scrollLeftEnabled = false;
		scrollRightEnabled = false;
		selectedItem = -1;
		itemsPerPage = 1;
		highlightedRow = -1;
		rowSpacing = 2;
		lineBreaks = new int[400];
		// Parallel to shopItemCosts with 21 entries each. Only entry 0 starts hidden.
		shopItemVisible = new boolean[] { false, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true };
		// The 14 entries index the 21-entry shop tables, so each must stay below 21.
		shopOrder = new int[] { 0, 8, 16, 17, 18, 9, 10, 11, 12, 13, 14, 15, 19, 20 };
		shopCategories = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		shopOpen = false;
		shopScrollable = true;
		shopAffordable = true;
		shopRowHeight = 80;
		shopItemCosts = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 4, 2, 3, 3, 2, 3, 2, 2, 2, 2, 2, 2, 2 };
		upgradeLevels = new byte[] { 1, 2, 3, 4, 5 };
		showHints = true;
		hintShown = false;
		// Names and scores are parallel tables of 15 entries, so a rank indexes both.
		highScoreNames = new String[15];
		highScores = new int[15];
		newScoreIndex = 0;
	}

	/**
	 * The result comes only from Dialog.isOpen(). Nothing about loaded resources is checked.
	 */
	private static boolean isLoaded() {
		return Dialog.isOpen();
	}

	/**
	 * Both arguments are cast without checks, so a wrong type throws ClassCastException. A null
	 * display is accepted and only skips making this canvas current.
	 */
	GameCanvas(Object midletParam, Object displayParam) {
		instance = this;
		midlet = (MIDlet) midletParam;
		display = (Display) displayParam;
		// Full-screen mode is set before the canvas is shown, so it does not appear first with the
		// normal title and softkey area.
		setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
		gameActionMap = new Hashtable();
		// Key codes ('0'-'9', '#', '*' and device keys) mapped to internal key indices
		keyCodeMap = new Hashtable();
		// Hashtable matches keys with equals, so lookups must also use an Integer holding the key
		// code. A Long or other wrapper with the same value will not match.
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
		// Keys 1, 6, 2 and 5 are the Canvas UP, DOWN, LEFT and RIGHT game actions, mapped to
		// indices 1 to 4. These are the same indices that keypad '2', '8', '4' and '6' get, so
		// either input reaches the same handling.
		gameActionMap.put(new Integer(20), new Integer(5));
		gameActionMap.put(new Integer(1), new Integer(1));
		gameActionMap.put(new Integer(6), new Integer(2));
		gameActionMap.put(new Integer(2), new Integer(3));
		gameActionMap.put(new Integer(5), new Integer(4));
		startupTime = System.currentTimeMillis();
		canvasActive = false;
		long now = System.currentTimeMillis();
		// The static Random outlives any one canvas. A second construction reseeds it with the
		// current time instead of replacing it.
		if (random == null) {
			random = new Random(now);
		} else {
			random.setSeed(now);
		}
		screenId = 0;
		// Starts at -1 while screenId starts at 0, so the two differ until the state is first
		// recorded.
		lastScreenState = -1;
		stateTicks = 0;
		touchHandler = TouchHandler.create(this);
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * The platform calls this when the canvas leaves the screen, for example during an incoming
	 * call, so play pauses there.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	/**
	 * Clears canvasActive and sets a short flash with paint and idle counters, so showing again
	 * starts from a known display state.
	 */
	public final void showNotify() {
		canvasActive = false;
		paintPending = true;
		idleCounter = 10;
		flashing = true;
		flashTicks = 20;

		// Only screens 8, 17 and 21 get past this test, since each of them already differs from 1,
		// 9, 15, 26 and 32. Those three return to screen 14 with the cursor on the first entry.
		if (screenId != 1 && screenId != 9 && screenId != 15 && screenId != 26 && screenId != 32 && (screenId == 8 || screenId == 17 || screenId == 21)) {
			cursor = 0;
			changeScreen(14);
		}

		// This runs after the redirect above, so it sees whatever screenId changeScreen left.
		// Screen 12 puts the cursor at 0 and screen 14 puts it at 1.
		if (screenId == 14 || screenId == 12) cursor = screenId == 12 ? 0 : 1;

		// The next two lines run after the screen-based cursor choice, so for a matching confirm
		// action or screen they override it with 1. This holds even on screen 12.
		if ((pendingAction == 7 || pendingAction == 11 || pendingAction == 0 || pendingAction == 63) && confirming) cursor = 1;
		if (screenId == 34 || screenId == 11 || pendingAction == 7) cursor = 1;
		// Timing restarts from the moment of showing, so the hidden period is not taken as one
		// long frame by anything measuring from this value.
		lastFrameTime2 = System.currentTimeMillis();
		// A key held when the canvas was hidden may never report its release here. Clearing stops
		// it from staying down.
		clearKeys();
		// Screen 41 is the only one that does not ask for a redraw on return.
		if (screenId != 41) {
			needsRedraw = true;
			return;
		}
		needsRedraw = false;
	}
}
