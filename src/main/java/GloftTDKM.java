/*
 * Creates the canvas on the first start and shows it again on later ones; pausing hides it, and
 * destroying only reports the MIDlet as destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game canvas, which then drives itself
 * (paint -> callSerially(run) -> serviceRepaints -> paint).
 */
public class GloftTDKM extends MIDlet {
    static GloftTDKM instance;
    static GameCanvas canvas;

    public GloftTDKM() {
    }

    protected void startApp() {
        // canvas is static, so a second startApp keeps the running game and only makes it current
        // again.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas(this, Display.getDisplay(this));
            canvas.repaint();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /** The emulator pauses the MIDlet when its window is minimised, without hiding the canvas. */
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
