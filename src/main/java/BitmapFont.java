/*
 * Loads a packed sheet from bytes into module sizes and palette indices, frame part lists and
 * animation step lists, then draws modules as filled or bordered rectangles turned onto the
 * portrait device. A module's image comes from the built array that decodeModules fills, else from
 * a static pool shared by all sheets and keyed by sheet id, palette and module, else from a fresh
 * decode on every draw. Text is drawn with the device font: each run is rendered once into an
 * alpha-masked image and kept in a static table. Frames place modules, animations place frames,
 * and anchored, wrapped and single-line drawing all place their boxes through the one align
 * helper. load must run before any draw or query, and the palette field is state that drawString's
 * escapes change and leave changed.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet and bitmap font. A sheet (the format src/packer/Packer.java writes) holds palettes,
 * modules (plain blocks stored palette-indexed), frames (modules placed around an origin) and
 * animations (frames with offsets and durations); the two fonts add their line height and spacing
 * and draw their characters with the device font. Every position is landscape (400x240) and is
 * drawn rotated onto the portrait device: (x, y) goes to (mirrorBase - y - 1, x).
 */
public class BitmapFont {
    /**
     * Height of the landscape area, used in the rotation: an image h high at landscape y lands at
     * device x mirrorBase - y - h.
     */
    static int mirrorBase = 240;
    /**
     * Bounds used by drawRange; -1 leaves that side of the substring open.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Only the value 1 makes textColour read the shared 0x0RGB table.
     */
    int paletteMode;

    /** Device transforms for flip bits 0..3 (none, mirror x, mirror y, both), rotated 90 degrees. */
    private static final int[] ROTATED = {5, 7, 4, 6};
    /**
     * Eight pools shared by every sheet, each mapping a Long key to an Image; capacities holds
     * each pool's size limit.
     */
    private static Hashtable[] pools = new Hashtable[8];
    private static int[] capacities = new int[8];
    /**
     * Shared by all sheets and fonts; cleared as a whole once it holds more than 200 images.
     */
    private static Hashtable textCache = new Hashtable();
    private static int sheetCount;

    /**
     * Unique per instance (1, 2, ...), so the high half of a pool key keeps sheets apart.
     */
    private int id = ++sheetCount;
    private int pool = -1;
    private int palette;
    private int paletteCount;
    private int colourCount;
    /**
     * paletteCount rows of colourCount ARGB values; colour() indexes row palette.
     */
    private int[] colours;
    short[] moduleWidths;
    short[] moduleHeights;
    /**
     * Palette index of each module's interior; 255 means the module has no image and is drawn as a
     * rectangle in the Graphics colour.
     */
    private byte[] moduleFills;
    /**
     * Palette index of the one-pixel edge ring; 255 means no ring.
     */
    private byte[] moduleBorders;
    /** Per frame: module, x, y, flip for each part. */
    short[][] frames;
    /** Per animation: frame, x, y, duration for each step. */
    short[][] anims;
    int lineHeight;
    int spacing;
    /**
     * One image per module, null until decodeModules runs; applyVariant drops it unless the sheet
     * is persistent.
     */
    private Image[] built;
    private boolean persistent;
    private short[] paletteData;
    private byte[][] data = new byte[2][];
    private Font deviceFont;

    /** Makes cache pool `pool` hold up to `capacity` images (again: only the capacity changes). */
    static void allocCache(int pool, int capacity) {
        // table() creates the pool only when it is absent, so images already cached stay until the
        // next overflow clears them.
        capacities[pool] = capacity;
        table(pool);
    }

    static void freeCache(int pool) {
        // The capacity is kept; the next table() call starts an empty pool.
        pools[pool] = null;
    }

    private static Hashtable table(int pool) {
        if (pools[pool] == null) {
            pools[pool] = new Hashtable();
        }
        return pools[pool];
    }

    /**
     * Bit 1 mirrors x, bit 2 mirrors y, bit 4 then turns 90 degrees clockwise; with bit 4, w x h is
     * the size of the result (the source is h wide and w high).
     */
    static int[] transformPixels(int[] src, int w, int h, int transform, int[] dst) {
        if (dst == null) {
            dst = new int[w * h];
        }
        boolean turn = (transform & 4) != 0;
        int srcW = turn ? h : w;
        int srcH = turn ? w : h;
        for (int oy = 0; oy < h; oy++) {
            for (int ox = 0; ox < w; ox++) {
                int sx = turn ? oy : ox;
                int sy = turn ? srcH - 1 - ox : oy;
                if ((transform & 1) != 0) {
                    sx = srcW - 1 - sx;
                }
                if ((transform & 2) != 0) {
                    sy = srcH - 1 - sy;
                }
                dst[oy * w + ox] = src[sy * srcW + sx];
            }
        }
        return dst;
    }

    /**
     * Reads in this order: palette and colour counts (one unsigned byte each), the colours, a u16
     * module count, per module w and h (u16) with fill and border bytes, frames, animations, then
     * lineHeight (unsigned) and spacing (signed). The one-element array at is the cursor that
     * every helper advances. built and palette are not reset here.
     */
    void load(byte[] bytes, int offset) {
        int[] at = {offset};
        paletteCount = bytes[at[0]++] & 0xFF;
        colourCount = bytes[at[0]++] & 0xFF;
        colours = new int[paletteCount * colourCount];
        for (int i = 0; i < colours.length; i++) {
            // Java evaluates left to right, so the first u16 is the low half: bytes 34 12 78 56
            // give 0x56781234.
            colours[i] = read(bytes, at) | read(bytes, at) << 16;
        }
        int count = read(bytes, at);
        moduleWidths = new short[count];
        moduleHeights = new short[count];
        moduleFills = new byte[count];
        moduleBorders = new byte[count];
        for (int i = 0; i < count; i++) {
            moduleWidths[i] = (short) read(bytes, at);
            moduleHeights[i] = (short) read(bytes, at);
            moduleFills[i] = bytes[at[0]++];
            moduleBorders[i] = bytes[at[0]++];
        }
        frames = readLists(bytes, at);
        anims = readLists(bytes, at);
        lineHeight = bytes[at[0]++] & 0xFF;
        // Read as a signed byte, so 0xFF gives -1 and draws characters one pixel tighter.
        spacing = bytes[at[0]++];
    }

    /** An unsigned 16-bit value, low byte first. */
    private static int read(byte[] bytes, int[] at) {
        at[0] += 2;
        // Bytes 0x10, 0x02 give 0x0210, that is 528.
        return bytes[at[0] - 2] & 0xFF | (bytes[at[0] - 1] & 0xFF) << 8;
    }

    /** A count, then per list a step count and per step a u16 and two s16 and a u8. */
    private static short[][] readLists(byte[] bytes, int[] at) {
        // Four shorts per step; the step count is one unsigned byte, so a list has at most 255
        // steps.
        short[][] lists = new short[read(bytes, at)][];
        for (int i = 0; i < lists.length; i++) {
            short[] list = lists[i] = new short[(bytes[at[0]++] & 0xFF) * 4];
            for (int j = 0; j < list.length; j += 4) {
                list[j] = (short) read(bytes, at);
                // The short cast turns u16 values above 32767 negative, so 0xFFF6 becomes the
                // offset -10.
                list[j + 1] = (short) read(bytes, at);
                list[j + 2] = (short) read(bytes, at);
                // A part's flip bits in frames, a step's duration in animations.
                list[j + 3] = (short) (bytes[at[0]++] & 0xFF);
            }
        }
        return lists;
    }

    void setPaletteData(short[] table) {
        paletteData = table;
    }

    void useCache(int pool) {
        this.pool = pool;
    }

    void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** Decodes every module now (the arguments are always 0, 0, -1, -1: all of them). */
    void decodeModules(int a, int b, int c, int d) {
        // The arguments are not read; entries for fill-255 modules stay null.
        built = new Image[moduleWidths.length];
        for (int m = 0; m < built.length; m++) {
            built[m] = decode(m);
        }
    }

    /** Nothing is left to do after decodeModules: the frames draw straight from its modules. */
    void prerender(Object o, int a, int b) {
    }

    void applyVariant(int variant) {
        // Variants at or beyond the palette count are ignored. Without persistence the built
        // images go, so image() later decodes again in the new palette.
        if (variant < paletteCount) {
            palette = variant;
            if (!persistent) {
                built = null;
            }
        }
    }

    void setData(int slot, byte[] bytes) {
        data[slot] = bytes;
    }

    /**
     * A 3x3 module with a border gets eight edge pixels in the border colour and the centre in the
     * fill; a module 1 or 2 pixels across is all edge.
     */
    private Image decode(int m) {
        int w = moduleWidths[m];
        int h = moduleHeights[m];
        int fill = moduleFills[m] & 0xFF;
        if (fill == 255) {
            return null;
        }
        int border = moduleBorders[m] & 0xFF;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = border != 255 && (x == 0 || y == 0 || x == w - 1 || y == h - 1);
                px[y * w + x] = colour(edge ? border : fill);
            }
        }
        // processAlpha is true, so each colour's alpha byte is kept.
        return Image.createRGBImage(px, w, h, true);
    }

    private int colour(int index) {
        // An index at or past colourCount gives 0, a fully transparent pixel.
        return index < colourCount ? colours[palette * colourCount + index] : 0;
    }

    /**
     * Looks first in built, then decodes without caching when no pool is set, and only then uses
     * the shared pool.
     */
    private Image image(int m) {
        if (built != null && built[m] != null) {
            return built[m];
        }
        if (pool < 0) {
            return decode(m);
        }
        Hashtable t = table(pool);
        // Sheet id in bits 32 and up, palette from bit 16, module in the low 16 bits: id 2,
        // palette 1, module 5 gives 0x200010005.
        Long key = new Long((long) id << 32 | palette << 16 | m);
        Image img = (Image) t.get(key);
        if (img == null && (img = decode(m)) != null) {
            // A full pool is emptied whole instead of losing one entry, so every sheet sharing it
            // decodes again afterwards.
            if (t.size() >= capacities[pool]) {
                t.clear();
            }
            t.put(key, img);
        }
        return img;
    }

    /** Draws module m with its top-left corner at landscape (x, y). */
    private void paintModule(Graphics g, int m, int x, int y, int flip) {
        int w = moduleWidths[m];
        int h = moduleHeights[m];
        if ((moduleFills[m] & 0xFF) == 255) {
            // No image is needed; the landscape rectangle goes to GameCanvas.fillRectFlipped.
            GameCanvas.fillRectFlipped(g, x, y, w, h);
            return;
        }
        Image img = image(m);
        if (img != null) {
            // Landscape (10, 50) with h 20 lands at device (170, 10); flip & 3 keeps the ROTATED
            // index in 0..3.
            g.drawRegion(img, 0, 0, w, h, ROTATED[flip & 3], mirrorBase - y - h, x, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** {x, y, w, h} of the frame's bounding box around its origin. */
    int[] frameBox(int frame) {
        // Union of the part rectangles, with the first part setting the start values: parts 10x10
        // at (-5,-10) and 20x5 at (0,0) give {-5, -10, 25, 15}. A frame with no parts gives {0, 0,
        // 0, 0}.
        short[] parts = frames[frame];
        int l = 0, t = 0, r = 0, b = 0;
        for (int i = 0; i < parts.length; i += 4) {
            int x = parts[i + 1], y = parts[i + 2];
            if (i == 0 || x < l) l = x;
            if (i == 0 || y < t) t = y;
            if (i == 0 || x + moduleWidths[parts[i]] > r) r = x + moduleWidths[parts[i]];
            if (i == 0 || y + moduleHeights[parts[i]] > b) b = y + moduleHeights[parts[i]];
        }
        return new int[] {l, t, r - l, b - t};
    }

    int getFrame(int anim, int index) {
        // The step's frame number sits at index*4; the index is not wrapped.
        return anims[anim][index * 4];
    }

    int getFrameCount(int anim) {
        return anims[anim].length / 4;
    }

    /** Frame origin at (x, y) + (ox, oy); flip bit 1 mirrors x, bit 2 mirrors y about that point. */
    void drawFrame(Graphics g, int frame, int x, int y, int flip, int ox, int oy) {
        short[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 4) {
            int m = parts[i];
            int px = parts[i + 1], py = parts[i + 2];
            // A part covering x 2..12 covers -12..-2 once mirrored. The XOR with the part's own
            // flip makes each module image mirror as well.
            if ((flip & 1) != 0) px = -px - moduleWidths[m];
            if ((flip & 2) != 0) py = -py - moduleHeights[m];
            paintModule(g, m, x + ox + px, y + oy + py, parts[i + 3] ^ flip);
        }
    }

    /** The frame's box is placed at (x, y) by the Graphics anchor (HCENTER wins over LEFT). */
    void drawFrameAnchored(Graphics g, int frame, int x, int y, int flip, int ox, int oy, int anchor) {
        int[] box = frameBox(frame);
        // Under flip the box's left edge becomes -(l + w). Box {-5, -10, 25, 15} with HCENTER at x
        // 100 puts the left edge at 88 and the origin at 88 - (-5) = 93.
        int bx = (flip & 1) != 0 ? -box[0] - box[2] : box[0];
        int by = (flip & 2) != 0 ? -box[1] - box[3] : box[1];
        drawFrame(g, frame, align(x, box[2], anchor, Graphics.HCENTER, Graphics.RIGHT) - bx, align(y, box[3], anchor, Graphics.VCENTER, Graphics.BOTTOM) - by, flip, ox, oy);
    }

    private static int align(int at, int size, int anchor, int centre, int end) {
        // HCENTER or VCENTER is tested first, so it wins over RIGHT or BOTTOM; LEFT and TOP fall
        // through to at unchanged.
        return (anchor & centre) != 0 ? at - size / 2 : (anchor & end) != 0 ? at - size : at;
    }

    void drawAnimationFrame(Graphics g, int anim, int index, int x, int y, int flip, int ox, int oy) {
        short[] a = anims[anim];
        int i = index * 4;
        // The step offset is negated on each flipped axis, so the whole animation mirrors about
        // the same point as its frames.
        drawFrame(g, a[i], x + ((flip & 1) != 0 ? -a[i + 1] : a[i + 1]), y + ((flip & 2) != 0 ? -a[i + 2] : a[i + 2]), flip, ox, oy);
    }

    /** Module with its top-left corner at (x, y); a module of fill 255 takes the Graphics' colour. */
    void drawModule(Graphics g, int module, int x, int y, int flip, int b, int c) {
        paintModule(g, module, x, y, flip);
    }

    void setPalette(int p) {
        palette = p;
    }

    int getPalette() {
        return palette;
    }

    private Font font() {
        if (deviceFont == null) {
            // Picked once per sheet from lineHeight (16 or more is medium) and kept, so later
            // changes to lineHeight do not change the font.
            deviceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, lineHeight >= 16 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        }
        return deviceFont;
    }

    private int lineHeight() {
        // Never less than the font height, so lines cannot overlap.
        return Math.max(lineHeight, font().getHeight());
    }

    private static boolean isEscape(String s, int i) {
        // A backslash counts as an escape only when a digit follows it; a trailing backslash is an
        // ordinary character.
        return s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    int charWidth(char c) {
        // Spacing may be negative, which narrows every character.
        return c == '\n' || c == '\r' ? 0 : font().charWidth(c) + spacing;
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            // The backslash and its digit are both skipped and add no width.
            if (isEscape(s, i)) {
                i++;
            } else {
                w += charWidth(s.charAt(i));
            }
        }
        return w;
    }

    /** One line (escapes switch the palette, line breaks are not drawn). */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Cuts s into runs at escapes and line breaks, paints each run in the current palette and
        // moves x on by its width, so text after "\2" is drawn in palette 2, which stays selected
        // after the call.
        int h = lineHeight();
        x = align(x, width(s, 0, s.length()), anchor, Graphics.HCENTER, Graphics.RIGHT);
        // Centres the font inside the line: line height 20, font height 16 and TOP at y 40 put the
        // text at y 42.
        y = align(y, h, anchor, Graphics.VCENTER, Graphics.BOTTOM) + (h - font().getHeight()) / 2;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            boolean escape = i < s.length() && isEscape(s, i);
            if (i == s.length() || escape || s.charAt(i) == '\n' || s.charAt(i) == '\r') {
                if (i > start) {
                    String part = s.substring(start, i);
                    paintText(g, part, x, y);
                    x += width(part, 0, part.length());
                }
                if (escape) {
                    palette = s.charAt(++i) - '0';
                }
                // After an escape, i already points at the digit, so the next run starts just past
                // it.
                start = i + 1;
            }
        }
    }

    /**
     * Renders the text white on black and keeps the brightness as the alpha of the palette colour,
     * in an Image drawn rotated (the emulator's drawRGB ignores alpha, drawing an Image does not).
     */
    private void paintText(Graphics g, String s, int x, int y) {
        int colour = textColour();
        Font f = font();
        // The text, the colour and the font size together pick the cached image, so a palette
        // change makes a new entry.
        String key = s + '\0' + colour + '\0' + f.getSize();
        Image text = (Image) textCache.get(key);
        int w = f.stringWidth(s);
        int h = f.getHeight();
        // Empty or zero-width text draws nothing; no image is made for a zero width.
        if (w <= 0) {
            return;
        }
        if (text == null) {
            if (textCache.size() > 200) {
                textCache.clear();
            }
            textCache.put(key, text = textImage(s, f, w, colour));
        }
        // ROTATED[0] turns without mirroring, with the same placement as paintModule.
        g.drawRegion(text, 0, 0, w, h, ROTATED[0], mirrorBase - y - h, x, Graphics.TOP | Graphics.LEFT);
    }

    /** The text w pixels wide, white on black, its brightness kept as the alpha of the colour. */
    static Image textImage(String s, Font f, int w, int colour) {
        // White text on black makes all three channels equal, so the red channel alone gives the
        // coverage. An anti-aliased pixel of 0x808080 gets alpha 0x80; colour must have a zero top
        // byte, which textColour ensures.
        int h = f.getHeight();
        Image img = Image.createImage(w, h);
        Graphics ig = img.getGraphics();
        ig.setColor(0);
        ig.fillRect(0, 0, w, h);
        ig.setColor(0xFFFFFF);
        ig.setFont(f);
        ig.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            px[i] = (px[i] >> 16 & 0xFF) << 24 | colour;
        }
        return Image.createRGBImage(px, w, h, true);
    }

    /** Fonts (paletteMode 1) take palette p from the shared table, 0x0RGB per entry. */
    private int textColour() {
        if (paletteMode == 1 && paletteData != null && palette >= 0 && palette < paletteData.length) {
            int c = paletteData[palette];
            // Each 4-bit channel is scaled by 0x11: entry 0x0F80 gives 0xFF8800.
            return (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
        }
        // Otherwise palette colour 1 without its alpha, or white when the sheet has fewer than two
        // colours.
        return colourCount > 1 ? colour(1) & 0xFFFFFF : 0xFFFFFF;
    }

    /** A block broken at '\n' and wrapped to the 400-px width, anchored as a whole. */
    void drawParagraph(Graphics g, String s, int x, int y, int anchor) {
        // 999 lines is more than any wrap produces, so every line is drawn.
        drawWrapped(g, s, wrapText(s, 400, false), x, y, 0, 999, anchor, -1, false);
    }

    /** [0] = line count, then per line its start and end in s. */
    short[] wrapText(String s, int maxWidth, boolean b) {
        // There is room for s.length() + 1 lines, the most the loop can close.
        short[] lines = new short[2 * s.length() + 3];
        int n = 0;
        int start = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i <= s.length(); i++) {
            // A '\n' or the end of s closes a line; the break character belongs to neither line.
            if (i == s.length() || s.charAt(i) == '\n') {
                lines[1 + 2 * n] = (short) start;
                lines[2 + 2 * n++] = (short) i;
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            if (isEscape(s, i)) {
                i++;
                continue;
            }
            if (s.charAt(i) == ' ') {
                space = i;
            }
            w += charWidth(s.charAt(i));
            // On overflow the line ends at the last space after start, which is dropped, or else
            // just before the current character. With 10-px characters and a width of 40, "ab cd"
            // overflows at 'd', closes [0,2) and carries "cd" with w 20. The i > start test keeps
            // a single character that is too wide on a line of its own.
            if (w > maxWidth && i > start) {
                int end = space > start ? space : i;
                lines[1 + 2 * n] = (short) start;
                lines[2 + 2 * n++] = (short) end;
                start = space > start ? space + 1 : i;
                space = -1;
                w = width(s, start, i + 1);
            }
        }
        lines[0] = (short) n;
        return lines;
    }

    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int a, boolean b) {
        // The count is clamped to the lines that exist, the block is aligned as a whole, and each
        // line is then drawn TOP-anchored with the horizontal anchor kept.
        int last = Math.min(lines[0], first + count);
        int h = lineHeight();
        y = align(y, (last - first) * h, anchor, Graphics.VCENTER, Graphics.BOTTOM);
        for (int i = first; i < last; i++) {
            drawString(g, s.substring(lines[1 + 2 * i], lines[2 + 2 * i]), x, y + (i - first) * h, anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP);
        }
    }

    void drawRange(Graphics g, String s, int x, int y, int anchor, boolean b) {
        // A negative end or one past the string means the end of s; the start is clamped into
        // 0..end.
        int end = rangeEnd < 0 || rangeEnd > s.length() ? s.length() : rangeEnd;
        drawString(g, s.substring(rangeStart < 0 ? 0 : Math.min(rangeStart, end), end), x, y, anchor);
    }

    int getTextHeight(String s) {
        // Line count at the 400-px width times the line height.
        return wrapText(s, 400, false)[0] * lineHeight();
    }
}
