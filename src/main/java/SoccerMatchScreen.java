/**
 * Runs a lane-dodging round: backdrop segments scroll down, rows of three lane sprites fall toward
 * the player, and keys 49, 50 and 51 move the player between left, centre and right lanes. tick
 * drives a phase machine: phase 0 is a 20-tick intro, phase 1 applies queued keys and scrolls
 * segments and rows, and phase 2 plays either a hit sequence or, after the last row and final
 * segment, a kick along the flight tables. A hit leads to phase 6 or 5, and the finished kick
 * leads to phase 4. onKeyReleased only queues key flags, which handleCommands applies on the next
 * phase 1 tick.
 */
public final class SoccerMatchScreen extends ConfirmDialogScreen {

    /**
     * Meter column x: frame 222 right-aligned to x 171, as drawHud places it, then 3 px further
     * right.
     */
    private static final int meterX =
      171 - AnimationData.frameWidth[222] + 3;
    /**
     * Meter y for 0 percent. drawHud draws frame 231 at meterBase - 100, and scrollSegments sets
     * meter to meterBase minus the percent, so the moving line rises from here toward that top
     * line, at most 99 px.
     */
    private static final int meterBase =
      3 + AnimationData.partHeights[29] + 10 + 16 + 100;

    /**
     * Three rows of three lane sprites; the sprite for lane sub of row idx is at sub + idx * 3.
     * Lane 0 sits at x 79, lane 1 at 24 and lane 2 at 134, the same x values ballX takes for side
     * 0, 1 and 2.
     */
    private SpriteAnimation[] players = new SpriteAnimation[9];
    /**
     * Two backdrop segments, 210 px tall, with segment 1 placed directly above segment 0. State 1
     * marks the final segment, 194 px tall, which is drawn from animations and a group instead of
     * tiles.
     */
    private boolean[] segmentActive = new boolean[2];
    private byte[] segmentState = new byte[2];
    private int[] segmentHeight = new int[2];
    private int[] segmentPos = new int[2];
    private boolean recyclingSegments = true;
    /**
     * Counts swaps of segment 0 with segment 1; when it reaches stepLimit, the next swap brings in
     * the final segment, and rows stop entering soon after.
     */
    private int segmentsRecycled;
    private int stepCount;
    private int stepLimit;
    /**
     * A waiting row starts moving once the row before it has moved down to y 50.
     */
    private int rowEntryY;
    /**
     * While true, rows leaving at the bottom are recycled to the back; once false, they are parked
     * in state 0, and the round ends after the last one leaves.
     */
    private boolean rowsEntering;
    /**
     * Per row: 0 waiting or parked, 1 moving down. rowPos is the row's y, starting at -40 above
     * the screen.
     */
    private int[] rowState = new int[3];
    private int[] rowPos = new int[3];
    private byte playerMove;
    /**
     * Player lane: 0 centre, 1 left, 2 right, matching the lane index sub used in updateRows.
     * reset sets it to 0.
     */
    private byte side = 1;
    /**
     * Player x: 79, 24 or 134, updated only when a lane move's animation stops.
     */
    private int ballX = 0;
    private int shotSide;
    private int animId;
    /**
     * Ticks left in the phase 0 intro; restored to 20 when the intro ends.
     */
    private int introCountdown = 20;
    /**
     * Segments and the meter advance by speed - 2 (6 px) per tick, and rows by speed + 2 (10 px).
     */
    private int speed = 8;
    private boolean scrolling;
    private boolean shotActive;
    /**
     * Ticks of the hit sequence in phase 2; on each, the ball moves 2 px right and 4 px down.
     */
    private int shotFrames = 4;
    /**
     * Index in players of the sprite that hit the player, or -1 when none has.
     */
    private int shotPlayer = -1;
    private int shotOffset = 0;
    private boolean lockInput = false;
    private boolean showBall = false;
    private int ballPosX = 0;
    private int ballPosY = 0;
    private int meter;
    private int meterMax;
    private int meterAccum;
    /**
     * Set while row 0 is past y 133, so that draw paints it over the player.
     */
    private boolean frontRowOnTop = false;
    private int rowCount;
    private int rowsDone;
    /**
     * Set when the hit happened at exactly y 128; it adds 4 to shotOffset during the hit sequence.
     */
    private boolean boost = false;
    /**
     * Extra y for the player's top layer after a hit: half the distance the row had passed y 128.
     */
    private int aimOffset;
    private byte lastPattern = -1;
    /**
     * Columns needed to cover 176 px with animation 1, rounded up: a width of 50 gives 3 + 1 = 4.
     */
    private int columnCount =
      176 / AnimationData.animWidth[1] +
      (176 % AnimationData.animWidth[1] != 0 ? 1 : 0);
    /**
     * One slot more than columnCount; reset fills each with idx * animWidth[1].
     */
    private int[] columnX = new int[columnCount + 1];
    /**
     * spriteIds, xTable, xTableLeft and yTable are parallel: one entry per tick of the shot's
     * flight, 11 in all.
     */
    private int[] spriteIds =
    { 0, 0, 1, 2, 2, 318, 316, 316, 316, 316, 316 };
    /**
     * With shotSide 1, xTableLeft carries the ball left (x 82 to 23); with shotSide 0, xTable
     * carries it right (x 82 to 131).
     */
    private int[] xTableLeft =
    { 82, 73, 68, 55, 42, 32, 29, 27, 25, 24, 23 };
    private int[] xTable =
    { 82, 83, 88, 100, 112, 119, 125, 127, 129, 130, 131 };
    private int[] yTable =
    { 139, 113, 96, 81, 70, 57, 63, 70, 70, 70, 70 };
    public int defendersPerRow;
    /**
     * Scratch slots holding row 0's sprites while updateRows shifts the rows forward; those
     * sprites end up as row 2.
     */
    public SpriteAnimation leftPlayer;
    public SpriteAnimation centerPlayer;
    public SpriteAnimation rightPlayer;
    /**
     * Step in the flight tables: -1 before the kick, advanced once per tick during the flight, and
     * clamped to the last entry so that draw's spriteIds lookup stays in range.
     */
    public int currentIndex = -1;

    public SoccerMatchScreen(
        final SceneManager sceneManager,
        final GameData gameData) {
        super(sceneManager, gameData);
        // Starts with the intro; reset builds the per-level state.
        this.phase = 0;
        this.reset();
    }

    private void reset() {

        // These are static fields on MenuScreen, so any code reading them sees this layout; here
        // they place the intro text drawn in phase 0.
        MenuScreen.barWidth = 127;
        MenuScreen.barHeight = 29;
        // Number of text lines that fit in the 29 px bar. With font height 10 this is 29 / 13 = 2.
        MenuScreen.visibleRows = MenuScreen.barHeight / (MenuScreen.titleFont.height + 3);
        MenuScreen.barX = 47;
        // Centres the text block vertically inside the bar. With font height 10 and 2 rows: 170 +
        // (29 - 23) / 2 = 173.
        MenuScreen.barY = 162 + (8 + (29 -
            (MenuScreen.visibleRows *
            MenuScreen.titleFont.height + 3)) / 2);
        // Wrapped to the 127 px bar; draw shows at most visibleRows of these lines.
        MenuScreen.items = MenuScreen.titleFont.wrapText(
            ("Dribbling by the " +
             "defender swiftly!").toCharArray(),
             MenuScreen.barWidth);
        this.segmentActive[0] = true;
        this.segmentActive[1] = true;
        this.segmentState[0] = 0;
        this.segmentState[1] = 0;
        // The second segment sits exactly one segment height above the first, so the two follow
        // each other without a gap.
        this.segmentHeight[0] = 210;
        this.segmentHeight[1] = 210;
        this.segmentPos[0] = 0;
        this.segmentPos[1] = -210;
        this.recyclingSegments = true;
        this.segmentsRecycled = 0;
        // Segment count grows by one per level and is capped at 30: level 0 gives 6, and level 24
        // or above gives 30.
        this.stepCount = 5 + level * 1 + 1;
        if (this.stepCount >= 30) {
            this.stepCount = 30;
        }
        // Recycles allowed before the final segment: level 0 gives 6 - 3 = 3.
        this.stepLimit = this.stepCount - 3;
        this.rowEntryY = 50;
        // Left edges of the columns of animation 1 used to draw the final segment.
        for (int idx = 0; idx < this.columnX.length; idx++) {
            this.columnX[idx] = 0 + idx * AnimationData.animWidth[1];
        }
        this.rowsEntering = true;
        // All rows start above the screen at -40; only row 0 starts moving.
        this.rowState[0] = 1;
        this.rowState[1] = 0;
        this.rowState[2] = 0;
        this.rowPos[0] = -40;
        this.rowPos[1] = -40;
        this.rowPos[2] = -40;
        // Each sprite gets the x of its lane (sub = idx % 3) and 5 channels; its mode is set later
        // by setFormation.
        for (int idx = 0; idx < this.players.length; idx++) {
            this.players[idx] = new SpriteAnimation();
            this.players[idx].setChannels(5);
            switch (idx % 3) {
                case 0:
                    this.players[idx].offset = 79;
                    break;
                case 1:
                    this.players[idx].offset = 24;
                    break;
                case 2:
                    this.players[idx].offset = 134;
                    break;
            }
        }
        // Levels 0 to 4 use one defender per row, 5 to 9 one or two at random, and 10 onward two.
        // assignPattern makes this choice again for every later row.
        if (level < 15) {
            switch (level / 5) {
                case 0:
                    defendersPerRow = 1;
                    break;
                case 1:
                    defendersPerRow = 1 + GameView.nextRandom(2);
                    break;
                default:
                    defendersPerRow = 2;
            }
        } else {
            defendersPerRow = 2;
        }
        // Formations 0 to 2 place one defender and 3 to 5 place two, so the first pattern matches
        // the number of defenders per row.
        if (defendersPerRow == 1) {
            lastPattern = (byte) GameView.nextRandom(3);
        } else {
            lastPattern = (byte) (3 + GameView.nextRandom(3));
        }
        // Row 0 starts in state 1 and so enters immediately; the other rows wait for
        // rowEntryY.
        setFormation(lastPattern, 0);
        // The player starts in the centre lane at x 79 with the run-in animation.
        this.playerMove = 0;
        this.side = 0;
        this.ballX = 79;
        this.scrolling = true;
        this.shotActive = false;
        this.shotFrames = 4;
        // Animation 6 is the ball drawn during the hit sequence.
        AnimationData.resetFrame(6);
        AnimationData.playAnim(6);
        this.shotPlayer = -1;
        this.shotOffset = 0;
        this.lockInput = false;
        this.key1Pressed = false;
        this.key2Pressed = false;
        this.key3Pressed = false;
        this.showBall = false;
        this.ballPosX = 0;
        this.ballPosY = 0;
        // meterMax is the scroll distance the meter measures: level 0 gives (6 - 2) * 210 + 133 =
        // 973 px.
        this.meter = meterBase;
        this.meterMax = (this.stepCount - 2) * 210 + 133;
        this.meterAccum = 0;
        this.frontRowOnTop = false;
        this.aimOffset = 0;
        // Row 0 is already placed, so one row counts as entered and none as done.
        this.rowCount = 1;
        this.rowsDone = 0;
        // shotSide picks which flight table the ball follows at the end, and whether animation 68
        // or 69 plays on the final segment.
        this.shotSide = GameView.nextRandom(2);
        if (this.shotSide == 0) {
            AnimationData.resetFrame(68);
            AnimationData.playAnim(68);
        } else {
            AnimationData.resetFrame(69);
            AnimationData.playAnim(69);
        }
        this.currentIndex = -1;
        this.boost = false;
        this.animId = 47;
        AnimationData.resetFrame(this.animId);
        AnimationData.playAnim(this.animId);
        AnimationData.resetFrame(this.animId + 1);
        AnimationData.playAnim(this.animId + 1);
    }

    /**
     * Shows one or two lane sprites of the row starting at base. Shown sprites get mode 1 with
     * animation 58; hidden ones get mode 0, which draw skips. Patterns 0, 1 and 2 show lane 0, 1
     * or 2; 3 shows lanes 0 and 1, 4 shows lanes 0 and 2, and 5 shows lanes 1 and 2. Any other
     * value changes nothing.
     */
    private void setFormation(final byte formation, final int base) {
        switch (formation) {
        case 0:
            this.players[base].mode = 1;
            this.players[base].start(58);
            this.players[base + 1].mode = 0;
            this.players[base + 2].mode = 0;
            break;
        case 1:
            this.players[base + 1].mode = 1;
            this.players[base + 1].start(58);
            this.players[base].mode = 0;
            this.players[base + 2].mode = 0;
            break;
        case 2:
            this.players[base + 2].mode = 1;
            this.players[base + 2].start(58);
            this.players[base].mode = 0;
            this.players[base + 1].mode = 0;
            break;
        case 3:
            this.players[base].mode = 1;
            this.players[base].start(58);
            this.players[base + 1].mode = 1;
            this.players[base + 1].start(58);
            this.players[base + 2].mode = 0;
            break;
        case 4:
            this.players[base].mode = 1;
            this.players[base].start(58);
            this.players[base + 2].mode = 1;
            this.players[base + 2].start(58);
            this.players[base + 1].mode = 0;
            break;
        case 5:
            this.players[base + 1].mode = 1;
            this.players[base + 1].start(58);
            this.players[base + 2].mode = 1;
            this.players[base + 2].start(58);
            this.players[base].mode = 0;
        }
    }

    // Picks a new formation for the row starting at base, never repeating the previous one where possible.
    private void assignPattern(int base) {
        // Same level bands as reset, chosen afresh for each row; at levels 5 to 9 the second
        // defender comes from a 50-50 test on nextRandom(2000).
        if (level < 15) {
            switch (level / 5) {
                case 0:
                    defendersPerRow = 1;
                    break;
                case 1:
                    defendersPerRow = 1 +
                      ((GameView.nextRandom(2000) < 1000) ? 1 : 0);
                    break;
                default:
                    defendersPerRow = 2;
            }
        } else {
            defendersPerRow = 2;
        }
        int pattern = 0;
        if (defendersPerRow == 1) {
            // Rerolls until the pattern differs from lastPattern; when lastPattern is 3 to 5, the
            // first roll always passes.
            do {
                pattern = GameView.nextRandom(3);
            } while (pattern == this.lastPattern);
            this.lastPattern = (byte) pattern;
        } else {
            if (level < 15) {
                // After pattern 3 or 4 the next is always 5. After 5 it repeats 5 when
                // nextRandom(1000) is above 850, and is otherwise 3 or 4. After a one-defender row
                // it is any of 3 to 5.
                switch (this.lastPattern) {
                    case 3:
                    case 4:
                        pattern = 5;
                        break;
                    case 5:
                        pattern = (GameView.nextRandom(1000) > 850) ? 5
                          : (3 + GameView.nextRandom(2));
                        break;
                    default:
                        pattern = 3 + GameView.nextRandom(3);
                }
            } else {
                // From level 15 only patterns 3 and 4 are used, alternating because each roll must
                // differ from the last; after a 5, either may come.
                do {
                    pattern = 3 + GameView.nextRandom(2);
                } while (pattern == this.lastPattern);
            }
            this.lastPattern = (byte) pattern;
        }
        // Shows the chosen lanes in row base / 3.
        this.setFormation(this.lastPattern, base);
    }

    @Override
    public final void tick() {
        // Phases 4, 5 and 6 call super.tick; any other phase value does nothing here. The
        // playerMove switch after this one runs in every phase.
        switch (this.phase) {
            case 0:
                // Plays sound 5 once at the start and loops animation 3 for 20 ticks.
                if (this.introCountdown > 0) {
                    this.introCountdown--;
                    if (!this.soundPlayed) {
                        this.soundPlayed = true;
                        SoundManager.play(5, false);
                    }
                    if (AnimationData.isStopped(3)) {
                        AnimationData.resetFrame(3);
                        AnimationData.playAnim(3);
                    } else {
                        AnimationData.advanceAnim(3, false);
                    }
                } else {
                    // Clears the counter and the sound flag, so a later retry replays the intro in
                    // full.
                    this.introCountdown = 20;
                    this.soundPlayed = false;
                    AnimationData.resetFrame(3);
                    AnimationData.playAnim(3);
                    this.phase = 1;
                }
                break;
            case 1:
                // Keys queued by onKeyReleased are applied first, so a lane change updates side
                // before the rows move and are tested against it.
                super.tick();
                this.handleCommands();
                this.scrollSegments();
                this.updateRows();
                break;
            case 2:
                AnimationData.advanceAnim(1, false);
                // Without a hit, phase 2 is the end of the round: segments and rows keep moving
                // until scrollSegments starts the kick (playerMove 4).
                if (!this.shotActive) {
                    if (this.playerMove == 4) {
                        AnimationData.advanceAnim(57, false);
                        if (AnimationData.getFrameIndex(57) >= 3) {
                            if (this.shotSide == 0) {
                                AnimationData.advanceAnim(68, false);
                            } else {
                                AnimationData.advanceAnim(69, false);
                            }
                        }
                        // From kick frame 2, the ball takes one table step per tick; the tick
                        // after the last step moves to phase 4.
                        if (AnimationData.getFrameIndex(57) >= 2) {
                            this.showBall = true;
                            this.currentIndex++;
                            if (this.currentIndex < this.spriteIds.length) {
                                if (this.shotSide == 0) {
                                    this.ballPosX = this.xTable
                                            [this.currentIndex];
                                } else {
                                    this.ballPosX = this.xTableLeft
                                            [this.currentIndex];
                                }
                                this.ballPosY = this.yTable
                                        [this.currentIndex];
                            } else {
                                this.currentIndex = this.spriteIds.length - 1;
                                this.phase = 4;
                            }
                        }
                    } else {
                        this.updateRows();
                        this.scrollSegments();
                    }
                } else if (this.shotFrames > 0) {
                    this.shotFrames--;
                    if (this.boost && this.shotFrames > 2) {
                        this.shotOffset += 4;
                    }
                    AnimationData.advanceAnim(6, false);
                    this.ballPosX += 2;
                    this.ballPosY += 4;
                } else {
                    // A nonzero retriesLeft leads to the retry dialog (phase 6); otherwise to
                    // phase 5.
                    if (this.retriesLeft != 0) {
                        this.phase = 6;
                    } else {
                        this.phase = 5;
                    }
                }
                break;
            case 4:
                // When the superclass sets phase 0, the next level begins at once in phase 1,
                // skipping the intro.
                super.tick();
                if (this.phase == 0) {
                    ++level;
                    this.reset();
                    this.phase = 1;
                }
                break;
            case 5:
            case 6:
                super.tick();
                break;
        }
        // playerMove: 0 is the run-in (animation 47), 1 idle (49), 2 a move left (51), 3 a move
        // right (54), 4 the kick (57). Each animation draws as the pair animId and animId + 1.
        switch(playerMove) {
            // When the move animation stops, ballX jumps to the new lane (side 1 gives x 24, side
            // 0 gives x 79), input is unlocked and idle resumes.
            case 2:
                AnimationData.advanceAnim(this.animId, false);
                AnimationData.advanceAnim(this.animId + 1, false);
                if (AnimationData.isStopped(this.animId)) {
                    this.lockInput = false;
                    if (this.side == 0) {
                        this.ballX = 79;
                    } else {
                        this.ballX = 24;
                    }
                    playerMove = 1;
                    animId = 49;
                    AnimationData.resetFrame(animId);
                    AnimationData.playAnim(animId);
                    AnimationData.resetFrame(this.animId + 1);
                    AnimationData.playAnim(this.animId + 1);
                }
                break;
            case 3:
                // Same as a left move, but arriving at side 2 gives x 134.
                AnimationData.advanceAnim(this.animId, false);
                AnimationData.advanceAnim(this.animId + 1, false);
                if (AnimationData.isStopped(this.animId)) {
                    this.lockInput = false;
                    if (this.side == 0) {
                        this.ballX = 79;
                    } else {
                        this.ballX = 134;
                    }
                    playerMove = 1;
                    this.animId = 49;
                    AnimationData.resetFrame(this.animId);
                    AnimationData.playAnim(this.animId);
                    AnimationData.resetFrame(this.animId + 1);
                    AnimationData.playAnim(this.animId + 1);
                }
                break;
            case 1:
                // Idle loops by restarting animation 49 whenever it stops.
                AnimationData.advanceAnim(this.animId, false);
                AnimationData.advanceAnim(this.animId + 1, false);
                if (AnimationData.isStopped(this.animId)) {
                    playerMove = 1;
                    this.animId = 49;
                    AnimationData.resetFrame(this.animId);
                    AnimationData.playAnim(this.animId);
                    AnimationData.resetFrame(this.animId + 1);
                    AnimationData.playAnim(this.animId + 1);
                }
                break;
            case 0:
                // The run-in advances only in phase 1; after a hit, animation 47 is reset and
                // holds its frame.
                if (phase == 1) {
                    AnimationData.advanceAnim(this.animId, false);
                    AnimationData.advanceAnim(this.animId + 1, false);
                    if (AnimationData.isStopped(this.animId)) {
                        playerMove = 1;
                        this.animId = 49;
                        AnimationData.resetFrame(this.animId);
                        AnimationData.playAnim(this.animId);
                        AnimationData.resetFrame(this.animId + 1);
                        AnimationData.playAnim(this.animId + 1);
                    }
                }
                break;
        }
    }

    /**
     * Applies at most one queued key per tick, in the order 1, 3, 2, then clears its flag. side
     * changes at once, while ballX changes only when the move animation stops. A key that gives no
     * move still clears the lockInput that onKeyReleased set.
     */
    private void handleCommands() {
        if (this.key1Pressed) {
            this.onDigitKey(49);
            SoundManager.play(2, false);
            // Key 1 moves left only from the centre; key 3 likewise moves right only from the
            // centre.
            if (side == 0) {
                side = 1;
                playerMove = 2;
                this.animId = 51;
                AnimationData.resetFrame(this.animId);
                AnimationData.playAnim(this.animId);
                AnimationData.resetFrame(this.animId + 1);
                AnimationData.playAnim(this.animId + 1);
            } else {
                lockInput = false;
            }
            this.key1Pressed = false;
        } else if (this.key3Pressed) {
            this.onDigitKey(51);
            SoundManager.play(2, false);
            if (this.side == 0) {
                this.side = 2;
                this.playerMove = 3;
                this.animId = 54;
                AnimationData.resetFrame(this.animId);
                AnimationData.playAnim(this.animId);
                AnimationData.resetFrame(this.animId + 1);
                AnimationData.playAnim(this.animId + 1);
            } else {
                this.lockInput = false;
            }
            this.key3Pressed = false;
        } else if (this.key2Pressed) {
            this.onDigitKey(50);
            SoundManager.play(2, false);
            // Key 2 returns to the centre: from the left with the move-right animation 54, and
            // from the right with the move-left animation 51.
            if (this.side == 1) {
                this.side = 0;
                this.playerMove = 3;
                this.animId = 54;
                AnimationData.resetFrame(this.animId);
                AnimationData.playAnim(this.animId);
                AnimationData.resetFrame(this.animId + 1);
                AnimationData.playAnim(this.animId + 1);
            } else if (this.side == 2) {
                this.side = 0;
                this.playerMove = 2;
                this.animId = 51;
                AnimationData.resetFrame(this.animId);
                AnimationData.playAnim(this.animId);
                AnimationData.resetFrame(this.animId + 1);
                AnimationData.playAnim(this.animId + 1);
            } else {
                this.lockInput = false;
            }
            this.key2Pressed = false;
        }
    }

    private void updateRows() {
        for (int idx = 0; idx < this.rowState.length; idx++) {
            switch (this.rowState[idx]) {
                case 0:
                    // rowsEntering is tested first. Row 0 only falls to state 0 after rowsEntering
                    // is false, so rowPos[idx - 1] is never read for it.
                    if (this.rowsEntering &&
                      this.rowPos[idx - 1] >= this.rowEntryY) {
                        // An entering row gets a fresh pattern, and rowCount counts entered rows
                        // so that the end of the round can be detected.
                        this.rowState[idx] = 1;
                        this.assignPattern(idx * 3);
                        this.rowCount++;
                    }
                    break;
                case 1:
                    // Rows move speed + 2 px per tick.
                    this.rowPos[idx] += (this.speed + 2);
                    for (int sub = 0; sub < 3; sub++) {
                        this.players[sub + idx * 3].update();
                        // Between y 103 and 138, a shown sprite in the player's lane switches to
                        // mode 2 and animation 63.
                        if (this.rowPos[idx] >= 103 &&
                          this.rowPos[idx] <= 138) {
                            if (this.side == sub &&
                              this.players[sub + idx * 3].mode == 1) {
                                this.players[sub + idx * 3].mode = 2;
                                this.players[sub + idx * 3].start(63);
                            }
                        }
                        if (this.rowPos[idx] >= 128 &&
                          this.rowPos[idx] <= 158) {
                            if (this.side == sub &&
                              this.players[sub + idx * 3].mode == 2) {
                                // A sprite still in mode 2 in the player's lane between y 128 and
                                // 158 hits the player, unless a lane move is playing. boost is set
                                // only at exactly 128; otherwise aimOffset is half the overshoot,
                                // so rowPos 150 gives (150 - 128) / 2 = 11.
                                if (this.playerMove != 2 && this.playerMove != 3) {
                                    if (this.rowPos[idx] == 128) {
                                        this.boost = true;
                                    } else {
                                        this.boost = false;
                                        this.frontRowOnTop = false;
                                        this.aimOffset =
                                          (this.rowPos[idx] - 128) / 2;
                                    }
                                    // The ball starts 3 px right of the player at y 139, and the
                                    // hitting sprite is recorded so that draw offsets only that
                                    // sprite.
                                    this.shotActive = true;
                                    this.ballPosX = this.ballX + 3;
                                    this.ballPosY = 139;
                                    this.shotPlayer = sub + idx * 3;
                                    this.phase = 2;
                                    this.playerMove = 0;
                                    this.animId = 47;
                                    AnimationData.resetFrame(this.animId);
                                }
                            }
                        }
                    }
                    // Past y 133, the row is drawn above the player unless a hit is playing. When
                    // this is the last row to have entered (rowsDone is rowCount - 1), input is
                    // locked so onKeyReleased queues no new lane move.
                    if (this.rowPos[idx] > 133) {
                        if (!this.shotActive) {
                            this.frontRowOnTop = true;
                        }
                        if (this.rowsDone == this.rowCount - 1) {
                            lockInput = true;
                        }
                    }
                    // A row leaves at y 235 (not during a hit). While rows still enter, the rows
                    // shift forward. Afterwards the row is parked, and once every entered row is
                    // done, the player is sent back to the centre and phase 2 begins.
                    if (this.rowPos[idx] >= 235 && !this.shotActive) {
                        this.frontRowOnTop = false;
                        this.rowsDone++;
                        if (!this.rowsEntering) {
                            this.rowState[idx] = 0;
                            if (this.rowCount == this.rowsDone) {
                                // The return to the centre uses the opposite-direction animation:
                                // 54 from the left, 51 from the right. side becomes 0 at once, and
                                // ballX follows when the animation stops.
                                switch (this.side) {
                                    case 1:
                                        this.side = 0;
                                        this.playerMove = 3;
                                        this.animId = 54;
                                        AnimationData.resetFrame(this.animId);
                                        AnimationData.playAnim(this.animId);
                                        AnimationData.resetFrame
                                          (this.animId + 1);
                                        AnimationData.playAnim
                                          (this.animId + 1);
                                        break;
                                    case 2:
                                        this.side = 0;
                                        this.playerMove = 2;
                                        this.animId = 51;
                                        AnimationData.resetFrame(this.animId);
                                        AnimationData.playAnim(this.animId);
                                        AnimationData.resetFrame
                                          (this.animId + 1);
                                        AnimationData.playAnim
                                           (this.animId + 1);
                                }
                                // Phase 2 without shotActive keeps scrolling until the final
                                // segment arrives and the kick starts.
                                this.phase = 2;
                            }
                        } else {
                            // Shift rows up and recycle the first row's sprites as the last row.
                            this.leftPlayer = this.players[0];
                            this.centerPlayer = this.players[1];
                            this.rightPlayer = this.players[2];
                            // Rows 1 and 2 move into slots 0 and 1 with their sprites; slot 2
                            // becomes a waiting row at -40 that reuses row 0's sprites.
                            this.rowState[idx] = this.rowState[idx + 1];
                            this.rowPos[idx] = this.rowPos[idx + 1];
                            for (int sub = 0; sub < 3; sub++) {
                                this.players[sub] =
                                        this.players[sub + 3];
                            }
                            this.rowState[idx + 1] = this.rowState[idx + 2];
                            this.rowPos[idx + 1] = this.rowPos[idx + 2];
                            for (int sub = 3; sub < 6; sub++) {
                                this.players[sub] =
                                        this.players[sub + 3];
                            }
                            this.rowState[idx + 2] = 0;
                            this.rowPos[idx + 2] = -40;
                            this.players[6] = this.leftPlayer;
                            this.players[7] = this.centerPlayer;
                            this.players[8] = this.rightPlayer;
                            // Recycled sprites get their lane x back and stay hidden until
                            // assignPattern sets a formation when the row enters.
                            this.players[6].offset = 79;
                            this.players[6].setChannels(5);
                            this.players[6].mode = 0;
                            this.players[7].offset = 24;
                            this.players[7].setChannels(5);
                            this.players[7].mode = 0;
                            this.players[8].offset = 134;
                            this.players[8].setChannels(5);
                            this.players[8].mode = 0;
                            break;
                        }
                    }
            }
        }
    }

    /**
     * Runs only while scrolling is set: it updates the meter, recycles segment 0 once it reaches y
     * 190, and stops when the final segment reaches y -16, starting the kick.
     */
    private void scrollSegments() {
        if (!this.scrolling) {
            return;
        }
        // Progress meter, capped at 99 percent of the bar.
        if (this.phase != 2) {
            // Level 0: meterMax is 973; after 100 ticks meterAccum is 600, and 600 * 100 / 973 =
            // 61, so meter sits 61 px above meterBase. In phase 2 the meter is pinned 99 px up.
            this.meterAccum += (this.speed - 2);
            this.meter =
                meterBase -
                ((this.meterAccum * 100 / this.meterMax > 100) ? 99 :
                (this.meterAccum * 100 / this.meterMax));
        } else {
            this.meter = meterBase - 99;
        }
        for (int idx = 0; idx < this.segmentActive.length; idx++) {
            // When segment 0 reaches y 190, segment 1 takes its place and a new segment goes 210
            // px above it: positions 192 and -18 become -18 and -228.
            if (this.segmentActive[idx] && this.recyclingSegments &&
              this.segmentPos[idx] >= 190 && idx == 0) {
                if (this.segmentsRecycled < this.stepLimit) {
                    this.segmentActive[idx] =
                            this.segmentActive[idx + 1];
                    this.segmentPos[idx] =
                           this.segmentPos[idx + 1];
                    this.segmentActive[idx + 1] = true;
                    this.segmentPos[idx + 1] =
                        -210 + this.segmentPos[idx];
                    ++this.segmentsRecycled;
                } else {
                    this.segmentActive[idx] = this.segmentActive[idx + 1];
                    this.segmentPos[idx] = this.segmentPos[idx + 1];
                    this.segmentActive[idx + 1] = true;
                    this.segmentState[idx + 1] = 1;
                    this.segmentHeight[idx + 1] = 194;
                    this.segmentPos[idx + 1] =
                      -194 + this.segmentPos[idx];
                    this.recyclingSegments = false;
                }
            }
            // After the last recycle, a segment passing y 70 ends row entry.
            if (this.segmentState[idx] != 1) {
                this.segmentPos[idx] += (this.speed - 2);
                if (this.segmentsRecycled == this.stepLimit &&
                  this.segmentPos[idx] >= 70) {
                    this.rowsEntering = false;
                }
            } else {
                // The final segment scrolls in until its y reaches -16; then scrolling stops and
                // kick animation 57 starts, which tick's phase 2 case plays before flying the
                // ball.
                AnimationData.advanceAnim(1, false);
                if (this.segmentPos[idx] < -16) {
                    this.segmentPos[idx] += (this.speed - 2);
                } else {
                    this.scrolling = false;
                    this.playerMove = 4;
                    this.animId = 57;
                    AnimationData.resetFrame(this.animId);
                    AnimationData.playAnim(this.animId);
                }
            }
        }
    }

    /**
     * Painted back to front: backdrop, rows, flight ball, player, hit ball, front row on top,
     * status bar, meter, then the phase overlay.
     */
    @Override
    public final void draw(final SpriteSheet sheet) {
        this.drawSegments(sheet);
        // While frontRowOnTop is set, row 0 is skipped here and drawn after the player instead.
        for (int idx = 0; idx < this.rowState.length; idx++) {
            if ((!this.frontRowOnTop ||
              (this.frontRowOnTop && idx != 0))
              && this.rowState[idx] == 1) {
                for (int sub = 0; sub < 3; sub++) {
                    if (this.players[sub + idx * 3].mode != 0) {
                        // The test reduces to shotActive and shotPlayer being this sprite, so only
                        // the sprite that hit is shifted by shotOffset.
                        if (this.shotActive &&
                          (!this.shotActive ||
                          this.shotPlayer == sub + idx * 3)) {
                            this.players[sub + idx * 3].paint(sheet,
                                    this.players[sub + idx * 3].offset,
                                    this.rowPos[idx] + this.shotOffset);
                        } else {
                            this.players[sub + idx * 3].paint(sheet,
                                    this.players[sub + idx * 3].offset,
                                    this.rowPos[idx]);
                        }
                    }
                }
            }
        }
        // Flight ball: the part 31 frame from spriteIds at the current table step.
        if (this.showBall) {
            AnimationData.drawPart(sheet, 31,
              this.spriteIds[this.currentIndex], this.ballPosX, this.ballPosY);
        }
        this.drawPlayerSprite(sheet);
        if (this.shotActive) {
            AnimationData.drawAnim(sheet, 6, this.ballPosX, this.ballPosY, 0);
        }
        // The first row is drawn over the player while it passes the corner.
        if (this.frontRowOnTop) {
            for (int idx = 0; idx < 3; idx++) {
                if (this.players[idx].mode != 0) {
                    this.players[idx].paint(sheet,
                         this.players[idx].offset, this.rowPos[0]);
                }
            }
        }
        this.drawStatusBar(sheet);
        this.drawHud(sheet);
        // Phases 2 and 0 draw their own panel; phase 0 adds the intro text lines, spaced by font
        // height + 3 as computed in reset.
        switch (this.phase) {
            case 1:
            case 4:
            case 5:
            case 6:
                super.draw(sheet);
                break;
            case 2:
                this.drawPanel(sheet, 0, (byte) 0, false);
                break;
            case 0:
                this.drawPanel(sheet, 1, (byte) 0, false);
                for (int idx = 0; idx < MenuScreen.visibleRows &&
                  idx < MenuScreen.items.length; idx++) {
                    MenuScreen.titleFont.draw(sheet,
                     MenuScreen.barX, MenuScreen.barY + idx * (MenuScreen.titleFont.height + 3), MenuScreen.items[idx]);
                }
                break;
        }
    }

    /**
     * Clears the 176 x 208 screen, then draws each active segment at its y. A normal segment is a
     * 4 by 2 grid of part 19 tiles; the final one is two rows of animation 1 across all columns,
     * with group 8 drawn over them.
     */
    private void drawSegments(final SpriteSheet sheet) {
        sheet.setColor(0);
        sheet.fillRect(0, 0, 176, 208);
        for (int idx = 0; idx < this.segmentActive.length; idx++) {
            if (this.segmentActive[idx]) {
                if (this.segmentState[idx] == 0) {
                    for (int sub = 0; sub < 4; sub++) {
                        for (int inner = 0; inner < 2; inner++) {
                            AnimationData.drawBackdrop(sheet, 19,
                              0 + AnimationData.partWidths[19] * inner,
                              0 + AnimationData.partHeights[19] * sub +
                              this.segmentPos[idx]);
                        }
                    }
                } else {
                    for (int sub = 0; sub < 2; sub++) {
                        for (int inner = 0; inner < this.columnX.length;
                          inner++) {
                            // The second row of animation 1 is drawn one animation height above
                            // the first, which is at y 39.
                            AnimationData.drawAnim(sheet,
                             1, this.columnX[inner],
                             39 -
                             AnimationData.animHeight[1] * sub +
                             this.segmentPos[idx], 0);
                        }
                    }
                    AnimationData.drawGroup(sheet, 8, 0,
                      this.segmentPos[idx], 0);

                    // Keeper animation for the shot side chosen in reset, drawn at the centre lane.
                    if (this.shotSide == 0) {
                        AnimationData.drawAnim(sheet,
                          68, 79, 95 + this.segmentPos[idx], 0);
                    } else {
                        AnimationData.drawAnim(sheet,
                          69, 79, 95 + this.segmentPos[idx], 0);
                    }
                }
            }
        }
    }

    /**
     * Draws a vertical bar right-aligned to x 171: top cap frame 220, 29 middle frames 221 and
     * bottom cap 222. Then it draws 1 px lines of frame 231 at the 100 percent mark and frame 230
     * at meter.
     */
    private void drawHud(final SpriteSheet sheet) {
        AnimationData.drawPart(sheet, 28, 220,
          171 - AnimationData.frameWidth[220],
          3 + AnimationData.partHeights[29] + 10);
        for (int idx = 0; idx < 29; idx++) {
            AnimationData.drawPart(sheet, 28,
             221, 171 - AnimationData.frameWidth[221],
              3 + AnimationData.partHeights[29] + 10 +
              AnimationData.frameHeight[220] +
             AnimationData.frameHeight[221] * idx);
        }
        AnimationData.drawPart(sheet, 28, 222,
          171 - AnimationData.frameWidth[222],
         3 + AnimationData.partHeights[29] + 10 +
          AnimationData.frameHeight[220] +
          AnimationData.frameHeight[221] * 29);
        sheet.drawRegion(28, meterX,
          3 + AnimationData.partHeights[29] + 10 + 16,
            AnimationData.frameWidth[231], 1,
            AnimationData.frameOffsetX[231],
            AnimationData.frameOffsetY[231]);
        sheet.drawRegion(28, meterX, this.meter,
          AnimationData.frameWidth[230], 1,
          AnimationData.frameOffsetX[230],
          AnimationData.frameOffsetY[230]);
    }

    /**
     * Draws the player at ballX, y 133 as two layers, animId + 1 first and animId over it. In the
     * run-in move, the first layer is hidden during a hit and the top layer drops by aimOffset;
     * the kick draws one layer only.
     */
    private void drawPlayerSprite(final SpriteSheet sheet) {
        switch (this.playerMove) {
            case 0:
                if (!this.shotActive) {
                    AnimationData.drawAnim(sheet,
                      this.animId + 1, this.ballX, 133, 0);
                }
                AnimationData.drawAnim(sheet,
                  this.animId, this.ballX, 133 + this.aimOffset, 0);
                break;
            case 1:
                AnimationData.drawAnim(sheet, this.animId + 1,
                  this.ballX, 133, 0);
                AnimationData.drawAnim(sheet, this.animId, this.ballX, 133, 0);
                break;
            case 2:
                AnimationData.drawAnim(sheet, this.animId + 1,
                  this.ballX, 133, 0);
                AnimationData.drawAnim(sheet, this.animId, this.ballX, 133, 0);
                break;
            case 3:
                AnimationData.drawAnim(sheet, this.animId + 1,
                  this.ballX, 133, 0);
                AnimationData.drawAnim(sheet, this.animId, this.ballX, 133, 0);
                break;
            case 4:
                AnimationData.drawAnim(sheet, this.animId, this.ballX, 133, 0);
                break;
        }
    }

    /**
     * Keys act only on release. Phases 0, 2 and 5 ignore them, and phase 4 has no case here.
     */
    @Override
    public final void onKeyReleased(final int key) {
        switch (this.phase) {
            case 0:
                return;
            case 2:
                return;
            case 5:
                return;
            case 6:
                // Retry dialog: keys 52 or -3 select choice 0, 54 or -4 select choice 1, and 53 or
                // -5 confirm.
                switch (key) {
                    case -3:
                    case 52:
                        this.choice = 0;
                        break;
                    case -4:
                    case 54:
                        this.choice = 1;
                        break;
                    case -5:
                    case 53:
                        // Choice 0 spends one retry and replays the level from the
                        // intro; the other choice moves to phase 5.
                        if (this.choice == 0) {
                            --this.retriesLeft;
                            AnimationData.resetFrame(3);
                            AnimationData.playAnim(3);
                            this.shotActive = false;
                            this.reset();
                            // Back to the intro with fresh level state; level is unchanged.
                            this.phase = 0;
                        } else {
                            this.phase = 5;
                        }
                        break;
                }
                break;
            case 1:
                // In phase 1, each key goes to the superclass unless input is locked; 49, 50 and
                // 51 queue a move only while idle, and lock input until handleCommands or the end
                // of the move clears it.
                if (!lockInput) {
                    super.onKeyReleased(key);
                    switch (key) {
                        case 49:
                            if (playerMove == 1) {
                                this.key1Pressed = true;
                                lockInput = true;
                            }
                            break;
                        case 50:
                            if (playerMove == 1) {
                                this.key2Pressed = true;
                                lockInput = true;
                            }
                            break;
                        case 51:
                            if (playerMove == 1) {
                                this.key3Pressed = true;
                                lockInput = true;
                            }
                    }
                }
        }
    }
}
