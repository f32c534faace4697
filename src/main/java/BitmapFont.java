import javax.microedition.lcdui.Graphics;

// Bodies filled by the BitmapFont and resource packs issue.
/** Sprite sheet and bitmap font. */
public class BitmapFont {
    static int mirrorBase = 240;
    static int rangeStart = -1;
    static int rangeEnd = -1;
    int paletteMode;

    static void allocCache(int pool, int capacity) { }
    static void freeCache(int pool) { }
    static int[] transformPixels(int[] src, int w, int h, int transform, int[] dst) { return dst; }

    void load(byte[] data, int offset) { }
    void setPaletteData(short[] data) { }
    void useCache(int pool) { }
    void setPersistent(boolean persistent) { }
    void buildFrames(int a, int b, int c, int d) { }
    void prerender(Object o, int a, int b) { }
    void applyVariant(int variant) { }
    void setData(int slot, byte[] data) { }

    int getFrame(int anim, int index) { return 0; }
    int getFrameCount(int anim) { return 0; }
    void drawFrame(Graphics g, int frame, int x, int y, int flip, int ox, int oy) { }
    void drawFrameAnchored(Graphics g, int frame, int x, int y, int flip, int ox, int oy, int anchor) { }
    void drawAnimationFrame(Graphics g, int anim, int index, int x, int y, int flip, int ox, int oy) { }
    void drawModule(Graphics g, int module, int x, int y, int a, int b, int c) { }

    void setPalette(int p) { }
    int getPalette() { return 0; }
    void drawString(Graphics g, String s, int x, int y, int anchor) { }
    void drawParagraph(Graphics g, String s, int x, int y, int anchor) { }
    short[] wrapText(String s, int maxWidth, boolean b) { return new short[] {1}; }
    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int a, boolean b) { }
    void drawRange(Graphics g, String s, int x, int y, int anchor, boolean b) { }
    int getTextHeight(String s) { return 0; }
    int charWidth(char c) { return 0; }
}
