/*
 * Exercises the in-game menu (state 23), which the left soft key opens from the field (state 20).
 * The checks are on GameScreen's menuCursor (index 0 is the page, 1 and 2 are rows), selectedTab,
 * selectPanel and scrollOffset, and on the Player2 bag, equipment and lists that they change. The
 * tests run in name order on the one game toField starts, and each test after a reopens the menu
 * from the field. Bag entries are short arrays of kind, id and count, looked up with entry; popup
 * joins the popup lines so they can be compared with exact text.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameData;

/**
 * The in-game menu: its pages, the bag, the learned and equipped lists, and pages 3 and 4.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes given to Emu.key for the four arrows, fire and the left and right soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7;

    /**
     * A new game to the field, with the menus unlocked as the villager's scene leaves them.
     */
    static void toField() {
        Emu.toField();
        // counters[4] at 20 is the value the villager's scene leaves. Without it, the left soft
        // key on a fresh field shows a message instead of the menu, as ScriptTest's first test
        // sees.
        GameScreen.counters[4] = 20;
    }

    static void keys(int... codes) {
        for (int code : codes) {
            Emu.key(code);
        }
    }

    /**
     * Searches the bag in order and returns the first entry with that kind and id, or null when
     * there is none.
     */
    static short[] entry(int kind, int id) {
        for (int i = 0; i < GameScreen.player.bag.size(); i++) {
            short[] e = (short[]) GameScreen.player.bag.elementAt(i);
            if (e[0] == kind && e[1] == id) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns null when no popup is up; otherwise the lines are joined with no separator.
     */
    static String popup() {
        String[] lines = Flow.screen.popupLines;
        return lines == null ? null : String.join("", lines);
    }

    @Test
    public void a_menuPagesAndTabs() {
        toField();
        Emu.key(F1);
        assertEquals(23, Flow.currentState);
        int[] page0 = Emu.screen();
        Emu.key(RIGHT);
        // Right moves from page 0 to page 1.
        assertEquals(1, GameScreen.menuCursor[0]);
        assertFalse("page 1 shows its own content", Arrays.equals(page0, Emu.screen()));
        // From page 1, two lefts reach page 5, so the six pages 0 to 5 wrap.
        keys(LEFT, LEFT);
        assertEquals("wraps", 5, GameScreen.menuCursor[0]);
        // Two rights go from page 5 round to page 1, and down then moves into the tabs.
        keys(RIGHT, RIGHT, DOWN);
        assertEquals(1, GameScreen.selectedTab);
        keys(DOWN);
        assertEquals(2, GameScreen.selectedTab);
        // Two right soft keys back out of the tabs and leave selectedTab at 0 with the menu still
        // open; the third closes the menu.
        keys(F2, F2);
        assertEquals(0, GameScreen.selectedTab);
        assertEquals(23, Flow.currentState);
        Emu.key(F2);
        assertEquals(20, Flow.currentState);
    }

    @Test
    public void b_bagEquipsSellsAndUses() {
        Player2 player = GameScreen.player;
        player.addStock(1, (short) 6, 1);
        player.addStock(2, (short) 6, 1);
        keys(F1, RIGHT, RIGHT, DOWN, RIGHT, RIGHT, FIRE);
        // The selectPanel's alignment shows which action panel is open: 19 here, 15 when selling,
        // 20 when using.
        assertEquals(19, GameScreen.selectPanel.alignment);
        Emu.key(FIRE);
        assertEquals("worn", 1, player.equipment[1]);
        assertNull(entry(1, 1));
        // Wearing id 6 in slot 1 puts id 1 back into the bag with a count of 1.
        keys(FIRE, FIRE);
        assertEquals(6, player.equipment[1]);
        assertEquals("taken off, back in the bag", 1, entry(1, 1)[2]);
        keys(FIRE, UP, FIRE);
        assertNull("cancel", GameScreen.selectPanel);
        keys(FIRE, DOWN, FIRE);
        assertEquals(15, GameScreen.selectPanel.alignment);
        keys(FIRE);
        // The sale removes the last id-1 entry, and the gold becomes 350.
        assertEquals("sold", 350, player.gold);
        assertNull(entry(1, 1));
        int hp = player.stats.attributes[0];
        keys(FIRE);
        assertEquals(20, GameScreen.selectPanel.alignment);
        // After these fires, attribute 0 has risen by 30 only once, and a popup with the asserted
        // text is up.
        keys(FIRE, FIRE, FIRE);
        assertEquals(hp + 30, player.stats.attributes[0]);
        assertEquals("冷却时间没有到", popup());
        // The quantity ends at 2 and totalPrice at 30, so F1 adds 30 to the gold: 350 + 30 = 380.
        // This also clears the id-6 kind-2 entry.
        keys(FIRE, FIRE, DOWN, FIRE, RIGHT, RIGHT, LEFT, RIGHT);
        assertEquals(15, GameScreen.selectPanel.alignment);
        assertEquals(2, GameScreen.quantity);
        assertEquals(30, GameScreen.totalPrice);
        keys(F1);
        assertEquals(380, player.gold);
        assertNull(entry(2, 6));
        keys(LEFT, FIRE, DOWN, FIRE);
        assertEquals("特殊物品不能出售", popup());
        keys(FIRE, F2);
        player.addStock(2, (short) 7, 1);
        // The cursor is set to the new entry's bag index directly, so the fire acts on that item.
        GameScreen.menuCursor[1] = player.bag.indexOf(entry(2, 7));
        keys(FIRE);
        assertNull("a quest item opens nothing", GameScreen.selectPanel);
        assertEquals(1, entry(2, 7)[2]);
        keys(F2, F2);
        assertEquals(20, Flow.currentState);
    }

    @Test
    public void c_learnedAndEquippedLists() {
        Player2 player = GameScreen.player;
        // Nine kind-1 items fill learnedList with 9 rows.
        for (int id = 1; id <= 9; id++) {
            player.addStock(1, (short) id, 1);
        }
        player.addStock(2, (short) 6, 1);
        keys(F1, RIGHT, DOWN, DOWN);
        assertEquals(9, player.learnedList.size());
        // Eight rights take row 2's cursor from 0 to 8. With a seven-row window, row 8 is shown
        // when the first visible row is 8 - 7 + 1 = 2, which is the scrollOffset.
        keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(8, GameScreen.menuCursor[2]);
        assertEquals("seven-row window", 2, GameScreen.scrollOffset);
        keys(FIRE);
        assertEquals(17, GameScreen.selectPanel.alignment);
        // Confirming equips id 9 into slot 6, which takes it off learnedList (9 to 8).
        keys(FIRE);
        assertEquals(9, player.equipment[6]);
        assertEquals(8, player.learnedList.size());
        keys(UP, RIGHT, DOWN, RIGHT);
        assertEquals("金疮药, not 血怒石", 1, player.equippedList.size());
        assertNotNull(entry(2, 5));
        int hp = player.stats.attributes[0];
        // Panel 18 acts on the equipped list. Using its single item raises attribute 0 by 30 and
        // empties the list.
        keys(FIRE);
        assertEquals(18, GameScreen.selectPanel.alignment);
        keys(FIRE);
        assertEquals("used", hp + 30, player.stats.attributes[0]);
        assertEquals(0, player.equippedList.size());
        keys(F2, F2, F2);
    }

    @Test
    public void d_pagesThreeAndFour() {
        // Three lefts from page 0 wrap through 5 and 4 to page 3.
        keys(F1, LEFT, LEFT, LEFT);
        int[] before = Emu.screen();
        // Changing ratings[6] while the page is open must change the next frame, which shows the
        // page draws the live stats.
        GameScreen.player.stats.ratings[6] = 1234;
        assertFalse("page 3 shows the stats", Arrays.equals(before, Emu.screen()));
        keys(DOWN, DOWN, DOWN);
        assertEquals(2, GameScreen.menuCursor[1]);
        keys(RIGHT);
        assertEquals("the other column", 3, GameScreen.menuCursor[1]);
        // Right at the end of the row turns to page 4, and the row cursor starts again at its
        // first entry.
        keys(RIGHT, UP, RIGHT);
        assertEquals(4, GameScreen.menuCursor[0]);
        assertEquals("first category-1 entry", 0, GameScreen.menuCursor[1]);
        // Five downs put the cursor on row 4. A four-row window shows row 4 from first row 4 - 4 +
        // 1 = 1. The goodsList check makes sure a fifth row exists.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(4, GameScreen.menuCursor[1]);
        assertEquals("four-row window", 1, GameScreen.scrollOffset);
        assertTrue(GameData.goodsList.length > 4);
    }
}
