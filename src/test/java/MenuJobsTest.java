/*
 * Drives menu actions through the running canvas, and each test returns to the main menu for the
 * next one. Tests run in name order. zConfirmingExit ends the MIDlet and checks the record store,
 * so it must stay last. toMainMenu is also reused by the other test classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, driven through the running canvas; the exit test ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /** Starts the game if needed and waits for the main menu (screen 2, menu 0). */
    static void toMainMenu() throws Exception {
        GameHost.start();
        // The first start may take up to 60 s. Screen 18 needs a fire tap before the main menu
        // shows; the return value is not checked, because the assert below covers the outcome.
        GameHost.waitFor(() -> GameCanvas.screenId == 18 || GameCanvas.screenId == 2, 60000);
        if (GameCanvas.screenId == 18) {
            GameHost.tap(106);
        }
        assertTrue(GameHost.waitFor(() -> GameCanvas.screenId == 2 && GameCanvas.menuId == 0, 5000));
    }

    @Test
    public void aMoreGamesShowsTheStandInPageAndBackReturnsToTheMainMenu() throws Exception {
        toMainMenu();
        // Row 4 opens screen 7. The back key then leads to screen 35, from which toMainMenu must
        // get back to menu 0.
        GameHost.pick(4);
        assertTrue(GameHost.waitForScreen(7, 3000));
        GameHost.tap(114);
        assertTrue(GameHost.waitForScreen(35, 3000));
        toMainMenu();
    }

    @Test
    public void bErasingProgressClearsTheSavesProgressBytes() throws Exception {
        toMainMenu();
        // Non-zero bytes are planted so the test can see that erasing clears them.
        GameCanvas.saveBuffer[19] = 0x23;
        GameCanvas.saveBuffer[60] = 9;
        GameHost.pick(2);
        assertTrue(GameHost.waitFor(() -> GameCanvas.menuId == 8, 3000));
        // Row 2 of the options menu (menuId 8) asks for confirmation, and the first choice, picked
        // next, confirms it.
        GameHost.pick(2);
        assertTrue(GameCanvas.confirming);
        GameHost.pick(0);
        assertTrue(GameHost.waitForScreen(302, 3000));
        assertEquals(0, GameCanvas.saveBuffer[19]);
        assertEquals(0, GameCanvas.saveBuffer[60]);
        // 113 leaves the result screen 302 for the options menu, and 114 backs out to the main
        // menu.
        GameHost.tap(113);
        assertTrue(GameHost.waitFor(() -> GameCanvas.screenId == 2 && GameCanvas.menuId == 8, 3000));
        GameHost.tap(114);
        toMainMenu();
    }

    @Test
    public void cALockedExtraOpensScreen40AndAnUnlockedOneTogglesItsLockBit() throws Exception {
        toMainMenu();
        // Jumps straight to the pause menu without playing a level.
        GameCanvas.changeScreen(14);
        GameHost.pick(5);
        assertTrue(GameHost.waitForScreen(39, 3000));
        // Setting this byte to 6 makes extra 0 togglable in place, while extra 1 still opens
        // screen 40. It is reset to 0 before leaving, so later tests see the extras as they were.
        GameCanvas.saveBuffer[20] = 6;
        boolean before = GameCanvas.isExtraEnabled(0);
        GameHost.pick(0);
        assertEquals(!before, GameCanvas.isExtraEnabled(0));
        GameHost.pick(1);
        assertTrue(GameHost.waitForScreen(40, 3000));
        GameHost.tap(114);
        assertTrue(GameHost.waitForScreen(39, 3000));
        GameCanvas.saveBuffer[20] = 0;
        GameHost.tap(114);
        assertTrue(GameHost.waitForScreen(14, 3000));
        GameCanvas.changeScreen(2);
        toMainMenu();
    }

    @Test
    public void zConfirmingExitWritesTheSaveAndEndsTheMIDlet() throws Exception {
        toMainMenu();
        // A marker byte that the test reads back from the persisted record after the MIDlet has
        // ended.
        GameCanvas.saveBuffer[511] = 7;
        GameHost.tap(114);
        assertTrue(GameCanvas.confirming);
        // Code 113 confirms here just as the yes row would.
        GameHost.tap(113); // the OK soft key confirms as the "yes" row does
        assertTrue(GameHost.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != GloftTDKM.instance, 5000));
        // Opens the first listed record store; record 1 is read as the 512-byte save buffer.
        RecordStore save = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        assertEquals(7, save.getRecord(1)[511]);
    }
}
