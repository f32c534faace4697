import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Renderable, GameTicker, Runnable {
    private static Sprite menuFont;
    private static Sprite valueFont;
    public static Sprite[] sprites;
    private static Graphics screenGraphics;
    public static boolean running;
    public static int state;
    public static int frameCount;
    public static int pressedKeys;
    private static boolean scriptActive;
    public static int lastKey;
    public static Actor player;
    public static boolean overlay;
    private static int[] specialItemInfo;
    private static Sprite backgroundSprite;
    public static int restrictMode;
    public static int[] unlockedLevels;
    public static int[] worldProgress;
    public static boolean paused;
    public static int currentWorld;
    public static int subState;
    public static int selectedIndex;
    private static int[][] menuItems;
    private static int blinkTick;
    private static boolean confirmBlink;
    public static int scriptTimer;
    public static Actor hero;
    private static int visibleRows;
    public static int scrollTop;
    private static int pageSize;
    private static boolean scrolling;
    private static byte[][][] scripts;
    private static short[] scriptIds;
    private static short[] scriptPositions;
    private static int[][] scriptLengths;
    public static boolean scriptsSuspended;
    private static boolean scriptWaiting;
    private static boolean scriptSkipping;
    private static int[] scriptRegisters;
    static byte[] saveData;
    private static int[] worldLevelRanges;
    private static int worldIndex;
    private static MenuCursor menuCursor;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    public static int activeScript;

    // Writes a little-endian int and returns the offset after it.
    static int writeInt(byte[] buffer, int offset, int value) {
        // The value 0x12345678 is stored as 78 56 34 12, and offset + 4 is returned. The buffer
        // needs four bytes free from offset, or an ArrayIndexOutOfBoundsException is thrown.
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
        // The cast keeps the sign, so bytes 0xFF, 0xFF read as -1, not 65535. Masking each byte
        // stops the low byte's sign bits from spreading into the high byte.
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    // Reads a little-endian int.
    static int readInt(byte[] buffer, int offset) {
        // Each byte is masked before shifting so a negative byte cannot smear ones into the higher
        // bits; bytes 01 02 03 04 read as 0x04030201.
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
    }

    /**
     * row indexes menuItems[menu], and the entry found there is the text id looked up in table 0.
     */
    private static String menuText(int menu, int row) {
        return getText(0, menuItems[menu][row]);
    }

    private static void drawBackground(int mode) {
        screenGraphics.setClip(0, 0, 240, 400);
        screenGraphics.setColor(51);
        fillRect(screenGraphics, 0, 0, 400, 240);
        // States 12, 13 and 14 get only the flat fill, with no background sprite.
        if (mode == 1 && state != 12 && state != 13 && state != 14) {
            // The background is loaded on first use and then kept.
            if (backgroundSprite == null) {
                loadBackground();
            }
            if (state == 23) {
                System.out.println("9999999999");
                backgroundSprite.drawFrame(screenGraphics, 1, 200, 120, 0, 0, 0);
                return;
            }
            System.out.println("8888888888.........");
            backgroundSprite.drawFrame(screenGraphics, 1, 200, 120, 0, 0, 0);
        }
    }

    private static void setupMenuScroll(int menu, int y, int unused) {
        if (menu == 0 || menu == 1 || menu == 2 || menu == 3 || menu == 4 || menu == 5 || menu == 10) {
            int length = menuItems[menu].length;
            // Only menus 0, 1 and 3 scroll; menus 2, 4, 5 and 10 show every row.
            if (menu != 0 && menu != 3 && menu != 1 && menu != 10 || menu == 10) {
                scrolling = false;
            } else {
                scrolling = true;
                // pageSize only changes when the list is longer than the current page. Menu 1 then
                // pages by 3 and menus 0 and 3 page by 6; otherwise the earlier value stays.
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
        // Menu 999 only resets the clip and does not touch the scroll settings.
        if (menu == 999) {
            screenGraphics.setClip(0, 0, 240, 400);
        }
    }

    private static void prepareMenu(int menu, int x, int y) {
        setupMenuScroll(menu, y, 0);
    }

    /**
     * The scroll settings must be set before drawing, because drawMenuItems reads scrolling and
     * pageSize.
     */
    private static void drawMenu(int menu, int x, int y) {
        setupMenuScroll(menu, y, 0);
        drawMenuItems(menu, x, y);
    }

    private static void drawMenuItems(int menu, int x, int y) {
        x -= 15;
        if (menu == 2) {
            // level selection list with stars
            menuFont.setPalette(3);
            menuFont.drawString(screenGraphics, getText(0, 3), 200, 20, 17);
            // Caps the unlocked count at the number of levels in this world; with 10 levels and 12
            // unlocked, 10 is used.
            int unlocked = unlockedLevels[currentWorld] - 1 < worldLevelRanges[worldIndex + 1] ? unlockedLevels[currentWorld] : worldLevelRanges[worldIndex + 1];
            int shown = 0;
            for (int level = 0; level < worldLevelRanges[worldIndex + 1]; level++) {
                // Rows more than visibleRows - 1 above the selection are skipped, and each one
                // shifts the list up by 24 so the selection stays in view.
                if (selectedIndex - level > visibleRows - 1) {
                    y -= 24;
                } else {
                    shown++;
                    // At most visibleRows rows are drawn, counted from the first row not skipped.
                    if (shown <= visibleRows) {
                        int rowY = y + level * 32;
                        // The cursor row flashes by switching frames on even blink ticks.
                        if (menuCursor.index == level && blinkTick % 2 == 0) {
                            sprites[25].drawFrameAnchored(screenGraphics, 41, 155, rowY + 4 - 12, 0, 0, 0, 3);
                        } else {
                            sprites[25].drawFrameAnchored(screenGraphics, 40, 165, rowY + 4 - 12 + 10, 0, 0, 0, 3);
                        }
                        // Level numbers are 1-based and offset by the world's first level. With a
                        // range start of 10, row 0 reads as level 11.
                        String label = new StringBuffer().append(menuText(2, 0)).append(" ").append(level + worldLevelRanges[worldIndex] + 1).toString();
                        if (level < unlocked) {
                            menuFont.setPalette(3);
                        } else {
                            menuFont.setPalette(2);
                        }
                        if (blinkTick % 2 == 0 && menuCursor.index == level) {
                            menuFont.setPalette(selectedIndex == level ? 4 : 3);
                        }
                        menuFont.drawString(screenGraphics, label, 166, rowY, 3);
                        for (int star = 0; star < 3; star++) {
                            if (isStarEarned(level, star + 0)) {
                                // The three stars sit at x = 260, 280 and 300. Earned stars use
                                // frames 34 to 36, missing ones 37 to 39.
                                sprites[25].drawFrameAnchored(screenGraphics, star + 34, 260 + star * 20, rowY + (state == 2 ? 0 : 5), 0, 0, 0, 6);
                            } else {
                                sprites[25].drawFrameAnchored(screenGraphics, star + 37, 260 + star * 20, rowY + (state == 2 ? 0 : 5), 0, 0, 0, 6);
                            }
                        }
                    }
                }
            }
            // The scroll arrows appear only when more levels are unlocked than fit on screen.
            if (unlocked > visibleRows) {
                sprites[25].drawFrame(screenGraphics, 1, 200, 83, 0, 0, 0);
                sprites[25].drawFrame(screenGraphics, 3, 200, 216, 0, 0, 0);
            }
        } else {
            if (subState == 8 && !overlay) {
                menuFont.setPalette(3);
                menuFont.drawString(screenGraphics, getText(0, 4), 200, y - 55 - 10, 17);
            }
            int drawn = 0;
            int end;
            // A non-scrolling menu resets scrollTop to 0 so the whole list draws from the top.
            if (scrolling) {
                end = scrollTop + pageSize;
            } else {
                end = menuItems[menu].length;
                scrollTop = 0;
            }
            for (int row = scrollTop; row < menuItems[menu].length && row < end; row++) {
                // In menus 0 and 3, item 28 is hidden without the full game and item 64 is hidden
                // without extras. Hidden rows do not advance drawn, so no gap is left.
                if (menu != 0 && menu != 3 || (Unlocker.hasFullGame() || menuItems[menu][row] != 28) && (Unlocker.hasExtras() || menuItems[menu][row] != 64)) {
                    // Rows are 39 apart, or 50 in state 14 once the next line applies; in state 14
                    // the third visible row sits at y + 100.
                    int rowY = y + (39 + (state == 14 ? 12 : 0)) * drawn;
                    if (state == 14) {
                        rowY = y + (38 + (state == 14 ? 12 : 0)) * drawn;
                    }
                    int frame = menu != 0 && menu != 3 && menu != 9 ? 40 : 27;
                    if (menu != 5 && selectedIndex == row) {
                        if (state == 14) {
                            if (menuCursor.index == row - scrollTop && blinkTick % 2 == 0) {
                                sprites[25].drawFrameAnchored(screenGraphics, 41, 190, rowY - 6 - 4, 0, 0, 0, 3);
                            } else {
                                sprites[25].drawFrameAnchored(screenGraphics, 40, 200, rowY - 6 - 4 + 10, 0, 0, 0, 3);
                            }
                            if (blinkTick % 2 == 0 && confirmBlink) {
                                sprites[25].drawFrameAnchored(screenGraphics, 41, 190, rowY - 6 - 4, 0, 0, 0, 3);
                            }
                        } else if (menu != 0 && menu != 3 && menu != 9) {
                            if (menu == 10) {
                                if (menuCursor.index == row && blinkTick % 2 == 0) {
                                    sprites[25].drawFrameAnchored(screenGraphics, 41, 190, rowY + 4 - 12, 0, 0, 0, 3);
                                } else {
                                    sprites[25].drawFrameAnchored(screenGraphics, 40, 200, rowY + 4 - 12 + 10, 0, 0, 0, 3);
                                }
                                if (blinkTick % 2 == 0 && confirmBlink) {
                                    sprites[25].drawFrameAnchored(screenGraphics, 41, 190, rowY + 4 - 12, 0, 0, 0, 3);
                                }
                            } else {
                                if (menuCursor.index == row && blinkTick % 2 == 0) {
                                    sprites[25].drawFrameAnchored(screenGraphics, 41, 190, rowY + 4 - 12, 0, 0, 0, 3);
                                } else {
                                    sprites[25].drawFrameAnchored(screenGraphics, 40, 200, rowY + 4 - 12 + 10, 0, 0, 0, 3);
                                }
                                if (blinkTick % 2 == 0 && confirmBlink) {
                                    sprites[25].drawFrameAnchored(screenGraphics, 41, 190, rowY + 4 - 12, 0, 0, 0, 3);
                                }
                            }
                        } else if (menuItems[menu][row] != 28 && menuItems[menu][row] != 64) {
                            if (menuCursor.index == row && blinkTick % 2 == 0) {
                                sprites[25].drawFrameAnchored(screenGraphics, frame, 400, rowY + 4 - 11, 0, 0, 0, 10);
                            }
                            if (blinkTick % 2 == 0 && confirmBlink) {
                                sprites[25].drawFrameAnchored(screenGraphics, frame, 400, rowY + 4 - 11, 0, 0, 0, 10);
                            }
                        } else {
                            screenGraphics.setColor(16777215);
                            if (!Unlocker.hasExtras() && menuItems[menu][row] == 28) {
                                if (menuCursor.index == row && blinkTick % 2 == 0) {
                                    fillRect(screenGraphics, 135, 220, 130, 16);
                                }
                            } else if (Unlocker.hasExtras() && menuItems[menu][row] == 64) {
                                if (menuCursor.index == row && blinkTick % 2 == 0) {
                                    fillRect(screenGraphics, 135, 220, 130, 16);
                                }
                            } else if (menuItems[menu][row] == 28 && menuCursor.index == row && blinkTick % 2 == 0) {
                                fillRect(screenGraphics, 135, 204, 130, 16);
                            }
                        }
                    } else {
                        if (state == 14 && !overlay) {
                            sprites[25].drawFrameAnchored(screenGraphics, 40, 200, rowY - 6 - 4 + 10, 0, 0, 0, 3);
                        }
                        if (state == 39) {
                            sprites[25].drawFrameAnchored(screenGraphics, 40, 200, rowY + 4 - 12 + 10, 0, 0, 0, 3);
                        }
                        if (subState == 8 && !overlay) {
                            sprites[25].drawFrameAnchored(screenGraphics, 40, 200, rowY + 4 - 12 + 10, 0, 0, 0, 3);
                        }
                    }
                    String label = menuText(menu, row);
                    if (menu != 0 && menu != 3 && menu != 9) {
                        menuFont.setPalette(3);
                    } else if (blinkTick % 2 == 0) {
                        if (menuCursor.index == row) {
                            valueFont.setPalette(selectedIndex == row ? 4 : 3);
                        } else {
                            valueFont.setPalette(3);
                        }
                    } else {
                        valueFont.setPalette(3);
                    }
                    if ((menu == 0 || menu == 3) && (Unlocker.hasFullGame() && menuItems[menu][row] == 28 || Unlocker.hasExtras() && menuItems[menu][row] == 64)) {
                        menuFont.setPalette(1);
                    }
                    if (menuItems[menu][row] == 62) {
                        if (blinkTick % 2 == 0) {
                            if (menuCursor.index == row - scrollTop) {
                                menuFont.setPalette(selectedIndex == row ? 4 : 3);
                            } else {
                                menuFont.setPalette(3);
                            }
                        } else {
                            menuFont.setPalette(3);
                        }
                        if (state == 14) {
                            menuFont.drawString(screenGraphics, new StringBuffer().append(label).append(": ").append(getText(0, soundEnabled ? 21 : 22)).toString(),
                                    200, rowY + 4 - 6, 3);
                        } else {
                            menuFont.drawString(screenGraphics, new StringBuffer().append(label).append(": ").append(getText(0, soundEnabled ? 21 : 22)).toString(),
                                    200, rowY, 3);
                        }
                    } else if (menuItems[menu][row] == 61) {
                        if (blinkTick % 2 == 0) {
                            if (menuCursor.index == row - scrollTop) {
                                menuFont.setPalette(selectedIndex == row ? 4 : 3);
                            } else {
                                menuFont.setPalette(3);
                            }
                        } else {
                            menuFont.setPalette(3);
                        }
                        if (state == 14) {
                            menuFont.drawString(screenGraphics, new StringBuffer().append(label).append(": ").append(getText(0, musicEnabled ? 21 : 22)).toString(),
                                    200, rowY + 4 - 6, 3);
                        } else {
                            menuFont.drawString(screenGraphics, new StringBuffer().append(label).append(": ").append(getText(0, musicEnabled ? 21 : 22)).toString(),
                                    200, rowY, 3);
                        }
                    } else if (menu == 4) {
                        // The palette is saved and then restored below, so the dimmed row 2 colour
                        // does not carry into later rows.
                        int savedPalette = menuFont.getPalette();
                        if (row == 2) {
                            if (saveData[20] < 16 && menu == 4) {
                                menuFont.setPalette(2);
                            }
                        }
                        if (state == 14) {
                            menuFont.drawString(screenGraphics, label, 200, rowY + 4, 3);
                        } else if (menu == 4) {
                            menuFont.drawString(screenGraphics, label, 200, rowY + 4, 3);
                        } else {
                            valueFont.drawString(screenGraphics, label, 390, rowY + 4, 10);
                        }
                        menuFont.setPalette(savedPalette);
                    } else {
                        if (menu != 5) {
                            if (state == 14) {
                                if (blinkTick % 2 == 0) {
                                    if (menuCursor.index == row - scrollTop) {
                                        menuFont.setPalette(4);
                                    } else {
                                        menuFont.setPalette(3);
                                    }
                                } else {
                                    menuFont.setPalette(3);
                                }
                                menuFont.drawString(screenGraphics, label, 200, rowY + 4 - 6, 3);
                            } else if (menu != 0 && menu != 3 && menu != 9) {
                                if (menu == 10) {
                                    menuFont.setPalette(3);
                                    if (blinkTick % 2 == 0) {
                                        if (menuCursor.index == row) {
                                            menuFont.setPalette(selectedIndex == row ? 4 : 3);
                                        } else {
                                            menuFont.setPalette(3);
                                        }
                                    } else {
                                        menuFont.setPalette(3);
                                    }
                                    if (isMenuItemDisabled(row)) {
                                        menuFont.setPalette(1);
                                    }
                                    if (restrictMode == 1 && row == 1) {
                                        menuFont.setPalette(2);
                                    }
                                    menuFont.drawString(screenGraphics, label, x, rowY + 3, 3);
                                } else {
                                    if (blinkTick % 2 == 0) {
                                        if (menuCursor.index == row) {
                                            menuFont.setPalette(selectedIndex == row ? 4 : 3);
                                        } else {
                                            menuFont.setPalette(3);
                                        }
                                    } else {
                                        menuFont.setPalette(3);
                                    }
                                    menuFont.drawString(screenGraphics, label, 200, rowY, 3);
                                }
                            } else if (!Unlocker.hasExtras() && menuItems[menu][row] == 28) {
                                menuFont.drawString(screenGraphics, label, 200, 224, 17);
                            } else if (Unlocker.hasExtras() && menuItems[menu][row] == 64) {
                                menuFont.drawString(screenGraphics, label, 200, 224, 17);
                            } else if (menuItems[menu][row] == 28) {
                                menuFont.drawString(screenGraphics, label, 200, 208, 17);
                            } else {
                                valueFont.drawString(screenGraphics, label, 390, rowY + 4, 10);
                            }
                        } else {
                            if (selectedIndex == row) {
                                if (menuCursor.index == row && blinkTick % 2 == 0) {
                                    sprites[25].drawFrameAnchored(screenGraphics, 41, 188, rowY - 4, 0, 0, 0, 3);
                                } else {
                                    sprites[25].drawFrameAnchored(screenGraphics, 40, 198, rowY - 4 + 10, 0, 0, 0, 3);
                                }
                                if (blinkTick % 2 == 0 && confirmBlink) {}
                            } else {
                                sprites[25].drawFrameAnchored(screenGraphics, 40, 198, rowY - 4 + 10, 0, 0, 0, 3);
                            }
                            if (blinkTick % 2 == 0 && menuCursor.index == row) {
                                menuFont.setPalette(selectedIndex == row ? 4 : 3);
                            }
                            menuFont.drawString(screenGraphics, label, 200, rowY + 4, 3);
                        }
                        // Records the y of item 28 in slot 0 and whether it is selected in slot 2;
                        // slot 1 is not touched here.
                        if (Unlocker.hasFullGame() && menuItems[menu][row] == 28) {
                            specialItemInfo[0] = rowY + 4;
                            if (selectedIndex == row) {
                                specialItemInfo[2] = 1;
                            } else {
                                specialItemInfo[2] = 0;
                            }
                        }
                    }
                    drawn++;
                    // Menus 0 and 3 stop after one page of visible rows.
                    if ((menu == 0 || menu == 3) && drawn >= pageSize) {
                        break;
                    }
                    // While scrolling, the drawn count wraps at pageSize, so row positions repeat
                    // within a single page.
                    if (scrolling) {
                        drawn %= pageSize;
                    }
                }
            }
        }
        if (menu == 1 || menu == 8 || menu == 2 || menu == 9 || menu == 4 || menu == 0 || menu == 3 || overlay) {
            getText(0, 17);
        }
        if (menu != 1 && menu != 0 && menu != 8 && menu != 2 && menu != 4 && menu != 5 && menu != 3) {
            getText(0, 16);
            return;
        }
        getText(0, 60);
    }

    // Moves the scroll position with the keys, wrapping between 0 and 7.
    private static void handleScrollKeys(int count) {
        // A count of zero or less leaves the scroll position unchanged.
        if (count <= 0) {
            return;
        }
        // Up is checked before down, so one call moves at most one step. When both are held, only
        // up takes effect.
        if (isKeyPressed(16388)) {
            consumeKeys(16);
            if (scrollTop == 0) {
                scrollTop = 7;
                return;
            }
            scrollTop--;
            return;
        }
        if (isKeyPressed(33024)) {
            consumeKeys(16);
            if (scrollTop == 7) {
                scrollTop = 0;
                return;
            }
            scrollTop++;
        }
    }

    private static void resetScripts() {
        scriptsSuspended = false;
        for (int i = 0; i < scriptPositions.length; i++) {
            // A position of -1 marks a script idle; isScriptRunning treats any position of 0 or
            // more as running.
            scriptPositions[i] = -1;
        }
        for (int i = 0; i < scriptIds.length; i++) {
            byte[][] parts = scripts[i];
            for (int j = 0; j < parts.length; j++) {
                byte[] part = parts[j];
                // length is stored in the last two bytes, little-endian
                scriptLengths[i][j] = (part[part.length - 2] & 0xff) + ((part[part.length - 1] & 0xff) << 8);
            }
        }
    }

    /**
     * Starting a script makes it the active one and clears pending input, so keys held beforehand
     * do not act on its first step.
     */
    public static void startScript(int script) {
        activeScript = script;
        scriptActive = true;
        // Position 0 marks this script as running. The index must be valid, so a -1 from
        // findScript has to be checked first.
        scriptPositions[script] = 0;
        scriptTimer = 48;
        scriptSkipping = false;
        clearInput();
        // The registers are created only once, with register 1 starting at -1. Later starts keep
        // whatever values are already there.
        if (scriptRegisters == null) {
            (scriptRegisters = new int[4])[1] = -1;
        }
        scriptWaiting = false;
        // The hero's movement is zeroed so it does not keep drifting while the script runs.
        hero.moveX = 0;
        hero.moveY = 0;
    }

    private static void resumeScripts() {
        scriptsSuspended = false;
    }

    public static int findScript(int id) {
        // Returns the first slot whose id matches, or -1 when none does.
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isScriptRunning() {
        // A suspended script system reports nothing running, even when some positions are still 0
        // or more.
        if (scriptsSuspended) {
            return false;
        }
        if (scriptPositions != null) {
            for (int i = 0; i < scriptPositions.length; i++) {
                if (scriptPositions[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
