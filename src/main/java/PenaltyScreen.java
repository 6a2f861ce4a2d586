/** Mini-game: the player runs along the pitch and has to kick each approaching
 *  post with the matching key. */
public final class PenaltyScreen extends ConfirmDialogScreen
{
    /**
     * Per-post state: 0 while waiting to start, 1 while approaching the player, and 3 after a
     * wrong key or when the post reaches the player unkicked. Nothing in this class sets any other
     * value.
     */
    private byte[] itemStates;
    /**
     * Distance each post has travelled leftward from the right screen edge. drawItem places it at
     * x = 176 - position, so a post at 30 is drawn at x 146.
     */
    private int[] itemPositions;
    /**
     * Kind of each post. isCorrectKick compares it with key index 0, 1 or 2, and drawItem adds it
     * to frame 275 or 278.
     */
    private byte[] itemKinds;
    /**
     * Set to 5 + level in generateItems only while level is below 15, so from level 15 on it keeps
     * the value of the last generation below that level.
     */
    private byte itemCount;
    /**
     * Spacing between posts before the post width is added. generateItems lowers it by level / 5 *
     * 10 on each call while it is above 80, and the cuts add up across calls. For example, a call
     * at level 5 takes it to 90, and a second call at level 5 or 6 takes it to 80, where it stops.
     */
    private int baseGap = 100;
    /**
     * A post other than the first leaves state 0 only once the post before it has travelled at
     * least this far.
     */
    private int gapLimit = 0;
    /**
     * Two copies of the pitch backdrop. Lane 0 is the main one, and lane 1 is used only while lane
     * 0 nears the end of its run, so the two can hand over without a gap.
     */
    private boolean[] laneActive = new boolean[2];
    /**
     * Scroll distance of each backdrop lane. tick stops advancing a lane once it reaches 268.
     */
    private int[] lanePos = new int[2];
    /**
     * Number of strip tiles needed to cover the 176 px width, rounded up. With a 40 px tile this
     * is 4 + 1 = 5.
     */
    private int tileCount = 176 / AnimationData.animWidth[1]
                          + (176 % AnimationData.animWidth[1] != 0 ? 1 : 0);
    /**
     * One tile more than tileCount, so the strip still covers the width while its leftmost tile is
     * partly off screen.
     */
    private int[] scrollOffsets = new int[tileCount + 1];
    /**
     * Player animation state: 0 start, 1 opening animation 70, 2 running loop 72, 3 fall after a
     * miss, 4 end-of-round animation 74, and 5 and 6 the two alternating kicks.
     */
    private byte subState = 0;
    /**
     * Speed at level 0. reset and the end of each kick add level / 5 to it.
     */
    private byte baseSpeed = 8;
    /**
     * Pixels per tick that posts and lanes move. It is set to 15 during kick and fall animations.
     */
    private byte runSpeed;
    /**
     * Set once currentItem reaches itemCount. It makes the running loop switch to the end
     * animation 74.
     */
    private boolean allPassed = false;
    /**
     * Holds -1 before the first kick of a round, then 5 or 6 after each correct kick. It chooses
     * both the next kick animation and the fall animation in isCorrectKick.
     */
    private byte lastKick = -1;
    /**
     * Set in onKeyReleased when the current post is within reach at the moment of the key press.
     * checkInput accepts a key only while it is set.
     */
    private boolean kickPending = false;
    /**
     * True from a correct kick until that kick animation ends. While it is set, tick tests posts
     * for having passed the player instead of for running into him.
     */
    private boolean kickDone = false;
    /**
     * Index of the post that the next key press is judged against.
     */
    private int currentItem = 0;
    /**
     * Cleared when a fall has run far enough or the round ends. While it is false, neither lanes
     * nor posts move.
     */
    private boolean scrolling = true;
    /**
     * Length in ticks of the phase 0 intro wait.
     */
    private int waitTimer = 20;
    /**
     * Ticks counted before the first post starts, up to 20.
     */
    private int idleCount;


    // constructor
    public PenaltyScreen(SceneManager sceneManager, GameData gameData)
    {
        super(sceneManager, gameData);
        // Field initializers have already sized scrollOffsets and set baseGap to 100 by this
        // point, and reset depends on both.
        reset();
        // Only lane 0 starts active, at the beginning of its run.
        laneActive[0] = true;
        lanePos[0] = 0;
    }


    // checks a pending key press against the kind of the next post
    private void checkInput()
    {
        // At most one key flag is handled per tick, checked in the order key1Pressed, key2Pressed,
        // key3Pressed, which stand for post kinds 0, 1 and 2. Each flag is cleared even when no
        // kick is pending, so a press made while no post is in reach is dropped.
        if (key1Pressed)
        {
            key1Pressed = false;
            if (!kickPending)
                return;

            // A correct kick alternates between kick animations 42 and 43 by way of lastKick.
            // runSpeed stays 15 until the kick animation ends in tick.
            if (isCorrectKick(0))
            {
                runSpeed = 15;
                // With kickPending cleared and kickDone set, onKeyReleased cannot set kickPending
                // again until the kick animation ends, so further presses are ignored.
                kickPending = false;
                kickDone = true;

                if (lastKick == 6)
                {
                    lastKick = 5;
                    subState = 5;
                    selectedOption = 42;
                }
                else
                {
                    lastKick = 6;
                    subState = 6;
                    selectedOption = 43;
                }

                // The kick animation restarts from its first frame so that tick's subState 5/6
                // branch can wait for it to stop.
                AnimationData.resetFrame(selectedOption);
                AnimationData.playAnim(selectedOption);
                SoundManager.play(2, false);
            }
            else
            {
                // When this miss sound plays, isCorrectKick has already started the fall animation
                // and put the post in state 3.
                SoundManager.play(1, false);
            }
            return;
        }

        // Same handling as for key 1, judged against post kind 1.
        if (key2Pressed)
        {
            key2Pressed = false;
            if (!kickPending)
                return;

            if (isCorrectKick(1))
            {
                runSpeed = 15;
                kickPending = false;
                kickDone = true;

                if (lastKick == 6)
                {
                    lastKick = 5;
                    subState = 5;
                    selectedOption = 42;
                }
                else
                {
                    lastKick = 6;
                    subState = 6;
                    selectedOption = 43;
                }

                AnimationData.resetFrame(selectedOption);
                AnimationData.playAnim(selectedOption);
                SoundManager.play(2, false);
            }
            else
            {
                SoundManager.play(1, false);
            }
            return;
        }

        // Same handling again, judged against post kind 2.
        if (key3Pressed)
        {
            key3Pressed = false;
            if (!kickPending)
                return;

            if (isCorrectKick(2))
            {
                runSpeed = 15;
                kickPending = false;
                kickDone = true;

                if (lastKick == 6)
                {
                    lastKick = 5;
                    subState = 5;
                    selectedOption = 42;
                }
                else
                {
                    lastKick = 6;
                    subState = 6;
                    selectedOption = 43;
                }

                AnimationData.resetFrame(selectedOption);
                AnimationData.playAnim(selectedOption);
                SoundManager.play(2, false);
            }
            else
            {
                SoundManager.play(1, false);
            }
        }
    }

    
    public final void tick()
    {
        // phase 0 is the intro wait, 1 is play, 4 follows a won round, and 5 and 6 follow a fall.
        // Phases 1, 4, 5 and 6 also run the base tick.
        switch (phase)
        {
            case 0:
            {
                // During the 20-tick wait, animation 3 loops because it is restarted whenever it
                // stops. Sound 5 plays once, guarded by soundPlayed.
                if (waitTimer > 0)
                {
                    waitTimer--;
                    if (!soundPlayed)
                    {
                        soundPlayed = true;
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
                else
                {
                    // Timer and sound flag are rearmed so that a retry, which returns to phase 0,
                    // gets the full wait and the sound again.
                    waitTimer = 20;
                    soundPlayed = false;
                    AnimationData.resetFrame(3);
                    AnimationData.playAnim(3);
                    phase = 1;
                }
                break;
            }

            case 1:
            {
                super.tick();

                // No key is judged while the fall animation plays.
                if (subState != 3)
                    checkInput();

                switch (subState)
                {
                    // Reached at the start of each round. One frame of animations 70 and 71 is
                    // advanced, and the round's flags are cleared.
                    case 0:
                        subState = 1;
                        AnimationData.advanceAnim(selectedOption, false);
                        AnimationData.advanceAnim(selectedOption + 1, false);
                        kickDone = false;
                        scrolling = true;
                        allPassed = false;
                        break;
                    case 1:
                        AnimationData.advanceAnim(selectedOption, false);
                        AnimationData.advanceAnim(selectedOption + 1, false);
                        // Only the primary animation is checked. Its partner at selectedOption + 1
                        // is restarted together with it, so the two stay in step.
                        if (AnimationData.isStopped(selectedOption))
                        {
                            subState = 2;
                            selectedOption = 72;
                            AnimationData.resetFrame(selectedOption);
                            AnimationData.playAnim(selectedOption);
                            AnimationData.resetFrame(selectedOption + 1);
                            AnimationData.playAnim(selectedOption + 1);
                        }
                        break;
                    case 2:
                        AnimationData.advanceAnim(selectedOption, false);
                        AnimationData.advanceAnim(selectedOption + 1, false);
                        if (AnimationData.isStopped(selectedOption))
                        {
                            // The running loop repeats animation 72 until every post has passed,
                            // then plays 74 once.
                            if (!allPassed)
                            {
                                subState = 2;
                                selectedOption = 72;
                            }
                            else
                            {
                                subState = 4;
                                selectedOption = 74;
                            }
                            AnimationData.resetFrame(selectedOption);
                            AnimationData.playAnim(selectedOption);
                            AnimationData.resetFrame(selectedOption + 1);
                            AnimationData.playAnim(selectedOption + 1);
                        }
                        break;
                    case 3:
                        // During a fall only the single fall animation advances, and drawCharacter
                        // draws no partner in this state.
                        AnimationData.advanceAnim(selectedOption, false);
                        if (AnimationData.isStopped(selectedOption))
                        {
                            // A non-zero retriesLeft leads to phase 6, where the player may spend
                            // one to retry; otherwise the game goes to phase 5.
                            if (retriesLeft != 0)
                                phase = 6;
                            else
                                phase = 5;
                        }
                        break;
                    case 4:
                        AnimationData.advanceAnim(selectedOption, false);
                        AnimationData.advanceAnim(selectedOption + 1, false);
                        if (AnimationData.isStopped(selectedOption))
                        {
                            // Round won: movement stops, the player returns to animation 70, and
                            // phase 4 starts together with animations 2 and 5.
                            scrolling = false;
                            subState = 0;
                            selectedOption = 70;
                            AnimationData.resetFrame(selectedOption);
                            AnimationData.playAnim(selectedOption);
                            AnimationData.resetFrame(selectedOption + 1);
                            AnimationData.playAnim(selectedOption + 1);
                            phase = 4;
                            AnimationData.resetFrame(2);
                            AnimationData.playAnim(2);
                            AnimationData.resetFrame(5);
                            AnimationData.playAnim(5);
                        }
                        break;
                    case 5:
                    case 6:
                        AnimationData.advanceAnim(selectedOption, false);
                        if (AnimationData.isStopped(selectedOption))
                        {
                            // Running speed after a kick is the level's speed from reset, baseSpeed
                            // plus level / 5 up to level 14; for example, level 4 gives 8 + 0 = 8.
                            runSpeed = (byte)(baseSpeed + Math.min(level, 14) / 5);
                            kickDone = false;
                            subState = 2;
                            selectedOption = 72;
                            AnimationData.resetFrame(selectedOption);
                            AnimationData.playAnim(selectedOption);
                            AnimationData.resetFrame(selectedOption + 1);
                            AnimationData.playAnim(selectedOption + 1);
                        }
                        break;
                }

                // Nothing moves on the start tick or after scrolling is cleared.
                if (subState != 0 && scrolling)
                {
                    for (int i = 0; i < laneActive.length; i++)
                    {
                        if (laneActive[i])
                        {
                            // Example: with lane 0 at 80, 268 - 80 = 188 < 196, so lane 1 is
                            // placed at -(176 + 12) = -188 behind it. The placement is recomputed
                            // every tick, and when lane 0 reaches 268 it works out to 0. Lane 0
                            // then takes that position and lane 1 is freed.
                            if (268 - lanePos[i] < 196 && i == 0)
                            {
                                laneActive[i + 1] = true;
                                lanePos[i + 1] = - (176 + (92 - lanePos[i]));
                                if (lanePos[i] >= 268)
                                {
                                    laneActive[i] = laneActive[i + 1];
                                    lanePos[i] = lanePos[i + 1];
                                    laneActive[i + 1] = false;
                                }
                            }
                            if (lanePos[i] < 268)
                            {
                                // scrollTiles runs once for each moving lane, so while both lanes
                                // are active the tiles move 10 px in one tick.
                                scrollTiles();
                                lanePos[i] += runSpeed;
                            }
                        }
                    }

                    for (int i = 0; i < itemStates.length; i++)
                    {
                        switch (itemStates[i])
                        {
                            case 0:
                                // The first post starts after idleCount has counted 20 ticks.
                                if (i == 0)
                                {
                                    if (idleCount >= 20)
                                    {
                                        itemStates[i] = 1;
                                        break;
                                    }
                                    else
                                    {
                                        idleCount++;
                                        break;
                                    }
                                }
                                else
                                {
                                    // Later posts wait until the one before is gapLimit ahead.
                                    // While the random roll gives 0 the post stays waiting and is
                                    // rolled again next tick, which lengthens some gaps.
                                    if (itemPositions[i - 1] >= gapLimit)
                                    {
                                        itemStates[i] = (byte)GameView.nextRandom(2);
                                        break;
                                    }
                                }
                                break;
                            case 1:
                                itemPositions[i] += runSpeed;
                                // After a correct kick, or once all posts have gone by, a moving
                                // post counts as passed when its right edge (176 - position + post
                                // width) is left of the player's right edge (48 + the current
                                // animation's width). The currentItem <= i test keeps an already
                                // counted post from moving currentItem on again.
                                if (kickDone || allPassed)
                                {
                                    if (176 - itemPositions[i] + AnimationData.frameWidth[275] <
                                        (32 + 16) + AnimationData.groupWidths[selectedOption]
                                        && currentItem <= i)
                                    {
                                        currentItem++;
                                        if (currentItem == itemCount)
                                            allPassed = true;
                                    }
                                    break;
                                }
                                // Otherwise a collision is detected when the current post's centre
                                // comes within 10 px of the player's right edge. For example, with
                                // a 30 px player and a 20 px post, 68 >= 186 - position holds from
                                // position 118, and the fall animation 44 then plays at speed 15.
                                if ((32 + 16) + AnimationData.groupWidths[selectedOption] - 10 >=
                                    (176 - itemPositions[currentItem] + (AnimationData.frameWidth[275] / 2))
                                    && i == currentItem)
                                {
                                    runSpeed = 15;
                                    selectedOption = 44;
                                    AnimationData.resetFrame(selectedOption);
                                    AnimationData.playAnim(selectedOption);
                                    subState = 3;
                                    itemStates[currentItem] = 3;
                                }
                                break;
                            case 3:
                                // A struck post keeps sliding while the fall is in its early
                                // frames: up to frame 2 after a collision (44) and up to frame 5
                                // after a wrong key (45 or 46). After that the world stops.
                                int limit = selectedOption == 44 ? 2 : 5;
                                if (AnimationData.getFrameIndex(selectedOption) <= limit)
                                {
                                    itemPositions[i] += runSpeed;
                                    break;
                                }
                                scrolling = false;
                                break;
                        }
                    }
                }
                break;
            }
            case 4:
            {
                super.tick();
                // When the base tick has put phase back to 0, the next level starts at once in
                // phase 1 and skips the intro wait.
                if (phase == 0)
                {
                    level++;
                    reset();
                    phase = 1;
                    return;
                }
                break;
            }
            case 5:
            case 6:
            {
                super.tick();
                break;
            }
        }
    }

    
    private void scrollTiles()
    {
        // Step 1: subtract the scroll speed from every tile
        for (int i = 0; i < scrollOffsets.length; i++)
        {
            // Tiles move a fixed 5 px per call, whatever runSpeed is.
            scrollOffsets[i] -= 5;
        }

        // Step 2: once the first tile has scrolled fully off screen, recycle it.
        if (scrollOffsets[0] <= -AnimationData.animWidth[1])
        {
            // After the shift loop, collected holds the last index, which is where the recycled
            // tile goes. Example: with 40 px tiles laid out from 0, eight calls bring tile 0 to
            // -40, which triggers the shift.
            int collected;

            // Shift the tiles down by one
            for (collected = 0; collected < scrollOffsets.length - 1; collected++)
            {
                scrollOffsets[collected] = scrollOffsets[collected + 1];
            }

            // Append a new tile after the last one:
            //   newX = x_of_second_to_last + tileWidth
            scrollOffsets[collected] = scrollOffsets[collected - 1] + AnimationData.animWidth[1];
        }
    }


    /**
     * Returns whether the key index matches the current post's kind. On a mismatch it also starts
     * the fall: animation 46 after kick 6, otherwise 45 (also before any kick), with subState 3
     * and the post set to state 3.
     */
    private boolean isCorrectKick(int kick)
    {
        boolean correct = false;

        if (kick == itemKinds[currentItem])
        {
            correct = true;
        }
        else
        {
            runSpeed = 15;
            if (lastKick == 6)
            {
                selectedOption = 46;
            }
            else
            {
                selectedOption = 45;
            }

            AnimationData.resetFrame(selectedOption);
            AnimationData.playAnim(selectedOption);

            subState = 3;
            itemStates[currentItem] = 3;
        }

        return correct;
    }

    
    // set up the game 
    private void reset()
    {
        // Intro text box of 127 x 29 px, holding as many rows as fit at height + 3 px each. With
        // font height 10 that is 29 / 13 = 2 rows, and barY = 170 + (29 - 23) / 2 = 173.
        MenuScreen.barWidth = 127;
        MenuScreen.barHeight = 29;
        MenuScreen.visibleRows = MenuScreen.barHeight / (MenuScreen.titleFont.height + 3);
        MenuScreen.barX = 32 + 15;
        MenuScreen.barY = 162 + (8 + (MenuScreen.barHeight - (MenuScreen.visibleRows * MenuScreen.titleFont.height + 3)) / 2);
        // toCharArray gives wrapText a fresh array, so any newline it overwrites with a space does
        // not alter the literal.
        MenuScreen.items = MenuScreen.titleFont.wrapText("Beat the posts towards the goal!".toCharArray(), MenuScreen.barWidth);
        idleCount = 0;
        // generateItems reads level, so level must already hold the round's value when reset is
        // called.
        generateItems();
        // From level 15 on, runSpeed keeps the value set at level 14, which is 8 + 2 = 10.
        if (level < 15)
        {
            runSpeed = (byte)(baseSpeed + level / 5);
        }
        allPassed = false;
        lastKick = -1;
        kickPending = false;
        kickDone = false;
        currentItem = 0;
        scrolling = true;
        // Tiles start side by side from x 0, one tile width apart.
        for (int i = 0; i < scrollOffsets.length; i++)
        {
            scrollOffsets[i] = 0 + i * AnimationData.animWidth[1];
        }
        // Each round opens on animation 70 with its partner 71, and tick's subState 1 waits for it
        // to end.
        selectedOption = 70;
        AnimationData.resetFrame(selectedOption);
        AnimationData.playAnim(selectedOption);
        AnimationData.resetFrame(selectedOption + 1);
        AnimationData.playAnim(selectedOption + 1);
    }


    // generate items for the level
    private void generateItems()
    {
        if (baseGap > 80)
        {
            baseGap -= level / 5 * 10;
        }
        // With baseGap 100 and a 20 px post, the next post starts once the previous one has
        // travelled 120. Its right edge is then at 76, leaving 100 px to the new post at 176.
        gapLimit = baseGap + AnimationData.frameWidth[275];
        
        if (level < 15)
        {
            // Level 0 gives 5 posts and level 14 gives 19.
            itemCount = (byte)(5 + level);
        }
        itemStates = new byte[itemCount];
        itemPositions = new int[itemCount];
        itemKinds = new byte[itemCount];
        
        // Kinds 1, 1, 1 give run 0, 1, 2, and a further 1 makes run 3 and forces another roll. run
        // keeps counting through rejected rolls and resets only when a different kind comes up, so
        // no kind appears more than three times running.
        byte prevKind = -1;
        int run = 0;
        
        for (int i = 0; i < itemCount; i++)
        {
            itemStates[i] = 0;
            itemPositions[i] = 0;
            
            do
            {
                itemKinds[i] = (byte)GameView.nextRandom(3);
                if (prevKind != itemKinds[i])
                {
                    prevKind = itemKinds[i];
                    run = 0;
                }
                else
                {
                    run++;
                }
            }
            while (run > 2);
        }
    }

    
    /**
     * Draws the background and status bar first, then the posts and the player, then the current
     * phase's overlay on top.
     */
    public final void draw(SpriteSheet g)
    {
        drawBackground(g);
        drawStatusBar(g);
        
        // draw the character over the items, except in sub-state 5
        if (subState != 5)
        {
            for (int i = 0; i < itemCount; i++)
            {
                drawItem(g, i);
            }
            drawCharacter(g);
        }
        else  // items are drawn over the character
        {
            drawCharacter(g);
            for (int i = 0; i < itemCount; i++)
            {
                drawItem(g, i);
            }
        }
        
        switch (phase)
        {
            case 0:
                drawPanel(g, 1, (byte)0, false);
                // In phase 0 at most visibleRows wrapped intro lines are shown, each height + 3 px
                // below the last.
                for (int i = 0; i < MenuScreen.visibleRows && i < MenuScreen.items.length; i++)
                {
                    MenuScreen.titleFont.draw(g, MenuScreen.barX, MenuScreen.barY + i * (MenuScreen.titleFont.height + 3), MenuScreen.items[i]);
                }
                break;
            case 1:
            case 4:
            case 5:
            case 6:
                super.draw(g);
                break;
            case 2:
                drawPanel(g, 0, (byte)0, true);
                break;
        }
    }

    
    private void drawBackground(SpriteSheet g)
    {
        // fill the whole canvas
        g.setColor(0x000000);
        // Fills the whole 176 x 208 canvas black before the tiles are drawn over it.
        g.fillRect(0, 0, 176, 208);

        // scroll strip
        for (int i = 0; i < scrollOffsets.length; i++)
        {
            // Each tile is drawn at its scroll offset along the top edge.
            AnimationData.drawAnim(g, 1, scrollOffsets[i], 0, 0);
        }

        // net layers for each active parallax lane
        for (int i = 0; i < laneActive.length; i++)
        {
            if (laneActive[i])
            {
                // A backdrop copy is drawn only while part of it is still right of x 0. The copies
                // sit at 40 and 170 minus the lane's scroll.
                if (40 - lanePos[i] > -AnimationData.partWidths[24])
                {
                    AnimationData.drawBackdrop(g, 24, 40 - lanePos[i], 0);
                }
                if (170 - lanePos[i] > -AnimationData.partWidths[24])
                {
                    AnimationData.drawBackdrop(g, 24, 170 - lanePos[i], 0);
                }
                AnimationData.drawGroup(g, 12, 0 - lanePos[i], AnimationData.partHeights[24], 0);
                AnimationData.drawGroup(g, 10, 217 - lanePos[i], AnimationData.partHeights[24], 0);
                // Five copies of group 9 are placed edge to edge, below backdrop 24 and group 12.
                for (int j = 0; j < 5; j++)
                {
                    AnimationData.drawGroup(
                        g, 9, 
                        0 + AnimationData.groupWidths[9] * j - lanePos[i], 
                        AnimationData.partHeights[24] + AnimationData.groupHeights[12], 
                        0
                    );
                }
            }
        }
    }

    /**
     * Player is drawn at x 48. The start, running and end states draw an animation with its
     * partner at selectedOption + 1, while the fall draws only the single fall animation.
     */
    private void drawCharacter(SpriteSheet g)
    {
        switch (subState)
        {
            case 0:
            case 1:
            case 2:
            case 4:
                AnimationData.drawAnim(g, selectedOption, 48, 135, 0);
                AnimationData.drawAnim(g, selectedOption + 1, 48, 135, 0);
                break;
            case 3:
                AnimationData.drawAnim(g, selectedOption, 48, 135, 0);
                break;
            case 5:
                // In a kick state the kick animation is drawn when it is the current one.
                // Otherwise the running pair is drawn 8 px higher in state 5 and 8 px lower in
                // state 6.
                if (selectedOption == 42)
                {
                    AnimationData.drawAnim(g, 42, 48, 135, 0);
                }
                else
                {
                    AnimationData.drawAnim(g, 72, 48, 127, 0);
                    AnimationData.drawAnim(g, 73, 48, 127, 0);
                }
                break;
            case 6:
                if (selectedOption == 43)
                {
                    AnimationData.drawAnim(g, 43, 48, 135, 0);
                }
                else
                {
                    AnimationData.drawAnim(g, 72, 48, 143, 0);
                    AnimationData.drawAnim(g, 73, 48, 143, 0);
                }
                break;
        }
    }

    
    /**
     * Posts in state 0 are not drawn. Posts in state 1 stand with their bottom on the y 148 line.
     */
    private void drawItem(SpriteSheet g, int index)
    {
        int x = 176 - itemPositions[index];
        
        switch (itemStates[index])
        {
            case 1:
                AnimationData.drawPart(g, 13, 275 + (int)itemKinds[index], x, 148 - AnimationData.frameHeight[275]);
                break;
            case 3:
                // Once the current animation reaches frame 2, a struck post switches to its
                // knocked frame 278 + kind, with its bottom 11 px above the 148 line. Before that
                // it keeps its standing frame.
                if (AnimationData.getFrameIndex(selectedOption) >= 2)
                {
                    AnimationData.drawPart(g, 13, 278 + (int)itemKinds[index], x, 148 - AnimationData.frameHeight[278] - 11);
                    break;
                }
                AnimationData.drawPart(g, 13, 275 + (int)itemKinds[index], x, 148 - AnimationData.frameHeight[275]);
                break;
        }
    }

    
    /**
     * Key releases drive all input: phase 0 ignores them, phase 1 sets flags for checkInput to
     * judge on the next tick, and phase 6 runs the retry choice.
     */
    public final void onKeyReleased(int key)
    {
        switch (phase)
        {
            case 0:
                return;
            case 1:
                // phase is read again after the base handler, before any kick is set up.
                super.onKeyReleased(key);
                if (phase == 5 || subState == 3 || subState == 4 || phase == 6)
                    return;
                // The reach test is made when the key is released: 48 plus the player animation's
                // width must reach the post's x minus 10. A 30 px animation reaches 78, so a post
                // at x 88 or nearer counts.
                if (currentItem < itemCount && !kickDone)
                {
                    if ((32 + 16) + AnimationData.groupWidths[selectedOption] >=
                        (176 - itemPositions[currentItem] - 10))
                    {
                        kickPending = true;
                    }
                    else
                    {
                        kickPending = false;
                    }
                }
                switch (key)
                {
                    // 49, 50 and 51 are the character codes of '1', '2' and '3'.
                    case 49:
                        onDigitKey(key);
                        key1Pressed = true;
                        return;
                    case 50:
                        onDigitKey(key);
                        key2Pressed = true;
                        return;
                    case 51:
                        onDigitKey(key);
                        key3Pressed = true;
                        return;
                }
                return;
            case 6:
                switch (key)
                {
                    // 53 is '5', 52 is '4' and 54 is '6'. '5' or -5 confirms, '4' or -3 selects
                    // choice 0, and '6' or -4 selects choice 1.
                    case -5:
                    case 53:
                        // Choice 0 spends one retry and restarts the same level from the
                        // intro wait; choice 1 goes to phase 5.
                        if (choice == 0)
                        {
                            retriesLeft--;
                            // reset does not touch the lanes, so they are set here. Lane 0 goes
                            // back to 0 and lane 1 is cleared, and subState 0 makes the next play
                            // tick replay the round start.
                            AnimationData.resetFrame(3);
                            AnimationData.playAnim(3);
                            subState = 0;
                            reset();
                            laneActive[0] = true;
                            lanePos[0] = 0;
                            laneActive[1] = false;
                            phase = 0;
                            return;
                        }
                        phase = 5;
                        return;
                    case -3:
                    case 52:
                        choice = 0;
                        return;
                    case -4:
                    case 54:
                        choice = 1;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
