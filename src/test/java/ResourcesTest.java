import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Every archive the game opens, read through the game's own readers (loadArchive, readChunk, readObject,
 * loadResource/getString) once boot has reached the title and the frame loop is stopped (so nothing else reads
 * archives or strings meanwhile): the entries its callers read exist, in the formats and shapes they index.
 */
public class ResourcesTest {
    private static final Class<?>[] INT = {int.class};

    private static int open(String name) throws Exception {
        GameDriver.call("loadArchive", new Class<?>[] {String.class}, name);
        return GameDriver.getInt("segmentBase");
    }

    private static byte[] chunk(int i) throws Exception {
        return (byte[]) GameDriver.call("readChunk", INT, i);
    }

    private static Object object(int i) throws Exception {
        return GameDriver.call("readObject", INT, i);
    }

    private static Sprite sheet(int i) throws Exception {
        Sprite s = new Sprite();
        s.load(chunk(i), 0);
        return s;
    }

    @Test
    public void everyArchiveHasWhatItsCallersRead() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitFor("menuState", 3, 15000));
        GameDriver.set("currentIndex", -1);
        for (int ticks = -1; ticks != GameDriver.getInt("renderedTicks"); Thread.sleep(300)) {
            ticks = GameDriver.getInt("renderedTicks");
        }

        // "/1": the sine quarter wave, 256 = 1.0, and a second tree.
        assertEquals(2, open("/1"));
        int[] sine = (int[]) object(0);
        assertTrue(sine.length >= 65 && sine[0] == 0 && sine[64] == 256);
        assertNotNull(object(1));

        // "/2": four fonts and the char map they share.
        assertEquals(5, open("/2"));
        Sprite[] fonts = new Sprite[4];
        for (int i = 0; i < 4; i++) {
            fonts[i] = sheet(i);
            assertTrue(fonts[i].getLineHeight() > 0);
        }
        short[] map = (short[]) object(4);
        fonts[1].setCharMap(map);
        assertEquals(2, fonts[1].wrapText("AB CD", fonts[1].getFrameWidth(map['A']) * 3)[0]);

        // "/3": 23 sounds of a kind the player knows; "/5": the two PNG images, the title 320x222.
        assertEquals(23, open("/3"));
        for (int i = 0; i < 23; i++) {
            assertEquals("MThd", new String(chunk(i), 0, 4, "ISO-8859-1"));
        }
        assertEquals(2, open("/5"));
        Image title = Image.createImage(chunk(0), 0, chunk(0).length);
        assertEquals(320, title.getWidth());
        assertEquals(222, title.getHeight());
        assertNotNull(Image.createImage(chunk(1), 0, chunk(1).length));

        // Sheet archives: entry counts as the loaders index them, each entry a sheet.
        String[] names = {"/4", "/8", "/9", "/10", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/20", "/21"};
        int[] counts = {1, 5, 15, 19, 11, 40, 1, 7, 8, 8, 8, 7, 8};
        for (int a = 0; a < names.length; a++) {
            assertTrue(names[a], open(names[a]) >= counts[a]);
            for (int i = 0; i < counts[a]; i++) {
                assertTrue(names[a] + " " + i, sheet(i).getFrameWidth(0) > 0);
            }
        }
        open("/14");
        assertTrue("the title sheet has frame 389", sheet(0).getFrameWidth(389) > 0);
        // The world map (slot 19): a point per stage id, at least two apart.
        open("/15");
        int[] points = sheet(0).getPoints(0);
        assertTrue(points.length >= 80);
        assertTrue(points[2] != points[4]);

        // "/6": eleven short[][] tables; stage rows (0) name a group row (1) and a list ended by -9999.
        assertEquals(11, open("/6"));
        short[][][] tables = new short[11][][];
        for (int i = 0; i < 11; i++) {
            tables[i] = (short[][]) object(i);
            assertNotNull("/6 " + i, tables[i]);
        }
        // Quiz and card reels read textCount (49) group rows.
        assertTrue(tables[0].length >= 40 && tables[1].length >= 49 && tables[2].length >= 65 && tables[6].length >= 85);
        assertTrue(tables[0][0][0] != tables[0][1][0]);
        for (short[] stage : tables[0]) {
            assertTrue(stage[1] < tables[1].length && stage[20] < tables[5].length);
            int marker = 21;
            while (stage[marker] != -9999) {
                marker++;
            }
        }
        assertTrue(tables[9].length >= 11 && tables[9][0].length >= 40);
        // Suspects (7): the culprit is row 0..249; five trait columns, then texts and portrait layers to c19.
        assertTrue(tables[7].length >= 250 && tables[7][249].length >= 20);

        // "/19": 40 city chunks of whole records (5 + length shorts each), a home position (tag 6) in each, and in
        // every city but 0 the locations the scripted first case places (five).
        assertEquals(40, open("/19"));
        for (int i = 0; i < 40; i++) {
            byte[] records = chunk(i);
            int at = 0;
            boolean home = false;
            int scripted = 0;
            while (at < records.length) {
                home |= records[at] == 6;
                // A location (tag 4) of kind (short 8) 4 is one slot of a scripted stage.
                scripted += records[at] == 4 && records[at + 16] == 4 ? 1 : 0;
                at += 2 * (5 + (records[at + 8] & 0xFF | records[at + 9] << 8));
            }
            assertEquals(records.length, at);
            assertTrue(home && (i == 0 || scripted >= 5));
        }
        GameDriver.call("closeStream", new Class<?>[0]);

        // String tables: "/EN2" entries 0 and 1, "/EN" entry 2; every id the code reads (up to 2010) is a text.
        for (int k = 0; k < 3; k++) {
            GameDriver.call("loadResource", INT, k);
            for (int id = 0; id <= 2010; id++) {
                String s = (String) GameDriver.call("getString", INT, id);
                assertTrue(k + ":" + id, s != null && s.length() >= 3);
            }
        }
    }
}
