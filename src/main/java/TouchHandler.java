import javax.microedition.lcdui.Graphics;

// Bodies filled by the touch input issue.
/** The touch overlay: turns taps into the key codes 101-114 the canvas maps. */
public class TouchHandler {
    static int confirmedIndex = -1;
    int index = -1;
    int activeButton;
    int[][] buttons = new int[9][5];

    static TouchHandler create(GameCanvas canvas) { return new TouchHandler(); }
    void press(int x, int y) { }
    void drag(int x, int y) { }
    void handleTap(int x, int y) { }
    void update() { }
    boolean isHeld(int control) { return false; }
    void paintBase(Graphics g) { }
    void paintKeys(Graphics g) { }
    void paintLabels(Graphics g) { }
}
