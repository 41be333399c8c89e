/*
 * Holds the canvas state of a game as static fields and implements a quiz minigame on it.
 * showMessage fills the menu texts and loadFontData wraps them; resetMenu then arms a two-option
 * menu that handleInput drives until a message box finishes. loadLevel loads the quiz resources,
 * picks the level row and calls initPanel to set up the rounds. drawFlagBoxes and drawFlagBar then
 * paint the answer boxes and round markers from that shared state. releaseResources drops most of
 * what loadLevel built, and makeScaledImage and fadeLevel are image and alpha helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int mainState;
	private static boolean running;
	private static int tickCount;
	private static int keyState;
	private static int lastKey;
	private static int selectedIndex;
	private static int timer;
	private static int[] keyBuffer;
	private static int gameMode;
	private static int gameSubState;
	private static int nextState;
	private static int score;
	private static int bonus;
	private static int highScore;
	private static int levelNumber;
	private static int livesLeft;
	private static int stageNumber;
	private static int roundNumber;
	private static int timeLimit;
	private static Image backgroundImage;
	private static Image overlayImage;
	private static int phaseCounter;
	private static String[] labels5;
	private static short[] frameData;
	private static short[] frameOffsetsX;
	private static short[] frameOffsetsY;
	private static short[] frameSizes;
	private static Sprite playerSprite;
	private static Sprite cursorSprite;
	private static String statusText;
	private static short[] keyCodes;
	private static int currentPos;
	private static int barPosition;
	private static int loadedCount;
	private static Sprite2[] fontTable;
	private static boolean buttonHeld;
	private static String[] dialogTexts;
	private static int objectIndex1;
	private static byte[] fontOrder;
	private static byte[][] cardDeck;
	private static Sprite2[] fontBank;
	/**
	 * Selected option of the two-option menu, toggled between 0 and 1 by handleInput and compared
	 * with musicTrack to choose the outcome.
	 */
	private static int labelOffset;
	private static byte musicTrack;
	/**
	 * 0 while the player picks an option, 1 once a message box is shown and handleInput waits for
	 * it to finish.
	 */
	private static int choiceMode;
	private static String titleText;
	private static String subtitleText;
	private static String creditsText;
	private static String helpText;
	private static String errorText;
	private static String okText;
	private static String cancelText;
	/**
	 * Lines of titleText wrapped to 196 pixels by loadFontData; resetMenu treats null here as
	 * "texts not yet wrapped".
	 */
	private static short[] pendingCells;
	private static short[] pendingFlags;
	private static int menuState;
	private static int barMode;
	private static int[] thresholds;
	private static int[] hitPoints;
	private static int[] ammoCounts;
	private static int[] categoryIds;
	private static int[] codesY;
	private static int textCount;
	private static int lineHeight;
	private static int mapOriginX;
	private static int startY;
	private static String[] promptPrefixes;
	private static int phaseTimer;
	private static int scoreValue;
	private static int clueIndex;
	private static int choiceCount;
	private static int choiceIndex2;
	private static boolean manyChoices;
	private static int[] choiceValues;
	private static String[] choiceLabels;
	private static int correctChoice;
	private static boolean pickedHard;
	private static int hitsNeeded;
	private static int hitCount;
	private static int totalRounds;
	private static int roundIndex2;
	/**
	 * One entry per round of the level, reset to -1 by initPanel; drawFlagBar draws a round with
	 * value 1 using frame 3.
	 */
	private static int[] roundResults;
	private static int levelIndex;
	private static boolean autoPlay;
	private static short[][] altGrid;
	private static String[][] cardLabels;
	private static String[] cardNames;
	private static Sprite2 fontCache;
	private static Sprite cardPanel;
	private static boolean pendingStart;
	private static int stageFlag;
	private static int stage2;
	private static boolean isPlaying;
	private static int progressFlags;
	private static int flagMask;
	private static int elapsedHours;
	private static int lives;
	/**
	 * Fill color behind each card frame in makeScaledImage; pixels matching it later have their
	 * alpha byte cleared.
	 */
	private static int backgroundColor;
	private static Sprite2[] sprites3;
	private static int subState;
	public static Graphics screenGraphics = null;
	static boolean debugMode;
	static int currentIndex2;
	private static MIDlet midlet;

	// Renders a card frame, turns the background color transparent and scales the result by the given percentage.
	private static Image makeScaledImage(int fontIndex, int cardIndex, int percent)
	{
		// A zero percentage yields null, so callers must handle a missing image.
		if (percent == 0)
			return null;
		Sprite2 minigameImageSprite = fontBank[fontOrder[fontIndex]];
		byte frame = cardDeck[fontIndex][cardIndex];
		boolean makeTransparent = true;
		int width = minigameImageSprite.getFrameWidth(frame);
		int height = minigameImageSprite.getFrameHeight(frame);
		Image image;
		Graphics graphics = (image = Image.createImage(width, height)).getGraphics();
		int pixels[] = new int[width * height];
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, width, height);
		minigameImageSprite.drawFrame(graphics, frame, -minigameImageSprite.getFrameOffsetX(frame), -minigameImageSprite.getFrameOffsetY(frame), 0, 0, 0);
		if (makeTransparent)
		{
			// Reads the rendered frame back as ARGB and rebuilds it with alpha enabled so cleared
			// pixels become see-through.
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int p = 0; p < pixels.length; p++)
				if (pixels[p] == backgroundColor)
					pixels[p] &= 0xffffff;

			image = Image.createRGBImage(pixels, width, height, true);
		}
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		int copy[] = new int[srcWidth * srcHeight];
		image.getRGB(copy, 0, image.getWidth(), 0, 0, srcWidth, srcHeight);
		// Sizes are shifted left by 8 and 25600 is 100 in that scale, so this is size times
		// percent over 100, e.g. width 40 at 50 percent gives 20.
		int dstWidth = scaleDown(divScaled(mulScaled(srcWidth << 8, percent << 8), 25600));
		int dstHeight = scaleDown(divScaled(mulScaled(srcHeight << 8, percent << 8), 25600));
		// Tiny percentages can round to zero, so each side is kept at least one pixel wide.
		if (dstWidth <= 0)
			dstWidth = 1;
		if (dstHeight <= 0)
			dstHeight = 1;
		// At 100 percent no resampling is done and the unscaled image is returned.
		if (srcWidth == dstWidth && srcHeight == dstHeight)
			return image;
		int source[] = new int[srcWidth * srcHeight];
		image.getRGB(source, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		int scaled[] = new int[dstWidth * dstHeight];
		// Nearest-neighbour scaling: each target pixel takes the source pixel at
		// x*srcWidth/dstWidth, e.g. from 40 to 20 wide, target x 5 reads source x 10.
		for (int y = 0; y < dstHeight; y++)
		{
			int srcY = (y * srcHeight) / dstHeight;
			for (int x = 0; x < dstWidth; x++)
			{
				int srcX = (x * srcWidth) / dstWidth;
				scaled[dstWidth * y + x] = source[srcWidth * srcY + srcX];
			}

		}

		return Image.createRGBImage(scaled, dstWidth, dstHeight, true);
	}

	// Fades from 255 down to 100 between 240 and 270, and back up between 270 and 300.
	private static int fadeLevel(int value)
	{
		int alpha = 0xff;
		// With values shifted by 8, 19200, 6400 and 7680 stand for 75, 25 and 30, so in 240..269
		// the result climbs from 75 toward 100 and in 271..300 it falls back toward 75; outside
		// 240..300 it stays 255.
		if ((value < 270) && (value >= 240))
		{
			alpha = scaleDown(addScaled(19200, mulScaled(6400, divScaled((value - 240) << 8, 7680))));
		} else
		if ((value > 270) && (value <= 300))
		{
			int progress = divScaled((value - 270) << 8, 7680);
			alpha = scaleDown(addScaled(19200, mulScaled(6400, 256 - progress)));
		} else
		if (value == 270)
			alpha = 100;
		return alpha;
	}

	private static int circleX(int centerX, int radius, int angle)
	{
		// The angle is wrapped by repeated steps into 0..360; 720 ends as 360 and -360 as 0.
		for (; angle > 360; angle -= 360);
		for (; angle < 0; angle += 360);
		double cos = Math.cos((- angle) * (Math.PI / 180D));
		// The result always lies between 10 and 310, 150 either side of 160.
		return (int)(160 + 150 * cos);
	}

	private static int circleY(int centerY, int radius, int angle)
	{
		for (; angle > 360; angle -= 360);
		for (; angle < 0; angle += 360);
		double sin = Math.sin((- angle) * (Math.PI / 180D));
		return (int)(0.0 + 0.0 * sin);
	}
	
	private static void resetMenu()
	{
		labelOffset = 0;
		choiceMode = 0;
		menuState = 1;
		// barMode is 1 or 2, and it places the bar at x 46 for 1 and 194 otherwise.
		barMode = randomRange(0, 2) + 1;
		barPosition = barMode == 1 ? 46 : 194;
		setBarPositions(barPosition, 210);
		// Wrapping is done only once; showMessage rewraps when it changes the texts.
		if (pendingCells == null)
			loadFontData();
	}

	private static void handleInput()
	{
		int key = findLastNegative();
		if (choiceMode == 0)
		{
			// Keys 11 and 5 confirm; the first confirm after resetMenu only clears menuState, so a
			// second press is needed to choose.
			if ((key == 11) || (key == 5))
			{
				if (menuState == 1)
				{
					menuState = 0;
				} else
				{
					// Choosing the option equal to musicTrack shows cancelText joined by "|" to
					// errorText without its first two characters; the other option shows okText.
					if (labelOffset == musicTrack)
						showMessageBox(-1, new StringBuffer().append(cancelText).append("|").append(errorText.substring(2, errorText.length())).toString(), barMode, 2);
					else
						showMessageBox(-1, okText, barMode, 2);
					choiceMode = 1;
				}
			} else
			if (((key == 8) || (key == 1)) && (menuState == 0))
			{
				// Both key pairs only flip between options 0 and 1, so with two options up and
				// down act alike and only work after menuState is cleared.
				labelOffset = labelOffset != 0 ? 0 : 1;
			} else
			if (((key == 14) || (key == 2)) && (menuState == 0))
			{
				labelOffset = labelOffset != 0 ? 0 : 1;
			}
		} else
		if (choiceMode == 1)
		{
			pollStatus();
			// The outcome is applied only after the message box reports it is no longer busy, then
			// the score is reset and subState moves to 9.
			if (!isBusy())
			{
				setState2(4);
				score = 0;
				if (labelOffset == musicTrack)
				{
					parseDescriptor(errorText);
				} else
				{
					elapsedHours = 99;
					lives = 1;
					setAlarmOffset(14400000);
				}
				subState = 9;
			}
		}
	}

	private static void showMessage(int messageIndex, String message, int track)
	{
		musicTrack = (byte) track;
		// Each message owns four consecutive string ids, e.g. messageIndex 2 uses 519 to 522 for
		// subtitle, credits, help and cancel texts.
		int textId = 511 + (messageIndex << 2);
		subtitleText = getString(textId);
		creditsText = getString(textId + 1);
		helpText = getString(textId + 2);
		cancelText = getString(textId + 3);
		titleText = getString(randomRange(0, 4) + 895);
		okText = getString(randomRange(0, 4) + 905);
		errorText = message;
		// Rewraps the title and subtitle so pendingCells and pendingFlags match the new texts.
		loadFontData();
	}

	private static void loadFontData()
	{
		sprites3[1].setPalette(0);
		short titleLines[];
		pendingCells = new short[(titleLines = sprites3[1].wrapText(titleText, 196)).length];
		copyShorts(titleLines, 0, pendingCells, 0, pendingCells.length);
		short subtitleLines[];
		pendingFlags = new short[(subtitleLines = sprites3[1].wrapText(subtitleText, 196)).length];
		copyShorts(subtitleLines, 0, pendingFlags, 0, pendingFlags.length);
	}

	private static void loadLevel(int level)
	{
		// Auto play without a selection uses row 9; otherwise every two levels share a row, e.g.
		// level 5 gives 1 and levels 0 to 3 give 0.
		levelIndex = ((autoPlay) && (selectedIndex < 0)) ? 9 : Math.max(0, (level / 2) - 1);
		isPlaying = false;
		// The icon set from archive "/9" is loaded once and kept in sprites3[33] across levels.
		if (sprites3[33] == null)
		{
			loadArchive("/9");
			sprites3[33] = createLayeredFrameSet(0, 1, 2, 0, false, false);
			closeStream();
		}
		// When selectedIndex is negative and auto play is off, altGrid, dialogTexts and fontCache
		// are not reloaded, so they must still hold values from an earlier call; releaseResources
		// clears them.
		if ((selectedIndex >= 0) || (autoPlay))
		{
			loadArchive("/6");
			altGrid = (short[][])readObject(1);
			closeStream();
		}
		if ((selectedIndex >= 0) || (autoPlay))
		{
			dialogTexts = new String[2];
			loadResource(2);
			dialogTexts[1] = getString(957 + randomRange(0, 5));
			cardLabels = new String[textCount][3];
			for (int card = 0; card < cardLabels.length; card++)
			{
				// Each card keeps the strings of altGrid columns 0, 2 and 3.
				cardLabels[card][0] = getString(altGrid[card][0]);
				cardLabels[card][1] = getString(altGrid[card][2]);
				cardLabels[card][2] = getString(altGrid[card][3]);
			}

			cardNames = new String[categoryIds.length];
			for (int category = 0; category < cardNames.length; category++)
				cardNames[category] = getString(categoryIds[category]);

			loadResource(1);
		}
		if (selectedIndex < 0)
			dialogTexts[0] = labels5[42 + currentPos];
		promptPrefixes = new String[codesY.length];
		for (int prompt = 0; prompt < promptPrefixes.length; prompt++)
			if (!autoPlay)
				if ((codesY[prompt] == 831) || (codesY[prompt] == 832))
					promptPrefixes[prompt] = new StringBuffer().append(getString(830)).append("\n\\").append(1).append(getString(codesY[prompt])).append("\\").append(0).toString();
				else
					promptPrefixes[prompt] = getString(codesY[prompt]);
			else
				promptPrefixes[prompt] = getString(codesY[4]);

		if ((selectedIndex >= 0) || (autoPlay))
		{
			loadArchive("/20");
			fontCache = createFrameSet(5, 1, false, false);
			closeStream();
		}
		cardPanel = new Sprite(fontCache, 0, 0);
		lineHeight = fontCache.getFrameWidth(1);
		fontCache.getFrameHeight(1);
		mapOriginX = 160;
		startY = -lineHeight / 2;
		pendingStart = true;
		// Bit 0x10 of progressFlags marks that the level was entered before: the first entry sets
		// it and starts at stage2 0, later entries start at stage2 2.
		if ((progressFlags & 0x10) != 16)
		{
			stageFlag = 1;
			progressFlags |= 0x10;
		} else
		{
			stageFlag = 0;
		}
		if (stageFlag == 1)
		{
			stage2 = 0;
			stageFlag = 0;
		} else
		{
			stage2 = 2;
		}
		if ((selectedIndex < 0) && (!autoPlay))
			setBarPositions(barPosition < 160 ? 46 : 194, 210);
		buttonHeld = false;
		initPanel();
		resetPhaseTimer();
		restartSound(3, false);
		clueIndex = 0;
		initScreen();
		objectIndex1 = -1;
	}

	private static void initPanel()
	{
		hitsNeeded = 20;
		// ammoCounts, hitPoints and thresholds are indexed by levelIndex, so loadLevel must set
		// levelIndex first.
		totalRounds = ammoCounts[levelIndex];
		hitCount = 0;
		roundIndex2 = 0;
		setupRound(hitPoints[levelIndex]);
		roundResults = new int[totalRounds];
		for (int round = 0; round < roundResults.length; round++)
			roundResults[round] = -1;

		scoreValue = thresholds[levelIndex];
	}

	private static void clearState()
	{
		flagMask = 0;
		refreshSound(false);
	}

	private static void releaseResources()
	{
		choiceValues = null;
		cardPanel = null;
		fontCache = null;
		altGrid = null;
		roundResults = null;
		choiceLabels = null;
		choiceValues = null;
		promptPrefixes = null;
		dialogTexts = null;
		fontTable = null;
		releaseSound(3);
		refreshSound(false);
		flagMask = 0;
	}

	private static void drawFlagBoxes(int x, int y, int selected, boolean showLabels)
	{
		// Without labels the boxes shift 14 pixels down to fill the space the label text would
		// use.
		if (!showLabels)
			y += 14;
		for (int box = 0; box < choiceValues.length; box++)
		{
			int icon = choiceValues[box];
			String label = choiceLabels[box];
			int boxX = x + getFlagBoxOffsetX(box);
			int boxY = y + getFlagBoxOffsetY(box);
			boolean isSelected = selected == box;
			int frame;
			// Hard mode uses frames 12 to 15 and normal mode 0, 1, 10 and 11; while clueIndex is 3
			// the selected box shows 14 or 10 if choiceIndex2 equals correctChoice, else 15 or 11.
			if (pickedHard)
				if ((clueIndex == 3) && (isSelected))
					frame = choiceIndex2 != correctChoice ? 15 : 14;
				else
					frame = !isSelected ? 13 : 12;
			else
			if ((clueIndex == 3) && (isSelected))
				frame = choiceIndex2 != correctChoice ? 11 : 10;
			else
				frame = !isSelected ? 1 : 0;
			// During cardPanel animations 2 to 5 the selected box is painted by that animated
			// sprite instead of a static frame.
			if ((isSelected) && (cardPanel.animation == 2 || cardPanel.animation == 3 || cardPanel.animation == 4 || cardPanel.animation == 5))
			{
				cardPanel.x = boxX;
				cardPanel.y = boxY;
				cardPanel.paint();
			} else
			{
				fontCache.drawFrame(screenGraphics, frame, boxX, boxY, 0, 0, 0);
			}
			if (showLabels)
			{
				sprites3[33].drawFrame(screenGraphics, icon, boxX - (sprites3[33].getFrameWidth(icon) / 2), boxY - (sprites3[33].getFrameHeight(icon) / 2), 0, 0, 0);
				sprites3[1].setPalette(0);
				sprites3[1].drawText(screenGraphics, label, boxX, boxY + 15, 3, true);
			} else
			{
				sprites3[33].drawFrame(screenGraphics, icon, boxX - (sprites3[33].getFrameWidth(icon) / 2), boxY - (sprites3[33].getFrameHeight(icon) / 2), 0, 0, 0);
			}
			sprites3[2].setPalette(1);
			// Letters start at 'A', so box 0 is labelled "A." near the frame's top-left corner.
			sprites3[2].drawText(screenGraphics, (new StringBuffer().append("").append((char)(65 + box)).append(".")).toString(), (boxX - (fontCache.getFrameWidth(frame) / 2)) + 8, (boxY - (fontCache.getFrameHeight(frame) / 2)) + 8, 20, true);
			System.out.println(new StringBuffer().append("minigameFlag_GetFlagBoxOffsetX(i) = ").append(getFlagBoxOffsetX(box)).toString());
			System.out.println(new StringBuffer().append("minigameFlag_GetFlagBoxOffsetY(i) = ").append(getFlagBoxOffsetY(box)).toString());
		}

	}

	private static int getFlagBoxOffsetX(int index)
	{
		// With many choices the first half goes 80 pixels left and the rest 80 right, e.g. with 6
		// choices indices 0 to 2 are left.
		if (manyChoices)
			if (index < (choiceCount / 2))
				return -80;
			else
				return 80;
		else
			return 0;
	}

	private static int getFlagBoxOffsetY(int index)
	{
		int count = choiceCount;
		int row = index;
		if (manyChoices)
		{
			count = choiceCount / 2;
			// In two columns the row restarts in the right column, e.g. index 4 of 6 is row 1.
			row = index % count;
		}
		if (pickedHard)
		{
			int boxHeight = fontCache.getFrameHeight(13);
			// Centers the column on zero: with box height 30 and two boxes the total is 74, so row
			// 0 sits at -22 and row 1 at 22.
			int total = (boxHeight * count) + ((count - 1) * (count != 3 ? 14 : 2));
			return (-total / 2) + ((boxHeight + (count != 3 ? 14 : 2)) * row) + (boxHeight / 2);
		} else
		{
			int boxHeight = fontCache.getFrameHeight(1);
			int total = (boxHeight * count) + ((count - 1) * 14);
			return (-total / 2) + ((boxHeight + (count != 3 ? 14 : 2)) * row) + (boxHeight / 2);
		}
	}

	private static void drawFlagBar()
	{
		int left = 7;
		int top = 75;
		int width = 306;
		int height = 3;
		screenGraphics.setColor(0);
		// Draws a 3-pixel black track at y 75 with a grey line through its middle.
		fillRectangle(left, top, width, height);
		screenGraphics.setColor(0xb2b2b2);
		fillRectangle(left, top + 1, width, height - 2);
		int frame = 9;
		// Markers are spaced by frame 9 width plus 10 and centered on x 160; with three markers 20
		// wide, totalWidth is 80 and they land at 130, 160 and 190.
		int totalWidth = (roundResults.length * fontCache.getFrameWidth(frame)) + (10 * (roundResults.length - 1));
		for (int round = 0; round < roundResults.length; round++)
		{
			if (round == roundIndex2)
				if ((clueIndex != 4) || ((phaseTimer % 400) << 1) >= 400)
					frame = 2;
				else
					frame = 9;
			else
			if (roundResults[round] == 1)
				frame = 3;
			else
				frame = 9;
			int markerX = 160 - totalWidth / 2;
			markerX += fontCache.getFrameWidth(frame) / 2 + (round * (fontCache.getFrameWidth(frame) + 10));
			// While clueIndex is 3 the current marker is skipped here and replaced below by the
			// animated cardPanel.
			if ((clueIndex != 3) || (round != roundIndex2))
			{
				fontCache.drawFrame(screenGraphics, frame, markerX, 75, 0, 0, 0);
				if ((frame == 9) || (frame == 2))
				{
					sprites3[1].setPalette(0);
					sprites3[1].drawText(screenGraphics, (new StringBuffer().append("").append(round + 1)).toString(), markerX, 75, 3, true);
				}
			}
		}

		if (clueIndex == 3)
		{
			int markerX = 160 - totalWidth / 2;
			markerX += fontCache.getFrameWidth(frame) / 2 + (roundIndex2 * (fontCache.getFrameWidth(frame) + 10));
			cardPanel.x = markerX;
			cardPanel.y = 75;
			cardPanel.paint();
		}
	}
}
