import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game canvas, which then drives itself
 * (paint -> callSerially(run) -> repaint).
 */
public class GloftTDKM extends MIDlet {
    static GloftTDKM instance;
    static GameCanvas canvas;

    public GloftTDKM() {
    }

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas(this, Display.getDisplay(this));
            canvas.repaint();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
