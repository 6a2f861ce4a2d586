/**
 * Runs a timed free-kick training minigame on a 176×208 screen. After a short intro, a marker
 * sweeps a power bar and the player must release the digit key that matches a randomly shown power
 * level (1 or 3) while the marker is in the upper zone; each such hit counts a kick and keeps the
 * runner scrolling across the field. tick drives everything by phase (intro, play, shot replay,
 * result screens), while mode tracks idle, running, aiming and shot-taken within the play phase.
 * updateLanes stitches repeating field segments ahead of the runner until a final segment with the
 * goal arrives, where a kick animation pauses for aiming and key 2 must be released while a
 * bouncing marker is inside a random target. onKeyPressed does nothing; onKeyReleased only latches
 * flags or sets state that the next tick consumes.
 */
public final class FreeKickScreen extends ConfirmDialogScreen {
    /**
     * Two field segments: index 0 is the one being run across, index 1 is the segment queued
     * directly after it or, at the end, the final segment with the goal.
     */
    private boolean[] laneActive;
    /**
     * Drawing style of each segment: 0 draws the short repeating segment, 1 draws the long final
     * segment with the goal area.
     */
    private byte[] laneState;
    private int[] laneLimit;
    /**
     * Scroll offset of each segment; a feature at field x is drawn at screen x minus this value,
     * so a negative value places the segment to the right of the screen.
     */
    private int[] lanePos;
    /**
     * True while lane 0 is still the leading short segment; cleared once the final segment has
     * been queued, after which both lanes scroll together.
     */
    private boolean leadLane;
    /**
     * Counts short segments passed; reaching 4 triggers the final segment.
     */
    private int stage;
    private int columnCount;
    /**
     * Screen x of each background column, kept in ascending order and recycled by scrollColumns.
     */
    private int[] columnOffsets;
    /**
     * 0 idle, 1 running (lanes scroll), 2 aiming with the countdown, 3 shot taken and replaying.
     */
    private byte mode;
    /**
     * Drives which runner animation is played: 0 idle, 1 and 2 the run, 4 and 5 the kick; tick
     * advances it after the phase logic.
     */
    private byte penaltyPhase;
    private byte signalState;
    private boolean signalShown;
    private int signalX;
    private int signalY;
    /**
     * Random 0 or 1 chosen when the kick starts; selects signal animation 79 or 80 and its draw
     * order.
     */
    private byte kickSide;
    private int targetX;
    /**
     * Per-step correction base: while stepSize * stepIndex stays below 11, each replay step is
     * reduced by stepIndex.
     */
    private int stepSize;
    private int playerX;
    private int playerY;
    private int playerBaseY;
    private int viewX;
    /**
     * Set from replay step 11 on; the field stops scrolling and the player sprite moves instead.
     */
    private boolean finalStretch;
    private boolean kickPrepared;
    private int totalDistance;
    /**
     * Direction of the aiming marker: 0 moves right, 1 moves left.
     */
    private byte swingDirection;
    private int targetWidth;
    private int targetCenter;
    private byte swingSpeed;
    private boolean missed;
    /**
     * Which miss replay runs: 0 or 1 is a random miss, 2 is the forced miss when not all kicks
     * were completed.
     */
    private byte keeperSide;
    private int introFrames;
    private boolean running;
    private int scrollSpeed;
    private int tickCounter;
    /**
     * Countdown seconds of the aiming phase; minutes, seconds and timerText are all derived from
     * it.
     */
    private int secondsLeft;
    private int minutes;
    private int seconds;
    private int tickLimit;
    /**
     * Always four digits, two for minutes and two for seconds, because drawHud prints the
     * characters 0 to 3 one by one around a colon.
     */
    private String timerText;
    /**
     * Key the player must press next (1 or 3), 2 while aiming, 0 once all kicks are done so the
     * bar shows no number.
     */
    private byte powerLevel;
    private int swingStep;
    /**
     * Marker position on the power bar in pixels from its left edge; 70 is a sentinel meaning the
     * swing ended and a new one starts on the next tick.
     */
    private int swingPos;
    private int maxKicks;
    /**
     * Successful kicks, kept between 0 and maxKicks; overrunning the bar takes one back.
     */
    private int kicksTaken;
    /**
     * Widens the lower bar by two pixels per point, which raises the hit threshold 36 + 2 *
     * difficultyBonus and shrinks the hit zone by the same amount.
     */
    private int difficultyBonus;
    /**
     * Guards the one-time skip of the remaining short segments once all kicks are done.
     */
    public boolean wasCharged;
    /**
     * Field x of the gate sprites; short segments draw only the first two, the final segment draws
     * all six.
     */
    public int[] gatePositions;
    public int hudY;
    public boolean roundOver;
    /**
     * Point at one of the step and offset table pairs during the shot replay; stepIndex indexes
     * both.
     */
    public int[] currentSteps;
    public int[] currentOffsets;
    /**
     * Starts at -1 so the first replay tick increments it to 0 before reading the tables.
     */
    public int stepIndex;
    /**
     * Each table pair gives per-tick horizontal travel and vertical player offset for one replay;
     * pairs have equal lengths (22, 22, 20 and 15 entries).
     */
    public int[] firstPhaseSteps;
    public int[] firstPhaseOffsets;
    public int[] variantASteps;
    public int[] variantAOffsets;
    public int[] variantBSteps;
    public int[] variantBOffsets;
    public int[] variantCSteps;
    public int[] variantCOffsets;

    public FreeKickScreen(SceneManager sceneManager, GameData gameData) {
        super(sceneManager, gameData);
        laneActive = new boolean[2];
        laneState = new byte[2];
        laneLimit = new int[2];
        lanePos = new int[2];
        leadLane = true;
        stage = 1;
        // Number of columns needed to cover 176 pixels, rounded up: for a column width of 50, 176
        // / 50 = 3 with a remainder, so 4; one extra slot is allocated to cover the gap while
        // scrolling.
        columnCount = 176 / AnimationData.animWidth[1] + (176 % AnimationData.animWidth[1] != 0 ? 1 : 0);
        columnOffsets = new int[columnCount + 1];
        penaltyPhase = 0;
        signalState = 0;
        signalShown = false;
        targetX = 0;
        stepSize = 0;
        playerX = 841;
        playerY = 129;
        playerBaseY = 134;
        viewX = 1198;
        finalStretch = false;
        kickPrepared = false;
        totalDistance = 0;
        introFrames = 20;
        scrollSpeed = 8;
        swingPos = 0;
        wasCharged = false;
        gatePositions = new int[]{40, 170, 302, 444, 589, 728};
        hudY = 18;
        roundOver = false;
        currentSteps = null;
        currentOffsets = null;
        stepIndex = -1;
        firstPhaseSteps = new int[]{32, 45, 46, 65, 85, 62, 40, 47, 48, 62, 35, -30, 65, 65, -8, -4, -4, -3, -3, -2, -1, -1};
        firstPhaseOffsets = new int[]{-17, -26, -15, -18, -19, -9, -2, 4, 10, 21, 9, 15, 4, 21, 10, 12, -4, 4, 0, 0, 0, 0};
        variantASteps = new int[]{32, 45, 46, 65, 87, 54, 40, -20, -18, -25, -18, -15, -12, -10, -8, -5, -4, -3, -3, -2, -1, -1};
        variantAOffsets = new int[]{-17, -23, -12, -15, -16, -6, 1, -5, -3, 0, 8, 18, 23, 28, 14, 5, -4, 4, 0, 0, 0, 0};
        variantBSteps = new int[]{32, 45, 46, 65, 87, 54, 40, -20, -18, -15, -12, -10, -8, -10, -4, -3, -3, -2, -1, -1};
        variantBOffsets = new int[]{-17, -20, -9, -12, -13, -3, 4, 5, 8, 12, 18, 14, 8, 5, -4, 4, 0, 0, 0, 0};
        variantCSteps = new int[]{32, 25, 26, 45, 35, 32, 25, 25, 10, 4, 3, 3, 2, 1, 1};
        variantCOffsets = new int[]{-17, -12, -8, -2, 0, 5, 12, 16, 4, -4, 4, 0, 0, 0, 0};
        phase = 0;
        // resetRound runs last, so the positions set above (for example playerX 841 and viewX
        // 1198) are replaced by its own values.
        resetRound();
    }

    /**
     * Puts every per-round value back to its start, sets up the intro text layout shared through
     * MenuScreen's static fields, and derives the difficulty from level; it is called on
     * construction, after a won round with level already incremented, and on a retry.
     */
    private void resetRound() {
        MenuScreen.barWidth = 127;
        MenuScreen.barHeight = 29;
        // Rows of intro text that fit in the 29-pixel box, each row being the font height plus 3
        // pixels of spacing.
        MenuScreen.visibleRows = MenuScreen.barHeight / (MenuScreen.titleFont.height + 3);
        MenuScreen.barX = 47;
        // Centres the visible rows vertically inside the box that starts 8 pixels below y 162.
        MenuScreen.barY = 162 + (8 + (29 - (MenuScreen.visibleRows * MenuScreen.titleFont.height + 3)) / 2);
        MenuScreen.items = MenuScreen.titleFont.wrapText("Train up an ever winning free kick!".toCharArray(), MenuScreen.barWidth);
        wasCharged = false;
        laneActive[0] = true;
        laneActive[1] = false;
        laneState[0] = 0;
        laneState[1] = 0;
        laneLimit[0] = 268;
        laneLimit[1] = 268;
        lanePos[0] = 0;
        // Lane 1 starts one full screen width to the right, off screen, until updateLanes queues
        // it.
        lanePos[1] = -176;
        leadLane = true;
        stage = 1;
        for (int col = 0; col < columnOffsets.length; col++) {
            // Columns are laid edge to edge from x 0.
            columnOffsets[col] = 0 + col * AnimationData.animWidth[1];
        }
        running = false;
        kickPrepared = false;
        totalDistance = 0;
        targetX = 0;
        stepSize = 0;
        signalState = 0;
        signalShown = false;
        targetX = 0;
        stepSize = 0;
        playerX = 1109;
        playerY = 129;
        playerBaseY = 134;
        viewX = 1466;
        finalStretch = false;
        missed = false;
        keeperSide = 0;
        penaltyPhase = 0;
        // Runner animation 70 is the idle loop; 71 is reset with it because penaltyPhase 2 later
        // drives an animation and its successor together.
        selectedOption = 70;
        AnimationData.resetFrame(selectedOption);
        AnimationData.playAnim(selectedOption);
        AnimationData.resetFrame(selectedOption + 1);
        AnimationData.playAnim(selectedOption + 1);
        mode = 0;
        stepIndex = -1;
        roundOver = false;
        AnimationData.resetFrame(82);
        AnimationData.playAnim(82);
        tickCounter = 0;
        secondsLeft = 15;
        minutes = secondsLeft / 60;
        seconds = secondsLeft % 60;
        // For secondsLeft 15: minutes 0, seconds 15, giving "0" + "0" + "15" = "0015"; for 9
        // seconds the padding gives "0009".
        timerText = new StringBuffer().append("0").append(minutes).append(seconds < 10 ? new StringBuffer().append("0").append(seconds).toString() : new StringBuffer().append("").append(seconds).toString()).toString();
        // the requested power level is either 1 or 3
        powerLevel = (byte) (GameView.nextRandom(1000) > 500 ? 3 : 1);
        swingPos = 0;
        swingDirection = 1;
        kicksTaken = 0;
        // Example for level 7: width 12, swingSpeed 2, tickLimit 3, swingStep 8, maxKicks 12,
        // difficultyBonus 3. The width stops at the 8 of the higher levels, from level 9 on.
        if (level < 15) {
            // Level 0 gives width 26, swingSpeed 0, tickLimit 5, swingStep 6, maxKicks 5 and
            // difficultyBonus 0; since level % 5 restarts at 5, 10 and 15, level 5 has swingSpeed
            // 0 again but a larger swingStep of 8.
            targetWidth = Math.max(26 - level * 2, 6 + 2);
            swingSpeed = (byte) (level % 5);
            tickLimit = 5 - level % 5;
            swingStep = 6 + (level / 5) * 2;
            maxKicks = 5 + level;
            difficultyBonus = 0 + (level / 5) * 3;
        } else {
            targetWidth = 6 + 2;
            swingSpeed = 2;
            tickLimit = 3;
            swingStep = 10;
            maxKicks = 20;
            difficultyBonus = 8;
        }
    }

    // Evaluates a pending key press against the power meter
    private void processKickInput() {
        // Keys 1 and 3 are handled identically; only the required powerLevel differs, so the wrong
        // key always misses.
        if (key1Pressed) {
            // Hit only in the upper zone: at level 7 (bonus 3) the threshold is 42, so swingPos
            // must be at least 41; level 0 needs 35.
            if (swingPos + 1 >= (36 + (difficultyBonus * 2)) && powerLevel == 1) {
                SoundManager.play(2, false);
                // Capped at maxKicks so the counter cannot exceed the target.
                if (kicksTaken < maxKicks) {
                    kicksTaken++;
                }
                // 70 marks the end of the power bar; the next tick starts a new swing
                swingPos = 70;
                running = true;

                // The first successful kick of a round starts the run: mode 1 lets updateLanes
                // scroll and penaltyPhase 1 starts the run animation.
                if (penaltyPhase == 0) {
                    penaltyPhase = 1;
                    mode = 1;
                    if (AnimationData.isStopped(selectedOption)) {
                        AnimationData.resetFrame(selectedOption);
                        AnimationData.playAnim(selectedOption);
                    }
                }
            } else {
                // A wrong key or a press in the lower zone only ends this swing; unlike an overrun
                // it costs no kick.
                SoundManager.play(1, false);
                swingPos = 70;
            }
            // Passed on for every handled key, hit or miss; the latch is then cleared so one
            // release counts once.
            onDigitKey(49);
            key1Pressed = false;
        } else if (key3Pressed) {
            if (swingPos + 1 >= (36 + (difficultyBonus * 2)) && powerLevel == 3) {
                SoundManager.play(2, false);
                if (kicksTaken < maxKicks) {
                    kicksTaken++;
                }
                swingPos = 70;
                running = true;

                if (penaltyPhase == 0) {
                    penaltyPhase = 1;
                    mode = 1;
                    if (AnimationData.isStopped(selectedOption)) {
                        AnimationData.resetFrame(selectedOption);
                        AnimationData.playAnim(selectedOption);
                    }
                }
            } else {
                SoundManager.play(1, false);
                swingPos = 70;
            }
            onDigitKey(51);
            key3Pressed = false;
        }
    }


    /**
     * Called once per frame: advances the background animation, runs the logic of the current
     * phase, then steps the runner animation chosen by penaltyPhase.
     */
    public final void tick() {
        AnimationData.advanceAnim(1, false);
        switch (phase) {
            case 0:
                // Intro: for 20 ticks plays sound 5 once and loops animation 3, then rearms these
                // for the next intro and enters the play phase.
                if (introFrames > 0) {
                    introFrames--;
                    if (!soundPlayed) {
                        soundPlayed = true;
                        SoundManager.play(5, false);
                    }
                    if (AnimationData.isStopped(3)) {
                        AnimationData.resetFrame(3);
                        AnimationData.playAnim(3);
                    } else {
                        AnimationData.advanceAnim(3, false);
                    }
                    break;
                }
                introFrames = 20;
                soundPlayed = false;
                AnimationData.resetFrame(3);
                AnimationData.playAnim(3);
                phase = 1;
                break;

            case 1:
                super.tick();
                // The power bar only runs outside aiming; input is evaluated before the marker
                // moves, so a key released this tick is judged at the position that was drawn.
                if (mode != 2) {
                    processKickInput();
                    if (kicksTaken < maxKicks) {
                        // After any ended swing the marker restarts at 0 with a new random key to
                        // press.
                        if (swingPos == 70) {
                            swingPos = 0;
                            powerLevel = (byte) (GameView.nextRandom(1000) > 500 ? 3 : 1);
                        } else {
                            swingPos += swingStep;
                            // running off the bar counts as a failed swing
                            if (swingPos + 3 >= 72) {
                                swingPos = 70;
                                kicksTaken--;
                                if (kicksTaken < 0) {
                                    kicksTaken = 0;
                                }
                            }
                        }
                    } else {
                        // With all kicks done the bar stops and updateLanes uses roundOver to skip
                        // ahead to the goal.
                        roundOver = true;
                        swingPos = 0;
                        powerLevel = 0;
                    }
                }

                switch (mode) {
                    case 1:
                        updateLanes();
                        break;
                    case 2:
                        // The marker bounces between 0 and 69 at 5 + swingSpeed pixels per tick,
                        // reversing at either end.
                        switch (swingDirection) {
                            case 0:
                                swingPos += 5 + swingSpeed;
                                if (swingPos + 3 >= 71) {
                                    swingPos = 69;
                                    swingDirection = 1;
                                }
                                break;
                            case 1:
                                swingPos -= (5 + swingSpeed);
                                if (swingPos < 0) {
                                    swingPos = 0;
                                    swingDirection = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        // One second passes every tickLimit + 2 ticks: with tickLimit 3 the
                        // counter climbs 1, 2, 3, 4 and the fifth tick resets it and counts down.
                        if (tickCounter > tickLimit) {
                            tickCounter = 0;
                            secondsLeft--;
                            minutes = secondsLeft / 60;
                            seconds = secondsLeft % 60;
                            timerText = new StringBuffer().append("0").append(minutes).append(seconds < 10 ? new StringBuffer().append("0").append(seconds).toString() : new StringBuffer().append("").append(seconds).toString()).toString();
                            // time is up: the shot is taken with the current meter position
                            if (secondsLeft == 0) {
                                // On timeout the window is one pixel wider on the left than for
                                // key 2: with centre 20 and width 12 positions 18 to 32 still hit.
                                if (swingPos > (targetCenter + targetWidth) || swingPos + 2 < targetCenter) {
                                    missed = true;
                                    keeperSide = (byte) GameView.nextRandom(2);
                                }
                                // Phase 2 replays the shot; mode 3 keeps the aiming logic and
                                // input from running again.
                                phase = 2;
                                mode = 3;
                            }
                            break;
                        }
                        tickCounter++;
                        break;
                    default:
                        break;
                }
                break;

            case 2:
                // Miss replay: keeperSide picks the table pair, 0 and 1 from a random miss and 2
                // from the forced miss in updateLanes.
                if (missed) {
                    switch (keeperSide) {
                        case 0:
                            currentSteps = variantASteps;
                            currentOffsets = variantAOffsets;
                            break;
                        case 1:
                            currentSteps = variantBSteps;
                            currentOffsets = variantBOffsets;
                            break;
                        case 2:
                            currentSteps = variantCSteps;
                            currentOffsets = variantCOffsets;
                            break;
                    }
                    // One table entry per tick moves the field and view by the step and the player
                    // vertically by the offset; when the table is exhausted the retry choice is
                    // offered while retries remain, otherwise phase 5 follows.
                    if (stepIndex < currentSteps.length - 1) {
                        AnimationData.advanceAnim(6, false);
                        if (AnimationData.isStopped(6)) {
                            AnimationData.resetFrame(6);
                            AnimationData.playAnim(6);
                        }
                        AnimationData.advanceAnim(selectedOption, false);
                        stepIndex++;
                        totalDistance += currentSteps[stepIndex];
                        // Example with stepSize 2: steps 0 to 5 are reduced by their index (2 * 5
                        // = 10 < 11), from step 6 on (12) the full step is used; with stepSize 0
                        // every step is reduced.
                        lanePos[1] += currentSteps[stepIndex] - (stepSize * stepIndex < 11 ? stepIndex : 0);
                        viewX -= currentSteps[stepIndex] - (stepSize * stepIndex < 11 ? stepIndex : 0);
                        playerY += currentOffsets[stepIndex];
                        if (stepIndex >= 3) {
                            AnimationData.advanceAnim(82, false);
                        }
                    } else if (retriesLeft != 0) {
                        missed = false;
                        phase = 6;
                    } else {
                        phase = 5;
                    }

                    break;
                }

                // Successful replay: 22 ticks along firstPhaseSteps, after which phase 4 advances
                // to the next level.
                if (stepIndex < firstPhaseSteps.length - 1) {
                    AnimationData.advanceAnim(6, false);
                    if (AnimationData.isStopped(6))
                    {
                        AnimationData.resetFrame(6);
                        AnimationData.playAnim(6);
                    }
                    AnimationData.advanceAnim(selectedOption, false);
                    stepIndex++;
                    // At step 11 the signal animation for the chosen kickSide appears at a fixed x
                    // of 58; side 0 sits 19 pixels lower.
                    if (stepIndex == 11) {
                        signalShown = true;
                        signalState = 1;
                        if (kickSide == 0) {
                            signalY = 138 - AnimationData.animHeight[79] + 19;
                            signalX = 58;
                            AnimationData.resetFrame(79);
                            AnimationData.playAnim(79);
                        } else {
                            signalY = 138 - AnimationData.animHeight[80];
                            signalX = 58;
                            AnimationData.resetFrame(80);
                            AnimationData.playAnim(80);
                        }
                    }

                    totalDistance += firstPhaseSteps[stepIndex];
                    // From step 11 the final segment is pinned so its right edge (lanePos + 176)
                    // meets laneLimit, and the player sprite walks forward on screen instead of
                    // the field scrolling.
                    if (stepIndex >= 11) {
                        finalStretch = true;
                        lanePos[1] += laneLimit[1] - (lanePos[1] + 176);

                        playerX += firstPhaseSteps[stepIndex] - (stepSize * stepIndex < 11 ? stepIndex : 0);
                        playerY += firstPhaseOffsets[stepIndex];
                    } else {
                        lanePos[1] += firstPhaseSteps[stepIndex] - (stepSize * stepIndex < 11 ? stepIndex : 0);
                        viewX -= firstPhaseSteps[stepIndex] - (stepSize * stepIndex < 11 ? stepIndex : 0);
                        playerY += firstPhaseOffsets[stepIndex];
                    }
                    // Animation 82 only starts moving from the fourth replay step on.
                    if (stepIndex >= 3) {
                        AnimationData.advanceAnim(82, false);
                    }
                } else {
                    phase = 4;
                }

                switch (signalState) {
                    case 1:
                        AnimationData.advanceAnim(79 + kickSide, false);
                        break;
                    default:
                        break;
                }
                break;
            // After the won round's result screen, once phase reads 0 after the parent's tick, the
            // level is raised and the next round starts directly in play, skipping the intro.
            case 4:
                super.tick();
                if (phase == 0) {
                    level++;
                    resetRound();
                    phase = 1;
                }
                break;

            case 5:
            case 6:
                super.tick();
                break;
        }

        switch (penaltyPhase) {
            case 0:
                return;

            // Runner animation 70 plays once, then 72 takes over.
            case 1:
                AnimationData.advanceAnim(selectedOption, false);
                if (AnimationData.isStopped(selectedOption)) {
                    penaltyPhase = 2;
                    selectedOption = 72;
                    AnimationData.resetFrame(selectedOption);
                    AnimationData.playAnim(selectedOption);
                }
                return;

            // Animations 72 and 73 run side by side and are both restarted whenever 72 stops, so
            // the run loops until the kick replaces it.
            case 2:
                AnimationData.advanceAnim(selectedOption, false);
                AnimationData.advanceAnim(selectedOption + 1, false);
                if (AnimationData.isStopped(selectedOption)) {
                    penaltyPhase = 2;
                    selectedOption = 72;
                    AnimationData.resetFrame(selectedOption);
                    AnimationData.playAnim(selectedOption);
                    AnimationData.resetFrame(selectedOption + 1);
                    AnimationData.playAnim(selectedOption + 1);
                }
                return;

            // Ends the run and returns the runner to the idle animation 70.
            case 3:
                AnimationData.advanceAnim(selectedOption, false);
                if (AnimationData.isStopped(selectedOption)) {
                    running = false;
                    penaltyPhase = 0;
                    selectedOption = 70;
                    mode = 0;
                    AnimationData.resetFrame(selectedOption);
                    AnimationData.playAnim(selectedOption);
                }
                return;

            // Kick animation 77 is frozen while aiming because mode 2 skips the advance; after the
            // shot it finishes and hands over to 78, which then runs in penaltyPhase 5.
            case 4:
                if (mode != 2) {
                    AnimationData.advanceAnim(selectedOption, false);
                    if (AnimationData.isStopped(selectedOption)) {
                        penaltyPhase = 5;
                        selectedOption = 78;
                        AnimationData.resetFrame(selectedOption);
                        AnimationData.playAnim(selectedOption);
                    }
                }
                return;

            case 5:
                AnimationData.advanceAnim(selectedOption, false);
                return;
        }
    }

    // Scrolls the background columns left and recycles the one that left the screen
    private void scrollColumns() {
        for (int col = 0; col < columnOffsets.length; col++) {
            columnOffsets[col] -= 5;
        }
        // With column width 50 and offsets 0, 50 … 200, after ten calls the first reaches -50,
        // every entry shifts down one slot and the last becomes 150 + 50 = 200 again.
        if (columnOffsets[0] <= -AnimationData.animWidth[1])
        {
            int col;
            for (col = 0; col < columnOffsets.length - 1; col++) {
                columnOffsets[col] = columnOffsets[col + 1];
            }
            columnOffsets[col] = columnOffsets[col - 1] + AnimationData.animWidth[1];
        }
    }

    /**
     * Advances the field while running: lane 0 is extended with short segments until stage 4, then
     * the final segment is queued; on the final segment it starts the kick, and once the kick
     * animation reaches frame 5 it switches to aiming.
     */
    private void updateLanes() {

        if (running) {
            for (int lane = 0; lane < laneActive.length; lane++) {
                if (laneActive[lane]) {
                    if (leadLane) {
                        // Less than one screen plus 20 pixels of lane 0 remains, so the next
                        // segment must be placed behind it.
                        if (laneLimit[lane] - lanePos[lane] < 196 && lane == 0) {
                            // once all kicks are done, skip the remaining stages at once
                            if (roundOver && !wasCharged) {
                                // Jumps straight to the final segment: with lane 1 inactive at
                                // stage 1, slot is 3 * 268 = 804 and stage becomes 4; player and
                                // view move left by the skipped distance so they stay in place
                                // relative to the field.
                                int slot = 0;
                                if (laneActive[lane + 1]) {
                                    slot = (3 - stage) * 268;
                                    stage = 3;
                                } else {
                                    slot = (4 - stage) * 268;
                                    stage = 4;
                                }
                                wasCharged = true;
                                playerX -= slot;
                                viewX -= slot;
                            }
                            // Applies once stage has reached 4: the final 810-pixel segment is
                            // queued behind lane 0 and leadLane ends.
                            if (stage >= 4 && (!laneActive[lane + 1] || stage != 3))
                            {
                                leadLane = false;
                                laneActive[lane + 1] = true;
                                laneLimit[lane + 1] = 810;

                                // Equals lanePos[0] - 268, so lane 1 begins exactly where lane 0
                                // ends; with lanePos[0] 100, lane 1 gets -168.
                                lanePos[lane + 1] = -(176 + (laneLimit[lane] - 176 - lanePos[lane]));
                                laneState[lane + 1] = 1;
                            } else {
                                laneActive[lane + 1] = true;
                                lanePos[lane + 1] = -(176 + (laneLimit[lane] - 176 - lanePos[lane]));
                                // Lane 0 has been fully crossed: it takes over lane 1's offset
                                // (for example 272 becomes 4), so the same segment appears to
                                // continue seamlessly.
                                if (lanePos[lane] >= laneLimit[lane]) {
                                    laneActive[lane] = laneActive[lane + 1];
                                    lanePos[lane] = lanePos[lane + 1];
                                    stage++;
                                    if (stage != 4) {
                                        laneActive[lane + 1] = false;
                                    } else {
                                        leadLane = false;
                                        laneActive[lane + 1] = true;
                                        laneLimit[lane + 1] = 810;
                                        lanePos[lane + 1] = -(176 + (laneLimit[lane] - 176 - lanePos[lane]));
                                        laneState[lane + 1] = 1;
                                    }
                                }
                            }
                        }
                    } else if (laneState[lane] == 1 && lanePos[lane] + 12 >= 0 - 48) {
                        if (!kickPrepared) {
                            kickPrepared = true;
                            penaltyPhase = 4;
                            selectedOption = 77;
                            AnimationData.resetFrame(selectedOption);
                            AnimationData.playAnim(selectedOption);
                            kickSide = (byte) GameView.nextRandom(2);

                            // targetX and stepSize are derived from the remaining travel to the
                            // 810-pixel end at the moment the kick starts; stepSize is one twelfth
                            // of lanePos plus 48 plus the kick animation's width.
                            targetX = 810 - (lanePos[lane] + ((
                                    48 + AnimationData.animWidth[selectedOption])));
                            stepSize = (810 - targetX) / 12;
                        } else if (penaltyPhase == 4) {
                            // The kick animation stops scrolling at frame 5, where aiming or the
                            // forced miss begins.
                            if (AnimationData.getFrameIndex(selectedOption) == 5) {
                                mode = 2;
                                running = false;

                                // If not all kicks were completed, aiming is skipped and the
                                // forced miss replay runs.
                                if (kicksTaken < maxKicks)
                                {
                                    missed = true;
                                    keeperSide = 2;

                                    phase = 2;
                                    mode = 3;
                                } else {
                                    // Redraws until the whole target lies between 5 and 66 so it
                                    // fits on the bar.
                                    do {
                                        targetCenter = GameView.nextRandom(72);
                                    } while (targetCenter < 5 || targetCenter + targetWidth >= 67);
                                    powerLevel = 2;
                                }
                            }
                        }
                    }
                    // In the final state both lanes move together so lane 0 stays attached behind
                    // the final segment.
                    if (lanePos[lane] < laneLimit[lane] && running) {
                        scrollColumns();
                        if (leadLane) {
                            lanePos[lane] += scrollSpeed;
                        } else if (laneState[lane] == 1) {
                            lanePos[lane] += scrollSpeed;
                            lanePos[lane - 1] += scrollSpeed;
                        }
                    }
                }
            }
            // Runner and view sprites move left with the field by scrollSpeed.
            if (running) {
                playerX -= scrollSpeed;
                viewX -= scrollSpeed;
            }
        }
    }

    /**
     * Paints back to front: field, status bar, HUD, runner, animation 82, player with the signal,
     * the front part of the goal during the final stretch, then the overlay of the current phase.
     */
    public final void draw(SpriteSheet sheet) {
        drawField(sheet);
        drawStatusBar(sheet);
        drawHud(sheet);
        drawKeeper(sheet);

        AnimationData.drawAnim(sheet, 82, viewX, 160 - AnimationData.animHeight[82], 0);
        // the signal is drawn behind or in front of the player depending on the kick side
        if (kickSide == 0) {
            // During replay steps 3 to 8, except in the forced miss, part frame 4 one pixel to the
            // right replaces frame 3.
            if (stepIndex > 2 && stepIndex < 9 && keeperSide != 2)
            {
                AnimationData.drawPart(sheet, 31, 4, playerX + 1, playerBaseY);
            } else {
                AnimationData.drawPart(sheet, 31, 3, playerX, playerBaseY);
            }
            AnimationData.drawAnim(sheet, 6, playerX, playerY, 0);
            if (signalShown) {
                AnimationData.drawAnim(sheet, 79 + kickSide, signalX, signalY, 0);
            }
        } else {
            if (signalShown) {
                AnimationData.drawAnim(sheet, 79 + kickSide, signalX, signalY, 0);
            }

            if (stepIndex > 2 && stepIndex < 9 && keeperSide != 2)
            {
                AnimationData.drawPart(sheet, 31, 4, playerX + 1, playerBaseY);
            } else {
                AnimationData.drawPart(sheet, 31, 3, playerX, playerBaseY);
            }
            AnimationData.drawAnim(sheet, 6, playerX, playerY, 0);
        }
        // Drawn after the player so that it covers it once the player has walked into the goal
        // area.
        if (finalStretch) {
            AnimationData.drawBackdrop(sheet, 23, 767 - lanePos[1], 36);
        }

        switch (phase) {
            case 0:

                drawPanel(sheet, 1, (byte) 0, false);
                // Prints the intro text wrapped in resetRound, as many rows as fit in the box.
                for (int line = 0; line < MenuScreen.visibleRows && line < MenuScreen.items.length; line++) {
                    MenuScreen.titleFont.draw(sheet, MenuScreen.barX, MenuScreen.barY + line * (MenuScreen.titleFont.height + 3), MenuScreen.items[line]);
                }

                break;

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
     * Clears the screen, draws the scrolling columns, then each active lane with every feature
     * placed at its field x minus the lane's offset.
     */
    private void drawField(SpriteSheet sheet) {
        sheet.setColor(0);
        sheet.fillRect(0, 0, 176, 208);

        for (int col = 0; col < columnOffsets.length; col++)
        {
            AnimationData.drawAnim(sheet, 1, columnOffsets[col], 0, 0);
        }
        for (int lane = 0; lane < laneActive.length; lane++) {
            if (laneActive[lane]) {
                // Short segment: two gates and one ground strip about 268 pixels wide.
                if (laneState[lane] == 0) {
                    for (int tile = 0; tile < 2; tile++) {
                        drawIfOnScreen(sheet, -1, 24, -1, gatePositions[tile] - lanePos[lane], 0, AnimationData.partWidths[24]);
                    }

                    AnimationData.drawGroup(sheet, 12, 0 - lanePos[lane], AnimationData.partHeights[24], 0);
                    AnimationData.drawGroup(sheet, 10, 217 - lanePos[lane], AnimationData.partHeights[24], 0);

                    for (int tile = 0; tile < 5; tile++)
                    {
                        AnimationData.drawGroup(sheet, 9, 0 + AnimationData.groupWidths[9] * tile - lanePos[lane], AnimationData.partHeights[24] + AnimationData.groupHeights[12], 0);
                    }
                } else
                {
                    // last lane: the full run-up including the goal area
                    for (int tile = 0; tile < gatePositions.length; tile++) {
                        drawIfOnScreen(sheet, -1, 24, -1, gatePositions[tile] - lanePos[lane], 0, AnimationData.partWidths[24]);
                    }
                    AnimationData.drawGroup(sheet, 12, 0 - lanePos[lane], AnimationData.partHeights[24], 0);
                    AnimationData.drawGroup(sheet, 10, 217 - lanePos[lane], AnimationData.partHeights[24], 0);
                    AnimationData.drawGroup(sheet, 12, 268 - lanePos[lane], AnimationData.partHeights[24], 0);
                    AnimationData.drawGroup(sheet, 12, 485 - lanePos[lane], AnimationData.partHeights[24], 0);
                    AnimationData.drawGroup(sheet, 11, 702 - lanePos[lane], AnimationData.partHeights[24], 0);
                    for (int tile = 0; tile < 9; tile++) {
                        AnimationData.drawGroup(sheet, 9, 0 + AnimationData.groupWidths[9] * tile - lanePos[lane], AnimationData.partHeights[24] + AnimationData.groupHeights[12], 0);
                    }
                    AnimationData.drawGroup(sheet, 14, 511 - lanePos[lane],
                            AnimationData.partHeights[24] + AnimationData.groupHeights[11], 0);

                    AnimationData.drawCel(sheet, 325, 638 - lanePos[lane], 30);
                    AnimationData.drawCel(sheet, 326, 638 - lanePos[lane] + AnimationData.frameWidth[325] + 4, 30);
                    AnimationData.drawBackdrop(sheet, 57, 638 - lanePos[lane] + AnimationData.frameWidth[325] + 4 + AnimationData.frameWidth[326] + 17, 30);
                    drawIfOnScreen(sheet, -1, 22, -1, 767 - AnimationData.partWidths[22] - lanePos[lane], 36, AnimationData.partWidths[22]);
                }
            }
        }
    }

    /**
     * Skips backdrops lying entirely outside the 176-pixel screen width; only layer -1 is drawn.
     */
    private void drawIfOnScreen(SpriteSheet sheet, int layer, int spriteId, int flag, int x, int y, int width) {
        if (x < 176 && x + width > 0 && layer == -1) {
            AnimationData.drawBackdrop(sheet, spriteId, x, y);
        }
    }

    /**
     * During the kick the animation slides left by the total distance travelled in the replay;
     * otherwise the current runner animation stays at x 48.
     */
    private void drawKeeper(SpriteSheet sheet) {
        switch (penaltyPhase) {
            case 4:
                AnimationData.drawAnim(sheet, 77, -totalDistance + 48, 135, 0);
                return;
            case 5:
                AnimationData.drawAnim(sheet, 78, -totalDistance + 48, 135, 0);
                return;
            default:
                AnimationData.drawAnim(sheet, selectedOption, 48, 135, 0);
        }
    }

    private void drawHud(SpriteSheet sheet) {
        // kick counter box
        if (kicksTaken < maxKicks) {
            sheet.resetClip();
            sheet.setColor(271667);
            sheet.drawLine(5, 3, 5, 16);
            sheet.drawLine(5, 16, 79, 16);

            sheet.setColor(1276059);
            sheet.drawLine(6, 3, 79, 3);
            sheet.drawLine(79, 3, 79, 16);

            sheet.setColor(873066);
            sheet.fillRect(6, 4, 73, 12);

            AnimationData.drawBackdrop(sheet, 61, 12, 6);

            AnimationData.drawPart(sheet, 29, 327, 80 - (2 + AnimationData.frameWidth[327]), 6);
            AnimationData.drawPart(sheet, 29, 327, 80 - (2 + AnimationData.frameWidth[327] * 2 + 1), 6);
            font.draw(sheet, 80 - (5 + font.stringWidth(new StringBuffer().append("").append(maxKicks).toString())), 8, new StringBuffer().append("").append(maxKicks).toString());
            font.draw(sheet, 80 - (2 + AnimationData.frameWidth[327] + 1 + 3 + font.stringWidth(new StringBuffer().append("").append(kicksTaken).toString())), 8, new StringBuffer().append("").append(kicksTaken).toString());
        }

        // power bar frame
        AnimationData.drawPart(sheet, 28, 320, 5, hudY);
        sheet.drawRegion(28, 5 + AnimationData.frameWidth[320], hudY, AnimationData.frameWidth[320] - 4, AnimationData.frameHeight[320], AnimationData.frameOffsetX[320] - 4, AnimationData.frameOffsetY[320]);
        AnimationData.drawPart(sheet, 28, 329, 5 + AnimationData.frameWidth[320] + (AnimationData.frameWidth[320] - 4), hudY);
        // lower part of the bar
        for (int i = 0; i < 18 + difficultyBonus; i++)
        {
            sheet.drawRegion(28, 9 + i * 2, hudY + 3, 1, AnimationData.frameHeight[234], AnimationData.frameOffsetX[234], AnimationData.frameOffsetY[234]);
        }

        // upper part of the bar, where a swing counts as a hit
        for (int i = 0; i < 19 - difficultyBonus; i++)
        {
            sheet.drawRegion(28, 9 + (36 + difficultyBonus * 2) + i * 2, hudY + 3, 1, AnimationData.frameHeight[233],
                    AnimationData.frameOffsetX[233], AnimationData.frameOffsetY[233]);
        }

        font.draw(sheet, 5 + AnimationData.frameWidth[320] + (AnimationData.frameWidth[320] - 4) + 3 + (11 - font.stringWidth(new StringBuffer().append("").append(powerLevel).toString())) / 2,
                hudY + 5, powerLevel != 0 ? new StringBuffer().append("").append(powerLevel).toString() : "");

        // target zone while aiming
        if (mode == 2 || mode == 3 && keeperSide != 2) {
            sheet.resetClip();
            sheet.setColor(12862475);
            sheet.outlineRect(9 + targetCenter, hudY - 1, targetWidth, 16);
            sheet.setColor(16617529);
            sheet.outlineRect(9 + targetCenter + 1, hudY, targetWidth - 2, 14);
        }
        // The marker is drawn 2 pixels left of the bar's x 9 origin.
        AnimationData.drawBackdrop(sheet, 17, 7 + swingPos, hudY - 1);
        // countdown timer
        if (mode == 2) {
            sheet.resetClip();
            sheet.setColor(271667);
            sheet.fillRect(173 - AnimationData.partWidths[29], 32, 1, AnimationData.frameHeight[320]);
            sheet.setColor(1276059);
            sheet.fillRect(173 - AnimationData.partWidths[29] + 1, 32, AnimationData.partWidths[29] - 1, AnimationData.frameHeight[320]);
            sheet.setColor(873066);
            sheet.fillRect(173 - AnimationData.partWidths[29] + 1, 33, AnimationData.partWidths[29] - 1 - 1, AnimationData.frameHeight[320] - 2);
            sheet.setColor(271667);
            sheet.fillRect(173 - AnimationData.partWidths[29] + 1, 32 + AnimationData.frameHeight[320] - 1, AnimationData.partWidths[29] - 2, 1);
            MenuScreen.titleFont.draw(sheet, 173 - AnimationData.partWidths[29] + 3, 36, new StringBuffer().append("").append(timerText.charAt(0)).toString());
            MenuScreen.titleFont.draw(sheet, 173 - AnimationData.partWidths[29] + 10, 36, new StringBuffer().append("").append(timerText.charAt(1)).toString());
            MenuScreen.titleFont.draw(sheet, 173 - AnimationData.partWidths[29] + 18, 36, ":");
            MenuScreen.titleFont.draw(sheet, 173 - AnimationData.partWidths[29] + 22, 36, new StringBuffer().append("").append(timerText.charAt(2)).toString());
            MenuScreen.titleFont.draw(sheet, 173 - AnimationData.partWidths[29] + 29, 36, new StringBuffer().append("").append(timerText.charAt(3)).toString());
        }
    }

    /**
     * Input is taken on key release: in play, keys 1 and 3 (character codes 49 and 51) are latched
     * for the next tick, and key 2 (code 50) fires the shot while aiming; on the retry screen keys
     * choose and apply an option.
     */
    public final void onKeyReleased(int keyCode) {
        switch (phase) {
            case 1:
                super.onKeyReleased(keyCode);

                switch (mode) {
                    case 0:
                    case 1:
                        // Ignored once all kicks are done or the kick has started, so no swing can
                        // be judged after the run ends.
                        if (!roundOver && !kickPrepared) {
                            switch (keyCode) {
                                case 49:
                                    key1Pressed = true;
                                    break;
                                case 51:
                                    key3Pressed = true;
                                default:
                                    break;
                            }
                        }
                        break;

                    case 2:
                        if (keyCode == 50) {
                            onDigitKey(keyCode);
                            // Hits when the marker is inside the target, allowing one pixel on the
                            // left: with centre 20 and width 12, positions 19 to 32 hit.
                            if (swingPos > targetCenter + targetWidth || swingPos + 1 < targetCenter)
                            {
                                missed = true;
                                keeperSide = (byte) GameView.nextRandom(2);
                                SoundManager.play(1, false);
                            } else {
                                SoundManager.play(2, false);
                            }
                            // The shot replay starts on the next tick whether it hit or not;
                            // missed picks the table pair.
                            phase = 2;
                            mode = 3;
                        }
                        break;
                }
                return;

            case 6:
                switch (keyCode) {
                    // Choice 0 spends a retry and restarts the same level from the intro; any
                    // other choice goes to phase 5.
                    case -5:
                    case 53:
                        if (choice == 0) {
                            retriesLeft--;
                            AnimationData.resetFrame(3);
                            AnimationData.playAnim(3);
                            resetRound();
                            phase = 0;
                        } else {
                            phase = 5;
                        }
                        return;

                    // Keys -4 and 54 select choice 1, keys -3 and 52 select choice 0.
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
     * Presses are ignored; every key is handled on release.
     */
    public final void onKeyPressed(int keyCode) {
    }
}
