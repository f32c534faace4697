import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Renderable, GameTicker, Runnable {
    public static BitmapFont[] sprites;
    public static boolean running;
    public static Sprite activeScreen;
    public static byte bufferedFlagA;
    public static Sprite[] actors;
    static int screenHeight = 240;
    private static MIDlet midlet;
    private static int bytesRead2 = 0;
    private static int fillColor = 0;
    private static int[] fillBuffer = null;
    private static int pendingX = 0;
    private static int pointerX = 0;
    private static int pointerY = 0;

    /**
     * Fills a rectangle given in rotated coordinates.
     */
    static final void fillRectFlipped(Graphics graphics, int y, int x, int height, int width) {
        // Arguments arrive in (y, x) order. With mirrorBase 240, x 10 and width 20, the rectangle
        // starts at screen x 210.
        graphics.fillRect(Actor.mirrorBase - x - width, y, width, height);
    }

    static final void drawRectFlipped(Graphics graphics, int y, int x, int height, int width) {
        // Unlike the fill, this mirrors against screenHeight and subtracts 1, because drawRect
        // covers width + 1 pixels. With screenHeight 240, x 0 and width 10, the outline spans 229
        // to 239.
        graphics.drawRect(screenHeight - x - width - 1, y, width, height);
    }

    /** Fills an arc given in rotated coordinates; the start angle is turned by -90 degrees. */
    static final void fillArcFlipped(Graphics graphics, int y, int x, int height, int width, int startAngle, int arcAngle) {
        int screenX = Actor.mirrorBase - x - width;
        graphics.fillArc(screenX, y, width, height, startAngle - 90, arcAngle);
    }

    /** Same as fillArcFlipped but draws the arc outline. */
    static final void drawArcFlipped(Graphics graphics, int y, int x, int height, int width, int startAngle, int arcAngle) {
        int screenX = Actor.mirrorBase - x - width;
        graphics.drawArc(screenX, y, width, height, startAngle - 90, arcAngle);
    }

    /** Draws the outline and fills a triangle in rotated coordinates; vertices use Actor.mirrorBase - coord. */
    static final void fillTriangleFlipped(Graphics graphics, int y1, int x1, int h1, int w1, int y2, int x2) {
        drawFlippedLine(graphics, y1, x1, h1, w1);
        drawFlippedLine(graphics, y1, x1, y2, x2);
        drawFlippedLine(graphics, y2, x2, h1, w1);
        // The vertices are (x1, y1), (w1, h1) and (x2, y2). Each screen x is mirrorBase minus the
        // given x.
        graphics.fillTriangle(Actor.mirrorBase - x1, y1, Actor.mirrorBase - w1, h1, Actor.mirrorBase - x2, y2);
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        Image image = Image.createRGBImage(rgb, width, height, processAlpha);
        return (image);
    }

    /**
     * Draws ARGB pixels with an optional transform. When flip is set, the target
     * rectangle is first mapped into rotated coordinates.
     */
    static final void drawRgbTransformed(Graphics graphics, int[] rgbData, int rgbOffset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean keepAlpha, int transform, int extra, boolean flip) {
        // With bit 4 already set, it is cleared and bits 1 and 2 are both inverted, so 4 becomes 3
        // and 5 becomes 2. Otherwise bit 4 is added. Width then takes the place of height in the
        // position mapping.
        if (flip) {
            int actualHeight = height;
            if ((transform & 4) != 0) {
                int t = transform & ~4;
                // Toggle the two lower transform bits when bit 4 is already set.
                t = (t & 2) != 0 ? (t & ~2) : (t | 2);
                t = (t & 1) != 0 ? (t & ~1) : (t | 1);
                transform = t;
                actualHeight = width;
            } else {
                transform |= 4;
            }
            int temp = x;
            // The new x is mirrored from the old y, and the new y is the old x.
            x = Actor.mirrorBase - y - actualHeight;
            y = temp;
        }

        if (transform != 0) {
            // Bit 4 turns the image by 90 degrees, so width and height swap.
            int originalWidth = 0;
            // For bit 4, transformPixels gets the old height as width and scanlength as height.
            // The drawn block is old height by old width, with rows old height long.
            if ((transform & 4) != 0) {
                originalWidth = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            rgbData = Actor.transformPixels(rgbData, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = originalWidth;
            }
        }

        int originX = graphics.getTranslateX();
        int originY = graphics.getTranslateY();
        // The translation is removed and added back into x and y, so the pixels land where they
        // would under it. Restoring it afterwards keeps later draws unchanged.
        graphics.translate(-originX, -originY);
        graphics.drawRGB(rgbData, rgbOffset, scanlength, x + originX, y + originY, width, height, processAlpha);
        graphics.translate(originX, originY);
    }

    /**
     * Open a platform URL handler (browser, etc.).
     * Equivalent to MIDlet.platformRequest(...) wrapped to avoid checked exceptions.
     */
    private static boolean openPlatformUrl(String url) {
        try {
            // Returns true when the MIDlet has to exit before the request can be served. Any
            // exception, including a failed connection, maps to false.
            return midlet.platformRequest(url);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Create an Image from a byte array.
     * The offset argument is ignored; decoding always starts at index 0.
     */
    public static final Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Extract an ARGB pixel buffer from an Image.
     * Equivalent to Image.getRGB(int[], int, int, int, int, int, int).
     */
    public static final void getImageRgb(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    private static int writeByte(byte[] buffer, int index, byte value) {
        // Returns the next free index so writes can be chained.
        buffer[index++] = value;
        return index;
    }

    /**
     * Read a nested value from a stream (byte/short/int arrays).
     * Encoding:
     * - element encoding in the high nibble of an unsigned byte
     * - value kind in the low three bits
     * - length as either 1 byte or 2 bytes (little-endian) depending on bit 3
     */
    private static Object readValue(InputStream stream) {
        Object result = null;
        try {
            int data = readByte(stream);
            int encoding = data >> 4;
            int control = data & 0x07;
            // For example, header 0x1A gives encoding 1, control 2 and a two-byte length. readByte
            // yields 0 to 255, or -1 at the end of the stream.
            int length = (data & 0x08) != 0 ? readShort(stream) : readByte(stream);

            switch (control) {
                case 0: {
                    // Raw bytes.
                    byte[] bytes = new byte[length];
                    for (int index = 0; index < length; index++) {
                        bytes[index] = (byte) readByte(stream);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    // Shorts, stored as bytes (encoding 0) or as 16-bit values.
                    short[] shorts = new short[length];
                    if (encoding == 0) {
                        for (int index = 0; index < length; index++) {
                            // The byte cast sign-extends, so 0xFF is stored as -1.
                            shorts[index] = (byte) readByte(stream);
                        }
                    } else {
                        for (int index = 0; index < length; index++) {
                            shorts[index] = (short) readShort(stream);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    // Byte/short/int encoding (encoding 0..2) for ints.
                    int[] ints = new int[length];
                    if (encoding == 0) {
                        for (int index = 0; index < length; index++) {
                            ints[index] = (byte) readByte(stream);
                        }
                    } else if (encoding == 1) {
                        for (int index = 0; index < length; index++) {
                            ints[index] = (short) readShort(stream);
                        }
                    } else {
                        for (int index = 0; index < length; index++) {
                            // Java evaluates these operands left to right, so the first byte read
                            // is the lowest. For example, bytes 01 02 00 00 give 0x0201, which is
                            // 513.
                            ints[index] = (readByte(stream) & 0xFF) | ((readByte(stream) & 0xFF) << 8) | ((readByte(stream) & 0xFF) << 16) | ((readByte(stream) & 0xFF) << 24);
                        }
                    }
                    result = ints;
                    break;
                }
                // Controls 3 to 7 are nested arrays, and control & 3 picks the element type: 0 is
                // byte, 1 is short, 2 and 3 are int. Encoding 2 makes the children flat arrays;
                // any other encoding makes them two-level arrays.
                default: {
                    // Nested arrays; choose the innermost element type based on control.
                    Object[] nested;
                    switch (control & 0x03) {
                        case 0:
                            nested = encoding == 2 ? (Object[]) new byte[length][] : new byte[length][][];
                            break;
                        case 1:
                            nested = encoding == 2 ? (Object[]) new short[length][] : new short[length][][];
                            break;
                        default:
                            nested = encoding == 2 ? (Object[]) new int[length][] : new int[length][][];
                            break;
                    }
                    for (int index = 0; index < length; index++) {
                        // Each child carries its own header. A child whose type does not fit the
                        // array throws ArrayStoreException, and then the whole value is null.
                        nested[index] = readValue(stream);
                    }
                    result = nested;
                    break;
                }
            }
        } catch (Exception exception) {
            // Silent failure: the result stays null.
        }
        return result;
    }

    private static int readByte(InputStream stream) throws IOException {
        int value = stream.read();
        if (value >= 0) {
            // Only bytes actually read are counted; the end of stream is not.
            bytesRead2++;
        }
        return value;
    }

    private static int readShort(InputStream stream) throws IOException {
        // Little-endian and unsigned, 0 to 65535. Callers that cast to short turn 0xFFFF into -1.
        return (readByte(stream) & 0xFF) | ((readByte(stream) & 0xFF) << 8);
    }

    public static void setFillColor(int newColor) {
        // The first call always allocates and fills, even when the color matches the stored
        // default.
        if (newColor != fillColor || fillBuffer == null) {
            fillColor = newColor;

            // Allocate once; fill repeats for 16x16 tiles (256 ints).
            if (fillBuffer == null) {
                fillBuffer = new int[256];
            }

            for (int index = 256; index > 0; ) {
                fillBuffer[--index] = newColor;
            }
        }
    }

    /**
     * Fill a rectangle using a tiled ARGB buffer (16x16).
     */
    public static void fillTiledRegion(Graphics graphics, int x, int y, int width, int height) {
        // The clip is read in rotated coordinates: its y is the left edge and its height is the
        // horizontal extent.
        int clipLeft = graphics.getClipY();
        int clipTop = getFlippedClipX(graphics);
        int clipRight = clipLeft + graphics.getClipHeight();
        int clipBottom = clipTop + graphics.getClipWidth();

        int left = x > clipLeft ? x : clipLeft;
        int top = y > clipTop ? y : clipTop;
        // right and bottom hold the width and height of the intersection, not edges. For example,
        // x 10 and width 50 against a clip of 0 to 40 give left 10 and right 30.
        int right = (x + width < clipRight ? x + width : clipRight) - left;
        int bottom = (y + height < clipBottom ? y + height : clipBottom) - top;

        if (right > 0 && bottom > 0) {
            setFlippedClip(graphics, left, top, right, bottom);

            // Clip to the region, then blit the fill buffer onto the rotated rectangle.
            int mirrorLeft = Actor.mirrorBase - top - bottom;
            int mirrorTop = left;
            int mirrorWidth = bottom;
            int mirrorHeight = right;

            // Areas under 256 pixels fit inside the 16x16 buffer and are drawn in one call, with
            // rows mirrorWidth long. Larger areas are covered by whole tiles that may run past the
            // edge. The clip set just above trims them, so it must be in place first.
            if (mirrorWidth * mirrorHeight < 256) {
                drawRgbTransformed(graphics, fillBuffer, 0, mirrorWidth, mirrorLeft, mirrorTop, mirrorWidth, mirrorHeight, true, true, 0, -1, false);
            } else {
                int tileBottom = mirrorWidth + mirrorLeft;
                int tileRight = mirrorHeight + mirrorTop;
                // tileY walks the screen x range and tileX the screen y range.
                for (int tileY = mirrorLeft; tileY < tileBottom; tileY += 16) {
                    for (int tileX = mirrorTop; tileX < tileRight; tileX += 16) {
                        drawRgbTransformed(graphics, fillBuffer, 0, 16, tileY, tileX, 16, 16, true, true, 0, -1, false);
                    }
                }
            }

            // Restores the clip that was read on entry.
            setFlippedClip(graphics, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        }
    }

    /**
     * Fill a rectangle with a linear gradient.
     * Direction 4 and 8 step along x, 16 and 32 along y; 4 and 16 start at the far edge.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo, int direction) {
        // Extract RGB channels.
        int redStart = (colorFrom >> 16) & 0xFF;
        int greenStart = (colorFrom >> 8) & 0xFF;
        int blueStart = colorFrom & 0xFF;

        int redEnd = (colorTo >> 16) & 0xFF;
        int greenEnd = (colorTo >> 8) & 0xFF;
        int blueEnd = colorTo & 0xFF;

        // Per-axis deltas.
        int redDelta = redEnd - redStart;
        int greenDelta = greenEnd - greenStart;
        int blueDelta = blueEnd - blueStart;

        int right = (x + width) - 1;
        int bottom = (y + height) - 1;

        // 16.16 fixed-point current color accumulators.
        int redAccumulator = redStart << 16;
        int greenAccumulator = greenStart << 16;
        int blueAccumulator = blueStart << 16;

        if (direction == 4) {
            int totalPixels = right - x;
            // totalPixels is width minus 1, so width must be at least 2 or this division throws.
            // For example, red 0 to 255 over width 256 gives a step of 65536, which is +1 per
            // column. Alpha is dropped, and any other direction draws nothing.
            int redStep = (redDelta << 16) / totalPixels;
            int greenStep = (greenDelta << 16) / totalPixels;
            int blueStep = (blueDelta << 16) / totalPixels;

            for (int column = right; column >= x; column--) {
                setRgbColor(graphics, redAccumulator >> 16, greenAccumulator >> 16, blueAccumulator >> 16);
                drawFlippedLine(graphics, column, y, column, bottom);

                redAccumulator += redStep;
                greenAccumulator += greenStep;
                blueAccumulator += blueStep;
            }
        } else if (direction == 8) {
            int totalPixels = right - x;
            int redStep = (redDelta << 16) / totalPixels;
            int greenStep = (greenDelta << 16) / totalPixels;
            int blueStep = (blueDelta << 16) / totalPixels;

            for (int column = x; column <= right; column++) {
                setRgbColor(graphics, redAccumulator >> 16, greenAccumulator >> 16, blueAccumulator >> 16);
                drawFlippedLine(graphics, column, y, column, bottom);

                redAccumulator += redStep;
                greenAccumulator += greenStep;
                blueAccumulator += blueStep;
            }
        } else if (direction == 16) {
            int totalPixels = bottom - y;
            int redStep = (redDelta << 16) / totalPixels;
            int greenStep = (greenDelta << 16) / totalPixels;
            int blueStep = (blueDelta << 16) / totalPixels;

            for (int row = bottom; row >= y; row--) {
                setRgbColor(graphics, redAccumulator >> 16, greenAccumulator >> 16, blueAccumulator >> 16);
                drawFlippedLine(graphics, x, row, right, row);

                redAccumulator += redStep;
                greenAccumulator += greenStep;
                blueAccumulator += blueStep;
            }
        } else if (direction == 32) {
            int totalPixels = bottom - y;
            int redStep = (redDelta << 16) / totalPixels;
            int greenStep = (greenDelta << 16) / totalPixels;
            int blueStep = (blueDelta << 16) / totalPixels;

            for (int row = y; row <= bottom; row++) {
                setRgbColor(graphics, redAccumulator >> 16, greenAccumulator >> 16, blueAccumulator >> 16);
                drawFlippedLine(graphics, x, row, right, row);

                redAccumulator += redStep;
                greenAccumulator += greenStep;
                blueAccumulator += blueStep;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    private static final void setPendingX(int value) {
        pendingX = value;
    }

    // Rotates the stored point: the new y is mirrored from x, the new x is the old y.
    private static final void resetTouchState() {
        int previousY = pointerY;
        // For example, pointer (10, 20) with screenHeight 240 becomes (20, 230).
        pointerY = screenHeight - pointerX;
        pointerX = previousY;
    }
}
