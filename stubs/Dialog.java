import javax.microedition.lcdui.Graphics;

// Bodies filled by the sound and promotion stand-in issue.
/** Stand-in for the in-game promotion (an ad service, not rebuilt). */
public class Dialog {
    static void init(GloftTDKM midlet, GameCanvas canvas, int w, int h) { }
    static boolean isAvailable() { return true; }
    static boolean canOpen() { return false; }
    static void show(String text, int mode) { }
    static void open() { }
    static void paint(Graphics g) { }
    static boolean handleKey(int code) { return true; }
}
