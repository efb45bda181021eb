/*
 * Drives the map 2 shop with simulated key presses and checks gold, bag entries and popups after
 * each step. The tests run in name order because b_offer starts from the field state that a_shop
 * leaves behind. Gold, bag capacity and an attribute are set directly to force each refusal popup.
 */
package base;

import static base.MenuTest.F1;
import static base.MenuTest.F2;
import static base.MenuTest.FIRE;
import static base.MenuTest.RIGHT;
import static base.MenuTest.DOWN;
import static base.MenuTest.UP;
import static base.MenuTest.entry;
import static base.MenuTest.keys;
import static base.MenuTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.FontMetrics;

/**
 * The shopkeeper's three lists and the merchant's offer on map 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    @Test
    public void a_shop() {
        MenuTest.toField();
        GameScreen.player.posX = 600;
        GameScreen.player.posY = 250;
        // Waits up to 15 seconds for map 2, state 20 and an enabled canvas, so that the key
        // presses below are not lost.
        Emu.waitFor("map 2", 15000, () -> GameScreen.map.id == 2 && Flow.currentState == 20 && GameCanvas.enabled);
        Player2 player = GameScreen.player;
        keys(UP, FIRE, F1);
        assertNotNull(Flow.screen.detailPanel);
        assertEquals(2, GameScreen.shopItems.size());
        keys(RIGHT, RIGHT);
        assertEquals(1, GameScreen.itemIndex);
        keys(DOWN);
        assertEquals("wraps to the first", 0, GameScreen.itemIndex);
        keys(FIRE);
        assertEquals("是否购买铁剑", popup());
        keys(F1);
        assertEquals(200, player.gold);
        assertEquals(2, entry(1, 1)[2]);
        keys(FIRE, F2, FIRE, F2, F2, FIRE);
        assertEquals(2, GameScreen.listType);
        assertEquals(15, GameScreen.selectPanel.alignment);
        keys(RIGHT, FIRE);
        assertEquals(100, player.gold);
        assertEquals(2, entry(2, 1)[2]);
        // Setting gold below the price makes the next purchase fail with a popup instead of
        // charging.
        player.gold = 10;
        keys(FIRE, FIRE);
        assertEquals("金钱不足", popup());
        player.gold = 1000;
        // Capping capacity at the current bag size makes any new item overflow. It is put back to
        // 160 right after.
        FontMetrics.bagCapacity = player.bag.size();
        keys(FIRE, RIGHT, FIRE, FIRE);
        assertEquals("背包空间不足", popup());
        FontMetrics.bagCapacity = 160;
        // A first attribute at 9999 makes the next pick hit the limit popup.
        player.stats.attributes[0] = 9999;
        keys(FIRE, -3, FIRE);
        assertEquals("此属性已达上限", popup());
        keys(FIRE, F2);
        assertNull(Flow.screen.detailPanel);
    }

    @Test
    public void b_offer() {
        Player2 player = GameScreen.player;
        player.gold = 300;
        keys(RIGHT, FIRE);
        assertNotNull(Flow.screen.confirmPanel);
        keys(F1);
        // The offer costs 250, so gold falls from 300 to 50. That leftover 50 is also why the
        // third attempt below is refused.
        assertEquals(50, player.gold);
        assertEquals("购买成功，请及时保存，是否装备", popup());
        keys(F1);
        assertEquals(6, player.equipment[1]);
        assertNull(Flow.screen.confirmPanel);
        player.gold = 300;
        // F2 declines the equip question, so the bought item only lands in the bag.
        keys(FIRE, F1, F2);
        assertEquals("no leaves it in the bag", 1, entry(1, 6)[2]);
        keys(FIRE, F1);
        assertEquals("金钱不足", popup());
        keys(FIRE, F2);
        assertNull(Flow.screen.confirmPanel);
    }
}
