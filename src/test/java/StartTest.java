/*
 * A watcher thread records every distinct screenId in order while the game boots, pressing fire
 * whenever screen 18 shows, until the main menu (screen 2) appears. The test then checks that
 * exact sequence, the first loaded string, and that the about text has the version filled in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The game started in the headless emulator reaches the main menu, and its about text shows the version. */
public class StartTest {
    @Test
    public void theGameReachesTheMainMenuAndTheAboutTextShowsTheVersion() throws Exception {
        List<Integer> screens = new ArrayList<>();
        // Starts the list at 0 so the first screen seen is compared against it.
        screens.add(0);
        Thread watch = new Thread(() -> {
            while (GameCanvas.screenId != 2) {
                if (GameCanvas.screenId != screens.get(screens.size() - 1)) {
                    screens.add(GameCanvas.screenId);
                }
                if (GameCanvas.screenId == 18) {
                    // Fire is pressed again on every pass while screen 18 shows and released only
                    // after join, so the game sees it held.
                    GloftTDKM.canvas.keyPressed(106);
                }
                Thread.yield();
            }
            screens.add(2);
        });
        watch.setDaemon(true);
        watch.start();
        GameHost.start();
        // The watcher is started before GameHost.start so it sees the earliest screens. If screen
        // 2 never comes, join gives up after 60 s and the sequence check fails.
        watch.join(60000);
        GloftTDKM.canvas.keyReleased(106);
        assertEquals("[0, 1, 26, 32, 18, 2]", screens.toString());
        assertEquals("Help", GameCanvas.readString(0, 5));

        GameCanvas.changeScreen(6);
        Field text = GameCanvas.class.getDeclaredField("scrollText");
        text.setAccessible(true);
        long until = System.currentTimeMillis() + 3000;
        // scrollText is filled some time after screen 6 opens, so the test polls for up to 3 s.
        while (text.get(null) == null && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        String about = (String) text.get(null);
        assertTrue(about.contains("1.0.0"));
        // The text must carry the version, with no $VVV token left in it.
        assertFalse(about.contains("$VVV"));
    }
}
