import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the in-game promotion (an ad service, not rebuilt): a plain page that shows the
 * text it was opened with and is left with confirm or back.
 */
public class Dialog {
    private static String text = "";

    static void init(GloftTDKM midlet, GameCanvas canvas, int w, int h) { }

    static boolean isAvailable() { return true; }

    static boolean canOpen() { return false; }

    static void show(String message, int mode) {
        text = message;
    }

    static void open() {
        text = "";
    }

    /** Draws the page into the canvas's unrotated 400x240 image. */
    static void paint(Graphics g) {
        g.setClip(0, 0, 400, 240);
        g.setColor(0);
        g.fillRect(0, 0, 400, 240);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, 200, 120 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** 25 confirm and 26 back leave the page. */
    static boolean handleKey(int code) {
        return code == 25 || code == 26;
    }
}
