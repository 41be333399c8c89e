import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * A sheet in the project's layout (Sprite.load), made here from bytes: a frame drawn into an Image lands where and
 * as large as its placed module says, an animation gives back its frames and durations, and as a font it wraps a
 * string to the width asked and draws the lines.
 */
public class SpriteTest {
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

    private static ByteArrayOutputStream out;

    private static void u8(int v) {
        out.write(v);
    }

    private static void u16(int v) {
        u8(v & 0xFF);
        u8(v >> 8 & 0xFF);
    }

    /**
     * A font sheet: module 0 = 4x3 red box, module 1 = 2x2 blue box; frame 0 places module 0 at (2, 1), frame 1
     * places module 1 at (0, 0) (the glyph of 'a'); animation 0 = frame 0 for 2 units, frame 1 for 3 units; line
     * height 5, gap 1, char spacing 1.
     */
    private static Sprite sheet() {
        out = new ByteArrayOutputStream();
        u8(1);
        u16(2);
        u8(0); u16(4); u16(3);
        u8(0); u16(2); u16(2);
        u16(2);
        u16(2); u16(1); u16(4); u16(3); u8(1); u16(0); u16(2); u16(1); u8(0); u8(0);
        u16(0); u16(0); u16(2); u16(2); u8(1); u16(1); u16(0); u16(0); u8(0); u8(0);
        u16(1);
        u8(2);
        u16(0); u8(2); u16(0); u16(0); u8(0);
        u16(1); u8(3); u16(0); u16(0); u8(0);
        u8(1); u16(3);
        for (int c : new int[] {0, RED, BLUE}) {
            u16(c & 0xFFFF);
            u16(c >>> 16);
        }
        for (int i = 0; i < 12; i++) {
            u8(1);
        }
        for (int i = 0; i < 4; i++) {
            u8(2);
        }
        u8(5); u8(1); u8(1);
        Sprite s = new Sprite();
        s.load(out.toByteArray(), 0);
        short[] map = new short[128];
        java.util.Arrays.fill(map, (short) -1);
        map['a'] = 1;
        s.setCharMap(map);
        return s;
    }

    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] | 0xFF000000;
    }

    private static Image blank() {
        Image img = Image.createImage(40, 40);
        Graphics g = img.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 40, 40);
        return img;
    }

    @Test
    public void loadsDrawsAnimatesAndWraps() throws Exception {
        GameDriver.start();
        Sprite s = sheet();
        assertEquals(4, s.getFrameWidth(0));
        assertEquals(2, s.getFrameOffsetX(0));

        // Frame 0 at (10, 20): the 4x3 box fills x 12..15, y 21..23, nothing around it.
        Image img = blank();
        s.drawFrame(img.getGraphics(), 0, 10, 20, 0, 0, 0);
        assertEquals(RED, pixel(img, 12, 21));
        assertEquals(RED, pixel(img, 15, 23));
        assertEquals(WHITE, pixel(img, 11, 21));
        assertEquals(WHITE, pixel(img, 16, 21));
        assertEquals(WHITE, pixel(img, 12, 24));
        assertEquals(WHITE, pixel(img, 12, 20));
        // Mirrored in X it lies left of the anchor: x 4..7.
        img = blank();
        s.drawFrame(img.getGraphics(), 0, 10, 20, 1, 0, 0);
        assertEquals(RED, pixel(img, 4, 21));
        assertEquals(RED, pixel(img, 7, 23));
        assertEquals(WHITE, pixel(img, 8, 21));

        // Animation 0: frames 0, 1 for 2 and 3 units.
        assertEquals(2, s.getFrameCount(0));
        assertEquals(0, s.getFrameIndex(0, 0));
        assertEquals(1, s.getFrameIndex(0, 1));
        assertEquals(2, s.getFrameDuration(0, 0));
        assertEquals(3, s.getFrameDuration(0, 1));

        // "a" is 2 px + 1 spacing, a space 5/3 = 1 px: "aa aa aa" in 8 px breaks at every space.
        short[] lines = s.wrapText("aa aa aa", 8);
        assertArrayEquals(new short[] {3, 0, 2, 6, 3, 5, 6, 6, 8, 6}, lines);
        s.setText("aa aa aa", lines);
        assertEquals(6, Sprite.textWidth);
        assertEquals(3 * 5 + 2 * 1, Sprite.textHeight);
        img = blank();
        s.drawText(img.getGraphics(), "aa aa aa", lines, 0, 0, 0, -1, Graphics.LEFT | Graphics.TOP, -1);
        // Third line at y 2 * (5 + 1); its glyphs at x 0 and 3, nothing past the line's width.
        assertEquals(BLUE, pixel(img, 0, 12));
        assertEquals(BLUE, pixel(img, 4, 13));
        assertEquals(WHITE, pixel(img, 6, 12));
        assertEquals(WHITE, pixel(img, 0, 14));
    }
}
