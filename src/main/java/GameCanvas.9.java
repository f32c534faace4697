import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Renderable, GameTicker, Runnable {
    private static Sprite font;
    public static Sprite[] sprites;
    private static Graphics gfx;
    private static boolean soundSuspended;
    public static boolean skipMusic;
    public static int state;
    public static long timestamp;
    public static int selectedIndex;
    public static int itemCount;
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static Entity player;
    public static boolean touchActive;
    public static int language;
    public static long lastTime;
    public static int menuItem;
    public static int level;
    public static boolean loaded;
    private static boolean inputLocked;
    public static int targetX;
    public static int targetY;
    public static byte mode;
    public static byte subMode;
    public static int score;
    public static String message;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static Entity selectedEntity;
    public static Entity hoverEntity;
    public static Entity focusEntity;
    public static Entity lastEntity;
    public static int entityCount;
    public static Entity[] entities;
    public static int menuOffset;
    private static TouchInput touch;
    private static int pointerMode;
    private static boolean pointerReleased;
    private static boolean pointerDown;
    private static boolean pointerMoving;
    private static int lastPointerY;
    private static int scrollPos;
    private static String scrollText;
    private static int textPalette;
    private static int scrollSpeed;
    private static int viewHeight;
    private static int scrollStart;
    private static Image textBuffer;
    private static Graphics textBufferGraphics;
    private static boolean textDirty;
    private static int[] lineStarts;
    private static int lineCount;
    private static final boolean[] soundAvailable;
    private static int[] musicTracks;
    private static int[] effectTracks;
    private static boolean soundOn;
    private static boolean sfxOn;
    private static boolean musicOn;
    private static int currentSound;
    private static int volume;
    private static final byte[] soundPriority;
    public static int dialogType;
    private static int dialogSelection;
    private static int dialogLineCount;
    private static String[] dialogLines;
    private static int[] dialogIcons;
    private static int dialogScroll;
    private static int dialogTimer;
    public static Graphics currentGraphics = null;
    private static String packName;
    private static InputStream packStream;
    private static int packSource;
    private static byte[] packData;
    private static int packDataOffset;
    private static int packPosition;
    private static short packSize;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkFirstIds;
    private static int currentChunk;
    static int resourceHeader;
    private static boolean streamFlag;
    private static byte[] skipBuffer;
    private static byte[][] strings;
    private static int pointerX;
    private static int pointerY;
    private static boolean pressEvent;
    private static boolean dragEvent;

    /**
     * Ignored while input is locked. The coordinates are transformed before touch sees them, and
     * touchActive is only ever set here, never cleared.
     */
    protected final void pointerPressed(int i1, int i2) {
        if (inputLocked) {
            return;
        }
        pointerReleased = false;
        pointerDown = true;
        pointerMoving = false;
        pointerX = i1;
        pointerY = i2;
        transformPointer();
        pressEvent = true;
        touch.press(pointerX, pointerY);
        if (acceptsTouch()) {
            touchActive = true;
        }
        lastPointerY = pointerY;
    }

    /**
     * A drag clears pointerDown, so a drag counts as moving rather than pressed.
     */
    protected final void pointerDragged(int i1, int i2) {
        if (inputLocked) {
            return;
        }
        pointerReleased = false;
        pointerDown = false;
        pointerMoving = true;
        pointerMode = 1;
        pointerX = i1;
        pointerY = i2;
        transformPointer();
        dragEvent = true;
        touch.drag(pointerX, pointerY);
        if (acceptsTouch()) {
            touchActive = true;
        }
        lastPointerY = pointerY;
    }

    public static boolean acceptsTouch() {
        if (state != 38 && state != 41) {
            return true;
        }
        return false;
    }

    public static boolean isSelectableType() {
        if (selectedEntity.type != 170 && selectedEntity.type != 57 && selectedEntity.type != 55 && selectedEntity.type != 56
                && selectedEntity.type != 59 && selectedEntity.type != 230 && selectedEntity.type != 231 && selectedEntity.type != 117
                && selectedEntity.type != 48 && selectedEntity.type != 49 && selectedEntity.type != 69 && selectedEntity.type != 148
                && selectedEntity.type != 39 && selectedEntity.type != 47 && selectedEntity.type != 40 && selectedEntity.type != 66) {
            return true;
        }
        return false;
    }

    /**
     * This checks the same types as isSelectableType, except that 117 is left out and 170 counts
     * only when its link is missing or is not of type 17. selectedEntity must not be null.
     */
    public static boolean isActionable() {
        if (selectedEntity.type == 170 && (selectedEntity.link == null || selectedEntity.link.type != 17) || selectedEntity.type == 57
                || selectedEntity.type == 55 || selectedEntity.type == 56 || selectedEntity.type == 59 || selectedEntity.type == 230
                || selectedEntity.type == 231 || selectedEntity.type == 48 || selectedEntity.type == 49 || selectedEntity.type == 69
                || selectedEntity.type == 148 || selectedEntity.type == 39 || selectedEntity.type == 47
                || selectedEntity.type == 40 || selectedEntity.type == 66) {
            return false;
        }
        return true;
    }

    private static void drawBackButton() {
        if (touch.isAreaPressed(5)) {
            sprites[30].paintFrame(gfx, 10, 327, 202, 0, 0, 0, 3);
            return;
        }
        sprites[30].paintFrame(gfx, 9, 327, 202, 0, 0, 0, 3);
    }

    private static void drawPauseButton() {
        if (touch.isAreaPressed(13)) {
            sprites[31].paintFrame(gfx, 1, 380, 20, 0, 0, 0, 3);
            return;
        }
        sprites[31].paintFrame(gfx, 0, 380, 20, 0, 0, 0, 3);
    }

    /**
     * Draws one frame of the scrolling text screen and handles its keys. The text is split into
     * 14-pixel lines once, then drawn one line per frame into an off-screen ring buffer.
     */
    private static void updateScrollText() {
        if (sfxOn && !isMusicPlaying() && (state == 6 || state == 25) && !skipMusic) {
            playSound(0);
        }
        setClip(gfx, 0, 0, 400, 240);
        gfx.setColor(0);
        fillRect(gfx, 0, 0, 400, 240);
        if (state != 24) {
            font.drawString(gfx, getText(0, 6), 200, 19, 17);
        }
        setClip(gfx, 0, 0, 400, 218);
        setClip(gfx, 0, 60, 400, viewHeight - 20);
        if (scrollText == null) {
            scrollText = getText(0, 44);
            if (state != 6 && state != 25) {
                if (state == 24) {
                    scrollText = getText(0, 44);
                }
            } else {
                // insert the application version in place of the "$VVV" marker
                int indexOf = (scrollText = getText(0, 26)).indexOf("$VVV");
                // "$VVV" is four characters long, so the text resumes at indexOf + 4.
                scrollText = new StringBuffer().append(scrollText.substring(0, indexOf))
                        .append(((MIDlet) GloftTDKM.instance).getAppProperty("MIDlet-Version"))
                        .append(scrollText.substring(indexOf + 4)).toString();
            }
        }
        Graphics graphics = gfx;
        String text = scrollText;
        int position = scrollPos;
        int height = viewHeight;
        // The view height rounded up to a whole line plus one extra line. A view height of 100
        // gives 112.
        int bufferHeight = (viewHeight / 14 + 1) * 14;
        if (textDirty) {
            splitLines(text);
            textDirty = false;
        }
        int line;
        int done;
        // Each 14 pixels scrolled from scrollStart moves on one line. Once past the end, done is
        // set and scrolling restarts at scrollStart.
        if ((line = (scrollStart - position) / 14) >= lineCount + scrollStart / 14) {
            done = 1;
        } else {
            // render the next line into the ring buffer image
            int offset = line * 14 % bufferHeight;
            textBufferGraphics.setColor(0);
            textBufferGraphics.fillRect(240 - offset - 14 - 100 + 28 + 1, 0, 14, 400);
            if (state != 6 && state != 25) {
                font.setPalette(3);
            } else {
                font.setPalette(textPalette);
            }
            // A line that starts at a backslash skips two characters instead of just the break
            // character.
            if (lineStarts[line] >= 0 && lineStarts[line] < text.length() && text.charAt(lineStarts[line]) == '\\') {
                int start = lineStarts[line] + (line > 0 ? 2 : 0);
                int end = lineStarts[line + 1];
                Screen.rangeStart = start;
                Screen.rangeEnd = end;
            } else {
                int start = lineStarts[line] + (line > 0 ? 1 : 0);
                int end = lineStarts[line + 1];
                Screen.rangeStart = start;
                Screen.rangeEnd = end;
            }
            font.drawRange(textBufferGraphics, text, 200, offset + 2 + 100 - 28, 17, false);
            if (state == 6 || state == 25) {
                textPalette = font.getPalette();
            }
            int shift = (position - 40) % bufferHeight;
            graphics.drawImage(textBuffer, 240 - shift - 40 - 28, 0, 24);
            // When the buffer no longer covers the view, a second copy is drawn one buffer further
            // along so the ring wraps.
            if (shift + bufferHeight < height) {
                graphics.drawImage(textBuffer, 240 - shift - 40 - 28 - bufferHeight, 0, 24);
            }
            done = 0;
        }
        scrollPos -= scrollSpeed;
        if (done != 0) {
            scrollPos = scrollStart;
        }
        Screen.rangeStart = -1;
        Screen.rangeEnd = -1;
        font.setPalette(0);
        if (state != 24 && state != 25) {
            getText(0, 17);
        }
        if (state != 6) {
            getText(0, 16);
        }
        // The slow speed is restored every frame and goes back to 8 only while a touch is down or
        // dragging.
        scrollSpeed = 2;
        // Every exit drops the buffer, the text and the palette, so the next entry builds them
        // again.
        if (isKeyPressed(196640) && state == 20) {
            setState(9);
            releaseTextBuffer();
            scrollText = null;
            textPalette = -1;
            return;
        }
        if (isKeyPressed(196640) && state == 24) {
            playSound(17);
            releaseTextBuffer();
            scrollText = null;
            textPalette = -1;
            setState(25);
            return;
        }
        if (isKeyPressed(196640) && state == 25) {
            playSound(17);
            if (Save.exists()) {
                setState(27);
            } else {
                setState(2);
            }
            releaseTextBuffer();
            scrollText = null;
            textPalette = -1;
            return;
        }
        if (!pointerDown && !pointerMoving) {
            if (isKeyPressed(262144) && state != 24 && state != 25 && state != 20) {
                setState(2);
                menuItem = 8;
                releaseTextBuffer();
                menuOffset = 0;
                scrollText = null;
                scrollSpeed = 2;
                textPalette = -1;
                playSound(18);
            }
            return;
        }
        // scroll faster while the screen is touched
        scrollSpeed = 8;
    }

    private static void releaseTextBuffer() {
        textBuffer = null;
        textBufferGraphics = null;
        System.gc();
    }

    /**
     * Fills lineStarts with the index of the character each line breaks at, ending with a sentinel
     * at the text length. Lines are wrapped so they stay within 390 pixels of the font's width.
     */
    private static void splitLines(String s1) {
        int lines = 0;
        int width = 0;
        int chars = 0;
        int length = s1.length();
        // Room for 400 break positions, which limits how many lines one text can have.
        int[] breaks = new int[400];
        for (int i4 = 0; i4 < lineStarts.length; i4++) {
            lineStarts[i4] = 0;
        }
        lineStarts[0] = -1;
        lineCount = 0;
        for (int i4 = 0; i4 < length; i4++) {
            // a leading "\<digit>" selects the text palette
            if (textPalette == -1 && s1.charAt(i4) == '\\' && s1.charAt(i4 + 1) >= '0' && s1.charAt(i4 + 1) <= '9') {
                textPalette = s1.charAt(i4 + 1) - 48;
            }
            if (s1.charAt(i4) == '\n' && width <= 390) {
                breaks[lines++] = i4;
                lineStarts[lines] = i4;
                chars = 0;
                width = 0;
            } else {
                if ((s1.charAt(i4) == '\n' || s1.charAt(i4) == ' ' || i4 == length - 1) && width > 390) {
                    // line too wide: step back to the previous space
                    do {
                        i4--;
                    } while (s1.charAt(i4) != ' ' && i4 > (lines > 0 ? breaks[lines - 1] : 0));
                    // No space was found since the last break, so the line is cut after the
                    // characters counted so far.
                    if (i4 == (lines > 0 ? breaks[lines - 1] : 0)) {
                        i4 = (lines > 0 ? breaks[lines - 1] : 0) + chars;
                    }
                    breaks[lines++] = i4;
                    lineStarts[lines] = i4;
                    chars = 0;
                    width = 0;
                    continue;
                }
                width += font.charWidth(s1.charAt(i4));
                chars++;
            }
        }
        if (textPalette == -1) {
            textPalette = 0;
        }
        // The sentinel lets lineStarts[line + 1] be read for the last line as well.
        breaks[lines++] = length;
        lineStarts[lines] = s1.length();
        lineCount = lines;
    }

    private static boolean isEffect(int i1) {
        for (int i2 = 0; i2 < effectTracks.length; i2++) {
            if (i1 == effectTracks[i2]) {
                return true;
            }
        }
        return false;
    }

    /**
     * withPack opens "/3" and leaves it open for further loads, close closes it afterwards, and
     * both together load and close in one go. Errors are swallowed.
     */
    private static void prepareSound(int i1, boolean withPack, boolean close) {
        try {
            if (!soundAvailable[i1]) {
                if (withPack) {
                    openPack("/3");
                }
                if (close) {
                    closePack();
                }
                return;
            }
            if (withPack && close) {
                loadSoundData(i1);
                return;
            }
            if (!Sound.isLoaded(i1)) {
                if (withPack) {
                    openPack("/3");
                    Sound.load("/3", i1, false);
                    return;
                }
                if (close) {
                    Sound.load("/3", i1, false);
                    closePack();
                    return;
                }
                Sound.load("/3", i1, false);
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void loadSoundData(int i1) {
        try {
            if (!Sound.isLoaded(i1)) {
                openPack("/3");
                Sound.load("/3", i1, false);
                closePack();
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static boolean isMusicPlaying() {
        try {
            if (!soundOn) {
                return false;
            }
            return Sound.isPlaying(0);
        } catch (Exception e1) {
            return false;
        }
    }

    public static void playSound(int i1) {
        if (soundSuspended) {
            return;
        }
        startSound(i1, false);
    }

    /**
     * Music tracks play only while musicOn is set, and effects only while sfxOn is set. Sounds
     * that are neither are dropped. All sounds share channel 0.
     */
    private static void startSound(int sound, boolean z1) {
        if (sound != -1 && (soundOn || sfxOn)) {
            l1: {
                if (musicOn) {
                    int i2 = 0;
                    int found;
                    while (true) {
                        if (i2 >= musicTracks.length) {
                            found = 0;
                            break;
                        }
                        if (sound == musicTracks[i2]) {
                            found = 1;
                            break;
                        }
                        i2++;
                    }
                    if (found != 0) {
                        break l1;
                    }
                }
                if (!sfxOn || !isEffect(sound)) {
                    return;
                }
            }
            // a playing sound is only replaced by one of at least equal priority
            if (isMusicPlaying() && (soundPriority[currentSound] < soundPriority[sound] || sound == currentSound)) {
                return;
            }
            if (!soundAvailable[sound]) {
                loadSoundData(sound);
            }
            try {
                Sound.play(0, sound, z1 ? 0 : 1, volume, soundPriority[sound]);
                currentSound = sound;
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Blocks the calling thread for 100 ms before stopping channel 0.
     */
    private static void stopSound() {
        try {
            Thread.sleep(100L);
            Sound.stop(0);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void loadTexts() {
        try {
            String s1 = "/0";
            if (strings == null) {
                // The read helpers only use packStream, so the current pack stream is set aside
                // while "/0" is read and then put back.
                InputStream previous = packStream;
                packStream = openStream(s1);
                int count;
                // The string count and each string length are single bytes. Texts are loaded only
                // once, while strings is still null.
                strings = new byte[count = readByte()][];
                for (int i2 = 0; i2 < count; i2++) {
                    int size = readByte();
                    strings[i2] = new byte[size];
                    readFully(strings[i2], 0, size);
                }
                try {
                    packStream.close();
                } catch (Exception e1) {}
                packStream = previous;
            }
            Sound.init(21);
            Sound.setVolume(volume);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Returns false only when first is -1. Types 0, 4, 5 and 7 take one line. The others take
     * lines first..last inclusive, and at least one.
     */
    public static boolean setDialog(int type, int bank, int first, int last) {
        dialogScroll = 0;
        if (first == -1) {
            return false;
        }
        dialogType = type;
        if (type != 0 && type != 4 && type != 5 && type != 7) {
            if (last < first) {
                last = first;
            }
            dialogLineCount = last - first + 1;
            for (int i4 = 0; i4 < dialogLineCount; i4++) {
                String s1;
                // a leading digit gives the icon of the line
                if ((s1 = getText(bank, first + i4)).charAt(0) >= '0' && s1.charAt(0) <= '9') {
                    dialogIcons[i4] = s1.charAt(0) - 48;
                    // A line with an icon drops the digit and the character after it. Lines
                    // without one get icon 4.
                    dialogLines[i4] = s1.substring(2, s1.length());
                } else {
                    dialogIcons[i4] = 4;
                    dialogLines[i4] = s1.substring(0, s1.length());
                }
            }
            dialogSelection = 0;
        } else {
            String s1;
            if ((s1 = getText(bank, first)).charAt(0) >= '0' && s1.charAt(0) <= '9') {
                s1 = s1.substring(2, s1.length());
            }
            dialogLines[0] = s1;
        }
        return true;
    }

    private static void drawDialogFrame(int i1, int y, int i3, int height) {
        gfx.setColor(0);
        fillRect(gfx, 0, y, 400, height);
        gfx.setColor(5100522);
        sprites[16].drawModule(gfx, 75, 200, y - 2, 0, 0, 0);
        gfx.setColor(3306690);
        sprites[16].drawModule(gfx, 75, 200, y + height, 0, 0, 0);
    }

    /**
     * Shows the hint and plays its sound only when checkHint accepts hintId, then marks it so it
     * shows once.
     */
    public static void showHint(int textId, int hintId) {
        if (checkHint(hintId)) {
            playSound(17);
            markHint(hintId);
            dialogTimer = 12;
            String s1;
            if ((s1 = getText(1 + language, textId)).charAt(0) >= '0' && s1.charAt(0) <= '9') {
                s1 = s1.substring(2, s1.length());
            }
            dialogLines[0] = s1;
            dialogScroll = 0;
        }
    }

    /**
     * 125 gives "2:05". A negative input keeps its sign only in the minutes, so -65 gives "-1:05".
     */
    private static String formatTime(int seconds) {
        String s1 = new StringBuffer().append(seconds / 60).append(":").toString();
        int rest;
        if ((rest = seconds % 60) < 0) {
            rest = -rest;
        }
        if (rest < 10) {
            s1 = new StringBuffer().append(s1).append("0").toString();
        }
        return new StringBuffer().append(s1).append("").append(rest).toString();
    }

    public final void sizeChanged(int i1, int i2) {}

    public static void refresh() {}

    /**
     * The number of resources in the current chunk is the next chunk's first id minus this one's;
     * the last chunk uses packSize instead. With first ids {0, 40} and packSize 70, chunk 1 holds
     * 30 resources and reads 31 offsets.
     */
    private static void readChunkOffsets() {
        int count;
        if (currentChunk == chunkCount - 1) {
            count = packSize - chunkFirstIds[currentChunk];
        } else {
            count = chunkFirstIds[currentChunk + 1] - chunkFirstIds[currentChunk];
        }
        chunkOffsets = new int[count + 1];
        for (int i2 = 0; i2 < count + 1; i2++) {
            chunkOffsets[i2] = readInt();
        }
    }

    /**
     * Opens a pack from the jar and reads its header: the resource count, the chunk count, the
     * first id of each chunk, then the offset table of chunk 0.
     */
    static final void openPack(String name) {
        packSource = 1;
        // Asking for the pack that is already open keeps the current stream, chunk and position.
        if (packName == null || name == null || name.compareTo(packName) != 0) {
            closePack();
            packName = name;
            packData = null;
            packDataOffset = 0;
            packStream = openStream(packName);
            packSize = (short) readShort();
            chunkFirstIds = new short[chunkCount = (short) readShort()];
            for (int i2 = 0; i2 < chunkCount; i2++) {
                chunkFirstIds[i2] = (short) readShort();
            }
            currentChunk = 0;
            readChunkOffsets();
        }
    }

    /**
     * packSource 3 reads from packData starting at packDataOffset, 1 reads from the jar, and any
     * other value gives null.
     */
    private static InputStream openStream(String s1) {
        InputStream stream = null;
        if (packSource == 3) {
            stream = new ByteArrayInputStream(packData, packDataOffset, packData.length - packDataOffset);
        } else if (packSource != 2 && packSource == 1) {
            // "".getClass() is String.class, so absolute names such as "/3" resolve from the jar
            // root.
            stream = "".getClass().getResourceAsStream(s1);
        }
        return stream;
    }

    private static void closePack() {
        closeStream();
        if (packSource == 3) {
            packData = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e1) {}
            packStream = null;
        }
        packPosition = 0;
    }

    /**
     * Makes the stream sit just after the first byte of resource id and returns its remaining
     * size. Chunk 0 lives in the pack file itself and chunk n in "<packName>.n".
     */
    private static int seekResource(int id) {
        int chunk;
        // Picks the last chunk whose first id is not greater than id.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkFirstIds[chunk] > id; chunk--) {}
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closePack();
            // packName is cleared first because openPack skips reopening when the name is
            // unchanged.
            if (currentChunk == 0) {
                String name = packName;
                packName = null;
                openPack(name);
            } else {
                packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
                readChunkOffsets();
            }
        } else if (packStream == null) {
            if (currentChunk == 0) {
                String name = packName;
                packName = null;
                openPack(name);
            } else {
                packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
            }
        }
        // chunkOffsets has one entry more than the chunk has resources, so index + 1 is always
        // present. The size is the gap to the next offset.
        int index = id - chunkFirstIds[currentChunk];
        int offset = chunkOffsets[index];
        int size = chunkOffsets[index + 1] - chunkOffsets[index];
        int target = offset;
        if (packPosition != target) {
            if (packPosition > target) {
                // going backwards: reopen the stream from the start
                closeStream();
                if (currentChunk == 0) {
                    packStream = openStream(packName);
                } else {
                    packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
                }
            } else {
                // Going forwards only the gap is skipped. The backward branch skips the absolute
                // offset from a freshly opened stream, so offsets count from the start of the
                // file, header included.
                target -= packPosition;
            }
            skip(target);
        }
        streamFlag = false;
        // The first byte of every non-empty resource goes into resourceHeader and is not part of
        // the returned size. An empty resource leaves resourceHeader untouched.
        if (size > 0) {
            resourceHeader = readByte() & 0xff;
            size--;
        }
        return size;
    }

    static final byte[] loadResource(int id) {
        int size = seekResource(id);
        byte[] bs1;
        readFully(bs1 = new byte[size], 0, bs1.length);
        return bs1;
    }

    /**
     * Both paths advance packPosition exactly once: directly here, or through readFully below.
     */
    private static void skip(int count) {
        if (count == 0) {
            return;
        }
        if (packSource == 3) {
            packPosition += count;
            try {
                for (; count > 0; count = (int) (count - packStream.skip(count))) {}
                return;
            } catch (Exception e1) {
                return;
            }
        }
        // Other sources are read through a 256-byte scratch buffer and the bytes thrown away, in
        // blocks of at most 256.
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * A failed read still advances packPosition and yields 0. At end of stream read() gives -1.
     */
    private static int readByte() {
        int i1 = 0;
        try {
            i1 = packStream.read();
        } catch (Exception e1) {}
        packPosition++;
        return i1;
    }

    /**
     * Little-endian: the bytes 0x34, 0x12 give 0x1234. readInt extends this to four bytes, low
     * byte first.
     */
    private static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readInt() {
        return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    private static int readFully(byte[] bs1, int i1, int length) {
        int offset = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = packStream.read(bs1, offset, remaining);
                if (read < 0) {
                    break;
                }
                remaining -= read;
                offset += read;
            }
        } catch (Exception e1) {}
        // The position always advances by the full requested length, even when the stream ends
        // early or throws.
        packPosition += length;
        return length;
    }

    /**
     * An index past the table, or bytes that fail to decode, give an empty string.
     */
    static String getString(int i1) {
        if (i1 >= strings.length) {
            return "";
        }
        try {
            return new String(strings[i1], "UTF-8");
        } catch (Exception e1) {
            return "";
        }
    }

    private static void setGraphics(Graphics graphics) {
        if (graphics == null) {
            currentGraphics = null;
            return;
        }
        currentGraphics = graphics;
    }

    /**
     * Each component is expected to be in 0..255. (255, 128, 0) gives 0xFF8000.
     */
    private static void setColor(Graphics graphics, int red, int green, int blue) {
        graphics.setColor(red << 16 | green << 8 | blue);
    }

    // the clip helpers below map between the rotated layout and the device screen
    static final int getClipX(Graphics graphics) {
        // This and the three helpers below invert setClip, so a clip set through setClip reads
        // back unchanged.
        return graphics.getClipY();
    }

    /**
     * Inverse of the device x used in setClip: screenWidth - x - width gives back layout y.
     */
    static final int getClipY(Graphics graphics) {
        return Screen.screenWidth - graphics.getClipX() - graphics.getClipWidth();
    }

    static final int getClipWidth(Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipWidth();
    }

    /**
     * Takes a rectangle in the rotated 400-wide layout and turns it into device coordinates:
     * layout x becomes device y, and layout y counts back from the right edge. With a screenWidth
     * of 240, setClip(0, 60, 400, 100) becomes the device clip (80, 0, 100, 400).
     */
    static final void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(Screen.screenWidth - y - height, x, height, width);
    }

    static final boolean isValid(Graphics graphics) {
        if (graphics != null) {
            return true;
        }
        return false;
    }

    /**
     * Each point (x, y) maps to device (screenWidth - y - 1, x). The extra -1 is there because a
     * line addresses pixels, while setClip works with edges.
     */
    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(Screen.screenWidth - y1 - 1, x1, Screen.screenWidth - y2 - 1, x2);
    }
}
