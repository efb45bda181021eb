/*
 * Checks Player2's bag, item use and facing rules directly, with the emulator's device running but
 * no MIDlet. All tests share one static Player2 and the loaded GameData, and JUnit fixes no order
 * here, so each bag test empties the bag first. Bag entries are short triples of kind, id and
 * count.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameData;

/**
 * The rules under the bag, the shops and talking: stacks, the kinds the shops pass, cooldowns and
 * the 9999 cap, and what the player faces.
 */
public class BagRulesTest {
    private static Player2 player;

    @BeforeClass
    public static void device() {
        // Only the device starts, without the MIDlet, so no game tick touches the player while the
        // tests run.
        Emu.start(null);
        GameData.load(0);
        player = new Player2();
    }

    @Test
    public void stacksTakeOneSlotAndShopListTypesCountAsGoods() {
        player.bag.removeAllElements();
        // On the empty bag countStock answers 1 for id 3, and 0 once id 3 has a stack: list type 0
        // and then kind 1 of the same id land on one entry of kind 1, count 2 + 1 = 3.
        assertEquals(1, player.countStock(0, (short) 3, 2));
        player.addStock(0, (short) 3, 2);
        player.addStock(1, (short) 3, 1);
        assertEquals(0, player.countStock(1, (short) 3, 5));
        assertEquals(1, player.bag.size());
        assertEquals(3, ((short[]) player.bag.elementAt(0))[2]);
        assertEquals(1, ((short[]) player.bag.elementAt(0))[0]);
        player.removeStock((short) 1, (short) 3, 3);
        assertEquals("an emptied stack leaves the bag", 0, player.bag.size());
    }

    @Test
    public void useItemWaitsForItsCooldownAndStopsAt9999() {
        player.bag.removeAllElements();
        int hp = GameData.indexOf(GameData.attributeIds, (byte) 0);
        player.stats.attributes[hp] = 9990;
        player.addStock(2, (short) 1, 2);
        assertTrue(player.useItem((short) 1));
        assertEquals(9999, player.stats.attributes[hp]);
        // Skill 6's cooldown lives in shared GameData, so it is zeroed first; the first use then
        // starts it and the second is refused.
        GameData.getSkill((short) 6).cooldown = 0;
        player.addStock(2, (short) 6, 2);
        assertTrue(player.useItem((short) 6));
        assertFalse("its cooldown runs", player.useItem((short) 6));
        assertEquals("one used, one left", 1, ((short[]) player.bag.lastElement())[2]);
    }

    @Test
    public void theNpcFacedStandsAheadWithinReach() {
        Player2 other = new Player2();
        player.posX = 100;
        player.posY = 100;
        other.posX = 110;
        other.posY = 60;
        player.direction = 0;
        // Player at (100,100), other 10 right and 40 up: direction 0 faces it and direction 1 does
        // not; at 41 up it is out of reach; at the same point direction 2 still faces it.
        assertTrue(player.faces(other));
        player.direction = 1;
        assertFalse("behind", player.faces(other));
        other.posY = 59;
        player.direction = 0;
        assertFalse("out of reach", player.faces(other));
        other.posY = 100;
        other.posX = 100;
        player.direction = 2;
        assertTrue("side by side", player.faces(other));
    }
}
