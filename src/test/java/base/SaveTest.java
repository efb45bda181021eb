/*
 * Saves a slot from page 5 of the in-game menu, changes the game, loads the slot back, goes
 * through the field's system panel to the main menu, and continues from there. savedX and savedY
 * carry the position saved in a to the checks in b and d, so the tests depend on name order. text
 * counts light pixels in the slot-text area, which tells a filled slot from an empty one.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameData;

/**
 * Saving and loading a slot, the system entries of the field, and continuing from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * The player's position when slot 1 was saved, checked after each load.
     */
    private static int savedX;
    private static int savedY;

    private static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            Emu.key(code);
        }
    }

    /**
     * Opens the in-game menu, turns to page 5 and chooses entry.
     */
    private static void pageFive(int entry) {
        // Opens the menu and waits for menuCursor to exist. One left wraps from page 0 to page 5,
        // and entry + 1 downs land on row entry (for entry 2, three downs give row 2), then fire
        // chooses it.
        Emu.key(-6);
        Emu.waitFor("the menu", 1000, () -> Flow.currentState == 23 && GameScreen.menuCursor != null);
        keys(-3, 1);
        keys(-2, entry + 1);
        assertEquals(entry, GameScreen.menuCursor[1]);
        Emu.key(-5);
    }

    /**
     * The light pixels of the slot texts in panel 21.
     */
    private static int text() {
        // Scans the 240x76 area from x 40 and y 82 of the 320-wide screen, counting pixels whose
        // three channels all have their top two bits set.
        int[] screen = Emu.screen();
        int n = 0;
        for (int y = 82; y < 158; y++) {
            for (int x = 40; x < 280; x++) {
                n += (screen[y * 320 + x] & 0xC0C0C0) == 0xC0C0C0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void a_saveAsksThenKeepsTheSlot() {
        Emu.toField();
        // Distinct values (gold 77, one bag entry, slot 1 wearing 6) that the loads below must
        // bring back.
        GameScreen.counters[4] = 20;
        GameScreen.player.gold = 77;
        GameScreen.player.bag.removeAllElements();
        GameScreen.player.bag.addElement(new short[] { 1, 5, 2 });
        GameScreen.player.equipment[1] = 6;
        pageFive(2);
        assertSame(GameData.getPanel(21), Flow.overwritePanel);
        // Three right soft keys close panel 21 and the menu and leave the field in state 20; one
        // more opens the system panel, panel 32.
        keys(-7, 3);
        assertEquals(20, Flow.currentState);
        Emu.key(-7);
        assertSame(GameData.getPanel(32), Flow.screen.systemPanel);
        // The third system entry opens the slots in save mode (Flow.overwrite true).
        keys(-2, 2);
        Emu.key(-5);
        assertTrue(Flow.overwrite);
        Emu.key(-2);
        // Slot 1 is still empty here, so its light-pixel count is the baseline for the saved slot.
        int empty = text();
        Emu.key(-5);
        // Answering the save question with the right soft key saves nothing; fire then the left
        // soft key saves, recording a time and map 1 for the slot.
        Emu.key(-7);
        assertEquals("no saves nothing", 0L, GameData.saveTimes[1]);
        Emu.key(-5);
        Emu.key(-6);
        assertTrue(GameData.saveTimes[1] > 0L);
        assertEquals(1, GameData.saveMaps[1]);
        assertTrue("the slot shows its map and time", text() > empty + 50);
        savedX = GameScreen.player.posX;
        savedY = GameScreen.player.posY;
    }

    @Test
    public void b_loadBringsTheSavedGameBack() {
        // Walking right after closing the panels moves the player away from the saved position.
        keys(-7, 2);
        Emu.hold(-4, 600);
        assertTrue(GameScreen.player.posX > savedX);
        // Every value set here has to be replaced by the saved one when slot 1 loads.
        GameScreen.counters[4] = 21;
        GameScreen.player.gold = 5;
        GameScreen.player.bag.removeAllElements();
        GameData.saveTimes[1] = 0L;
        Flow.tipsReady = 0;
        GameScreen old = Flow.screen;
        Emu.key(-7);
        // The fourth system entry opens the slots in load mode (Flow.overwrite false).
        keys(-2, 3);
        Emu.key(-5);
        assertFalse(Flow.overwrite);
        // Firing on slot 0, which is empty, keeps the same GameScreen.
        Emu.key(-5);
        assertSame("an empty slot loads nothing", old, Flow.screen);
        Emu.key(-2);
        Emu.key(-5);
        // Loading slot 1 builds a new GameScreen and returns to the field once the canvas is
        // enabled.
        Emu.waitFor("the loaded field", 5000, () -> Flow.currentState == 20 && Flow.screen != old && GameCanvas.enabled);
        assertEquals(1, Flow.tipsReady);
        assertEquals(77, GameScreen.player.gold);
        assertEquals("the saved bag alone", 1, GameScreen.player.bag.size());
        assertEquals(5, ((short[]) GameScreen.player.bag.elementAt(0))[1]);
        assertEquals(6, GameScreen.player.equipment[1]);
        assertEquals(savedX, GameScreen.player.posX);
        assertEquals(savedY, GameScreen.player.posY);
        // counters[4] returns from 21 to the saved 20.
        assertEquals(20, GameScreen.counters[4]);
    }

    @Test
    public void c_systemEntriesAndTheWayBackToTheMenu() {
        Vector<String> log = Emu.log();
        // The system panel's first entry opens the help; there the left soft key makes the host's
        // platform request, and the right soft key closes it.
        Emu.key(-7);
        Emu.key(-5);
        assertTrue(Flow.helpOpen);
        Emu.key(-6);
        Emu.waitFor("the platform request", 2000, () -> log.toString().indexOf("http://wap.games.example/") >= 0);
        Emu.key(-7);
        assertFalse(Flow.helpOpen);
        // The second entry closes the system panel.
        Emu.key(-2);
        Emu.key(-5);
        assertNull(Flow.screen.systemPanel);
        Emu.key(-7);
        // The fifth entry opens the sound panel (22) and the sixth the help list (23); after each
        // one is closed, one down reaches the next.
        keys(-2, 4);
        Emu.key(-5);
        assertSame(GameData.getPanel(22), Flow.choicePanel);
        Emu.key(-7);
        Emu.key(-2);
        Emu.key(-5);
        assertSame(GameData.getPanel(23), Flow.listPanel);
        Emu.key(-7);
        Emu.key(-2);
        Emu.key(-5);
        // The seventh entry raises the save warning. Over the 320x60 top band, fewer than 320 * 60
        // - 200 = 19000 black pixels means at least 200 drawn ones.
        assertTrue(Flow.showSaveWarning);
        assertTrue("the warning drawn", Emu.count(Emu.screen(), 0, 0, 320, 60, 0) < 320 * 60 - 200);
        Emu.key(-7);
        assertFalse(Flow.showSaveWarning);
        Emu.key(-7);
        // Page 5 row 1 returns to the field, and row 6 asks about exiting (state 9).
        pageFive(1);
        assertEquals(20, Flow.currentState);
        pageFive(6);
        assertEquals(9, Flow.currentState);
        Emu.key(-7);
        keys(-7, 2);
        Emu.key(-7);
        // The seventh system entry, confirmed with the left soft key, goes to the main menu (state
        // 3) and loads its background.
        keys(-2, 6);
        Emu.key(-5);
        Emu.key(-6);
        assertEquals(3, Flow.currentState);
        assertFalse(Flow.showSaveWarning);
        assertNotNull(GameData.menuBackground);
    }

    @Test
    public void d_continueLoadsASlotFromTheMainMenu() {
        GameScreen old = Flow.screen;
        // Down then fire on menu entry 1 opens the slot panel, 21; the right soft key closes it so
        // the menu moves again.
        Emu.key(-2);
        Emu.key(-5);
        assertSame(GameData.getPanel(21), Flow.overwritePanel);
        Emu.key(-7);
        assertNull(Flow.overwritePanel);
        Emu.key(-2);
        assertEquals("the menu moves again", 2, Flow.menuIndex);
        Emu.key(-1);
        // Reopens entry 1; down then fire loads slot 1 into a new GameScreen.
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitFor("the saved field", 5000, () -> Flow.currentState == 20 && Flow.screen != old);
        assertNotSame(old, Flow.screen);
        assertEquals(77, GameScreen.player.gold);
        assertEquals(savedX, GameScreen.player.posX);
        assertEquals(savedY, GameScreen.player.posY);
    }
}
