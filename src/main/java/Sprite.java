/*
 * Each level object is built from its record, takes its sheet and first animation in init, and is
 * stepped once per tick by update, which dispatches by type. Pickups, refills, checkpoints, the
 * exit, triggers and patrolling enemies test the player's hit box, while the player reads keys and
 * moves against the 20-pixel collision grid. Much state is static (focus targets, gauges, hint
 * flags) and shared with GameCanvas; resetAll clears the references and flags. A checkpoint writes
 * the player's position and level stats into the canvas save buffer, then saves every actor that
 * has a save slot.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A game object of a level, and the animation player of menus and HUD.
 *
 * Level records (entry 0 of a level pack): type, id, x, y (the feet), then by type: enemies
 * (4, 9, 17) and the boss (21) their patrol range, the boss also the script it opens; type 2
 * (never drawn) a kind: 0 trigger (script id, width), 1 camera zone (zone type, right, bottom,
 * anchor x, anchor y), 2 countdown (seconds). Type 1 is a pickup, 3 a refill, 5 a checkpoint,
 * 6 the exit. State 1 marks a used pickup, refill, checkpoint or trigger, 8 a knocked-out enemy.
 */
public class Sprite {
    int type, state, id, x, y, frame, timer, value, saveSlot, flags, priority, depth, facing,
        speedX, speedY, mode, energy, zoneType, stateBits, step;
    boolean flipped, flagged, waiting;
    BitmapFont sheet;
    Sprite linked, attachment;
    /**
     * Boxes are {left, top, right, bottom}; updateHitBox makes hitBox 20 wide and 30 high,
     * standing on the feet.
     */
    int[] hitBox = new int[4], zoneBounds = new int[4], anchor = new int[4];
    // the record's type parameters and the spawn x; the animation playing and its position
    private int p0, p1, p2, homeX, anim = -1, animIndex, animTime;

    static Graphics graphics;
    /**
     * Index 1 is the player's gauge: time and hurts drain it, and at 0 the canvas goes to screen
     * 12.
     */
    static int[] gauges = new int[4];
    static int theme;
    static int[] themes = new int[8];
    static boolean altMode, eventFired, eventHandled, eventQueued, centerVertical, scriptActive,
        centerCamera, unlocked, unlockAll, toggled, promptPending, actionAvailable, hintRight,
        hintLeft, hintUp, levelFlag, touchMode;
    static Sprite focused, focusTarget, primaryTarget, attached, companion, lastSpawned, current;
    static int attachValue, attachMode, selectedEntry, entryOffset, entryFlags, selectedIndex,
        savedProgress, savedStatus;
    // the "/5" sheet slot of each type: player 0, items 1, enemies 2, boss 3
    static int[] resourceSlots = {0, 1, -1, 1, 2, 1, 1, -1, -1, 2, -1, -1, -1, -1, -1, -1, -1, 2,
        -1, -1, -1, 3, -1, -1};
    static Object currentEntry;
    static Object[] entries = new Object[8];

    Sprite() { }

    /**
     * Needs at least seven entries, and ten for a camera zone; a zone's right (p2) and bottom
     * (record[7]) are absolute coordinates, not sizes.
     */
    Sprite(short[] record) {
        type = record[0];
        id = record[1];
        x = homeX = record[2];
        y = record[3];
        p0 = record[4];
        p1 = record[5];
        p2 = record[6];
        if (type == 2 && p0 == 1) {
            zoneType = p1;
            zoneBounds = new int[] {x, y, p2, record[7]};
            anchor = new int[] {0, 0, record[8], record[9]};
        }
        // One player blow takes 900, which knocks out an ordinary enemy at once; a boss loses 150
        // per blow and falls at the sixth.
        energy = 900;
        facing = 1;
    }

    static boolean overlaps(int[] a, int[] b) {
        // Edges that only touch do not overlap: {0,0,10,10} and {10,0,20,10} give false.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static void resetAll() {
        focused = focusTarget = primaryTarget = attached = companion = lastSpawned = current = null;
        centerVertical = scriptActive = centerCamera = promptPending = actionAvailable = false;
        hintRight = hintLeft = hintUp = false;
        attachValue = attachMode = 0;
    }

    // The entry list of gadgets has no use in these levels.
    static void setEntryMode(int mode) { }
    static void addEntry(int e) { }

    void init() {
        if (type < resourceSlots.length && resourceSlots[type] >= 0) {
            sheet = GameCanvas.getSheet(resourceSlots[type]);
        }
        // Start animation by type; the boss uses 4 and every other type past 6 uses 1.
        int[] anims = {0, 3, 0, 2, 1, 6, 5};
        setAnimation(type == 21 ? 4 : type < anims.length ? anims[type] : 1);
        // && binds tighter than ||: a knocked-out sprite, or a pickup or refill already used, gets
        // the 0x80 bit that makes update skip it.
        if (state == 8 || state == 1 && (type == 1 || type == 3)) {
            // knocked out or used up before the checkpoint this resumes from
            flags |= 0x80;
        } else if (state == 1 && type == 5) {
            setAnimation(4);
        } else if (type == 21) {
            // a boss met before the checkpoint is met again
            state = 0;
        }
        // Camera zones are also kept as wake zones {left, top, right, bottom, 0}, at most ten of
        // them.
        if (type == 2 && p0 == 1 && GameCanvas.wakeZoneCount < 10) {
            GameCanvas.wakeZones[GameCanvas.wakeZoneCount++] = new int[] {x, y, p2, zoneBounds[3], 0};
        }
        updateHitBox();
        if (type == 6) {
            // the exit is a gate up to the top of the map: jumping over it still reaches it
            hitBox[1] = 0;
        }
    }

    void prepare() {
        if (this == focusTarget && state == 8) {
            focusTarget = primaryTarget = null;
        }
    }

    void update() {
        animate();
        Sprite p = GameCanvas.player;
        if (this == p) {
            updatePlayer();
            return;
        }
        if ((flags & 0x80) != 0 || p == null) {
            return;
        }
        // Tested before the switch, from both boxes as they stand at the start of this sprite's
        // tick.
        boolean touch = overlaps(hitBox, p.hitBox);
        switch (type) {
            case 1:
            case 3:
                if (touch) {
                    state = 1;
                    flags |= 0x80;
                    if (type == 1) GameCanvas.addPoint(); else GameCanvas.fillTimer();
                }
                break;
            case 5:
                if (touch && state == 0) {
                    state = 1;
                    setAnimation(4);
                    checkpoint(p);
                }
                break;
            case 6:
                if (touch) {
                    GameCanvas.exit = this;
                    GameCanvas.changeScreen(15);
                }
                break;
            case 2:
                updateTrigger(p);
                break;
            case 4:
            case 9:
            case 17:
            case 21:
                updateEnemy(p, touch);
                break;
        }
    }

    private void updateTrigger(Sprite p) {
        // Fires once, when the player's x is within x..x+p2 outside a cutscene; p1 is a script id
        // that is looked up first.
        if (p0 == 0 && state == 0 && p.x >= x && p.x <= x + p2 && !GameCanvas.inCutscene()) {
            state = 1;
            int script = GameCanvas.indexOfScript(p1);
            if (script >= 0) GameCanvas.startScript(script);
        } else if (p0 == 1) {
            // the player's whole box must be inside the zone, clear of the walls type 1 raises
            boolean inside = p.hitBox[0] >= x + 20 && p.hitBox[2] <= p2 - 20 && p.hitBox[1] >= y && p.hitBox[3] <= zoneBounds[3];
            if (inside && state == 0 && GameCanvas.activeZone == null) {
                state = 1;
                GameCanvas.enterZone(this);
            } else if (state == 1 && GameCanvas.activeZone != this) {
                // a type 1 zone (an arena) is left once, when its boss is beaten
                state = zoneType == 1 ? 2 : 0;
            } else if (!overlaps(p.hitBox, zoneBounds) && GameCanvas.activeZone == this) {
                GameCanvas.exitZone();
            }
        } else if (p0 == 2) {
            if (state == 0 && p.x >= x) {
                state = 1;
                GameCanvas.countdownActive = true;
                // Seconds to milliseconds: p1 = 90 gives 90000.
                GameCanvas.countdownTime = p1 * 1000L;
            } else if (state == 1 && !GameCanvas.countdownActive) {
                // resumed after the countdown had started: it runs again from the full time
                GameCanvas.countdownActive = true;
                GameCanvas.countdownTime = p1 * 1000L;
            }
        }
    }

    private void updateEnemy(Sprite p, boolean touch) {
        if (type == 21 && state == 0) {
            // The boss waits until the player is within 220 px horizontally, then takes the focus
            // and runs its opening script once.
            if (Math.abs(p.x - x) > 220) return;
            state = 1;
            focused = focusTarget = primaryTarget = this;
            int script = GameCanvas.indexOfScript(p1);
            if (script >= 0) GameCanvas.startScript(script);
        }
        // Set only while zero; from then on the magnitude stays and only the sign flips.
        if (speedX == 0) speedX = type == 21 ? 5 : type == 17 ? 4 : type == 9 ? 3 : 2;
        x += speedX;
        updateHitBox();
        // Turns back when past the patrol range p0 from the spawn x, when the body overlaps a
        // solid cell, or when there is no solid cell at foot level just ahead; the step is undone
        // first.
        if (Math.abs(x - homeX) > p0 || solid(hitBox[0], hitBox[1], hitBox[2] - 1, hitBox[3] - 1)
                || !solid(speedX > 0 ? hitBox[2] : hitBox[0] - 1, y, speedX > 0 ? hitBox[2] : hitBox[0] - 1, y)) {
            x -= speedX;
            speedX = -speedX;
            updateHitBox();
        }
        flipped = speedX < 0;
        if (Math.abs(p.x - x) < 80) {
            actionAvailable = true;
        }
        if (timer > 0) timer--;
        // the player's blow reaches 36 px in front of it
        int[] blow = {p.facing > 0 ? p.x : p.x - 36, p.y - 30, p.facing > 0 ? p.x + 36 : p.x, p.y};
        if (p.state == 3 && timer == 0 && overlaps(blow, hitBox)) {
            energy -= type == 21 ? 150 : 900;
            // Eight ticks pass before the next blow can land.
            timer = 8;
            if (energy <= 0) {
                state = 8;
                flags |= 0x80;
                GameCanvas.incrementStat(5);
                if (type == 21) {
                    focusTarget = primaryTarget = null;
                    if (GameCanvas.activeZone != null) GameCanvas.exitZone();
                    GameCanvas.changeScreen(15);
                }
            }
        } else if (touch && p.timer == 0 && p.state != 3) {
            // hurt: counted, the gauge drops, the player is knocked back and blinks a while
            GameCanvas.incrementStat(3);
            gauges[1] -= 10;
            p.timer = 16;
            p.speedY = -12;
        }
    }

    private void updatePlayer() {
        boolean left = GameCanvas.isHeld(4112);
        // level 1 runs on by itself: the canvas drops its left key
        boolean right = GameCanvas.currentLevel == 1 || GameCanvas.isHeld(8256);
        mode = 2;
        actionAvailable = false;
        // Eight pixels per tick; left wins when both keys are held.
        speedX = left ? -8 : right ? 8 : 0;
        if (speedX != 0) {
            facing = speedX;
            flipped = speedX < 0;
        }
        // Ground means a solid cell in the row of the feet anywhere across x-8..x+7.
        boolean ground = solid(x - 8, y, x + 7, y);
        if (ground && GameCanvas.isPressed(16388)) {
            // With gravity adding 3 first, the jump rises by 19, 16, 13, 10, 7, 4 and 1 px, 70 px
            // over seven ticks, before falling at up to 16 px per tick.
            speedY = -22;
        }
        if (GameCanvas.isPressed(65568) && state != 3) {
            state = 3;
            step = 4;
        }
        speedY = speedY + 3 > 16 ? 16 : speedY + 3;
        int nx = x + speedX;
        while (nx != x && solid(nx - 8, y - 28, nx + 7, y - 1)) nx -= speedX > 0 ? 1 : -1;
        x = nx;
        int ny = y + speedY;
        while (ny != y && solid(x - 8, ny - 28, x + 7, ny - 1)) ny -= speedY > 0 ? 1 : -1;
        // Landing and hitting the head both zero the vertical speed.
        if (ny != y + speedY) speedY = 0;
        y = ny;
        updateHitBox();
        // The attack lasts four ticks; step is decremented only while it is positive, and when it
        // reaches 0 (or outside an attack) the state becomes 2 in the air, 1 running, 0 standing.
        if (step > 0 && --step == 0 || state != 3) {
            state = !solid(x - 8, y, x + 7, y) ? 2 : speedX != 0 ? 1 : 0;
        }
        // Animation 7 for the attack, 1 while blinking after a hurt, otherwise 0.
        setAnimation(state == 3 ? 7 : timer > 0 ? 1 : 0);
        if (timer > 0) timer--;
        // the gauge runs down one unit every two seconds
        if (++value % 24 == 0) gauges[1]--;
        if (gauges[1] <= 0) {
            gauges[1] = 0;
            GameCanvas.changeScreen(12);
        }
    }

    // The in-level save that startLevel(true) reads back, and the sprites' states with it.
    private void checkpoint(Sprite p) {
        // Values go to fixed offsets of the canvas save buffer, level stat 2 divided by 1000.
        // update sets state 1 before calling this, so the checkpoint saves itself as used.
        byte[] b = GameCanvas.saveBuffer;
        GameCanvas.writeShort(b, 22, (short) 1);
        GameCanvas.writeShort(b, 23, (short) p.x);
        GameCanvas.writeShort(b, 25, (short) p.y);
        GameCanvas.writeShort(b, 27, (short) (p.flipped ? 1 : 0));
        GameCanvas.writeShort(b, 29, (short) savedProgress);
        GameCanvas.writeShort(b, 31, (short) savedStatus);
        GameCanvas.writeShort(b, 33, GameCanvas.gaugeMax);
        GameCanvas.writeShort(b, 35, GameCanvas.bonusTime);
        GameCanvas.writeShort(b, 37, (short) GameCanvas.scoreTotal);
        GameCanvas.writeShort(b, 39, (short) GameCanvas.levelStats[0]);
        GameCanvas.writeShort(b, 41, (short) GameCanvas.levelStats[3]);
        GameCanvas.writeShort(b, 43, (short) (GameCanvas.levelStats[2] / 1000));
        GameCanvas.writeShort(b, 53, (short) GameCanvas.levelStats[5]);
        GameCanvas.checkpointScore = GameCanvas.score;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Sprite a = GameCanvas.actors[i];
            if (a != null && a.saveSlot >= 0) GameCanvas.saveSprite(a, a.saveSlot);
        }
        GameCanvas.checkpointNoticeTicks = 0;
    }

    private static boolean solid(int left, int top, int right, int bottom) {
        // Every 20-px cell the inclusive rectangle covers is tested for collision value 20.
        for (int c = cell(left); c <= cell(right); c++) {
            for (int r = cell(top); r <= cell(bottom); r++) {
                if (GameCanvas.getCollision(c, r) == 20) return true;
            }
        }
        return false;
    }

    private static int cell(int v) {
        // Any negative coordinate maps to cell -1, where division alone would put -3 in cell 0.
        return v < 0 ? -1 : v / 20;
    }

    void draw() {
        // While its timer runs, the player is drawn on even ticks only, so it blinks.
        if (this != GameCanvas.player || timer % 2 == 0) {
            drawAt(x - GameCanvas.cameraX, y - GameCanvas.cameraY);
        }
    }

    void dispose() {
        sheet = null;
        linked = attachment = null;
    }

    void reset() {
        speedX = speedY = 0;
        state = 0;
        updateHitBox();
    }

    boolean isVisible() {
        return overlaps(hitBox, GameCanvas.viewRect);
    }

    void tickHidden() {
        animate();
    }

    void play(int kind, int slot, int animation, int order) {
        Sprite s = new Sprite();
        s.type = kind;
        // Slot 32 or above leaves no sheet, so the spawned sprite never draws.
        s.sheet = slot < 32 ? GameCanvas.getSheet(slot) : null;
        s.setAnimation(animation);
        s.depth = order;
        s.x = x;
        s.y = y;
        s.updateHitBox();
        lastSpawned = s;
        GameCanvas.addSprite(s);
    }

    void setVelocity(int vx, int vy) {
        speedX = vx;
        speedY = vy;
    }

    void updateHitBox() {
        hitBox[0] = x - 10;
        hitBox[1] = y - 30;
        hitBox[2] = x + 10;
        hitBox[3] = y;
    }

    void setAnimation(int a) {
        if (a != anim) {
            anim = a;
            animIndex = animTime = 0;
        }
    }

    // Frames advance every third tick.
    private void animate() {
        // Frames advance only with a sheet and an animation set; a count of 0 keeps the index at
        // 0.
        if (sheet != null && anim >= 0 && ++animTime >= 3) {
            animTime = 0;
            int n = sheet.getFrameCount(anim);
            animIndex = n > 0 ? (animIndex + 1) % n : 0;
        }
    }

    private void drawAt(int px, int py) {
        if (sheet != null && anim >= 0) {
            sheet.drawAnimationFrame(graphics, anim, animIndex, px, py, flipped ? 1 : 0, 0, 0);
        }
    }

    void paintAt(int dx, int dy) {
        drawAt(x + dx, y + dy);
    }

    void paint() {
        // Draws at x, y without the camera offset and advances the animation after drawing, for
        // menus and the HUD.
        drawAt(x, y);
        animate();
    }

    void moveTo(int nx, int ny) {
        x = nx;
        y = ny;
        updateHitBox();
    }

    int[] getRect() {
        // Needs a sheet and an animation set; returns the current frame's box in world space as
        // {left, top, right, bottom}.
        int[] box = sheet.frameBox(sheet.getFrame(anim, animIndex));
        return new int[] {x + box[0], y + box[1], x + box[0] + box[2], y + box[1] + box[3]};
    }
}
