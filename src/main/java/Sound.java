// Bodies filled by the sound issue.
/** The game's sound manager. */
public class Sound {
    static void init(int count) { }
    static void setVolume(int v) { }
    static boolean isLoaded(int id) { return false; }
    static void load(String pack, int id, boolean b) { }
    static boolean isPlaying(int channel) { return false; }
    static void play(int channel, int id, int loops, int volume, int priority) { }
    static void stop(int channel) { }
}
