/*
 * Boots the game in MicroEmulator's headless emulator on a daemon thread and gives the tests small
 * drivers: polling waits, key taps sent to the canvas, and a reflected route into the touch
 * overlay's tap state. Every helper reads or writes the game's static fields, so all test classes
 * in the JVM share one running canvas and see whatever screen the previous test left. start must
 * run before the other helpers, since they dereference GloftTDKM.canvas.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/** Test helper: hosts the MIDlet in MicroEmulator's headless emulator, once per test JVM. */
final class GameHost {
    private GameHost() {
    }

    /** Starts the game (first call only) and returns its canvas. */
    static synchronized GameCanvas start() throws Exception {
        // A null canvas means the emulator has not been started yet; later calls skip this block
        // and return the same canvas.
        if (GloftTDKM.canvas == null) {
            // Set before the emulator starts so AWT never tries to open a window.
            System.setProperty("java.awt.headless", "true");
            final String[] args = {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "GloftTDKM.jad", "GloftTDKM"};
            // Headless.main keeps running the emulator and does not return, so it gets its own
            // thread. The thread is a daemon so it does not keep the JVM alive after the tests.
            Thread host = new Thread(() -> Headless.main(args), "headless-host");
            host.setDaemon(true);
            host.start();
            // Polls for up to 20 s. If the MIDlet never publishes its canvas, start returns null
            // instead of throwing.
            long until = System.currentTimeMillis() + 20000;
            while (GloftTDKM.canvas == null && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
        }
        return GloftTDKM.canvas;
    }

    /** Waits until the condition holds; true if it did within the time. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        // Evaluated once more after the loop, so a condition that turns true right at the deadline
        // still counts.
        return condition.getAsBoolean();
    }

    /** Waits until the canvas shows the given screen; true if it did within the time. */
    static boolean waitForScreen(int screen, long millis) throws InterruptedException {
        return waitFor(() -> GameCanvas.screenId == screen, millis);
    }

    /** From the main menu: its first row, then fire on the level intro, until the level is in play. */
    static void playFromMainMenu() throws Exception {
        pick(0);
        assertTrue(waitForScreen(9, 5000));
        // The intro must have run more than 50 state ticks before the fire tap is sent.
        assertTrue(waitFor(() -> GameCanvas.stateTicks > 50, 10000));
        tap(106);
        assertTrue(waitForScreen(8, 5000));
    }

    /** Presses and, some frames later, releases a key code (101-114). */
    static void tap(int code) throws InterruptedException {
        GloftTDKM.canvas.keyPressed(code);
        // The 150 ms gap lets the game loop see the key held for several frames before it is
        // released.
        Thread.sleep(150);
        GloftTDKM.canvas.keyReleased(code);
        Thread.sleep(150);
    }

    /** The canvas's touch overlay. */
    static TouchHandler touch() throws Exception {
        // touchHandler is a private static field, which is why get is called with a null target.
        Field f = GameCanvas.class.getDeclaredField("touchHandler");
        f.setAccessible(true);
        return (TouchHandler) f.get(null);
    }

    /** A tap on row (or, in a prompt, choice) r as the touch overlay reports it; the canvas then blinks and acts. */
    static void pick(int r) throws Exception {
        Field pending = GameCanvas.class.getDeclaredField("hasPendingInput");
        pending.setAccessible(true);
        TouchHandler touch = touch();
        // Cursor, confirmed index and tapped row all get the same row; raising hasPendingInput
        // then makes the canvas take this as a tap on its next frame.
        GameCanvas.cursor = r;
        TouchHandler.confirmedIndex = r;
        touch.tappedRow = r;
        pending.setBoolean(null, true);
        // The canvas sets tappedRow back to -1 once it has handled the tap; a failed wait fails
        // the calling test.
        assertTrue(waitFor(() -> touch.tappedRow == -1, 3000));
        // Extra time for the row's blink and its action to finish.
        Thread.sleep(100);
    }
}
