/*
 * Plays loaded sounds on channel 0 through MMAPI, which here runs on SilentMixer clips. The first
 * test checks that a once-played sound ends by itself and that an endless one keeps going until
 * stopped; the second drives the options menu's music row.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound through the loaded "/3" clips (SilentMixer stands in for an audio device). */
public class SoundTest {
    /**
     * Polls channel 0 every 5 ms until its playing state matches expected, then reports whether it
     * did in time.
     */
    static boolean playingWithin(boolean expected, long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (Sound.isPlaying(0) != expected && System.currentTimeMillis() < until) {
            Thread.sleep(5);
        }
        return Sound.isPlaying(0) == expected;
    }

    @Test
    public void aLoadedSoundPlaysAndStops() throws Exception {
        GameHost.start();
        assertTrue(GameHost.waitFor(() -> GameCanvas.screenId == 18 || GameCanvas.screenId == 2, 60000));
        assertTrue(Sound.isLoaded(16));
        Sound.play(0, 16, 1, 80, 2);
        assertTrue(Sound.isPlaying(0));
        // The sound ends because SilentMixer's watcher stops the clip once its length has passed.
        assertTrue("a sound played once ends by itself", playingWithin(false, 3000));
        // The same sound with third argument 0 is expected to repeat until stopped.
        Sound.play(0, 16, 0, 80, 2);
        Thread.sleep(500);
        assertTrue("an endless sound goes on", Sound.isPlaying(0));
        Sound.stop(0);
        assertFalse(Sound.isPlaying(0));
    }

    @Test
    public void theMusicToggleStopsAndRestartsTheMusic() throws Exception {
        MenuJobsTest.toMainMenu();
        GameHost.pick(2); // options
        assertTrue(GameHost.waitFor(() -> GameCanvas.menuId == 8, 3000));
        Sound.play(0, 0, 0, 80, 1);
        // Row 1 of the options menu (menuId 8) toggles music; the second pick must start it again
        // without a new play call.
        GameHost.pick(1); // music off
        assertTrue("music off stops it", playingWithin(false, 3000));
        GameHost.pick(1); // music on
        assertTrue("music on plays it again", playingWithin(true, 3000));
    }
}
