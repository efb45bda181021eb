/*
 * Drives the MIDlet through the Emu helper from launch to exit, pressing keys and then asserting
 * on the static state of Flow, GameCanvas, GameData and MainMidlet, and counting screen pixels to
 * check what was drawn. The tests run in name order and share one running MIDlet, so each starts
 * where the last stopped. Test a reaches the main menu, b to e open entries from it, f pauses and
 * resumes, and g ends the MIDlet, so g has to stay last. select steps the menu cursor down to an
 * entry before it is opened.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.FontMetrics;
import unnamed.GameData;

/**
 * The front end after the splash: logos, sound question, press-key screen, the main menu and its
 * panels, more games, pause and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    /**
     * Presses down at most seven times until Flow.menuIndex equals entry. The menu has seven
     * entries that wrap, so seven presses are enough to go all the way round, and an entry that is
     * never reached fails the assert instead of looping forever.
     */
    private static void select(int entry) {
        for (int i = 0; i < 7 && Flow.menuIndex != entry; i++) {
            Emu.key(-2);
        }
        assertEquals(entry, Flow.menuIndex);
    }

    @Test
    public void a_frontEndLeadsToTheMenuWithWrappingEntries() throws Exception {
        Emu.start("base.MainMidlet");
        // The splash's sound question has to be up (splashState 1) before the right soft key can
        // answer it.
        Emu.waitFor("the splash's sound question", 10000, () -> MainMidlet.splash != null && Emu.splashState() == 1);
        Emu.key(-7);
        // After the splash the game loop shows its logos and then asks its own sound question.
        Emu.waitFor("the game loop", 15000, () -> Flow.canvas != null && Emu.current() == Flow.canvas);
        Emu.waitFor("the logos, then the sound question", 2000, () -> Flow.currentState == 1);
        // The logo ticks load GameData, so the icons are already there when state 1 starts.
        assertNotNull("logo ticks loaded the data", GameData.icons);
        // The left soft key at the game's sound question turns sound on (1) and starts the music.
        Emu.key(-6);
        Emu.waitFor("the press-key screen", 2000, () -> Flow.currentState == 2);
        assertEquals(1, GameCanvas.sound);
        assertNotNull(GameCanvas.midiPlayer);
        // With pressKeyImage cleared, the prompt has to be drawn without its picture. The strip
        // checked is 320x10 = 3200 pixels, so a count under 3200 means the strip is no longer
        // filled with that one colour.
        GameData.pressKeyImage = null;
        Emu.waitFor("the prompt without its picture", 3000, () -> Emu.count(Emu.screen(), 0, 230, 320, 10, 0x28325A) < 3200);
        Emu.hold(50, 200);
        Emu.waitFor("the main menu", 2000, () -> Flow.currentState == 3);
        assertEquals(0, Flow.menuIndex);
        int[] first = Emu.screen();
        // Up from entry 0 wraps to the last entry, 6, and down from 6 wraps back to 0.
        Emu.key(-1);
        assertEquals(6, Flow.menuIndex);
        assertFalse("each entry has its own look", Arrays.equals(first, Emu.screen()));
        Emu.key(-2);
        assertEquals(0, Flow.menuIndex);
    }

    @Test
    public void b_soundPanelAppliesOnlyAConfirmedSetting() {
        // Entry 3 opens panel 22, whose pending choice Flow.soundSetting starts at the current
        // sound value.
        select(3);
        Emu.key(-6);
        assertSame(GameData.getPanel(22), Flow.choicePanel);
        assertEquals(1, Flow.soundSetting);
        // Left changes only the pending setting; GameCanvas.sound stays 1 until the choice is
        // confirmed.
        Emu.key(-3);
        assertEquals(0, Flow.soundSetting);
        Emu.key(-7);
        assertNull(Flow.choicePanel);
        assertEquals("backing out keeps the setting", 1, GameCanvas.sound);
        // Reopening starts again from sound 1. Right sets the pending value to 0 and fire confirms
        // it, which turns sound off and stops the music.
        Emu.key(-6);
        Emu.key(-4);
        Emu.key(-5);
        assertNull(Flow.choicePanel);
        assertEquals(0, GameCanvas.sound);
        assertNull("music stopped", GameCanvas.midiPlayer);
        // With sound 0, right sets the pending value back to 1, and the left soft key confirms it
        // just as fire does.
        Emu.key(-6);
        Emu.key(-4);
        Emu.key(-6);
        assertEquals(1, GameCanvas.sound);
        assertNotNull("music started", GameCanvas.midiPlayer);
    }

    @Test
    public void c_helpScrollsWhileTheMenuIgnoresKeys() {
        // Entry 4 opens the help list, panel 23; while a list panel is open the keys scroll its
        // text instead of moving the menu.
        select(4);
        Emu.key(-6);
        assertSame(GameData.getPanel(23), Flow.listPanel);
        assertTrue(GameData.infoText.length() > 100);
        for (int i = 0; i < 30; i++) {
            Emu.key(-2);
        }
        // A screen grab lets a frame be drawn before FontMetrics.scrollOffset is read.
        Emu.screen();
        int last = FontMetrics.scrollOffset;
        assertTrue("scrolled", last > 0);
        Emu.key(-2);
        Emu.screen();
        assertEquals("stops at the last page", last, FontMetrics.scrollOffset);
        assertEquals("menu ignored the keys", 4, Flow.menuIndex);
        Emu.key(-1);
        // Up scrolls back one line from the clamped end.
        assertEquals(last - 1, FontMetrics.scrollOffset);
        Emu.key(-7);
        assertNull(Flow.listPanel);
        // Once the panel is closed, down moves the menu from 4 to 5 again.
        Emu.key(-2);
        assertEquals(5, Flow.menuIndex);
    }

    @Test
    public void d_aboutShowsItsTextUntilBackedOut() {
        select(5);
        Emu.key(-6);
        assertSame(GameData.getPanel(28), Flow.listPanel);
        // The about text holds "1.0" somewhere after its first character.
        assertTrue(GameData.infoText.indexOf("1.0") > 0);
        Emu.key(-7);
        assertNull(Flow.listPanel);
    }

    @Test
    public void e_moreGamesHandsTheExitUrlToTheHost() {
        // The log is taken before the key press, so the host's platform request made after the
        // press shows up in it.
        Vector<String> log = Emu.log();
        select(2);
        Emu.key(-6);
        Emu.waitFor("the platform request", 2000, () -> log.toString().indexOf("http://wap.games.example/") >= 0);
    }

    @Test
    public void f_pauseHoldsUntilTheRightSoftKey() throws Exception {
        // pauseApp sets Flow.paused and stops the music. startApp on its own does not resume play.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Flow.paused);
        assertNull("music stopped", GameCanvas.midiPlayer);
        MIDletBridge.getMIDletAccess().startApp();
        Emu.pause(300);
        assertTrue("still paused after startApp", Flow.paused);
        int[] screen = Emu.screen();
        // No pixel of the menu colour is in the top 320x60 band, while the band from y 100 holds
        // the white pause text.
        assertEquals("no menu drawn", 0, Emu.count(screen, 0, 0, 320, 60, 0x28325A));
        assertTrue("pause text", Emu.count(screen, 0, 100, 320, 40, 0xFFFFFF) > 0);
        // The left soft key leaves the pause in place; only the right soft key starts resuming.
        Emu.key(-6);
        assertTrue(Flow.paused && !Flow.resuming);
        Emu.key(-7);
        assertTrue(Flow.resuming);
        Emu.waitFor("play going on", 3000, () -> !Flow.paused);
        assertNotNull("music again", GameCanvas.midiPlayer);
        // Test e left the menu on entry 2, so one down gives 3, which shows the menu takes keys
        // again.
        Emu.key(-2);
        assertEquals(3, Flow.menuIndex);
    }

    @Test
    public void g_exitAsksFirstThenEndsTheMidlet() {
        // The left soft key on entry 6 opens the exit question (state 9), and the right soft key
        // goes back to the menu (state 3).
        select(6);
        Emu.key(-6);
        assertEquals(9, Flow.currentState);
        Emu.key(-7);
        assertEquals(3, Flow.currentState);
        Emu.key(-6);
        assertEquals(9, Flow.currentState);
        // The instance is kept before the final key, so the wait can see a different MIDlet, or
        // none, take its place.
        Object game = MainMidlet.instance;
        Emu.key(-6);
        Emu.waitFor("the MIDlet to end", 3000, () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(Flow.canvas, Emu.current());
    }
}
