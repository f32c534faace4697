import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Renderable, GameTicker, Runnable {
   private static BitmapFont font;
   public static BitmapFont[] sprites;
   private static Image backImage;
   private static Image frontImage;
   private static Graphics screenGraphics;
   private static boolean menuScreenShown;
   public static boolean running;
   public static int screenId;
   public static int stateTicks;
   public static int keyCode;
   public static int keyState;
   public static int[] keyQueue;
   public static int queueLength;
   public static Sprite playerSprite;
   public static Sprite cameraSprite;
   public static boolean confirming;
   public static boolean needsRedraw;
   private static BitmapFont hudSprite;
   static int[] levelTypes;
   public static int currentLevel;
   public static int[] flags;
   public static boolean paused;
   static int frameCount;
   public static int[][] levelData;
   public static int entityCount;
   private static int difficultyLevel;
   private static byte characterId;
   private static boolean exitPending;
   public static int[] durations;
   private static int[] colorA;
   private static int[][] enemySpawnTable;
   private static int[][] colorB;
   private static final int[] difficultyValues;
   public static boolean soundEnabled;
   public static long startTime;
   private static boolean exitPrompt;
   private static int earnedStars;
   private static int[] menuItemIds;
   private static Sprite[] menuSprites;
   public static int counter;
   public static int menuId;
   public static int cursor;
   /**
    * actions[menu][cursor] is the action id dispatched by handleInput.
    */
   private static int[][] actions;
   private static int pendingAction;
   private static boolean slotLocked;
   private static boolean bonusAvailable;
   public static boolean specialMode;
   private static int savedCursor;
   private static int jumpCount;
   private static int activeTransitions;
   private static boolean blinkHighlight;
   private static int dialogTarget;
   private static Sprite hudTop;
   private static Sprite heldSprite;
   public static byte bufferedFlagA;
   public static byte bonusTime;
   private static byte defaultDuration;
   private static byte defaultRange;
   public static int coinCount;
   public static int levelScore;
   private static Sprite overlaySprite;
   public static int bonus;
   private static int defaultBonus;
   public static int score;
   public static int score2;
   /**
    * Save layout used here: 6, 8 (slot), 10 (int), 14 (byte), 15 (flagBits int), 19 to 21
    * (per-slot progress), 22, 39, 47/49/51 (shorts), and from 55 a 12-byte best table per slot.
    */
   static byte[] saveBuffer;
   private static int flagBits;
   private static boolean resetLevelRequest;
   private static int[] counts;
   private static int levelIndex;
   private static TouchHandler touchHandler;
   private static boolean hasPendingInput;
   private static boolean cacheReady;
   private static boolean hasAlt;
   private static boolean bonusDone;
   private static int currentIndex;
   public static Graphics activeGraphics = null;
   private static MIDlet midlet;

   /**
    * True only when hasFlag holds for this goal on every level from 0 to 5.
    */
   private static boolean allGoalsMet(int goal) {
      for(int level = 0; level < 6; ++level) {
         if(!hasFlag(level, goal)) {
            return false;
         }
      }

      return true;
   }

   // Marks goal "goal" of level "level" as achieved (three goal bits per level).
   private static void setUnlockBit(int level, int goal) {
      // Shift binds looser than +, so this sets bit 3*level+goal; level 2, goal 1 gives bit 7
      // (value 128). The 1048575 mask keeps only the low 20 bits, so a bit index of 20 or more
      // sets nothing.
      difficultyLevel |= 1 << 3 * level + goal & 1048575;
   }

   private static void setLockBit(byte bit, boolean set) {
      if(set) {
         // Bits 8 and above mask to 0, so such calls leave characterId unchanged.
         characterId |= 1 << bit & 255;
      } else {
         characterId &= ~(1 << bit & 255);
      }

   }

   public static boolean hasLockBit(int bit) {
      return (characterId & 1 << bit) != 0;
   }

   /**
    * There is no bounds check; resetStats clears indexes 0 to 5.
    */
   public static void incrementStat(int stat) {
      durations[stat]++;
   }

   private static void resetStats() {
      for(int stat = 0; stat < 6; ++stat) {
         durations[stat] = 0;
      }

   }

   private static void completeLevel() {
      int difficulty = difficultyValues[counter];
      // completeLevel runs on every tick of the results state. The save and goal work happens
      // once, guarded by exitPrompt; later ticks only redraw and wait for input.
      if(!exitPrompt) {
         unloadLevel();
         resetSession();
         exitPrompt = true;
         // Best values live at 55 + slot * 12 + level * 2, one short per level and six per slot.
         // Slot 1, level 3 gives offset 73. The value is only replaced when the new one is higher,
         // and this must run before currentLevel is advanced.
         if(difficulty > readShort(saveBuffer, 55 + counter * 12 + (currentLevel << 1))) {
            writeShort(saveBuffer, 55 + counter * 12 + (currentLevel << 1), (short)difficulty);
         }

         int i;
         int j;
         // Goal type 95 needs score of at least 90% of the target, truncated: a target of 500
         // needs 450. Type 97 needs durations[2] / 1000 at or under the limit. Type 101 needs
         // durations[5] at or above it. Type 99 needs durations[3] strictly below it.
         for(i = 0; i < 3; ++i) {
            if(enemySpawnTable[currentLevel][i] == 95) {
               j = colorB[currentLevel][i] * 90 / 100;
               if(score >= j) {
                  setUnlockBit(currentLevel, i);
               }
            } else if(enemySpawnTable[currentLevel][i] == 97) {
               if((j = durations[2] / 1000) <= colorB[currentLevel][i]) {
                  setUnlockBit(currentLevel, i);
               }
            } else if(enemySpawnTable[currentLevel][i] == 101) {
               if((j = durations[5]) >= colorB[currentLevel][i]) {
                  setUnlockBit(currentLevel, i);
               }
            } else if(enemySpawnTable[currentLevel][i] == 99 && (j = durations[3]) < colorB[currentLevel][i]) {
               setUnlockBit(currentLevel, i);
            }
         }

         // From here on currentLevel names the next level, so the results drawing below indexes
         // with currentLevel - 1.
         ++currentLevel;
         earnedStars = 0;
         // Each star also requires its isFlagClear check to hold.
         if(currentLevel == 6 && isFlagClear(32)) {
            ++earnedStars;
         }

         if(allGoalsMet(0) && isFlagClear(64)) {
            ++earnedStars;
         }

         if(allGoalsMet(1) && isFlagClear(128)) {
            ++earnedStars;
         }

         if(allGoalsMet(2) && isFlagClear(256)) {
            ++earnedStars;
         }

         defaultDuration = bufferedFlagA;
         defaultRange = bonusTime;
         defaultBonus = bonus;
         writeByte(saveBuffer, 8, counter);
         writeInt(saveBuffer, 15, flagBits);
         writeInt(saveBuffer, 10, difficultyLevel);
         writeByte(saveBuffer, 14, characterId);
         // Each slot's progress byte packs two nibbles: the high one is the resume level and the
         // low one is the furthest level reached. For example, 0x56 means resume at 5, furthest 6.
         i = saveBuffer[19 + counter] & 15;
         // A new furthest level rewrites both nibbles. Finishing the last level stores (6 - 1) <<
         // 4 | 6 = 0x56, so resuming starts on the last level rather than past it.
         if(i < currentLevel) {
            (new StringBuffer()).append("SAVE WITH LOCK: ").append(currentLevel).toString();
            if(currentLevel != 6) {
               writeByte(saveBuffer, 19 + counter, currentLevel << 4 | currentLevel);
            } else {
               writeByte(saveBuffer, 19 + counter, currentLevel - 1 << 4 | currentLevel);
            }
         } else if(currentLevel != 6) {
            j = currentLevel << 4;
            // & binds tighter than |, so the stored low nibble (furthest level) is kept and only
            // the resume nibble changes.
            writeByte(saveBuffer, 19 + counter, j | saveBuffer[19 + counter] & 15);
         } else {
            j = currentLevel - 1 << 4;
            writeByte(saveBuffer, 19 + counter, j | saveBuffer[19 + counter] & 15);
         }

         // These three values are stored as shorts but read back into bytes. On load a stored 0 is
         // taken as unset and replaced by the defaults 60 and 44.
         writeShort(saveBuffer, 47, (short)bufferedFlagA);
         writeShort(saveBuffer, 49, (short)bonusTime);
         writeShort(saveBuffer, 51, (short)bonus);
         writeShort(saveBuffer, 39, (short)0);
         persistSave(true);
         requestState(6);
      }

      if(isPressed(196640)) {
         needsRedraw = true;
      }

      String text;
      if(!confirming) {
         if(needsRedraw) {
            needsRedraw = false;
            // Only the first redraw adds the level score to bonus and saves it. Setting stateTicks
            // to 25 afterwards keeps this from repeating unless stateTicks returns to 1.
            if(stateTicks == 1) {
               // Chained assignment: bonus grows by score first, then defaultBonus takes the new
               // total.
               defaultBonus = bonus += score;
               writeShort(saveBuffer, 51, (short)defaultBonus);
               unloadLevel();
            }

            stateTicks = 25;
            screenGraphics.setClip(0, 0, 240, 400);
            drawDialog(-1);
            font.setStyle(3);
            font.drawString(screenGraphics, readString(0, 50), 200, 15, 17);
            font.setStyle(3);
            // i counts 17-pixel rows: one row for the goal name and two for its description. For
            // goal 0 the name sits at y 50, the text at 75 and the separator at 90.
            int i = 0;
            screenGraphics.setColor(16777215);
            drawFlippedLine(screenGraphics, 0, 39, 400, 39);

            for(int j = 0; j < 3; ++j) {
               font.setStyle(1);
               font.drawString(screenGraphics, readString(0, colorA[j]), 70, 50 + i * 17, 6);
               if(hasFlag(currentLevel - 1, j + 0)) {
                  sprites[25].drawFrameAnchored(screenGraphics, j + 34, 10, 50 + i * 17, 0, 0, 0, 6);
               } else {
                  sprites[25].drawFrameAnchored(screenGraphics, j + 37, 10, 50 + i * 17, 0, 0, 0, 6);
               }

               ++i;
               text = "-";
               if(enemySpawnTable[currentLevel - 1][j] == 95) {
                  // The target in colorB must be non-zero for type 95, or this division throws.
                  // Score 450 against 500 shows 90%.
                  int percent = score * 100 / colorB[currentLevel - 1][j];
                  text = (new StringBuffer()).append(score).append("(").append(percent).append("%)").toString();
               } else if(enemySpawnTable[currentLevel - 1][j] == 97) {
                  int seconds = durations[2] / 1000;
                  text = formatTime(seconds);
               } else if(enemySpawnTable[currentLevel - 1][j] == 101) {
                  int count = durations[5];
                  text = (new StringBuffer()).append(count).append("").toString();
               } else if(enemySpawnTable[currentLevel - 1][j] == 99) {
                  int count = durations[3];
                  text = (new StringBuffer()).append(count).append("").toString();
               }

               font.setStyle(3);
               // The description string id is the goal type plus one.
               font.drawTextBlock(screenGraphics, (new StringBuffer()).append(readString(0, enemySpawnTable[currentLevel - 1][j] + 1)).append(" ").append(text).toString(), 200, 50 + i * 17 + 8, 3);
               i += 2;
               screenGraphics.setColor(16777215);
               drawFlippedLine(screenGraphics, 0, 50 + i * 17 - 11, 400, 50 + i * 17 - 11);
            }

            readString(0, 16);
         }
      } else {
         resetSession();
         needsRedraw = true;
         updateMenu();
      }

      // Levels that earned new stars go to screen 41 first. Otherwise play continues, or after the
      // last level progress wraps to level 0.
      if(isPressed(196640) && exitPending) {
         requestState(17);
         if(earnedStars > 0) {
            changeScreen(41);
         } else if(currentLevel < 6) {
            changeScreen(9);
         } else {
            currentLevel = 0;
            cursor = 0;
            changeScreen(24);
         }
      }

      screenGraphics.setColor(51);
      fillRectFlipped(screenGraphics, 0, 210, 400, 30);
      // Bit 9 of the millisecond clock flips every 512 ms, which makes the prompt blink.
      if((System.currentTimeMillis() & 512L) != 0L) {
         setFlippedClip(activeGraphics, 0, 210, 400, 20);
         text = readString(0, 8);
         font.drawString(screenGraphics, text, 200, 220, 17);
      }

   }

   private static void drawProgressBar(int progress, int total) {
      setFlippedClip(activeGraphics, 13, 213, 374, 233);
      setFlippedClip(activeGraphics, 0, 0, 400, 240);
      sprites[25].drawFrame(screenGraphics, 29, 13, 213, 0, 0, 0);
      if(progress > 0) {
         screenGraphics.setColor(16711680);
         // The fill spans 372 pixels at progress 47. Progress 24 fills 24 * 372 / 47 = 189 pixels.
         fillRectFlipped(screenGraphics, 14, 214, progress * 372 / 47, 7);
         font.setStyle(3);
         font.drawString(screenGraphics, "&", progress * 372 / 47 + 10, 214, 17);
      }

   }

   private static void setMenuFlags(int item) {
      Sprite.selectedEntry = 0;
      if(item >= 0) {
         Sprite.setEntryMode(1);
      }

      Sprite.entryOffset = 0;
      Sprite.entryFlags = 0;

      for(int i = 0; i <= item; ++i) {
         Sprite.addEntry(menuItemIds[item]);
      }

      if(currentLevel == 8) {
         // -2 and -5 clear bits 0 and 2; bit 1 is set again right after.
         Sprite.entryFlags = (Sprite.entryFlags &= -2) & -5;
      }

      Sprite.entryFlags |= 2;
   }

   private static void drawInfoScreen() {
      setFlippedClip(screenGraphics, 0, 0, 400, 240);
      screenGraphics.setColor(51);
      fillRectFlipped(screenGraphics, 0, 0, 400, 240);
      font.setStyle(3);
      font.drawString(screenGraphics, readString(0, 24), 200, 10, 17);
      screenGraphics.setColor(16711680);
      // Loading is spread over ticks: unloading runs at tick 2 and the HUD loads at tick 4 if it
      // is missing. Past tick 47 the screen moves on to screen 2.
      if(stateTicks <= 47) {
         menuSprites[2].x = 200;
         menuSprites[2].y = 45;
         menuSprites[2].setAnimation(1);
         menuSprites[2].draw(0, 0);
         menuSprites[2].advance();
         drawProgressBar(stateTicks, 47);
      } else {
         changeScreen(2);
      }

      try {
         if(stateTicks == 2) {
            unloadLevel();
         }

         if(stateTicks == 4 && hudSprite == null) {
            loadHudSprite();
         }
      } catch (Exception ignored) {
         ;
      }

   }

   private static void createMenuSprites() {
      try {
         for(int i = 0; i < 4; ++i) {
            menuSprites[i] = new Sprite();
            menuSprites[i].sheet = sprites[25];
            if(i == 1) {
               menuSprites[1].setAnimation(0);
            }
         }
      } catch (Exception e) {
         Exception error = e;
         e.toString();
      }

   }

   /**
    * Each call moves the counter one step. handleInput acts only when it reaches dialogTarget (4),
    * so a press fires on the fourth tick. blinkHighlight keeps this branch entered on those ticks
    * without further touch input.
    */
   private static void startTransition(int steps) {
      blinkHighlight = true;
      needsRedraw = true;
      ++activeTransitions;
      dialogTarget = 4;
   }

   /**
    * Clears the countdown and the touch press so the next press starts from zero.
    */
   private static void resetTransition() {
      blinkHighlight = false;
      activeTransitions = 0;
      dialogTarget = 0;
      touchHandler.pressedIndex = -1;
      hasPendingInput = false;
   }

   private static void handleInput(int menu) {
      if(confirming) {
         if(isPressed(262144)) {
            confirming = false;
            stateTicks = 0;
            cursor = savedCursor;
            score2 = jumpCount;
            requestState(18);
            return;
         }

         if(isPressed(131072)) {
            confirming = false;
            if(pendingAction == 7) {
               screenId = 11;
               requestState(17);
               return;
            }

            if(actions[menu][cursor] == 11) {
               requestState(17);
               startLevel(false);
               return;
            }

            if(actions[menu][cursor] == 0) {
               unloadLevel();
               changeScreen(2);
               return;
            }
         }
      } else if(isPressed(262144)) {
         slotLocked = false;
         // On menus 0 and 3 the back key opens the exit confirmation (pendingAction 7) instead of
         // leaving.
         if(menu != 0 && menu != 3) {
            if(menu == 2) {
               changeScreen(2);
               cursor = 0;
               menuId = 9;
            } else if(menu == 4) {
               changeScreen(2);
               cursor = 0;
               menuId = 9;
            } else if(menu == 9) {
               changeScreen(2);
            } else if(menu == 1) {
               if(hasAlt && isIgnoredId(currentIndex)) {
                  resetSession();
               }

               requestState(18);
               clearKeys();
               changeScreen(8);
            } else if(menu == 8) {
               changeScreen(2);
            }
         } else {
            confirming = true;
            cursor = 1;
            pendingAction = 7;
            requestState(17);
         }

         if(menu != 0 && menu != 3 && menu != 6 && menu != 7) {
            requestState(18);
            return;
         }
      } else if(touchHandler.pressedIndex != -1 && hasPendingInput || blinkHighlight) {
         // Saved so that cancelling the confirmation that may follow restores cursor and score2.
         savedCursor = cursor;
         jumpCount = score2;
         startTransition(4);
         if(activeTransitions != dialogTarget) {
            return;
         }

         if(menu == 2) {
            frontImage = null;
            backImage = null;
            System.gc();
            currentLevel = cursor + counts[levelIndex];
            writeShort(saveBuffer, 22, (short)0);
            cursor = 0;
            requestState(17);
            changeScreen(9);
            if(dialogTarget == activeTransitions) {
               resetTransition();
            }

            return;
         }

         if(menu == 4) {
            frontImage = null;
            backImage = null;
            counter = cursor;
            writeByte(saveBuffer, 22, (byte)counter);
            writeShort(saveBuffer, 22, (short)0);
            // slotLocked is set by action 3. A slot that already has progress leads to level
            // selection (menu 2) instead of a fresh start.
            if(slotLocked && flags[counter] != 0) {
               slotLocked = false;
               cursor = 0;
               menuId = 2;
               return;
            }

            slotLocked = false;
            currentLevel = 0;
            defaultDuration = 60;
            defaultRange = 44;
            defaultBonus = 0;
            changeScreen(9);
            cursor = 1;
            menuId = 1;
            return;
         }

         if(actions[menu][cursor] != 62 && actions[menu][cursor] != 61 && actions[menu][cursor] != 10) {
            requestState(17);
         }

         switch(actions[menu][cursor]) {
         case 0:
            confirming = true;
            cursor = 1;
            pendingAction = 0;
            break;
         case 1:
            // A new game starts directly only when all three slots have no furthest level and
            // saveBuffer[6] is 0. Otherwise screen 30 is shown.
            if((saveBuffer[19] & 15) <= 0 && (saveBuffer[20] & 15) <= 0 && (saveBuffer[21] & 15) <= 0 && saveBuffer[6] == 0) {
               if((flagBits & 512) != 0) {
                  flagBits = 512;
               } else {
                  flagBits = 0;
               }

               currentLevel = 0;
               counter = saveBuffer[8];
               flags[0] = 0;
               flags[1] = 0;
               flags[2] = 0;
               writeByte(saveBuffer, 19, flags[0]);
               if(saveBuffer[20] >= 16) {
                  writeByte(saveBuffer, 20, 16);
               } else {
                  writeByte(saveBuffer, 20, flags[1]);
               }

               writeByte(saveBuffer, 21, flags[2]);
               persistSave(true);
               flagBits = 0;
               writeInt(saveBuffer, 15, flagBits);
               difficultyLevel = 0;
               writeInt(saveBuffer, 10, difficultyLevel);
               characterId = 0;
               writeByte(saveBuffer, 14, characterId);
               defaultDuration = 60;
               defaultRange = 44;
               defaultBonus = 0;
               changeScreen(9);
               cursor = 1;
               menuId = 1;
            } else {
               changeScreen(30);
            }

            bonusAvailable = false;
            specialMode = false;
            break;
         case 2:
            frontImage = null;
            backImage = null;
            // The high nibble is the resume level: 0x56 & 240 >> 4 gives 5.
            currentLevel = (saveBuffer[19 + counter] & 240) >> 4;
            // A stored 0 means no value was saved, so the same defaults a new game uses apply.
            if((defaultDuration = (byte)readShort(saveBuffer, 47)) == 0) {
               defaultDuration = 60;
            }

            if((defaultRange = (byte)readShort(saveBuffer, 49)) == 0) {
               defaultRange = 44;
            }

            defaultBonus = readShort(saveBuffer, 51);
            counter = saveBuffer[8];
            flagBits = readInt(saveBuffer, 15);
            difficultyLevel = readInt(saveBuffer, 10);
            cursor = 0;
            changeScreen(9);
            bonusAvailable = false;
            specialMode = false;
            break;
         case 3:
            defaultBonus = 0;
            cursor = 0;
            if(Sprite.unlockAll) {
               flags[0] = 6;
               flags[1] = 6;
               flags[2] = 6;
            } else if(!resetLevelRequest) {
               // Selectable levels are one past the furthest reached in each slot. unlockAll opens
               // all 6.
               flags[0] = (saveBuffer[19] & 15) + 1;
               flags[1] = (saveBuffer[20] & 15) + 1;
               flags[2] = (saveBuffer[21] & 15) + 1;
            }

            slotLocked = true;
            menuId = 2;
            break;
         case 4:
            changeScreen(2);
            menuId = 8;
            break;
         case 5:
            cursor = 0;
            changeScreen(5);
            break;
         case 6:
            changeScreen(6);
            break;
         case 7:
            confirming = true;
            cursor = 1;
            pendingAction = 7;
            break;
         case 8:
         case 9:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 65:
         case 66:
         case 68:
         case 69:
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         case 77:
         case 78:
         case 79:
         case 80:
         case 81:
         case 82:
         case 83:
         case 84:
         case 85:
         case 86:
         case 87:
         case 88:
         case 89:
         case 90:
         case 92:
         case 93:
         case 94:
         case 95:
         case 96:
         case 97:
         case 98:
         case 99:
         case 100:
         case 101:
         case 102:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         default:
            break;
         case 10:
            clearKeys();
            if(hasAlt && isIgnoredId(currentIndex)) {
               resetSession();
            }

            requestState(18);
            if(!menuScreenShown) {
               changeScreen(8);
            }

            cursor = 0;
            pendingAction = 10;
            break;
         case 11:
            if(Sprite.finished || currentLevel == 6) {
               cursor = 0;
            }

            changeScreen(33);
            needsRedraw = true;
            break;
         case 28:
            if(Dialog.isAvailable()) {
               setFlags(512);
               writeInt(saveBuffer, 15, flagBits);
               persistSave(true);
               changeScreen(7);
               Dialog.show((new StringBuffer()).append(readString(0, 24)).append("...").toString(), 0);
            }
            break;
         case 61:
            if(hasAlt) {
               resetSession();
               hasAlt = false;
            } else {
               hasAlt = true;
               cacheReady = true;
               if(menu == 1) {
                  requestState(6);
               } else {
                  requestState(0);
               }
            }

            stateTicks = 0;
            // Thread.sleep blocks the calling thread for 600 ms before the index resets.
            if(!hasAlt && !bonusDone) {
               cacheReady = false;
               resetSession();

               try {
                  Thread.sleep(600L);
               } catch (Exception ignored) {
                  ;
               }

               currentIndex = 0;
            }
            break;
         case 62:
            if(bonusDone) {
               bonusDone = false;
            } else {
               resetSession();
               bonusDone = true;
               cacheReady = true;
               if(isSoundPlaying()) {
                  resetSession();
               }

               try {
                  Thread.sleep(600L);
               } catch (Exception ignored) {
                  ;
               }

               requestState(17);
            }

            stateTicks = 0;
            if(!hasAlt && !bonusDone) {
               cacheReady = false;
               resetSession();
               currentIndex = 0;
            }
            break;
         case 63:
            // Confirmation is needed whenever any slot byte, any slot's first best-value short, or
            // saveBuffer[6] is non-zero. With none of these set, screen 301 opens at once.
            if(saveBuffer[19] == 0 && saveBuffer[20] == 0 && saveBuffer[21] == 0) {
               int total = 0;

               for(int slot = 0; slot < 3; ++slot) {
                  total += readShort(saveBuffer, 55 + slot * 12);
               }

               if(total != 0 || saveBuffer[6] != 0) {
                  confirming = true;
                  cursor = 1;
                  pendingAction = 63;
                  break;
               }

               changeScreen(301);
            } else {
               confirming = true;
               cursor = 1;
               pendingAction = 63;
            }
            break;
         case 64:
            if(Dialog.canOpen()) {
               changeScreen(7);
               resetSession();
               Dialog.open();
            }
            break;
         case 67:
            bonusAvailable = true;
            specialMode = true;
            currentLevel = 0;
            defaultDuration = 60;
            defaultRange = 44;
            defaultBonus = 0;
            changeScreen(9);
            cursor = 1;
            menuId = 1;
            break;
         case 91:
            cursor = 0;
            menuId = 9;
            break;
         case 103:
            if(menu == 1) {
               changeScreen(38);
            } else {
               cursor = 0;
               changeScreen(37);
            }
            break;
         case 110:
            // The URL-SUPPORT attribute must be present in the descriptor or manifest.
            // getAppProperty returns null when it is absent, and trim() is called on the result.
            String supportUrl = midlet.getAppProperty("URL-SUPPORT");
            openPlatformUrl(supportUrl.trim());
            break;
         case 111:
            cursor = 0;
            score2 = 0;
            changeScreen(39);
         }

         if(activeTransitions == dialogTarget) {
            resetTransition();
         }
      }

   }

   private static void initHud() {
      hudTop = null;
      hudTop = new Sprite();
      hudTop.sheet = sprites[16];
      heldSprite = null;
      heldSprite = new Sprite();
      heldSprite.sheet = sprites[16];
      // The old maximum must be non-zero for the rescale below. A gauge of 30 out of 60 becomes 50
      // out of 100.
      byte previousMax = bufferedFlagA;
      if(hasLockBit(3)) {
         bufferedFlagA = 100;
      } else {
         bufferedFlagA = 60;
      }

      // Rescale the current gauge value to the new maximum.
      Sprite.gauges[1] = Sprite.gauges[1] * bufferedFlagA / previousMax;
      if(bufferedFlagA == 60) {
         if(currentLevel == 1) {
            hudTop.setAnimation(57);
            heldSprite.setAnimation(50);
         } else {
            hudTop.setAnimation(12);
         }

         if(hasLockBit(2)) {
            heldSprite.setAnimation(61);
         } else {
            heldSprite.setAnimation(50);
         }
      } else {
         if(currentLevel == 1) {
            hudTop.setAnimation(59);
         } else {
            hudTop.setAnimation(14);
         }

         if(hasLockBit(2)) {
            heldSprite.setAnimation(63);
         } else {
            heldSprite.setAnimation(52);
         }
      }

      hudTop.x = 0;
      heldSprite.x = 0;
      hudTop.y = 0;
      heldSprite.y = 0;
      coinCount = 0;
      overlaySprite = new Sprite();
      overlaySprite.sheet = sprites[16];
   }

   public static void addPoint() {
      ++score;
   }

   public static void fillTimer() {
      // Adds 20 but never passes the maximum: with a maximum of 60, a gauge of 30 becomes 50 and a
      // gauge of 45 becomes 60.
      if(Sprite.gauges[1] < bufferedFlagA - 20) {
         Sprite.gauges[1] += 20;
      } else {
         Sprite.gauges[1] = bufferedFlagA;
      }

   }

   public static void updateHudIcon() {
      if(bufferedFlagA == 60) {
         hudTop.setAnimation(27);
      } else if(bufferedFlagA == 80) {
         hudTop.setAnimation(28);
      }

   }
}
