/*
 * Keeps the state of a game in static fields of one final Canvas subclass that also implements
 * Runnable, so every instance and any thread running it share the same values. All fields are set
 * when the class is first loaded, in declaration order, which lets later initializers read earlier
 * ones. Several small translucent images are built at that time directly from packed ARGB
 * integers. The one method, requestScreen, records a requested screen number and raises the paused
 * flag. It also clears two counters when the current menuState is 12 and the request leaves that
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is final, so it cannot be subclassed. Its state is static rather than per instance, so
 * a second instance would read and write the same fields.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * In this class menuState is only read, by requestScreen's comparison with 12, and never
     * assigned.
     */
    private static int menuState = 0;
    /**
     * Despite its name, requestScreen overwrites this field with the requested screen number.
     */
    private static int frameCount = 0;
    private static boolean paused = false;
    private static boolean isFemale = true;
    private static int ticks = 80;
    /**
     * This is evaluated once, at class initialization, so it holds the load time in milliseconds
     * since the epoch, not the time any instance was created.
     */
    private static long lastPlayTime = System.currentTimeMillis();
    private static byte[] dataBuffer = {1, 4, 5, 5, 4, 5, 6, 6, 7};
    /**
     * selectedIndex, viewOffset, cursorY3 and lastPointer all start at -1, a value no array index
     * can take.
     */
    private static int selectedIndex = -1;
    private static int viewOffset = -1;
    private static String[] labels = {"/16", "/17", "/18"};
    private static byte[] codeBytes = {2, 0, 2, 1};
    private static int cursorY3 = -1;
    private static int lastPointer = -1;
    private static boolean gameOver2 = false;
    private static int[] bonusX = new int[6];
    private static int[] entryFlags = new int[20];
    private static int itemIds[] = {30, 31, 32, 33, 43, 36, 37, 39, 41};
    private static int menuIdsB[] = {12, 13, 14, 15, 16, 17, 18};
    private static int scoreTable[] = {15, 16};
    private static int itemCounts[] = {25, 26};
    private static int keyCodeList[] = {80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    private static int menuIdsF[] = {47, 46, 42};
    private static boolean fadingIn;
    private static boolean soundOn;
    private static boolean gameOver3;
    private static int difficulty;
    private static int bonusCount;
    /**
     * bonusTable, cellFlags, cellLevels and labels3 each have 16 slots, the same number as the
     * initial laneCount.
     */
    private static short[] bonusTable = new short[16];
    private static byte cellFlags[] = new byte[16];
    private static byte cellLevels[] = new byte[16];
    private static String[] labels3 = new String[16];
    private static int[] cellFlags2 = {15790320, 9019883, 16312488, 14673056, 14673056, 16020670, 14673056, 16020670};
    private static int bonus = -1;
    private static int[] bounds2 = new int[4];
    private static int afterCount;
    private static int coinCount;
    // Raw ARGB pixels for a translucent 1-pixel-wide strip and a 2x2 tile.
    private static int[] argbBlockA = {798793376, 1067228832, 1889312416, -1600083035, 1335664288};
    private static int[] argbBlockB = {1335664288, 1604099744, -1600348512, -794776667, 1872535200};
    /**
     * createRGBImage takes width before height, so this is a column 1 pixel wide and 5 pixels
     * tall. Passing true keeps each pixel's alpha byte instead of treating the pixel as opaque.
     * argbBlockA must stay declared above this line, because reading it by simple name from an
     * earlier initializer is an illegal forward reference.
     */
    private static Image bgImageA = Image.createRGBImage(argbBlockA, 1, argbBlockA.length, true);
    private static Image bgImageB = Image.createRGBImage(argbBlockB, 1, argbBlockB.length, true);
    private static int[] argbBlockC = {1072753900, 1341193452, -1594819348, 1894837484};
    private static int[] argbBlockD = {1609624812, 1878064364, -789512980, -1594823444};
    /**
     * The 2 by 2 size uses exactly the four entries of argbBlockC. createRGBImage needs at least
     * width times height values in the array, so shortening the array would make it throw.
     */
    private static Image background = Image.createRGBImage(argbBlockC, 2, 2, true);
    private static Image backgroundImage = Image.createRGBImage(argbBlockD, 2, 2, true);
    private static byte[] crossFrom = new byte[97];
    private static byte[] glyphDataB = new byte[97];
    private static byte[] codeC = new byte[20];
    private static byte[] levelData = new byte[406];
    private static String[] labels5 = new String[75];
    private static Image[] images = new Image[12];
    private static short[] glyphHeights = new short[48];
    private static int[] indexTable = new int[6];
    private static byte[] lengths = {6, 15, 4};
    /**
     * indexCodes and codeTableA both hold 30 entries, and both have -1 at indices 0 to 3 and 6 to
     * 7.
     */
    private static byte[] indexCodes = {
        -1, -1, -1, -1, 24, 0, -1, -1,
        26, 1, 28, 2, -1, -1, -1, -1,
        36, 3, 40, 4, -1, -1, -1, -1,
        38, 5, -1, -1, -1, -1,};
    /**
     * xCoords and yCoords both hold 29 rising values, and each spans 51: 997 to 1048 here and 1920
     * to 1971 below.
     */
    private static short[] xCoords = new short[]{
        997, 999, 1001, 1002, 1004, 1006, 1007, 1009, 1011, 1013, 1015, 1017, 1019, 1021, 1023, 1025,
        1026, 1028, 1030, 1032, 1034, 1036, 1038, 1040, 1042, 1044, 1046, 1047, 1048
    };
    private static short[] yCoords = new short[]{
        1920, 1922, 1924, 1925, 1927, 1929, 1930, 1932, 1934, 1936, 1938, 1940, 1942, 1944, 1946,
        1948, 1949, 1951, 1953, 1955, 1957, 1959, 1961, 1963, 1965, 1967, 1969, 1970, 1971
    };
    private static short[] codeTableA = new short[]{
        -1, -1, -1, -1, 463, 464, -1, -1, 465, 466, 467, 468, 469, 471, 472, 473, 474, 475, 476,
        477, 478, 479, 481, 481, 482, 482, 483, 483, 484, 484
    };
    private static short[] codeTableB = new short[]{
         1613,  1617,   512, 0x0001,  1643,  1647,  519, 0x0002,
         1663,  1667,   524, 0x0003,  1693,  1697,  531, 0x0004,
         1723, 1743, 787, 0x0005,  1767, 1787, 808, 0x0006,  481,
          481, 512, 0x0001,   482,   482, 531, 0x0004,   483,   483,
          519, 0x0002,   484,   484, 524, 0x0003
    };
    private static short[] damageTable = new short[]{1331, 1335, 1336, 1340, 1341, 1345, 1346, 1350, 1351, 1355};
    private static int mouseY2 = -1;
    private static int flashTimer = -1;
    private static int flashPhase = -1;
    /**
     * This allocates 25 rows of 5, or 125 ints, all zero until written.
     */
    private static int[][] countdownTable = new int[25][5];
    private static Sprite[] sprites = new Sprite[6];
    private static Sprite[] sprites2 = new Sprite[30];
    private static int[] orderList = new int[30];
    private static int[] scanlines = new int[30];
    private static byte[] scriptBuffer = new byte[72];
    private static int bonusLevel = -1;
    private static int codeCursor = 0;
    private static byte[] codeInput = new byte[5];
    private static boolean choiceMade = false;
    private static int cursorPixelY = 0;
    private static int[] levelNames = {508, 512, 519, 524, 531, 134};
    private static boolean buttonHeld = false;
    private static int activeCountry = -1;
    private static boolean fastDraw = true;
    /**
     * damageTable2, levelCaps, enabledFlags, thresholds, hitPoints, ammoCounts and chanceTable all
     * have ten entries, as does damageTable, so one index from 0 to 9 is in range for every one of
     * them.
     */
    private static int[] damageTable2 = new int[]{20000, 20000, 20000, 20000, 25000, 25000, 25000, 30000, 30000, 30000};
    private static byte[] levelCaps = new byte[]{3, 3, 4, 4, 4, 5, 5, 6, 6, 7};
    private static boolean[] enabledFlags = new boolean[]{false, false, false, true, true, true, true, true, true, true};
    private static int angleTable2[] = {-120, -95, -65};
    /**
     * This reads angleTable2, which therefore must be declared first. Each entry is 50 more than
     * its source, giving -70, -45 and -15.
     */
    private static int angleTableShifted[] = {angleTable2[0] + 50, angleTable2[1] + 50, angleTable2[2] + 50};
    private static byte[] fontOrder = {0, 1, 2};
    private static short bonusIds[] = {955, 956, 957};
    private static int countA;
    private static int carryIndex;
    private static int rangeEnd;
    private static Image[] buttonImages = new Image[3];
    private static int[] thresholds = new int[]{17000, 19000, 21000, 23000, 25000, 27000, 29000, 31000, 33000, 35000};
    private static int[] hitPoints = new int[]{2, 2, 3, 3, 4, 4, 4, 6, 6, 6};
    private static int[] ammoCounts = new int[]{2, 3, 3, 3, 3, 3, 4, 4, 4, 5};
    private static int[] chanceTable = new int[]{100, 90, 85, 80, 70, 65, 60, 55, 50, 40};
    private static int[] categoryIds = new int[]{1847, 1849, 1850, 1851, 1852, 1853};
    private static int[] codesY = new int[]{831, 832, 833, 834, 835, 836, 837};
    private static int textCount = 49;
    private static boolean autoPlay = false;

    // Tables built at start-up but never read.
    static {
        int[] spareIds = {7, 8};
        String[] categoryTitles = {"COUNTRY", "CURRENCY", "CONTINENT"};
        String[] columnLabels = {"", "", "Flag", "Currency", "Country in continent", "Population", "Area"};
    }

    private static int categoryCount = 2;
    private static int[] categoryOrder = new int[]{0, 4, 2, 5, 1, 7, 3, 6};
    private static int categoryIndex = 3;
    private static int[] categoryMap = new int[]{6, 0, 4, 7};
    private static int laneCount = 16;
    private static int itemCursor = 0;
    private static int itemOffset = 0;
    private static int[] itemCodes = new int[]{4, 6, 7, 8, 9, 10};
    private static String[] countryNames = new String[10];
    private static String[] currencyNames = new String[15];
    private static String[] cityTexts = new String[30];
    private static String[] caseTexts = new String[10];
    private static String[] menuLabelsB = new String[15];
    private static String[] areaLabels = new String[30];
    private static String[] countryNamesShort = new String[10];
    private static String[] currencyNamesShort = new String[15];
    private static String[] clueTexts = new String[30];
    private static byte[] countryCodes = new byte[10];
    private static byte[] currencyCodes = new byte[15];
    private static byte[] continentCodes = new byte[30];
    private static int[] countryIds = new int[30];
    private static int answerIndex = -1;
    private static int pendingAction = -1;
    /**
     * The values rise by 380 from the first entry to the second, then by 405 each time, from 610
     * up to 7900. The table's 20 entries match the lengths of entryFlags, keyCodeList and codeC.
     */
    private static int[] cellOffsets = new int[]{230, 610, 1015, 1420, 1825, 2230, 2635, 3040, 3445, 3850, 4255, 4660, 5065, 5470, 5875, 6280, 6685, 7090, 7495, 7900};
    private static byte[] initialCodes = new byte[]{0, 6, 4, 7, 5};
    private static byte[] keyMapB = new byte[]{0, 5, 4, 5, 5};
    private static int[] messageCodesA = new int[]{-99, 1905, 1907, 1906, 1908};
    private static int[] messageCodesB = new int[]{1909, 1910, 1911, 1912};
    private static int[] messageCodesC = new int[]{1906, 1916, 1915, 1914, 1913};
    private static int[] messageCodesD = new int[]{-99, -99, 1917, -99, -99};
    private static int flags = 0;
    private static int bannerId = -1;
    private static int markerIndex = -1;
    private static int score2 = 0;
    private static int score3 = 0;
    private static int coinsA = 0;
    private static int coinsB = 0;
    private static int lastSelected = -1;
    private static int flagA = -1;
    private static int maxSpeed = 4000;
    private static boolean hasTimer = false;
    private static int pendingKey = -1;
    private static int scriptPos = -1;
    private static int pendingAction2 = -1;
    private static int tapIndexD = -1;
    private static byte[] scriptCodes = new byte[33];
    private static int aimSlot = -1;
    private static int keyMode = -1;
    private static int cityCount = 0;
    private static int deathCount = 0;
    private static byte[] textBytes = new byte[40];
    private static String playerName = null;
    private static StringBuffer inputBuffer2 = null;
    private static int[] bounds = new int[4];
    private static int[] childBounds = new int[4];
    private static int[] inputBufferC = new int[4];
    private static short[] scratch = new short[540];
    private static short[] scratchB = new short[400];
    private static byte[] scratchBytes = new byte[128];
    private static boolean overlayActive = false;
    private static boolean overlayPending = false;
    /**
     * Because this is a static final boolean set to a literal, it is a compile-time constant, and
     * any test on it is fixed when the class is compiled.
     */
    static final boolean ENABLED = true;
    private static boolean bufferDirty = false;
    static int counter = 0;
    static int[][] matrix = null;
    /**
     * The offscreen image and its Graphics are both null at class load and must be created before
     * anything draws through them.
     */
    private static Image offscreen = null;
    private static Graphics offscreenGraphics = null;
    private static int offsetX = 0;
    private static int offsetY = 0;

    /**
     * The method changes the requested screen and pauses; it never updates menuState itself. It
     * resets coinCount and afterCount only on the transition away from screen 12. With menuState
     * 12, requestScreen(5) sets frameCount to 5 and zeroes both counters. requestScreen(12) leaves
     * them untouched.
     */
    private static void requestScreen(int menu) {
        // frameCount is assigned before the check below, so the check compares against the new
        // request, not the previous value.
        frameCount = menu;
        paused = true;
        // When menuState is anything other than 12, the counters are kept whatever is requested.
        // For example, with menuState 3, requestScreen(7) only sets frameCount and paused.
        if (menuState == 12 && frameCount != 12) {
            coinCount = 0;
            afterCount = 0;
        }
    }
}
