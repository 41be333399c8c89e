/*
 * Keeps the game's static state and the helpers that work on it. A weighted picker reads triples
 * from a marker-delimited segment of a short table. A particle effect is set up by initEffect and
 * advanced by updateDrift, while updateWind refills the per-column tables crossFrom and glyphDataB
 * that mode 2 reads. A set of predicates compares levelData[0] with entries of codeBytes2 at the
 * cursors elapsed and animFrame. initEffect must run before updateDrift, because it sets lives,
 * columnCount and frameTable, which updateDrift reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static boolean dialogDone;
	private static boolean soundOn;
	private static boolean ready;
	private static short[] tileWidths;
	private static boolean paused;
	private static int[] bonusY;
	private static int shakeTimer;
	private static int waveAmp;
	private static Sprite2 menuAnimator;
	private static boolean dirty;
	private static boolean paused2;
	private static boolean barExtra;
	private static boolean gameOver2;
	private static short[] widthData;
	private static boolean fadingIn;
	private static byte[] glyphDataA;
	private static boolean gameOver3;
	private static Sprite2 pauseMenu;
	private static int lives;
	private static int columnCount;
	private static int ammo;
	/**
	 * Holds x,y pairs at even and odd indexes, both scaled by 16. It is the same array as scratch
	 * once initEffect runs.
	 */
	private static short[] frameTable;
	private static int comboCount;
	private static int offsetY;
	private static Image logoImage;
	/**
	 * Has 97 entries, indexed 0..96 by updateWind and cycled mod 97 by updateDrift.
	 */
	private static byte[] crossFrom;
	private static byte[] glyphDataB;
	private static int speedLevel;
	private static int sfxVolume;
	private static byte[] codeBytes2;
	private static int elapsed;
	private static int animFrame;
	private static byte[] levelData;
	private static String[] labels5;
	private static byte mode;
	private static boolean musicPlaying;
	private static Sprite[] sprites3;
	private static short[] scratch;
	static boolean twoPlayerMode;
	private static int frameDelta;
	private static int drawFlags;


	/**
	 * A match on codeBytes2[1] clears both results. Otherwise the segment after the first -9998 at
	 * or past index 23 is read as triples (value, amount, weight). One triple is picked by weight,
	 * and its value goes to comboCount and its clamped amount to offsetY.
	 */
	private static void applyEffect(int inputCode, short[] widthsTable)
	{
		if(codeBytes2[1] == inputCode)
		{
			comboCount = 0;
			offsetY = 0;
			return;
		}

		int pos = findShortInRange(-9998, -9998, widthsTable, 23) + 1;
		int len = segmentLength(widthsTable, pos);
		// The integer division drops a trailing partial triple.
		byte[] weights = new byte[len / 3];

		for(int i=0; i<weights.length; i++)
		{
			weights[i] = (byte)widthsTable[pos + i * 3 + 2];
		}

		// The picked index is multiplied by 3 so it lands on the start of that triple.
		int wi = pos + pickWeightedIndex(weights) * 3;
		comboCount = widthsTable[wi];
		// clamp to 1..100
		offsetY = (widthsTable[wi + 1] < 1) ? 1 : ((widthsTable[wi + 1] > 100) ? 100 : widthsTable[wi + 1]);
		
		if(comboCount == 0)
		{
			offsetY = 0;
		}
		else if((comboCount == 1) || (comboCount == 2))
		{
			// Maps 1..100 to 5..80; for example, 100 gives 75 + 5 = 80.
			offsetY = (offsetY * 75) / 100 + 5;
		}
		else if(comboCount == 3)
		{
			// Shifting left by 6 multiplies by 64, so 100 gives 64 + 16 = 80 and 1 gives 0 + 16 =
			// 16.
			offsetY = (offsetY << 6) / 100 + 16;
		}
	}



	/**
	 * lives selects the mode and columnCount carries the point count or the alpha base; ammo is
	 * reset to zero.
	 */
	private static void initEffect(int effectType, int density)
	{
		lives = effectType;
		columnCount = density;
		ammo = 0;
		frameTable = scratch;
		
		switch(lives)
		{
			case 0:
			{
				return;
			}

			case 1:
			case 2:
			{
				// The point count is capped at 80, so up to 160 entries of scratch are written.
				columnCount = (columnCount < 80) ? columnCount : 80;
				final int end = columnCount << 1;

				for(int i = 0; i < end; i += 2)
				{
					frameTable[i]     = (short) (randomRange(0, 40) << 4);
					frameTable[i + 1] = (short) (randomRange(0, 210) << 4);
				}

				if(lives == 2)
				{
					// Mode 2 seeds every column of the wind tables with direction 0.
					updateWind(ammo, true);
				}
			}
			break;

			case 3:
			{
				final int[] pixels = new int[(40 * 40)];
				
				for(int i = 0; i < pixels.length; i++)
				{
					// 0xAARRGGBB format
					final int r = 0xC0;
					final int g = 0xC0;
					final int b = 0xC0;
					// Each pixel is a light grey whose alpha is columnCount plus a random amount,
					// which gives a speckled translucent 40x40 image.
					final int a = columnCount + randomRange(0, 15);
					pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
				}
				
				logoImage = Image.createRGBImage(pixels, 40, 40, true); // alpha = true
			}
			break;
		}
	}


	
	/**
	 * Moves every point once per frame, wraps it horizontally at 640 and respawns it at the top
	 * once y reaches 3360.
	 */
	private static void updateDrift()
	{
		switch(lives)
		{
			case 0:
			{
				return;
			}

			case 1:
			case 2:
			{
				final int end = columnCount << 1;

				for(int i = 0; i < end; i += 2)
				{					
					if(lives == 1)
					{
						frameTable[i] += (ammo << 4);
						// For example, frameDelta 100 gives 1600 * 210 / 1500 = 224. A point whose
						// bias is 3 then falls 224 - 48 = 176.
						final int rowStart = (frameDelta << 4) * 3 * 70 / 1500;
						final int bias = (frameTable[i] >> 4) & 0x03;
						final int threshold = rowStart - (bias << 4);
						final int speed = (threshold < 0) ? 0 : threshold;
						frameTable[i + 1] += speed;
					}
					else
					{
						// Both table cursors persist across frames, stepping by 1 and by 3 mod 97,
						// so each point reads different offsets.
						frameTable[i] += crossFrom[speedLevel];
						speedLevel = (speedLevel + 1) % 97;
						frameTable[i + 1] += glyphDataB[sfxVolume];
						sfxVolume = (sfxVolume + 3) % 97;
					}
					
					if(frameTable[i] < 0)
					{
						frameTable[i] += 640;
					}
					else if(frameTable[i] > 640)
					{
						frameTable[i] -= 640;
						// Each horizontal wrap to the right also lifts the point by 26.
						frameTable[i + 1] -= 26;
					}

					if(frameTable[i + 1] >= (30 * 14 * 8))
					{
						frameTable[i]     = (short) (randomRange(0, 40) << 4);
						frameTable[i + 1] = (short) (randomRange(0, 26) << 4);
					}
				}
				final int halfWindPeriod = (lives == 1) ? 0x0002 : 0x0003;
				
				// Wind change - toggle when crossing half-cycle
				if((drawFlags & 0x1000) == 0 && (drawFlags + frameDelta & 0x1000) != 0)
				{
					// Zero wind may go either way. A positive value is redrawn from 0 upward and a
					// negative one from below up to 1.
					if(ammo == 0)
						ammo = randomRange(-halfWindPeriod, halfWindPeriod + 1);
					else if(ammo > 0)
						ammo = randomRange(0, halfWindPeriod + 1);
					else
						ammo = randomRange(-halfWindPeriod, 1);
					
					updateWind(ammo, false);
				}
			}
			break;
		}
	}

	/**
	 * full first resets all columns to 3, which makes colLevel 48, so the target starts at
	 * baseSpeed.
	 */
	private static void updateWind(int direction, boolean full)
	{
		if(full)
		{
			for(int c = 96; c >= 0; c--)
			{
				crossFrom[c] = 3;
			}
		}
		
		// Base strength: (1 + |direction|) * 16
		final int baseSpeed = (1 + ((direction < 0) ? -direction : direction)) << 4;
		
		for(int c = 96; c >= 0; c--)
		{
			final int colLevel = (crossFrom[c] & 0x03) << 4;
			// The * 3 / 3 leaves 48 - colLevel. colLevel comes from the value this column held
			// before this pass overwrites it.
			int target = baseSpeed + (48 - colLevel) * 3 / 3;
			// Scale by frame time
			target = target * frameDelta >> 6;
			if(direction >= 0)
			{
				// For example, direction 2, colLevel 48 and frameDelta 64 give a target of 48. The
				// draw is then from -12 (which is -48 >> 2) up to 49, favouring positive drift.
				crossFrom[c] = (byte)(randomRange(-target >> direction, target + 1));
			}
			else
			{
				crossFrom[c] = (byte)(randomRange(-target, (target >> -direction) + 1));
			}

			{
				// With frameDelta 64 this gives 1024 * 210 / 2500 = 86, and colLevel is then
				// subtracted from it.
				final int range = (frameDelta << 4) * 3 * 70 / 2500;
				final int maxVal = range - colLevel;
				glyphDataB[c] = (byte)randomRange(-4, (maxVal < 0) ? 0 : maxVal);
			}
		}
	}

	private static int findShort(int value, short[] table, int start)
	{
		return findShortInRange(value, value, table, start);
	}

	/** Distance from start to the next -9999..-9995 marker, or to the end of the table. */
	private static int segmentLength(short[] table, int start)
	{
		int end;
		if((end = findShortInRange(-9999, -9995, table, start)) == -1)
		{
			end = table.length;
		}
		return end - start;
	}

	private static String getLabel(int index)
	{
		// Adds an offset of 1, so labels5[0] is never returned.
		return labels5[index + 1];
	}

	private static int readStateByte(byte[] buf, int accessibleSchemeBase)
	{
		if(isAtElapsed())
			return buf[codeBytes2.length * accessibleSchemeBase + elapsed];
		
		return -1;
	}

	/**
	 * Zeroes the selected entry, then quarters every entry whose blockRef2 row has the same
	 * element 3, never going below 1. For example, 10 becomes 2 and 3 becomes 1, while
	 * non-positive values become 0.
	 */
	private static void fadeMatching(byte[] values, int selected, short[][] blockRef, short[][] blockRef2)
	{
		values[selected] = 0;
		
		final short selectedSPACING = blockRef2[blockRef[selected][1]][3];

		for(int i = values.length - 1; i >= 0; i--)
		{
			if(selectedSPACING == blockRef2[blockRef[i][1]][3])
			{
				values[i] = (values[i] <= 0) ? 0 : (byte)(((values[i] / 4) > 1) ? (values[i] / 4) : 1); // /= 4; amount>=1
			}
		}
	}

	private static void setupLevelLabels()
	{
		// Which of the two slots, 1 or 2, receives levelData[0] depends on comparing element 0
		// with element levelData[0] * 2; the other slot is set to 0.
		final int[] drawInfo = sprites3[19].readFrames(0);

		// This limits findLevelIndex to slots 1 and 2.
		levelData[34] = 2;

		if(drawInfo[0] < drawInfo[levelData[0] << 1])
		{
			levelData[1] = 0;
			levelData[2] = levelData[0];
			labels5[1] = getString(43);
			labels5[2] = getString(44);
		}
		else
		{
			levelData[1] = levelData[0];
			levelData[2] = 0;
			labels5[1] = getString(43);
			labels5[2] = getString(44);
		}

		labels5[14] = getString(42);
		levelData[23] = 1;
	}


	private static boolean isAtAnimFrame() { return levelData[0] == codeBytes2[animFrame]; }
	private static boolean isAtElapsed() { return levelData[0] == codeBytes2[elapsed]; }
	/**
	 * Returns -1 at the last code, so findLevelIndex then matches only a slot that holds -1.
	 */
	private static int peekNext() { return elapsed == codeBytes2.length - 1 ? -1 : codeBytes2[elapsed + 1]; }
	private static boolean isAtFirst() { return levelData[0] == codeBytes2[1]; }

	/** Index i below levelData[34] whose levelData[i + 1] equals the next code,
	 *   -1 if there is none. */
	private static int findLevelIndex()
	{
		final int nextCode = peekNext();
		for(int i = 0; i < levelData[34]; i++)
		{
			if(nextCode == levelData[i + 1])
				return i;
		}
		return -1;
	}

	/** Last index of code in codeBytes2, -1 if absent. */
	private static int lastIndexOfCode(int code)
	{
		for(int i = codeBytes2.length - 1; i >= 0; i--)
		{
			if(codeBytes2[i] == code)
				return i;
		}
		return -1;
	}

	private static boolean isAtEnd() { return elapsed == codeBytes2.length - 1; }
	private static boolean isLastMatched() { return isAtElapsed() && isAtEnd(); }

	private static boolean isStateZero() { return levelData[0] == 0; }
	private static boolean isStateOneIdle() { return levelData[0] == 1 && !musicPlaying; }
	/**
	 * The two state-1 checks differ only in musicPlaying, so exactly one of them is true whenever
	 * levelData[0] is 1.
	 */
	private static boolean isStateOneFlagged() { return levelData[0] == 1 && musicPlaying; }
	private static boolean isStateThree() { return levelData[0] == 3; }
}
