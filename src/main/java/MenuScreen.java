/**
 * Drives every menu-style scene: sound prompt, splash, loading, title, settings, pause, high
 * score, instructions, about and training instructions. One instance switches its behaviour on
 * game.currentScreen.
 */
public final class MenuScreen implements GameScreen, Runnable {
	/**
	 * Shared scene controller. Its currentScreen picks what each method here does, and setScene
	 * moves to another scene. The menu actions read and write its busyState and sheet.
	 */
	private SceneManager game;

	/**
	 * Persistent data used by the high score, Continue and training-start paths: the ranking
	 * arrays, playerTeam, playerName, rankIndex and loadSquad.
	 */
	private GameData saveData;

	/**
	 * Logical screen size in pixels. The centering math, the full-screen fills and the banner wrap
	 * below are computed from these two values.
	 */
	private static final int SCREEN_WIDTH=176;
	private static final int SCREEN_HEIGHT=208;

	/**
	 * These ids are compared with game.currentScreen and passed to setScene, so they must agree
	 * with the scene ids used there.
	 */
	private static final byte SOUND_PROMPT=0;
	private static final byte SPLASH_SCREEN=1;
	private static final byte PRESS_ANY_KEY=2;
	private static final byte MAIN_MENU=3;
	private static final byte SETTINGS=4;
	private static final byte SETTINGS_INGAME=5;
	private static final byte PAUSE_MENU=6;
	private static final byte HIGH_SCORE=7;
	private static final byte INSTRUCTIONS=8;
	private static final byte ABOUT=9;
	private static final byte TRAINING_INSTRUCTIONS=10;
	private static final byte TRAINING_MENU=12;
	private static final byte TEAM_SCREEN=13;
	private static final byte HEAD_SCREEN=14;
	private static final byte POSTS_SCREEN=15;
	private static final byte DRIB_SCREEN=16;
	private static final byte FREE_KICK_SCREEN=17;
	private static final byte LOADING=19;

	/**
	 * The negative values are the device codes for the arrows, fire and the two soft keys. The
	 * numeric keys use their character codes, so '2' is 50 and '8' is 56.
	 */
	private static final int KEY_UP=-1;
	private static final int KEY_DOWN=-2;
	private static final int KEY_LEFT=-3;
	private static final int KEY_RIGHT=-4;
	private static final int KEY_FIRE=-5;
	private static final int KEY_SOFT_LEFT=-6;
	private static final int KEY_SOFT_RIGHT=-7;
	private static final int KEY_NUM2=50;
	private static final int KEY_NUM4=52;
	private static final int KEY_NUM5=53;
	private static final int KEY_NUM6=54;
	private static final int KEY_NUM8=56;

	/**
	 * Rebuilt on each start call. titleFont draws the text pages, bodyFont the menu rows, and
	 * labelFont the soft keys and high score labels; smallFont only sizes the high score rows.
	 */
	public static BitmapFont titleFont, bodyFont;

	public static BitmapFont labelFont;

	public static BitmapFont smallFont;

	/**
	 * Frame counter bumped once per tick. The splash and loading scenes use it as a timer, and the
	 * press-any-key scene keeps it below 10 to blink its text.
	 */
	private int tick=0;

	/**
	 * Lines shown by the current scene: menu labels, settings text carrying its pending On/Off
	 * state, ranking names, or wrapped help text. It is replaced whenever start, setHelpText or
	 * paintInstructions runs.
	 */
	public static String[] items;

	/**
	 * Index of the selected row in items, or of the first visible row on text and score pages.
	 * setHelpText resets it to 0.
	 */
	private int selectIndex;

	/**
	 * Key to repeat on the scroll pages; -9999 means no repeat is pending.
	 */
	private int lastKey;

	/**
	 * Ticks left before lastKey is re-sent. onKeyReleased sets it to 5.
	 */
	private int repeatCount;

	/**
	 * Text box used by paintItems: 127 by 62 pixels at (18, 58), set in start. Wrapped text is 15
	 * pixels narrower than width, that is 112.
	 */
	public static int width=0;

	public static int height=0;

	public static int x=0;

	public static int y=0;

	/**
	 * Rows that fit at once. paintItems draws at most this many, and the scroll limits stop at
	 * items.length minus it. paintTrainingList sets it to 2, so it stays 2 on later screens until
	 * start recomputes it.
	 */
	public static int visibleItems;

	/**
	 * The trainings' intro text box, set by each training before it wraps its intro into items.
	 */
	public static int barWidth, barHeight, visibleRows, barX, barY;

	/**
	 * Index in items of the first of the three rows shown by the main and pause menus.
	 */
	private int selectedOffset;

	/**
	 * Row of the highlight within those three visible rows, kept between 0 and 2. selectIndex is
	 * cursorOffset plus selectedOffset.
	 */
	private int cursorOffset;

	/**
	 * True once the static field backdrop is drawn. draw repaints the backdrop only after this is
	 * cleared, which the constructor and each jump into a training do.
	 */
	public static boolean isPainted;

	/**
	 * Help page from 0 to 6 on the instructions scene, reset to 0 by start.
	 */
	private byte page=0;

	/**
	 * Next image id for the loading scene to load, starting at 1; 66 means loading is done.
	 */
	public int loadProgress=1;

	/**
	 * Left x of the scrolling banner. tick moves it 2 pixels left each frame, and each menu
	 * transition recenters it on the new scene's frame.
	 */
	public static int slideOffset;

	/**
	 * Width of the banner frame last drawn by paintSlider. tick uses it to know when the banner
	 * has fully scrolled off.
	 */
	public static int widthOfAni;

	/**
	 * Running x of the page counter, moved right to left as each piece is drawn.
	 */
	public int textX=0;

	/**
	 * Application property read by getVersionText for the about text.
	 */
	private static final String VERSION_PROPERTY_NAME="MIDlet-Version";

	private static final short PART_SOFT_KEY=15;

	/**
	 * Crowd animation advanced by updateEffects and drawn across the stands by paintStands.
	 */
	private static final byte ANIM_STANDS=83;

	private static final byte PART_LOGO=1;

	private static final byte PART_MENU=18;

	/**
	 * Stores the scene controller and save data. Clearing isPainted makes the first menu draw
	 * paint the field backdrop.
	 */
	public MenuScreen(SceneManager game, GameData saveData) {
		this.game=game;
		this.saveData=saveData;
		isPainted=false;
	}

	/**
	 * Inits data
	 */
	public final void start() {
		// The fonts must exist before visibleItems and the wrapped text below, because both are
		// computed from titleFont.
		titleFont=new BitmapFont((short) 10, GameData.SMALL_FONT_WIDTHS, (byte) 9, GameData.SMALL_FONT_CHARS);
		bodyFont=new BitmapFont((short) 8, GameData.LARGE_FONT_WIDTHS, (byte) 13, GameData.LARGE_FONT_CHARS);
		bodyFont.spacing=1;
		labelFont=new BitmapFont((short) 12, GameData.MEDIUM_FONT_WIDTHS, (byte) 13, GameData.MEDIUM_FONT_CHARS);
		smallFont=new BitmapFont((short) 9, GameData.LARGE_FONT_WIDTHS, (byte) 12, GameData.LARGE_FONT_CHARS);
		smallFont.spacing=1;

		// Text box geometry shared by paintItems and every wrapText call in this class.
		width=127;
		height=62;
		x=18;
		y=58;

		// This is the number of text lines that fit in the text box. For example, a font height of
		// 10 gives 62/12 = 5 lines. paintItems and the scroll limits use it, and the high score
		// screen overrides it.
		visibleItems=height/(titleFont.height+2);

		// Each scene fills items for its own layout. Splash, loading and other ids leave items
		// unchanged.
		switch(game.currentScreen)
		{
			case SPLASH_SCREEN:
				return;
			case PRESS_ANY_KEY:
				SoundManager.play(0, false);
				return;
			// busyState 3 is set when the pause menu goes to settings or back to the title. In
			// that case a Resume Game row is added at the top. handleMainMenuKey matches these
			// exact labels.
			case MAIN_MENU:
				if(game.busyState == 3)
					items=new String[]{ "Resume Game", "New Game", "Continue", "High Score", "Settings", "Instructions", "About" };
				else
					items=new String[]{ "New Game", "Continue", "High Score", "Settings", "Instructions", "About" };
				return;
			// The On or Off suffix mirrors the live setting. handleOptionsKey edits only this text
			// and applies it when the right soft key confirms.
			case SETTINGS:
			case SETTINGS_INGAME:
				items=new String[2];
				items[0]="Sound";
				if(SoundManager.isSoundOn())
					items[0]+=" On";
				else
					items[0]+=" Off";
				items[1]="Vibration";
				if(SoundManager.isVibrationOn())
					items[1]+=" On";
				else
					items[1]+=" Off";
				return;
			case PAUSE_MENU:
				items=new String[]{ "Resume Game", "Settings", "Back to Title" };
				return;
			// The names array is assigned directly, not copied here. paintTrainingList reads the
			// matching team and score entries by the same index.
			case HIGH_SCORE:
				items=saveData.rankingNames;
				return;
			// Page 0 of the help text. setHelpText builds the other pages when the page changes.
			case INSTRUCTIONS:
				page=0;
				items=titleFont.wrapText("Follow instructions of each training and press correct keys to train your player."
						.toCharArray(), width-15);
				return;
			// The version line is empty when the property is missing or malformed, which leaves a
			// blank line in the text.
			case ABOUT:
				StringBuffer sb=new StringBuffer();
				sb.append("Brightleaf\nWorld Soccer Training PRO\n");

				String ver=getVersionText();
				sb.append(ver+"\n");

				sb.append("\nProgram by Brightleaf.\n(c) Brightleaf 2006.\nAll Rights Reserved.\nwww.brightleaf.example");
				items=titleFont.wrapText(sb.toString().toCharArray(), width-15);
				break;
			default:
				break;
		}
	}

	/**
	 * Stops all sounds
	 */
	public final void stop() {
		SoundManager.stopAll();
	}

	/**
	 * Restarts the menu music, except on the sound prompt, splash, in-game settings and pause screens
	 */
	public final void pause() {
		switch(game.currentScreen)
		{
			case SOUND_PROMPT:
			case SPLASH_SCREEN:
			case SETTINGS_INGAME:
			case PAUSE_MENU:
				return;
			default:
				SoundManager.play(0, false);
				return;
		}
	}

	/**
	 * Updates game data
	 */
	public final void tick() {
		// Counts every call, before the per-scene branch.
		tick++;
		switch(game.currentScreen)
		{
			// After more than 30 ticks the splash hands over to the loading scene.
			case SPLASH_SCREEN:
				if(tick>30)
				{
					game.setScene(LOADING);
					return;
				}
				break;
			// With the extra increment, tick advances by two and wraps below 10. paintPressAnyKey
			// shows its text only while tick is at most 6, so the prompt blinks.
			case PRESS_ANY_KEY:
				tick++;
				tick=tick%10;
				return;
			case MAIN_MENU:
			case SETTINGS:
			case SETTINGS_INGAME:
			case PAUSE_MENU:
			case HIGH_SCORE:
			case INSTRUCTIONS:
			case ABOUT:
			case TRAINING_INSTRUCTIONS:
				// Example with a 100 pixel banner: at -102 the offset wraps to 176-102 = 74. While
				// the offset is at or below 0, paintSlider's second copy at 176+offset covers the
				// gap.
				slideOffset-=2;
				if(slideOffset<widthOfAni*-1)
				{
					slideOffset=SCREEN_WIDTH+slideOffset;
				}
				// re-sends the last released key once its repeat delay has run out
				if((game.currentScreen==HIGH_SCORE || game.currentScreen == ABOUT
						|| game.currentScreen == INSTRUCTIONS || game.currentScreen == TRAINING_INSTRUCTIONS)
						&& lastKey != -9999 && repeatCount>0)
				{
					// The re-send goes through onKeyReleased, which sets repeatCount back to 5. A
					// released key therefore keeps repeating every five ticks until the next key
					// press clears lastKey.
					repeatCount--;
					if(repeatCount==0)
					{
						onKeyReleased(lastKey);
					}
				}
				// The crowd animation keeps running on every menu scene listed in this case.
				updateEffects();
				break;
			case LOADING:
				// This check comes before the loading loop, which zeroes tick while images remain.
				// So the switch to the prompt comes only 10 ticks after the last image has loaded.
				if(tick>=10)
					game.setScene(PRESS_ANY_KEY);
				// Loads as many images as fit in about 500 ms per tick so the progress screen
				// keeps repainting. Ids 1 through 65 are visited, and all but 16 and 64 are
				// loaded.
				long deadline=System.currentTimeMillis()+500L;
				while(loadProgress<66) {
					tick=0;
					if(loadProgress!=16 && loadProgress!=64)
						game.sheet.loadImage(loadProgress);
					loadProgress++;

					if(System.currentTimeMillis()>=deadline)
						return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Empty body; Runnable requires the method.
	 */
	public final void run()
	{
	}

	/**
	 * Steps the crowd animation once. When it stops, it is rewound and restarted, so it loops.
	 */
	public static final void updateEffects() {
		AnimationData.advanceAnim(ANIM_STANDS, false);
		if(AnimationData.isStopped(ANIM_STANDS))
		{
			AnimationData.resetFrame(ANIM_STANDS);
			AnimationData.playAnim(ANIM_STANDS);
		}
	}

	/**
	 * Updates graphics
	 */
	public final void draw(SpriteSheet g) {
		// The field is painted once per isPainted cycle and the stands every frame, then the
		// scene's own layer is drawn over them. The four early scenes skip both.
		if(game.currentScreen!=LOADING && game.currentScreen!=PRESS_ANY_KEY && game.currentScreen != SOUND_PROMPT && game.currentScreen != SPLASH_SCREEN)
		{
			if(!isPainted)
			{
				paintField(g);
				isPainted=true;
			}
			paintStands(g);
		}

		// Settings and pause share the main menu's row layout. ABOUT goes through paintDefault,
		// which reuses the instructions page without the page counter.
		switch(game.currentScreen)
		{
			case SOUND_PROMPT:
				paintSoundPrompt(g);
				return;
			case SPLASH_SCREEN:
				paintSplash(g);
				return;
			case PRESS_ANY_KEY:
				paintPressAnyKey(g);
				return;
			case MAIN_MENU:
				paintMenu(g);
				return;
			case SETTINGS:
			case SETTINGS_INGAME:
				paintListSelection(g);
				return;
			case PAUSE_MENU:
				paintScrollableList(g);
				return;
			case HIGH_SCORE:
				paintTrainingList(g);
				return;
			case INSTRUCTIONS:
				paintTrainingDetail(g);
				return;
			case ABOUT:
				paintDefault(g);
				break;
			case TRAINING_INSTRUCTIONS:
				paintInstructions(g);
				return;
			case LOADING:
				paintLoading(g);
				return;
			default:
				break;
		}
	}

	/**
	 * Black screen with a centered question. The Yes and No labels sit over the left and right
	 * soft keys that handleSoundKey reads.
	 */
	private void paintSoundPrompt(SpriteSheet g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		titleFont.drawAligned(g, SCREEN_WIDTH>>1, (SCREEN_HEIGHT-titleFont.height)>>1, "Enable Sound?", (byte) 1);
		paintSoftKeys(g, "Yes", "No");
	}

	/**
	 * Image 0 is centered on white until tick moves on after 30 ticks.
	 */
	private void paintSplash(SpriteSheet g) {
		g.setColorRgb(255, 255, 255);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		g.drawImage(0, (SCREEN_WIDTH-g.getWidth(0))>>1, (SCREEN_HEIGHT-g.getHeight(0))>>1);
	}

	private void paintLoading(SpriteSheet g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// Example: loadProgress 33 gives 33*100/66 = 50, so the bar fills 50 of its 100 pixel
		// maximum inside the 103 pixel outline.
		int percent=loadProgress*100/66;
		if(loadProgress < 66)
			titleFont.drawAligned(g, SCREEN_WIDTH>>1, (SCREEN_HEIGHT>>1)-AnimationData.partHeights[10], "Loading... "+percent+"%", (byte) 1);
		else
			titleFont.drawAligned(g, SCREEN_WIDTH>>1, (SCREEN_HEIGHT>>1)-AnimationData.partHeights[10], "FINISHED", (byte) 1);
		g.resetClip();
		g.setColor(0xffffff);
		g.outlineRect(36, 108, 103, 9);
		g.fillRect(38, 110, percent, 6);
	}

	private void paintPressAnyKey(SpriteSheet g) {
		AnimationData.drawBackdrop(g, PART_LOGO, (SCREEN_WIDTH-AnimationData.partWidths[PART_LOGO])/2, (SCREEN_HEIGHT-AnimationData.partHeights[PART_LOGO])/2);
		if(tick<=6) {
			bodyFont.drawAligned(g, SCREEN_WIDTH>>1, 131, "Press Any Key", (byte) 1);
		}
	}

	/**
	 * Rows are bodyFont.height+4 apart from y 61. The dark bar spans the row, and the lighter bar
	 * is 12 pixels wider than the selected label; both are centered in 120 pixels at x 17. Only
	 * three rows from selectedOffset are drawn.
	 */
	private void paintMenu(SpriteSheet g) {//used in main menu
		paintSlider(g, 0);
		g.resetClip();
		g.setColor(0xff7314);
		g.fillRect(17, 61+cursorOffset*(bodyFont.height+4)+1, 120, bodyFont.height+2);
		g.setColor(0xffa66b);
		g.fillRect(17+(120-bodyFont.stringWidth(items[cursorOffset+selectedOffset])-12)/2, 61+cursorOffset*(bodyFont.height+4)+1, bodyFont.stringWidth(items[cursorOffset+selectedOffset])+12, bodyFont.height+2);
		int count=0;
		int displayed=0;
		for(int s=0;s<items.length;s++)
		{
			if(count<3 && displayed >= selectedOffset)
			{
				bodyFont.draw(g, 17+(119-bodyFont.stringWidth(items[s]))/2, 61+count*(bodyFont.height+4)+2, items[s]);
				count++;
			}
			displayed++;
		}
		// The up and down arrows appear only when a row exists above or below the selection.
		if(cursorOffset+selectedOffset>0)
			AnimationData.drawPart(g, 3, 194, 17+(119-AnimationData.frameWidth[194])/2, 49);
		if(cursorOffset+selectedOffset<items.length-1)
			AnimationData.drawPart(g, 3, 195, 17+(119-AnimationData.frameWidth[195])/2, 123-(3+AnimationData.frameHeight[195]));
		paintSoftKeys(g, "Select", "Exit");
	}

	/**
	 * Builds the background top-down under the stand strip. Its y starts at part 185's height,
	 * then come a 1 pixel line, two 9 pixel bands, part 198 on both edges and image 58 below. The
	 * bar widths subtract parts 165 and 168 so the bars fit between them.
	 */
	public static final void paintField(SpriteSheet g) {
		byte startY=AnimationData.frameHeight[185];
		g.resetClip();
		g.setColor(0x0f1d33);
		g.fillRect(0, startY, SCREEN_WIDTH, 1);
		g.setColor(0x040405);
		g.fillRect(0, startY+1, SCREEN_WIDTH, 9);
		g.setColor(0x2c383b);
		g.fillRect(0, startY+1+9, SCREEN_WIDTH, 9);
		int rowY=startY+1+9+9;

		AnimationData.drawPart(g, 4, 198, 0, rowY);
		AnimationData.drawPart(g, 4, 198, SCREEN_WIDTH-AnimationData.frameWidth[198], rowY);
		int groundY=rowY+AnimationData.frameHeight[198];

		g.resetClip();
		g.drawImage(58, 0, groundY);
		g.drawRegion(3, 0, groundY-AnimationData.frameHeight[193], 4, 6, AnimationData.frameOffsetX[193]-11, AnimationData.frameOffsetY[193]);
		g.drawRegion(3, 4, groundY-AnimationData.frameHeight[193], 14, 6, AnimationData.frameOffsetX[193]-1, AnimationData.frameOffsetY[193]);
		g.drawRegion(3, 157, groundY-AnimationData.frameHeight[193], 15, 6, AnimationData.frameOffsetX[193], AnimationData.frameOffsetY[193]);
		g.drawRegion(3, 172, groundY-AnimationData.frameHeight[193], 4, 6, AnimationData.frameOffsetX[193]-1, AnimationData.frameOffsetY[193]);

		AnimationData.drawPart(g, 3, 189, 0, 36);
		AnimationData.drawPart(g, 3, 190, 0, 54);
		AnimationData.drawPart(g, 3, 191, 0, 68);

		AnimationData.drawPart(g, 3, 186, SCREEN_WIDTH-AnimationData.frameWidth[186], 36);
		AnimationData.drawPart(g, 3, 187, SCREEN_WIDTH-AnimationData.frameWidth[187], 54);
		AnimationData.drawPart(g, 3, 188, SCREEN_WIDTH-AnimationData.frameWidth[188], 68);

		AnimationData.drawPart(g, 2, 165, 9, 36);
		AnimationData.drawPart(g, 2, 166, 73, 36);
		AnimationData.drawPart(g, 2, 167, 135, 36);
		AnimationData.drawPart(g, 2, 168, 167-AnimationData.frameWidth[168], 36);

		g.resetClip();
		g.setColor(0x525252);
		g.drawLine(9+AnimationData.frameWidth[165], 36, 167-AnimationData.frameWidth[168], 36);
		g.drawLine(74, 123, 136, 123);
		g.setColor(0x000000);
		g.drawLine(9+AnimationData.frameWidth[165], 45, 136, 45);
		g.fillRect(9+AnimationData.frameWidth[165], 131, 158-AnimationData.frameWidth[165]-AnimationData.frameWidth[168], 2);
		g.setColor(0x6e6767);
		g.drawLine(9+AnimationData.frameWidth[165], 123, 73, 123);
		g.setColor(0x262626);
		g.fillRect(9+AnimationData.frameWidth[165], 37, 158-AnimationData.frameWidth[165]-AnimationData.frameWidth[168], 8);
		g.fillRect(9+AnimationData.frameWidth[165], 124, 158-AnimationData.frameWidth[165]-AnimationData.frameWidth[168], 7);

		g.fillRect(136+AnimationData.frameWidth[166], 45, 167-AnimationData.frameWidth[168]-(136+AnimationData.frameWidth[166]), 79);
		AnimationData.drawPart(g, 3, 172, 164-AnimationData.frameWidth[172], 54);
	}

	public static final void paintStands(SpriteSheet g) {
		// Ceiling division: with a 40 pixel part, 176/40 = 4 plus 1 for the remainder, so 5 tiles
		// cover the width.
		int tiles=SCREEN_WIDTH/AnimationData.frameWidth[185]+(SCREEN_WIDTH%AnimationData.frameWidth[185]==0 ? 0 : 1);
		for(int i=0;i<tiles;i++) {
			AnimationData.drawPart(g, 3, 185, 0+i*AnimationData.frameWidth[185], 0);
		}
		// The same ceiling count over the 119 pixel header that starts at x 17.
		int headerTiles=119/AnimationData.frameWidth[192]+(119%AnimationData.frameWidth[192]==0 ? 0 : 1);
		for(int i=0;i<headerTiles;i++) {
			AnimationData.drawPart(g, 3, 192, 17+i*AnimationData.frameWidth[192], 46);
		}

		g.resetClip();
		g.setColor(0x000000);
		// Black bottom area from y 140 down to the screen's bottom edge at 208, under the banners
		// and crowd.
		g.fillRect(0, 140, SCREEN_WIDTH, 68);

		paintBanner(g, 38, 2, 143);
		paintBanner(g, 12, 46, 143);
		paintBanner(g, 40, 86, 143);
		paintBanner(g, 19, 134, 143);
		paintBanner(g, 19, 156, 143);

		// Crowd rows sit 12 pixels apart. Each tile overlaps the last by 4 pixels, and each row
		// starts left of the screen at a different x, so the rows are staggered.
		for(int i=0;i<5;i++) {
			AnimationData.drawAnim(g, ANIM_STANDS, -5+i*(AnimationData.animWidth[ANIM_STANDS]-4), 141, 0);
		}
		for(int i=0;i<6;i++) {
			AnimationData.drawAnim(g, ANIM_STANDS, -40+i*(AnimationData.animWidth[ANIM_STANDS]-4), 153, 0);
		}
		for(int i=0;i<5;i++) {
			AnimationData.drawAnim(g, ANIM_STANDS, -22+i*(AnimationData.animWidth[ANIM_STANDS]-4), 165, 0);
		}
		for(int i=0;i<5;i++) {
			AnimationData.drawAnim(g, ANIM_STANDS, -10+i*(AnimationData.animWidth[ANIM_STANDS]-4), 177, 0);
		}
		for(int i=0;i<5;i++) {
			AnimationData.drawAnim(g, ANIM_STANDS, -22+i*(AnimationData.animWidth[ANIM_STANDS]-4), 189, 0);
		}
	}

	/**
	 * Three stacked strips of 4, 7 and 2 pixels, 13 pixels tall in total, starting at y.
	 */
	public static final void paintBanner(SpriteSheet g, int width, int left, int y) {
		g.setColor(0x343c2f);
		int h1=4;
		g.fillRect(left, y, width, h1);
		g.setColor(0x6c6849);
		int h2=7;
		g.fillRect(left, y+h1, width, h2);
		g.setColor(0x87856e);
		int h3=2;
		g.fillRect(left, y+h1+h2, width, h3);
	}

	/**
	 * resId picks frame 281 plus resId, and its width is stored for tick's wrap check. A second
	 * copy is drawn one screen width to the right so the banner appears to wrap around.
	 */
	public static final void paintSlider(SpriteSheet g, int resId) {
		widthOfAni=AnimationData.frameWidth[281+resId];
		AnimationData.drawPart(g, PART_MENU, 281+resId, slideOffset, 7);
		if(slideOffset<=0)
			AnimationData.drawPart(g, PART_MENU, 281+resId, SCREEN_WIDTH+slideOffset, 7);
	}

	/**
	 * Same layout as paintMenu, but every row is shown because settings has two. selectIndex
	 * drives the highlight directly.
	 */
	private void paintListSelection(SpriteSheet g) {//including settings menu and ingame settings menu
		paintSlider(g, 6);
		g.resetClip();
		g.setColor(0xff7314);
		// Half a line height is added so the two settings rows sit lower, closer to the middle
		// of the box.
		g.fillRect(17, 61+selectIndex*(bodyFont.height+4)+1+bodyFont.height/2, 120, bodyFont.height+2);
		g.setColor(0xffa66b);
		g.fillRect(17+(120-bodyFont.stringWidth(items[selectIndex])-12)/2, 61+selectIndex*(bodyFont.height+4)+1+bodyFont.height/2, bodyFont.stringWidth(items[selectIndex])+12, bodyFont.height+2);
		for(int s=0;s<items.length;s++)
		{
			bodyFont.draw(g, 17+(119-bodyFont.stringWidth(items[s]))/2, 61+s*(bodyFont.height+4)+2+bodyFont.height/2, items[s]);
		}
		if(selectIndex>0)
			AnimationData.drawPart(g, 3, 194, 17+(119-AnimationData.frameWidth[194])/2, 49);
		if(selectIndex<items.length-1)
			AnimationData.drawPart(g, 3, 195, 17+(119-AnimationData.frameWidth[195])/2, 123-(3+AnimationData.frameHeight[195]));
		paintSoftKeys(g, "Select", "Confirm");
	}

	/**
	 * Same three-row window as paintMenu. No right soft key is drawn.
	 */
	private void paintScrollableList(SpriteSheet g) {//pause menu
		paintSlider(g, 7);
		g.resetClip();
		g.setColor(0xff7314);
		g.fillRect(17, 61+cursorOffset*(bodyFont.height+4)+1, 120, bodyFont.height+2);
		g.setColor(0xffa66b);
		g.fillRect(17+(119-bodyFont.stringWidth(items[cursorOffset+selectedOffset])-12)/2, 61+cursorOffset*(bodyFont.height+4)+1, bodyFont.stringWidth(items[cursorOffset+selectedOffset])+12, bodyFont.height+2);
		int count=0;
		int displayed=0;
		for(int s=0;s<items.length;s++)
		{
			if(count<3 && displayed >= selectedOffset)
			{
				bodyFont.draw(g, 17+(119-bodyFont.stringWidth(items[s]))/2, 61+count*(bodyFont.height+4)+2, items[s]);
				count++;
			}
			displayed++;
		}
		if(cursorOffset+selectedOffset>0)
			AnimationData.drawPart(g, 3, 194, 17+(119-AnimationData.frameWidth[194])/2, 49);
		if(cursorOffset+selectedOffset<items.length-1)
			AnimationData.drawPart(g, 3, 195, 17+(119-AnimationData.frameWidth[195])/2, 123-(3+AnimationData.frameHeight[195]));
		paintSoftKeys(g, "Select", null);
	}

	/**
	 * Shows two ranking rows from selectIndex, with names taken from items, which start set to
	 * rankingNames. The s<5 bound limits the list to five ranks whatever the array length.
	 */
	private void paintTrainingList(SpriteSheet g) {//high score screen
		int[] teams=saveData.rankingTeams;
		int[] levels=saveData.rankingScores;
		paintSlider(g, 8);
		// Set on every draw. The high score key handling reads this value and stops scrolling at 5
		// - 2 = 3.
		visibleItems=2;
		int borderOffset=20;
		int startX=borderOffset+AnimationData.frameWidth[184], startY=42;
		for(int s=selectIndex;s<selectIndex+visibleItems && s<5;s++)
		{//rectangle around the item
			g.resetClip();
			g.setColor(0xff7314);
			// Each row is frameHeight[184]+5 pixels below the previous one. posY below repeats
			// this y for the text.
			g.fillRect(37, startY+(77-AnimationData.frameHeight[184]*2-4)/2+1+smallFont.height+2+(s-selectIndex)*(AnimationData.frameHeight[184]+5), 100, smallFont.height+2);
			g.setColor(0xffa66b);
			g.fillRect(startX+2+15-6, startY+(77-AnimationData.frameHeight[184]*2-4)/2+1+smallFont.height+2+(s-selectIndex)*(AnimationData.frameHeight[184]+5), 33, smallFont.height+2);
			int posY=startY+(77-AnimationData.frameHeight[184]*2-4)/2+1+smallFont.height+2+(s-selectIndex)*(AnimationData.frameHeight[184]+5);
			// The rankingTeams entry chooses both the flag part (241 + value) and the teamCodes text.
			// selectIndex+(s-selectIndex) is simply s.
			AnimationData.drawPart(g, 7, 241+teams[selectIndex+(s-selectIndex)], startX+2, posY-2-AnimationData.frameHeight[273]-1);
			AnimationData.drawPart(g, 7, 273, startX+2+1, posY-2-AnimationData.frameHeight[273]);
			labelFont.draw(g, startX+2+1+AnimationData.frameWidth[241]+3, posY-2-AnimationData.frameHeight[273]-4, GameData.teamCodes[teams[selectIndex+(s-selectIndex)]]);
			labelFont.draw(g, startX+2+(27-labelFont.stringWidth(items[selectIndex+(s-selectIndex)]))/2+1+15-3, posY, items[selectIndex+(s-selectIndex)]);
			// Levels of 100 or more show as LV99.
			labelFont.draw(g, startX+2+27+5+15, posY, "LV"+(levels[selectIndex+(s-selectIndex)]<100 ? levels[selectIndex+(s-selectIndex)] : 99));
			AnimationData.drawPart(g, 3, 184, startX-AnimationData.frameWidth[184], 46+(77-AnimationData.frameHeight[184]*2-4)/2+(s-selectIndex)*(AnimationData.frameHeight[184]+5));
			// A per-rank part, 174 plus twice the rank, is centered inside part 184 at the row's
			// left.
			AnimationData.drawPart(g, 3, 174+(selectIndex+(s-selectIndex))*2,
					startX-AnimationData.frameWidth[184]+(AnimationData.frameWidth[184]-AnimationData.frameWidth[174+(selectIndex+(s-selectIndex))*2])/2,
					46+(77-AnimationData.frameHeight[184]*2-4)/2+(s-selectIndex)*(AnimationData.frameHeight[184]+5)+(AnimationData.frameHeight[184]-AnimationData.frameHeight[174+(selectIndex+(s-selectIndex))*2])/2);
		}
		// The up arrow shows unless at the first rank; the down arrow shows unless the window ends
		// at the last name.
		if(selectIndex!=0)
			AnimationData.drawPart(g, 3, 194, 136-(AnimationData.frameWidth[194]+5), 48);
		if(selectIndex!=items.length-visibleItems)
			AnimationData.drawPart(g, 3, 195, 136-(AnimationData.frameWidth[195]+5), 123-(2+AnimationData.frameHeight[195]));
		paintSoftKeys(g, null, "Back");
	}

	private void paintTrainingDetail(SpriteSheet g) {
		// The same page drawing serves the about and instructions scenes; only the banner frame
		// differs.
		if(game.currentScreen == ABOUT)
			paintSlider(g, 4);
		else
			paintSlider(g, 5);
		paintItems(g, x, y, width, height);
		if(game.currentScreen!=ABOUT)
		{
			// The page counter is drawn right to left from x 130, showing "n/7" for page 0 to 6.
			// The previous and next arrows appear only when that page exists.
			textX=130;
			if(page<6)
			{
				g.drawRegion(10, textX, 112, 6, 9, -(AnimationData.partWidths[10]-6), 0);
			}
			textX-=titleFont.stringWidth("/7");
			titleFont.draw(g, textX, 113, "/7");
			// Example on page 2: '/7' is drawn first, then '3' to its left, then 5 more pixels are
			// left before the previous arrow.
			textX-=titleFont.stringWidth((page+1)+"");
			titleFont.draw(g, textX, 113, (page+1)+"");
			textX-=5;
			if(page>0)
			{
				g.drawRegion(10, textX, 112, 6, 9, -(AnimationData.partWidths[10]-11), 0);
			}
		}

		paintSoftKeys(g, null, "Back");
	}

	private void paintDefault(SpriteSheet g) {//used in about screen
		// Delegates so the about scene gets the text box and Back key without the page counter.
		paintTrainingDetail(g);
	}

	private void paintInstructions(SpriteSheet g) {//instructions of the selected training
		paintSlider(g, 5);
		// Text is wrapped on every draw from the training chosen in SkillMenuScreen. selectIndex
		// is not reset here, so the scroll position survives redraws. Indexes 0 to 4 use the same
		// texts as help pages 1 to 5.
		switch(SkillMenuScreen.selectedIndex)
		{
			case 0:
				items=titleFont.wrapText("Ball Handling:\n\nFollow  the orders of the moves while the player plays excellent balls.\n\n1: R\n2: G\n3: B".toCharArray(), width-15);
				break;
			case 1:
				items=titleFont.wrapText("Block Slide Tackle:\n\nPress 1 or 3 at green zone according to the number shown to accelerate.\nPress 2 to jump over the opponents.".toCharArray(), width-15);
				break;
			case 2:
				items=titleFont.wrapText("Beat the Posts:\n\nPass the colour posts.\n\n1: Pass the Red Post\n2: Pass the Green Post\n3: Pass the Blue Post".toCharArray(), width-15);
				break;
			case 3:
				items=titleFont.wrapText("Dribbling:\n\nDribble at opponents and the player will finish the goal.\n\n1: Move to the left\n2: Move to the middle\n3: Move to the right".toCharArray(), width-15);
				break;
			case 4:
				items=titleFont.wrapText("Free Kick:\n\nPress 1 or 3 at green zone according to the number shown to accelerate & gain full power.\nPress 2 at the right power to kick when you reach the ball.".toCharArray(), width-15);
				break;
			default:
				break;
		}
		paintItems(g, x, y, width, height);
		paintSoftKeys(g, "Start", "Back");
	}

	/**
	 * Keys for the training instructions scene. The right soft key returns to the training menu,
	 * the start keys launch the chosen training, and the arrows scroll.
	 */
	private void handleStartKey(int keyCode) {
		switch(keyCode)
		{
			case KEY_SOFT_RIGHT:
				game.busyState=2;
				slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[283])/2;
				SkillMenuScreen.menuState=2;
				game.setScene(TRAINING_MENU);
				return;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				// Clearing isPainted makes the field backdrop repaint on the next menu visit.
				// Before the scene switch, the attempt resets to level 0 with three retries, and
				// the chosen training is recorded as rankIndex.
				isPainted=false;
				ConfirmDialogScreen.level=0;
				ConfirmDialogScreen.retriesLeft=3;
				saveData.rankIndex=SkillMenuScreen.selectedIndex;
				// Index 0 to 4 maps to scene ids 13 to 17. Any other index leaves the scene
				// unchanged but keeps the resets above.
				switch(SkillMenuScreen.selectedIndex)
				{
					case 0:
						game.busyState=0;
						SoundManager.stopAll();
						game.setScene(TEAM_SCREEN);
						break;
					case 1:
						game.busyState=0;
						SoundManager.stopAll();
						game.setScene(HEAD_SCREEN);
						break;
					case 2:
						game.busyState=0;
						SoundManager.stopAll();
						game.setScene(POSTS_SCREEN);
						break;
					case 3:
						game.busyState=0;
						SoundManager.stopAll();
						game.setScene(DRIB_SCREEN);
						break;
					case 4:
						game.busyState=0;
						SoundManager.stopAll();
						game.setScene(FREE_KICK_SCREEN);
						break;
					default:
						break;
				}
				return;
			case KEY_DOWN:
			case KEY_NUM8:
				// Scrolling stops when the last wrapped line reaches the bottom row of the box.
				if(selectIndex<items.length-visibleItems)
					selectIndex++;
				break;
			case KEY_UP:
			case KEY_NUM2:
				if(selectIndex > 0)
				{
					selectIndex--;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws at most visibleItems lines starting at selectIndex, each titleFont.height+2 below the
	 * last and indented 4 pixels. The scroll arrows at y 49 and 114 come from image 10.
	 */
	private void paintItems(SpriteSheet g, int x, int y, int width, int height) {
		int count=0;
		int displayed=0;
		for(int s=0;s<items.length;s++)
		{
			if(count<visibleItems && displayed >= selectIndex)
			{
				titleFont.draw(g, x+4, y+count*(titleFont.height+2), items[s]);
				count++;
			}
			displayed++;
		}
		if(selectIndex>0)
			g.drawRegion(10, 72, 49, 9, 6, -(AnimationData.partWidths[10]-19), 0);
		if(selectIndex<items.length-visibleItems)
			g.drawRegion(10, 72, 114, 9, 6, -(AnimationData.partWidths[10]-27), 0);
	}

	/**
	 * A null text skips that soft key, backdrop included. Each label is centered in the soft key
	 * part's width. The right backdrop uses the same part, drawn through drawPreservingClip.
	 */
	public static final void paintSoftKeys(SpriteSheet g, String leftText, String rightText) {
		if(leftText!=null)
		{
			AnimationData.drawBackdrop(g, PART_SOFT_KEY, 0, SCREEN_HEIGHT-AnimationData.partHeights[PART_SOFT_KEY]);
			labelFont.draw(g, (AnimationData.partWidths[PART_SOFT_KEY]-labelFont.stringWidth(leftText)-1)/2, SCREEN_HEIGHT-labelFont.height-1, leftText);
		}
		if(rightText!=null)
		{
			g.drawPreservingClip(PART_SOFT_KEY, SCREEN_WIDTH-AnimationData.partWidths[PART_SOFT_KEY], SCREEN_HEIGHT-AnimationData.partHeights[PART_SOFT_KEY], 1);
			labelFont.draw(g, SCREEN_WIDTH-AnimationData.partWidths[PART_SOFT_KEY]+(AnimationData.partWidths[PART_SOFT_KEY]-labelFont.stringWidth(rightText)-1)/2+2, SCREEN_HEIGHT-labelFont.height-1, rightText);
		}
	}

	/**
	 * Cancels the pending key repeat
	 */
	public final void onKeyPressed(int keyCode) {
		// Pressing any key cancels a pending repeat; the actions run on release instead.
		lastKey=-9999;
	}

	/**
	 * Handles a released key for the current scene and arms the key repeat
	 */
	public final void onKeyReleased(int keyCode) {
		// Every release arms a repeat of this key after five ticks. tick only acts on it in the
		// high score, about, instructions and training instructions scenes.
		lastKey=keyCode;
		repeatCount=5;
		switch(game.currentScreen)
		{
			case SOUND_PROMPT:
				handleSoundKey(keyCode);
				return;
			case SPLASH_SCREEN:
				return;
			case PRESS_ANY_KEY:
				// Any key leaves the prompt. The banner is centered on frame 281, the frame the
				// main menu draws.
				MenuScreen.slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[281])/2;
				game.setScene(MAIN_MENU);
				return;
			case MAIN_MENU:
				handleMainMenuKey(keyCode);
				return;
			case SETTINGS:
			case SETTINGS_INGAME:
				handleOptionsKey(keyCode);
				return;
			case PAUSE_MENU:
				handlePauseKey(keyCode);
				return;
			case HIGH_SCORE:
				switch(keyCode)
				{
					case KEY_SOFT_RIGHT:
						slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[281])/2;
						game.setScene(MAIN_MENU);
						break;
					case KEY_DOWN:
					case KEY_NUM8:
						// Uses the literal five ranks, not items.length, so with two visible rows
						// scrolling stops at index 3.
						if(selectIndex<5-visibleItems)
							selectIndex++;
						break;
					case KEY_UP:
					case KEY_NUM2:
						if(selectIndex>0)
							selectIndex--;
						break;
					default:
						break;
				}
				return;
			case INSTRUCTIONS:
			case ABOUT:
				// Scrolling and the Back key are handled first. On the instructions scene the left
				// and right keys then change the page, which rewraps items and resets the scroll.
				handleInstructionKey(keyCode);
				if(game.currentScreen!=ABOUT)
				{
					switch(keyCode)
					{
						case KEY_RIGHT:
						case KEY_NUM6:
							if(page<6)
							{
								page++;
								setHelpText(page);
							}
							break;

						case KEY_LEFT:
						case KEY_NUM4:
							if(page>0)
							{
								page--;
								setHelpText(page);
							}
							break;
						default:
							break;
					}
					return;
				}
				break;
			case TRAINING_INSTRUCTIONS:
				handleStartKey(keyCode);
				break;
			default:
				break;
		}
	}

	/**
	 * Page 0 is the general help, pages 1 to 5 cover the trainings in the order of SkillMenuScreen
	 * indexes 0 to 4, and page 6 is the soft key help. Ending with selectIndex 0 shows each new
	 * page from its top.
	 */
	private void setHelpText(byte page)
	{
		switch(page)
		{
			case 0:
				items=titleFont.wrapText("Follow instructions of each training and press correct keys to train your player."
						.toCharArray(), width-15);
				break;
			case 1:
				items=titleFont.wrapText("Ball Handling:\n\nFollow  the orders of the moves while the player plays excellent balls.\n\n1: R\n2: G\n3: B".toCharArray(), width-15);
				break;

			case 2:
				items=titleFont.wrapText("Block Slide Tackle:\n\nPress 1 or 3 at green zone according to the number shown to accelerate.\nPress 2 to jump over the opponents.".toCharArray(), width-15);
				break;
			case 3:
				items=titleFont.wrapText("Beat the Posts:\n\nPass the colour posts.\n\n1: Pass the Red Post\n2: Pass the Green Post\n3: Pass the Blue Post".toCharArray(), width-15);
				break;
			case 4:
				items=titleFont.wrapText("Dribbling:\n\nDribble at opponents and the player will finish the goal.\n\n1: Move to the left\n2: Move to the middle\n3: Move to the right".toCharArray(), width-15);
				break;
			case 5:
				items=titleFont.wrapText("Free Kick:\n\nPress 1 or 3 at green zone according to the number shown to accelerate & gain full power.\nPress 2 at the right power to kick when you reach the ball.".toCharArray(), width-15);
				break;
			case 6:
				items=titleFont.wrapText("Left Softkey: Back to Title\nRight Softkey: Pause Menu".toCharArray(), width-15);
				break;
			default:
				break;
		}
		selectIndex=0;
	}

	/**
	 * The right soft key answers No and the left answers Yes; both continue to the splash. Other
	 * keys are ignored.
	 */
	private void handleSoundKey(int keyCode) {
		switch(keyCode)
		{
			case KEY_SOFT_RIGHT:
				SoundManager.setSoundOn(false);
				game.setScene(SPLASH_SCREEN);
				break;
			case KEY_SOFT_LEFT:
				SoundManager.setSoundOn(true);
				game.setScene(SPLASH_SCREEN);
				return;
			default:
				break;
		}
	}

	private void handleMainMenuKey(int keyCode) {
		switch(keyCode)
		{
			case KEY_SOFT_RIGHT:
				// The Exit soft key stops the whole game through the scene controller.
				game.stop();
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				// Actions are chosen by label text, so the labels must match those built in start.
				String item = items[selectIndex];
				// Resume clears the backdrop flag and stops sound, then re-enters the training
				// chosen in SkillMenuScreen with busyState 2.
				if(item.equals("Resume Game"))
				{
					isPainted=false;
					game.busyState=2;
					SoundManager.stopAll();
					switch (SkillMenuScreen.selectedIndex) {
						case 0:
							game.setScene(TEAM_SCREEN);
							break;
						case 1:
							game.setScene(HEAD_SCREEN);
							break;
						case 2:
							game.setScene(POSTS_SCREEN);
							break;
						case 3:
							game.setScene(DRIB_SCREEN);
							break;
						case 4:
							game.setScene(FREE_KICK_SCREEN);
							break;
						default:
							break;
					}
					return;
				}
				if(item.equals("New Game"))
				{
					// When GameData.enabled is set, a fresh setup starts with busyState 0, the
					// first slot, name "AAA" and training 0. Otherwise the training menu opens in
					// state 2 with busyState 2.
					if (GameData.enabled) {
						slideOffset = (SCREEN_WIDTH - AnimationData.frameWidth[284]) / 2;
						SkillMenuScreen.selectedSlot = 0;
						SkillMenuScreen.nameBuffer = "AAA";
						SkillMenuScreen.selectedIndex = 0;
						game.busyState = 0;
						SoundManager.stopAll();
						game.setScene(TRAINING_MENU);
						return;
					}
					SkillMenuScreen.menuState = 2;
					slideOffset = (SCREEN_WIDTH - AnimationData.frameWidth[283]) / 2;
					game.busyState = 2;
					game.setScene(TRAINING_MENU);
					return;
				}
				if(item.equals("Continue"))
				{
					SoundManager.stopAll();
					// A playerTeam of -1 starts the training menu in the same setup as New Game:
					// busyState 0, banner frame 284, and the first slot, name and training.
					if (saveData.playerTeam == -1) {
						SkillMenuScreen.selectedSlot = 0;
						SkillMenuScreen.nameBuffer = "AAA";
						SkillMenuScreen.selectedIndex = 0;
						slideOffset = (SCREEN_WIDTH - AnimationData.frameWidth[284]) / 2;
						game.busyState = 0;
						game.setScene(TRAINING_MENU);
						return;
					}
					// A saved team exists here. While GameData.enabled is set, the flag is cleared
					// and the saved team and name are loaded into the training menu. The block
					// runs again only if the flag is set again.
					slideOffset = (SCREEN_WIDTH - AnimationData.frameWidth[283]) / 2;
					if (GameData.enabled) {
						GameData.enabled = false;
						SkillMenuScreen.selectedSlot = saveData.playerTeam;
						SkillMenuScreen.nameBuffer = saveData.playerName;
						// The squad must be loaded before the paletted image is built, because
						// that image reads GameData.palette.
						saveData.loadSquad(SkillMenuScreen.selectedSlot);
						game.sheet.loadPalettedImage(64, 64, GameData.defaultPalette, GameData.palette);
					}
					SkillMenuScreen.menuState = 2;
					game.busyState = 2;
					game.setScene(TRAINING_MENU);
					return;
				}
				if(item.equals("High Score"))
				{
					slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[289])/2;
					game.setScene(HIGH_SCORE);
					return;
				}
				if(item.equals("Settings"))
				{
					slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[287])/2;
					game.setScene(SETTINGS);
					return;
				}
				if(item.equals("Instructions"))
				{
					slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[286])/2;
					game.setScene(INSTRUCTIONS);
					return;
				}
				if(item.equals("About"))
				{
					slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[285])/2;
					game.setScene(ABOUT);
					return;
				}
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				// Example with seven items: the cursor stops at row 2, and further presses raise
				// selectedOffset up to 4. The window then shows items 4 to 6, and selectIndex
				// reaches 6.
				cursorOffset++;
				if(cursorOffset>2)
				{
					cursorOffset=2;
					if(selectedOffset+3<items.length)
						selectedOffset++;
				}
				selectIndex=(byte) (cursorOffset+selectedOffset);
				return;
			case KEY_UP:
			case KEY_NUM2:
				// Up mirrors down: the cursor stops at row 0, and the window then scrolls back
				// until selectedOffset is 0.
				cursorOffset--;
				if(cursorOffset<0)
				{
					cursorOffset=0;
					if(selectedOffset!=0)
						selectedOffset--;
				}
				selectIndex=(byte) (cursorOffset+selectedOffset);
				return;
			default:
				break;
		}
	}

	private void handleOptionsKey(int keyCode) {
		switch(keyCode)
		{
			case KEY_SOFT_RIGHT:
				// Applies the pending text to the live settings, changing each one only when it
				// differs from its label's suffix. The assignment inside each test records the old
				// state for the music check below.
				boolean soundOn=false;
				boolean vibrationOn=false;
				if(!(soundOn=SoundManager.isSoundOn()) && items[0].endsWith(" On"))
					SoundManager.setSoundOn(true);
				else if(soundOn && items[0].endsWith(" Off"))
					SoundManager.setSoundOn(false);
				if(!(vibrationOn=SoundManager.isVibrationOn()) && items[1].endsWith(" On"))
					SoundManager.setVibrationOn(true);
				else if(vibrationOn && items[1].endsWith(" Off"))
					SoundManager.setVibrationOn(false);
				switch(game.currentScreen)
				{
					case SETTINGS:
						// Turning sound on from the title settings restarts the menu music. The
						// in-game settings leave the music off and return to the pause menu.
						if(!soundOn && items[0].endsWith(" On"))
							SoundManager.play(0, false);
						slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[281])/2;
						game.setScene(MAIN_MENU);
						break;
					case SETTINGS_INGAME:
						slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[288])/2;
						game.setScene(PAUSE_MENU);
						break;
					default:
						break;
				}
				return;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				// Only the label flips here; nothing is applied until the right soft key. Turning
				// vibration on vibrates once as feedback.
				if(selectIndex == 0)
				{
					if(items[0].endsWith(" Off"))
						items[0]="Sound On";
					else
						items[0]="Sound Off";
				}
				else if(selectIndex == 1)
				{
					if(items[1].endsWith(" Off")) {
						items[1]="Vibration On";
						SoundManager.vibrate();
					} else
						items[1]="Vibration Off";
				}
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				if(selectIndex < items.length-1)
					selectIndex++;
				break;
			case KEY_UP:
			case KEY_NUM2:
				if(selectIndex>0)
					selectIndex--;
				break;
			default:
				break;
		}
	}

	/**
	 * Pause actions are also chosen by label text. There is no right soft key case, so that key
	 * does nothing here.
	 */
	private void handlePauseKey(int keyCode) {
		switch(keyCode)
		{
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				String item = items[selectIndex];
				if(item.equals("Resume Game"))
				{
					isPainted=false;
					game.busyState=2;
					SoundManager.stopAll();
					switch (SkillMenuScreen.selectedIndex) {
						case 0:
							game.setScene(TEAM_SCREEN);
							break;
						case 1:
							game.setScene(HEAD_SCREEN);
							break;
						case 2:
							game.setScene(POSTS_SCREEN);
							break;
						case 3:
							game.setScene(DRIB_SCREEN);
							break;
						case 4:
							game.setScene(FREE_KICK_SCREEN);
							break;
						default:
							break;
					}
					return;
				}
				// Settings and Back to Title both set busyState 3, which start reads to add Resume
				// Game to the title menu.
				if(item.equals("Settings"))
				{
					slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[287])/2;
					game.busyState=3;
					game.setScene(SETTINGS_INGAME);
					return;
				}
				if(item.equals("Back to Title"))
				{
					slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[281])/2;
					game.busyState=3;
					SoundManager.play(0, false);
					game.setScene(MAIN_MENU);
					return;
				}
				break;
			// Same three-row window scrolling as the main menu.
			case KEY_DOWN:
			case KEY_NUM8:
				cursorOffset++;
				if(cursorOffset>2)
				{
					cursorOffset=2;
					if(selectedOffset+3<items.length)
						selectedOffset++;
				}
				selectIndex=(byte) (cursorOffset+selectedOffset);
				break;
			case KEY_UP:
			case KEY_NUM2:
				cursorOffset--;
				if(cursorOffset<0)
				{
					cursorOffset=0;
					if(selectedOffset!=0)
						selectedOffset--;
				}
				selectIndex=(byte) (cursorOffset+selectedOffset);
				return;
			default:
				break;
		}
	}

	/**
	 * Shared by the instructions and about scenes: Back returns to the title, and the arrows
	 * scroll within items.
	 */
	private void handleInstructionKey(int keyCode) {
		switch(keyCode)
		{
			case KEY_SOFT_RIGHT:
				slideOffset=(SCREEN_WIDTH-AnimationData.frameWidth[281])/2;
				game.setScene(MAIN_MENU);
				return;
			case KEY_DOWN:
			case KEY_NUM8:
				if(selectIndex<items.length-visibleItems)
					selectIndex++;
				break;
			case KEY_UP:
			case KEY_NUM2:
				if(selectIndex>0)
				{
					selectIndex--;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns an empty string unless the property has at least two characters with a dot second;
	 * otherwise it prefixes "V.". Example: "1.2.0" gives "V.1.2.0", while "10.1" or a missing
	 * property gives an empty string.
	 */
	private String getVersionText() {
		String version=game.getProperty(VERSION_PROPERTY_NAME);
		if(version==null || version.trim().equals("") || version.length()<2 || version.charAt(1)!='.')
			return "";
		return "V."+version;
	}
}
