/*
 * Calls the MIDlet's lifecycle directly through MIDletBridge, as the emulator does when its window
 * is hidden and shown. pauseApp must silence channel 0, and startApp during play must open screen
 * 14.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Minimising the emulator window pauses the MIDlet, restoring it starts it again. */
public class HideShowTest {
    @Test
    public void hidingStopsTheSoundAndShowingAGameScreenOpensThePauseMenu() throws Exception {
        MenuJobsTest.toMainMenu();
        GameHost.playFromMainMenu();
        // Channel 0 is started by hand so that there is a sound for pauseApp to stop.
        Sound.play(0, 0, 0, 80, 1);
        assertTrue(Sound.isPlaying(0));
        org.microemu.MIDletBridge.getMIDletAccess(GloftTDKM.instance).pauseApp();
        assertFalse("hidden: the sound stops", Sound.isPlaying(0));
        org.microemu.MIDletBridge.getMIDletAccess(GloftTDKM.instance).startApp();
        assertTrue("shown again: the pause menu", GameHost.waitForScreen(14, 3000));
    }
}
