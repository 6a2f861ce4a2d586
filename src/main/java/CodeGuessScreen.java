/**
 * Runs a memory round: a random sequence of three symbols is shown, and the player repeats it with
 * the 1, 2 and 3 keys. tick drives a phase number. Phase 0 plays a cue and then shows the pattern
 * for timer ticks, and phase 1 waits for a key. Phase 2 scores that key while an animation chained
 * through sequences plays, then asks for the next key, starts a longer pattern, or after a miss
 * flashes the missed position and moves to phase 6 or 5. onKeyReleased sets the key flags and the
 * phase that tick reads, and draw follows the same fields; phases 1, 4, 5 and 6 are also ticked
 * and drawn by the parent dialog.
 */
public final class CodeGuessScreen extends ConfirmDialogScreen {
   /**
    * Symbols 0 to 2 that the player must repeat, redrawn each round and each retry.
    */
   private byte[] pattern;
   /**
    * Keys entered this round, and so the index of the next symbol to check; after a miss,
    * inputIndex - 1 is the position that flashes.
    */
   private byte inputIndex;
   private byte[] guess;
   private boolean showGuess = false;
   private int roundTime = 30;

   private int timer;
   private int roundsPerLevel = 3;
   /**
    * Patterns completed at this level; generatePattern adds it to the pattern length.
    */
   private int attemptCount = 0;
   /**
    * Rows indexed by selectedOption - 7: pickTarget chains rows whose first value equals the
    * previous row's second value, and setTargetFromTable maps a first value to animation 20, 21 or
    * 22.
    */
   private byte[][] sequences = new byte[][]{{0, 1}, {0, 2}, {0, 3}, {1, 1}, {1, 2}, {1, 3}, {2, 1}, {2, 2}, {2, 3}, {3, 1}, {3, 2}, {3, 3}};
   /**
    * Set when a key does not match; it turns on the flashing of the missed position and leads to
    * phase 6 or 5.
    */
   private boolean solved = false;
   /**
    * In phase 0, true while the pattern is shown; after a miss, true once the miss animation
    * reaches its marked frame.
    */
   private boolean waiting = false;
   private int delay = 20;
   /**
    * Flash ticks after a miss: counted to 20 during the miss animation and then, without a reset,
    * on to 25 after it stops; animStep toggles flashOn every sixth tick.
    */
   public int animFrame;
   public int animStep;
   public boolean flashOn = true;
   public int textY;
   public int tileRows;

   public CodeGuessScreen(SceneManager manager, GameData data) {
      super(manager, data);
      this.timer = this.roundTime;
      // Centres the title font within frame 217's height, measured up from the 208 px bottom: a 40
      // px frame and a 12 px font give 208 - 14 - 12 = 182.
      this.textY = 208 - (AnimationData.frameHeight[217] - MenuScreen.titleFont.height) / 2 - MenuScreen.titleFont.height;
      // Copies of animation 0 needed to span 176 px, rounded up: a 50 px width gives 3 + 1 = 4.
      this.tileRows = 176 / AnimationData.animWidth[0] + (176 % AnimationData.animWidth[0] == 0 ? 0 : 1);
      this.generatePattern(this.level);
      this.phase = 0;
      this.selectedOption = (byte)(7 + GameView.nextRandom(3));
      AnimationData.resetFrame(this.selectedOption);
      AnimationData.playAnim(this.selectedOption);
   }

   public final void tick() {
      AnimationData.advanceAnim(0, false);
      switch(this.phase) {
      case 0:
         // Pattern on screen: count timer down, restarting animation 3 whenever it stops so that
         // it loops.
         if (this.waiting) {
            if (this.timer > 0) {
               --this.timer;
               if (AnimationData.isStopped(3)) {
                  AnimationData.resetFrame(3);
                  AnimationData.playAnim(3);
                  return;
               }

               AnimationData.advanceAnim(3, false);
               return;
            }

            AnimationData.resetFrame(3);
            AnimationData.playAnim(3);
            this.phase = 1;
            this.waiting = false;
            return;
         }

         // Cue before the pattern: sound 5 plays once per cue, guarded by soundPlayed.
         if (this.delay > 0) {
            --this.delay;
            if (!this.soundPlayed) {
               this.soundPlayed = true;
               SoundManager.play(5, false);
            }

            if (AnimationData.isStopped(3)) {
               AnimationData.resetFrame(3);
               AnimationData.playAnim(3);
               return;
            }

            AnimationData.advanceAnim(3, false);
            return;
         }

         this.delay = 20;
         this.soundPlayed = false;
         AnimationData.resetFrame(3);
         AnimationData.playAnim(3);
         this.waiting = true;
         return;
      case 1:
         super.tick();
         return;
      case 2:
         super.tick();
         // onKeyReleased sets one flag together with phase 2; checkGuess advances inputIndex
         // whether or not the key matched.
         if (this.key1Pressed) {
            if (this.checkGuess(0)) {
               this.showGuess = true;
            } else {
               this.setTargetFromTable();
               this.solved = true;
               this.waiting = false;
               this.showGuess = true;
            }

            this.key1Pressed = false;
         } else if (this.key2Pressed) {
            if (this.checkGuess(1)) {
               this.showGuess = true;
            } else {
               this.setTargetFromTable();
               this.solved = true;
               this.waiting = false;
               this.showGuess = true;
            }

            this.key2Pressed = false;
         } else if (this.key3Pressed) {
            if (this.checkGuess(2)) {
               this.showGuess = true;
            } else {
               this.setTargetFromTable();
               this.solved = true;
               this.waiting = false;
               this.showGuess = true;
            }

            this.key3Pressed = false;
         }

         if (AnimationData.isStopped(this.selectedOption)) {
            if (this.solved) {
               // Because animFrame keeps the count from the animation, a miss that already flashed
               // for 20 ticks flashes only 5 more here.
               if (this.animFrame < 25) {
                  if (this.animStep < 5) {
                     ++this.animStep;
                  } else {
                     this.animStep = 0;
                     this.flashOn = !this.flashOn;
                  }

                  ++this.animFrame;
                  return;
               }

               this.waiting = false;
               this.animFrame = 0;
               this.animStep = 0;
               this.flashOn = true;
               // The flash fields are zeroed before leaving, so a retry starts without flashing.
               if (this.retriesLeft != 0) {
                  this.solved = false;
                  this.phase = 6;
                  return;
               }

               this.phase = 5;
               return;
            }

            // All symbols matched. From level 0, lengths run 3, 4, 5, then 4 when level 1 starts
            // with attemptCount back at 0.
            if (this.inputIndex >= this.pattern.length) {
               this.showGuess = false;
               ++this.attemptCount;
               if (this.attemptCount >= this.roundsPerLevel) {
                  this.attemptCount = 0;
                  ++this.level;
                  this.roundTime = this.level < 2 ? 30 : 20;
               }

               this.timer = this.roundTime;
               this.inputIndex = 0;
               this.generatePattern(this.level);
               // A new level goes to phase 4, ticked and drawn by the parent; other rounds show
               // the next pattern at once.
               if (this.attemptCount == 0) {
                  this.phase = 4;
               } else {
                  this.phase = 0;
               }
            } else {
               this.phase = 1;
            }

            this.pickTarget();
            return;
         }

         AnimationData.advanceAnim(this.selectedOption, false);
         // Flashing waits for a set frame of each miss animation: frame 17 for 20, 18 for 21 and
         // 15 for 22.
         if (this.solved) {
            switch(this.selectedOption) {
            case 20:
               if (AnimationData.getFrameIndex(this.selectedOption) == 17) {
                  this.waiting = true;
               }
               break;
            case 21:
               if (AnimationData.getFrameIndex(this.selectedOption) == 18) {
                  this.waiting = true;
               }
               break;
            case 22:
               if (AnimationData.getFrameIndex(this.selectedOption) == 15) {
                  this.waiting = true;
               }
            }

            if (this.animFrame < 20 && this.waiting) {
               if (this.animStep < 5) {
                  ++this.animStep;
               } else {
                  this.animStep = 0;
                  this.flashOn = !this.flashOn;
               }

               ++this.animFrame;
               return;
            }
         }
         break;
      case 3:
      default:
         return;
      case 4:
         super.tick();
         return;
      case 5:
      case 6:
         super.tick();
         return;
      }

   }

   // Picks a new target whose table entry follows on from the current one.
   private void pickTarget() {
      byte next;

      // Rows 3 to 11 cover first values 1 to 3, which are all the second values in the table, so a
      // match exists. From row {0, 2}, only rows 6 to 8 qualify, giving selectedOption 13 to 15.
      do {
         next = (byte)(GameView.nextRandom(9) + 3);
      } while(this.sequences[next][0] != this.sequences[this.selectedOption - 7][1]);

      this.selectedOption = (byte)(7 + next);
      AnimationData.resetFrame(this.selectedOption);
      AnimationData.playAnim(this.selectedOption);
   }

   // Builds a random pattern; the same symbol never appears more than three times in a row.
   private void generatePattern(int levelIndex) {
      // Length is 3 + level + attemptCount below level 5 and 9 from then on; guess is rebuilt at
      // the same length, which clears earlier keys.
      this.pattern = new byte[levelIndex < 5 ? 3 + levelIndex + this.attemptCount : 9];
      this.guess = new byte[levelIndex < 5 ? 3 + levelIndex + this.attemptCount : 9];
      byte lastValue = -1;
      int repeatCount = 0;

      for(int i = 0; i < this.pattern.length; ++i) {
         // repeatCount counts repeats after the first symbol of a run; lastValue starts at -1, so
         // the first symbol always opens a run.
         do {
            this.pattern[i] = (byte)GameView.nextRandom(3);
            if (lastValue != this.pattern[i]) {
               lastValue = this.pattern[i];
               repeatCount = 0;
            } else {
               ++repeatCount;
            }
         } while(repeatCount > 2);
      }

   }

   public final void draw(SpriteSheet sheet) {
      this.paintBackground(sheet);
      this.drawStatusBar(sheet);
      this.paintHud(sheet);
      AnimationData.drawAnim(sheet, this.selectedOption, 90, 162, 0);
      switch(this.phase) {
      case 0:
         if (this.waiting) {
            this.drawPanel(sheet, 1, (byte)0, true);
            this.paintPattern(sheet);
         } else {
            this.drawPanel(sheet, 1, (byte)0, false);
            MenuScreen.titleFont.draw(sheet, 45, this.textY, "Get the key of success!");
         }
         break;
      case 1:
      case 4:
      case 5:
      case 6:
         super.draw(sheet);
         break;
      case 2:
         // After a miss, the pattern reappears once the miss animation reaches its marked frame.
         if (this.solved && this.waiting) {
            this.drawPanel(sheet, 1, (byte)0, true);
            this.paintPattern(sheet);
         } else {
            super.draw(sheet);
         }
      case 3:
      }

   }

   private void paintPattern(SpriteSheet sheet) {
      int offsetX = 0;

      // Frames 200 to 202 stand for symbols 0 to 2, laid left to right from x 44 with a 1 px gap.
      for(int i = 0; i < this.pattern.length; ++i) {
         switch(this.pattern[i]) {
         case 0:
            // A symbol is skipped only after a miss, at position inputIndex - 1, while flashOn is
            // off.
            if (!this.solved || this.solved && i != this.inputIndex - 1 || this.solved && i == this.inputIndex - 1 && this.flashOn) {
               AnimationData.drawPart(sheet, 21, 200, 46 - 2 + offsetX, 185 - 2);
            }

            offsetX += AnimationData.frameWidth[200] + 1;
            break;
         case 1:
            if (!this.solved || this.solved && i != this.inputIndex - 1 || this.solved && i == this.inputIndex - 1 && this.flashOn) {
               AnimationData.drawPart(sheet, 21, 201, 46 - 2 + offsetX, 185 - 2);
            }

            offsetX += AnimationData.frameWidth[201] + 1;
            break;
         case 2:
            if (!this.solved || this.solved && i != this.inputIndex - 1 || this.solved && i == this.inputIndex - 1 && this.flashOn) {
               AnimationData.drawPart(sheet, 21, 202, 46 - 2 + offsetX, 185 - 2);
            }

            offsetX += AnimationData.frameWidth[202] + 1;
         }
      }

   }

   private void paintBackground(SpriteSheet sheet) {
      sheet.setColor(0);
      sheet.fillRect(0, 0, 176, 208);

      for(int i = 0; i < this.tileRows; ++i) {
         AnimationData.drawAnim(sheet, 0, 0 + i * AnimationData.animWidth[0], 0, 0);
      }

      AnimationData.drawGroup(sheet, 13, 0, 0, 0);
   }

   private void paintHud(SpriteSheet sheet) {
      sheet.drawRegion(28, 5, 0, 54, 16, AnimationData.frameOffsetX[237], AnimationData.frameOffsetY[237]);
      sheet.drawMirrored(28, 59, 0, 55, 16, AnimationData.frameOffsetX[237], AnimationData.frameOffsetY[237], 1);
      sheet.drawRegion(28, 5, 16, 54, 10, AnimationData.frameOffsetX[237], AnimationData.frameOffsetY[237] - 20);
      sheet.drawMirrored(28, 59, 16, 55, 10, AnimationData.frameOffsetX[237], AnimationData.frameOffsetY[237] - 20, 1);
      // Phase 1 only: ten slices of frame 238 laid edge to edge from x 9, then a 1 px end column.
      if (this.phase == 1) {
         for(int i = 0; i < 10; ++i) {
            sheet.drawRegion(28, 9 + i * (AnimationData.frameWidth[238] - 2), 6, AnimationData.frameWidth[238] - 2, AnimationData.frameHeight[238] - 4, AnimationData.frameOffsetX[238], AnimationData.frameOffsetY[238]);
         }

         sheet.drawRegion(28, 9 + 10 * (AnimationData.frameWidth[238] - 2), 6, 1, AnimationData.frameHeight[238] - 4, AnimationData.frameOffsetX[238], AnimationData.frameOffsetY[238]);
      }

      // Entered keys use frames 203 to 205 from x 10; the last one flashes after a miss.
      if (this.showGuess) {
         int frameId = -1;

         for(int i = 0; i < this.inputIndex; ++i) {
            switch(this.guess[i]) {
            case 0:
               frameId = 203;
               break;
            case 1:
               frameId = 204;
               break;
            case 2:
               frameId = 205;
            }

            if (!this.solved || this.solved && i != this.inputIndex - 1 || this.solved && i == this.inputIndex - 1 && this.flashOn) {
               AnimationData.drawPart(sheet, 21, frameId, 10 + i * AnimationData.frameWidth[frameId], 8);
            }
         }

      }
   }

   private boolean checkGuess(int symbol) {
      boolean correct = false;
      // Either way the key is stored and inputIndex advances; only the result and the sound
      // differ. Callers must keep inputIndex below pattern.length, which tick does by leaving
      // phase 1 once the pattern is full.
      if (symbol == this.pattern[this.inputIndex]) {
         correct = true;
         this.guess[this.inputIndex] = (byte)symbol;
         ++this.inputIndex;
         SoundManager.play(2, false);
      } else {
         this.guess[this.inputIndex] = (byte)symbol;
         ++this.inputIndex;
         SoundManager.play(1, false);
      }

      return correct;
   }

   public final void onKeyReleased(int keyCode) {
      switch(this.phase) {
      case 0:
      case 2:
      case 5:
         return;
      case 1:
         super.onKeyReleased(keyCode);
         // Codes 49 to 51 are the characters '1' to '3', giving symbols 0 to 2.
         switch(keyCode) {
         case 49:
            this.key1Pressed = true;
            this.onDigitKey(keyCode);
            this.phase = 2;
            break;
         case 50:
            this.key2Pressed = true;
            this.onDigitKey(keyCode);
            this.phase = 2;
            break;
         case 51:
            this.key3Pressed = true;
            this.onDigitKey(keyCode);
            this.phase = 2;
         }
         break;
      case 6:
         // Retry prompt: '4' (52) picks choice 0, '6' (54) picks choice 1, and '5' (53) or -5
         // confirms.
         switch(keyCode) {
         case -5:
         case 53:
            // Spends a retry and replays from phase 0 with a fresh pattern of the same length,
            // since level and attemptCount are kept.
            if (this.choice == 0) {
               --this.retriesLeft;
               AnimationData.resetFrame(3);
               AnimationData.playAnim(3);
               this.showGuess = false;
               this.inputIndex = 0;
               this.timer = this.roundTime;
               this.generatePattern(this.level);
               this.selectedOption = (byte)(7 + GameView.nextRandom(3));
               AnimationData.resetFrame(this.selectedOption);
               AnimationData.playAnim(this.selectedOption);
               this.phase = 0;
               return;
            }

            this.phase = 5;
            return;
         case -4:
         case 54:
            this.choice = 1;
            break;
         case -3:
         case 52:
            this.choice = 0;
            break;
         default:
            break;
         }
      }

   }

   private void setTargetFromTable() {
      // A first value of 1 gives 21, 2 gives 22 and 3 gives 20; 0, the first value of rows 0 to 2,
      // gives 22.
      switch(this.sequences[this.selectedOption - 7][0]) {
      case 1:
         this.selectedOption = 21;
         break;
      case 2:
         this.selectedOption = 22;
         break;
      case 3:
         this.selectedOption = 20;
         break;
      default:
         this.selectedOption = 22;
      }

      AnimationData.resetFrame(this.selectedOption);
      AnimationData.playAnim(this.selectedOption);
   }
}
