/*
 * Plays the scripted villager scene on map 1 of a new game one step at a time, then the old man's
 * script and its ending (state 36). It checks dialog bubbles, popups, the cutscene's camera and
 * key lock, the banner, the edge arrow and the goal. Each test carries on the script where the
 * previous one stopped, so they depend on name order. walk holds an arrow through the display
 * until a position test holds, tip reads a static GameScreen int by name, and words joins the
 * current dialog lines or gives an empty string when there are none.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scripts: the villager's scene on map 1 (bubbles, a question, a cutscene, the banner, the edge
 * arrow, a goal and the menu unlock) and the old man's ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    /**
     * Holds an arrow until the player's position passes the mark.
     */
    static void walk(int code, java.util.concurrent.Callable<Boolean> there) {
        // The key is released only after the condition holds, and the 200 ms pause lets the player
        // come to a stop before the next step.
        Emu.display().keyPressed(code);
        Emu.waitFor("the player to get there", 10000, there);
        Emu.display().keyReleased(code);
        Emu.pause(200);
    }

    private static int tip(String name) {
        // The null instance reads a static field.
        return (Integer) Emu.get(GameScreen.class, null, name);
    }

    private static String words() {
        String[] lines = Flow.screen.dialogLines;
        return lines == null ? "" : String.join("", lines);
    }

    @Test
    public void a_fireTalksOnlyToTheNpcFacedAndPagesTheBubble() {
        Emu.toField();
        // Fire with nobody faced starts no callback; the left soft key before the scene only posts
        // a message.
        Emu.key(-5);
        assertNull("nobody there", Flow.screen.callback);
        Emu.key(-6);
        assertEquals("尚未激活", GameScreen.messages.elementAt(0));
        walk(-4, () -> GameScreen.player.posX >= 328);
        // Up turns the player to face the villager, so fire starts the villager's bubble.
        Emu.key(-1);
        Emu.key(-5);
        Emu.waitFor("the villager's bubble", 1000, () -> GameScreen.hasDialog);
        assertTrue(words().startsWith("村民："));
        assertEquals(3, Flow.screen.dialogLines.length);
        Emu.pause(200);
        int[] screen = Emu.screen();
        int blue = 0;
        int dark = 0;
        // Inside the bubble, inset 2 pixels on each side, blue counts pixels whose blue exceeds
        // red by more than 80, and dark counts pixels whose blue is under 0x60.
        for (int y = tip("tipY") + 2; y < tip("tipY") + tip("tipHeight") - 2; y++) {
            for (int x = tip("tipLeftX") + 2; x < tip("tipLeftX") + tip("tipWidth") - 2; x++) {
                int p = screen[y * 320 + x];
                blue += (p & 0xFF) - (p >> 16) > 80 ? 1 : 0;
                dark += (p & 0xFF) < 0x60 ? 1 : 0;
            }
        }
        assertTrue("the speaker's name", blue > 20);
        assertTrue("the words", dark > 300);
        Emu.key(-5);
        // One fire moves scrollOffset by 2 lines to the second page of the three-line bubble; the
        // next fire moves on to the player's bubble.
        assertEquals("the second page", 2, GameScreen.scrollOffset);
        Emu.key(-5);
        Emu.waitFor("the player's bubble", 1000, () -> words().startsWith("少侠："));
    }

    @Test
    public void b_theQuestionsAnswerPicksTheNextBubble() {
        Emu.key(-5);
        // The bubble is exactly five characters long once the speaker prefix has the random name.
        Emu.waitFor("the random name", 1000, () -> words().startsWith("村民：") && words().length() == 5);
        Emu.key(-5);
        Emu.waitFor("the question", 1000, () -> Flow.screen.popupLines != null);
        assertEquals("你愿意帮村民赶走狼", Flow.screen.popupLines[0].substring(0, 9));
        // The left soft key answers the question; that answer's bubble follows and counters[5]
        // becomes 1.
        Emu.key(-6);
        Emu.waitFor("the answer's bubble", 1000, () -> words().equals("少侠：包在我身上！"));
        assertEquals(1, GameScreen.counters[5]);
        Emu.key(-5);
        Emu.waitFor("the popup", 1000, () -> Flow.screen.popupLines != null);
        assertEquals("村民指向了后山", Flow.screen.popupLines[0]);
    }

    @Test
    public void c_theCutscenePansShakesFlashesAndWaitsWithoutKeys() {
        int x = GameScreen.player.posX;
        Emu.key(-5);
        // frames reaching 40 marks the letterbox. The camera then pans to originX 320 and shakes.
        Emu.waitFor("the letterbox", 2000, () -> GameCanvas.frames == 40);
        Emu.waitFor("the pan to the point", 3000, () -> GameScreen.map.originX == 320);
        Emu.waitFor("the shake", 1000, () -> Flow.screen.shaking);
        // During the cutscene, neither an arrow nor the left soft key moves the player or changes
        // the state.
        Emu.hold(-4, 500);
        Emu.key(-6);
        assertEquals("no walking", x, GameScreen.player.posX);
        assertEquals(20, Flow.currentState);
        long start = System.currentTimeMillis();
        Emu.waitFor("the pan back", 6000, () -> GameScreen.player.arrived);
        // The pan back ends more than 2 seconds after the shake, because the script waits before
        // it.
        assertTrue("the wait", System.currentTimeMillis() - start > 2000);
        // Keys are enabled again only when the letterbox frames are back at 0.
        Emu.waitFor("the keys back", 3000, () -> GameCanvas.keyEnabled && GameCanvas.frames == 0);
    }

    @Test
    public void d_theBannerRollsTheArrowPointsAndTheGoalShows() {
        assertEquals("新任务：收集狼牙", Flow.screen.bannerText);
        Emu.waitFor("the banner rolled in", 8000, () -> Flow.screen.tickCounter == 0);
        // touchState 1 means the way out is off screen; walking right to x 476 brings it into view
        // (2).
        assertEquals("the way out is off screen", 1, Flow.screen.touchState);
        assertEquals(1, GameScreen.pendingItems.size());
        int[] screen = Emu.screen();
        int light = 0;
        // Counts light pixels in the 80x16 area at 5,50, where the goal's label is drawn.
        for (int y = 50; y < 66; y++) {
            for (int x = 5; x < 85; x++) {
                light += (screen[y * 320 + x] & 0xC0C0C0) == 0xC0C0C0 ? 1 : 0;
            }
        }
        assertTrue("the goal's label", light > 20);
        // The arrow is looked for in the 20-pixel strip at the screen's right edge.
        assertTrue("the arrow", Emu.count(screen, 300, 60, 20, 120, 0xFA5050) > 20);
        walk(-4, () -> GameScreen.player.posX >= 476);
        assertEquals("the way out in view", 2, Flow.screen.touchState);
        // The banner is finished once its background is null.
        Emu.waitFor("the banner rolled out", 12000, () -> Flow.screen.background == null);
    }

    @Test
    public void e_theSceneUnlocksTheMenu() {
        assertTrue(GameScreen.counters[4] >= 20);
        Emu.key(-6);
        Emu.waitFor("the in-game menu", 1000, () -> Flow.currentState == 23);
    }

    @Test
    public void f_theOldMansScriptPlaysTheEndingAndGoesOn() {
        // The right soft key closes the menu test e opened.
        Emu.key(-7);
        Emu.waitFor("the field", 1000, () -> Flow.currentState == 20);
        // Walking down and then back up leaves the player facing up, toward the old man.
        walk(-2, () -> GameScreen.player.posY >= 340);
        walk(-1, () -> GameScreen.player.posY <= 336);
        Emu.key(-5);
        Emu.waitFor("the old man's bubble", 1000, () -> words().startsWith("老者："));
        Emu.key(-5);
        Emu.waitFor("the ending", 1000, () -> Flow.currentState == 36);
        assertNotNull(GameScreen.particles);
        // endingPhase is an instance field, read from the current screen until it reaches 2.
        Emu.waitFor("the last title line", 30000, () -> (Integer) Emu.get(GameScreen.class, Flow.screen, "endingPhase") == 2);
        Emu.key(-5);
        Emu.waitFor("the field and the script's next bubble", 1000,
                () -> Flow.currentState == 20 && words().equals("老者：故事还没有结束。"));
        // After the ending, the script's callback is not left busy without a dialog on screen.
        assertFalse(Flow.screen.callback.busy && !GameScreen.hasDialog);
    }
}
