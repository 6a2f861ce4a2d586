/**
 * Runs a running minigame. The player builds speed by pressing keys 1 and 3 in turn while a gauge
 * is past its midpoint, and jumps with key 2, while background sections scroll by and three
 * defenders run in and slide from the right. onKeyReleased only sets flags. In phase 1, tick
 * advances the gauge, consumes those flags in processCommands, moves the world in updateSlides and
 * steps each defender through modes 0 to 2. Phase 2 starts either when the live defender reaches
 * the player (tackled) or when the final section has scrolled in. From there the game goes to the
 * retry dialog (phase 6), to phase 5, or to the next level through phase 4. playState and
 * selectedOption together choose the player's animation pair, and reset must run before each
 * attempt to rebuild defenders, sections, tiles and level-based values.
 */
public final class SlideTackleScreen extends ConfirmDialogScreen {
        /**
         * Three defenders used in rotation. Each has a mode (0 waiting, 1 running in with
         * animation 27, 2 sliding with animation 33) and an offset, which drawDefender turns into
         * a screen x of 176 - offset.
         */
        private SpriteAnimation[] defenders = new SpriteAnimation[3];
        /**
         * Index of the one defender that may tackle or be counted as passed. It must also equal
         * passCount % 3, and it changes only when a defender is recycled off the left edge.
         */
        private byte defenderLane;
        /**
         * Set in reset to 120 plus the width of frame 275. It is the distance the player must
         * cover before safe turns false, and also the offset a defender's predecessor must pass
         * before the next one starts.
         */
        private int stopDistance;
        /**
         * Two background section slots. Slot 0 is the section being crossed and slot 1 the one
         * queued after it. slideStage 1 marks the final, longer section, whose target is 810
         * instead of 268.
         */
        private boolean[] slideActive = new boolean[2];
        private byte[] slideStage = new byte[2];
        private int[] slideTarget = new int[2];
        /**
         * How far each section has scrolled. drawBackground draws every piece at its world x minus
         * this value, and a section stops advancing once it reaches its slideTarget.
         */
        private int[] slidePos = new int[2];
        /**
         * True while normal sections are still being chained into slot 0. It is cleared when the
         * final section is queued, and from then on the slots are no longer swapped.
         */
        private boolean approaching = true;
        /**
         * Number of tiles of animation 1 needed to cover the 176px screen, rounded up. With a 40px
         * tile, 176 / 40 = 4 with remainder 16, giving 5. tileOffsets holds one more, so a tile
         * still fills the right edge while the row scrolls.
         */
        private int tileCount = 176 / AnimationData.animWidth[1] + (176 % AnimationData.animWidth[1] != 0 ? 1 : 0);
        private int[] tileOffsets = new int[tileCount + 1];
        /**
         * Player animation state: 0 idle (pair 70), 1 start (plays the idle pair once), 2 running
         * (72), 3 falling after a tackle (74), 4 jumping (25), 5 and 6 the finish animations 76
         * and 78.
         */
        private byte playState = 0;
        /**
         * Copied into speed by reset. It is private and never reassigned, so every attempt starts
         * with speed 0.
         */
        private int startLevel = 0;
        /**
         * Running speed. In this class it only takes the values 0, 8, 10 and 12. An accepted press
         * gives 10 from rest and then +2 up to 12. Each gauge overshoot or jump landing takes away
         * 2, and 8 drops to 0 rather than 6.
         */
        private int speed;
        /**
         * Amount handed to each defender's shift on every tick. reset sets it to 8 + level / 5
         * below level 15.
         */
        private int scrollStep;
        /**
         * Number of defenders passed in this attempt. passCount % 3 selects which defender is
         * live.
         */
        private int passCount;
        /**
         * updateSlides does nothing while this is false. It is cleared on a tackle, when the
         * player stops at speed 0, after the fall animation and when the finish slide begins.
         */
        private boolean scrolling = false;
        /**
         * Running total of speed over scrolling ticks. It grows only until it passes stopDistance,
         * and that is the moment safe turns false.
         */
        private int distance = 0;
        /**
         * Ticks of the intro banner before play. It is set back to 20 when the intro ends, so a
         * retry gets the full count again.
         */
        private int introCountdown = 20;
        /**
         * Makes sure the finish animation (playState 5), teamSide and slideDist are set up only
         * once per attempt.
         */
        private boolean warned = false;
        /**
         * Subtracted from the player's base x of 48 in drawPlayer. The finish and the post-tackle
         * ticks change it.
         */
        private int scrollX = 0;
        /**
         * Shows the tackle sprite (animation 6) and its shadow. It is set on a tackle or at the
         * finish. Its first setting in updateSlides also positions the sprite, and once set it
         * stops the final section from advancing.
         */
        private boolean tackleSpotted = false;
        /**
         * Set on the warning tick to 810 minus the player's right edge in final-section
         * coordinates. slideStep = (810 - slideDist) / 12 then limits the per-step correction used
         * in phase 2.
         */
        private int slideDist = 0;
        private int slideStep = 0;
        /**
         * tackleX and playerY give where animation 6 is drawn. targetY is the y of its shadow when
         * there was no tackle.
         */
        private int tackleX = 0;
        private int playerY = 0;
        private int targetY = 0;
        /**
         * flagType 1 makes phase 2 advance flag animation 79 + teamSide on every tick. showFlag
         * makes draw render that animation at flagX, flagY.
         */
        private byte flagType = 0;
        private boolean showFlag = false;
        private int flagX;
        private int flagY;
        /**
         * Either 0 or 1, from GameView.nextRandom(2). It chooses between flag animations 79 and
         * 80.
         */
        private byte teamSide;
        /**
         * Set from step 10 of the finish slide onward. draw then adds backdrop 23 at the final
         * section's world x of 767.
         */
        private boolean reached = false;
        /**
         * True once the live defender has reached the player. It selects the tackled branch of
         * phase 2, the fall animation and the drawing order. Only a retry in onKeyReleased clears
         * it, because reset leaves it alone.
         */
        private boolean tackled = false;
        /**
         * Counts post-tackle ticks. The first two move the tackle sprite by speed and the next
         * four by 6. It goes back to 0 when the tackled branch of phase 2 ends.
         */
        private int freezeCount;
        /**
         * While set, the gauge stops and key releases are dropped. A tackle sets it, and so do
         * passing or landing while safe near the end.
         */
        private boolean inputLocked = false;
        /**
         * Which key, 1 or 3, the next accepted press must be.
         */
        private byte nextKey;
        /**
         * Gauge gain per tick. reset sets it to 5 + level / 5 * 2 below level 15 (5 for levels
         * 0-4, 7 for 5-9, 9 for 10-14) and to 10 from level 15.
         */
        private int stepSize;
        /**
         * Gauge position in 0..70. drawHud draws its marker at x 7 + progress, so the marker
         * travels 70px.
         */
        private int progress;
        /**
         * True while the jump pair plays. It blocks accepted presses, gauge movement, the gauge
         * reset on a wrong press, and a second jump.
         */
        private boolean jumping = false;
        /**
         * Number of normal sections in an attempt. reset makes it level + 6 below level 15 (6 at
         * level 0) and 20 from level 15. The final section is queued when tackleHits reaches
         * maxTackles - 1.
         */
        private int maxTackles;
        /**
         * Count of normal sections crossed. updateSlides increments it each time slot 0 reaches
         * its target and is swapped.
         */
        private int tackleHits;
        /**
         * True at the start and again near the end of the last normal section. While it is true,
         * waiting defenders do not start and finished ones are not recycled. A pass, or a landing
         * after at least one section, then locks input at speed 8 and hides the HUD.
         */
        private boolean safe;
        private boolean hideHud;
        /**
         * Top y of the intro text. It centres the title font inside a band as tall as frame 217
         * that ends at the 208px screen bottom.
         */
        public int baseY = 208 - ((AnimationData.frameHeight[217] - MenuScreen.titleFont.height) / 2 + MenuScreen.titleFont.height);
        /**
         * World x of the six part-24 strips. A normal section draws only the first two; the final
         * section draws all six.
         */
        public int[] stripX = new int[] { 40, 170, 302, 444, 589, 728 };
        public int hudY = 3 + AnimationData.partHeights[29] - (1 + AnimationData.frameHeight[320]);
        public int defenderScreenX;
        /**
         * Index into slideSteps and slideOffsets for the finish slide. updateSlides sets it to -1,
         * so the first phase-2 tick uses entry 0.
         */
        public int stepIndex = -1;
        /**
         * Horizontal moves for the 21-step finish slide. Every step is added to scrollX. Steps 0-9
         * also scroll the final section, and steps 10-20 move the tackle sprite instead.
         */
        public int[] slideSteps = new int[] {50, 31, 47, 80, 57, 35, 42, 43, 57, 30, -30, 40, 60, -8, -4, -4, -3, -3, -2, -1, -1};
        /**
         * Change to the tackle sprite's y, applied on every step of the same slide.
         */
        public int[] slideOffsets = new int[] {-26, -15, -18, -19, -9, -2, 4, 10, 21, 9, 15, 4, 21, 13, 15, -4, 4, 0, 0, 0, 0};

        /**
         * reset runs right after the base constructor. drawDefender and the defender loop in tick
         * use the defender objects that reset creates.
         */
        public SlideTackleScreen(SceneManager sceneManager, GameData gameData)
        {
                super(sceneManager, gameData);
                this.reset();
        }

        /**
         * Runs once per phase-1 tick, after the gauge update. It handles at most one key per tick,
         * checking 1, then 3, then 2, each flag having been set by onKeyReleased.
         */
        private void processCommands()
        {
                if (key1Pressed) {
                        // Key '1' (49) speeds up only when nextKey is 1 and progress has reached
                        // at least 35 of its 0..70 range. Key '3' (51) needs nextKey 3, so the two
                        // keys must alternate in time with the bar.
                        if (progress + 1 >= 36 && !jumping && nextKey == 1) {
                                SoundManager.play(2, false);
                                // The first accepted press takes speed from rest to 10, and later
                                // ones add 2 up to 12. Two well-timed presses in a row reach top
                                // speed.
                                if (speed == 0)
                                        speed = 10;
                                else {
                                        speed += 2;
                                        if (speed > 12)
                                                speed = 12;
                                }
                                progress = 0;
                                scrolling = true;
                                // nextKey only ever toggles between 1 and 3; its value is drawn
                                // as HUD text.
                                nextKey = (byte) ((nextKey == 1) ? 3 : 1);
                                // Only the first accepted press from idle starts the run. The
                                // playState switch in tick plays the idle pair once and then moves
                                // to the running pair 72.
                                if (playState == 0)
                                        playState = 1;
                        } else {
                                // A wrong key or an early press plays sound 1. Unless the player
                                // is jumping, it also empties the gauge and flips nextKey, so the
                                // bar has to climb past 35 again.
                                SoundManager.play(1, false);
                                if (!jumping) {
                                        progress = 0;
                                        nextKey = (byte) ((nextKey == 1) ? 3 : 1);
                                }
                        }
                        // Both the accepted and the rejected paths forward the key to onDigitKey
                        // and clear the flag, so each release is consumed once.
                        this.onDigitKey(49);
                        key1Pressed = false;
                } else if (key3Pressed) {
                        // Same rules as key 1 but expecting nextKey 3, so a correct run of presses
                        // goes 1, 3, 1, 3.
                        if (progress + 1 >= 36 && !jumping && nextKey == 3) {
                                SoundManager.play(2, false);
                                if (speed == 0)
                                        speed = 10;
                                else {
                                        speed += 2;
                                        if (speed > 12)
                                                speed = 12;
                                }
                                progress = 0;
                                scrolling = true;
                                nextKey = (byte) ((nextKey == 1) ? 3 : 1);
                                if (playState == 0)
                                        playState = 1;
                        } else {
                                SoundManager.play(1, false);
                                if (!jumping) {
                                        progress = 0;
                                        nextKey = (byte) ((nextKey == 1) ? 3 : 1);
                                }
                        }
                        this.onDigitKey(51);
                        key3Pressed = false;
                } else if (key2Pressed) {
                        // A jump (key 50) starts only while running (playState 1 or 2) and not
                        // already jumping. It sets jumping and plays animation pair 25/26.
                        if (!jumping && (playState == 2 || playState == 1)) {
                                jumping = true;
                                scrolling = true;
                                playState = 4;
                                // selectedOption is the player's animation id. The pair
                                // selectedOption and selectedOption + 1 always restarts together,
                                // here 25 and 26.
                                selectedOption = 25;
                                AnimationData.resetFrame(selectedOption);
                                AnimationData.playAnim(selectedOption);
                                AnimationData.resetFrame(selectedOption + 1);
                                AnimationData.playAnim(selectedOption + 1);
                                SoundManager.play(2, false);
                        } else
                                SoundManager.play(1, false);
                        this.onDigitKey(50);
                        key2Pressed = false;
                }
        }

        /**
         * Each call updates the game logic for the current phase first. The playState switch then
         * steps the player's animation, so a state change made by the logic is animated in the
         * same call.
         */
        public final void tick()
        {
                // Animation 1 is the background tile drawn by drawBackground, and it is advanced
                // in every phase.
                AnimationData.advanceAnim(1, false);
                switch (phase) {
                case 0:
                        // During phase 0 the intro loops animation 3. soundPlayed makes sure sound
                        // 5 plays once.
                        if (introCountdown > 0) {
                                introCountdown--;
                                if (!soundPlayed) {
                                        soundPlayed = true;
                                        SoundManager.play(5, false);
                                }
                                if (AnimationData.isStopped(3)) {
                                        AnimationData.resetFrame(3);
                                        AnimationData.playAnim(3);
                                } else
                                        AnimationData.advanceAnim(3, false);
                                break;
                        }
                        // After 20 ticks the counters are restored and animation 3 is restarted,
                        // then play begins in phase 1.
                        introCountdown = 20;
                        soundPlayed = false;
                        AnimationData.resetFrame(3);
                        AnimationData.playAnim(3);
                        phase = 1;
                        break;

                case 1:
                        super.tick();
                        // With stepSize 5 the bar reaches 35 on the 7th tick, so a press counts
                        // from then on. At 65 + 5 = 70 the clamp fires and costs 2 speed, and on
                        // the next tick the bar empties.
                        if (!inputLocked && !jumping) {
                                // progress climbs by stepSize and is clamped to 70 once within 3
                                // of 72. The clamp costs 2 speed, and anything below 8 stops the
                                // player. The tick after reaching 70 wraps the bar to 0 and flips
                                // nextKey.
                                if (progress == 70) {
                                        progress = 0;
                                        nextKey = (byte) ((nextKey == 1) ? 3 : 1);
                                } else {
                                        progress += stepSize;
                                        if (progress + 3 >= 72) {
                                                progress = 70;
                                                speed -= 2;
                                                if (speed < 8)
                                                        speed = 0;
                                        }
                                }

                        }
                        // Input is handled first, so an accepted press can set scrolling before
                        // updateSlides moves the world in the same tick.
                        processCommands();
                        updateSlides();
                        for (int idx = 0; idx < defenders.length; idx++) {
                                switch (defenders[idx].mode) {
                                case 0:
                                        // Waiting defenders start only once safe is false. For the
                                        // first pass, defender 0 starts at once. Otherwise each
                                        // defender waits until the one before it (defender 2 in
                                        // the case of defender 0) is more than stopDistance in,
                                        // which spaces them out.
                                        if (!safe) {
                                                if (idx == 0 && passCount == 0) {
                                                        defenders[0].mode = 1;
                                                        defenders[0].start(27);
                                                        break;
                                                }
                                                switch (idx) {
                                                case 0:
                                                        if (defenders[2].offset > stopDistance) {
                                                                defenders[0].mode = 1;
                                                                defenders[0].start(27);
                                                        }
                                                        break;

                                                default:
                                                        if (defenders[idx - 1].offset > stopDistance) {
                                                                defenders[idx].mode = 1;
                                                                defenders[idx].start(27);
                                                        }
                                                        break;
                                                }
                                        }
                                        break;

                                case 1:
                                        defenders[idx].shift(scrollStep, 0);
                                        defenders[idx].update();
                                        // Switches to the slide animation 33 when the defender's
                                        // left edge (176 - offset - pivot of 27) is less than 15px
                                        // beyond the right edge of the player's current animation,
                                        // which is drawn from x 48.
                                        if (176 - defenders[idx].offset - AnimationData.animPivotX[27] < 48 + (AnimationData.animWidth[selectedOption] - AnimationData.animPivotX[selectedOption]) + 15) {
                                                defenders[idx].mode = 2;
                                                defenders[idx].start(33);
                                        }
                                        break;

                                case 2:
                                {
                                        defenders[idx].shift(scrollStep, 0);
                                        defenders[idx].update();
                                        // gap is how far the player's animation reaches to the
                                        // right of its pivot. In the first two frames of the idle
                                        // pair it counts as 5.
                                        int gap = AnimationData.animWidth[selectedOption] - AnimationData.animPivotX[selectedOption];
                                        if (playState == 0 && AnimationData.getFrameIndex(selectedOption) <= 1)
                                                gap = 5;
                                        // A tackle needs the live defender's left edge at or left
                                        // of 43 + gap, and the player not in frames 0 to 2 of a
                                        // jump. A jump must therefore be timed so those early
                                        // frames are showing when the defender arrives.
                                        if (43 + gap >= 176 - defenders[idx].offset - AnimationData.animPivotX[33] && defenderLane == idx && defenderLane == passCount % 3
                                                        && (playState != 4 || playState == 4 && AnimationData.getFrameIndex(selectedOption) >= 3)) {
                                                // The tackle stops the world and input, and places
                                                // the tackle sprite at the defender's left edge at y
                                                // 129 for the tackled branch of phase 2.
                                                phase = 2;
                                                tackleX = 176 - defenders[idx].offset - AnimationData.animPivotX[33];
                                                playerY = 129;
                                                scrolling = false;
                                                tackled = true;
                                                inputLocked = true;
                                                tackleSpotted = true;
                                        }
                                        if (!tackled) {
                                                // The defender counts as passed once the live
                                                // defender's left edge goes below the player's x of
                                                // 48. After passCount is incremented, passCount % 3
                                                // no longer equals defenderLane, so neither this
                                                // check nor the tackle check fires again until a
                                                // defender is recycled.
                                                if (176 - defenders[idx].offset - AnimationData.animPivotX[33] < 48 && defenderLane == idx && defenderLane == passCount % 3) {
                                                        passCount++;
                                                        // Passing while safe, near the end, locks input at
                                                        // speed 8 with the HUD hidden. The player keeps
                                                        // running at a steady pace with no gauge.
                                                        if (safe) {
                                                                inputLocked = true;
                                                                speed = 8;
                                                                hideHud = true;
                                                        }
                                                }
                                                // When the defender's right edge has left the screen
                                                // on the left, it is recycled: offset 0, mode 0, and
                                                // the live lane moves to passCount % 3. No recycling
                                                // happens while safe.
                                                if (176 - (defenders[idx].offset - (AnimationData.animWidth[33] - AnimationData.animPivotX[33])) < 0 && !safe) {
                                                        defenders[idx].offset = 0;
                                                        defenders[idx].mode = 0;
                                                        defenders[idx].setChannels(6);
                                                        defenderLane = (byte) (passCount % 3);
                                                }
                                        }

                                }
                                break;
                                }

                        }

                        break;

                case 2:
                        // With no tackle, this is the scripted finish slide. It uses one table
                        // entry per tick up to entry 20, and phase 4 follows on the next tick.
                        if (!tackled) {
                                if (stepIndex < slideSteps.length - 1) {
                                        AnimationData.advanceAnim(6, false);
                                        if (AnimationData.isStopped(6)) {
                                                AnimationData.resetFrame(6);
                                                AnimationData.playAnim(6);
                                        }
                                        stepIndex++;
                                        // At step 10 the flag for teamSide is placed at x 58 and
                                        // started. Side 0 sits 19px lower on the same y 138 base.
                                        if (stepIndex == 10) {
                                                showFlag = true;
                                                flagType = 1;
                                                if (teamSide == 0) {
                                                        flagY = 138 - AnimationData.animHeight[79] + 19;
                                                        flagX = 58;
                                                        AnimationData.resetFrame(79);
                                                        AnimationData.playAnim(79);
                                                } else {
                                                        flagY = 138 - AnimationData.animHeight[80];
                                                        flagX = 58;
                                                        AnimationData.resetFrame(80);
                                                        AnimationData.playAnim(80);
                                                }
                                        }
                                        scrollX += slideSteps[stepIndex];
                                        if (stepIndex >= 10) {
                                                reached = true;
                                                // From step 10 the final section is held so that
                                                // slidePos[1] + 176 equals its target (810 - 176 =
                                                // 634), and the table moves the tackle sprite
                                                // instead.
                                                slidePos[1] += slideTarget[1] - (slidePos[1] + 176);
                                                // stepIndex is subtracted only while slideStep *
                                                // stepIndex stays below 11. With a slideStep of 0 it
                                                // is subtracted on every step.
                                                tackleX += slideSteps[stepIndex] - (slideStep * stepIndex < 11 ? stepIndex : 0);
                                                playerY += slideOffsets[stepIndex];
                                        } else {
                                                // Steps 0 to 9 scroll the final section by the table
                                                // entry, with the same correction.
                                                slidePos[1] += slideSteps[stepIndex] - (slideStep * stepIndex < 11 ? stepIndex : 0);
                                                playerY += slideOffsets[stepIndex];
                                        }
                                } else
                                        phase = 4;
                                switch (flagType) {
                                case 1:
                                        AnimationData.advanceAnim(79 + teamSide, false);
                                        break;

                                default:
                                        break;
                                }
                                break;
                        }
                        // Tackled branch. For two ticks, sliding defenders keep moving and the
                        // tackle sprite and player move by speed. The sprite then moves 6px for
                        // four more ticks. After that the player keeps sliding by speed until the
                        // fall animation ends and playState is 0.
                        if (freezeCount < 2) {
                                for (int idx = 0; idx < defenders.length; idx++) {
                                        if (defenders[idx].mode == 2) {
                                                defenders[idx].shift(scrollStep, 0);
                                                defenders[idx].update();
                                        }
                                }

                                AnimationData.advanceAnim(6, false);
                                tackleX -= speed;
                                if (playState != 0)
                                        scrollX -= speed;
                                freezeCount++;
                        } else if (freezeCount < 6) {
                                AnimationData.advanceAnim(6, false);
                                tackleX -= 6;
                                if (playState != 0)
                                        scrollX -= speed;
                                freezeCount++;
                        } else if (playState != 0)
                                scrollX -= speed;
                        else {
                                freezeCount = 0;
                                // A nonzero retriesLeft leads to phase 6, where confirming with
                                // choice 0 spends one and restarts. Otherwise phase 5 follows.
                                if (retriesLeft != 0)
                                        phase = 6;
                                else
                                        phase = 5;
                        }
                        // Animation 6 loops: it restarts whenever it stops.
                        if (AnimationData.isStopped(6)) {
                                AnimationData.resetFrame(6);
                                AnimationData.playAnim(6);
                        }
                        break;

                case 4:
                        super.tick();
                        // Once phase reads 0 after the base tick, level goes up and the next
                        // attempt begins directly in phase 1, skipping the intro countdown.
                        if (phase == 0) {
                                level++;
                                this.reset();
                                phase = 1;
                        }
                        break;

                case 5:
                // Phases 5 and 6 only run the base tick. The choices in phase 6 arrive through
                // onKeyReleased.
                case 6:
                        super.tick();
                        break;
                }
                // Each playState advances the player's animation pair and switches to the next
                // state when the pair stops.
                switch (playState) {
                // Start state: plays the selected pair, which is the idle pair 70 in this state,
                // once and then starts running on 72.
                case 1:
                        AnimationData.advanceAnim(selectedOption, false);
                        AnimationData.advanceAnim(selectedOption + 1, false);
                        if (AnimationData.isStopped(selectedOption)) {
                                playState = 2;
                                selectedOption = 72;
                                AnimationData.resetFrame(selectedOption);
                                AnimationData.playAnim(selectedOption);
                                AnimationData.resetFrame(selectedOption + 1);
                                AnimationData.playAnim(selectedOption + 1);
                        }
                        break;

                case 2:
                        // Running loops 72 while speed is nonzero. Once tackled, it changes to the
                        // fall pair 74 at the end of a loop. At speed 0 it goes straight to idle
                        // and stops scrolling.
                        if (speed != 0) {
                                AnimationData.advanceAnim(selectedOption, false);
                                AnimationData.advanceAnim(selectedOption + 1, false);
                                if (AnimationData.isStopped(selectedOption)) {
                                        if (!tackled)
                                                playState = 2;
                                        else
                                                playState = 3;
                                        selectedOption = (playState == 2) ? 72 : 74;
                                        AnimationData.resetFrame(selectedOption);
                                        AnimationData.playAnim(selectedOption);
                                        AnimationData.resetFrame(selectedOption + 1);
                                        AnimationData.playAnim(selectedOption + 1);
                                }
                        } else {
                                scrolling = false;
                                playState = 0;
                                selectedOption = 70;
                                AnimationData.resetFrame(selectedOption);
                                AnimationData.playAnim(selectedOption);
                                AnimationData.resetFrame(selectedOption + 1);
                                AnimationData.playAnim(selectedOption + 1);
                        }
                        break;

                // The fall plays once and ends in idle. Setting playState to 0 here is what lets
                // the tackled branch of phase 2 finish.
                case 3:
                        AnimationData.advanceAnim(selectedOption, false);
                        AnimationData.advanceAnim(selectedOption + 1, false);
                        if (AnimationData.isStopped(selectedOption)) {
                                scrolling = false;
                                playState = 0;
                                selectedOption = 70;
                                AnimationData.resetFrame(selectedOption);
                                AnimationData.playAnim(selectedOption);
                                AnimationData.resetFrame(selectedOption + 1);
                                AnimationData.playAnim(selectedOption + 1);
                        }
                        break;

                // On landing after a jump with nonzero speed, an unsafe jump costs 2 speed, and
                // below 8 becomes 0. While safe with tackleHits above 0, the landing instead locks
                // input at speed 8, and with tackleHits 0, as at the start, speed is kept. A
                // tackle during the jump leads to the fall pair.
                case 4:
                        AnimationData.advanceAnim(selectedOption, false);
                        AnimationData.advanceAnim(selectedOption + 1, false);
                        if (AnimationData.isStopped(selectedOption)) {
                                jumping = false;
                                if (!tackled) {
                                        if (speed != 0)
                                                if (!safe) {
                                                        speed -= 2;
                                                        if (speed < 8)
                                                                speed = 0;
                                                } else if (tackleHits != 0) {
                                                        inputLocked = true;
                                                        speed = 8;
                                                        hideHud = true;
                                                }
                                        scrolling = true;
                                        playState = 2;
                                        selectedOption = 72;
                                } else {
                                        playState = 3;
                                        selectedOption = 74;
                                }
                                AnimationData.resetFrame(selectedOption);
                                AnimationData.playAnim(selectedOption);
                                AnimationData.resetFrame(selectedOption + 1);
                                AnimationData.playAnim(selectedOption + 1);
                        }
                        break;

                // Finish: 76 plays once, then 78 loops in state 6. Neither state uses a second
                // layer.
                case 5:
                        AnimationData.advanceAnim(selectedOption, false);
                        if (AnimationData.isStopped(selectedOption)) {
                                playState = 6;
                                selectedOption = 78;
                                AnimationData.resetFrame(selectedOption);
                                AnimationData.playAnim(selectedOption);
                        }
                        break;

                case 6:
                        AnimationData.advanceAnim(selectedOption, false);
                        return;

                case 0:
                        return;
                }
        }

        /**
         * Rebuilds all per-attempt state. It runs from the constructor, after a level-up and on a
         * retry. It does not touch phase, level or tackled, which its callers set.
         */
        private void reset()
        {
                stopDistance = 120 + AnimationData.frameWidth[275];
                // Each attempt gets new defender objects, each given 6 channels, with defender 0
                // as the live lane.
                defenders[0] = new SpriteAnimation();
                defenders[0].setChannels(6);
                defenders[1] = new SpriteAnimation();
                defenders[1].setChannels(6);
                defenders[2] = new SpriteAnimation();
                defenders[2].setChannels(6);
                defenderLane = 0;
                // Section 0 starts at position 0 aiming at 268. Slot 1 is inactive, one screen
                // width back at -176.
                slideActive[0] = true;
                slideActive[1] = false;
                slideStage[0] = 0;
                slideStage[1] = 0;
                slideTarget[0] = 268;
                slideTarget[1] = 268;
                slidePos[0] = 0;
                slidePos[1] = -176;
                approaching = true;
                // Tiles are laid edge to edge from x 0.
                for (int idx = 0; idx < tileOffsets.length; idx++)
                        tileOffsets[idx] = 0 + idx * AnimationData.animWidth[1];

                speed = (byte) startLevel;
                passCount = 0;
                scrolling = false;
                distance = 0;
                warned = false;
                scrollX = 0;
                tackleSpotted = false;
                slideDist = 0;
                slideStep = 0;
                flagType = 0;
                showFlag = false;
                reached = false;
                // Key flags are cleared so that releases from the previous attempt are not acted
                // on.
                key1Pressed = false;
                key3Pressed = false;
                key2Pressed = false;
                inputLocked = false;
                playState = 0;
                // Idle pair 70 and 71 restarted, matching playState 0.
                selectedOption = 70;
                AnimationData.resetFrame(selectedOption);
                AnimationData.playAnim(selectedOption);
                AnimationData.resetFrame(selectedOption + 1);
                AnimationData.playAnim(selectedOption + 1);
                nextKey = 1;
                progress = 0;
                tackleHits = 0;
                jumping = false;
                safe = true;
                hideHud = false;
                // Difficulty depends on level. At level 7: stepSize 5 + 1 * 2 = 7, maxTackles 4 +
                // 7 + 2 = 13, scrollStep 8 + 1 = 9. From level 15, stepSize is 10 and maxTackles
                // 20.
                if (level < 15) {
                        stepSize = 5 + level / 5 * 2;
                        maxTackles = 4 + level + 1 + 1;
                        scrollStep = 8 + level / 5;
                } else {
                        stepSize = 10;
                        maxTackles = 20;
                }
        }

        /**
         * While scrolling, chains the normal sections through the two slots, then queues the final
         * one. Near the end of the final section it sets up the finish that tick and phase 2 play
         * out.
         */
        private void updateSlides()
        {
                if (scrolling) {
                        // distance stops growing once it passes stopDistance, so this clears safe
                        // at most once per attempt.
                        if (distance <= stopDistance) {
                                distance += speed;
                                if (distance > stopDistance)
                                        safe = false;
                        }
                        for (int idx = 0; idx < slideActive.length; idx++)
                                if (slideActive[idx]) {
                                        if (approaching) {
                                                // When slot 0 is within 196 of its target and more
                                                // normal sections remain, slot 1 is placed behind
                                                // it. The expression reduces to slidePos[0] -
                                                // slideTarget[0], for example 100 - 268 = -168, so
                                                // slot 1's pieces appear 268px to the right of slot
                                                // 0's.
                                                if (slideTarget[idx] - slidePos[idx] < 196 && idx == 0) {
                                                        if (tackleHits < maxTackles - 1) {
                                                                slideActive[idx + 1] = true;
                                                                slidePos[idx + 1] = -(176 + (slideTarget[idx] - 176 - slidePos[idx]));
                                                                // Once slot 0 reaches its target, the section counts
                                                                // as crossed and slot 1 moves into slot 0.
                                                                if (slidePos[idx] >= slideTarget[idx]) {
                                                                        tackleHits++;
                                                                        slideActive[idx] = slideActive[idx + 1];
                                                                        slidePos[idx] = slidePos[idx + 1];
                                                                        slideActive[idx + 1] = false;
                                                                }
                                                        } else {
                                                                 // With maxTackles - 1 sections crossed, the final
                                                                 // section (stage 1, target 810) is queued in slot 1
                                                                 // the same way, and chaining stops.
                                                                 approaching = false;
                                                                 slideActive[idx + 1] = true;
                                                                 slideTarget[idx + 1] = 810;
                                                                 slidePos[idx + 1] = -(176 + (slideTarget[idx] - 176 - slidePos[idx]));
                                                                 slideStage[idx + 1] = 1;
                                                        }
                                                }
                                        } else if (slideStage[idx] == 1 && slidePos[idx] >= -48) {
                                                // The first tick with the final section at -48 or
                                                // beyond starts finish animation 76 and picks
                                                // teamSide. From frame 6 of 76, or in state 6,
                                                // scrollX grows by speed each tick. On the first
                                                // such tick the tackle sprite is placed 7px right of
                                                // the player's right edge at y 106, with its shadow
                                                // at 134.
                                                if (!warned) {
                                                        warned = true;
                                                        playState = 5;
                                                        selectedOption = 76;
                                                        AnimationData.resetFrame(selectedOption);
                                                        AnimationData.playAnim(selectedOption);
                                                        teamSide = (byte) GameView.nextRandom(2);
                                                        slideDist = 810 - (slidePos[idx] + (48 + AnimationData.animWidth[selectedOption]));
                                                        slideStep = (810 - slideDist) / 12;
                                                } else if (playState == 5 && AnimationData.getFrameIndex(selectedOption) >= 6 || playState == 6) {
                                                        scrollX += speed;
                                                        if (!tackleSpotted) {
                                                                tackleSpotted = true;
                                                                tackleX = 48 + (AnimationData.animWidth[selectedOption] - AnimationData.animPivotX[selectedOption]) + 7;
                                                                playerY = 106;
                                                                targetY = 134;
                                                                AnimationData.resetFrame(6);
                                                                AnimationData.playAnim(6);
                                                        }
                                                }
                                        }
                                        // Each active section below its target moves the tiles and
                                        // advances. With both slots active, scrollTiles runs twice
                                        // in one tick.
                                        if (slidePos[idx] < slideTarget[idx] && scrolling) {
                                                scrollTiles();
                                                if (slideStage[idx] != 1) {
                                                        slidePos[idx] += speed;
                                                        // Near the end of the last normal section (position
                                                        // past 134 - 176 = -42), safe turns true again, so
                                                        // defenders stop starting and recycling.
                                                        if (tackleHits == maxTackles - 1 && slidePos[idx] + 176 > 134)
                                                                safe = true;
                                                } else {
                                                        // The final section stops once the tackle sprite is
                                                        // shown. The next tick enters phase 2's finish slide
                                                        // from step 0.
                                                        if (!tackleSpotted)
                                                                slidePos[idx] += speed;
                                                        else {
                                                                phase = 2;
                                                                scrolling = false;
                                                                stepIndex = -1;
                                                        }
                                                }
                                        }
                                }

                }
        }

        /**
         * Moves the tile row 5px left. When tile 0 is fully off screen, every tile shifts down one
         * slot and the last one is placed one tile width after its neighbour, keeping the row
         * continuous.
         */
        private void scrollTiles()
        {
                for (int idx = 0; idx < tileOffsets.length; idx++)
                        tileOffsets[idx] -= 5;

                if (tileOffsets[0] <= -AnimationData.animWidth[1]) {
                        int idx;
                        for (idx = 0; idx < tileOffsets.length - 1; idx++)
                                tileOffsets[idx] = tileOffsets[idx + 1];

                        tileOffsets[idx] = tileOffsets[idx - 1] + AnimationData.animWidth[1];
                }
        }

        /**
         * Draws the background, status bar and player first. When tackled, the defenders go under
         * the tackle sprite; otherwise the tackle sprite and its shadow go under the defenders.
         * The flag, the HUD and the phase overlay come last.
         */
        public final void draw(SpriteSheet sheet)
        {
                drawBackground(sheet);
                drawStatusBar(sheet);
                drawPlayer(sheet);
                if (tackled) {
                        for (int idx = 0; idx < defenders.length; idx++)
                                drawDefender(sheet, idx);

                        if (tackleSpotted) {
                                AnimationData.drawPart(sheet, 31, 3, tackleX, playerY + 5);
                                AnimationData.drawAnim(sheet, 6, tackleX, playerY, 0);
                        }
                } else {
                        if (tackleSpotted) {
                                // During steps 3 to 8 of the finish slide, the shadow uses part 4,
                                // shifted 1px right.
                                if (stepIndex > 2 && stepIndex < 9)
                                        AnimationData.drawPart(sheet, 31, 4, tackleX + 1, targetY);
                                else
                                        AnimationData.drawPart(sheet, 31, 3, tackleX, targetY);
                                AnimationData.drawAnim(sheet, 6, tackleX, playerY, 0);
                                if (reached)
                                        AnimationData.drawBackdrop(sheet, 23, 767 - slidePos[1], 36);
                        }
                        for (int idx = 0; idx < defenders.length; idx++)
                                drawDefender(sheet, idx);

                }
                if (showFlag) {
                        AnimationData.drawAnim(sheet, 79 + teamSide, flagX, flagY, 0);
                }
                drawHud(sheet);
                // Phase 0 shows the intro panel and its text. Phases 1, 4, 5 and 6 use the base
                // draw, and phase 2 draws panel 0.
                switch (phase) {
                case 0:
                        drawPanel(sheet, 1, (byte) 0, false);
                        MenuScreen.titleFont.draw(sheet, 45, baseY, "Watch out the slide tackle!");
                        return;

                case 1:
                case 4:
                case 5:
                case 6:
                        super.draw(sheet);
                        return;

                case 2:
                        drawPanel(sheet, 0, (byte) 0, true);
                        break;
                }
        }

        /**
         * Clears the screen to black and draws the tile row. It then draws each active section
         * with every piece at a fixed world x minus that section's slidePos: the short layout for
         * stage 0, and the long one ending with part 22 at 767 for stage 1.
         */
        private void drawBackground(SpriteSheet sheet)
        {
                sheet.setColor(0);
                sheet.fillRect(0, 0, 176, 208);
                for (int idx = 0; idx < tileOffsets.length; idx++)
                        AnimationData.drawAnim(sheet, 1, tileOffsets[idx], 0, 0);

                for (int idx = 0; idx < slideActive.length; idx++)
                        if (slideActive[idx])
                                if (slideStage[idx] == 0) {
                                        // A normal section uses only the first two strip
                                        // positions, 40 and 170.
                                        for (int k = 0; k < 2; k++)
                                                drawIfOnScreen(sheet, -1, 24, -1, stripX[k] - slidePos[idx], 0, AnimationData.partWidths[24]);

                                        AnimationData.drawGroup(sheet, 12, 0 - slidePos[idx], AnimationData.partHeights[24], 0);
                                        AnimationData.drawGroup(sheet, 10, 217 - slidePos[idx], AnimationData.partHeights[24], 0);
                                        for (int k = 0; k < 5; k++)
                                                AnimationData.drawGroup(sheet, 9, 0 + AnimationData.groupWidths[9] * k - slidePos[idx], AnimationData.partHeights[24] + AnimationData.groupHeights[12], 0);

                                } else {
                                        for (int k = 0; k < stripX.length; k++)
                                                drawIfOnScreen(sheet, -1, 24, -1, stripX[k] - slidePos[idx], 0, AnimationData.partWidths[24]);

                                        AnimationData.drawGroup(sheet, 12, 0 - slidePos[idx], AnimationData.partHeights[24], 0);
                                        AnimationData.drawGroup(sheet, 10, 217 - slidePos[idx], AnimationData.partHeights[24], 0);
                                        AnimationData.drawGroup(sheet, 12, 268 - slidePos[idx], AnimationData.partHeights[24], 0);
                                        AnimationData.drawGroup(sheet, 12, 485 - slidePos[idx], AnimationData.partHeights[24], 0);
                                        AnimationData.drawGroup(sheet, 11, 702 - slidePos[idx], AnimationData.partHeights[24], 0);
                                        // The ground group 9 repeats at its own width: nine times
                                        // here, five times in a normal section.
                                        for (int k = 0; k < 9; k++)
                                                AnimationData.drawGroup(sheet, 9, 0 + AnimationData.groupWidths[9] * k - slidePos[idx], AnimationData.partHeights[24] + AnimationData.groupHeights[12], 0);

                                        AnimationData.drawGroup(sheet, 14, 511 - slidePos[idx], AnimationData.partHeights[24] + AnimationData.groupHeights[11], 0);
                                        AnimationData.drawCel(sheet, 325, 638 - slidePos[idx], 30);
                                        AnimationData.drawCel(sheet, 326, 638 - slidePos[idx] + AnimationData.frameWidth[325] + 4, 30);
                                        AnimationData.drawBackdrop(sheet, 57, 638 - slidePos[idx] + AnimationData.frameWidth[325] + 4 + AnimationData.frameWidth[326] + 17, 30);
                                        drawIfOnScreen(sheet, -1, 22, -1, 767 - AnimationData.partWidths[22] - slidePos[idx], 36, AnimationData.partWidths[22]);
                                }

        }

        // Only layer -1 (backdrop) is drawn, and only when it overlaps the 176px wide screen.
        private void drawIfOnScreen(SpriteSheet sheet, int layer, int spriteId, int anchor, int x, int y, int width)
        {
                if (x < 176 && x + width > 0 && layer == -1)
                        AnimationData.drawBackdrop(sheet, spriteId, x, y);
        }

        /**
         * Unless hidden, draws the gauge from frame 320, a region beside it and frame 329. It then
         * adds 18 one-pixel columns from frame 234 at x 9 to 43 and 19 from frame 233 at x 45 to
         * 81, one every other pixel, and backdrop 17 as the progress marker.
         */
        private void drawHud(SpriteSheet sheet)
        {
                if (!hideHud) {
                        AnimationData.drawPart(sheet, 28, 320, 5, hudY);
                        sheet.drawRegion(28, 5 + AnimationData.frameWidth[320], hudY, AnimationData.frameWidth[320] - 4, AnimationData.frameHeight[320], AnimationData.frameOffsetX[320] - 4, AnimationData.frameOffsetY[320]);
                        AnimationData.drawPart(sheet, 28, 329, 5 + AnimationData.frameWidth[320] + (AnimationData.frameWidth[320] - 4), hudY);
                        for (int idx = 0; idx < 18; idx++)
                                sheet.drawRegion(28, 9 + idx * 2, hudY + 3, 1, AnimationData.frameHeight[234], AnimationData.frameOffsetX[234], AnimationData.frameOffsetY[234]);

                        for (int idx = 0; idx < 19; idx++)
                                sheet.drawRegion(28, 45 + idx * 2, hudY + 3, 1, AnimationData.frameHeight[233], AnimationData.frameOffsetX[233], AnimationData.frameOffsetY[233]);

                        // Centres the nextKey digit in an 11px box next to the gauge.
                        font.draw(sheet, 5 + AnimationData.frameWidth[320] + (AnimationData.frameWidth[320] - 4) + 3 + (11 - font.stringWidth(new StringBuffer().append("").append(nextKey).toString())) / 2, hudY + 5, new StringBuffer().append("").append(nextKey).toString());
                        AnimationData.drawBackdrop(sheet, 17, 7 + progress, hudY - 1);
                }
        }

        /**
         * The player is drawn at x 48 - scrollX, y 135. States 5 and 6 show a single animation.
         * Otherwise the pair is drawn, and the second layer is dropped once tackled.
         */
        private void drawPlayer(SpriteSheet sheet)
        {
                switch (playState) {
                case 5:
                        AnimationData.drawAnim(sheet, 76, 48 - scrollX, 135, 0);
                        return;

                case 6:
                        AnimationData.drawAnim(sheet, 78, 48 - scrollX, 135, 0);
                        return;
                }
                AnimationData.drawAnim(sheet, selectedOption, 48 - scrollX, 135, 0);
                if (!tackled)
                        AnimationData.drawAnim(sheet, selectedOption + 1, 48 - scrollX, 135, 0);
        }

        /**
         * Skips defenders outside the 176px screen, using the width of part 33, and stores the
         * computed x in defenderScreenX.
         */
        private void drawDefender(SpriteSheet sheet, int index)
        {
                defenderScreenX = 176 - defenders[index].offset;
                if (defenderScreenX < 176 && defenderScreenX + AnimationData.partWidths[33] > 0)
                        defenders[index].paint(sheet, defenderScreenX, 135);
        }

        /**
         * Keys act on release. Phase 0 ignores them. Phase 1 first passes them to the base screen,
         * then, unless input is locked, sets the flag that processCommands reads on the next tick.
         */
        public final void onKeyReleased(int key)
        {
                switch (phase) {
                case 0:
                        return;

                case 1:
                        super.onKeyReleased(key);
                        if (!inputLocked)
                                switch (key) {
                                case 50:
                                        key2Pressed = true;
                                        return;

                                case 49:
                                        key1Pressed = true;
                                        return;

                                case 51:
                                        key3Pressed = true;
                                        break;
                                }
                        return;

                case 6:
                        // In phase 6, '4' (or -3) selects choice 0, '6' (or -4) selects choice 1,
                        // and '5' (or -5) confirms.
                        switch (key) {
                        case -5:
                        case 53:
                                // Choice 0 retries from the countdown and spends one retry;
                                // any other choice goes to phase 5.
                                if (choice == 0) {
                                        retriesLeft--;
                                        AnimationData.resetFrame(3);
                                        AnimationData.playAnim(3);
                                        // tackled has to be cleared here because reset leaves it
                                        // set.
                                        tackled = false;
                                        reset();
                                        phase = 0;
                                        return;
                                }
                                phase = 5;
                                return;

                        case -4:
                        case 54:
                                choice = 1;
                                return;

                        case -3:
                        case 52:
                                choice = 0;
                                return;
                        }
                        break;
                }
        }

        /**
         * Presses do nothing; all input is handled on release.
         */
        public final void onKeyPressed(int key) {

        }
}
