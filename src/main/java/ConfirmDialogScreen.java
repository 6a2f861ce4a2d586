/**
 * Runs a short sequence of screen states chosen by the public phase byte, which tick() advances
 * and draw() renders. Phases 1 and 2 show a ground strip with three buttons: onDigitKey lights
 * their markers and tick clears them a couple of ticks later. Phase 4 plays a 20-tick animation
 * and drops back to phase 0. Phase 5 counts down, saves progress through GameData, and hands over
 * to scene 12 with SkillMenuScreen's static fields filled in. Phase 6 draws a Yes/No prompt with
 * the retry count. State is shared with other screens through SceneManager.busyState and static
 * fields of MenuScreen and SkillMenuScreen, and all geometry comes from AnimationData frame sizes
 * on a 176-pixel-wide screen.
 */
public class ConfirmDialogScreen implements GameScreen {

    public SceneManager screenManager;
    private GameData gameData;

    /**
     * Selects both the tick behaviour and the drawing: 0 draws nothing, 1 and 2 the button strip,
     * 4 and 5 the animated panels, 6 the Yes/No prompt, and other values do nothing. Apart from
     * phase 4 resetting it to 0, nothing in this class assigns it, so callers set it directly.
     */
    public byte phase;

    /**
     * Holds one entry per button. pressed is 1 while the marker is lit and 0 otherwise, and
     * pressTimer counts ticks since it was lit so tick() can clear it.
     */
    private byte[] pressed    = new byte[3];
    private byte[] pressTimer = new byte[3];

    public BitmapFont font;
    /**
     * Zero-based level: drawStatusBar shows level + 1 capped at 99, and saveAndAdvance stores
     * level + 1 as progress.
     */
    public static int level;
    public int stepCounter = 0;
    private int countdown  = 0;
    /**
     * Used as an animation id: phase 5 resets and restarts that animation just before leaving.
     */
    public int selectedOption;

    public boolean key1Pressed = false;
    public boolean key2Pressed = false;
    public boolean key3Pressed = false;
    public boolean soundPlayed = false;

    /**
     * Added to frame 321 to pick the sprite drawn beside it in phase 6, so the initial 3 draws
     * frame 324.
     */
    public static int retriesLeft = 3;
    /**
     * 0 highlights Yes in phase 6; any other value highlights No.
     */
    public byte       choice;

    /**
     * Width of each of the two filled stretches in drawPanel: the screen width minus two frame-217
     * widths and the frame-218 width, halved. With both widths 20 that is (176 - 60) / 2 = 58.
     */
    public int panelFillWidth = (176 - (AnimationData.frameWidth[217] * 2 + AnimationData.frameWidth[218])) / 2;

    public ConfirmDialogScreen(SceneManager manager, GameData data) {
        screenManager = manager;
        gameData      = data;
        // Label font used by drawStatusBar for "LV" and the level number.
        font          = new BitmapFont((short) 11, GameData.LABEL_FONT_WIDTHS, (byte) 6, GameData.LABEL_FONT_CHARS);
    }

    /**
     * Only busyState 2 is consumed here, reset to 0; other values are left as they are.
     */
    public final void start() {
        switch (screenManager.busyState) {
            case 2:
                screenManager.busyState = 0;
                break;
        }
    }

    /**
     * Stops all sounds and hands over to scene 6 with busyState 1, the same route as the -7 soft
     * key but without changing slideOffset.
     */
    public final void stop() {
        SoundManager.stopAll();
        screenManager.busyState = 1;
        screenManager.setScene((byte) 6);
    }

    public final void pause() {}

    // Tick — each phase drives a different sequence

    public void tick() {
        switch (phase) {
            case 1:
            case 2:
                // Clear pressed markers after a short delay
                for (int i = 0; i < pressed.length; i++) {
                    // A lit marker lasts two ticks: the first tick after the press moves
                    // pressTimer from 0 to 1, and the next sees 1 and clears both. Only lit
                    // markers are counted, so idle buttons keep a zero timer.
                    if (pressed[i] == 1) {
                        if (pressTimer[i] == 1) {
                            pressTimer[i] = 0;
                            pressed[i]    = 0;
                        } else {
                            pressTimer[i]++;
                        }
                    }
                }
                break;

            case 4:
                // Runs animations 2 and 5 for 20 ticks, then returns to phase 0 with animation 5
                // reset and all button markers cleared. soundPlayed makes the sound play once per
                // run and is cleared so the next run plays it again.
                if (stepCounter < 20) {
                    if (!soundPlayed) {
                        soundPlayed = true;
                        SoundManager.play(3, false);
                    }
                    AnimationData.advanceAnim(2, false);
                    AnimationData.advanceAnim(5, false);
                    stepCounter++;
                    return;
                }
                soundPlayed = false;
                AnimationData.resetFrame(5);
                AnimationData.playAnim(5);
                stepCounter = 0;
                phase       = 0;
                for (int i = 0; i < pressed.length; i++) {
                    pressed[i]    = 0;
                    pressTimer[i] = 0;
                }
                break;

            case 5:
                // countdown is tested before it is incremented, so animation 4 plays on 21 ticks
                // (countdown 0 to 20). The 22nd tick sees 21, saves, and leaves.
                if (countdown > 20) {
                    soundPlayed = false;
                    saveAndAdvance();
                    AnimationData.resetFrame(selectedOption);
                    AnimationData.playAnim(selectedOption);
                    AnimationData.resetFrame(4);
                    AnimationData.playAnim(4);
                    SoundManager.stopAll();
                    // These statics carry the player's team and name, and menuState 2 (skill
                    // selection), to SkillMenuScreen. busyState 2 is the value its start() uses to
                    // keep menuState 2, and any non-zero value makes its constructor restore the
                    // name and team.
                    SkillMenuScreen.selectedSlot = gameData.playerTeam;
                    SkillMenuScreen.nameBuffer   = gameData.playerName;
                    SkillMenuScreen.menuState    = 2;
                    screenManager.busyState      = 2;
                    screenManager.setScene((byte) 12);
                    return;
                }
                if (!soundPlayed) {
                    soundPlayed = true;
                    SoundManager.play(4, false);
                }
                AnimationData.advanceAnim(4, false);
                countdown++;
                return;

            case 6:
                // Only animation 3 advances here, which is the one drawPanel draws for index 0 as
                // used by phase 6.
                AnimationData.advanceAnim(3, false);
                break;
        }
    }

    // Return to title screen
    private void returnToTitle() {
        SoundManager.play(0, false);
        screenManager.setScene((byte) 3);
    }

    public void draw(SpriteSheet g) {
        switch (phase) {
            case 0:
                // Phase 0, the state phase 4 returns to, draws nothing.
                return;

            case 1:
            case 2:
                drawPitch(g);
                return;

            case 4:
                drawPanel(g, 1, (byte) 1, true);
                // Sixteen copies of animation 2 are laid side by side from x 42 at the width of
                // frame 224. Part 293 is then centred over that strip horizontally and over the
                // frame-224 height from y 179. With tiles 8 wide and part 293 60 wide, it lands at
                // x 42 + (128 - 60) / 2 = 76.
                for (int i = 0; i < 16; i++) {
                    AnimationData.drawAnim(g, 2, 42 + i * AnimationData.frameWidth[224], 179, 0);
                }
                AnimationData.drawPart(g, 14, 293,
                    42 + (16 * AnimationData.frameWidth[224] - AnimationData.frameWidth[293]) / 2,
                    179 + (AnimationData.frameHeight[224] - AnimationData.frameHeight[293]) / 2);
                return;

            case 5:
                drawPanel(g, 1, (byte) 2, true);
                // Uses the same centring as phase 4, with part 292 and no animated strip.
                AnimationData.drawPart(g, 14, 292,
                    42 + (16 * AnimationData.frameWidth[224] - AnimationData.frameWidth[292]) / 2,
                    179 + (AnimationData.frameHeight[224] - AnimationData.frameHeight[292]) / 2);
                return;

            case 6:
                // Confirm dialog with Yes/No
                drawPanel(g, 1, (byte) 0, true);
                // Frame 321 is drawn at x 66, and the frame at 321 + retriesLeft is drawn 4 pixels
                // to its right.
                AnimationData.drawPart(g, 30, 321, 66, 170);
                AnimationData.drawPart(g, 30, 321 + retriesLeft,
                    66 + AnimationData.frameWidth[321] + 4, 170);
                if (choice == 0) {
                    // Highlight YES
                    g.drawRegion(9, 46, 192, 7, 13, -(AnimationData.partWidths[9] - 7), 0);
                    // The highlighted word uses smallFont and the other bodyFont. The words sit at
                    // x 55 and 139, and each highlight region starts 9 pixels to their left, at 46
                    // and 130.
                    MenuScreen.smallFont.draw(g, 55, 192, "Yes");
                    MenuScreen.bodyFont.draw(g, 139, 192, "No");
                } else {
                    // Highlight NO
                    MenuScreen.bodyFont.draw(g, 55, 192, "Yes");
                    g.drawRegion(9, 130, 192, 7, 13, -(AnimationData.partWidths[9] - 7), 0);
                    MenuScreen.smallFont.draw(g, 139, 192, "No");
                }
                return;
        }
    }

    // Draw the ground strip and the three button indicators

    public final void drawPitch(SpriteSheet g) {
        // Rounds up so the strip covers the full 176 pixels: with tiles 48 wide, 176 / 48 = 3 with
        // remainder 32, giving 4 tiles, all bottom-aligned to y 208.
        int tileCount = 176 / AnimationData.frameWidth[206]
                + (176 % AnimationData.frameWidth[206] == 0 ? 0 : 1);
        for (int i = 0; i < tileCount; i++) {
            AnimationData.drawPart(g, 5, 206,
                0 + i * AnimationData.frameWidth[206],
                208 - AnimationData.frameHeight[206]);
        }
        // Three buttons share the width with four equal gaps. With buttons 40 wide the gap is (176
        // - 120) / 4 = 14, placing them at x 14, 68 and 122.
        int spacing = (176 - AnimationData.frameWidth[209] * 3) / 4;
        for (int i = 0; i < pressed.length; i++) {
            // Marker 0 draws the unpressed frame 207 + i and marker 1 the pressed frame 210 + i,
            // both with their bottom at y 199.
            switch (pressed[i]) {
                case 0:
                    AnimationData.drawPart(g, 5, 207 + i,
                        spacing + i * (spacing + AnimationData.frameWidth[207]),
                        199 - AnimationData.frameHeight[207]);
                    break;
                case 1:
                    AnimationData.drawPart(g, 5, 210 + i,
                        spacing + i * (spacing + AnimationData.frameWidth[210]),
                        199 - AnimationData.frameHeight[210]);
                    break;
            }
        }
    }

    /**
     * Draws part 29 as a backdrop ending at x 173, then the selected team's badge (241 +
     * selectedSlot) with overlay 273 and its team code. "LV" is centred in an 18-pixel box 2
     * pixels inside the backdrop, vertically centred in an 8-pixel band from y 16.
     */
    public final void drawStatusBar(SpriteSheet g) {
        AnimationData.drawBackdrop(g, 29, 173 - AnimationData.partWidths[29], 3);
        AnimationData.drawPart(g, 7, 241 + SkillMenuScreen.selectedSlot, 138, 6);
        AnimationData.drawPart(g, 7, 273, 139, 7);
        MenuScreen.titleFont.draw(g, 152, 6, GameData.teamCodes[SkillMenuScreen.selectedSlot]);

        font.draw(g,
            173 - AnimationData.partWidths[29] + 2 + (18 - font.stringWidth("LV")) / 2,
            16 + (8 - font.height) / 2, "LV");

        // level is zero-based: level 4 shows "5", and any level from 98 up shows "99",
        // right-aligned so its last digit ends at x 169.
        font.draw(g,
            169 - font.stringWidth(new StringBuffer().append(
                "").append(level < 99 ? level + 1 : 99).toString()),
            16 + (8 - font.height) / 2,
            new StringBuffer().append(
                "").append(level < 99 ? level + 1 : 99).toString());
    }

    /**
     * Draws the bottom panel: caps 217, 218 and 219 on y 208 with two stretches of panelFillWidth
     * between them, each given a top line, a body and a bottom line in fixed colours. index picks
     * the animation at x 6 (0 gives 3, 1 gives 5, 2 gives 4, others none). large adds a framed box
     * of 16 eight-pixel tiles; style 0 tiles it with frame 225 at y 179, any other style with
     * frame 224.
     */
    public final void drawPanel(SpriteSheet g, int style, byte index, boolean large) {
        g.resetClip();
        g.setColor(5006927);
        g.fillRect(AnimationData.frameWidth[217],
            208 - AnimationData.frameHeight[217], panelFillWidth, 2);

        g.setColor(8100222);
        g.fillRect(AnimationData.frameWidth[217] * 2 + panelFillWidth,
            208 - AnimationData.frameHeight[217], panelFillWidth, 2);

        g.setColor(1581337);
        g.fillRect(AnimationData.frameWidth[217],
            208 - (AnimationData.frameHeight[217] - 2),
            panelFillWidth, AnimationData.frameHeight[218] - 4);
        g.fillRect(AnimationData.frameWidth[217] * 2 + panelFillWidth,
            208 - (AnimationData.frameHeight[217] - 2),
            panelFillWidth, AnimationData.frameHeight[218] - 4);

        g.setColor(65793);
        g.fillRect(AnimationData.frameWidth[217], 206, panelFillWidth, 2);
        g.fillRect(AnimationData.frameWidth[217] * 2 + panelFillWidth, 206, panelFillWidth, 2);

        AnimationData.drawPart(g, 6, 217, 0, 208 - AnimationData.frameHeight[217]);
        AnimationData.drawPart(g, 6, 218,
            AnimationData.frameWidth[217] + panelFillWidth,
            208 - AnimationData.frameHeight[218]);
        AnimationData.drawPart(g, 6, 219,
            176 - AnimationData.frameWidth[219],
            208 - AnimationData.frameHeight[219]);

        switch (index) {
            case 0:
                AnimationData.drawAnim(g, 3, 6,
                    204 - AnimationData.frameHeight[213], 0);
                break;
            case 1:
                AnimationData.drawAnim(g, 5, 6,
                    204 - AnimationData.frameHeight[213], 0);
                break;
            case 2:
                AnimationData.drawAnim(g, 4, 6,
                    204 - AnimationData.frameHeight[213], 0);
                break;
        }

        if (large) {
            int dy = 0;
            // Phase 6 raises the box by 13 pixels, so its bottom edge at 190 sits above the Yes/No
            // row drawn at y 192.
            if (phase == 6) dy += 13;

            g.resetClip();
            g.setColor(5006927);
            // The left and bottom edges use one colour and the top and right edges black. The box
            // starts 4 pixels right of the animation slot at x 6 and ends at x 170.
            g.drawLine(6 + AnimationData.frameWidth[213] + 4,
                178 - dy,
                6 + AnimationData.frameWidth[213] + 4,
                203 - dy);
            g.drawLine(6 + AnimationData.frameWidth[213] + 4,
                203 - dy,
                170, 203 - dy);

            g.setColor(0);
            g.drawLine(6 + AnimationData.frameWidth[213] + 4 + 1, 178 - dy, 170, 178 - dy);
            g.drawLine(170, 178 - dy, 170, 203 - dy);

            // Tiles are 8 pixels apart, so 16 of them span 128 pixels from just inside the left
            // edge; only style 0 ignores the phase-6 shift.
            for (int i = 0; i < 16; i++) {
                if (style == 0) {
                    g.drawRegion(28,
                        6 + AnimationData.frameWidth[213] + 4 + 1 + i * 8,
                        179,
                        8, AnimationData.frameHeight[225],
                        AnimationData.frameMirror[225], AnimationData.frameOffsetY[225]);
                } else {
                    g.drawRegion(28,
                        6 + AnimationData.frameWidth[213] + 4 + 1 + i * 8,
                        179 - dy,
                        8, AnimationData.frameHeight[224],
                        AnimationData.frameMirror[224], AnimationData.frameOffsetY[224]);
                }
            }
        }
    }

    /**
     * 49, 50 and 51 are the character codes of '1', '2' and '3', and each lights one button; other
     * codes are ignored. Lit markers are cleared by tick() only in phases 1 and 2.
     */
    public final void onDigitKey(int digit) {
        switch (digit) {
            case 49:
                pressed[0] = 1;
                break;
            case 50:
                pressed[1] = 1;
                break;
            case 51:
                pressed[2] = 1;
                break;
        }
    }

    public void onKeyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                // Clearing isPainted makes the menu repaint the field on its next draw. Both
                // soft keys leave with busyState 1.
                MenuScreen.isPainted = false;
                SoundManager.stopAll();
                // Centres frame 288 on the screen before scene 6 takes over; the -6 branch centres
                // frame 281 instead.
                MenuScreen.slideOffset  = (176 - AnimationData.frameWidth[288]) / 2;
                screenManager.busyState = 1;
                screenManager.setScene((byte) 6);
                break;

            case -6:
                MenuScreen.isPainted = false;
                SoundManager.stopAll();
                MenuScreen.slideOffset  = (176 - AnimationData.frameWidth[281]) / 2;
                screenManager.busyState = 1;
                returnToTitle();
                break;
        }
    }

    public void onKeyPressed(int keyCode) {}

    /**
     * Stores level + 1 as progress for the skill in SkillMenuScreen.selectedIndex and then writes
     * the ranking. Phase 5 calls it on the tick it leaves.
     */
    private void saveAndAdvance() {
        gameData.setProgress(SkillMenuScreen.selectedIndex, level + 1);
        gameData.saveRanking();
    }
}
