/*
 * Drives the touch overlay with pointer events in the landscape layout the canvas rotates from the
 * portrait device, and calls some TouchHandler methods directly during play. Tests run in name
 * order and share one game: the a-tests start from the main menu, while b, c and d need a level in
 * play, which inPlay sets up or reuses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The touch overlay through the running canvas: menu rows by pointer, then the controls in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchHandlerTest {
    /** A pointer tap at landscape (x, y), sent as the device point the canvas rotates back. */
    static void tap(int x, int y) throws InterruptedException {
        GameCanvas canvas = GloftTDKM.canvas;
        // A landscape point (x, y) becomes device point (239 − y, x); for example, landscape (370,
        // 64) is sent as (175, 370).
        canvas.pointerPressed(239 - y, x);
        canvas.pointerReleased(239 - y, x);
        // Press and release come back to back, so the pause lets the canvas act on the tap before
        // the next one.
        Thread.sleep(300);
    }

    /** Main menu, then Play and the level intro by taps, until the level is in play. */
    static TouchHandler inPlay() throws Exception {
        GameHost.start();
        // A level already in play is reused as it is.
        if (GameCanvas.screenId != 8) {
            if (GameCanvas.screenId != 2) {
                assertTrue(GameHost.waitForScreen(18, 30000));
                // A tap at the screen's middle passes screen 18.
                tap(200, 120);
            }
            assertTrue(GameHost.waitFor(() -> GameCanvas.screenId == 2 && GameCanvas.menuId == 0, 5000));
            // Landscape (370, 64) is where the test expects the main menu's first row, which
            // starts the level intro.
            tap(370, 64);
            assertTrue(GameHost.waitForScreen(9, 5000));
            // The middle is tapped again and again, because the intro ignores taps for a while
            // before the level starts.
            assertTrue(GameHost.waitFor(() -> {
                try {
                    tap(200, 120);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return GameCanvas.screenId == 8;
            }, 20000));
        }
        // the level's opening script takes no input
        assertTrue(GameHost.waitFor(() -> !GameCanvas.inCutscene(), 10000));
        return GameHost.touch();
    }

    @Test
    public void aTapOnAMainMenuRowOpensThatRowsScreen() throws Exception {
        GameHost.start();
        assertTrue(GameHost.waitForScreen(18, 30000));
        tap(200, 120);
        assertTrue(GameHost.waitFor(() -> GameCanvas.screenId == 2 && GameCanvas.menuId == 0, 5000));
        // (370, 181) is where the test expects the row that opens screen 5, and (364, 224) the
        // back soft key.
        tap(370, 181);
        assertTrue(GameHost.waitForScreen(5, 3000));
        tap(364, 224);
        assertTrue(GameHost.waitFor(() -> GameCanvas.screenId == 2 && GameCanvas.menuId == 0, 3000));
    }

    @Test
    public void aaTheSoftKeysShowThroughTheClipATextScreenLeaves() throws Exception {
        GameHost.start();
        assertTrue(GameHost.waitFor(() -> GameCanvas.screenId == 2 && GameCanvas.menuId == 0, 30000));
        // A portrait 240×400 image, as the device sees the screen.
        Image image = Image.createImage(240, 400);
        Graphics g = image.getGraphics();
        // about and the ending's credits clip to their text lines, above the soft keys
        GameCanvas.setFlippedClip(g, 0, 60, 400, 134);
        GameHost.touch().paintKeys(g);
        int[] pixel = new int[1];
        // landscape (36, 223), inside the left key
        image.getRGB(pixel, 0, 1, 16, 36, 1, 1);
        assertEquals(0x303050, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void abAboutLeavesOnABackKeyHeldSomeFramesBeforeItsRelease() throws Exception {
        MenuJobsTest.toMainMenu();
        GameHost.pick(2);
        assertTrue(GameHost.waitFor(() -> GameCanvas.menuId == 8, 3000));
        GameHost.pick(3);
        assertTrue(GameHost.waitForScreen(6, 3000));
        Thread.sleep(300);
        // The back key is held 300 ms, many frames, before it is released.
        GloftTDKM.canvas.pointerPressed(239 - 224, 364);
        Thread.sleep(300);
        GloftTDKM.canvas.pointerReleased(239 - 224, 364);
        assertTrue(GameHost.waitFor(() -> GameCanvas.screenId == 2 && GameCanvas.menuId == 8, 3000));
        Thread.sleep(300);
        GameHost.tap(114);
    }

    @Test
    public void acRecordsOpenedFromThePauseMenuLeaveOnTheBackKey() throws Exception {
        MenuJobsTest.toMainMenu();
        GameCanvas.changeScreen(14);
        Thread.sleep(300);
        GameCanvas canvas = GloftTDKM.canvas;
        // Drags from landscape y 230 up to y 10 to scroll the pause list down.
        canvas.pointerPressed(239 - 230, 200);
        canvas.pointerDragged(239 - 10, 200);
        canvas.pointerReleased(239 - 10, 200);
        Thread.sleep(300);
        // Rows start at y 75 and are 50 high, so row 6 sits 6 − scrollRow rows below the first row
        // shown.
        tap(200, 75 + 50 * (6 - GameCanvas.scrollRow));
        assertTrue(GameHost.waitForScreen(38, 3000));
        tap(364, 224);
        assertTrue(GameHost.waitForScreen(14, 3000));
        GameCanvas.changeScreen(2);
        MenuJobsTest.toMainMenu();
    }

    @Test
    public void bAHeldPadDirectionStaysHeldAcrossAnotherControlsRelease() throws Exception {
        TouchHandler touch = inPlay();
        // Holds the control at (27, 188) and then the one at (327, 202). The first must show as
        // game key 0x1010 held, the second as control 5 held.
        touch.press(27, 188);
        touch.press(327, 202);
        assertTrue(GameHost.waitFor(() -> touch.isHeld(5) && GameCanvas.isHeld(0x1010), 2000));
        // Releasing at the second control's point must let go of it alone, while the first stays
        // held and remains the active button.
        touch.handleTap(327, 202);
        assertTrue(GameHost.waitFor(() -> !touch.isHeld(5), 2000));
        Thread.sleep(300);
        assertTrue(GameCanvas.isHeld(0x1010));
        assertEquals(105, touch.buttons[touch.activeButton][4]);
    }

    @Test
    public void cAFarOffReleaseLetsGoOfEveryControl() throws Exception {
        TouchHandler touch = inPlay();
        touch.press(27, 188);
        touch.press(327, 202);
        assertTrue(GameHost.waitFor(() -> touch.isHeld(5) && touch.activeButton != -1, 2000));
        // A release far from every control must let go of all of them and clear activeButton.
        touch.handleTap(-9999, -9999);
        assertTrue(GameHost.waitFor(() -> !touch.isHeld(5) && touch.activeButton == -1, 2000));
        Thread.sleep(300);
        assertFalse(GameCanvas.isHeld(0x1010));
    }

    @Test
    public void dADragOnThePauseListReachesTheRowsPastItsPage() throws Exception {
        inPlay();
        // A tap at the top right during play opens the pause menu, screen 14.
        tap(380, 20);
        assertTrue(GameHost.waitForScreen(14, 3000));
        Thread.sleep(300);
        GameCanvas canvas = GloftTDKM.canvas;
        // Two full drags are expected to reach the end of the list.
        for (int i = 0; i < 2; i++) {
            canvas.pointerPressed(239 - 230, 200);
            canvas.pointerDragged(239 - 10, 200);
            canvas.pointerReleased(239 - 10, 200);
        }
        Thread.sleep(300);
        int last = GameCanvas.actions[1].length - 1;
        // At the end, the last row is the page's bottom row; for example, 8 actions with a page
        // size of 4 give scrollRow 4.
        assertEquals(last - GameCanvas.pageSize + 1, GameCanvas.scrollRow);
        // Taps the bottom row of the page, which after scrolling is the list's last row.
        tap(200, 75 + 50 * (GameCanvas.pageSize - 1));
        assertTrue("the last row, exit, asks to confirm", GameHost.waitFor(() -> GameCanvas.confirming, 3000));
    }
}
