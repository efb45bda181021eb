/*
 * Leaves the menu with two key presses, then checks that map 1 loads and that the intro's effect
 * sprites are released.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SkipIntroTest {

    @Test
    public void rightSoftKeySkipsTheIntroToLoading() {
        Emu.toMenu();
        Emu.key(-6);
        assertEquals(15, Flow.currentState);
        Emu.key(-7);
        Emu.waitFor("the field", 3000, () -> Flow.currentState == 20);
        assertEquals(1, GameScreen.map.id);
        assertNull("intro released", GameScreen.effectSprites);
    }
}
