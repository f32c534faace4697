import javax.microedition.lcdui.Graphics;

// Bodies filled by the Sprite and levels issue.
/** A game object of a level, and the animation player of menus and HUD. */
public class Sprite {
    int type, state, id, x, y, frame, timer, value, saveSlot, flags, priority, depth, facing,
        speedX, speedY, mode, energy, zoneType, stateBits, step;
    boolean flipped, flagged, waiting;
    BitmapFont sheet;
    Sprite linked, attachment;
    int[] hitBox = new int[4], zoneBounds = new int[4], anchor = new int[2];

    static Graphics graphics;
    static int[] gauges = new int[4];
    static int theme;
    static int[] themes = new int[8];
    static boolean altMode, eventFired, eventHandled, eventQueued, centerVertical, scriptActive,
        centerCamera, unlocked, unlockAll, toggled, promptPending, actionAvailable, hintRight,
        hintLeft, hintUp, levelFlag, touchMode;
    static Sprite focused, focusTarget, primaryTarget, attached, companion, pool, current;
    static int attachValue, attachMode, selectedEntry, entryOffset, entryFlags, selectedIndex,
        savedProgress, savedStatus;
    static int[] resourceSlots = new int[32];
    static Object currentEntry;
    static Object[] entries = new Object[8];

    Sprite() { }
    Sprite(short[] record) { }

    static boolean overlaps(int[] a, int[] b) { return false; }
    static void resetAll() { }
    static void setEntryMode(int mode) { }
    static void addEntry(int e) { }

    void init() { }
    void prepare() { }
    void update() { }
    void draw() { }
    void dispose() { }
    void reset() { }
    boolean isVisible() { return true; }
    void tickHidden() { }
    void play(int a, int b, int c, int d) { }
    void setVelocity(int vx, int vy) { }
    void updateMotion() { }
    void setAnimation(int a) { }
    void paintAt(int dx, int dy) { }
    void paint() { }
    void moveTo(int nx, int ny) { }
    int[] getRect() { return new int[4]; }
}
