package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameData;
import unnamed.GraphicsUtil;

/**
 * The hunter's fight on map 2: Mobs that strike, drops and orbs, the way back, 血怒石 and game over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * The player's x before a fight; c_ expects it again after the way back, e_ after loading the
     * save made in d_'s fight.
     */
    private static int x;
    private static int y;

    /**
     * The value of attribute id 0, the one Widget labels 生命.
     */
    private static int hp(int[] attributes) {
        return attributes[GameData.indexOf(GameData.attributeIds, (byte) 0)];
    }

    private static Mob mob(int i) {
        return (Mob) GameScreen.monsters.elementAt(i);
    }

    /**
     * Talks to the hunter on map 2 and waits through his scene and the loading screen.
     */
    private static void startFight() {
        Emu.key(-5);
        Emu.waitFor("the hunter's words", 3000, () -> GameScreen.hasDialog);
        Emu.key(-5);
        Emu.key(-5);
        // The scene disables the canvas before state 22 loads the fight; the fight counts as ready
        // only when two Mobs are in and GameCanvas.enabled is set again.
        Emu.waitFor("the screen closing", 3000, () -> !GameCanvas.enabled);
        Emu.waitFor("the loading screen", 5000, () -> Flow.currentState == 22);
        Emu.waitFor("the fight", 5000, () -> Flow.currentState == 20 && GameScreen.monsters.size() == 2 && GameCanvas.enabled);
    }

    /**
     * Faces the first Mob and strikes until it falls.
     */
    private static void beat(Mob m) {
        // Each -5 tap strikes; the loop has no time limit and ends only when the Mob's dead flag
        // is set.
        while (!m.dead) {
            Emu.key(-5);
        }
    }

    @Test
    public void a_theHuntersSceneStartsAFightWhereMobsStrikeAndFireHitsThem() {
        Emu.toField();
        GameScreen.player.posX = 590;
        Flow.screen.touch(2, 1, 1, 2); // the arrow that the villager's scene aims at map 2
        Emu.hold(-4, 1000);
        Emu.waitFor("map 2", 5000, () -> Flow.currentState == 20 && GameScreen.map.id == 2 && GameCanvas.enabled);
        Emu.waitFor("map 1's arrow gone", 1000, () -> Flow.screen.touchState == 0);
        Emu.key(-2);
        Player2 player = GameScreen.player;
        x = player.posX;
        startFight();
        // The fight puts the player at x 80; a new game starts at 200 hp, so any value below 200
        // means a Mob has struck.
        assertEquals(80, player.posX);
        Emu.waitFor("a strike", 8000, () -> hp(player.stats.attributes) < 200);
        Emu.key(-4);
        Emu.key(-5);
        Emu.key(-5);
        // Two -5 taps within one cooldown land only one blow.
        assertEquals("one strike per cooldown", 40, hp(mob(0).stats.attributes));
        assertSame(mob(0), player.target);
        assertTrue("panel 2 shows it", Emu.count(Emu.screen(), 220, 0, 100, 20, 0x203048) > 500);
    }

    @Test
    public void b_aBeatenMobDropsAndSendsOrbs() throws Exception {
        Player2 player = GameScreen.player;
        // Seed 21 rolls every entry of drop table 1 a success: gold, goods 3 and skill items 6, 7.
        ((Random) Emu.get(GraphicsUtil.class, null, "random")).setSeed(21);
        int gold = player.gold;
        int slots = player.bag.size();
        beat(mob(0));
        // Right after the kill two orbs are in flight and the target stays; once they are gone the
        // target clears.
        assertEquals(2, player.activeObjects.size());
        assertSame(mob(0), player.target);
        assertEquals("gold, 皮甲, 金疮药; 狼牙 only for a goal", 3, GameScreen.rewards.size());
        assertEquals(gold + 30, player.gold);
        assertEquals("皮甲 in a new slot, 金疮药 on its stack", slots + 1, player.bag.size());
        assertTrue("panel 26", Emu.count(Emu.screen(), 176, 24, 140, 72, 0x203048) > 2000);
        Emu.waitFor("the orbs", 8000, () -> player.activeObjects.isEmpty());
        assertNull(player.target);
    }

    @Test
    public void c_aFullBagRefusesTheDropsAndTheLastMobDownLeadsBack() {
        Player2 player = GameScreen.player;
        // The bag is swapped for 160 one-count entries so every drop is refused with the full-bag
        // message; the saved clone is put back at the end.
        Vector<?> bag = (Vector<?>) player.bag.clone();
        player.bag.removeAllElements();
        while (player.bag.size() < 160) {
            player.bag.addElement(new short[] { 1, 1, 1 });
        }
        ((Random) Emu.get(GraphicsUtil.class, null, "random")).setSeed(21);
        beat(mob(1));
        assertTrue(GameScreen.messages.contains("背包空间不足"));
        Emu.waitFor("the loading screen", 10000, () -> Flow.currentState == 22);
        Emu.waitFor("map 2", 3000, () -> Flow.currentState == 20 && GameScreen.map.id == 2);
        assertEquals(x, player.posX);
        // The way back returns the player to the x held before the fight, at y 204.
        assertEquals(204, player.posY);
        player.bag = bag;
    }

    @Test
    public void d_theStarKeyUsesBloodStoneInAFightOnly() throws Exception {
        Player2 player = GameScreen.player;
        Emu.waitFor("the screen to open", 5000, () -> GameCanvas.enabled);
        Emu.key(-2);
        x = player.posX;
        y = player.posY;
        startFight();
        int slots = player.bag.size();
        // Key 42 is '*': it uses 血怒石, which sets the rating of attribute id 6 (攻击) to 40 and
        // removes its one-item slot; a second stone then meets the cooldown popup.
        Emu.key(42);
        assertEquals(40, player.stats.ratings[GameData.indexOf(GameData.attributeIds, (byte) 6)]);
        assertEquals(slots - 1, player.bag.size());
        player.addStock(2, (short) 5, 1);
        Emu.key(42);
        assertEquals("冷却时间没有到", Flow.screen.popupLines[0]);
        Emu.key(-5);
        // counters[4] gets a non-zero value here, which f_ expects a new game to clear.
        GameScreen.counters[4] = 20;
        Emu.key(-6);
        assertEquals(23, Flow.currentState);
        MenuTest.keys(-4, -4, -2);
        // The menu cursor goes on the 血怒石 entry, whose use from the menu is refused with a hint
        // and leaves the bag as it was.
        GameScreen.menuCursor[1] = player.bag.indexOf(MenuTest.entry(2, 5));
        MenuTest.keys(-5, -5);
        assertEquals("请在战斗中按*键使用血怒石", Flow.screen.popupLines[0]);
        assertEquals(slots, player.bag.size());
    }

    @Test
    public void e_aSaveMadeInAFightLoadsWhereTheFightBegan() {
        MenuTest.keys(-5, -7, -7, -7, -2, -2, -5, -5, -6);
        // The key run saves into slot 1 on map 2; loading it builds a new GameScreen with the
        // player at the x and y taken before d_'s fight, and -2 then raises posY.
        assertEquals(2, GameData.saveMaps[0]);
        GameScreen old = Flow.screen;
        MenuTest.keys(-7, -2, -5, -5);
        Emu.waitFor("the loaded field", 5000, () -> Flow.currentState == 20 && Flow.screen != old && GameCanvas.enabled);
        assertEquals(2, GameScreen.map.id);
        assertEquals(x, GameScreen.player.posX);
        assertEquals(y, GameScreen.player.posY);
        Emu.key(-2);
        assertTrue("walks on", GameScreen.player.posY > y);
    }

    @Test
    public void f_atZeroHpTheGameIsOverAndAKeyLeadsToAWorkingMainMenu() {
        startFight();
        GameScreen.player.stats.attributes[GameData.indexOf(GameData.attributeIds, (byte) 0)] = 1;
        Emu.waitFor("game over", 5000, () -> Flow.currentState == 31);
        Emu.hold(-5, 200);
        Emu.waitFor("the main menu", 3000, () -> Flow.currentState == 3);
        Emu.key(-6);
        assertEquals(15, Flow.currentState);
        Emu.key(-7);
        Emu.waitFor("a new game's field", 3000, () -> Flow.currentState == 20 && GameScreen.map.id == 1);
        // A new game after game over starts on map 1 with no Mobs, 200 hp and counters[4] back to
        // 0.
        assertFalse(GameScreen.monsters.size() > 0);
        assertEquals(200, hp(GameScreen.player.stats.attributes));
        assertEquals("the last game's story is gone", 0, GameScreen.counters[4]);
    }
}
