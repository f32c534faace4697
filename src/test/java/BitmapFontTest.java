/*
 * Loads small hand-built sheets into BitmapFont and checks what it draws by reading pixels back
 * from a portrait image. The first test places one red block with two anchors and checks which
 * device pixels turn red. The second checks that wrapText keeps every line within the width. It
 * also checks that drawRange limited by the static range fields draws the same pixels as
 * drawString of just that part.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** BitmapFont drawn into a 240x400 portrait image, read back with getRGB. */
public class BitmapFontTest {
    /** One 10x4 red module, frame 0 = that module at (0, 0), in the packer's sheet format. */
    static BitmapFont block() {
        BitmapFont sheet = new BitmapFont();
        sheet.load(new byte[] {1, 2, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, 1, 0, 10, 0, 4, 0, 1, (byte) 255,
            1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0);
        return sheet;
    }

    static int[] pixels(Image img) {
        int[] px = new int[240 * 400];
        // Row-major with a scanline of 240, so pixel (x, y) sits at y * 240 + x, as red() reads
        // it.
        img.getRGB(px, 0, 240, 0, 0, 240, 400);
        return px;
    }

    static boolean red(int[] px, int x, int y) {
        // Alpha is masked off, so only the colour decides.
        return (px[y * 240 + x] & 0xFFFFFF) == 0xFF0000;
    }

    @Test
    public void anAnchoredFrameLandsWhereItsAnchorSaysAfterTheRotation() throws Exception {
        GameHost.start();
        Image img = Image.createImage(240, 400);
        // centred on landscape (100, 50): the box 95..105 x 48..52, on the device x 188..191, y 95..104
        block().drawFrameAnchored(img.getGraphics(), 0, 100, 50, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        // right edge at landscape x 400, top at y 0: device x 236..239, y 390..399
        block().drawFrameAnchored(img.getGraphics(), 0, 400, 0, 0, 0, 0, Graphics.RIGHT | Graphics.TOP);
        int[] px = pixels(img);
        // Opposite corners of the expected box are red, and the next pixel past each side is not.
        assertTrue(red(px, 188, 95) && red(px, 191, 104));
        assertTrue(!red(px, 187, 100) && !red(px, 192, 100) && !red(px, 190, 94) && !red(px, 190, 105));
        assertTrue(red(px, 236, 390) && red(px, 239, 399) && !red(px, 235, 395) && !red(px, 237, 389));
    }

    @Test
    public void wrapTextBreaksWithinTheWidthAndDrawRangeDrawsOnlyItsRange() throws Exception {
        GameHost.start();
        BitmapFont font = new BitmapFont();
        font.load(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 18, 0}, 0);
        String s = "one two three four five six seven eight nine ten\neleven";
        short[] lines = font.wrapText(s, 100, false);
        // lines[0] holds the line count, and each line's start and end follow as a pair; more than
        // two lines means the 100-px width forced breaks.
        assertTrue(lines[0] > 2);
        int chars = 0;
        for (int i = 0; i < lines[0]; i++) {
            int w = 0;
            for (int c = lines[1 + 2 * i]; c < lines[2 + 2 * i]; c++) {
                w += font.charWidth(s.charAt(c));
            }
            assertTrue(w <= 100);
            chars += lines[2 + 2 * i] - lines[1 + 2 * i];
        }
        // Each break takes one space or the newline, so n lines leave length - (n - 1) characters;
        // for example, 3 lines give length - 2.
        assertEquals("every character but the breaking spaces and newline is on a line", s.length() - lines[0] + 1, chars);

        Image range = Image.createImage(240, 400);
        Image plain = Image.createImage(240, 400);
        // Drawing "AAA BBB" from index 4 must leave exactly the pixels of "BBB" drawn at the same
        // point.
        BitmapFont.rangeStart = 4;
        BitmapFont.rangeEnd = -1;
        font.drawRange(range.getGraphics(), "AAA BBB", 10, 10, 20, false);
        // Reset before the plain drawing, because the range lives in static fields.
        BitmapFont.rangeStart = -1;
        font.drawString(plain.getGraphics(), "BBB", 10, 10, 20);
        assertArrayEquals(pixels(plain), pixels(range));
    }
}
