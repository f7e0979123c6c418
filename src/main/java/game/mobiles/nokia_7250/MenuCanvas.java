/*
 * Draws every screen of the game's front end and the race view, and turns raw key events into
 * action flags that game logic polls. Key callbacks pass through handleKey into the keyHeld and
 * keyTapped arrays, which callers read with isKeyActive or clear with consumeKey, resetKeys and
 * clearAllKeys. drawFrame reads the static SaveData.phase and sends each frame to one draw
 * routine. Those routines share the static text, box and shadow helpers at the bottom, and most
 * screen state comes from SaveData and TextLoader. setGameState must run before renderScene,
 * updateScene or any screen that reads race, and loadCredits must run before the credits screen.
 */
package game.mobiles.nokia_7250;

import bto.midtown.RaceController;
import bto.midtown.SaveData;
import bto.midtown.TextLoader;
import bto.midtown.TileMapRenderer;
import bto.sh.mobiles.nokia_7250.SoundCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends SoundCanvas {

	/**
	 * Game-action constants in the same order as logical actions 0 to 4, so a match at index i
	 * becomes action i in handleKey.
	 */
	private static final int[] gameActionCodes;
	
	public boolean anyKeyPressed;
	private int width;
	private int height;
	/**
	 * Static copy of the canvas width, set in the constructor, so the static drawBoxedText can
	 * place boxes against the right edge.
	 */
	private static int screenWidth;
	private TileMapRenderer renderer;
	private static StringBuffer timeText;
	private RaceController race;
	/**
	 * Indexed by logical action 0 to 7; holds whether the key is down now.
	 */
	private boolean[] keyHeld;
	/**
	 * Latched on every press and cleared only by consumeKey, resetKeys or clearAllKeys, so a press
	 * and release between two polls is still seen.
	 */
	private boolean[] keyTapped;
	private boolean[] digitPressed;
	private boolean[] digitTapped;
	/**
	 * Output of wrapText, reused by drawWrappedText; any text shown through it must wrap into at
	 * most 25 lines.
	 */
	private String[] wrappedLines;
	/**
	 * Cache key for wrapText, compared by reference, so an equal but different String object is
	 * wrapped again.
	 */
	private String lastText;
	private int lineCount;
	public int selectedIndex;
	private String[] creditLines;
	private boolean[] creditHighlight;
	public int creditCount;
	public long startTime;
	/**
	 * Each icon frame is {source x, source y, width, height} inside sprite sheet 25.
	 */
	public static final int[] iconFrameLocked;
	public static final int[] iconFrameOpen;
	public static final int[] iconFrameClosed;
	/**
	 * Tile frames {source x, source y, width, height} in sprite sheet 29; frame 1 fills slider
	 * bodies and stat bars.
	 */
	public static final int[][] sliderFrames;
	/**
	 * Source positions in sheet 29 of the arrow sprites: entries 0 and 1 are used when the slider
	 * is vertical, 2 and 3 otherwise.
	 */
	public static final int[][] sliderOffsets;
	/**
	 * Number of loading dots drawn so far; drawProgress adds one per frame until it reaches
	 * race.loadingStep.
	 */
	public static int loadingDots = 0;
	
	public MenuCanvas() {
		super();
		keyHeld = new boolean[8];
		keyTapped = new boolean[8];
		digitPressed = new boolean[10];
		digitTapped = new boolean[10];
		wrappedLines = new String[25];
		selectedIndex = -1;
		width = getWidth();
		height = getHeight();
		screenWidth = width;
		// Rounds the larger screen side up past the next multiple of 16: a 128 by 128 screen gives
		// (8 + 1) << 4 = 144, and an exact multiple still gains a full 16.
		SaveData.cellSize = width >= height? ((width >> 4) + 1) << 4 : ((height >> 4) + 1) << 4;
		renderer = new TileMapRenderer();
	}
	
	/**
	 * Must be called before renderScene, updateScene or any phase whose draw routine reads race.
	 */
	public final void setGameState(final RaceController game) {
		race = game;
	}
	
	/**
	 * True while the action's key is held or since its last unconsumed press; nothing is cleared.
	 */
	public final boolean isKeyActive(final int key) {
		return keyHeld[key] || keyTapped[key];
	}
	
	/**
	 * Loops over the character codes '0' to '9' and subtracts 48 to index the digit arrays.
	 */
	public final boolean hasDigitInput() {
		for (int i = 48; i <= 57; ++i) {
			if (digitPressed[i - 48] || digitTapped[i - 48]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears both the held and tapped flags, so one press is acted on once; a held key reports
	 * again only after another press or repeat event.
	 */
	public final boolean consumeKey(final int key) {
		final boolean active;
		if (active = (keyHeld[key] || keyTapped[key])) {
			keyHeld[key] = false;
			keyTapped[key] = false;
		}
		return active;
	}
	
	/**
	 * Returns the character code of the lowest pending digit, for example 53 for '5', clearing
	 * only that digit; returns -1 when none is pending.
	 */
	public final int consumeDigit() {
		for (int i = 48; i <= 57; ++i) {
			if (digitPressed[i - 48] || digitTapped[i - 48]) {
				digitPressed[i - 48] = false;
				digitTapped[i - 48] = false;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Points the tile renderer at the whole canvas and at the current race and level; needs
	 * setGameState first.
	 */
	public final void renderScene() {
		renderer.setViewport(0, 0, width, height);
		renderer.setGame(race);
		renderer.setMap(race.level);
	}
	
	/**
	 * Puts the camera on the player's car, then refreshes the grid cell indices from the new
	 * camera position.
	 */
	public final void updateScene() {
		renderer.centerOn(race.playerCar);
		renderer.centerOn(race.playerCar);
		renderer.reset();
		updateGridCursor();
	}
	
	private final void fillBackground(Graphics g, final int color) {
		g.setClip(0, 0, width, height);
		g.setColor(color);
		g.fillRect(0, 0, width, height);
	}
	
	/**
	 * Does nothing while the canvas is hidden. Phases without a case here, such as 14, get only
	 * the background fill.
	 */
	protected final void drawFrame(final Graphics g) {
		if (!isShown()) {
			return;
		}
		// Phases 5, 6 and 20 skip the full fill: 5 is painted by the tile renderer, while 6 and 20
		// only repaint small areas and keep the rest of the last frame.
		if (SaveData.phase != 5 && SaveData.phase != 6 && SaveData.phase != 20) {
			fillBackground(g, 1055317);
		}
		switch (SaveData.phase) {
			case 5: {
				// The camera follows the car before the grid cell is updated, so the cell indices
				// match the painted view.
				renderer.centerOn(race.playerCar);
				updateGridCursor();
				renderer.paint(g);
				break;
			}
			case 1: {
				drawSplash(g);
				break;
			}
			case 2: {
				drawLogo(g);
				break;
			}
			case 3: {
				drawTitle(g);
				break;
			}
			case 4: {
				drawMenuPage(g);
				break;
			}
			case 6: {
				drawProgress(g);
				break;
			}
			case 7: {
				drawDetails(g);
				break;
			}
			case 8: {
				drawSkillGrid(g);
				break;
			}
			case 9: {
				drawOptions(g);
				break;
			}
			case 10: {
				drawCredits(g);
				break;
			}
			case 11: {
				drawStatsPage(g, 0);
				break;
			}
			case 12: {
				drawStatsPage(g, 1);
				break;
			}
			case 13: {
				drawTotals(g);
				break;
			}
			case 15: {
				drawHelp(g);
				break;
			}
			case 16: {
				drawAbout(g);
				break;
			}
			case 17: {
				drawRankings(g);
				break;
			}
			case 19: {
				drawPrompt(g);
				break;
			}
			case 18: {
				drawSelectedItem(g);
				break;
			}
			case 20: {
				drawFooterHint(g);
				break;
			}
		}
	}
	
	// Tracks the grid cell under the camera and refreshes the four surrounding cell indices when it changes.
	private final void updateGridCursor() {
		final int oldX = SaveData.gridX;
		final int oldY = SaveData.gridY;
		// Integer division gives the cell under the camera's top-left corner; with cell size 144,
		// camera x 300 falls in column 2.
		SaveData.gridX = TileMapRenderer.cameraX / SaveData.cellSize;
		SaveData.gridY = TileMapRenderer.cameraY / SaveData.cellSize;
		// Keeps the cell at most gridSize - 2, so the +1 neighbours below stay inside the grid;
		// with gridSize 4, column 3 is pulled back to 2.
		if (SaveData.gridX >= SaveData.gridSize - 1) {
			--SaveData.gridX;
		}
		if (SaveData.gridY >= SaveData.gridSize - 1) {
			--SaveData.gridY;
		}
		// The four indices are rewritten only when the cell changes; they are row-major, as row *
		// gridSize + column.
		if (oldX != SaveData.gridX || oldY != SaveData.gridY) {
			// Order is the cell itself, the one below, the one to the right, then the one
			// diagonally below-right.
			SaveData.visibleCells[0] = SaveData.gridY * SaveData.gridSize + SaveData.gridX;
			SaveData.visibleCells[1] = (SaveData.gridY + 1) * SaveData.gridSize + SaveData.gridX;
			SaveData.visibleCells[2] = SaveData.gridY * SaveData.gridSize + SaveData.gridX + 1;
			SaveData.visibleCells[3] = (SaveData.gridY + 1) * SaveData.gridSize + SaveData.gridX + 1;
		}
	}
	
	// Splits the text at spaces into lines no wider than maxWidth; the result is cached for the same string.
	private final int wrapText(final String src, final int maxWidth) {
		if (lastText == src) {
			return lineCount;
		}
		lastText = src;
		int start = 0;
		int end = 0;
		lineCount = 0;
		// Each pass emits one line from start to lineEnd; later lines begin with the space where
		// the previous one broke.
		while (start < src.length()) {
			int lineEnd;
			if (end != -1) {
				// Greedy step: moves lineEnd to each next space as long as the text from start to
				// that space is narrower than maxWidth in the bold font.
				do {
					lineEnd = end;
				} while ((end = src.indexOf(32, lineEnd + 1)) != -1 && SaveData.boldFont.stringWidth(src.substring(start, end)) < maxWidth);
				// When no space is left and the whole remainder fits, the line runs to the end of
				// the text.
				if (end == -1 && SaveData.boldFont.stringWidth(src.substring(start, src.length())) < maxWidth) {
					lineEnd = src.length();
				}
			}
			else {
				// end stays -1 once the previous pass ran out of spaces, so the rest of the text
				// becomes the final line without a width check.
				lineEnd = src.length();
			}
			wrappedLines[lineCount] = src.substring(start, lineEnd);
			start = lineEnd;
			++lineCount;
		}
		return lineCount;
	}
	
	/**
	 * Lines are 9 pixels apart; the bold font replaces any font the caller set, but the caller's
	 * colour is kept.
	 */
	private final void drawWrappedText(final Graphics g, final int x, final int y, final int anchor) {
		g.setClip(0, 0, width, height);
		g.setFont(SaveData.boldFont);
		for (int i = 0; i < lineCount; ++i) {
			g.drawString(wrappedLines[i], x, y + i * 9, anchor);
		}
	}
	
	/**
	 * Any id of -1 skips that part; the header, bottom labels and scroll strip all come from the
	 * TextLoader string table.
	 */
	private final void drawMenuChrome(final Graphics g, final boolean drawScrollBar, final int headerId, final int leftLabelId, final int rightLabelId) {
		if (headerId != -1) {
			drawTitleBar(g, TextLoader.lines[headerId]);
		}
		if (drawScrollBar) {
			drawScrollBar(g);
		}
		if (rightLabelId != -1) {
			// drawBoxedText ignores its x argument and takes the side from the anchor alone: 40
			// puts this label at the left edge, while 36 below puts its label at the right edge.
			drawBoxedText(g, width, height, TextLoader.lines[rightLabelId], SaveData.boldFont, 40);
		}
		if (leftLabelId != -1) {
			drawBoxedText(g, 0, height, TextLoader.lines[leftLabelId], SaveData.boldFont, 36);
		}
	}
	
	private final void drawSplash(final Graphics g) {
		fillBackground(g, 16777215);
		g.setColor(0);
		g.setFont(SaveData.smallFont);
		final int y = wrapText(TextLoader.lines[16], width);
		// Centres the block vertically: on a 128-pixel screen, three lines (27 pixels) start at
		// (128 - 27) / 2 = 50.
		drawWrappedText(g, width / 2, (height - y * 9) / 2, 17);
	}
	
	private final void drawTitle(final Graphics g) {
		fillBackground(g, 16777215);
		g.drawImage(GameImages.getImage(24), width / 2, 3, 17);
		g.setColor(0);
		g.setFont(SaveData.smallFont);
		final int y = wrapText(TextLoader.lines[121], width);
		drawWrappedText(g, width / 2, (height - y * 9) / 2, 17);
		// Bit 2 of the frame counter toggles every 4 frames, so the prompt blinks 4 frames on, 4
		// off.
		if ((SaveData.frameCounter >> 2 & 0x1) != 0x0) {
			g.drawString(TextLoader.lines[1], width, height - 9, 24);
		}
	}
	
	private final void drawProgress(final Graphics g) {
		// Advances one step per frame until the dot count reaches the loader's progress.
		if (loadingDots < race.loadingStep) {
			++loadingDots;
			if (loadingDots == 0) {
				g.setClip(0, 0, width, height);
				g.setColor(1647718);
				g.fillRect(0, 0, width, height);
				drawMenuChrome(g, true, 37, -1, -1);
				final int x = getContentWidth();
				final int y = wrapText(TextLoader.lines[TextLoader.loadingTexts[race.mode]], x);
				g.setColor(16777215);
				drawWrappedText(g, x / 2, 28 + (height - y * 9 - 28 - 15) / 2, 17);
				drawShadowText(g, 5, height - 8, TextLoader.lines[36], 16777215, SaveData.boldFont, 6);
			}
			else {
				// Repaints only the strip behind the label and dots, leaving the rest of the
				// loading screen from earlier frames.
				final int stringWidth = SaveData.boldFont.stringWidth(TextLoader.lines[36]);
				int w;
				g.setClip(5, height - 8 - 4, stringWidth, 9);
				g.setColor(1647718);
				g.fillRect(5, height - 8 - 4, stringWidth, 9);
				drawShadowText(g, 5, height - 8, TextLoader.lines[36], 16777215, SaveData.boldFont, 6);
				w = 5 + stringWidth;
				// Dots start right after the label and are spaced 5 pixels apart.
				for (int i = 0; i < loadingDots; ++i) {
					drawShadowText(g, w, height - 8, ".", 16777215, SaveData.boldFont, 6);
					w += 5;
				}
			}
		}
	}
	
	/**
	 * Clears only the hint strip each frame; with bit 4 of the frame counter it blinks 16 frames
	 * off, 16 frames on.
	 */
	private final void drawFooterHint(final Graphics g) {
		final int stringWidth = SaveData.boldFont.stringWidth(TextLoader.lines[1]);
		g.setClip(5, height - 9 - 5, stringWidth, 12);
		g.setColor(1647718);
		g.fillRect(5, height - 9 - 5, stringWidth, 12);
		if ((SaveData.frameCounter >> 4 & 0x1) == 0x0) {
			drawShadowText(g, 5, height - 8, TextLoader.lines[1], 16777215, SaveData.boldFont, 6);
		}
	}
	
	private final void drawLogo(final Graphics g) {
		fillBackground(g, 16777215);
		// Shows each intro image for 2000 ms: 4500 ms after the phase began gives image 2; after
		// the last image only white remains.
		final int n = (int)((System.currentTimeMillis() - SaveData.phaseStartTime) / 2000L);
		if (n < SaveData.introImages.length) {
			g.drawImage(GameImages.getImage(SaveData.introImages[n]), width / 2, height / 2, 3);
		}
	}
	
	private final void drawCredits(final Graphics g) {
		int mh = 0;
		g.setClip(mh, 28, width, height - 28 - 14);
		// Text scrolls up one small-font line height per second from startTime.
		final long elapsed = System.currentTimeMillis() - startTime;
		final int scroll = (int)(elapsed * SaveData.smallFont.getHeight() / 1000L);
		// Skips lines that have already scrolled off: with a line height of 10 and 3500 ms
		// elapsed, scroll is 35, firstLine is 2 and the first drawn line starts at 28 - (35 - 20)
		// = 13, partly above the clip.
		final int firstLine = Math.max(0, (int)(elapsed / 1000L) - 1);
		// mh is reused here as the number of lines that fit between the 28-pixel header and the
		// 14-pixel footer.
		mh = (height - 28 - 14) / SaveData.smallFont.getHeight() + 1;
		final int lastLine = Math.min(creditCount, firstLine + mh + 1);
		int y = 28 - (scroll - firstLine * SaveData.smallFont.getHeight());
		g.setFont(SaveData.boldFont);
		for (int i = firstLine; i < lastLine; ++i) {
			if (creditHighlight[i]) {
				g.setColor(16248684);
			}
			else {
				g.setColor(16777215);
			}
			g.drawString(creditLines[i], width / 2, y, 17);
			y += SaveData.boldFont.getHeight();
		}
		// The footer strip and title bar are drawn after the text so that lines running past the
		// scroll area are covered.
		g.setColor(1055317);
		g.setClip(0, 0, width, height);
		g.fillRect(0, height - 14, width, 14);
		drawTitleBar(g, TextLoader.lines[7]);
		drawBoxedText(g, 0, height, TextLoader.lines[27], SaveData.boldFont, 36);
	}
	
	private final void drawHelp(final Graphics g) {
		drawMenuChrome(g, false, 41, 27, 29);
		int n = 43;
		for (int i = 0; i < TextLoader.helpLines.length; ++i) {
			// Each help line is its key label followed by its TextLoader text.
			final String txt = new StringBuffer().append(SaveData.keyLabels[i]).append(TextLoader.lines[TextLoader.helpLines[i]]).toString();
			if (i == TextLoader.helpLines.length - 1) {
				// The last line is split at the first space at or after its middle and drawn as
				// two rows.
				final int index = txt.indexOf(" ", txt.length() / 2);
				drawShadowText(g, screenWidth / 2, n, txt.substring(0, index), 16777215, SaveData.boldFont, 1);
				drawShadowText(g, screenWidth / 2, n + SaveData.boldFont.getHeight(), txt.substring(index, txt.length()), 16777215, SaveData.boldFont, 1);
			}
			else {
				drawShadowText(g, width / 2, n, txt, 16777215, SaveData.boldFont, 1);
				n += 9;
			}
		}
	}
	
	private final void drawAbout(final Graphics g) {
		drawMenuChrome(g, false, 41, 27, 22);
		// Middle of the content area between the 28-pixel header and the 14-pixel footer: 28 +
		// (128 - 42) / 2 = 71 on a 128-pixel screen.
		final int n = 28 + (height - 42) / 2;
		g.setColor(16777215);
		// The first text ends 4 pixels above the middle: two lines at middle 71 start at 71 - 4 -
		// 18 = 49; the second text starts 4 pixels below it.
		final int y = n - 4 - 9 * wrapText(TextLoader.lines[122], width - 10);
		drawWrappedText(g, screenWidth / 2, y, 17);
		wrapText(TextLoader.lines[123], width - 10);
		drawWrappedText(g, screenWidth / 2, n + 4, 17);
	}
	
	private final void drawOptions(final Graphics g) {
		// The right label appears only when the cursor is on option 3.
		drawMenuChrome(g, false, 6, 27, (SaveData.cursor == 3) ? 17 : -1);
		int n = 43;
		for (int i = 0; i < TextLoader.optionLines.length; ++i) {
			// Each row is 11 pixels below the last, so the value column below lines up with rows
			// at 43, 54 and 65.
			n = drawMenuLine(g, n, 0, TextLoader.lines[TextLoader.optionLines[i]], i == SaveData.cursor, (i == SaveData.cursor) ? 16159488 : 16777215);
		}
		String s = SaveData.playerProfile.getText();
		// A non-zero pending character is shown after a space behind the profile text.
		final char pendingChar = SaveData.playerProfile.getPendingChar();
		if (pendingChar != '\0') {
			s = new StringBuffer().append(s).append(" ").append(pendingChar).toString();
		}
		// Counter values 6 to 9 of every 10 show the underscore, so it blinks.
		final boolean cursorVisible = SaveData.frameCounter % 10 > 5;
		if (SaveData.cursor == 0 && cursorVisible) {
			s = new StringBuffer().append(s).append("_").toString();
		}
		drawShadowText(g, width / 2 + 5, 43, s, 16777215, SaveData.smallFont, 16);
		final String str = SoundCanvas.soundEnabled ? TextLoader.lines[43] : TextLoader.lines[44];
		drawShadowText(g, width / 2 + 5, 54, str, 16777215, SaveData.smallFont, 16);
		final String str2 = SoundCanvas.vibrationEnabled ? TextLoader.lines[43] : TextLoader.lines[44];
		drawShadowText(g, width / 2 + 5, 65, str2, 16777215, SaveData.smallFont, 16);
		if (SaveData.cursor == 0) {
			drawShadowText(g, 10, height - 25, TextLoader.lines[42], 16777215, SaveData.smallFont, 2);
		}
	}
	
	/**
	 * page 0 or 1 picks the scoreTable row; page 1 also shows the left arrow on the header slider.
	 */
	private final void drawStatsPage(final Graphics g, final int page) {
		drawMenuChrome(g, false, 5, -1, 22);
		int y = 34;
		// The rows start 19 pixels below the header slider's top.
		drawSlider(g, 0, 34, width * 5 / 6 + 5, page == 1, true, TextLoader.lines[TextLoader.recordTitles[page]], SaveData.boldFont, false);
		y += 17 + 2;
		int total = 0;
		for (int i = 0; i < 4; ++i) {
			final int time = SaveData.scoreTable[page][i];
			// Labels for page 0 start at stageNames[3] and for page 1 at stageNames[2], followed
			// by the stage offset i.
			final int labelIndex = TextLoader.stageNames[(page == 0) ? 3 : 2] + i;
			drawShadowText(g, 1, y, TextLoader.lines[labelIndex], 16777215, SaveData.smallFont, 4);
			drawShadowText(g, width, y, formatTime(time), 16251046, SaveData.smallFont, 8);
			total += time;
			y += 9 + 2;
		}
		// With the first row at 53 the four rows end at 97; the rule is then drawn at 98 and 99,
		// and the total row at 103.
		++y;
		g.setClip(0, 0, width, height);
		g.setColor(16251046);
		g.drawLine(1, y, width - 1, y);
		g.setColor(16777215);
		g.drawLine(1, y + 1, width - 1, y + 1);
		y += 5;
		drawShadowText(g, 1, y, TextLoader.lines[72], 16777215, SaveData.smallFont, 4);
		drawShadowText(g, width, y, formatTime(total), 16251046, SaveData.smallFont, 8);
	}
	
	/**
	 * Sums each scoreTable row over its four stages, shows each sum under its title, and adds both
	 * into a grand total.
	 */
	private final void drawTotals(final Graphics g) {
		drawMenuChrome(g, false, 5, -1, 22);
		int y = 34;
		drawSlider(g, 0, 34, width * 5 / 6 + 5, true, false, TextLoader.lines[69], SaveData.boldFont, false);
		y += 17 + 2;
		int total = 0;
		for (int i = 0; i < 2; ++i) {
			int modeTotal = 0;
			for (int j = 0; j < 4; ++j) {
				modeTotal += SaveData.scoreTable[i][j];
			}
			drawShadowText(g, 1, y, TextLoader.lines[TextLoader.recordTitles[i]], 16777215, SaveData.smallFont, 4);
			y += 9;
			drawShadowText(g, width, y, formatTime(modeTotal), 16251046, SaveData.smallFont, 8);
			y += 9 + 2;
			total += modeTotal;
		}
		++y;
		g.setClip(0, 0, width, height);
		g.setColor(16251046);
		g.drawLine(1, y, width - 1, y);
		g.setColor(16777215);
		g.drawLine(1, y + 1, width - 1, y + 1);
		y += 5;
		drawShadowText(g, 1, y, TextLoader.lines[72], 16777215, SaveData.smallFont, 4);
		drawShadowText(g, width, y, formatTime(total), 16251046, SaveData.smallFont, 8);
	}
	
	private final void drawDetails(final Graphics g) {
		int headerId;
		String s;
		// Modes 0 and 1 show no time; mode 2 reads scoreTable row 1 and every other mode row 0,
		// the same pairing the stats pages use.
		switch (race.mode) {
			case 0:
			case 1: {
				headerId = TextLoader.missionHeaders[race.mode];
				s = "";
				break;
			}
			case 2: {
				headerId = 3;
				s = formatTime(SaveData.scoreTable[1][SaveData.cursor]);
				break;
			}
			default: {
				headerId = 4;
				s = formatTime(SaveData.scoreTable[0][SaveData.cursor]);
				break;
			}
		}
		// The right label appears only when the selected entry's flag is non-zero.
		drawMenuChrome(g, false, headerId, 27, (SaveData.flags[race.mode][SaveData.cursor] != 0) ? 17 : -1);
		final int labelIndex = TextLoader.stageNames[race.mode] + SaveData.cursor;
		if (race.mode == 0 || race.mode == 1) {
			// Modes 0 and 1 use vertical arrows, with only the up-left one in mode 0 and only the
			// down-right one in mode 1; the other modes hide an arrow at the first or last of the
			// four entries.
			drawSlider(g, 0, 34, width, race.mode == 0, race.mode == 1, TextLoader.lines[labelIndex], SaveData.boldFont, true);
		}
		else {
			drawSlider(g, 0, 34, width, SaveData.cursor != 0, SaveData.cursor != 3, TextLoader.lines[labelIndex], SaveData.boldFont, false);
		}
		// Flag 0 shows text 30 in red instead of the time.
		if (SaveData.flags[race.mode][SaveData.cursor] == 0) {
			drawShadowText(g, width / 2, 93, TextLoader.lines[30], 16711680, SaveData.boldFont, 17);
		}
		else if (race.mode == 2 || race.mode == 3) {
			drawShadowText(g, width / 2, 93, s, 16777215, SaveData.boldFont, 1);
		}
		// Four 16-pixel icons span 64 pixels, so starting at width / 2 - 32 centres the row.
		final int x = width / 2 - 32;
		for (int i = 0; i < 4; ++i) {
			// Flag 0 selects the closed frame, 2 the locked frame and any other value the open
			// frame; each icon is clipped to 16 by 16 and the sheet shifted by the frame's source
			// position.
			int[] frame = iconFrameOpen;
			if (SaveData.flags[race.mode][i] == 0) {
				frame = iconFrameClosed;
			}
			else if (SaveData.flags[race.mode][i] == 2) {
				frame = iconFrameLocked;
			}
			g.setClip(x + i * 16, 67, 16, 16);
			g.drawImage(GameImages.getImage(25), x + i * 16 - frame[0], 67 - frame[1], 20);
		}
		g.setClip(0, 0, width, height);
		g.setColor(16777215);
		g.drawRect(x - 1 + SaveData.cursor * 16, 67, 16, 16);
	}
	
	private final void drawSkillGrid(final Graphics g) {
		// A locked car gets no right label, "???" for its name and text 30 in red in place of the
		// stat bars.
		drawMenuChrome(g, false, 48, 27, SaveData.carLocked[SaveData.cursor]? -1 : 17);
		String s;
		if (SaveData.carLocked[SaveData.cursor]) {
			s = "???";
		}
		else {
			s = TextLoader.lines[TextLoader.menuItems[SaveData.cursor]];
		}
		drawSlider(g, 0, 34, width, SaveData.cursor > 0, SaveData.cursor < 3, s, SaveData.boldFont, false);
		// Icons are 26 pixels apart, so the four span 3 * 26 + 16 = 94 pixels, centred by starting
		// at width / 2 - 47.
		final int x = width / 2 - 47;
		for (int i = 0; i < 4; ++i) {
			// Locked cars use frame 4 of sheet 30; the others use the frame matching their index.
			final int frameIndex = SaveData.carLocked[i] ? 4 : i;
			g.setClip(x + i * 26, 52, 16, 16);
			g.drawImage(GameImages.getImage(30), x + i * 26 - frameIndex * 16, 52, 20);
		}
		g.setClip(0, 0, width, height);
		g.setColor(16777215);
		g.drawRect(x - 1 + SaveData.cursor * 26, 51, 16, 16);
		if (SaveData.carLocked[SaveData.cursor]) {
			drawShadowText(g, width / 2, 80, TextLoader.lines[30], 16711680, SaveData.boldFont, 17);
		}
		else {
			for (int j = 0; j < 2; ++j) {
				// Stats range over 0 to 8 of the bar width width / 2 - 6; on a 128-pixel screen a
				// stat of 4 fills 4 * 58 / 8 = 29 pixels.
				final int barWidth = SaveData.carStats[SaveData.cursor][j] * (width / 2 - 6) / 8;
				// The two left bars fill rightward from x 4, and the rest of each bar's box is
				// filled flat.
				tileImage(g, GameImages.getImage(29), 4, 78 + 14 * j + 1, barWidth, sliderFrames[1]);
				g.setClip(0, 0, width, height);
				g.setColor(76319884);
				g.fillRect(barWidth + 4, 78 + 14 * j, width / 2 - 6 - barWidth - 1, 13);
				g.setColor(0);
				g.drawRect(3, 78 + 14 * j, width / 2 - 6, 13);
				g.drawLine(barWidth + 4 - 1, 78 + 14 * j, barWidth + 4 - 1, 78 + 14 * j + 13);
				drawShadowText(g, 6, 78 + 14 * j + 3, TextLoader.lines[TextLoader.carStatLabels[j]], 16777215, SaveData.smallFont, 16);
			}
			for (int k = 0; k < 2; ++k) {
				// Stats 2 and 3 fill leftward from the right edge, mirroring the left pair.
				final int barWidth = SaveData.carStats[SaveData.cursor][2 + k] * (width / 2 - 6) / 8;
				tileImage(g, GameImages.getImage(29), width - 4 - barWidth, 78 + 14 * k + 1, barWidth, sliderFrames[1]);
				g.setClip(0, 0, width, height);
				g.setColor(9211020);
				g.fillRect(width / 2 + 2, 78 + 14 * k, width / 2 - 6 - barWidth - 1, 13);
				g.setColor(0);
				g.drawRect(width / 2 + 2, 78 + 14 * k, width / 2 - 6, 13);
				g.drawLine(width - 5 - barWidth, 78 + 14 * k, width - 5 - barWidth, 78 + 14 * k + 13);
				drawShadowText(g, width - 6, 78 + 14 * k + 3, TextLoader.lines[TextLoader.carStatLabels[2 + k]], 16777215, SaveData.smallFont, 24);
			}
		}
	}
	
	private final void drawScrollBar(final Graphics g) {
		// A 20-pixel strip on the right below the header; image 28 is repeated down the strip one
		// image height at a time.
		g.setClip(width - 20, 29, width, height);
		g.setColor(15495969);
		g.fillRect(width - 20 + 4, 29, 16, height - 28);
		final Image image = GameImages.getImage(28);
		for (int n = height / image.getHeight() + 1, i = 0; i < n; ++i) {
			g.drawImage(image, width - 20, 28 + i * image.getHeight(), 20);
		}
	}
	
	/**
	 * Returns the y of the next row, 11 pixels below this one.
	 */
	private final int drawMenuLine(final Graphics g, final int y, final int offset, final String s, final boolean selected, final int color) {
		drawShadowText(g, 5, y, s, color, SaveData.smallFont, 16);
		return y + 9 + 2;
	}
	
	private final void drawMenuPage(final Graphics g) {
		drawTitleBar(g, "");
		drawScrollBar(g);
		g.setClip(0, 0, width, height);
		drawBoxedText(g, width, height, TextLoader.lines[17], SaveData.boldFont, 40);
		drawBoxedText(g, 0, height, TextLoader.lines[8], SaveData.boldFont, 36);
		int y = 35;
		for (int i = 0; i < TextLoader.menuItems.length; ++i) {
			y = drawMenuLine(g, y, 0, TextLoader.lines[TextLoader.menuItems[i]], i == SaveData.cursor, i == SaveData.cursor ? 16159488 : 16777215);
		}
	}
	
	/**
	 * Fills a 23-pixel bar, repeats image 27 along y 23 for the edge, and clips the whole header
	 * to 28 pixels.
	 */
	private final void drawTitleBar(final Graphics g, final String s) {
		g.setClip(0, 0, width, 28);
		g.setColor(1396936);
		g.fillRect(0, 0, width, 23);
		final Image image = GameImages.getImage(27);
		for (int n = width / image.getWidth() + 1, i = 0; i < n; ++i) {
			g.drawImage(image, i * image.getWidth(), 23, 20);
		}
		// Text narrower than 115 pixels is indented 10, wider text only 3; anchor 2 centres it
		// vertically on y 12.
		drawOutlinedText(g, (SaveData.largeBoldFont.stringWidth(s) < 115) ? 10 : 3, 12, s, 16777215, SaveData.largeBoldFont, 2);
	}
	
	/**
	 * frame is {source x, source y, tile width, tile height}; full tiles are drawn through a clip,
	 * then the remainder as a clipped partial tile, so w 45 with 20-pixel tiles gives two full
	 * tiles and a 5-pixel piece.
	 */
	private final void tileImage(final Graphics g, final Image image, final int x, final int y, int w, final int[] frame) {
		int drawX = x;
		while (w >= frame[2]) {
			g.setClip(drawX, y, frame[2], frame[3]);
			g.drawImage(image, drawX - frame[0], y - frame[1], 20);
			w -= frame[2];
			drawX += frame[2];
		}
		if (w > 0) {
			g.setClip(drawX, y, w, frame[3]);
			g.drawImage(image, drawX - frame[0], y - frame[1], 20);
		}
	}
	
	private final void drawSlider(final Graphics g, final int x, final int y, final int w, final boolean showLeft, final boolean showRight, final String text, final Font font, final boolean vertical) {
		// The body is tiled inside a one-pixel border, which is 13 pixels tall around the 12-pixel
		// tile.
		tileImage(g, GameImages.getImage(29), x + 1, y + 1, w - 2, sliderFrames[1]);
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.drawRect(x, y, w - 1, 12);
		// Arrows bob horizontally, or vertically when the slider is vertical.
		final int arrowBase = vertical ? 0 : 2;
		final int offsetX = vertical ? 0 : (SaveData.frameCounter >> 1) % 3;
		final int offsetY = vertical ? ((SaveData.frameCounter >> 1) % 3) : 0;
		// The left arrow moves left or up while the right one moves right or down, so both bob
		// outward.
		if (showLeft) {
			g.setClip(x + 4 - offsetX, y + 2 - offsetY, 9, 9);
			g.drawImage(GameImages.getImage(29), x + 4 - sliderOffsets[arrowBase + 1][0] - offsetX, y + 2 - sliderOffsets[arrowBase + 1][1] - offsetY, 20);
		}
		if (showRight) {
			g.setClip(x + w - 13 + offsetX, y + 2 + offsetY, 9, 9);
			g.drawImage(GameImages.getImage(29), x + w - 13 - sliderOffsets[arrowBase][0] + offsetX, y + 2 - sliderOffsets[arrowBase][1] + offsetY, 20);
		}
		g.setColor(0);
		g.setClip(0, 0, width, height);
		g.setFont(font);
		g.drawString(text, x + w / 2, y + 3, 17);
	}
	
	private final int getContentWidth() {
		return width - 20;
	}
	
	// Formats hundredths of a second as m:ss.hh.
	public static final String formatTime(int centis) {
		// Reuses one static buffer instead of allocating each call; for example 12345 becomes 2,
		// then ":0" and 3, then ".45", giving "2:03.45".
		timeText.setLength(0);
		timeText.append(centis / 6000);
		final int seconds = centis % 6000 / 100;
		timeText.append((seconds > 9) ? ":" : ":0");
		timeText.append(centis % 6000 / 100);
		final int hundredths = centis % 100;
		timeText.append((hundredths > 9) ? "." : ".0");
		timeText.append(centis % 100);
		return timeText.toString();
	}
	
	private final void drawRankings(final Graphics g) {
		// The left label is shown only in state 0, before the race.
		drawMenuChrome(g, true, -1, (race.state == 0) ? 27 : -1, 22);
		// Mode 0 titles the page with driver name 0, every other mode with name 3.
		final int nameIndex = (race.mode == 0) ? 0 : 3;
		drawTitleBar(g, SaveData.driverNames[nameIndex]);
		final int contentWidth = getContentWidth();
		g.setColor(16777215);
		String s;
		switch (race.state) {
			case 0: {
				// State 0 shows a briefing, state 2 a success text and any other state a failure
				// text, each indexed from its per-mode base by SaveData.selected.
				s = TextLoader.lines[TextLoader.briefings[race.mode] + SaveData.selected];
				break;
			}
			case 2: {
				s = TextLoader.lines[TextLoader.successTexts[race.mode] + SaveData.selected];
				break;
			}
			default: {
				s = TextLoader.lines[TextLoader.failureTexts[race.mode] + SaveData.selected];
				break;
			}
		}
		final int lines = wrapText(s, contentWidth);
		// Centres the wrapped text in the area below the header and above the 15-pixel footer,
		// offset by 34 from the top.
		drawWrappedText(g, contentWidth / 2, 34 + (height - lines * 9 - 28 - 15) / 2, 17);
	}
	
	private final void drawSelectedItem(final Graphics g) {
		drawMenuChrome(g, false, 59, -1, 22);
		final int contentWidth = getContentWidth();
		g.setColor(16777215);
		// selectedIndex starts at -1, so it must hold a valid text index before this screen is
		// drawn.
		wrapText(TextLoader.lines[selectedIndex], contentWidth);
		drawWrappedText(g, contentWidth / 2, 60, 17);
	}
	
	private final void drawPrompt(final Graphics g) {
		drawMenuChrome(g, false, 26, 27, 22);
		wrapText(TextLoader.lines[62], width);
		final int y = 28 + (height - 28 - 15) / 2;
		g.setColor(16777215);
		drawWrappedText(g, width / 2, y, 17);
	}
	
	public final void loadCredits() {
		creditLines = new String[150];
		creditHighlight = new boolean[150];
		// Reads up to 150 lines wrapped to width - 10 and passes the visible line count;
		// creditCount bounds the loop in drawCredits.
		creditCount = TextLoader.loadWrapped("/res/credits.txt", creditLines, creditHighlight, width - 10, (height - 28 - 14) / 9);
	}
	
	/**
	 * Drops both credit arrays; drawCredits reads them, so loadCredits must run again before the
	 * credits screen returns.
	 */
	public final void releaseCredits() {
		creditLines = null;
		creditHighlight = null;
		System.gc();
	}
	
	/**
	 * Only real presses set anyKeyPressed; repeats count as presses for the action flags.
	 */
	protected final void keyPressed(final int keyCode) {
		anyKeyPressed = true;
		handleKey(keyCode, true);
	}
	
	protected final void keyRepeated(final int keyCode) {
		handleKey(keyCode, true);
	}
	
	protected final void keyReleased(final int keyCode) {
		handleKey(keyCode, false);
	}
	
	// Maps a key code to one of the eight logical actions and records its state.
	private final void handleKey(final int keyCode, final boolean pressed) {
		int action = -1;
		// Outside '0' to '9' only four codes map directly: -6 to action 4, -7 to 7, '*' to 5 and
		// '#' to 6.
		if (keyCode < 48 || keyCode > 57) {
			switch (keyCode) {
				case -6: {
					action = 4;
					break;
				}
				case -7: {
					action = 7;
					break;
				}
				case 42: {
					action = 5;
					break;
				}
				case 35: {
					action = 6;
					break;
				}
			}
		}
		else {
			// Digits 2, 8, 4, 6 and 5 map to actions 0 to 4, in the same order as gameActionCodes.
			switch (keyCode) {
				case 50: {
					action = 0;
					break;
				}
				case 56: {
					action = 1;
					break;
				}
				case 52: {
					action = 2;
					break;
				}
				case 54: {
					action = 3;
					break;
				}
				case 53: {
					action = 4;
					break;
				}
			}
			// Every digit press is also recorded by digit; releases do not clear it, so it stays
			// until consumeDigit takes it.
			if (pressed) {
				digitPressed[keyCode - 48] = true;
			}
		}
		if (action == -1) {
			// Unmapped keys fall back to the platform's game action and take the index of the
			// matching entry in gameActionCodes.
			final int gameAction = getGameAction(keyCode);
			for (int i = 0; i < gameActionCodes.length; ++i) {
				if (gameAction == gameActionCodes[i]) {
					action = i;
					break;
				}
			}
		}
		// A release clears only the held flag, so a latched tap survives until consumed.
		if (action != -1) {
			keyHeld[action] = pressed;
			if (pressed) {
				keyTapped[action] = true;
			}
		}
	}
	
	/**
	 * Clears the latched taps and anyKeyPressed but keeps the held state of keys still down.
	 */
	public final void resetKeys() {
		for (int i = 0; i < keyHeld.length; ++i) {
			keyTapped[i] = false;
		}
		anyKeyPressed = false;
	}
	
	/**
	 * Clears held and tapped flags for all actions; anyKeyPressed and the digit flags stay as they
	 * were.
	 */
	public final void clearAllKeys() {
		for (int i = 0; i < keyHeld.length; ++i) {
			keyHeld[i] = false;
			keyTapped[i] = false;
		}
	}
	
	/**
	 * The box is w + 1 by h + 1 pixels centred on the given point, with odd sizes biased left and
	 * up by integer division.
	 */
	public static final void drawBox(final Graphics g, final int centerX, final int centerY, final int w, final int h) {
		g.setClip(centerX - w / 2, centerY - h / 2, w + 1, h + 1);
		g.setColor(0);
		g.fillRect(centerX - w / 2, centerY - h / 2, w + 1, h + 1);
		g.setColor(0);
		g.drawRect(centerX - w / 2, centerY - h / 2, w, h);
	}
	
	/**
	 * The box is the text width plus 10 and 14 pixels tall, with its bottom at y.
	 */
	public static final void drawBoxedText(final Graphics g, int x, int y, final String s, final Font font, final int anchor) {
		final int stringWidth = font.stringWidth(s);
		int boxX = 0;
		// With bit 0x4 set, as in anchor 36, the box ends at the right screen edge: 30-pixel text
		// gives a 40-pixel box starting at screenWidth - 40; otherwise it starts at x 0.
		if ((anchor & 0x4) != 0x0) {
			boxX = screenWidth - (stringWidth + 10);
		}
		y -= 14;
		g.setClip(boxX, y, stringWidth + 10, 14);
		g.setColor(0);
		g.drawRect(boxX, y, stringWidth + 10 - 1, 13);
		g.setColor(16225280);
		g.fillRect(boxX + 1, y + 1, stringWidth + 10 - 2, 12);
		final int textX = boxX + 5;
		y += 3;
		g.setClip(textX, y, stringWidth, 9);
		g.setColor(0);
		g.setFont(font);
		g.drawString(s, textX, y, 20);
	}
	
	/**
	 * Anchor bit 1 centres horizontally, and bit 2 centres vertically or bit 0x20 lifts the text
	 * by its height; the text is then drawn top-left.
	 */
	public static final void drawOutlinedText(final Graphics g, int x, int y, final String s, final int color, final Font font, final int anchor) {
		final int textWidth = font.stringWidth(s) + 2;
		if ((anchor & 0x1) != 0x0) {
			x -= textWidth / 2;
		}
		if ((anchor & 0x2) != 0x0) {
			y -= font.getHeight() / 2;
		}
		else if ((anchor & 0x20) != 0x0) {
			y -= font.getHeight();
		}
		// Four black copies offset diagonally by one pixel, then the coloured text on top, form
		// the outline; the clip is widened to hold them.
		g.setClip(x - 1, y - 1, textWidth, font.getHeight() + 2);
		g.setFont(font);
		g.setColor(0);
		g.drawString(s, x - 1, y - 1, 20);
		g.drawString(s, x - 1, y + 1, 20);
		g.drawString(s, x + 1, y + 1, 20);
		g.drawString(s, x + 1, y - 1, 20);
		g.setColor(color);
		g.drawString(s, x, y, 20);
	}
	
	/**
	 * Same anchor handling as drawOutlinedText, plus bit 8 to align the right edge on x.
	 */
	public static final void drawShadowText(final Graphics g, int x, int y, final String s, final int color, final Font font, final int anchor) {
		final int textWidth = font.stringWidth(s) + 2;
		if ((anchor & 0x1) != 0x0) {
			x -= textWidth / 2;
		}
		else if ((anchor & 0x8) != 0x0) {
			x -= textWidth;
		}
		if ((anchor & 0x2) != 0x0) {
			y -= font.getHeight() / 2;
		}
		else if ((anchor & 0x20) != 0x0) {
			y -= font.getHeight();
		}
		// A single black copy one pixel down-right gives the shadow; the clip is the text width
		// plus 2 and one font height tall.
		g.setClip(x, y, textWidth, font.getHeight());
		g.setColor(0);
		g.setFont(font);
		g.drawString(s, x + 1, y + 1, 20);
		g.setColor(color);
		g.drawString(s, x, y, 20);
	}
	
	static {
		gameActionCodes = new int[] { UP, DOWN, LEFT, RIGHT, FIRE };
		timeText = new StringBuffer();
		iconFrameLocked = new int[] { 0, 0, 16, 16 };
		iconFrameOpen = new int[] { 16, 0, 16, 16 };
		iconFrameClosed = new int[] { 32, 0, 16, 16 };
		sliderFrames = new int[][] { { 0, 0, 20, 12 }, { 20, 0, 20, 12 } };
		sliderOffsets = new int[][] { { 0, 12 }, { 9, 12 }, { 18, 12 }, { 28, 12 } };
	}
}
