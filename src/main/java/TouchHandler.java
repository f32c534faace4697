/*
 * Turns pointer events, given in landscape coordinates, into key presses on the canvas and into
 * row picks on lists. press, drag and handleTap find the control under the point with controlAt,
 * which reads the canvas's static screen state and labels(). hold and send mark a control in
 * pointer[] and down[] and send its keyPressed once. The canvas then calls update() once per
 * paint, which sends keyReleased for controls the pointer has let go. The pointer methods and
 * update are synchronized, so a pointer event never interleaves with the release pass of a paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The touch overlay: turns taps into the key codes 101-114 the canvas maps. All points are
 * landscape (400x240), as the canvas hands them over. A control sends canvas.keyPressed(code) when
 * pressed; its keyReleased(code) waits for update() in a later paint, so the canvas sees every
 * press, and then the controls still held are pressed again (keyReleased clears every held key).
 * A tap on a row of the list on screen sets tappedRow and confirmedIndex, and the canvas blinks and
 * acts on that row.
 */
public class TouchHandler {
    /**
     * Static, so one value is shared by every instance; handleTap sets it to the absolute row
     * index, and this class never sets it back to -1.
     */
    static int confirmedIndex = -1;
    /**
     * Set back to -1 at every pointer release, so it names only the row of the latest tap; on the
     * pause screen (14) it is the position within the visible page.
     */
    int tappedRow = -1;
    /**
     * Index 0-8 of a held d-pad cell, rebuilt by every update(); when several cells are down, the
     * highest index wins; -1 when none is down.
     */
    int activeButton = -1;
    /** The d-pad, a 3x3 grid around (61, 188) laid out like the keypad: x, y, w, h, code 102-110. */
    int[][] buttons = new int[9][5];

    /**
     * Controls by the number isHeld asks about: 0/1 the soft keys OK/BACK, 5 back, 6/7/8 the left
     * edge, middle and right edge of a screen without a list, 10 action, 11 item, 12 skip,
     * 13 pause, 14-22 the d-pad cells.
     */
    private static final int[] CODES = {113, 114, 0, 0, 0, 111, 105, 106, 107, 0, 106, 112, 113, 114,
        102, 103, 104, 105, 106, 107, 108, 109, 110};
    /**
     * Index in CODES of the first d-pad cell: control PAD + k is buttons[k], for example 14 gives
     * code 102 and 22 gives code 110.
     */
    private static final int PAD = 14;

    private GameCanvas canvas;
    /**
     * pointer: controls the pointer is on now; down: controls whose keyPressed the canvas got and
     * whose keyReleased is still pending; frames: updates counted since a pointer let go of a held
     * control.
     */
    private boolean[] pointer = new boolean[CODES.length];
    private boolean[] down = new boolean[CODES.length];
    private int[] frames = new int[CODES.length];
    /**
     * The control under the pointer since the last press or drag, -1 for none; handleTap clears
     * it.
     */
    private int current = -1;
    /**
     * listShown() at the press, so a release picks a row only if the same list is still shown.
     */
    private int pressedList;
    // where a drag on the pause list last moved it a row, and whether it did
    private int dragY;
    private boolean scrolled;
    /**
     * Per soft key, the last text and its rendered image; the image is rebuilt only when the text
     * changes.
     */
    private String[] labelText = new String[2];
    private Image[] labelImage = new Image[2];

    /**
     * Lays out cell i at column i % 3 and row i / 3, 34 px apart from (10, 137); for example i = 4
     * gives (44, 171) with code 106. controlAt hit-tests the same grid with its own arithmetic.
     */
    static TouchHandler create(GameCanvas canvas) {
        TouchHandler touch = new TouchHandler();
        touch.canvas = canvas;
        for (int i = 0; i < 9; i++) {
            int[] button = touch.buttons[i];
            button[0] = 10 + i % 3 * 34;
            button[1] = 137 + i / 3 * 34;
            button[2] = 34;
            button[3] = 34;
            button[4] = 102 + i;
        }
        return touch;
    }

    /**
     * Records the list and the drag origin before the hit test, so handleTap can tell whether the
     * tap both began and ended on this list.
     */
    synchronized void press(int x, int y) {
        pressedList = listShown();
        dragY = y;
        scrolled = false;
        current = controlAt(x, y);
        if (current != -1) {
            hold(current);
        }
    }

    /** Sliding onto another control lets go of the one before (the d-pad changes direction). */
    synchronized void drag(int x, int y) {
        int control = controlAt(x, y);
        // Scrolls only when neither the press nor this point is on a control, on screen 14 without
        // a prompt. The division truncates, so moves under 50 px change nothing and dragY stays at
        // the last step. For example, going up from y 200 to 140 gives one row and dragY becomes
        // 140. The row is clamped to 0..last, and last is 0 for a list no longer than a page.
        if (control == -1 && current == -1 && GameCanvas.screenId == 14 && !GameCanvas.confirming) {
            // dragging the pause list scrolls it a row (50 px) at a time, to the rows past its page
            int rows = (dragY - y) / 50;
            if (rows != 0) {
                int last = Math.max(0, GameCanvas.actions[1].length - GameCanvas.pageSize);
                GameCanvas.scrollRow = Math.max(0, Math.min(last, GameCanvas.scrollRow + rows));
                dragY = y;
                scrolled = true;
            }
        }
        // Moves within one control, or over empty space, change nothing and send no key again.
        if (control == current) {
            return;
        }
        if (current != -1) {
            // Only the pointer flag drops; the old key stays down until update() releases it.
            pointer[current] = false;
        }
        current = control;
        if (control != -1) {
            hold(control);
        }
    }

    /** Pointer up: lets go of the control there; elsewhere picks the list row. Far off: all. */
    synchronized void handleTap(int x, int y) {
        // Cleared first, so a release that picks no row reports -1.
        tappedRow = -1;
        // A point more than 50 px outside the 400x240 area drops every control and picks no row.
        if (x < -50 || y < -50 || x > 450 || y > 290) {
            for (int i = 0; i < pointer.length; i++) {
                pointer[i] = false;
            }
            current = -1;
            return;
        }
        int control = controlAt(x, y);
        if (current != -1) {
            pointer[current] = false;
        }
        int pressed = current;
        current = -1;
        if (control != -1) {
            pointer[control] = false;
            // About's BACK is skipped by hold, so it is sent here, and only when the press also
            // began on it.
            if (control == 1 && pressed == 1 && GameCanvas.screenId == 6) {
                send(control);
            }
            return;
        }
        // only a tap that also began on this list, not on a control or on the screen before
        int row = pressed == -1 && !scrolled && pressedList == listShown() ? rowAt(x, y) : -1;
        if (row == -1) {
            return;
        }
        GameCanvas.cursor = row;
        confirmedIndex = row;
        // On the pause screen this is relative to the scroll: row 7 with scrollRow 5 gives 2.
        tappedRow = GameCanvas.screenId == 14 ? row - GameCanvas.scrollRow : row;
    }

    /** Once per paint: releases what the pointer let go (pressed a paint before at least). */
    synchronized void update() {
        // frames counts only while a key is down and the pointer has let go, and send reset it to
        // 0. So the first update after the release brings it to 1, and the second sends
        // keyReleased. The canvas therefore sees the key held through at least one full paint.
        boolean released = false;
        for (int i = 0; i < down.length; i++) {
            if (down[i] && !pointer[i] && ++frames[i] > 1) {
                canvas.keyReleased(CODES[i]);
                down[i] = false;
                released = true;
            }
        }
        activeButton = -1;
        // If anything was released this pass, every key still down is pressed again, because
        // keyReleased clears all held keys.
        for (int i = 0; i < down.length; i++) {
            if (down[i]) {
                if (released) {
                    canvas.keyPressed(CODES[i]);
                }
                if (i >= PAD) {
                    activeButton = i - PAD;
                }
            }
        }
    }

    /**
     * Reports down[], meaning what the canvas was sent, not the pointer; control must be 0..22.
     */
    boolean isHeld(int control) {
        return down[control];
    }

    /** The page arrows of the screens that page with left and right. */
    void paintPageArrows(Graphics g) {
        // Two white triangles at the side edges, pointing outward, on screens 5 and 37 only.
        if (GameCanvas.screenId == 5 || GameCanvas.screenId == 37) {
            g.setColor(0xFFFFFF);
            GameCanvas.fillTriangleFlipped(g, 12, 120, 32, 104, 32, 136);
            GameCanvas.fillTriangleFlipped(g, 388, 120, 368, 104, 368, 136);
        }
    }

    void paintKeys(Graphics g) {
        int[] labels = labels();
        // the whole screen: a text screen leaves the clip on its text
        g.setClip(0, 0, 240, 400);
        for (int i = 0; i < 2; i++) {
            if (labels[i] != -1) {
                // The boxes match controlAt's soft-key zones (x < 72 or x >= 328, y >= 208) and
                // are lighter while the key is down; the outline is 1 px smaller, so its right and
                // bottom edges stay inside the fill.
                g.setColor(down[i] ? 0x6060A0 : 0x303050);
                GameCanvas.fillRectFlipped(g, i * 328, 208, 72, 32);
                g.setColor(0xC0C0FF);
                GameCanvas.drawRectFlipped(g, i * 328, 208, 71, 31);
            }
        }
    }

    /**
     * Draws the soft keys' bank-0 texts with the device font, rotated like everything: white on
     * black, the brightness kept as alpha, drawn as an Image (the emulator's drawRGB ignores alpha).
     */
    void paintLabels(Graphics g) {
        int[] labels = labels();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int h = font.getHeight();
        for (int i = 0; i < 2; i++) {
            if (labels[i] == -1) {
                continue;
            }
            String text = GameCanvas.readString(0, labels[i]);
            if (!text.equals(labelText[i])) {
                // The width is kept between 1 and 70: at least 1 even for an empty text, and
                // within the 72-px key.
                int w = Math.max(1, Math.min(70, font.stringWidth(text)));
                labelText[i] = text;
                labelImage[i] = BitmapFont.textImage(text, font, w, 0xFFFFFF);
            }
            int w = labelImage[i].getWidth();
            // landscape top-left (x, y) of a w x h block is the device's (240 - y - h, x), turned 90 degrees
            g.drawRegion(labelImage[i], 0, 0, w, h, 5, BitmapFont.mirrorBase - (224 - h / 2) - h, i * 328 + 36 - w / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The pointer flag is always set, so update() keeps the key down until the pointer lets go.
     */
    private void hold(int control) {
        pointer[control] = true;
        // About (6) reads BACK only while the pointer is up, so there that key is sent at the release
        if (!(control == 1 && GameCanvas.screenId == 6)) {
            send(control);
        }
    }

    private void send(int control) {
        // The guard stops a second keyPressed when the pointer slides back onto a control that is
        // still down; resetting frames restarts the release delay.
        if (!down[control]) {
            down[control] = true;
            frames[control] = 0;
            canvas.keyPressed(CODES[control]);
        }
    }

    /**
     * The bank-0 ids of the soft-key labels the canvas reads on the screen shown: {left (OK),
     * right (BACK)}, -1 where it reads none (that key is then not there).
     */
    private static int[] labels() {
        int left = -1;
        int right = -1;
        switch (GameCanvas.screenId) {
        case 2:
        case 12:
        case 14: {
            // The list whose labels apply: 5 for a prompt or screen 12, 1 on the pause screen,
            // otherwise the current menu. For example, screen 2 with menu 9 gets right 17 and left
            // 16.
            int menu = GameCanvas.confirming || GameCanvas.screenId == 12 ? 5 : GameCanvas.screenId == 14 ? 1 : GameCanvas.menuId;
            if (menu == 1 || menu == 8 || menu == 2 || menu == 9 || menu == 4 || menu == 0 || menu == 3 || GameCanvas.confirming) {
                right = 17;
            }
            left = menu != 1 && menu != 0 && menu != 8 && menu != 2 && menu != 4 && menu != 5 && menu != 3 ? 16 : 60;
            break;
        }
        case 5:
        case 6:
        case 34:
        case 37:
        case 38:
        case 40:
        case 301:
            right = 17;
            break;
        case 19:
        case 20:
        case 33:
        case 39:
            left = 16;
            right = 17;
            break;
        case 13:
        case 30:
            left = 14;
            right = 15;
            break;
        case 15:
        case 24:
        case 25:
        case 27:
            left = 16;
            break;
        case 302:
            left = 14;
            break;
        case 41:
            left = 60;
            break;
        }
        // Screens without a case get {-1, -1}, with no soft keys. The array is new on every call.
        return new int[] {left, right};
    }

    /** The control at a point, where the canvas shows it on the screen shown; -1 none. */
    private static int controlAt(int x, int y) {
        int[] labels = labels();
        // A soft-key zone counts only where a label is shown; a point at y >= 208 between the
        // zones falls through to the screen's own controls.
        if (y >= 208 && (x < 72 && labels[0] != -1 || x >= 328 && labels[1] != -1)) {
            return x < 72 ? 0 : 1;
        }
        int screen = GameCanvas.screenId;
        // Checks run in order and the first match wins. On level 1, the action (10) and prompt (5)
        // share the spot at (327, 202), and the action takes it when it is available.
        if (screen == 8 || screen == 21) {
            if (near(x, y, 380, 20)) {
                return 13;
            }
            if (screen == 21) {
                // Screen 21 has no d-pad: the whole screen acts as the middle control, except the
                // skip spot while a script dialog is open.
                return GameCanvas.scriptDialogOpen && near(x, y, 380, 220) ? 12 : 7;
            }
            Sprite player = GameCanvas.player;
            if (player.state == 174 || GameCanvas.inCutscene()) {
                return -1;
            }
            boolean level1 = GameCanvas.currentLevel == 1;
            if (Sprite.actionAvailable && player.mode != 0 && player.mode != 1 && player.state != 230 && player.state != 231
                    && (level1 ? near(x, y, 327, 202) : near(x, y, 377, 117))) {
                return 10;
            }
            if ((level1 ? Sprite.promptPending : GameCanvas.isActionable()) && near(x, y, 327, 202)) {
                return 5;
            }
            if (!level1 && GameCanvas.canUseItem() && near(x, y, 377, 157)) {
                return 11;
            }
            if (!level1 && x >= 10 && x < 112 && y >= 137 && y < 239) {
                // For example, (80, 200) gives row 1 and column 2, so control 19, code 107, the
                // same as buttons[5].
                return PAD + (y - 137) / 34 * 3 + (x - 10) / 34;
            }
            return -1;
        }
        if (screen == 2 || screen == 12 || screen == 14 || screen == 33 || screen == 34 || screen == 39) {
            // List screens have no controls besides the soft keys, so taps fall to rowAt.
            return -1;
        }
        // Other screens split into left (under 80, code 105), middle (106) and right (320 and up,
        // 107) strips.
        return x < 80 ? 6 : x >= 320 ? 8 : 7;
    }

    /** Which list is on screen: the screen, and the menu or the prompt. */
    private static int listShown() {
        // For example, screen 14 with menu 1 gives 14001, and with a prompt shown 14999; ids stay
        // distinct while menuId is below 999.
        return GameCanvas.screenId * 1000 + (GameCanvas.confirming ? 999 : GameCanvas.menuId);
    }

    private static boolean near(int x, int y, int cx, int cy) {
        // A 40x40 box, half-open: cx - 20 included, cx + 20 not.
        return x >= cx - 20 && x < cx + 20 && y >= cy - 20 && y < cy + 20;
    }

    /** The row of the list on screen at a height, laid out as showList/drawMenuItems do; -1 none. */
    private static int rowAt(int tx, int ty) {
        int screen = GameCanvas.screenId;
        int menu;
        int y;
        if (screen == 33) {
            // Two fixed 50-px rows: 77-126 and 127-176. Row 0 answers only when unlocked or on
            // level 6.
            int row = ty >= 77 && ty < 127 ? 0 : ty >= 127 && ty < 177 ? 1 : -1;
            return row == 0 && !Sprite.unlocked && GameCanvas.currentLevel != 6 ? -1 : row;
        } else if (screen == 34) {
            menu = 5;
            y = 150;
        } else if (screen == 12) {
            menu = 5;
            y = 95;
        } else if (screen == 39) {
            menu = 10;
            y = 65;
        } else if (screen == 2 || screen == 14) {
            if (GameCanvas.confirming) {
                menu = 5;
                y = 140;
            } else if (screen == 14) {
                menu = 1;
                y = 75;
            } else {
                menu = GameCanvas.menuId;
                y = menu == 0 || menu == 3 ? 60 : menu == 9 || menu == 8 ? 85 : menu == 2 ? 50 : menu == 4 ? 120 : 110;
            }
        } else {
            return -1;
        }
        if (menu == 2) {
            int[] counts = GameCanvas.levelGroupStarts;
            int group = GameCanvas.levelGroup;
            int flag = GameCanvas.unlockedLevels[GameCanvas.slotIndex];
            // Levels open in this group: min(flag, counts[group + 1]) - counts[group]; rows at or
            // past it return -1.
            int open = (flag - 1 < counts[group + 1] ? flag : counts[group + 1]) - counts[group];
            int shown = 0;
            for (int level = 0; level < counts[group + 1]; level++) {
                // Each level above the cursor's window of visibleRows moves the base up 24 px.
                // Only the next visibleRows levels are hit-tested, 32 px tall and centred on their
                // y.
                if (GameCanvas.cursor - level > GameCanvas.visibleRows - 1) {
                    y -= 24;
                } else if (++shown <= GameCanvas.visibleRows) {
                    int rowY = y + level * 32;
                    if (ty >= rowY - 16 && ty < rowY + 16) {
                        return level < open ? level : -1;
                    }
                }
            }
            return -1;
        }
        int[] actions = GameCanvas.actions[menu];
        // The pause list uses 50-px rows and the others 39 px; while scrolling, only pageSize rows
        // from scrollRow are on screen.
        int spacing = screen == 14 ? 50 : 39;
        int first = GameCanvas.scrolling ? GameCanvas.scrollRow : 0;
        int end = GameCanvas.scrolling ? first + GameCanvas.pageSize : actions.length;
        int drawn = 0;
        for (int row = first; row < actions.length && row < end; row++) {
            boolean mainMenu = menu == 0 || menu == 3;
            // Main-menu entries 28 and 64 that Dialog rules out take no slot.
            if (mainMenu && (!Dialog.isAvailable() && actions[row] == 28 || !Dialog.canOpen() && actions[row] == 64)) {
                continue;
            }
            int rowY = y + spacing * drawn;
            // When shown, these two are hit-tested in a 130x16 band centred on x 200, yet they
            // still count toward drawn and toward the main menu's pageSize limit.
            if (mainMenu && (actions[row] == 28 || actions[row] == 64)) {
                // drawn at the bottom, centred, where the canvas lights its bar
                rowY = actions[row] == 28 && Dialog.canOpen() ? 212 : 228;
                if (tx >= 135 && tx < 265 && ty >= rowY - 8 && ty < rowY + 8) {
                    return row;
                }
            } else if (ty >= rowY - spacing / 2 && ty < rowY + spacing / 2) {
                return row;
            }
            drawn++;
            if (mainMenu && drawn >= GameCanvas.pageSize) {
                break;
            }
            if (GameCanvas.scrolling) {
                // drawn wraps at pageSize while scrolling.
                drawn %= GameCanvas.pageSize;
            }
        }
        return -1;
    }
}
