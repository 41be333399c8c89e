/*
 * Keeps game state in static fields and provides helpers that read per-level byte data, resolve
 * localized strings and reset state when a level starts. Text lookups treat codeTableB as rows of
 * four shorts (first code, last code, base, language slot) and combine them with a locale array to
 * get a zero-based variant index. Save-dependent flags are bits of flagBits2[elapsed] and are read
 * and written only while isSaveAvailable() holds. initLevel reads levelData, sprites3, actionType
 * and countdownTable, so these must be filled before it is called.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static int menuState;
	private static boolean paused;
	private static ByteArrayInputStream[] soundStreams;

	private static boolean barExtra;
	private static boolean dirty;
	private static int cursorX7;
	private static int cursorY3;
	private static boolean paused2;
	private static String[] labels3;

	private static int[] cellFlags2;
	private static int[] bounds2;
	private static int bonusCount2;

	private static Sprite currentScreen;
	private static Image background;
	private static byte[] codeBytes2;
	private static int elapsed;
	private static short[] flagBits2;

	private static byte[] actionData;
	private static byte[] codeB;
	private static byte[] levelData;
	private static String[] labels5;
	private static byte[] actionType;
	private static short[] codeTableB;
	private static int headingAngle;
	private static int menuCursor;
	private static int panelWidth;
	private static int lastHighlight;
	private static Sprite headSprite;
	private static int hudAlpha;
	private static int animTimer;
	private static int animStep;
	private static int menuBottom;
	private static int pageSize;
	private static int flashCount;
	private static boolean confirmPending;
	private static short[] ammoTable;
	private static int pulseCount;
	private static int budgetUsed;
	private static int budgetMax;
	private static boolean hasBudget;
	private static String titleText;
	private static String messageText;
	private static int idleTimer;
	private static short[] keyCodes;
	private static String messageC;
	private static Sprite cartMarker;
	private static byte mode;
	private static int[][] countdownTable;
	private static boolean dialogOpen;
	private static int currentPos;
	private static int choiceIndex;
	private static boolean[] enabledFlags;
	private static boolean altSpriteFlag;
	private static int aimSlot;
	private static int difficulty2;
	private static int extraLevel;
	private static Sprite2[] sprites3;
	private static boolean hardMode2;

	static boolean debugMode;

    // the frame step grows with the level, in thresholds that depend on the set
    private static int computeSpriteFrame() {
	// The index read from actionData is shifted left by two to address a four-short row of
	// codeTableB.
	int anim = readIndex(actionData, 0) << 2;
	short animFrameTimer = codeTableB[anim];
	short stepsPerDot = codeTableB[anim];
	short diff = codeTableB[anim];
	// Frame stays 1 for any other diff value, or when the level is below the lowest threshold.
	int frame = 1;
	// hardMode2 picks extraLevel as the level, otherwise difficulty2; both branches use the same
	// thresholds. For example, diff 1663 at level 8 passes the >= 7 test, so frame is 4.
	if (hardMode2)
	    switch (diff) {
		case 1643:
		case 1613:
		    if (extraLevel >= 9)
			frame = 5;
		    else if (extraLevel >= 6)
			frame = 4;
		    else if (extraLevel >= 3)
			frame = 3;
		    else if (extraLevel >= 1)
			frame = 2;
		    break;
		case 1663:
		    if (extraLevel >= 10)
			frame = 5;
		    else if (extraLevel >= 7)
			frame = 4;
		    else if (extraLevel >= 4)
			frame = 3;
		    else if (extraLevel >= 2)
			frame = 2;
		    break;
		case 1693:
		    if (extraLevel >= 12)
			frame = 5;
		    else if (extraLevel >= 9)
			frame = 4;
		    else if (extraLevel >= 6)
			frame = 3;
		    else if (extraLevel >= 4)
			frame = 2;
		    break;
	    }
	else
	    switch (diff) {
		case 1643:
		case 1613:
		    if (difficulty2 >= 9)
			frame = 5;
		    else if (difficulty2 >= 6)
			frame = 4;
		    else if (difficulty2 >= 3)
			frame = 3;
		    else if (difficulty2 >= 1)
			frame = 2;
		    break;
		case 1663:
		    if (difficulty2 >= 10)
			frame = 5;
		    else if (difficulty2 >= 7)
			frame = 4;
		    else if (difficulty2 >= 4)
			frame = 3;
		    else if (difficulty2 >= 2)
			frame = 2;
		    break;
		case 1693:
		    if (difficulty2 >= 12)
			frame = 5;
		    else if (difficulty2 >= 9)
			frame = 4;
		    else if (difficulty2 >= 6)
			frame = 3;
		    else if (difficulty2 >= 4)
			frame = 2;
		    break;
	    }
	// frame is always at least 1 here, so the offset added to stepsPerDot is frame itself; with
	// frame 3 the second argument is stepsPerDot + 3.
	return timedLookup(
		animFrameTimer,
		stepsPerDot + Math.max(1, frame),
		levelData[0]);
    }

    private static int getBonusLevel() {
	// When not in hard mode, difficulty2 of 10 gives 3 and anything below 10 gives 2; 11 or more,
	// or hard mode, gives 0.
	return difficulty2 < 11 && !hardMode2 ? (difficulty2 == 10 ? 3 : 2) : 0;
    }

    private static String formatMessage(int textCode, short[] locale) {
	String unformattedText;

	int i = 0;
	// textCode must fall inside some row's range; if none matches, i ends at the array length and
	// reading codeTableB[i + 3] throws ArrayIndexOutOfBoundsException.
	for (; i < codeTableB.length; i += 4)
	    if (textCode >= codeTableB[i] && textCode <= codeTableB[i + 1])
		break;

	final int language = (int) codeTableB[i + 3];
	// Zero-based variant is the locale value minus the row's base minus one; a locale value of 3
	// with base 1 gives 1.
	final int multi = locale[language] - (int) codeTableB[i + 2] - 1;
	if (language == 5 || language == 6) {
	    // for these, each variant is a string of its own
	    int j = (int) codeTableB[i] + multi;
	    unformattedText = getString(j);
	    return unformattedText;
	}

	unformattedText = getString(textCode);
	// Each "[a;b;...]" group is replaced by its variant number multi. Tracing "x[a;b]y" with multi
	// 1: br 1, bl 5, k moves past the first ';' to 4, the next ';' is missing so l becomes bl, and
	// the result is "xby".
	int br = unformattedText.indexOf('[');
	while (br >= 0) {
	    int bl = unformattedText.indexOf(']');
	    int k = br + 1, l = unformattedText.indexOf(';', k);
	    // Without a ']' or a ';', the text is returned as it stands, including any remaining
	    // brackets.
	    if (bl <= 0 || l <= 0) // no multi variant found
		return unformattedText;

	    // splice
	    for (int j = 0; j < multi; j++) {
		k = l + 1;
		l = unformattedText.indexOf(';', k);
	    }
	    // A variant past the last ';' in the group, or the last variant itself, ends at the ']'.
	    if (l < 0 || l > bl)
		l = bl;
	    String spliced =
		    unformattedText.substring(0, br)
			    + unformattedText.substring(k, l);
	    // bl is moved past the ']' so the closing bracket is dropped and only the text after it is
	    // appended.
	    if (++bl < unformattedText.length())
		spliced =
			spliced + unformattedText.substring(bl);
	    unformattedText = spliced;
	    // Groups are resolved left to right until no '[' remains.
	    br = unformattedText.indexOf('[');
	}
	return unformattedText;
    }

    private static String getLabel(int sysString, short[] locale) {
	int i = 0;
	for (; i < codeTableB.length; i += 4)
	    if (sysString >= codeTableB[i] && sysString <= codeTableB[i + 1])
		break;

	final int language = (int) codeTableB[i + 3];
	final int multi = locale[language] - (int) codeTableB[i + 2] - 1;
	// Each range maps to a block with a fixed number of variants per code: index = block start +
	// (code - range start) * count + multi. For example, 1645 with multi 2 gives 1648 + 2 * 3 + 2
	// = 1656.
	if (sysString >= 1613 && sysString <= 1617) // 5
	    return getString(1618 + ((sysString - 1613) * 5 + multi));
	else if (sysString >= 1643 && sysString <= 1647) // 3
	    return getString(1648 + ((sysString - 1643) * 3 + multi));
	else if (sysString >= 1663 && sysString <= 1667) // 5
	    return getString(1668 + ((sysString - 1663) * 5 + multi));
	else if (sysString >= 1693 && sysString <= 1697) // 5
	    return getString(1698 + ((sysString - 1693) * 5 + multi));
	else if (sysString >= 1723 && sysString < 1744) // 21
	    return getString(1723 + (sysString - 1723 + multi));
	// Codes outside every listed range fall through to this block, which shifts them by 22 (1789 -
	// 1767) plus multi.
	return getString(1789 + (sysString - 1767 + multi));
    }

    private static boolean isFlagSet2(int flag) {
	// With no save available, every flag reads as unset.
	if (isSaveAvailable())
	    if (((flagBits2[elapsed] >>> flag) & 1) != 0)
		return true;
	return false;
    }

    private static void setFlag3(int flag) {
	if (isSaveAvailable())
	    flagBits2[elapsed] |= (1 << flag);
    }

    private static boolean isDoorTile() {
	final int i = choiceIndex;
	final byte action = actionType[i];
	if (action != 26 && action != 27)
	    return false;
	return true;
    }

    // stats are stored offset by 120 so that they fit a byte
    private static int getStat(int index) {
	// A stored byte of -100 reads as 20; readable values span -8 to 247.
	return levelData[59 + index]
		+ 120;
    }

    private static void setStat(int index, int value) {
	// Values outside -8 to 247 wrap when cast to a byte.
	levelData[59 + index] =
		(byte) (value - 120);
    }

    private static int getLives() {
	return levelData[57];
    }

    private static boolean hasMinimumCount(int minimum) {
	return minimum >= 3;
    }

    private static void initLevel(boolean srvPls) {
	barExtra = false;
	hasBudget = srvPls;
	// The level sound restarts only when no dialog is open.
	if (!dialogOpen) {
	    stopSound();
	    restartSound(9, true);
	}

	int i = 0, j;
	final int[] display = sprites3[19].getPoints(0);
	// levelData[34] holds the entry count minus one; each entry stores an x, y pair taken from
	// frame 0 points of sprites3[19] at twice the index in levelData[i].
	ammoTable = new short[(levelData[34] + 1) << 1];
	j = 0;
	// one x, y pair per entry
	for (i = 0; i < 1 + levelData[34]; i++) {
	    ammoTable[j++] = (short) display[((levelData[i]) << 1)];
	    ammoTable[j++] =
		    (short) display[(((levelData[i]) << 1) + 1)];
	}

	budgetUsed = 0;
	budgetMax = -1;

	lastHighlight = 0;
	// lastHighlight becomes one less than the last index whose entry equals levelData[0]; it stays
	// 0 if none matches.
	for (i = 1; i < 1 + levelData[34]; i++)
	    if (levelData[i] == levelData[0])
		hudAlpha = lastHighlight = i - 1;
	panelWidth = 0;
	headSprite.setFrame(0, -1);

	i = sprites3[20].getFrameWidth(4);
	// Shifts bind weaker than subtraction, so 15 - i >> 1 is (15 - i) >> 1. With a frame width of
	// 4 this is 5, giving closestMarker 1 + ((5 + 3) / 4 << 1) = 5 and pageSize (5 / 4 << 1) + 1 =
	// 3.
	final int closestMarker = 1 + (((15 - i >> 1) + i - 1) / i << 1);
	final int area =
		(15 - i >> 1) % i > i - sprites3[3].getWidth() ? 1 : 0;
	// Here the right side is (i - width) >> 1, so cramped tests against half the leftover space
	// that area tests against.
	final int cramped =
		(15 - i >> 1) % i > i - sprites3[3].getWidth()
			>> 1 ? 1 : 0;
	animStep = area != 0 && lastHighlight != 0 ? 0 : 1;
	// menuBottom is the smaller of closestMarker minus 1 or 2 and half of closestMarker plus the
	// entries after lastHighlight.
	menuBottom =
		closestMarker - (cramped != 0 ? 1 : 2) < (closestMarker >> 1)
			+ levelData[34] - 1 - lastHighlight ? closestMarker
			- (cramped != 0 ? 1 : 2) : (closestMarker >> 1)
			+ levelData[34] - 1 - lastHighlight;
	pageSize = ((15 - i >> 1) / i << 1) + 1;
	animTimer = 0x41;
	flashCount = 0;
	confirmPending = false;

	// random start values for every entry of the table
	for (i = 0; i < 25; i++) {
	    j = i;
	    // The frame is reset using the kind left over from the previous setup, before it is
	    // reassigned below.
	    sprites3[21].resetFrame(countdownTable[j][4]);
	    countdownTable[j][0] = randomRange(0, 400) << 8;
	    countdownTable[j][3] = 0;
	    if (randomRange(0, 2) == 0)
		countdownTable[j][3] |= 1;
	    final int k = randomRange(1, 101);
	    if (j == 5)
		countdownTable[j][4] = 2;
	    else if (k < 75)
		countdownTable[j][4] = 0;
	    else
		countdownTable[j][4] = 1;
	    if (countdownTable[j][4] == 0) {
		countdownTable[j][1] = randomRange(35, 91);
		countdownTable[j][2] = -randomRange(42800, 46800);
	    } else if (countdownTable[j][4] == 1) {
		countdownTable[j][1] = randomRange(25, 81);
		countdownTable[j][2] = -randomRange(27200, 31200);
	    } else {
		countdownTable[j][1] = randomRange(71, 152);
		countdownTable[j][2] = -randomRange(11600, 15600);
	    }
	    // When randomRange returns 0 the position is mirrored as 195 minus itself; otherwise bit 2
	    // is set, except for entry 5.
	    if (randomRange(0, 2) == 0)
		countdownTable[j][1] = 195 - countdownTable[j][1];
	    else if (j != 5)
		countdownTable[j][3] |= 2;
	}

	advance_background_cache_ready(lastHighlight);

	headingAngle = menuCursor;
	titleText = messageText = "";
	keyCodes = null;
	idleTimer = 0;
	messageC = "";
	// pulseCount counts entries not yet flagged whose action type qualifies; a codeB value of -99
	// is left untouched.
	if (isSaveAvailable() && !isMenuOpen()) {
	    for (i = j = 0; j < levelData[37]; j++)
		if (!isFlagSet2(j)
			&& (actionType[j] == 25
				|| (actionType[j] == 19 && altSpriteFlag)
				|| isMagicType(actionType[j]) || actionType[j] == 16))
		    i++;
	    pulseCount = i;
	    if (codeB[elapsed] != -99)
		codeB[elapsed] = (byte) pulseCount;
	}

	cartMarker.startAnimation(-1, 1, false);
	// -1 marks that no position, choice or aim slot is selected yet.
	currentPos = -1;
	choiceIndex = -1;
	aimSlot = i = -1;

	bonusCount2 = 0;

    }
}
