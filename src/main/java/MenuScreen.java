/*
 * Draws the menu pages, soft-key labels, scrolling item lists and a splash image, and loads
 * palettes, fonts, sound streams and level records from resource archives; every method is static
 * and works on state held in static fields of GameCanvas. The list methods share itemFlags,
 * itemCount, selectedIndex and scrollOffset: setItems fills them, removeItem and fillEmptySlot
 * edit them, and drawList and drawProgressBar render them. Screen changes go through
 * setPendingScreen, called straight from handleInput or when updateTransition ends a phase, and
 * drawProgressBar sizes its cleared band from the same transitionTime. Archive reads sit between
 * openArchive and closeArchive.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
	/**
	 * Reads count*5 colours from the resource as packed 3-byte RGB and makes each opaque ARGB.
	 * Each palette row takes count*15 bytes, so count 2 with paletteRows[row] equal to 3 starts at
	 * byte 90 and fills 10 colours.
	 */
	static int[] loadPalette(int id, int reserved, int count, int row)
	{
		byte[] data = GameCanvas.readResource(id);
		int start = GameCanvas.paletteRows[row] * (count * 5 * 3);
		final int[] colors = new int[count * 5];
		int j = 0;
		int offset = start;
		while (j < colors.length)
		{
			colors[j] = (0xFF000000 | (data[offset] & 0xFF) << 16 | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF));
			offset += 3;
			j++;
		}
		return colors;
	}

	static void toggleSound()
	{
		// Goes through setSoundEnabled so that switching off stops the music while soundOn is
		// still true.
		setSoundEnabled(!GameCanvas.soundOn);
	}

	static void drawPageInfo()
	{
		// Fills the whole 128x160 screen, draws the title, the text for the current page (string
		// 47 plus pageNumber) and an "n/5" counter at y 131.
		GameCanvas.gfx.setColor(1121578);
		GameCanvas.fillRect(0, 0, 128, 160);
		GameCanvas.sprites[5].draw(GameCanvas.gfx, 42, 64, 80, 0, 0, 0);
		GameHelper.drawLabel(2, 4, GameCanvas.getString(36), 64, 29, 3);
		GameHelper.drawLabel(2, 0, GameCanvas.getString(47 + GameCanvas.pageNumber), 64, 40, 3);
		GameHelper.drawLabel(1, 2, "" + GameCanvas.pageNumber + "/" + 5, 64, 131, 3);
		// The cursor animation is built and started only once, then moved onto the counter on
		// every call.
		if (GameCanvas.pageCursor == null)
		{
			GameCanvas.pageCursor = new Animation(GameCanvas.sprites[5], 0, 0);
			GameCanvas.pageCursor.play(5, -1);
		}
		GameCanvas.pageCursor.posX = 64;
		GameCanvas.pageCursor.posY = 131;
		GameCanvas.pageCursor.drawFrame();
		// menuState and pageNumber are set together by setPage, so each page draws its own fixed
		// set of options.
		switch (GameCanvas.menuState)
		{
		case 1:
			GameCanvas.drawSpriteAt(46, 0, 57, 49, 20);
			GameCanvas.drawSpriteAt(46, 4, 58, 82, 20);
			break;
		case 2:
			drawOption(8, 31, 59, 57);
			drawOption(8, 33, 60, 81);
			drawOption(8, 32, 61, 110);
			break;
		case 4:
			GameHelper.drawLabel(1, 2, GameCanvas.sprites[1].wrapText(GameCanvas.getString(64), 112), 64, 45, 17);
			drawOption(5, 2, 65, 74);
			drawOption(5, 6, 66, 97);
			drawOption(5, 4, 67, 118);
			break;
		case 5:
			drawOption(5, 37, 68, 57);
			drawOption(5, 38, 69, 83);
			drawOption(5, 39, 70, 111);
			break;
		case 3:
			drawOption(5, 4, 63, 66);
			break;
		}
	}

	public static void drawSoftKeys(final Graphics graphics)
	{
		// Labels are drawn only when the sprite is loaded, the queue is empty or the HUD is shown,
		// the game is not paused on screen 0, and soundState is 0 or 1.
		if (GameCanvas.sprites[2] != null && (!GameHelper.hasQueue() || GameCanvas.hudVisible) && (!GameCanvas.paused || GameCanvas.screenId != 0) && (GameCanvas.soundState == 1 || GameCanvas.soundState == 0))
		{
			GameCanvas.sprites[2].setFrame(0);
			// On these screens a 6-pixel black strip is painted at the bottom first, under the
			// labels.
			if (GameCanvas.screenId == 3 || GameCanvas.screenId == 13 || GameCanvas.screenId == 16 || GameCanvas.screenId == 5 || GameCanvas.screenId == 14 || GameCanvas.screenId == 15 || GameCanvas.screenId == 21)
			{
				GameCanvas.gfx.setColor(0);
				GameCanvas.fillRect(0, 154, 128, 6);
			}
			// A message id of -1 means no label on that side; msgIdA is drawn at the left edge and
			// msgIdB at the right edge.
			if (GameCanvas.msgIdA != -1)
			{
				GameCanvas.sprites[2].drawText(graphics, GameCanvas.getString(GameCanvas.msgIdA), 5, GameCanvas.screenHeight, 36, true);
			}
			if (GameCanvas.msgIdB != -1)
			{
				GameCanvas.sprites[2].drawText(graphics, GameCanvas.getString(GameCanvas.msgIdB), GameCanvas.screenWidth - 5, GameCanvas.screenHeight, 40, true);
			}
		}
	}

	public static boolean updateTransition(final boolean flag)
	{
		// A requested transition that is idle starts in the negative direction, counting
		// transitionTime down.
		if (GameCanvas.transitionType != 0 && GameCanvas.transitionDir == 0)
		{
			GameCanvas.transitionDir = -1;
		}
		// Returns true only on the call where a phase ends. After a negative phase hands over to
		// direction 1, transitionTime is 0, so the next call adds frameDelta, finds it above -1,
		// parks it at -1 and ends.
		if (GameCanvas.transitionDir > 0)
		{
			GameCanvas.transitionTime += GameCanvas.frameDelta;
			if (GameCanvas.transitionTime > -1L)
			{
				GameCanvas.transitionTime = -1L;
				GameCanvas.transitionDir = 0;
				return true;
			}
		}
		else if (GameCanvas.transitionDir < 0)
		{
			GameCanvas.transitionTime -= GameCanvas.frameDelta;
			// On reaching zero the type decides what follows: types 4 and 1 queue a screen, types
			// 2, 5 and 3 turn round into a positive phase, and only type 3 clears keepMusic.
			if (GameCanvas.transitionTime <= 0L)
			{
				GameCanvas.transitionTime = 0L;
				GameCanvas.transitionDir = 0;
				if (GameCanvas.transitionType == 4)
				{
					setPendingScreen(GameCanvas.nextScreen);
				}
				else if (GameCanvas.transitionType == 1)
				{
					setPendingScreen(4);
				}
				else if (GameCanvas.transitionType == 2)
				{
					GameCanvas.keepMusic = true;
					GameCanvas.transitionDir = 1;
				}
				else if (GameCanvas.transitionType == 5)
				{
					GameCanvas.keepMusic = true;
					GameCanvas.transitionDir = 1;
				}
				else if (GameCanvas.transitionType == 3)
				{
					GameCanvas.keepMusic = false;
					GameCanvas.transitionDir = 1;
				}
				GameCanvas.transitionType = 0;
				return true;
			}
		}
		return false;
	}

	static void handleInput()
	{
		final int pollKey = GameCanvas.pollKey();
		// Keys 4 and 12 step forward and keys 3 and 10 step back through pages 1 to 5, wrapping at
		// each end. Key 19 leaves the menu, and keyCode 13 chooses screen 6 over 8.
		if (pollKey == 4 || pollKey == 12)
		{
			setPage((GameCanvas.menuState < 5) ? (GameCanvas.menuState + 1) : 1);
		}
		else if (pollKey == 3 || pollKey == 10)
		{
			setPage((GameCanvas.menuState > 1) ? (GameCanvas.menuState - 1) : 5);
		}
		else if (pollKey == 19)
		{
			setPendingScreen((GameCanvas.keyCode == 13) ? 6 : 8);
		}
		// The menu animation advances on every call, whatever key was read.
		GameCanvas.menuAnim.advanceTicks(GameCanvas.frameDelta);
	}

	static void loadResource(final int id, final boolean loop)
	{
		// The slot is fixed at 0. The mask 32256 has bits 9 to 14 set, so slot 0 passes that test,
		// and it is loaded only when the streams array exists and the slot is still empty.
		int index = 0;
		if (index >= 0 && index < 22 && (32256L >> index & 0x1L) == 0x0L && GameCanvas.streams != null && GameCanvas.streams[index] == null)
		{
			try
			{
				GameCanvas.openArchive("/3");
				final byte[] resource = GameCanvas.readResource(index);
				GameCanvas.streams[index] = new ByteArrayInputStream(resource);
				GameCanvas.streamMimes[index] = detectMimeType(resource);
				GameCanvas.closeArchive();
			}
			catch (Exception ex)
			{
			}
		}
		GameCanvas.playStream(0, 0);
	}

	public static void fillEmptySlot(final int key, final int value)
	{
		// Only the first entry equal to 32 is replaced. When no entry matches, the list stays
		// unchanged.
		for (int i = 0; i < GameCanvas.itemCount; i++)
		{
			if (GameCanvas.itemFlags[i] == 32)
			{
				GameCanvas.itemFlags[i] = value;
				break;
			}
		}
	}

	public static void drawBackground()
	{
		if (GameCanvas.images[0] != null)
		{
			GameCanvas.gfx.drawImage(GameCanvas.images[0], 0, 0, 20);
		}
	}

	public static void clearScreen()
	{
		GameCanvas.clearRegion(0, 0, 128, 160);
	}

	static String formatNumber(int value)
	{
		String groups;
		// Peels off three digits at a time. Adding 1000 before substring(1) pads a group to three
		// digits, so 1234567 builds ",567", then ",234,567", and returns "1,234,567". Values of
		// 999 or less, negatives included, come back without commas.
		for (groups = ""; value > 999; groups = "," + Integer.toString(1000 + value % 1000).substring(1) + groups, value /= 1000)
		{
		}
		return "" + value + groups;
	}

	public static void enterMode(final int mode)
	{
		GameCanvas.modeExited = false;
		GameCanvas.modeEntered = true;
		GameCanvas.screenMode = mode;
		GameCanvas.modeStep = 0;
		// Modes other than 0, 1 and 2 leave nextMenu as it was.
		switch (GameCanvas.screenMode)
		{
		case 0:
			GameCanvas.nextMenu = 7;
			break;
		case 1:
			GameCanvas.nextMenu = ((GameCanvas.useAltMenu || GameCanvas.forceAltMenu) ? 31 : 21);
			break;
		case 2:
			GameCanvas.nextMenu = 3;
			break;
		}
		GameCanvas.redrawPending = true;
		GameCanvas.refreshPending = true;
		GameCanvas.pendingAction = null;
	}

	static String detectMimeType(final byte[] data)
	{
		// Checks the leading bytes against the WAV, AMR and PMD file signatures and falls back to
		// MIDI. An array shorter than four bytes throws, and the fifth byte is read only when the
		// first four match the AMR test.
		if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70)
		{
			return "audio/x-wav";
		}
		if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82)
		{
			return "audio/amr";
		}
		if (data[0] == 99 && data[1] == 109 && data[2] == 105 && data[3] == 100)
		{
			return "audio/pmd";
		}
		return "audio/midi";
	}

	public static void drawProgressBar(final int centerY, final int color, final int reserved, final boolean withHeader)
	{
		// transitionTime runs from 0 to -1, so the cleared band widens from nothing to the full
		// screenWidth, centred by the shift.
		final int width = (int)-(GameCanvas.screenWidth * GameCanvas.transitionTime);
		GameCanvas.clearRegion(GameCanvas.screenWidth - width >> 1, 0, width, GameCanvas.screenHeight);
		// The 132-pixel-tall panel is centred on centerY, and the optional 14-pixel header sits
		// just above it.
		final int top = centerY - 66;
		GameCanvas.gfx.setColor(color);
		GameCanvas.fillRect(7, top, 114, 132);
		GameCanvas.gfx.setColor(0);
		GameCanvas.drawRect(7, top, 114, 132);
		if (withHeader)
		{
			GameCanvas.drawGradientBar(top - 14 + 1, 8, 112, 13, 13925385, 14198800, 12479488);
			GameCanvas.gfx.setColor(0);
			GameCanvas.drawRect(7, top - 14, 114, 14);
		}
		// The scroll arrows appear only when some items do not fit, one pixel outside the top and
		// bottom edges of the panel.
		if (GameCanvas.itemCount > GameCanvas.visibleCount)
		{
			GameCanvas.scrollUp.posX = 64;
			GameCanvas.scrollUp.posY = top - 1;
			GameCanvas.scrollUp.drawFrame();
			GameCanvas.scrollDown.posX = 64;
			GameCanvas.scrollDown.posY = top + 132 + 1;
			GameCanvas.scrollDown.drawFrame();
		}
	}

	public static void setPendingScreen(final int pendingScreen)
	{
		// Only records the request and raises the redraw and layout flags; the switch happens
		// elsewhere.
		GameCanvas.pendingScreen = pendingScreen;
		GameCanvas.needsRedraw = true;
		GameCanvas.needsLayout = true;
	}

	static Sprite loadFont(final int id, final int style, final boolean useAlpha, final boolean keepData)
	{
		return GameCanvas.createSprite(GameCanvas.readResource(id), style, 0, 0, useAlpha, keepData);
	}

	// Removes every occurrence of the first marker, then every span enclosed by a pair of second markers.
	public static String filterText(final String text, final int mode)
	{
		if (text == null)
		{
			return null;
		}
		String result = "";
		int first;
		int second;
		// Modes 483 and 482 swap which character is stripped and which one encloses spans. Any
		// other mode returns null.
		if (mode == 483)
		{
			first = 126;
			second = 43;
		}
		else
			if (mode == 482)
			{
				first = 43;
				second = 126;
			}
			else
			{
				return null;
			}
		int start = -1;
		int found;
		if ((found = text.indexOf(first, 0)) != -1)
		{
			// Concatenates the pieces between successive first markers. With markers X and Y,
			// "aXbYcYd" becomes "abYcYd" here, and the span pass below leaves "abd".
			for (; found != -1; found = text.indexOf(first, start + 1))
			{
				result = result + text.substring(start + 1, found);
				start = found;
			}
		}
		final String stripped = result + text.substring(start + 1, text.length());
		String kept = "";
		int close = -1;
		int open;
		// Text before the first second-marker is kept; text from an opening marker through its
		// closing marker is dropped. An unpaired opening marker ends the scan with close just before
		// it, so everything from it on is kept, the marker included.
		if ((open = stripped.indexOf(second, 0)) != -1)
		{
			kept += stripped.substring(0, open);
			do
			{
				if (open == -1)
				{
					break;
				}
				close = stripped.indexOf(second, open + 1);
				if (close == -1)
				{
					close = open - 1;
					break;
				}
				if ((open = stripped.indexOf(second, close + 1)) != -1)
				{
					kept = kept + stripped.substring(close + 1, open);
				}
			}
			while (close != -1);
		}
		return kept + stripped.substring(close + 1, stripped.length());
	}

	static void setSoundEnabled(final boolean soundOn)
	{
		// stopMusic acts only while soundOn is true, so the music must be stopped before the flag
		// is cleared.
		if (!soundOn)
		{
			stopMusic();
			stopMusic();
		}
		GameCanvas.soundOn = soundOn;
	}

	static String pickRandomString()
	{
		int randomBetween;
		// The id comes from randomBetween over 812 to 817, with whatever bounds that method
		// includes.
		return GameCanvas.getString(randomBetween = GameCanvas.randomBetween(812, 817));
	}

	public static void drawList(final Graphics graphics, int centerY, final String[] values)
	{
		int min;
		// The row count is the smaller of itemCount and visibleCount. An empty list draws no rows,
		// so the modulo below never divides by zero.
		if (GameCanvas.itemCount < GameCanvas.visibleCount)
		{
			min = GameCanvas.itemCount;
		}
		else
		{
			min = GameCanvas.visibleCount;
		}
		int min2;
		if (GameCanvas.itemCount < GameCanvas.visibleCount)
		{
			min2 = GameCanvas.itemCount;
		}
		else
		{
			min2 = GameCanvas.visibleCount;
		}
		// Rows are 15 pixels apart, starting (n-1)*7 above centerY; seven rows start 42 above it.
		final int startY = centerY - (min2 - 1) * 7;
		int rowY = startY;
		for (int row = 0; row < min; rowY += 15, row++)
		{
			// The index wraps modulo itemCount, but the selection test compares the unwrapped row
			// plus scrollOffset.
			final int index = (GameCanvas.scrollOffset + row) % GameCanvas.itemCount;
			if (index >= 0)
			{
				String text;
				if (GameCanvas.itemIds != null)
				{
					// The low 28 bits of an entry hold its string id, and the top bits are flags.
					// Without itemIds a generic string with a 1-based number is used.
					text = GameCanvas.getString(GameCanvas.itemFlags[index] & 0xFFFFFFF);
				}
				else
				{
					text = GameCanvas.getString(0) + " " + (index + 1);
				}
				final String label;
				GameCanvas.sprites[2].setText((label = text).toUpperCase(), null);
				final int lineHeight = Sprite.lineHeight;
				// The sign bit, set by removeItem, selects frame 2 and overrides the selection
				// look. Bit 30 selects frame 3 and tiles images[1] at x 122.
				if ((GameCanvas.itemFlags[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE)
				{
					GameCanvas.sprites[2].setFrame(2);
				}
				else if (row + GameCanvas.scrollOffset == GameCanvas.selectedIndex)
				{
					GameCanvas.sprites[2].setFrame(1);
					if ((GameCanvas.itemFlags[index] & 0x40000000) == 0x40000000)
					{
						GameCanvas.sprites[2].setFrame(3);
					}
					GameCanvas.gfx.setColor(130);
					GameCanvas.fillRect(8, rowY - (lineHeight >> 1) - 1, 113, lineHeight + 2);
					GameCanvas.gfx.setColor(11184810);
					GameCanvas.drawRect(8, rowY - (lineHeight >> 1) - 2, 112, lineHeight + 3);
				}
				else
				{
					GameCanvas.sprites[2].setFrame(0);
					if ((GameCanvas.itemFlags[index] & 0x40000000) == 0x40000000)
					{
						GameCanvas.sprites[2].setFrame(3);
					}
				}
				if ((GameCanvas.itemFlags[index] & 0x40000000) == 0x40000000)
				{
					GameCanvas.highlight = ImageUtil.tileImage(graphics, GameCanvas.images[1], 122, rowY - 2, 10);
				}
				// The sound row gets its on or off wording appended, with a different pair of
				// strings for soundState 0 and for other states.
				if (label.equals("Sound:"))
				{
					final boolean primary = GameCanvas.soundState == 0;
					int stringId;
					if (GameCanvas.soundOn)
					{
						if (primary)
						{
							stringId = 18;
						}
						else
						{
							stringId = 24;
						}
					}
					else if (primary)
					{
						stringId = 19;
					}
					else
					{
						stringId = 25;
					}
					text = label + " " + GameCanvas.getString(stringId);
				}
				int cursorX;
				if (values == null)
				{
					GameCanvas.sprites[2].drawText(graphics, text.toUpperCase(), 64, rowY, 3, true);
					// The cursor is placed left of the centred text using Sprite.textWidth, read
					// right after drawText.
					cursorX = 53 - (Sprite.textWidth >> 1);
				}
				else
				{
					GameCanvas.sprites[2].drawText(graphics, (text.toUpperCase() + " " + values[index]), 64, rowY, 3, true);
					cursorX = 53 - (Sprite.textWidth >> 1);
				}
				if (row + GameCanvas.scrollOffset == GameCanvas.selectedIndex)
				{
					GameCanvas.sprites[5].draw(graphics, 39, cursorX, rowY, 0, 0, 0);
				}
			}
		}
	}

	static void initMenu()
	{
		// Both fonts load together from archive "/9", but only sprite 8 is tested, so they are
		// loaded once as a pair.
		if (GameCanvas.sprites[8] == null)
		{
			GameCanvas.openArchive("/9");
			GameCanvas.sprites[8] = loadFont(0, 1, true, true);
			GameCanvas.sprites[46] = loadFont(1, 1, true, true);
			GameCanvas.closeArchive();
		}
		if (GameCanvas.menuAnim == null)
		{
			GameCanvas.menuAnim = new Animation(GameCanvas.sprites[5], 0, 0);
			GameCanvas.menuAnim.play(5, -1);
		}
		setPage(1);
	}

	public static void setItems(final int listId, final int[] itemIds, final int reserved)
	{
		GameCanvas.itemIds = itemIds;
		GameCanvas.itemCount = itemIds.length;
		// itemFlags must hold at least as many slots as itemIds has entries.
		for (int i = 0; i < GameCanvas.itemCount; i++)
		{
			GameCanvas.itemFlags[i] = itemIds[i];
		}
		GameCanvas.scrollOffset = 0;
		GameCanvas.visibleCount = 7;
		// A stored selection at or above itemCount resets
		// to 0.
		GameCanvas.selectedIndex = ((listId < 0) ? 0 : GameCanvas.selectedByIndex[listId]);
		if (GameCanvas.selectedIndex >= GameCanvas.itemCount)
		{
			GameCanvas.selectedIndex = 0;
		}
		// Scrolls so that the selection is the last visible row, so selection 9 with 7 rows gives
		// scrollOffset 3.
		if (GameCanvas.selectedIndex > GameCanvas.visibleCount - 1)
		{
			GameCanvas.scrollOffset = GameCanvas.selectedIndex - (GameCanvas.visibleCount - 1);
		}
	}

	// x on the edge from (x0, 57) to (x1, 74) at the given y
	private static int lerp(final int y, final int x0, final int y0, final int x1, final int y1)
	{
		// Java division truncates toward zero, so y 69 on the edge from 43 to 29 gives 12*(-14)/17
		// = -9, hence x 34.
		return (y - 57) * (x1 - x0) / 17 + x0;
	}

	static void stopMusic()
	{
		// Does nothing while sound is off. Otherwise the player is stopped, deallocated, closed
		// and dropped, and errors are ignored.
		if (GameCanvas.soundOn)
		{
			try
			{
				if (GameCanvas.player != null)
				{
					GameCanvas.player.stop();
					GameCanvas.player.deallocate();
					GameCanvas.player.close();
					GameCanvas.player = null;
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	static int extractFrames(final byte[] data, final int reserved, final int[] fields, final short[] out)
	{
		int count = 0;
		int len;
		// Each record is 5 header words plus the count at byte 8, and the step is len*2 bytes. For
		// type-4 records the chosen word indices are copied into out at count*fields.length, so
		// out needs fields.length slots per match.
		for (int i = 0; i < data.length; i += len << 1)
		{
			final short type = GameCanvas.readShort(data, i);
			len = 5 + GameCanvas.readShort(data, i + 8);
			if (type == 4)
			{
				for (int pos = count * fields.length, j = 0; j < fields.length; j++)
				{
					out[pos++] = GameCanvas.readShort(data, i + (fields[j] << 1));
				}
				count++;
			}
		}
		return count;
	}

	private static void drawOption(final int sprite, final int frame, final int label, final int y)
	{
		GameCanvas.drawSpriteAt(sprite, frame, label, y, 6);
	}

	static int drawSplash()
	{
		// Draws into splashImage. drawBackdrop points GameCanvas drawing at the image for the
		// gradient and then restores the previous target.
		final Graphics graphics = GameCanvas.splashImage.getGraphics();
		graphics.setColor(6409708);
		graphics.fillRect(0, 0, 128, 44);
		final Graphics previous = GameCanvas.gfx;
		GameCanvas.drawBackdrop(graphics);
		int step = 0;
		int i = 0;
		while (i < 44)
		{
			// Each row blends toward white over 44 rows. Row 0 is (8,143,220) and row 43 is
			// (249,252,254), so pure white is never reached.
			GameCanvas.setGradientColor(8 + step * 247 / 44, 143 + step * 112 / 44, 220 + step * 35 / 44);
			GameCanvas.drawLine(0, i, 128, i);
			i++;
			++step;
		}
		GameCanvas.drawBackdrop(previous);
		graphics.setColor(11711154);
		graphics.fillRect(0, 44, 128, 67);
		graphics.setColor(16777215);
		int lineX = 5;
		int height = 7;
		int barY = 57;
		// Dashes start every 25 pixels from x 5, which gives five dashes ending before x 128.
		while (lineX + 16 < 128)
		{
			graphics.drawLine(lineX, 49, lineX + 16, 49);
			lineX += 25;
		}
		// Centre bars shrink by one pixel per step with 2-pixel gaps, stopping before y 122 or at height 0.
		while (barY + height < 122 && height > 0)
		{
			graphics.fillRect(63, barY, 3, height);
			barY += height;
			barY += 2;
			--height;
		}
		graphics.setColor(8683648);
		graphics.fillRect(0, 57, 29, 18);
		graphics.fillTriangle(29, 57, 43, 57, 29, 74);
		graphics.fillRect(99, 57, 29, 18);
		graphics.fillTriangle(99, 57, 85, 57, 99, 74);
		// Three arrows each sit at y 69, 63 and 57 along the sloped edges of the two side
		// triangles, with x taken from lerp.
		int leftArrowY = 69;
		for (int j = 0; j < 3; ++j)
		{
			drawArrow(graphics, lerp(leftArrowY, 43, 57, 29, 74), leftArrowY, 11);
			leftArrowY -= 6;
		}
		int rightArrowY = 69;
		for (int k = 0; k < 3; ++k)
		{
			drawArrow(graphics, lerp(rightArrowY, 85, 57, 99, 74), rightArrowY, 11);
			rightArrowY -= 6;
		}
		GameCanvas.splashPending = false;
		return 1;
	}

	private static void drawArrow(final Graphics graphics, final int x, final int y, final int length)
	{
		graphics.setColor(0);
		// Draws an 11-pixel vertical shaft upward from (x, y), then a small plus in a second
		// colour at its top.
		graphics.drawLine(x, y, x, y - 11);
		graphics.setColor(10715667);
		graphics.drawLine(x - 1, y - 11, x + 1, y - 11);
		graphics.drawLine(x, y - 11 + 1, x, y - 11 - 1);
	}

	public static void fillLabels(final int[] ids, final String[] labels)
	{
		// Fills only the sound entry, id 15 when soundState is 0 and id 21 when it is 1, and
		// leaves the other labels untouched.
		for (int i = 0; i < ids.length; ++i)
		{
			if (GameCanvas.soundState == 0)
			{
				if (ids[i] == 15)
				{
					final int stringId = GameCanvas.soundOn ? 18 : 19;
					labels[i] = GameCanvas.getString(stringId);
				}
			}
			else
			{
				if (GameCanvas.soundState != 1 || ids[i] != 21)
				{
					continue;
				}
				final int stringId = GameCanvas.soundOn ? 24 : 25;
				labels[i] = GameCanvas.getString(stringId);
			}
		}
	}

	public static void removeItem(final int id, final boolean remove)
	{
		boolean shifting = false;
		for (int i = 0; i < GameCanvas.itemCount; ++i)
		{
			// A match gets the sign bit set, which drawList shows as frame 2. With remove set, the
			// entries from the match onward shift left by one, reading one slot past itemCount.
			if (GameCanvas.itemFlags[i] == id)
			{
				GameCanvas.itemFlags[i] |= Integer.MIN_VALUE;
				if (remove)
				{
					shifting = true;
				}
			}
			if (shifting)
			{
				GameCanvas.itemFlags[i] = GameCanvas.itemFlags[i + 1];
			}
		}
		// itemCount drops by one however many entries match. The selection is then clamped and
		// scrolled as in setItems.
		if (shifting)
		{
			--GameCanvas.itemCount;
			if (GameCanvas.selectedIndex >= GameCanvas.itemCount)
			{
				GameCanvas.selectedIndex = 0;
			}
			if (GameCanvas.selectedIndex > GameCanvas.visibleCount - 1)
			{
				GameCanvas.scrollOffset = GameCanvas.selectedIndex - (GameCanvas.visibleCount - 1);
			}
		}
	}

	static byte[] loadData(final int id)
	{
		// Ids above 39 are capped at 39, and a resource of one byte or less falls back to resource
		// 39.
		byte[] data = GameCanvas.readResource((id < 39) ? id : 39);
		if (data.length <= 1)
		{
			data = GameCanvas.readResource(39);
		}
		return data;
	}

	public static void setTitle(final int titleIndex, final int titleY, final boolean titleCentered)
	{
		GameCanvas.titleActive = 1;
		GameCanvas.titleCentered = titleCentered;
		GameCanvas.titleIndex = titleIndex;
		GameCanvas.titleText = GameCanvas.getString(titleIndex);
		GameCanvas.titleX = titleY;
		GameCanvas.titleY = titleY;
		// The title is wrapped to 92 pixels before it is laid out on sprite 2.
		GameCanvas.titleLabel = GameCanvas.sprites[2].wrapText(GameCanvas.titleText, 92);
		GameCanvas.sprites[2].setText(GameCanvas.titleLabel, null);
		GameCanvas.titleWidth = Sprite.lineHeight;
	}

	// Records are sequences of shorts; the word at offset 8 gives the record length.
	static int parseLevel(final byte[] data, final short[] entries, final short[] lanes)
	{
		// entries holds 9 shorts per entry. lanes[0] counts lanes, lanes[1..8] hold each lane's
		// first record index, and records of 11 shorts follow from lanes[9].
		final int entryCount = GameCanvas.byteTable[37];
		lanes[0] = 0;
		int sectionIndex = 0;
		int pos = 0;
		int write = 9;
		short originX = 0;
		short originY = 0;
		int limitX = -1;
		int limitY = 0;
		int startLane = 1;
		int linkCount = 0;
		GameCanvas.levelParams = new short[8];
		GameCanvas.firstLaneIndex = -1;
		int len;
		for (; pos < data.length; pos += len << 1)
		{
			final short type = GameCanvas.readShort(data, pos);
			final short x = GameCanvas.readShort(data, pos + 4);
			final short y = GameCanvas.readShort(data, pos + 6);
			len = 5 + GameCanvas.readShort(data, pos + 8);
			if (type == 2)
			{
				final short kind = GameCanvas.readShort(data, pos + 10);
				if (kind == 18 || kind == 19)
				{
					continue;
				}
				int alternate = 0;
				final short key;
				// A positive key at byte 14 that matches some entries[i*9+5] makes the value come
				// from byte 16 instead of byte 12; a negative value drops the record.
				if ((key = GameCanvas.readShort(data, pos + 14)) > 0)
				{
					for (int i = 0; i < entryCount; ++i)
					{
						if (entries[i * 9 + 5] == key)
						{
							alternate = 1;
							break;
						}
					}
				}
				final short value;
				if ((value = GameCanvas.readShort(data, pos + (alternate != 0 ? 16 : 12))) < 0)
				{
					continue;
				}
				// A pending lane opens only while there are fewer than 8 lanes, saving its first
				// record index and its origin and limits at laneData[lane*4].
				if (startLane != 0 && lanes[0] < 8)
				{
					final short lane = lanes[0];
					lanes[lane + 1] = (short)((write - 9) / 11);
					final int base = lane << 2;
					GameCanvas.laneData[base] = originX;
					GameCanvas.laneData[base + 1] = originY;
					GameCanvas.laneData[base + 2] = (short)limitX;
					GameCanvas.laneData[base + 3] = (short)limitY;
					lanes[0]++;
					startLane = 0;
				}
				for (int k = 0; k < 11; ++k)
				{
					lanes[write++] = GameCanvas.readShort(data, pos + (k << 1));
				}
				lanes[write - 11 + 6] = value;
			}
			else if (type == 4)
			{
				short link = -1;
				for (int l = 0; l < entryCount; ++l)
				{
					// Section markers are numbered in order. A matching entry links the section,
					// maps link to the current lane count in byteTable, and makes the next record
					// open a lane.
					if (entries[l * 9] == sectionIndex)
					{
						link = entries[l * 9 + 1];
						break;
					}
				}
				if (link >= 0)
				{
					startLane = 1;
					GameCanvas.byteTable[link + 293] = (byte)lanes[0];
					GameCanvas.byteTable[linkCount + 323] = (byte)link;
					++linkCount;
				}
				++sectionIndex;
			}
			else if (type == 1)
			{
				startLane = 1;
				// The origin is clamped at 0 and the width shrinks by the part left of 0, so x -10
				// with width 100 gives origin 0 and limitX 90.
				originX = (x < 0) ? 0 : x;
				originY = (y < 0) ? 0 : y;
				if ((limitX = GameCanvas.readShort(data, pos + 10)) > 0)
				{
					limitX -= (0 > -x) ? 0 : -x;
				}
				limitY = GameCanvas.readShort(data, pos + 12) - ((0 > -y) ? 0 : -y);
			}
			else
			{
				if (type != 6)
				{
					continue;
				}
				for (int n = 0; n < 8; ++n)
				{
					GameCanvas.levelParams[n] = GameCanvas.readShort(data, pos + (n << 1));
				}
				GameCanvas.levelParams[3] += 11;
				GameCanvas.firstLaneIndex = lanes[0];
				if (GameCanvas.isLevelReady())
				{
					startLane = 1;
				}
			}
		}
		GameCanvas.byteTable[38] = 0;
		GameCanvas.laneCount = lanes[0];
		// Without a type-6 record the defaults 64 and 112 are used. The return value is 9 plus 11
		// per copied record, so three records give 42.
		if (GameCanvas.firstLaneIndex == -1)
		{
			GameCanvas.levelParams[2] = 64;
			GameCanvas.levelParams[3] = 112;
			GameCanvas.firstLaneIndex = lanes[0];
		}
		return write;
	}

	private static void setPage(final int page)
	{
		GameCanvas.menuState = page;
		GameCanvas.pageNumber = page;
	}

	static void loadAllResources()
	{
		// Fresh 22-slot arrays replace any earlier ones. A failed read leaves that slot and the
		// later slots null.
		GameCanvas.streams = new ByteArrayInputStream[22];
		GameCanvas.streamMimes = new String[22];
		try
		{
			GameCanvas.openArchive("/3");
			for (int i = 0; i < 22; i++)
			{
				final byte[] resource = GameCanvas.readResource(i);
				GameCanvas.streams[i] = new ByteArrayInputStream(resource);
				GameCanvas.streamMimes[i] = detectMimeType(resource);
			}
			GameCanvas.closeArchive();
		}
		catch (Exception ex)
		{
		}
	}

	public static void setSoftKeys(final int msgIdB, final int msgIdA, final boolean keepFlag)
	{
		// The first argument sets the right label and the second sets the left label.
		GameCanvas.dirtyFlags |= 1;
		GameCanvas.msgIdA = msgIdA;
		GameCanvas.msgIdB = msgIdB;
		GameCanvas.keepFlag = keepFlag;
	}

	static int pickWeighted(final byte[] weights)
	{
		int total = 0;
		for (int i = 0; i < weights.length; ++i)
		{
			total += weights[i];
		}
		if (total > 0)
		{
			int roll = GameCanvas.randomBetween(0, total);
			// Scans from the last weight, removing each from the running total. With weights
			// {2,3,5}, rolls of 5 or more give 2, rolls of 2 to 4 give 1, and rolls of 0 to 1 give
			// 0. A non-positive total returns -1.
			for (int j = weights.length - 1; j >= 0; --j)
			{
				if (roll >= (total -= weights[j]))
				{
					return j;
				}
			}
		}
		return -1;
	}

	static void releaseResource(final int id)
	{
		// Out-of-range ids do nothing. A null streams array throws inside the try and is
		// swallowed.
		if (id >= 0 && id < 22)
		{
			stopMusic();
			try
			{
				GameCanvas.streams[id] = null;
			}
			catch (Exception ex)
			{
			}
		}
	}
}
