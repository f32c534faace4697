/*
 * Registered as a Java Sound provider, it hands out a proxy Mixer that offers only Clip lines.
 * Each clip is a second proxy whose state lives in a captured array. start sets an end time from
 * the stream's length, and a watcher thread stops the clip when that time passes. stop and close
 * send a STOP LineEvent to the listeners, so players built on these clips see their sounds end as
 * on a real device.
 */
import java.lang.reflect.Proxy;
import java.util.Vector;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test audio device (registered in META-INF/services): a silent mixer whose clips run for their
 * length, or until stopped when looping, so MMAPI players work on machines without sound.
 */
public class SilentMixer extends MixerProvider {
    /**
     * An anonymous subclass is needed because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("silent", "test", "silent test mixer", "1") { };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] {Mixer.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                // Only Clip lines are reported as supported, so a request for any other line type
                // gets false.
                case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == Clip.class;
                // -1 is AudioSystem.NOT_SPECIFIED, meaning no limit on lines.
                case "getMaxLines": return -1;
                // Every getLine call builds a new, independent clip.
                case "getLine": return clip();
                case "getSourceLineInfo": return new Line.Info[] {new DataLine.Info(Clip.class, null)};
                case "getTargetLineInfo": case "getSourceLines": case "getTargetLines": return new Line[0];
                // Every other method returns false if it returns boolean, else null.
                default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    private static Clip clip() {
        Vector<LineListener> listeners = new Vector<>();
        // Held in an array so the handler and the watcher thread can both change it from inside
        // lambdas; self plays the same role for the proxy's own reference.
        long[] state = {0, 0}; // length in ms; end time (0 stopped, -1 looping)
        Clip[] self = new Clip[1];
        self[0] = (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] {Clip.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "open":
                    AudioInputStream in = (AudioInputStream) a[0];
                    // Length in ms is frames × 1000 / frame rate; for example, 44100 frames at
                    // 22050 frames/s give 2000 ms.
                    state[0] = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
                    return null;
                case "addLineListener": listeners.add((LineListener) a[0]); return null;
                // loop only marks the clip as running with no end. A later start sees a non-zero
                // state and does nothing, so only stop or close ends a looping clip.
                case "loop": state[1] = -1; return null;
                case "start":
                    // Starting a clip that is already running or looping adds no second watcher.
                    if (state[1] == 0) {
                        state[1] = System.currentTimeMillis() + state[0];
                        new Thread(() -> {
                            try {
                                // The wait ends early when stop sets the state to 0 or loop sets
                                // it to -1.
                                while (state[1] > 0 && System.currentTimeMillis() < state[1]) {
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException e) {
                                return;
                            }
                            // Only a clip that reached its end time still has a positive state. It
                            // stops itself so the listeners hear STOP, while a clip turned into a
                            // loop keeps running.
                            if (state[1] > 0) {
                                self[0].stop();
                            }
                        }).start();
                    }
                    return null;
                case "stop": case "close":
                    // Stopping a clip that is already stopped sends no second STOP event. The
                    // listener list is copied so a listener may remove itself while being
                    // notified.
                    if (state[1] != 0) {
                        state[1] = 0;
                        for (LineListener l : new Vector<>(listeners)) {
                            l.update(new LineEvent(self[0], LineEvent.Type.STOP, 0));
                        }
                    }
                    return null;
                // All three report whether the clip is playing or looping, so an open but
                // unstarted clip reads as not open.
                case "isRunning": case "isActive": case "isOpen": return state[1] != 0;
                case "toString": return "silent clip";
                // Identity hashCode and equals let the proxy be used as a key in collections.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                default:
                    Class<?> r = m.getReturnType();
                    // Primitive returns get a zero or false value instead of null, which could not
                    // be unboxed.
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
            }
        });
        return self[0];
    }
}
