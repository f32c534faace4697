import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Renderable, GameTicker, Runnable
{
    public static Panel[] sprites;
    public static boolean globalFlag;
    public static int screenId;
    public static int cameraX;
    public static int cameraY;
    public static int sharedCount;
    public static int sharedIndex;
    public static int sharedOffset;
    public static int sharedLimit;
    public static int sharedMode;
    private static boolean scriptRunning;
    public static int[] sharedTable;
    public static int sharedState;
    public static int sharedValue;
    public static boolean sharedToggle;
    public static boolean needsRedraw;
    static int[] lookupTable;
    public static int currentLevel;
    public static int[] valueTable;
    private static int cursor;
    private static String mapName;
    public static int[][] grid;
    public static boolean optionFlag;
    public static long storedTime;
    public static long savedTime;
    public static int storedIndex;
    public static int storedCount;
    public static boolean storedFlag;
    private static boolean blinkHighlight;
    public static int bannerTarget;
    public static int bannerOffset;
    public static int coinCount;
    public static int extraValue;
    public static int extraCount;
    public static Sprite player;
    public static Sprite[] spriteList;
    private static int poolCapacity;
    private static Sprite[] effects;
    private static int effectCount;
    private static int dataC;
    private static int dataD;
    private static byte[][][] bankCube;
    private static short[] scriptIds;
    private static short[] entryStates;
    private static int[][] entryOffsets;
    public static boolean gameOver;
    private static boolean cacheFlagA;
    private static boolean cacheFlagB;
    private static int[] indexTableA;
    private static int[] indexTableB;
    private static int[] indexTableC;
    public static Sprite focus;
    static byte[] saveBuffer;
    private static int flagBits;
    private static int currentKeys;
    private static int pressedKeys;
    private static int heldKeys;
    private static int prevHeld;
    static int repeatCount;
    private static int prevReleased;
    private static int releasedKeys;
    private static int lastKeys;
    private static int lastKeyFrames;
    private static int scratchJ;
    private static int[] sequenceA;
    private static boolean blinkA;
    private static int blinkIndex;
    private static int[] blinkSeq;
    private static boolean pendingScreenA;
    private static int indexB;
    private static int[] seqB;
    private static boolean pendingScreenB;
    private static int indexC;
    private static boolean resetLevelRequest;
    private static boolean sizeFlagE;
    private static int indexD;
    private static int indexE;
    private static int[] seqD;
    private static int[] seqE;
    private static int[] seqC;
    public static boolean flashing2;
    private static int indexF;
    private static int[] seqF;
    private static boolean debugGrid;
    private static int indexG;
    private static int[] seqG;
    public static boolean softKeyPressed;
    private static TouchHandler touchHandler;
    private static long lastTapTime;
    private static int lastTapX;
    private static int lastTapY;
    private static boolean hasPendingInput;
    private static boolean pointerDown;
    private static boolean pointerMoved;
    private static int pointerX;
    private static int pointerY;
    private static boolean pendingWarn;

    // Steps every active script track by one tick.
    private static void updateScripts()
    {
        if (gameOver) {
            return;
        }
        Sprite skipTarget = null;
        // Key flag 262144 (key code 114) stops playing sound while cacheFlagB is set; commands 34
        // and 37 with argument 4 or 5 toggle it.
        if (isPressed(262144) && cacheFlagB)
        {
            if (isSoundPlaying())
            {
                resetSoundState();
            }
        }
        for (int i = 0; i < scriptIds.length; i++)
        {
            // Negative means inactive; a completed track is parked at -2.
            if (entryStates[i] < 0) {
                continue;
            }
            boolean finished = true;
            byte[][] obj = bankCube[i];
            // Post-increment: this pass sees the tick from before the increment, so a freshly
            // started track (state 0) runs its frame-0 entries first.
            short tick = entryStates[i]++;
            for (int j = 0; j < obj.length; j++)
            {
                Sprite s = null;
                byte[] buf = obj[j];
                // A channel counts as running until its read offset is within the last two bytes
                // of its buffer.
                if (entryOffsets[i][j] < buf.length - 2)
                {
                    byte opcode = buf[0];
                    switch (opcode)
                    {
                        case 2:
                            int e = (buf[2] & 0xFF) + ((buf[3] & 0xFF) << 8);
                            s = findSpriteById(e);
                            break;
                        case 3:
                            short spriteId = (short) ((buf[2] & 0xFF) + ((buf[3] & 0xFF) << 8));
                            // Packs sprite id, track and channel into one key, so each channel
                            // keeps reusing the same effect sprite across ticks. For example,
                            // sprite 5, track 2 and channel 1 give (5 << 16) + (2 << 8) + 1 =
                            // 328193. Track or channel values above 255 would spill into the
                            // neighbouring field.
                            int combinedIndex = (spriteId << 16) + (i << 8) + j;
                            s = null;
                            for (int k = 0; k < effectCount; k++)
                            {
                                if (effects[k] != null && effects[k].id == combinedIndex)
                                {
                                    s = effects[k];
                                    break;
                                }
                            }
                            if (s == null)
                            {
                                // The sprite created by play is taken from Sprite.pool, and the
                                // pool is cleared so the next play does not hand back the same
                                // object.
                                player.play(0, spriteId, 0, 200);
                                s = Sprite.pool;
                                Sprite.pool = null;
                                s.id = combinedIndex;
                                s.flagged = false;
                                // Once effects is full, new sprites are not recorded, so later
                                // ticks cannot find them and spawn another.
                                if (effectCount < poolCapacity)
                                {
                                    effects[effectCount++] = s;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    int idx = entryOffsets[i][j];
                    int v = 0;
                    int v2 = 0;
                    short v3 = -1;
                    // Entry layout: 16-bit frame time, one count byte, then the commands. All
                    // multi-byte values are little-endian, e.g. bytes 0x34, 0x12 give 0x1234.
                    short frameTime = (short) ((buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8));
                    // The count is a signed byte, so a value above 127 becomes negative and no
                    // commands run.
                    int commandCount = buf[idx++];
                    for (int k = 0; k < commandCount; k++)
                    {
                        byte command = buf[idx++];
                        // Commands 100 and up take their argument length from indexTableB. They
                        // run only on the entry's own tick, except 106, which runs every tick
                        // until then so it can poll input. command is a signed byte, so only
                        // 100..127 reach here.
                        if (command >= 100)
                        {
                            int argLength = getOpcodeOffset(command);
                            if (tick == frameTime || command == 106)
                            {
                                int argIdx = idx;
                                switch (command)
                                {
                                    case 100:
                                        short spriteId = (short) ((buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8));
                                        short targetX = (short) ((buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8));
                                        short targetY = (short) ((buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8));
                                        Sprite sprite = findSpriteById(spriteId);
                                        sprite.setVelocity(targetX, targetY);
                                        break;
                                    case 102:
                                        if (!cacheFlagA)
                                        {
                                            short newState = (short) ((buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8));
                                            requestState(newState);
                                        }
                                        break;
                                    case 103:
                                        resetSoundState();
                                        break;
                                    case 105:
                                        int interval = (buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8);
                                        indexTableA[0] = interval;
                                        int n = 0;
                                        // n is the highest set bit of the raw interval, computed
                                        // before the mask remapping below. For example, 32 gives
                                        // 5, and 0 or 1 gives 0.
                                        while ((interval >> n) > 1)
                                        {
                                            n++;
                                        }
                                        if (indexTableA[0] == 32)
                                        {
                                            indexTableA[0] = 65568;
                                        }
                                        else if (indexTableA[0] == 4)
                                        {
                                            indexTableA[0] = 16388;
                                        }
                                        else if (indexTableA[0] == 16)
                                        {
                                            indexTableA[0] = 4112;
                                        }
                                        else if (indexTableA[0] == 64)
                                        {
                                            indexTableA[0] = 8256;
                                        }
                                        else if (indexTableA[0] == 256)
                                        {
                                            indexTableA[0] = 33024;
                                        }
                                        // Prompt state read by command 106: [0] is the key mask
                                        // tested by isPressed, [1] the choice made (0 none), and
                                        // [2] the bit index used to pick animations from
                                        // indexTableC.
                                        indexTableA[2] = n;
                                        indexTableA[1] = 0;
                                        // An existing focus sprite is kept; it is dropped only
                                        // when the prompt ends with no choice.
                                        if (focus == null)
                                        {
                                            player.play(12, 12, indexTableC[n], 302);
                                            focus = Sprite.pool;
                                            focus.flagged = false;
                                        }
                                        break;
                                    case 106:
                                        int choiceX = (buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8);
                                        int choiceY = (buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8);
                                        // Before the deadline, the first matching press fixes the
                                        // choice. State 1 means the prompt mask was pressed, 2
                                        // means some other key in 1020 was pressed. Once
                                        // indexTableA[1] is non-zero, later presses are ignored.
                                        if (tick < frameTime)
                                        {
                                            if (isPressed(indexTableA[0]) && indexTableA[1] == 0)
                                            {
                                                indexTableA[1] = 1;
                                                focus.setAnimation(indexTableC[indexTableA[2]] + 1);
                                            }
                                            else if (isPressed(1020) && indexTableA[1] == 0)
                                            {
                                                indexTableA[1] = 2;
                                                focus.setAnimation(indexTableC[indexTableA[2]] + 2);
                                            }
                                        }
                                        // At the deadline each branch returns from the whole
                                        // update. The remaining channels and tracks are not
                                        // stepped this tick, and this channel's offset is not
                                        // advanced.
                                        if (tick == frameTime)
                                        {
                                            if (indexTableA[1] == 1 && choiceX > 0)
                                            {
                                                resetPageTable();
                                                openPage(indexOfId(choiceX));
                                                indexTableA[0] = 0;
                                                return;
                                            }
                                            if (indexTableA[1] != 1 && choiceY > 0)
                                            {
                                                if (indexTableA[1] == 0)
                                                {
                                                    focus.setAnimation(indexTableC[indexTableA[2]] + 2);
                                                }
                                                resetPageTable();
                                                openPage(indexOfId(choiceY));
                                                indexTableA[0] = 0;
                                                return;
                                            }
                                            if (choiceX <= 0 && choiceY <= 0)
                                            {
                                                if (indexTableA[1] == 0)
                                                {
                                                    changeScreen(12);
                                                }
                                                focus = null;
                                                return;
                                            }
                                        }
                                        break;
                                    case 107:
                                        int offset = (buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8);
                                        int newCursor = (buf[argIdx++] & 0xFF) + ((buf[argIdx++] & 0xFF) << 8);
                                        mapName = readString(1 + currentLevel, offset);
                                        cursor = newCursor;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Arguments are skipped by the table length whether or not the command
                            // ran. Each indexTableB entry must equal the bytes its case reads, or
                            // later commands are parsed from the wrong offset.
                            idx += argLength;
                            continue;
                        }
                        switch (command)
                        {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                short targetX = (short) ((buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8));
                                short targetY = (short) ((buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8));
                                // Motion targets are recorded only up to the entry's own tick.
                                // Command 12 subtracts 200/120 so the target ends up at the centre
                                // of the 400x240 area that 11 and 12 clamp to.
                                if (tick <= frameTime)
                                {
                                    v = targetX;
                                    v2 = targetY;
                                    if (command == 12)
                                    {
                                        v -= 200;
                                        v2 -= 120;
                                    }
                                    if (command == 11 || command == 12)
                                    {
                                        // Keeps the camera inside the map. For example, with dataC
                                        // 800, a target of 700 is clamped to 400.
                                        if (v < 0)
                                        {
                                            v = 0;
                                        }
                                        else if (v > dataC - 400)
                                        {
                                            v = dataC - 400;
                                        }
                                        if (v2 < 0)
                                        {
                                            v2 = 0;
                                        }
                                        else if (v2 > dataD - 240)
                                        {
                                            v2 = dataD - 240;
                                        }
                                    }
                                    v3 = frameTime;
                                }
                                // A spawned sprite whose script starts at frame 0 is placed
                                // directly, not moved toward the target.
                                if (opcode == 3 && tick == 0 && frameTime == 0)
                                {
                                    s.posX = targetX;
                                    s.posY = targetY;
                                }
                                // continue skips the shared argument handling below, which only
                                // 34–39 use.
                                continue;
                            case 22:
                            case 32:
                            case 42:
                                if (frameTime <= tick)
                                {
                                    // Reads the byte as unsigned, e.g. -1 becomes 255.
                                    int id = buf[idx];
                                    if (id < 0)
                                    {
                                        id += 256;
                                    }
                                    s.setAnimation(id);
                                    if (s.kind == 9 && id == 14)
                                    {
                                        s.waiting = true;
                                        s.step = 1;
                                        Sprite.current = s;
                                        coinCount = 60;
                                    }
                                }
                                idx++;
                                continue;
                            case 23:
                            case 43:
                                if (frameTime <= tick)
                                {
                                    // '+' binds tighter than '<<': the first three bytes are summed and shifted left by 16
                                    int mask = (buf[idx] & 0xFF) + ((buf[idx + 1] & 0xFF) << 8)
                                            + (buf[idx + 2] & 0xFF) << 16 + ((buf[idx + 3] & 0xFF) << 24);
                                    // Only the bits that survive the shift by 16 are applied; bit
                                    // 0 also drives flagged.
                                    s.stateBits |= mask >> 16;
                                    s.flagged = (s.stateBits & 0x1) != 0;
                                }
                                idx += 4;
                                continue;
                            case 24:
                            case 44:
                                if (frameTime <= tick)
                                {
                                    // '+' binds tighter than '<<': the first three bytes are summed and shifted left by 16
                                    int mask = (buf[idx] & 0xFF) + ((buf[idx + 1] & 0xFF) << 8)
                                            + (buf[idx + 2] & 0xFF) << 16 + ((buf[idx + 3] & 0xFF) << 24);
                                    s.stateBits &= ~(mask >> 16);
                                    // Clearing bit 0 also clears flagged; other masks leave it
                                    // unchanged.
                                    s.flagged = (mask >> 16 & 0x1) != 0 ? false : s.flagged;
                                }
                                idx += 4;
                                continue;
                            case 34:
                            case 35:
                            case 36:
                                int n = (buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8);
                                skipTarget = findSpriteById(n);
                                break;
                            case 37:
                            case 38:
                            case 39:
                                break;
                            default:
                                continue;
                        }
                        // Maps commands to argument counts: 34 and 37 take 1, 35 and 38 take 2, 36
                        // and 39 take 3. Each argument is 16 bits. For 34–36 a sprite id has
                        // already been read in front of them.
                        int commandArgsCount = (command - 34) % 3 + 1;
                        int arg0 = -1;
                        int arg1 = -1;
                        int arg2 = -1;
                        if (commandArgsCount >= 1)
                        {
                            arg0 = (buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8);
                        }
                        if (commandArgsCount >= 2)
                        {
                            arg1 = (buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8);
                        }
                        if (commandArgsCount >= 3)
                        {
                            arg2 = (buf[idx++] & 0xFF) + ((buf[idx++] & 0xFF) << 8);
                        }
                        // When the sprite id read by 34–36 resolved to a sprite, the arguments are
                        // consumed but the command is not run.
                        if (skipTarget != null)
                        {
                            skipTarget = null;
                            continue;
                        }
                        // These commands act only on the exact tick of their entry, never on
                        // catch-up ticks.
                        if (tick != frameTime)
                        {
                            continue;
                        }
                        if (commandArgsCount == 1)
                        {
                            switch (arg0)
                            {
                                case 4:
                                    cacheFlagB = true;
                                    break;
                                case 5:
                                    cacheFlagB = false;
                                    break;
                                default:
                                    break;
                            }
                            continue;
                        }
                        if (commandArgsCount == 2)
                        {
                            switch (arg0)
                            {
                                case 0:
                                    bannerTarget = 120;
                                    break;
                                case 1:
                                    bannerTarget = 48;
                                    break;
                                case 2:
                                    bannerTarget = 0;
                                    break;
                                case 3:
                                    changeScreen(15);
                                    break;
                                case 4:
                                    changeScreen(13);
                                    break;
                                case 5:
                                    try
                                    {
                                        openResource("/5");
                                        sprites[0] = createPanel(arg1);
                                        player.font = sprites[0];
                                        closeResource();
                                    }
                                    catch (Exception e)
                                    {
                                        String s2 = "" + e;
                                    }
                                    break;
                                case 6:
                                    if (arg1 == 0)
                                    {
                                        bannerOffset = 120;
                                        bannerTarget = 120;
                                    }
                                    else
                                    {
                                        bannerTarget = 120;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            continue;
                        }
                        if (commandArgsCount == 3)
                        {
                            switch (arg0)
                            {
                                case 0:
                                    if (!cacheFlagA)
                                    {
                                        requestState(17);
                                        // When setTextRange reports true, the game ends and later
                                        // calls return at once.
                                        if (setTextRange(2, 1 + currentLevel, arg1, arg2))
                                        {
                                            changeScreen(21);
                                            gameOver = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (!cacheFlagA)
                                    {
                                        // arg2 is a bit index, e.g. 3 gives mask 8.
                                        openMessage(arg1, 1 << arg2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Both branches advance past this entry once tick has reached frameTime.
                    // Earlier ticks leave the offset alone, so the same entry is parsed again next
                    // tick.
                    if (frameTime == tick)
                    {
                        entryOffsets[i][j] = idx;
                    }
                    else if (frameTime < tick)
                    {
                        entryOffsets[i][j] = idx;
                    }
                    // A channel that has run out removes the sprite it spawned (opcode 3 only).
                    if (entryOffsets[i][j] < buf.length - 2)
                    {
                        finished = false;
                    }
                    else if (opcode == 3)
                    {
                        removeSprite(s);
                    }
                    if (v3 >= 0)
                    {
                        if (opcode == 1)
                        {
                            // Moves 1/(remaining ticks + 1) of the distance each tick, so the
                            // target is reached exactly when tick equals v3. For example, cameraX
                            // 0, v 100, v3 9 and tick 5 move 100 / 5 = 20. Integer division
                            // truncates toward zero.
                            cameraX += (v - cameraX) / (v3 - tick + 1);
                            cameraY += (v2 - cameraY) / (v3 - tick + 1);
                        }
                        else
                        {
                            s.posX += (v - s.posX) / (v3 - tick + 1);
                            s.posY += (v2 - s.posY) / (v3 - tick + 1);
                            s.updateMotion();
                        }
                    }
                }
            }
            // All channels of the track ran out: the track is parked, the banner target is reset
            // and the effect list is emptied for the next script.
            if (finished)
            {
                scriptRunning = false;
                entryStates[i] = -2;
                bannerTarget = 0;
                for (int k = 0; k < effectCount; k++)
                {
                    effects[k] = null;
                }
                effectCount = 0;
            }
        }
    }

    private static int getOpcodeOffset(int opcodeIndex)
    {
        // Valid only for opcodes 100 and up; the table is indexed from 100.
        return indexTableB[opcodeIndex - 100];
    }

    /**
     * Keeps a single 512-byte save in record 1, the first id a record store assigns. Reading when
     * no record exists leaves saveBuffer unchanged, and any exception is ignored.
     */
    private static void persistSave(boolean write)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("/DarkKnightRises.sav", true);
            if (rs.getNumRecords() <= 0)
            {
                if (write)
                {
                    rs.addRecord(saveBuffer, 0, 512);
                }
                else
                {
                    rs.closeRecordStore();
                    return;
                }
            }
            else if (write)
            {
                rs.setRecord(1, saveBuffer, 0, 512);
            }
            else
            {
                // saveBuffer must be able to hold the stored record, or the read throws and is
                // ignored.
                rs.getRecord(1, saveBuffer, 0);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * The argument is a bit mask; true only when none of its bits are set.
     */
    public static boolean isFlagClear(int index)
    {
        return (flagBits & index) == 0;
    }

    private static void setFlags(int flags2)
    {
        // Only the low 16 bits can be set.
        flagBits |= flags2 & 0xffff;
    }

    /**
     * Matched by absolute value, so negative key codes map the same. Unknown codes give 0 and are
     * ignored.
     */
    private static int mapKeyToFlag(int keyCode)
    {
        switch (Math.abs(keyCode))
        {
            case 101:
                return 1;
            case 102:
                return 2;
            case 103:
                return 4;
            case 104:
                return 8;
            case 105:
                return 16;
            case 106:
                return 32;
            case 107:
                return 64;
            case 108:
                return 128;
            case 109:
                return 256;
            case 110:
                return 512;
            case 111:
                return 1024;
            case 112:
                return 2048;
            case 113:
                return 131072;
            case 114:
                return 262144;
            case 6699:
                return 8388608;
            case 6969:
                return 1048576;
            case 6996:
                return 16777216;
            case 9669:
                return 33554432;
            case 9696:
                return 2097152;
            case 9966:
                return 4194304;
        }
        return 0;
    }

    /**
     * Each sequence advances on a matching press and restarts on any other press; completing one
     * toggles its flag. Returns true only when sequenceA completes, which also skips the sequences
     * after it for that tick.
     */
    private static boolean updateBlinkSequences()
    {

        // isPressed sees currentKeys, which holds a press for exactly one frame, so each press
        // advances a sequence once.
        if (isPressed(sequenceA[scratchJ]))
        {
            if (++scratchJ == sequenceA.length)
            {
                scratchJ = 0;
                final boolean shouldRestart = true;
                requestState(17);
                clearKeys();

                return shouldRestart;
            }
        }
        else if (anyKeyPressed())
        {
            scratchJ = 0;
        }


        if (isPressed(blinkSeq[blinkIndex]))
        {
            if (++blinkIndex == blinkSeq.length)
            {
                blinkIndex = 0;
                blinkA = !blinkA;
            }
        }
        else if (anyKeyPressed())
        {
            blinkIndex = 0;
        }

        if (isPressed(seqB[indexB]))
        {
            if (++indexB == seqB.length)
            {
                indexB = 0;
                pendingScreenA = !pendingScreenA;
            }
        }
        else if (anyKeyPressed())
        {
            indexB = 0;
        }
        if (isPressed(seqC[indexC]))
        {
            if (++indexC == seqC.length)
            {
                indexC = 0;
                pendingScreenB = !pendingScreenB;
            }
        }
        else if (anyKeyPressed())
        {
            indexC = 0;
        }
        if (isPressed(seqD[indexD]))
        {
            if (++indexD == seqD.length)
            {
                indexD = 0;
                resetLevelRequest = !resetLevelRequest;
            }
        }
        else if (anyKeyPressed())
        {
            indexD = 0;
        }
        if (isPressed(seqE[indexE]))
        {
            if (++indexE == seqE.length)
            {
                indexE = 0;
                sizeFlagE = !sizeFlagE;
            }
        }
        else if (anyKeyPressed())
        {
            indexE = 0;
        }
        if (isPressed(seqF[indexF]))
        {
            if (++indexF == seqC.length)
            {
                indexF = 0;
                flashing2 = !flashing2;
            }
        }
        else if (anyKeyPressed())
        {
            indexF = 0;
        }
        if (isPressed(seqG[indexG]))
        {
            if (++indexG == seqG.length)
            {
                indexG = 0;
                debugGrid = !debugGrid;
            }
        }
        else if (anyKeyPressed())
        {
            indexG = 0;
        }
        return false;
    }

    /**
     * Run once per frame. It latches presses from keyPressed into currentKeys for that frame and
     * counts frames since the last press for isDoubleTapped. repeatCount restarts at -1 whenever
     * the held set changes.
     */
    private static void advanceKeyState()
    {
        if (currentKeys != 0)
        {
            lastKeys = currentKeys;
            lastKeyFrames = 0;
        }
        lastKeyFrames++;
        if (prevHeld != heldKeys)
        {
            repeatCount = -1;
        }
        if (prevHeld != 0)
        {
            repeatCount++;
        }
        prevHeld = heldKeys;
        currentKeys = pressedKeys;
        prevReleased = releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    protected final void keyPressed(int key)
    {
        pressedKeys |= mapKeyToFlag(key);
        // While a script runs on screen 8, only presses in the prompt mask, or exactly flag 131072
        // or 262144, get through; anything else clears all input.
        if (GameCanvas.hasActiveEntries() && pressedKeys != 131072 && pressedKeys != 262144 && (GameCanvas.indexTableA[0] & pressedKeys) == 0 && GameCanvas.screenId == 8)
        {
            GameCanvas.clearKeys();
            return;
        }
        prevHeld |= pressedKeys;
        heldKeys |= pressedKeys;
        // In touch mode these keys drop all held state.
        if (((heldKeys & 0x2040) != 0 || (heldKeys & 0x1010) != 0) && Sprite.touchMode)
        {
            heldKeys = 0;
            pressedKeys = 0;
            prevHeld = 0;
        }
        // On level 1, screen 8 ignores these keys entirely.
        if (currentLevel == 1 && (((heldKeys & 0x1010) != 0) || (heldKeys & 2) != 0) && screenId == 8)
        {
            clearKeys();
            return;
        }

        if ((heldKeys & 0x4004) != 0)
        {
            softKeyPressed = true;
        }
        else
        {
            softKeyPressed = false;
        }
    }

    protected final void keyReleased(int key)
    {
        // Any release clears all held and pressed state, not just the released key.
        heldKeys = 0;
        prevHeld = 0;
        pressedKeys = 0;
        releasedKeys |= mapKeyToFlag(key);
    }

    public static boolean isHeld(int mask)
    {
        return (prevHeld & mask) != 0;
    }

    public static boolean isPressed(int mask)
    {
        return (currentKeys & mask) != 0;
    }

    public static boolean isReleased(int mask)
    {
        return (prevReleased & mask) != 0;
    }

    /**
     * True when the same key set was pressed again within 5 frames of the previous press.
     */
    public static boolean isDoubleTapped(int mask)
    {
        return (currentKeys & mask) != 0 && currentKeys == lastKeys && lastKeyFrames < 5;
    }

    private static boolean anyKeyPressed()
    {
        return currentKeys != 0;
    }

    public static void clearKeys()
    {
        heldKeys = 0;
        prevHeld = 0;
        currentKeys = 0;
        prevReleased = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    protected final void pointerReleased(int x, int y)
    {
        // A release at (0,0) is ignored.
        if (y == 0 && x == 0)
        {
            return;
        }
        if (blinkHighlight)
        {
            return;
        }
        hasPendingInput = true;
        pointerDown = false;
        pointerMoved = false;
        pointerX = x;
        pointerY = y;
        resetTouchState();
        pendingWarn = true;
        long now = System.currentTimeMillis();
        if (now - lastTapTime < 6)
        {
            if (Math.abs(pointerX - lastTapX) < 30)
            {
                Math.abs(pointerY - lastTapY);
            }
        }
        lastTapTime = now;
        lastTapX = pointerX;
        lastTapY = pointerY;
        touchHandler.handleTap(pointerX, pointerY);
        if (isSafeState())
        {
            needsRedraw = true;
        }
    }

}
