/*
 * Checks helper routines against an emulator started without a MIDlet, with game data slot 0
 * loaded once before all tests. Each test calls a routine directly and compares exact results:
 * wrapped and split strings, floor square roots, inclusive random bounds, sheet play counts, a
 * stable sort by posY and cached panels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import base.Emu;
import base.Sprite;

/**
 * The rules the screens rest on: text wrapping and splitting, integer roots, random ranges,
 * sheet animation, the y sort and panel loading.
 */
public class RulesTest {

    @BeforeClass
    public static void device() {
        Emu.start(null);
        GameData.load(0);
    }

    @Test
    public void wrapBreaksAtTheWidthAndAtNewlines() {
        // The width is exactly two glyphs, so five characters wrap as 2, 2 and 1, and the newline
        // puts 六 on its own line. An empty string gives one empty line.
        String[] lines = GraphicsUtil.wrap(FontMetrics.font, "一二三四五\n六", FontMetrics.font.charWidth('一') * 2);
        assertArrayEquals(new String[] { "一二", "三四", "五", "六" }, lines);
        assertArrayEquals(new String[] { "" }, GraphicsUtil.wrap(FontMetrics.font, "", 100));
    }

    @Test
    public void splitKeepsEmptyParts() {
        // A trailing separator yields a final empty string rather than being dropped.
        assertArrayEquals(new String[] { "问", "是", "" }, GraphicsUtil.split("问|是|", "|"));
        assertArrayEquals(new String[] { "张三", "%" }, GraphicsUtil.split("张三：%", "："));
    }

    @Test
    public void sqrtRoundsDown() {
        assertEquals(0L, GraphicsUtil.sqrt(0L));
        assertEquals(1L, GraphicsUtil.sqrt(3L));
        assertEquals(90L, GraphicsUtil.sqrt(8100L));
        // 8099 is one below 90 squared, so the floor root is 89.
        assertEquals(89L, GraphicsUtil.sqrt(8099L));
    }

    @Test
    public void randomIntIncludesBothEnds() {
        boolean low = false;
        boolean high = false;
        // With 2000 draws from three values, both ends should appear.
        for (int i = 0; i < 2000; i++) {
            int n = GraphicsUtil.randomInt(1, 3);
            assertTrue(n >= 1 && n <= 3);
            low |= n == 1;
            high |= n == 3;
        }
        assertTrue(low && high);
    }

    @Test
    public void aPlayOfOnePassEndsOnItsLastFrameWhileMinusOneLoops() {
        // Sheet 372 needs seven updates for one pass, and further updates keep it finished.
        // Repeated play(-1) must not finish it.
        Sheet sheet = GameData.load((short) 372, 0);
        sheet.reset();
        sheet.play(1);
        for (int i = 0; i < 6; i++) {
            sheet.update();
            assertFalse(sheet.isFinished());
        }
        sheet.update();
        assertTrue(sheet.isFinished());
        sheet.update();
        assertTrue(sheet.isFinished());
        sheet.reset();
        for (int i = 0; i < 20; i++) {
            sheet.play(-1);
        }
        assertFalse(sheet.isFinished());
    }

    @Test
    public void sortOrdersByYAndKeepsEqualOnesInPlace() {
        Vector sprites = new Vector();
        int[] ys = { 30, 10, 30, 20 };
        for (int i = 0; i < ys.length; i++) {
            Sprite s = new Sprite() {
                protected void draw(Graphics g) {
                }

                protected void update() {
                }

                protected void remove() {
                }

                protected void clear() {
                }
            };
            s.posY = ys[i];
            // depth keeps the original index, so [1, 3, 0, 2] means y 10, 20, then both 30s in
            // their first order.
            s.depth = i;
            sprites.addElement(s);
        }
        DropTable.sort(sprites);
        int[] order = new int[4];
        for (int i = 0; i < 4; i++) {
            order[i] = ((Sprite) sprites.elementAt(i)).depth;
        }
        assertArrayEquals(new int[] { 1, 3, 0, 2 }, order);
    }

    @Test
    public void panelsAreReadOnceAndMissingOnesAreNull() {
        Panel help = GameData.getPanel(23);
        // The same object coming back shows caching. Id 99 gives null.
        assertSame(help, GameData.getPanel(23));
        assertEquals(30, help.y);
        assertNull(GameData.getPanel(99));
    }
}
