/*
 * Starts a new game from the main menu and follows it through the intro (state 15), the loading
 * screen (22) and the field (20), then walks, changes map and pauses. Intro fields that are not
 * public are read by name through Emu.get on the current GameScreen. The tests run in name order
 * on one game: b walks from the start position a reaches, c from where b stops, and d on the map c
 * loads.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameData;

/**
 * A new game: the intro, the loading screen, walking the field, changing map and pausing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    private static final int PLAYER = 0xE63C3C;
    private static final int ROAD = 0x96825A;

    /**
     * Reads an int field of the current screen by name and unboxes it.
     */
    private static int introValue(String name) {
        return ((Integer) Emu.get(GameScreen.class, Flow.screen, name)).intValue();
    }

    @Test
    public void a_newGamePlaysTheIntroThenLoadsTheStartMap() {
        Emu.toMenu();
        Emu.key(-6);
        assertEquals(15, Flow.currentState);
        // The wait ends once the reveal has shown at least two tiles; by then the sky's scrollY
        // has moved up from -132.
        Emu.waitFor("the first tiles", 3000, () -> GameScreen.revealCounts != null && GameScreen.revealCounts[0] >= 2);
        assertTrue("the sky rises", introValue("scrollY") > -132);
        Emu.waitFor("the flash and shake", 15000, () -> Flow.screen.introStep == 2);
        assertTrue(Flow.screen.shaking);
        assertTrue(((Boolean) Emu.get(GameScreen.class, Flow.screen, "fading")).booleanValue());
        int y = introValue("spriteY");
        // The sprite is taken to be flying once spriteY has grown by more than 20 since the flash.
        Emu.waitFor("the flight", 5000, () -> introValue("spriteY") > y + 20);
        Emu.waitFor("the burst", 20000, () -> Flow.screen.introStep == 4);
        Emu.waitFor("the second reveal", 5000, () -> Flow.screen.introStep == 5 && GameScreen.revealCounts[0] > 0);
        Emu.waitFor("the shakes' end", 3000, () -> !Flow.screen.shaking);
        // When the shakes end, the back buffer's Y translation is back at 0, so the shake offset
        // is not left behind.
        assertEquals("the intro is drawn unshifted", 0, ((Graphics) Emu.get(GameScreen.class, Flow.screen, "backBuffer")).getTranslateY());
        Emu.waitFor("the loading screen", 15000, () -> Flow.currentState == 22);
        Emu.waitFor("the field", 3000, () -> Flow.currentState == 20);
        // The loading screen sets tipsReady to 1 once its tip has been shown.
        assertEquals("the tip was shown", 1, Flow.tipsReady);
        assertEquals(GameData.defaultMap, GameScreen.map.id);
        assertEquals(200, GameScreen.player.posX);
        assertEquals(240, GameScreen.player.posY);
    }

    @Test
    public void b_arrowsWalkThePlayerAndTheCameraFollows() {
        Emu.waitFor("the screen to open", 5000, () -> GameCanvas.enabled);
        Player2 player = GameScreen.player;
        Emu.hold(-4, 1000);
        // Holding right for a second moves the player past x 230 from 200. The camera keeps the
        // player at the middle of the 320-wide screen, so originX equals posX - 160.
        assertTrue(player.posX > 230);
        assertEquals(player.posX - 160, GameScreen.map.originX);
        // Key 56 walks down and key 50 walks back up.
        Emu.hold(56, 480);
        assertTrue("8 walks down", player.posY > 250);
        Emu.hold(50, 480);
        // sortedObjects must be in ascending posY order so that lower sprites are drawn over
        // higher ones.
        for (int i = 1; i < GameScreen.sortedObjects.size(); i++) {
            assertTrue("y order", ((Sprite) GameScreen.sortedObjects.elementAt(i - 1)).posY
                    <= ((Sprite) GameScreen.sortedObjects.elementAt(i)).posY);
        }
        int[] screen = Emu.screen();
        // The 10x10 box starts at x 155, which centres it on screen x 160, where the camera keeps
        // the player.
        assertTrue("player drawn", Emu.count(screen, 155, player.posY - GameScreen.map.originY - 20, 10, 10, PLAYER) > 50);
        assertTrue("road cells drawn", Emu.count(screen, 0, 0, 320, 240, ROAD) > 1000);
        assertTrue("HUD drawn", Emu.count(screen, 0, 0, 130, 36, 0x203048) > 1000);
        Emu.hold(-1, 5000);
        // Holding up for five seconds stops at posY 24 with originY 0, so the camera cannot scroll
        // past the map's top.
        assertEquals("the map's top edge stops it", 24, player.posY);
        assertEquals(0, GameScreen.map.originY);
    }

    @Test
    public void c_walkingIntoTheWayOutLoadsTheOtherMap() {
        // Pressing and releasing through the display holds the key until the condition is met,
        // rather than for a fixed time.
        Emu.display().keyPressed(-2);
        Emu.waitFor("the way out's row", 10000, () -> GameScreen.player.posY >= 236);
        Emu.display().keyReleased(-2);
        Emu.display().keyPressed(-4);
        Emu.waitFor("the loading screen", 15000, () -> Flow.currentState == 22);
        Emu.display().keyReleased(-4);
        // The new map is id 2, with the player placed at 100,200.
        Emu.waitFor("the other map", 3000, () -> Flow.currentState == 20 && GameScreen.map.id == 2);
        assertEquals(100, GameScreen.player.posX);
        assertEquals(200, GameScreen.player.posY);
    }

    @Test
    public void d_interruptingTheFieldPausesItUntilTheRightSoftKey() throws Exception {
        Emu.waitFor("the screen to open", 5000, () -> GameCanvas.enabled);
        MIDletBridge.getMIDletAccess().pauseApp();
        // pauseApp on the field switches to the field's pause state 21, and startApp does not
        // leave it.
        Emu.waitFor("the field's pause", 2000, () -> Flow.currentState == 21);
        MIDletBridge.getMIDletAccess().startApp();
        int x = GameScreen.player.posX;
        Emu.hold(-4, 500);
        // Arrows are ignored while paused, yet the field is still drawn under the pause text.
        assertEquals("no walking while paused", x, GameScreen.player.posX);
        int[] screen = Emu.screen();
        assertTrue("field still drawn", Emu.count(screen, 0, 0, 320, 240, 0x6B5A35) > 10000);
        assertTrue("pause text", Emu.count(screen, 100, 100, 120, 40, 0xFFFFFF) > 0);
        // The right soft key returns to state 20 and clears Flow.paused, so walking works again.
        Emu.key(-7);
        Emu.waitFor("the field again", 1000, () -> Flow.currentState == 20);
        assertFalse(Flow.paused);
        Emu.hold(-4, 500);
        assertTrue(GameScreen.player.posX > x);
    }
}
