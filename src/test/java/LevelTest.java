/*
 * Plays level 0 in five tests that run in name order (a to e). Each test starts where the previous
 * one left the player, camera, save buffer and gauges, so none of them can run alone and renaming
 * a test changes the order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import java.lang.reflect.Method;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0 played through the running canvas, one job after the other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /** Holds right (pressed again each 100 ms, as the overlay re-sends it) until the condition holds. */
    static boolean walkRightUntil(BooleanSupplier c, long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        // Pressing again on every pass copies the repeated presses the overlay sends; the key is
        // released once, after the loop.
        while (!c.getAsBoolean() && System.currentTimeMillis() < until) {
            GloftTDKM.canvas.keyPressed(107);
            Thread.sleep(100);
        }
        boolean met = c.getAsBoolean();
        // Released in every case, met or not, and the 200 ms pause lets the game see the release
        // before the next test starts.
        GloftTDKM.canvas.keyReleased(107);
        Thread.sleep(200);
        return met;
    }

    @Test
    public void aNewGameStartsLevel0WithThePlayerOnTheGround() throws Exception {
        MenuJobsTest.toMainMenu();
        GameHost.playFromMainMenu();
        Thread.sleep(500);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(200, GameCanvas.player.y);
        // Checks that the tile at row 10 under the player's column, x / 20, reads 20.
        assertEquals(20, GameCanvas.getCollision(GameCanvas.player.x / 20, 10));
    }

    @Test
    public void bATriggerRunsItsDialogueAndPlayGoesOn() throws Exception {
        // Walking right runs into the trigger, which opens screen 21 with activeMode 2.
        assertTrue(walkRightUntil(() -> GameCanvas.screenId == 21, 8000));
        assertEquals(2, GameCanvas.activeMode);
        // Fire is tapped at most 8 times, one tap per dialogue step, and stops as soon as screen
        // 21 closes.
        for (int i = 0; i < 8 && GameCanvas.screenId == 21; i++) {
            GameHost.tap(106);
        }
        assertTrue(GameHost.waitForScreen(8, 3000));
        assertTrue(GameHost.waitFor(() -> !GameCanvas.inCutscene(), 5000));
    }

    @Test
    public void cHoldingRightMovesThePlayerAndTheCameraAndPickupsScore() throws Exception {
        int x = GameCanvas.player.x;
        assertTrue(walkRightUntil(() -> GameCanvas.player.x > 420, 5000));
        assertTrue(GameCanvas.player.x > x);
        assertTrue(GameCanvas.cameraX > 0);
        assertTrue(GameCanvas.score >= 3);
    }

    @Test
    public void dAnEmptyGaugeAsksToTryAgainFromTheLastCheckpoint() throws Exception {
        assertTrue(walkRightUntil(() -> GameCanvas.player.x > 910, 10000));
        // The test treats a non-zero short at 22 as a saved checkpoint and the short at 23 as that
        // checkpoint's x.
        assertTrue(GameCanvas.readShort(GameCanvas.saveBuffer, 22) != 0);
        int checkpointX = GameCanvas.readShort(GameCanvas.saveBuffer, 23);
        // Emptying gauge 1 directly, instead of taking damage, is enough for the game to open
        // screen 12.
        Sprite.gauges[1] = 0;
        assertTrue(GameHost.waitForScreen(12, 3000));
        // The first choice retries, and the player must then stand at the stored checkpoint x with
        // a refilled gauge.
        GameHost.pick(0);
        assertTrue(GameHost.waitForScreen(8, 3000));
        assertEquals(checkpointX, GameCanvas.player.x);
        assertTrue(Sprite.gauges[1] > 0);
    }

    @Test
    public void eTheExitCompletesTheLevelAndSavesAndTheNextIntroFollows() throws Exception {
        int counter = GameCanvas.slotIndex;
        assertTrue(walkRightUntil(() -> GameCanvas.screenId == 15, 20000));
        Thread.sleep(1500);
        // Completion writes 0x11 into this slot's byte at 19 + slotIndex, and a positive short
        // into the slot's 12-wide record starting at 55.
        assertEquals(0x11, GameCanvas.saveBuffer[19 + counter]);
        assertTrue(GameCanvas.readShort(GameCanvas.saveBuffer, 55 + counter * 12) > 0);
        // the time goal (goal 1) is met, the score goal (goal 0) is not: only ground pickups
        Method hasFlag = GameCanvas.class.getDeclaredMethod("hasFlag", int.class, int.class);
        hasFlag.setAccessible(true);
        assertTrue((Boolean) hasFlag.invoke(null, 0, 1));
        assertFalse((Boolean) hasFlag.invoke(null, 0, 0));
        // Fire leaves the results screen for the next level's intro, screen 9, and level 1 becomes
        // current.
        GameHost.tap(106);
        assertTrue(GameHost.waitForScreen(9, 5000));
        assertEquals(1, GameCanvas.currentLevel);
    }
}
