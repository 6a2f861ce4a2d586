/**
 * Drives a three-step menu chosen by the static menuState: 0 picks a team from a 6-column grid of
 * 32 badges, 1 edits a three-letter name, and 2 picks one of five skills laid out as two pairs
 * around a centre slot. onKeyReleased performs the actions and moves between steps. tick scrolls
 * the shared MenuScreen slider, blinks the grid cursor, and replays the last released key every
 * five ticks until onKeyPressed cancels it. draw renders the current step over MenuScreen's field
 * and stands. SceneManager.busyState decides whether the constructor and start() begin fresh or
 * restore the team and name left in the static fields, which other screens also read and write.
 */
public final class SkillMenuScreen implements GameScreen {

    private SceneManager screenManager;
    private GameData    gameData;
    private BitmapFont  textFont;

    /**
     * 0 is the team grid, 1 name entry and 2 skill selection; ConfirmDialogScreen sets it before
     * switching scenes.
     */
    public static byte   menuState;
    /**
     * Skill 0–4, used as an index into skillNames, skillPosX and skillPosY; ConfirmDialogScreen
     * saves progress under it.
     */
    public static int    selectedIndex;
    /**
     * Team 0–31; grid moves keep it equal to pageColumn + pageRow * 6.
     */
    public static int    selectedSlot;
    /**
     * When busyState is not 0, the constructor reads its first three characters, so it must hold
     * at least three then.
     */
    public static String nameBuffer = "";

    /**
     * Filled by the constructor from a %-terminated list; being static, every construction refills
     * the same array.
     */
    private static String[] skillNames = new String[5];
    private static byte pageRow;
    private static byte pageColumn;

    /**
     * One index per letter into "ABCDEFGHIJKLMNOPQRSTUVWXYZ ", from 0 to 26, where 26 is the
     * space.
     */
    private int[] letterIndices = new int[3];
    private byte  cursorPos     = 0;

    private boolean cursorVisible = true;
    private byte    blinkTimer    = 0;

    private static int[] palette       = {6845827, 11714510, 15657190, 2709386,
                                           4486572, 4394762, 16717312, 10103328};
    private static int[] paletteBuffer = new int[8];

    private int[][] colorSetA = {
        {6845827, 11714510, 16774127},
        {4144907, 12434958, 16645888},
        {10420486, 15366912, 15771136},
        {658755, 2107034, 3327},
        {6684684, 12058624, 14557701},
        {26114, 47128, 384575}
    };

    private int[][] colorSetB = {
        {11714510, 16774127},
        {12434958, 16645888},
        {15366912, 15771136},
        {2107034, 3327},
        {12058624, 14557701},
        {47128, 384575},
        {14155776, 14557701},
        {2709386, 4486572},
        {73, 10366}
    };

    private int[][] colorSetC = {
        {658755, 2107034, 3327},
        {6845827, 11714510, 16774127},
        {4144907, 12434958, 16645888},
        {6684684, 12058624, 14557701},
        {26114, 47128, 384575},
        {789516, 1447446, 4671303}
    };

    /**
     * State of the release auto-repeat: tick counts pendingTimer down, and onKeyPressed cancels it
     * with -9999.
     */
    private int pendingKey;
    private int pendingTimer;

    /**
     * Offsets from (17, 46) of the five skill slots. Slots 0 and 1 are on the top row, 2 in the
     * middle, and 3 and 4 on the bottom row; 0 and 3 are at the left and 1 and 4 at the right. Key
     * navigation in state 2 follows this layout.
     */
    private static final int[] skillPosX = {11, 77, 44, 11, 77};
    private static final int[] skillPosY = {5,  5,  24, 42, 42};

    /**
     * The last side slot left by a horizontal move. It tells a move out of centre slot 2 whether
     * to go to the top row (0, 1) or the bottom row (3, 4).
     */
    public byte lastSkill;

    public SkillMenuScreen(SceneManager manager, GameData data) {
        screenManager = manager;
        gameData      = data;
        textFont      = new BitmapFont((short) 9,
                                        GameData.LARGE_FONT_WIDTHS,
                                        (byte) 13,
                                        GameData.LARGE_FONT_CHARS);
        textFont.spacing = 1;

        // Parse skill names
        int pos = 0;
        String token = "";
        // Each name runs up to the next '%', read character by character at pos. The '%' is
        // skipped with pos++ so the next name starts after it. This yields "Ball Handling", "Block
        // Slide Tackle", "Beat the Posts", "Dribbling" and "Free Kick".
        for (int i = 0; i < skillNames.length; i++) {
            for (int j = pos; j < "Ball Handling%Block Slide Tackle%Beat the Posts%Dribbling%Free Kick%".length(); j++) {
                if ("Ball Handling%Block Slide Tackle%Beat the Posts%Dribbling%Free Kick%".charAt(pos) == '%') {
                    skillNames[i] = token;
                    token = "";
                    pos++;
                    break;
                }
                token = new StringBuffer().append(token).append(
                    "Ball Handling%Block Slide Tackle%Beat the Posts%Dribbling%Free Kick%".substring(pos, pos + 1)).toString();
                pos++;
            }
        }

        // With busyState 0 every letter starts at A; otherwise the saved nameBuffer is mapped back
        // to indices.
        for (int i = 0; i < 3; i++) {
            if (manager.busyState == 0) {
                letterIndices[i] = 0;
            } else {
                letterIndices[i] = indexOfLetter(nameBuffer.substring(i, i + 1));
            }
        }

        // Restoring derives the grid cursor from selectedSlot (slot 31 gives column 1, row 5) and
        // reapplies that team's colours.
        if (manager.busyState == 0) {
            pageColumn = 0;
            pageRow    = 0;
        } else {
            pageColumn = (byte)(selectedSlot % 6);
            pageRow    = (byte)(selectedSlot / 6);
            applyPalette();
        }
    }

    /**
     * Only uppercase A–Z can match because the loop stops at 26. A space, a lowercase letter or
     * any other character returns 26, the space at the end of the entry alphabet.
     */
    private int indexOfLetter(String ch) {
        int result = 26;
        if (ch != " ") {
            for (int i = 0; i < 26; i++) {
                if (ch.equals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".substring(i, i + 1))) {
                    return i;
                }
            }
            return result;
        }
        return result;
    }

    public final void start() {
        // busyState 0 starts at the team grid and 2 at skill selection; any other value keeps the
        // current menuState.
        switch (screenManager.busyState) {
            case 0:
                menuState = 0;
                break;
            case 2:
                menuState = 2;
                return;
        }
    }

    public final void stop() {}
    public final void pause() {}

    public final void tick() {
        // The scroller moves left 2 pixels a tick and wraps by the 176-pixel screen width once
        // past -widthOfAni.
        MenuScreen.slideOffset -= 2;
        if (MenuScreen.slideOffset < MenuScreen.widthOfAni * -1) {
            MenuScreen.slideOffset = 176 + MenuScreen.slideOffset;
        }

        // -9999 marks no pending key. When the timer reaches 0, the key is replayed through
        // onKeyReleased, which sets the timer back to 5. It therefore repeats every 5 ticks until
        // onKeyPressed clears it.
        if (pendingKey != -9999 && pendingTimer > 0) {
            pendingTimer--;
            if (pendingTimer == 0) onKeyReleased(pendingKey);
        }

        MenuScreen.updateEffects();

        // The cursor blinks only on the team grid. blinkTimer counts 0 to 3, and on the tick it
        // exceeds 2 the cursor toggles and the count restarts, so visibility flips every fourth
        // tick.
        if (menuState == 0) {
            if (blinkTimer > 2) {
                blinkTimer    = 0;
                cursorVisible = !cursorVisible;
            } else {
                blinkTimer++;
            }
        }
    }

    /**
     * Builds the 8-colour kit from the slot's teamColorSchemes entry: 3 colours from colorSetA, 2
     * from colorSetB and 3 from colorSetC. This fills paletteBuffer to match the 8 entries of palette.
     * The formation indices must stay within 0–5, 0–8 and 0–5 respectively.
     */
    private void applyPalette() {
        // With a scheme of {1, 0, 2}, the buffer becomes 4144907, 12434958, 16645888, then
        // 11714510, 16774127, then 4144907, 12434958, 16645888.
        int idx = 0;
        for (int i = 0; i < 3; i++) { paletteBuffer[idx] = colorSetA[GameData.teamColorSchemes[selectedSlot][0]][i]; idx++; }
        for (int i = 0; i < 2; i++) { paletteBuffer[idx] = colorSetB[GameData.teamColorSchemes[selectedSlot][1]][i]; idx++; }
        for (int i = 0; i < 3; i++) { paletteBuffer[idx] = colorSetC[GameData.teamColorSchemes[selectedSlot][2]][i]; idx++; }
        screenManager.sheet.loadPalettedImage(16, 16, palette, paletteBuffer);
    }

    public final void draw(SpriteSheet g) {
        // The field is repainted only while MenuScreen.isPainted is false; ConfirmDialogScreen
        // clears that flag before leaving.
        if (!MenuScreen.isPainted) {
            MenuScreen.paintField(g);
        }
        MenuScreen.paintStands(g);

        switch (menuState) {
            case 0:
                MenuScreen.paintSlider(g, 3);
                // Draws 32 badges in rows of 6, spaced by badge width plus 8 across and badge
                // height plus 4 down, so slots 30 and 31 alone fill the sixth row. Overlay 273
                // sits 1 pixel right of and below each badge.
                for (int i = 0; i < 32; i++) {
                    AnimationData.drawPart(g, 7, 241 + i,
                        29 + (i % 6) * (8 + AnimationData.frameWidth[241]),
                        53 + (i / 6) * (4 + AnimationData.frameHeight[241]));
                    AnimationData.drawPart(g, 7, 273,
                        30 + (i % 6) * (8 + AnimationData.frameWidth[273]),
                        54 + (i / 6) * (4 + AnimationData.frameHeight[273]));
                }
                // The cursor moves by its width plus 4 per column but only by its height per row.
                if (cursorVisible) {
                    AnimationData.drawPart(g, 7, 274,
                        27 + pageColumn * (4 + AnimationData.frameWidth[274]),
                        51 + pageRow * AnimationData.frameHeight[274]);
                }
                drawTitleBar(g, GameData.teamNames[selectedSlot]);
                // The team name is centred across 176 pixels and within the 28-pixel band of the
                // title bar at y 143.
                textFont.draw(g, (176 - textFont.stringWidth(GameData.teamNames[selectedSlot])) / 2,
                    143 + (28 - textFont.height) / 2, GameData.teamNames[selectedSlot]);
                break;

            case 1:
                MenuScreen.paintSlider(g, 1);
                AnimationData.drawPart(g, 7, 241 + selectedSlot, 22, 52);
                AnimationData.drawPart(g, 7, 273, 23, 53);
                AnimationData.drawBackdrop(g, 16,
                    17 + (114 - AnimationData.partWidths[16]), 54);

                // Slots 9 and 17 break at the first space once the first line holds more than 7
                // characters; slots 13 and 28 break at each space. The i++ drops the space itself,
                // so "AAAAAAAA BB" becomes "AAAAAAAA" and "BB". Only two lines exist, so these
                // names can contain at most one break.
                String[] parts = {"", ""};
                int      pi    = 0;
                switch (selectedSlot) {
                    case 9: case 17:
                        for (int i = 0; i < GameData.teamNames[selectedSlot].length(); i++) {
                            if (GameData.teamNames[selectedSlot].substring(i, i + 1).equals(" ") && parts[pi].length() > 7) {
                                pi++;
                                i++;
                            }
                            parts[pi] = new StringBuffer().append(parts[pi]).append(
                                GameData.teamNames[selectedSlot].substring(i, i + 1)).toString();
                        }
                        break;
                    case 13: case 28:
                        for (int i = 0; i < GameData.teamNames[selectedSlot].length(); i++) {
                            if (GameData.teamNames[selectedSlot].substring(i, i + 1).equals(" ")) {
                                pi++;
                                i++;
                            }
                            parts[pi] = new StringBuffer().append(parts[pi]).append(
                                GameData.teamNames[selectedSlot].substring(i, i + 1)).toString();
                        }
                        break;
                    default:
                        parts[0] = GameData.teamNames[selectedSlot];
                        break;
                }

                for (int i = 0; i < parts.length; i++) {
                    textFont.draw(g, 22,
                        57 + AnimationData.frameHeight[273] + 2 + i * textFont.height - 4,
                        parts[i]);
                }

                // Two bands sit behind the letters: the outer one 120 pixels wide from x 17 and
                // the inner one 74 pixels wide from x 40.
                g.resetClip();
                g.setColor(16741140);
                g.fillRect(17, 94, 120, textFont.height + 2);
                g.setColor(16754283);
                g.fillRect(40, 94, 74, textFont.height + 2);

                // Letters are drawn with alignment 1 at x 63, 76 and 89, 13 pixels apart, and the
                // underscore at the cursor's x, 4 pixels lower.
                for (int i = 0; i < 3; i++) {
                    textFont.drawAligned(g, 57 + i * 13 + 6, 94,
                        new StringBuffer().append("").append(
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(letterIndices[i])).toString(),
                        (byte) 1);
                }
                textFont.drawAligned(g, 57 + cursorPos * 13 + 6, 98, "_", (byte) 1);
                break;

            case 2:
                MenuScreen.paintSlider(g, 2);
                drawTitleBar(g, skillNames[selectedIndex]);
                textFont.draw(g, (176 - textFont.stringWidth(skillNames[selectedIndex])) / 2,
                    143 + (28 - textFont.height) / 2, skillNames[selectedIndex]);
                // Each slot draws background 184 if selected, else 183, and then its icon centred
                // on it. The selected skill uses frame 174 + 2 * index and the others 173 + 2 * i.
                // With selectedIndex 1 that gives frame 176 for slot 1 and 173, 177, 179, 181 for
                // slots 0, 2, 3, 4.
                for (int i = 0; i < skillPosX.length; i++) {
                    AnimationData.drawPart(g, 3, selectedIndex == i ? 184 : 183,
                        17 + skillPosX[i], 46 + skillPosY[i]);
                    if (selectedIndex == i) {
                        AnimationData.drawPart(g, 3, 174 + selectedIndex * 2,
                            17 + skillPosX[i] + (AnimationData.frameWidth[184] - AnimationData.frameWidth[174 + selectedIndex * 2]) / 2,
                            46 + skillPosY[i] + (AnimationData.frameHeight[184] - AnimationData.frameHeight[174 + selectedIndex * 2]) / 2);
                    } else {
                        AnimationData.drawPart(g, 3, 173 + i * 2,
                            17 + skillPosX[i] + (AnimationData.frameWidth[183] - AnimationData.frameWidth[173 + i * 2]) / 2,
                            46 + skillPosY[i] + (AnimationData.frameHeight[183] - AnimationData.frameHeight[173 + i * 2]) / 2);
                    }
                }
                break;
        }

        // Steps 0 and 2 show Back as the second label; name entry passes null for it.
        MenuScreen.paintSoftKeys(g, "Select", menuState == 1 ? null : "Back");
    }

    /**
     * Labels narrower than 90 pixels get a bar from x 37; wider ones start at (164 - width - 4) /
     * 2, for example 30 for a 100-pixel label. Between the caps the bar is 176 - 2 * startX - 12
     * wide (90 at x 37), drawn as a 2-pixel top line, a 24-pixel body and a 2-pixel bottom line.
     */
    private void drawTitleBar(SpriteSheet g, String label) {
        int startX;
        if (textFont.stringWidth(label) < 90) {
            startX = 37;
        } else {
            startX = (164 - textFont.stringWidth(label) - 4) / 2;
        }
        AnimationData.drawPart(g, 2, 169, startX, 143);
        int w = 176 - startX * 2 - 12;
        g.resetClip();
        g.setColor(5395026); g.fillRect(startX + 6, 143, w, 2);
        g.setColor(2500134); g.fillRect(startX + 6, 145, w, 24);
        g.setColor(0);       g.fillRect(startX + 6, 169, w, 2);
        AnimationData.drawPart(g, 2, 171, 176 - startX - AnimationData.frameWidth[171], 143);
    }

    public final void onKeyReleased(int keyCode) {
        // Every release, including the replays tick sends through here, is stored for auto-repeat
        // before it is handled.
        pendingKey   = keyCode;
        pendingTimer = 5;

        switch (menuState) {
            case 0:
                switch (keyCode) {
                    // -7 leaves the grid for scene 3 with sound 0 and busyState 0, resetting the
                    // blink so the cursor is visible.
                    case -7:
                        cursorVisible = true;
                        blinkTimer    = 0;
                        SoundManager.play(0, false);
                        MenuScreen.slideOffset = (176 - AnimationData.frameWidth[281]) / 2;
                        screenManager.busyState = 0;
                        screenManager.setScene((byte) 3);
                        break;

                    // -6, -5 and 53 (the '5' key) confirm the team. GameData.enabled is turned
                    // off, the team's colours are applied, it is recorded as playerTeam and its
                    // squad loaded, and a 64x64 paletted image is reloaded with GameData's
                    // palettes before name entry starts.
                    case -6:
                    case -5:
                    case 53:
                        GameData.enabled = false;
                        cursorVisible    = true;
                        blinkTimer       = 0;
                        applyPalette();
                        gameData.playerTeam = selectedSlot;
                        gameData.loadSquad(selectedSlot);
                        screenManager.sheet.loadPalettedImage(64, 64,
                            GameData.defaultPalette, GameData.palette);
                        MenuScreen.slideOffset = (176 - AnimationData.frameWidth[282]) / 2;
                        menuState          = 1;
                        break;

                    // Arrow codes -4, -3, -2 and -1 pair with '6', '4', '8' and '2'. Columns wrap
                    // within 0–5, but row 5 holds only columns 0–1, so moving right from slot 31
                    // wraps to slot 30.
                    case -4:
                    case 54:
                        pageColumn++;
                        int rightLimit = pageRow < 5 ? 5 : 1;
                        if (pageColumn > rightLimit) pageColumn = 0;
                        selectedSlot  = pageColumn + pageRow * 6;
                        cursorVisible = true;
                        blinkTimer    = 0;
                        return;

                    case -3:
                    case 52:
                        pageColumn--;
                        int leftLimit = pageRow < 5 ? 5 : 1;
                        if (pageColumn < 0) pageColumn = (byte) leftLimit;
                        selectedSlot  = pageColumn + pageRow * 6;
                        cursorVisible = true;
                        blinkTimer    = 0;
                        return;

                    // Rows wrap within 0–5 for columns 0 and 1 and within 0–4 for columns 2–5,
                    // which have no slot in row 5. Moving down from slot 26 (column 2, row 4)
                    // wraps to slot 2.
                    case -2:
                    case 56:
                        pageRow++;
                        int downLimit = pageColumn < 2 ? 5 : 4;
                        if (pageRow > downLimit) pageRow = 0;
                        selectedSlot  = pageColumn + pageRow * 6;
                        cursorVisible = true;
                        blinkTimer    = 0;
                        return;

                    case -1:
                    case 50:
                        pageRow--;
                        int upLimit = pageColumn < 2 ? 5 : 4;
                        if (pageRow < 0) pageRow = (byte) upLimit;
                        selectedSlot  = pageColumn + pageRow * 6;
                        cursorVisible = true;
                        blinkTimer    = 0;
                        break;
                }
                return;

            case 1:
                switch (keyCode) {
                    // -6 and the select keys both commit the name: the three letters are joined
                    // into nameBuffer and playerName, personal data is saved, and skill selection
                    // starts at skill 0.
                    case -6:
                        MenuScreen.slideOffset = (176 - AnimationData.frameWidth[283]) / 2;
                        nameBuffer = "";
                        for (int j = 0; j < 3; j++) {
                            nameBuffer = new StringBuffer().append(nameBuffer).append(
                                "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(letterIndices[j])).toString();
                        }
                        gameData.playerName = nameBuffer;
                        menuState           = 2;
                        gameData.savePersonalData();
                        selectedIndex = 0;
                        return;

                    case -5:
                    case 53:
                        MenuScreen.slideOffset = (176 - AnimationData.frameWidth[283]) / 2;
                        nameBuffer = "";
                        for (int j = 0; j < 3; j++) {
                            nameBuffer = new StringBuffer().append(nameBuffer).append(
                                "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(letterIndices[j])).toString();
                        }
                        gameData.playerName = nameBuffer;
                        menuState           = 2;
                        gameData.savePersonalData();
                        selectedIndex = 0;
                        return;

                    case -4:
                    case 54:
                        // The letter cursor stops at the ends (0–2) instead of wrapping.
                        if (cursorPos < letterIndices.length - 1) cursorPos++;
                        return;

                    case -3:
                    case 52:
                        if (cursorPos > 0) cursorPos--;
                        return;

                    case -2:
                    case 56:
                        // Letters cycle through 27 entries, space included. -2 or '8' steps
                        // forward, so 26 (space) gives 0 (A); -1 or '2' steps back, so 0 gives (0
                        // + 27 - 1) % 27 = 26.
                        letterIndices[cursorPos] = (letterIndices[cursorPos] + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
                        return;

                    case -1:
                    case 50:
                        letterIndices[cursorPos] = (letterIndices[cursorPos] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1)
                                                    % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
                        return;
                }
                return;

            case 2:
                switch (keyCode) {
                    // -7 returns to scene 3 with sound 0, and -6 and the select keys move on to
                    // scene 10; both set busyState 0.
                    case -7:
                        SoundManager.play(0, false);
                        MenuScreen.slideOffset = (176 - AnimationData.frameWidth[281]) / 2;
                        screenManager.busyState = 0;
                        screenManager.setScene((byte) 3);
                        break;

                    case -6:
                    case -5:
                    case 53:
                        MenuScreen.slideOffset = (176 - AnimationData.frameWidth[286]) / 2;
                        screenManager.busyState = 0;
                        screenManager.setScene((byte) 10);
                        break;

                    case -4:
                    case 54:
                        // From 0 or 3, right goes to 2; from 2, right goes to 1 if the last side
                        // slot was on the top row, else 4. For example, from 3 right gives 2 with
                        // lastSkill 3, and right again gives 4. From 1 or 4 nothing changes; the
                        // left branch mirrors this.
                        if (selectedIndex != 2) lastSkill = (byte) selectedIndex;
                        switch (selectedIndex) {
                            case 0:
                            case 3:
                                selectedIndex = 2;
                                break;
                            case 2:
                                if (lastSkill < 2) selectedIndex = 1;
                                else                selectedIndex = 4;
                                break;
                        }
                        break;

                    case -3:
                    case 52:
                        if (selectedIndex != 2) lastSkill = (byte) selectedIndex;
                        switch (selectedIndex) {
                            case 1:
                            case 4:
                                selectedIndex = 2;
                                break;
                            case 2:
                                if (lastSkill < 2) selectedIndex = 0;
                                else                selectedIndex = 3;
                                break;
                        }
                        break;

                    case -2:
                    case 56:
                        // Down moves a top slot to the one below (0 to 3, 1 to 4), and up does the
                        // reverse; centre slot 2 does not move vertically.
                        if (selectedIndex < 2) selectedIndex += 3;
                        break;

                    case -1:
                    case 50:
                        if (selectedIndex > 2) selectedIndex -= 3;
                        break;
                }
                break;
        }
    }

    public final void onKeyPressed(int keyCode) {
        // Any press cancels a pending auto-repeat.
        pendingKey = -9999;
    }
}
