/*
 * Keeps each sound as bytes with a content type and plays one sound per channel through a new
 * MMAPI player, closing the previous one first. init must size the tables before load or isLoaded
 * is used. The one static listener clears a channel's playing flag when its player reaches the end
 * of media. Any failure while making or starting a player leaves the channel marked idle.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound manager, on MMAPI. A loaded sound is kept as the bytes of its "/3" entry
 * with the content type the "/0" table gives it; each play makes a new player. The canvas uses
 * channel 0 only. Where no player can be made (no audio device) nothing plays and the game goes on.
 */
public class Sound implements PlayerListener {
    private static byte[][] sounds;
    private static String[] types;
    private static final Player[] players = new Player[1];
    private static final boolean[] playing = new boolean[1];
    private static int masterVolume = 100;
    private static final Sound listener = new Sound();

    static void init(int count) {
        sounds = new byte[count][];
        types = new String[count];
    }

    static void setVolume(int v) {
        masterVolume = v;
    }

    static boolean isLoaded(int id) {
        return sounds[id] != null;
    }

    /** The pack is already open: reads entry id of it. */
    static void load(String pack, int id, boolean b) {
        types[id] = GameCanvas.getSoundType(id);
        sounds[id] = GameCanvas.readEntryBytes(id);
    }

    static boolean isPlaying(int channel) {
        return playing[channel];
    }

    /** loops 0 plays without end, 1 once. */
    static void play(int channel, int id, int loops, int volume, int priority) {
        stop(channel);
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), types[id]);
            p.addPlayerListener(listener);
            p.realize();
            p.prefetch();
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                // Scales by the master volume: volume 80 with master 50 gives level 40.
                control.setLevel(volume * masterVolume / 100);
            }
            if (loops == 0) {
                // -1 repeats without end; any other value keeps the player's default of one play.
                p.setLoopCount(-1);
            }
            // Stored before start, so stop can close it and playerUpdate can match it by identity.
            players[channel] = p;
            playing[channel] = true;
            p.start();
        } catch (Exception e) {
            playing[channel] = false;
        }
    }

    static void stop(int channel) {
        Player p = players[channel];
        // Cleared before close, so a close that throws still leaves the channel empty.
        players[channel] = null;
        playing[channel] = false;
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
            }
        }
    }

    /** A player that ended no longer plays on its channel. */
    public void playerUpdate(Player player, String event, Object data) {
        if (END_OF_MEDIA.equals(event)) {
            for (int c = 0; c < players.length; c++) {
                if (players[c] == player) {
                    playing[c] = false;
                }
            }
        }
    }
}
