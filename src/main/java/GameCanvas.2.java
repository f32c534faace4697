import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This canvas draws and advances the game in paint. screenId selects the screen, and stateTicks
 * counts that screen's frames.
 */
final class GameCanvas extends Canvas implements Renderable, GameTicker, Runnable
{
  private static BitmapFont font; private static BitmapFont fontSmall;
  public static BitmapFont[] sprites;
  private static Graphics screenGraphics;

  /**
   * lastFrameTime and frameDelay2 pace the end of each paint; frameDelay2 is the target frame
   * period in ms.
   */
  private long lastFrameTime;
  private static int frameDelay2;

  private static boolean paintPending;
  private static boolean flashing;
  private static int idleCounter;
  private static int flashTicks;
  public static boolean running;
  public static int flashCountdown;
  private static long lastPaintTime;
  public static int screenId;
  private static int lastScreenState;
  public static int stateTicks;
  public static long elapsedTime;
  public static int clampMinX;
  public static int menuIndex;
  public static int clampMaxY;
  public static int[] ballPos;
  public static int ballRadius;
  public static Sprite activeSprite;
  public static boolean confirming;
  private static BitmapFont dialogSprite;
  public static boolean needsRedraw;
  private static int[] progressBars;
  private static long progressTime;
  private static BitmapFont hudSprite;
  private static Image bufferImage;
  private static Graphics bufferGraphics;
  static int[] levelTypes;
  public static int currentLevel;
  public static int[] flags;
  public static boolean hasSave;
  private static boolean pendingExit;
  static int frameCount;
  public static int[][] levelData;
  public static int entityCount;
  private static int difficultyLevel;
  private static byte characterId;
  private static boolean musicOn;
  private static boolean exitPending;
  private static int exitTimer;
  public static int[] durations;
  public static boolean dialogOpen;
  public static long activeItem;
  public static long startTime;
  private static int earnedStars;
  private static int creditsStep;
  private static Sprite[] menuSprites;
  public static int counter;
  public static int menuId;
  public static int cursor;
  private static int[][] levelMapA;
  private static int[][] actions;
  private static int[][] levelMapB;
  public static boolean flagJ;
  private static int savedCursor;
  private static int jumpCount;
  private static int activeTransitions;
  private static boolean blinkHighlight;
  private static int dialogTarget;
  public static int bannerTarget;
  public static int bannerOffset;
  private static Sprite hudTop;
  private static Sprite heldSprite;

  public static byte bufferedFlagA;

  public static byte bonusTime;

  private static byte defaultDuration;

  private static byte defaultRange;

  public static int coinCount;

  public static String playerName;

  public static int rewardCount;
  private static int defaultBonus;

  public static int score;
  public static int coinTotal;
  public static Sprite player;

  public static Sprite anchor;

  public static int frameDelay;

  private static short[] bitmapData;

  private static int[] bankOffsets;

  public static int score2;

  public static boolean gameOver;

  private static boolean cacheFlagA;

  static byte[] saveBuffer;

  private static int flagBits;

  private static boolean pendingScreenA; private static boolean pendingScreenB;
  private static boolean resetLevelRequest;
  private static boolean sizeFlagE;
  private static int[] counts;
  private static int levelIndex;
  private static Menu touchHandler;
  private static int dialogTimer;
  private static boolean hasPendingInput;
  private static boolean pointerDown;
  private static boolean pointerMoved;
  private static int lastPointerY;
  private static int panelOffsetX;
  private static String bodyText;
  private static int renderStateB;
  private static boolean cacheReady;
  private static boolean hasAlt;
  private static boolean bonusDone;
  private static Sprite keySprite;
  private static boolean keyReady;
  private static boolean keyPressed;
  public static int activeMode;
  private static int currentItem;

  //Index of the last dialog line
  private static int kernelB;

  private static String[] kernelNames;
  private static int[] kernelValues;
  public static int currentId;
  private static int inputCounter;
  private static int frameTimer;

  public static Graphics activeGraphics = null;

  private static MIDlet midlet;

  private static InputStream resourceStream;
  private static int bytesRead;
  private static int bytesRead2 = 0;
  private static boolean pendingToast;
  private static boolean pendingWarn;
  private static boolean dragHandled;

  public final void paint(Graphics canvasGraphics)
  {
    // These countdowns advance once per paint, so their units are frames. Reaching zero clears or
    // sets the matching flag.
    if (paintPending && idleCounter > 0) idleCounter--;
    if (idleCounter == 0) paintPending = false;
    if (flashing && flashTicks > 0) flashTicks--;
    if (flashTicks == 0) flashing = false;
    if (hasPendingInput) lastPointerY = -1;
    if (dialogTimer != -1) dialogTimer--;
    if (flashCountdown != 0) flashCountdown--;
    if (running && flashCountdown == 0) running = false;
    if (exitTimer != 0) exitTimer--;
    if (exitTimer == 0 && !exitPending) exitPending = true;

    // While paintPending is set, touch state is dropped. A release far off screen at -9999 is sent
    // so no on-screen control stays held.
    if (paintPending)
    {
      hasPendingInput = false;
      pointerMoved = false;
      pointerDown = false;
      if (touchHandler != null)
      {
        touchHandler.onRelease(-9999, -9999);
        pointerReleased(-9999, -9999);
        pointerReleased(-9999, -9999);
      }
    }

    //If 3+ seconds passed since the last paint (outside screen 1),
    //reset the processing state via hideNotify/showNotify
    if (lastPaintTime != 0L && screenId != 1)
    {
      long delta = System.currentTimeMillis() - lastPaintTime;
      if (delta >= 3000L)
      {
        elapsedTime = 0L;
        hideNotify();
        showNotify();
      }
    }
    // Refreshed on every paint, so the check above measures the gap between consecutive paints. It
    // stays 0 until the first paint, which skips the check.
    lastPaintTime = System.currentTimeMillis();

    // At most one notice is raised per frame, in this priority. A warning also discards a pending
    // drag notice.
    if (pendingToast)
    {
      setPendingX(1);
      pendingToast = false;
    }
    else if (pendingWarn)
    {
      setPendingX(2);
      pendingWarn = false;
      dragHandled = false;
    }
    else if (dragHandled)
    {
      setPendingX(3);
      dragHandled = false;
    }

    try
    {
      // Helpers draw through these static handles, which hold this frame's Graphics.
      screenGraphics = canvasGraphics;
      Sprite.graphics = canvasGraphics;
      // Incremented before dispatch, so a screen that sets stateTicks to 0 sees 1 on its next
      // frame.
      stateTicks++;
      switch (screenId)
      {
        case 0:
          //Case 0: splash image, then go to screen 1
          //Fill entire screen with black
          screenGraphics.setClip(0, 0, 240, 400);
          screenGraphics.setColor(0);
          // Raw Graphics calls use a 240 by 400 area, while the *Flipped helpers take 400 by 240
          // coordinates. Keep each call in the system it already uses.
          fillRectFlipped(screenGraphics, 0, 0, 400, 240);
          //Try loading intro image from resource "/5" (index 29)
          try
          {
            if (dialogSprite == null)
              openResource("/5");
            dialogSprite = createPanel(29);
            dialogSprite.buildFrames(0, 0, -1, -1);
            dialogSprite.prerender(null, 0, 0);
            closeResource();
          }
          catch (Exception ignored) {}
          //Draw intro image centered at (200,130)
          dialogSprite.drawFrame(screenGraphics, 0, 200, 130, 0, 0, 0);
          // Set only once, so the 3-second minimum on screen 1 counts from the first splash frame.
          if (progressTime == 0L)
            progressTime = System.currentTimeMillis();
          changeScreen(1);
          break;

        case 1:
          //Case 1: Asset loading screen (loads font images from resource "/2")
          screenGraphics.setClip(0, 0, 240, 400);
          cursor = 0;
          //Fill entire screen with black
          screenGraphics.setColor(0);
          fillRectFlipped(screenGraphics, 0, 0, 400, 240);
          //Draw intro/progress image
          dialogSprite.drawFrame(screenGraphics, 0, 200, 130, 0, 0, 0);
          if (needsRedraw)
            needsRedraw = false;
          activeGraphics = screenGraphics;
          // The loading work is spread over separate ticks, one step per frame, and the progress
          // image is drawn on each of them.
          if (stateTicks == 1)
          {
            //Tick 1: Create sprite bank (32 slots), then load bitmap data
            sprites = new BitmapFont[32];
            openResource("/2");
            int slotA = 0;
            int slotB = 0;
            seekAndReadSize(0);
            // bytesRead2 is zeroed before readValue and added to bytesRead afterwards, so
            // bytesRead accumulates what each read counts.
            bytesRead2 = 0;
            Object data = readValue(resourceStream);
            bytesRead += bytesRead2;
            bitmapData = (short[])data;
            fontSmall = createPanel(2);
            (font = createPanel(1)).setPaletteData(bitmapData);
            fontSmall.setPaletteData(bitmapData);
            BitmapFont spriteFontLocal;
            (spriteFontLocal = font).paletteMode = 1;
            BitmapFont smallFontLocal;
            (smallFontLocal = fontSmall).paletteMode = 1;
            font.cacheModules(2);
            fontSmall.cacheModules(2);
            BitmapFont.configure(2, 60);
            closeResource();
          }
          else if (stateTicks == 2)
          {
            loadResourceBlob(0);
          }
          else if (stateTicks != 3 && stateTicks >= 4 && System.currentTimeMillis() - progressTime > 3000L)
          {
            //After at least 3 seconds, go to state 26
            changeScreen(26);
          }
          System.gc();
          break;

        case 2:
        {
          //Case 2: Reloads fontSmall if null
          if (fontSmall == null)
          {
            try
            {
              openResource("/2");
              (fontSmall = createPanel(2)).setPaletteData(bitmapData);
              BitmapFont smallFontLocal;
              (smallFontLocal = fontSmall).paletteMode = 1;
              fontSmall.cacheModules(2);
              closeResource();
            }
            catch (Exception ignored) {}
          }
          if (isToggleKeyPressed())
            Sprite.altMode = !Sprite.altMode;
          if (!confirming)
          {
            if (needsRedraw)
            {
              progressBars[0] = -1;
              progressBars[1] = 0;
              progressBars[2] = 0;
              if (lastScreenState != 35)
                drawDialog(1);
              else
                hudSprite.drawFrame(screenGraphics, 1, 200, 120, 0, 0, 0);
              font.setColorIndex(0);
              int labelId;
              int labelX;
              int labelY;
              if (screenId == 14)
              {
                labelId = menuId;
                labelX = 200;
                labelY = 65;
              }
              else if (menuId != 0 && menuId != 3)
              {
                if (menuId == 9)
                {
                  labelId = menuId;
                  labelX = 200;
                  labelY = 85;
                }
                else if (menuId == 8)
                {
                  labelId = menuId;
                  labelX = 200;
                  labelY = 85;
                }
                else
                {
                  labelId = menuId;
                  labelX = 200;
                  if (menuId == 2)
                    labelY = 50;
                  else if (menuId == 4)
                    labelY = 120;
                  else if (menuId == 0 || menuId == 3 || menuId == 6 || menuId == 7)
                  {
                    labelY = 60;
                  }
                  else
                  {
                    labelY = 110;
                    int unusedId = menuId;
                  }
                }
              }
              else
              {
                labelId = menuId;
                labelX = 200;
                labelY = 60;
              }
              showList(labelId, labelX, labelY);
              font.setColorIndex(0);
              needsRedraw = false;
            }
            // The list is drawn only when needsRedraw is set. Any of these key masks schedules a
            // repaint for the next frame. Screens 14 and 39 use the same trigger.
            if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072) || isPressed(262144) || isPressed(65536))
              needsRedraw = true;
          }
          if (confirming)
            drawConfirm();
          else
          {
            int target;
            // The list length is capped at the group's end. With counts[levelIndex] = 0 and
            // counts[levelIndex + 1] = 6, flags = 4 gives 4 entries, and flags = 8 gives 6.
            target = flags[counter] - 1 < counts[levelIndex + 1] ? flags[counter] : counts[levelIndex + 1];
            moveCursor(menuId == 2 ? target - counts[levelIndex] : actions[menuId].length);
          }
          handleInput(menuId);
          break;
        }

        case 5:
        {
          //Case 5: paged text list (11 pages)
          if (needsRedraw)
          {
            needsRedraw = false;
            drawDialog(lastScreenState == 14 ? -1 : 1);
            setupList(999, 200, 110);
            font.setColorIndex(3);
            font.drawString(screenGraphics, readString(0, 5), 200, 46, 17);
            font.setColorIndex(3);
            font.drawParagraph(screenGraphics, readString(0, 32 + cursor), 200, 138, 3);
            font.drawParagraph(screenGraphics, new StringBuffer().append(cursor + 1).append(" / ").append(11).toString(), 200, 235, 33);
            font.setColorIndex(0);
            readString(0, 17);
          }
          if (isPressed(8256) || isPressed(4112) || isPressed(262144))
            needsRedraw = true;
          int index;
          if (isPressed(8256))
          {
            // Pages wrap in both directions. From 10 forward goes to 11 % 11 = 0, and from 0 back
            // goes to 10. The text id is 32 + cursor.
            index = ++cursor % 11;
            cursor = index;
            requestState(16);
          }
          else if (isPressed(4112))
          {
            if (cursor < 1)
              index = 10;
            else
            {
              index = cursor - 1;
              cursor = index;
            }
            cursor = index;
            requestState(16);
          }
          if (isPressed(262144))
          {
            // Back restores the list position and score2 saved before this screen.
            changeScreen(lastScreenState);
            requestState(18);
            cursor = savedCursor;
            score2 = jumpCount;
          }
          break;
        }

        case 6:
        case 20:
          drawTextScreen();
          break;

        case 7:
        {
          //Case 7: modal dialog drawn into an offscreen buffer
          if (bufferImage == null)
            bufferImage = Image.createImage(400, 240);
          // The dialog is painted into a 400 by 240 offscreen image created once and reused. That
          // image is then drawn onto the screen.
          setClipTarget(bufferGraphics = bufferImage.getGraphics());
          Dialog.paint(bufferGraphics);
          bufferGraphics = null;
          setClipTarget(null);
          setClipTarget(screenGraphics);
          drawTiledBackground(screenGraphics, bufferImage);
          int target;
          // 0 means no key this frame. When several masks match, the first one in this order wins.
          target = 0;
          if (isPressed(16388))
            target = 21;
          else if (isPressed(33024))
            target = 32;
          else if (isPressed(4112))
            target = 23;
          else if (isPressed(8256))
            target = 24;
          else if (isPressed(262144))
            target = 26;
          else if (isPressed(196640))
            target = 25;
          boolean picked;
          if (picked = Dialog.handleKey(target))
          {
            changeScreen(35);
          }
          break;
        }

        case 8:
          updateGame();
          break;

        case 9:
          pendingScreenA = false;
          pendingScreenB = false;
          resetLevelRequest = false;
          sizeFlagE = false;
          // Released here; screen 2 reloads it from "/2" when it finds it null.
          fontSmall = null;
          setFlippedClip(screenGraphics, 0, 0, 400, 240);
          screenGraphics.setColor(51);
          fillRectFlipped(screenGraphics, 0, 0, 400, 240);
          screenGraphics.setColor(16711680);
          font.setColorIndex(3);
          // After 47 ticks, stats are shown instead of the description in two cases: when
          // currentLevel is below the low nibble saved for this slot, or on level 6 once
          // isFlagClear(32) is false.
          if (stateTicks > 47 && (currentLevel < (readByte(saveBuffer, 19 + counter) & 15) || currentLevel == 6 && !isFlagClear(32)))
          {
            sprites[25].drawFrame(screenGraphics, sprites[25].getFrame(1, 0), 200, 45, 0, 0, 0);
            drawStats(currentLevel);
            // Blinks 5 frames on, 5 off.
            if (stateTicks % 10 < 5) font.drawString(screenGraphics, readString(0, 8), 200, 213, 17);
          }
          else
          {
            font.setColorIndex(3);
            if (stateTicks <= 47) font.drawString(screenGraphics, readString(0, 24), 200, 10, 17);
            menuSprites[2].posX = 200;
            menuSprites[2].posY = 45;
            menuSprites[2].setAnimation(1);
            menuSprites[2].paintAt(0, 0);
            menuSprites[2].update();
            // The progress bar fills over ticks 1 to 47, after which the prompt blinks instead.
            if (stateTicks <= 47) drawProgressBar(stateTicks, 47);
            else
            {
              if (stateTicks % 10 < 5) font.drawString(screenGraphics, readString(0, 8), 200, 213, 17);
            }
            if (bodyText == null) bodyText = readString(0, 78 + currentLevel);
            Actor fontActor = font;
            String bodyLocal = bodyText;
            BitmapFont fontCast = (BitmapFont) fontActor;
            short[] widths = fontActor.wrapText(bodyLocal, 395, false);
            Actor fontActor2 = font;
            Graphics textGraphics = screenGraphics;
            String bodyLocal2 = bodyText;
            short[] widths2 = widths;
            String line = bodyLocal2;
            Graphics graphics = textGraphics;
            BitmapFont fontCast2 = (BitmapFont) fontActor2;
            fontActor2.drawWrapped(graphics, line, widths2, 200, 126, 0, 999,  3, -1, false);
            panelOffsetX -= renderStateB;
            Actor.markStart = -1;
            Actor.markEnd = -1;
          }
          // loadLevelStep runs on every frame. The key is checked only once it returns true, so a
          // press before loading is done is ignored.
          if (loadLevelStep(stateTicks) && isPressed(65568))
          {
            screenGraphics.setColor(0);
            fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            requestState(17);

            writeByte(saveBuffer, 6, 1);
            // The high nibble takes currentLevel and the low nibble keeps the saved progress. For
            // example, byte 0x34 with currentLevel 2 becomes 0x24.
            writeByte(saveBuffer, 19 + counter, currentLevel << 4 | readByte(saveBuffer, 19 + counter) & 15);
            persistSave(true);
            // This is written after persistSave, so it reaches storage only with a later save.
            writeShort(saveBuffer, 22, (short)0);
            // The multipliers return to their defaults at each level start, and speeds[1] takes
            // the first of them.
            bufferedFlagA = defaultDuration;
            bonusTime = defaultRange;
            rewardCount = defaultBonus;
            Sprite.speeds[1]  = bufferedFlagA;
            resetCamera();
            initHud();

            pendingExit = true;
            bannerOffset = 140;
            bannerTarget = 0;
            frameTimer = 0;
            changeScreen(8);
            setMenuFlags(currentLevel);
            if (currentLevel == 5) Sprite.theme = 3;
            else Sprite.theme = Sprite.themes[counter];
            releaseTextImages();
            // Cleared so the next level reads its own text, id 78 + currentLevel.
            bodyText = null;
          }
          System.gc();
          break;

        case 12:
        case 13:
        {
          drawDialog(1);
          font.setColorIndex(1);
          if (screenId == 12)
          {
            moveCursor(actions[5].length);
            int dialogId = 14;
            int dialogY = 95;
            int dialogX = 200;
            int dialogCount = 5;
            prepareList(5, 95, 14);
            drawList(5, 200, 95);
            setFlippedClip(screenGraphics, 0, 0, 400, 240);
          }
          else font.drawParagraph(screenGraphics, readString(0, 45 + cursor), 200, 120, 3);
          if (screenId == 12)
          {
            activeGraphics.setColor(16777215);
            drawFlippedLine(activeGraphics, 0, 40, 400, 40);
            drawFlippedLine(activeGraphics, 0, 200, 400, 200);
            font.setColorIndex(3);
            font.drawParagraph(screenGraphics, readString(0, 12), 200, 70, 3);
            // A touch key with pending input, or blinkHighlight, starts the transition. The action
            // runs only on the frame activeTransitions reaches dialogTarget, and the transition is
            // then reset.
            if (touchHandler.pressedKey != -1 && hasPendingInput || blinkHighlight)
            {
              startTransition(4);
              if (activeTransitions == dialogTarget)
              {
                // Selection 0 starts the level. Any other selection returns to screen 35 with
                // cursor and score2 cleared.
                if ((cursor = Menu.selected) == 0)
                {
                  cursor = 0;
                  clearKeys();
                  requestState(17);
                  startLevel(true);
                }
                else
                {
                  clearKeys();
                  requestState(18);
                  changeScreen(35);
                  stateTicks = 0;
                  cursor = 0;
                  score2 = 0;
                }
                if (dialogTarget == activeTransitions) resetTransition();
              }
            }
          }
          else
          {
            font.setColorIndex(0);
            font.drawParagraph(screenGraphics, readString(0, 25), 200, 180, 3);
            readString(0, 15);
            readString(0, 14);
            // The break skips the start-level check below on the same frame.
            if (isPressed(262144))
            {
              changeScreen(35);
              stateTicks = 0;
              break;
            }
            if (isPressed(131072)) startLevel(true);
          }
          break;
        }

        case 14:
        {
          //Case 14: menu list 1
          keyReady = true;
          if (!confirming)
          {
            if (needsRedraw)
            {
              drawDialog(-1);
              font.setColorIndex(0);
              showList(1, 200, 75);
              needsRedraw = false;
            }
            if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072) || isPressed(262144) || isPressed(65536)) needsRedraw = true;
          }
          if (confirming) drawConfirm();
          // Any key restarts stateTicks, so on this menu it counts idle frames.
          if (anyKeyPressed()) stateTicks = 0;
          if (!confirming) moveCursor(actions[1].length);
          handleInput(1);
          break;
        }

        case 15:
          completeLevel();
          break;

        case 18:
          if (needsRedraw)
          {
            screenGraphics.setClip(0, 0, 240, 400);
            needsRedraw = false;
          } else setFlippedClip(activeGraphics, 0, 210, 400, 20);
          try
          {
            if (hudSprite == null)
            {
              openResource("/4");
              (hudSprite = createPanel(0)).buildFrames(0, 0, -1, -1);
              hudSprite.prerender(null, 0, 0);
              closeResource();
            }
          }
          catch (Exception ex)
          {
            Exception err = ex;
            err.toString();
          }
          hudSprite.drawFrame(screenGraphics, 0, 200, 120, 0, 0, 0);
          font.setColorIndex(3);
          // Visible only on ticks 6 to 9 of each 10.
          if (stateTicks % 10 >  5) font.drawString(screenGraphics, readString(0, 8), 200, 210, 17);
          if (isPressed(65568))
          {
            requestState(17);
            changeScreen(2);
          }
          break;

        case 19:
        {
          //Case 19: pick a level range
          font.setColorIndex(0);
          if (stateTicks % 10 < 5) font.drawParagraph(screenGraphics, readString(0, 55), 200, 180, 17);
          readString(0, 17);
          readString(0, 16);
          if (isPressed(196640))
          {
            // A group whose first level is not unlocked can't be entered; the break ends this
            // frame.
            if (counts[cursor] >= flags[counter]) break;
            levelIndex = cursor;
            cursor = 0;
            changeScreen(2);
            menuId = 2;
          }
          else if (isPressed(262144)) changeScreen(2);
          else
          {
            if (isPressed(4112) && cursor > 0)
            {
              cursor--;
              break;
            }
            // cursor stays in 0..2 and moves right only if the next group starts below the
            // unlocked count.
            if (isPressed(8256) && cursor < 2 && flags[counter] > counts[cursor + 1]) cursor++;
          }
          break;
        }

        case 21:
          if (isPressed(262144) || isPressed(196640)) needsRedraw = true;
          if (needsRedraw)
          {
            needsRedraw = false;
            screenGraphics.setClip(0, 0, 240, 400);
            // keyReady is set on screen 14 and cleared here, so renderWorld runs once for each
            // time it is set.
            if (keyReady) { renderWorld(); keyReady = false; }
            switch (activeMode)
            {
              case 0: // Modes 0, 4, 5: scrolling text panel

              case 4:
              case 5:
              {
                int textHeight = font.getTextHeight(kernelNames[0]);
                // The panel sits above a 22 px strip and a 5 px margin at the bottom. For example,
                // textHeight 30 gives textY = 183.
                int textY = 240 - textHeight - 22 - 5;
                screenGraphics.setColor(0);
                fillRectFlipped(screenGraphics, 0, textY - 3, 400, 240 - textHeight);
                drawPanelBorder(0, textY - 1, 400, textHeight + 4);
                font.setColorIndex(3);
                String text = kernelNames[0];
                Actor fontActor = font;
                String textLocal = text;
                BitmapFont fontCast = (BitmapFont) fontActor;
                short[] widths = fontActor.wrapText(textLocal, 396, false);
                Actor fontActor2 = font;
                Graphics textGraphics = screenGraphics;
                int inputCount = inputCounter;
                int lineY = textY + (textHeight >> 1);
                short[] widths2 = widths;
                String line = text;
                Graphics graphics = textGraphics;
                BitmapFont fontCast2 = (BitmapFont) fontActor2;
                fontActor2.drawWrapped(graphics, line, widths2, 200, lineY, inputCount, 3,  3, -1, false);
                if (stateTicks % 10 < 5)
                {
                  int savedColor = font.getColorIndex();
                  font.setColorIndex(0);
                  font.drawString(screenGraphics, readString(0, 8), 200, 228, 17);
                  font.setColorIndex(savedColor);
                }
                if (isPressed(65568))
                {
                  // Each press moves inputCounter by 3 until it reaches widths[0] - 3, and that
                  // press ends the text. For example, widths[0] = 8 gives 0, 3, 6, and the press
                  // at 6 leaves.
                  if (inputCounter >= widths[0] - 3)
                  {
                    //End of text reached: leave the text mode
                    inputCounter = 0;
                    activeMode = -1;
                    if (-1 == 5) changeScreen(15);
                    else changeScreen(8);
                  }
                  else
                  {
                    short limit = widths[0];
                    if (inputCounter < limit - 3) inputCounter += 3;
                    requestState(16);
                  }
                  needsRedraw = true;
                }
                break;
              }

              case 1: // Modes 1, 2, 3: dialog lines with a portrait sprite

              case 2:
              case 3:
              {
                setFlippedClip(screenGraphics, 0, 0, 400, 240);
                int textHeight = font.getTextHeight(kernelNames[currentItem]);
                int textY;
                //Portrait sprite selection based on kernelValues type
                if (kernelValues[currentItem] == 1)
                {
                  // Every type uses the same textY; only the portrait animation differs. For
                  // example, textHeight 30 gives 20. Type 8 sets keyPressed, which picks the
                  // centered text layout below.
                  textY = 240 - textHeight - 190;
                  keySprite.setAnimation(34);
                  keySprite.posY = textY + textHeight - 4;
                  keyPressed = false;
                }
                else if (kernelValues[currentItem] == 2) { textY = 240 - textHeight - 190; keySprite.setAnimation(32); keySprite.posY = 0; keyPressed = false; }
                else if (kernelValues[currentItem] == 3) { textY = 240 - textHeight - 190; keySprite.posY = 0; keySprite.setAnimation(33); keyPressed = false; }
                else if (kernelValues[currentItem] == 4) { textY = 240 - textHeight - 190; keySprite.setAnimation(53); keySprite.posY = 0; keyPressed = false; }
                else if (kernelValues[currentItem] == 5) { textY = 240 - textHeight - 190; keySprite.setAnimation(54); keySprite.posY = 0; keyPressed = false; }
                else if (kernelValues[currentItem] == 6) { textY = 240 - textHeight - 190; keySprite.setAnimation(55); keySprite.posY = 0; keyPressed = false; }
                else if (kernelValues[currentItem] == 7) { textY = 240 - textHeight - 190; keySprite.setAnimation(56); keySprite.posY = 0; keyPressed = false; }
                else if (kernelValues[currentItem] == 8) { textY = 240 - textHeight - 190; keySprite.setAnimation(54); keySprite.posY = 0; keyPressed = true; }
                else { textY = 240 - textHeight - 190; keySprite.setAnimation(33); keySprite.posY = 0; keyPressed = false; }
                screenGraphics.setColor(0);
                fillRectFlipped(screenGraphics, 0, 240 - textHeight + 10, 400, textHeight);
                drawPanelBorder(0, textY - 3, 400, textHeight);
                keySprite.paintAt(-5, 0);
                font.setColorIndex(3);
                String text = kernelNames[currentItem];
                Actor fontActor = font;
                String textLocal = text;
                BitmapFont fontCast = (BitmapFont) fontActor;
                // The text wraps at 250 px and starts at x 52, leaving room for the portrait at
                // the left. The centered layout uses x 200 instead.
                short[] widths = fontActor.wrapText(textLocal, 250, false);
                if (!keyPressed)
                {
                  Actor fontActor2 = font;
                  Graphics textGraphics = screenGraphics;
                  int inputCount = inputCounter;
                  int lineY = textY + 15;
                  short[] widths2 = widths;
                  String line = text;
                  Graphics graphics = textGraphics;
                  BitmapFont fontCast2 = (BitmapFont) fontActor2;
                  fontActor2.drawWrapped(graphics, line, widths2, 52, lineY, inputCount, 2,  20, -1, false);
                }
                else
                {
                  //Centered text
                  Actor fontActor2 = font;
                  Graphics textGraphics = screenGraphics;
                  int inputCount = inputCounter;
                  int lineY = textY + 15;
                  short[] widths2 = widths;
                  String line = text;
                  Graphics graphics = textGraphics;
                  BitmapFont fontCast2 = (BitmapFont) fontActor2;
                  fontActor2.drawWrapped(graphics, line, widths2, 200, lineY, inputCount, 2,  5, -1, false);
                }
                if (stateTicks % 10 < 5)
                {
                  int savedColor = font.getColorIndex();
                  font.setColorIndex(0);
                  font.setColorIndex(savedColor);
                }
                if (isPressed(65568))
                {
                  requestState(17);
                  // A press moves to the next line only when the text is fully stepped through.
                  // With widths[0] = 5, inputCounter goes 0, 2, 4, and the press at 4 advances
                  // currentItem. On the last item the presses only step, up to widths[0] - 2.
                  if (currentItem < kernelB && inputCounter >= widths[0] - 2)
                  {
                    //Advance to next dialog line
                    currentItem++;
                    inputCounter = 0;
                  }
                  else
                  {
                    short limit2 = widths[0];
                    if (inputCounter < limit2 - 2) inputCounter += 2;
                  }
                  needsRedraw = true;
                }
                // With gameOver set, this key jumps straight to the last line.
                if (gameOver && isPressed(131072))
                {
                  //Cancel and skip to the last item
                  cacheFlagA = true;
                  currentItem = kernelB;
                  clearDirty();
                  resetSelection();
                } else
                {
                  if (gameOver) readString(0, 19);
                  // This break leaves only the activeMode switch, not the screen switch, so the
                  // blinking icon, the back key and the touch overlay below still run this frame.
                  // The breaks at 875, 878 and 883 work the same way.
                  if (currentItem != kernelB) break;
                  //After the last item, leave the dialog
                  if (activeMode == 1)
                  {
                    // Finishing level 6's dialog resets currentLevel to 0 and returns to menu 2
                    // instead of the game.
                    if (currentLevel == 6)
                    {
                      currentLevel = 0;
                      unloadLevel();
                      changeScreen(2);
                      break;
                    }
                    changeScreen(8);
                    break;
                  }
                  if (activeMode == 3)
                  {
                    changeScreen(15);
                    break;
                  }
                  if (gameOver) clearDirty();
                  else if (currentId > -1) openPage(currentId);
                  else if (Sprite.focused != null && Sprite.focused.kind == 21 && Sprite.focused.state == 0) Sprite.focused.setAnimation(0);
                }
                // This is reached only once the last dialog line is shown and the mode is neither
                // 1 nor 3. It returns to the game screen after the mode's final action above.
                changeScreen(8);
                break;
              }
            }
          }
          //Blinking icon
          if (stateTicks % 10 < 5) sprites[16].drawFrameAt(screenGraphics, 60, 0, 335, 25, 0, 0, 0);
          else
          {
            // The screen is not cleared every frame, so the icon's area is blacked out during the
            // off half of the blink.
            screenGraphics.setColor(0);
            fillRectFlipped(screenGraphics, 329, -6, 30, 30);
          }
          // Back leaves to menu 14 from any text mode.
          if (isPressed(262144))
          {
            cursor = 0;
            changeScreen(14);
          }
          screenGraphics.setClip(0, 0, 240, 400);
          // The pressed frame is drawn while touch key 12 is held.
          if (gameOver)
            if (touchHandler.isKeyDown(12)) sprites[31].drawFrameAnchored(screenGraphics, 25, 380, 220, 0, 0, 0, 3);
            else sprites[31].drawFrameAnchored(screenGraphics, 24, 380, 220, 0, 0, 0, 3);
          drawSfxToggle();
          break;

        case 24:
        case 25:
          drawTextScreen();
          break;

        case 26:
          screenGraphics.setClip(0, 0, 240, 400);
          screenGraphics.setColor(0);
          font.setColorIndex(3);
          // progressTime restarts at ticks 1, 16 and 24. Each splash phase therefore times its
          // 3-second minimum from its own start.
          if (stateTicks == 1 || stateTicks == 16 || stateTicks == 24)
          {
            screenGraphics.setColor(0);
            fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            progressTime = System.currentTimeMillis();
          }
          if (stateTicks < 16)
          {
            //Phase 1 (ticks < 16): splash image and the first sprite banks
            if (stateTicks == 1 || needsRedraw)
            {
              fillRectFlipped(screenGraphics, 0, 0, 400, 240);
              try
              {
                if (dialogSprite == null)
                {
                  openResource("/5");
                  (dialogSprite = createPanel(29)).buildFrames(0, 0, -1, -1);
                  dialogSprite.prerender(null, 0, 0);
                  closeResource();
                }
              }
              catch (Exception ex)
              {
                Exception err = ex;
                err.toString();
              }
              dialogSprite.drawFrame(screenGraphics, 1, 200, 140, 0, 0, 0);
              needsRedraw = false;
            }
            if (stateTicks == 2)
            {
              try
              {
                openResource("/6");
                sprites[25] = createPanel(25);
                sprites[25].cacheModules(3);
                closeResource();
                openResource("/5");
                if (sprites[31] == null)
                {
                  sprites[31] = createPanel(31);
                  sprites[31].buildFrames(0, 0, -1, -1);
                  BitmapFont fontLocal;
                  (fontLocal = sprites[31]).setCached(true);
                }
                closeResource();
                BitmapFont.configure(3, 10);
                loadStartupData();
              }
              catch (Exception ex)
              {
                Exception err = ex;
                err.toString();
              }
            }
            // Stepping stateTicks back holds the splash on tick 15, because the increment at the
            // top of the next paint brings it back to 15. The hold lasts until 3 s have passed
            // since progressTime.
            if (stateTicks == 15 && System.currentTimeMillis() - progressTime < 3000L) stateTicks--;
            break;
          }
          if (stateTicks < 24 || needsRedraw)
          {
            fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            dialogSprite.drawFrame(screenGraphics, 2, 200, 115, 0, 0, 0);
            // This is the same hold as tick 15, applied to the second splash frame at tick 23.
            if (stateTicks == 23 && System.currentTimeMillis() - progressTime < 3000L) stateTicks--;
            needsRedraw = false;
            break;
          }
          if (dialogSprite != null) dialogSprite.drawFrame(screenGraphics, 2, 200, 115, 0, 0, 0);
          dialogSprite = null;
          cacheReady = true;
          hasAlt = true;
          bonusDone = true;
          changeScreen(32);
          stateTicks = 0;
          break;

        case 27:
        {
          //Case 27: confirmation prompt
          screenGraphics.setClip(0, 0, 240, 400);
          screenGraphics.setColor(0);
          fillRectFlipped(screenGraphics, 0, 0, 400, 240);
          font.setColorIndex(3);
          font.drawParagraph(screenGraphics, readString(0, 54), 200, 120, 3);
          readString(0, 16);
          if (isPressed(196640))
          {
            if (isLoaded())
            {
              setFlags(512);
              writeInt(saveBuffer, 15, flagBits);
              persistSave(true);
              changeScreen(7);
              Dialog.show(new StringBuffer().append(readString(0, 24)).append("...").toString(), 0);
            }
            else changeScreen(2);
          }
          break;
        }

        case 30:
        case 301:
        case 302:
          updateTitle();
          break;

        case 32:
        {
          //Case 32: startup loading with progress bar
          try
          {
            if (stateTicks == 2)
            {
              // saveBuffer[8] is set to 1 before persistSave(false), and counter is read back from
              // offset 8 afterwards.
              saveBuffer[8] = 1;
              persistSave(false);
              counter = readByte(saveBuffer, 8);
              flagBits = readInt(saveBuffer, 15);
              difficultyLevel = readInt(saveBuffer, 10);
              characterId = readByte(saveBuffer, 14);

              // The low nibble of each saved byte plus one gives the value compared against
              // counts[] on screens 2 and 19. For example, nibble 5 gives 6.
              flags[0] = (readByte(saveBuffer, 19) & 15) + 1;
              flags[1] = (readByte(saveBuffer, 20) & 15) + 1;
              flags[2] = (readByte(saveBuffer, 21) & 15) + 1;
            } else
            {
              if (stateTicks == 3)
              {
                // These are the same unlock rules screen 41 announces. They are applied at
                // startup, and the result is stored at offset 15.
                if (flags[1] >= 6 && isFlagClear(32)) setFlags(32);
                if (allGoalsMet(0) && isFlagClear(64)) setFlags(64);
                if (allGoalsMet(1) && isFlagClear(128)) setFlags(128);
                if (allGoalsMet(2) && isFlagClear(256)) setFlags(256);
                writeInt(saveBuffer, 15, flagBits);
                loadResourceBlob(8);
              }
              else if (stateTicks == 4)
              {
                //Tick 4: read the 256-entry table from "/1"
                openResource("/1");
                seekAndReadSize(0);
                // The table has exactly 256 entries, read one int each.
                bankOffsets = new int[256];
                for (int idx = 0; idx < 256; idx++) bankOffsets[idx] = readStreamInt();
                closeResource();
                String appProperty;
                if ((appProperty = ((MIDlet)GloftTDKM.instance).getAppProperty("HAS-BLOOD")) != null) appProperty.equals("1");
                Dialog.init(GloftTDKM.instance, GloftTDKM.canvas, 400, 240);
                // The menu action table is picked by isLoaded.
                if (!isLoaded()) actions = levelMapB;
                else actions = levelMapA;
                String appProperty1;
                if ((appProperty1 = midlet.getAppProperty("URL-SUPPORT")) == null || appProperty1.equals("0"))
                {
                  //Without URL support, drop the first entry of menu 1 when it lists option 110
                  int idx = 1;
                  int wanted = 110;
                  int found = 0;
                  for (int j = 0; j < actions[1].length; j++)
                    if (actions[1][j] == 110) found = 1;
                  if (found != 0)
                  {
                    int[] ids = new int[actions[1].length - 1];
                    for (int j = 0; j < actions[1].length; j++)
                      if (j < actions[1].length - 1) ids[j] = actions[1][j + 1];
                    actions[1] = ids;
                  }
                }
              }
              else if (stateTicks == 6)
              {
                //Tick 6: load the sound table
                loadSoundTable();
              } else
              {
                if (stateTicks == 8)
                {
                  //Tick 8: load sprite bank 16 from "/6"
                  openResource("/6");
                  sprites[16] = createPanel(16);
                  sprites[16].cacheModules(3);
                  BitmapFont.configure(3, 10);
                  closeResource();
                } else
                {
                  if (stateTicks == 10)
                  {
                    //Tick 10: create the portrait sprite
                    (keySprite = new Sprite()).sheet = sprites[16];
                    keySprite.posX = 10;
                  }
                  else if (stateTicks > 10)
                  {
                    //Ticks 11-31: load the sounds
                    if (stateTicks < 32)
                    {
                      new StringBuffer().append("Load sound: ").append(stateTicks - 11).toString();
                      // Ticks 11 to 31 load sounds 0 to 20. Only the first call is flagged as
                      // first, and only the last as last.
                      if (stateTicks == 11) loadSoundData(stateTicks - 11, true, false);
                      else if (stateTicks == 31) loadSoundData(stateTicks - 11, false, true);
                      else loadSoundData(stateTicks - 11, false, false);
                    } else if (stateTicks > 32)
                    {
                      // Tick 32 does nothing; the first tick above it moves on to screen 18.
                      stateTicks = 0;
                      changeScreen(18);
                      if (hasAlt) requestState(0);
                    }
                  }
                }
              }
            }
          }
          catch (Exception ex)
          {
            // A failed step is skipped, and the tick sequence carries on.
            Exception err = ex;
            err.toString();
          }
          if (stateTicks > 0)
          {
            //Draw loading bar: fill red rect width proportional to progress
            screenGraphics.setColor(51);
            fillRectFlipped(screenGraphics, 0, 0, 400, 240);
            screenGraphics.setColor(16777215);
            drawRectFlipped(screenGraphics, 13, 218, 374, 9);
            screenGraphics.setColor(0);
            fillRectFlipped(screenGraphics, 14, 219, 372, 8);
            screenGraphics.setColor(16711680);
            // The bar width grows with the tick count out of 32. For example, tick 16 gives 373 *
            // 16 / 32 = 186 px.
            fillRectFlipped(screenGraphics, 14, 219, 373 * stateTicks / 32, 8);
            font.setColorIndex(3);
            // The marker follows the right end of the bar, 10 px in from it.
            font.drawString(screenGraphics, "&", 373 * stateTicks / 32 + 10, 219, 17);
            font.setColorIndex(3);
            font.drawString(screenGraphics, readString(0, 24), 200, 10, 17);
          }
          break;
        }

        case 33:
          updateTitle2();
          break;

        case 34:
          updateOptions();
          break;

        case 35:
          updateMenu();
          break;

        case 37:
        case 38:
        {
          if (screenId == 38)
          {
            if (needsRedraw)
            {
              needsRedraw = false;
              drawDialog(-1);
              drawStats(currentLevel);
            }
            if (isPressed(262144))
            {
              changeScreen(lastScreenState);
              requestState(18);
            }
            break;
          }
          if (needsRedraw)
          {
            needsRedraw = false;
            drawDialog(-1);
            drawStats(cursor);
            font.drawParagraph(screenGraphics, readString(0, 104 + cursor), 200, 225, 33);
            readString(0, 17);
          }
          if (isPressed(8256) || isPressed(4112) || isPressed(262144)) needsRedraw = true;
          int next;
          if (isPressed(8256))
          {
            // Six pages wrap both ways, 5 to 0 and 0 to 5. The text id is 104 + cursor.
            next = ++cursor % 6;
            cursor = next;
            requestState(16);
          }
          else if (isPressed(4112))
          {
            if (cursor < 1) next = 5;
            else
            {
              next = cursor - 1;
              cursor = next;
            }
            cursor = next;
            requestState(16);
          }
          if (isPressed(262144))
          {
            changeScreen(lastScreenState);
            requestState(18);
            cursor = 0;
            score2 = 0;
            menuId = 9;
          }
          break;
        }

        case 39:
        case 40:
          if (screenId == 40)
          {
            if (needsRedraw)
            {
              needsRedraw = false;
              drawDialog(-1);
              font.setColorIndex(3);
              font.drawString(screenGraphics, readString(0, 112 + cursor), 200, 15, 17);
              Actor fontActor = font;
              String label = readString(0, 116 + cursor);
              BitmapFont fontCast = (BitmapFont) fontActor;
              short[] widths = fontActor.wrapText(label, 384, false);
              Actor fontActor2 = font;
              Graphics textGraphics = screenGraphics;
              String label2 = readString(0, 116 + cursor);
              short[] widths2 = widths;
              String line = label2;
              Graphics graphics = textGraphics;
              BitmapFont fontCast2 = (BitmapFont) fontActor2;
              fontActor2.drawWrapped(graphics, line, widths2, 200, 120, 0, 999, 3, -1, false);
              readString(0, 17);
            }
            if (isPressed(262144))
            {
              changeScreen(lastScreenState);
              requestState(18);
            }
            break;
          }
          if (needsRedraw)
          {
            needsRedraw = false;
            drawDialog(-1);
            font.setColorIndex(3);
            font.drawString(screenGraphics, readString(0, 111), 200, 15, 17);
            showList(10, 215, 65);
            readString(0, 17);
            readString(0, 16);
          }
          if (isPressed(16388) || isPressed(33024) || isPressed(32) || isPressed(131072) || isPressed(262144) || isPressed(65536))
            needsRedraw = true;
          moveCursor(actions[10].length);
          if (touchHandler.pressedKey != -1 && hasPendingInput || blinkHighlight)
          {
            startTransition(4);
            if (activeTransitions == dialogTarget)
            {
              // Option 0 needs saved progress 6 or more in slot 1. Option n needs allGoalsMet(n -
              // 1). A locked option opens info screen 40 instead.
              if (cursor == 0 && (readByte(saveBuffer, 20) & 15) >= 6)
              {
                if (hasLockBit(cursor)) setLockBit((byte)cursor, false);
                else setLockBit((byte)cursor, true);
              }
              else if (cursor != 0 && allGoalsMet(cursor - 1))
              {
                if (hasLockBit(cursor)) setLockBit((byte)cursor, false);
                else setLockBit((byte)cursor, true);
                if (cursor == 2 || cursor == 3)
                {
                  byte oldMul = bufferedFlagA;
                  if (hasLockBit(3)) bufferedFlagA = 100;
                  else bufferedFlagA = 60;
                  // The speed is rescaled by the new multiplier over the old one, with integer
                  // division. For example, 30 * 100 / 60 = 50, and going back gives 50 * 60 / 100
                  // = 30.
                  Sprite.speeds[1] = Sprite.speeds[1] * bufferedFlagA / oldMul;
                  // Sprite animations follow the multiplier: one set for 60 and another for 100,
                  // chosen by level 1 and lock bit 2.
                  if (bufferedFlagA == 60)
                  {
                    if (currentLevel == 1)
                    {
                      hudTop.setAnimation(57);
                      heldSprite.setAnimation(50);
                    }
                    else hudTop.setAnimation(12);
                    if (hasLockBit(2)) heldSprite.setAnimation(61);
                    else heldSprite.setAnimation(50);
                  }
                  else
                  {
                    if (currentLevel == 1) hudTop.setAnimation(59);
                    else hudTop.setAnimation(14);
                    if (hasLockBit(2)) heldSprite.setAnimation(63);
                    else heldSprite.setAnimation(52);
                  }
                }
              }
              else
              {
                changeScreen(40);
              }
              requestState(17);
              if (dialogTarget == activeTransitions) resetTransition();
            }
          }
          else if (isPressed(262144))
          {
            changeScreen(14);
            cursor = savedCursor;
            score2 = jumpCount;
            requestState(18);
          }
          break;

        case 41:
        {
          //Case 41: unlock announcements after a level
          if (musicOn)
          {
            musicOn = false;
            needsRedraw = false;
            drawDialog(-1);
            int picked;
            picked = 0;
            creditsStep = 0;
            // Only the first unannounced unlock is granted on each pass, in this order. Each later
            // confirm repeats the check for the next one.
            if (currentLevel == 6 && isFlagClear(32)) { setFlags(32); picked = 1; creditsStep = 0; }
            else if (allGoalsMet(0) && isFlagClear(64)) { setFlags(64); picked = 1; creditsStep = 1; }
            else if (allGoalsMet(1) && isFlagClear(128)) { setFlags(128); picked = 1; creditsStep = 2; }
            else if (allGoalsMet(2) && isFlagClear(256)) { setFlags(256); picked = 1; creditsStep = 3; }
            // flagBits is written to the save buffer on every pass, whether or not anything was
            // granted.
            writeInt(saveBuffer, 15, flagBits);
            if (picked != 0)
            {
              font.drawParagraph(screenGraphics, readString(0, 124), 200, 20, 3);
              font.drawParagraph(screenGraphics, readString(0, 120 + creditsStep), 200, 60, 3);
              font.drawParagraph(screenGraphics, readString(0, 116 + creditsStep), 200, 155, 3);
            }
            readString(0, 60);
          }
          // Setting musicOn makes the next frame draw the next announcement.
          if (isPressed(196640))
          {
            musicOn = true;
            requestState(17);
            // This blocks the paint thread for 600 ms before the screen changes.
            try { Thread.sleep(600L); }
            catch (Exception ignored) {}
            // Each confirm uses up one of earnedStars and redraws for another announcement. The
            // last one leaves, to screen 9, or to screen 24 after level 6.
            if(earnedStars > 1) { needsRedraw = true; earnedStars--; }
            else
            {
              earnedStars = 0;
              if (currentLevel < 6)
                changeScreen(9);
              else
              {
                currentLevel = 0;
                cursor = 0;
                changeScreen(24);
              }
            }
          }
          break;
        }
      }
      if (touchHandler != null) touchHandler.update();
      // The touch overlay is painted onto canvasGraphics after the screen content, every frame.
      // Its keys and labels are skipped while running is set.
      touchHandler.paintBase(canvasGraphics);
      if (!running)
      {
        touchHandler.paintKeys(canvasGraphics);
        touchHandler.paintLabels(canvasGraphics);
      }
      //Reset per-frame flags
      Sprite.eventFired = false;
      Sprite.eventHandled = false;
      Sprite.eventQueued = false;
      // Screen changes requested during the frame apply only after it finishes, and only while the
      // game screen is current. Otherwise they stay pending.
      if (pendingScreenA && screenId == 8)
      {
        changeScreen(12);
        pendingScreenA = false;
      }
      if (pendingScreenB && screenId == 8)
      {
        changeScreen(15);
        pendingScreenB = false;
      }
      // This is not cleared, so all three slots are forced to 6 on every screen-2 frame while it
      // is set.
      if (resetLevelRequest && screenId == 2)
      {
        flags[0] = 6;
        flags[1] = 6;
        flags[2] = 6;
      }
      if (sizeFlagE && screenId == 2)
      {
        initGrid();
        // Turned off after one initGrid, so the grid is rebuilt once per request.
        sizeFlagE = !sizeFlagE;
      }
      // Cleared so no helper draws through it outside paint.
      screenGraphics = null;
      advanceKeyState();
      // Queues run() to execute after this paint returns.
      Display.getDisplay(GloftTDKM.instance).callSerially(this);
    }
    catch (Exception ex)
    {
      Exception err;
      err = ex;
      err.toString();
    }
    try
    {
      long now = System.currentTimeMillis();
      // Capping at now keeps the elapsed time from going negative if the clock steps backwards,
      // which would otherwise stretch the sleep.
      lastFrameTime = Math.min(lastFrameTime, now);
      // The sleep covers the rest of the frame period and is never shorter than 1 ms. For example,
      // with frameDelay2 = 50 and 20 ms since lastFrameTime, it sleeps 30 ms.
      Thread.sleep(Math.max(1L, frameDelay2 - (now - lastFrameTime)));
      lastFrameTime = System.currentTimeMillis();
    }
    catch (Exception ignored) {}
  }

}
