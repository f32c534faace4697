/*
 * Runs the game in the emulator and checks its frame loop by reading the canvas's static timing
 * fields and the emulator's event queue through reflection. Tests run in name order, so the second
 * starts from the level the first entered. The first counts frame starts, paints and the countdown
 * over two seconds of real time. The second pauses and resumes the MIDlet three times, then
 * samples the queue for a second to check the loop was neither lost nor doubled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The frame loop: paint -> callSerially(run) -> paint, in a level and after hide/show. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameTest {
    /** The canvas's run() calls waiting in the emulator's event queue. */
    static int queuedRuns() throws Exception {
        // Walks the emulator's private event list under the dispatcher's own lock, so the list
        // does not change mid-walk, counting queued runnables that are the canvas itself.
        Field f = Display.class.getDeclaredField("eventDispatcher");
        f.setAccessible(true);
        Object dispatcher = f.get(Display.getDisplay(GloftTDKM.instance));
        Field head = dispatcher.getClass().getDeclaredField("head");
        head.setAccessible(true);
        Field next = Class.forName("org.microemu.device.ui.EventDispatcher$Event").getDeclaredField("next");
        next.setAccessible(true);
        int runs = 0;
        synchronized (dispatcher) {
            for (Object e = head.get(dispatcher); e != null; e = next.get(e)) {
                if (e.getClass().getSimpleName().equals("RunnableEvent")) {
                    Field runnable = e.getClass().getDeclaredField("runnable");
                    runnable.setAccessible(true);
                    runs += runnable.get(e) == GloftTDKM.canvas ? 1 : 0;
                }
            }
        }
        return runs;
    }

    @Test
    public void aEachRunPaintsOnceAndTheCountdownFallsInRealTime() throws Exception {
        MenuJobsTest.toMainMenu();
        GameHost.playFromMainMenu();
        Thread.sleep(500);
        // A known countdown is switched on, so its fall can be compared with the wall time.
        GameCanvas.countdownTime = 45000L;
        GameCanvas.countdownActive = true;
        Field frameStart = GameCanvas.class.getDeclaredField("frameStartTime");
        frameStart.setAccessible(true);
        long start = System.currentTimeMillis();
        long countdown = GameCanvas.countdownTime;
        int ticks = GameCanvas.stateTicks;
        int runs = 0;
        // A run is counted when frameStartTime changes between 1-ms polls; several runs between
        // two polls count as one.
        for (long last = frameStart.getLong(null); System.currentTimeMillis() - start < 2000; Thread.sleep(1)) {
            if (frameStart.getLong(null) != last) {
                last = frameStart.getLong(null);
                runs++;
            }
        }
        long fell = countdown - GameCanvas.countdownTime;
        long took = System.currentTimeMillis() - start;
        int paints = GameCanvas.stateTicks - ticks;
        assertEquals(8, GameCanvas.screenId);
        // More than 5 runs in two seconds, and paints at most 1.3 times the runs, which leaves
        // slack for runs the polling missed.
        assertTrue(runs + " runs, " + paints + " paints", runs > 5 && paints <= runs * 1.3);
        // The countdown must fall between half and one and a half times the elapsed time.
        assertTrue("fell " + fell + " ms in " + took, fell > took / 2 && fell < took * 3 / 2);
    }

    @Test
    public void bAfterHideShowCyclesOneFrameLoopRuns() throws Exception {
        for (int i = 0; i < 3; i++) {
            org.microemu.MIDletBridge.getMIDletAccess(GloftTDKM.instance).pauseApp();
            org.microemu.MIDletBridge.getMIDletAccess(GloftTDKM.instance).startApp();
            Thread.sleep(300);
        }
        assertTrue(GameHost.waitForScreen(14, 3000));
        int most = 0;
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < 1000; Thread.sleep(2)) {
            most = Math.max(most, queuedRuns());
        }
        // A maximum of exactly 1 means the loop stayed queued and never had two run() calls
        // waiting at once.
        assertEquals(1, most);
    }
}
