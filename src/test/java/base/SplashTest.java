/*
 * Walks the splash through the states read by Emu.splashState(): title 0, sound question 1, logo
 * animation 2 and the interrupted wait 4. Both tests share one running MIDlet and run in name
 * order. b_ continues from the question that a_ returns to. Pausing and resuming during the
 * question must park the splash until key 53. The answer to the question then decides whether
 * sound is enabled.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The splash: title, sound question, an interruption, the logo animation and the hand-over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SplashTest {

    @Test
    public void a_interruptedSplashWaitsForTheFiveKey() throws Exception {
        Emu.start("base.MainMidlet");
        Emu.waitFor("the title", 5000, () -> MainMidlet.splash != null && Emu.splashState() == 0);
        Emu.waitFor("the sound question", 5000, () -> Emu.splashState() == 1);
        MIDletBridge.getMIDletAccess().pauseApp();
        Emu.pause(1500);
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(4, Emu.splashState());
        // "按5键继续" in white on black, once the splash runs again
        Emu.waitFor("the resume prompt", 1000, () -> Emu.count(Emu.screen(), 100, 100, 120, 40, 0xFFFFFF) > 0);
        // Key 50 is ignored in the wait state, and only 53 resumes it.
        Emu.key(50);
        assertEquals(4, Emu.splashState());
        Emu.key(53);
        Emu.waitFor("the question again", 2000, () -> Emu.splashState() == 1);
    }

    @Test
    public void b_splashAsksForSoundThenHandsOverToTheGame() throws Exception {
        Emu.key(-5);
        Emu.pause(300);
        assertEquals("other keys keep waiting", 1, Emu.splashState());
        Emu.key(-6);
        Emu.waitFor("the logo animation", 2000, () -> Emu.splashState() == 2);
        for (int i = 0; i < 12; i++) {
            // repaints the host makes between two ticks
            MainMidlet.splash.paint(Image.createImage(320, 240).getGraphics());
        }
        assertTrue(SoundPlayer.enabled);
        Emu.waitFor("the game loop", 10000, () -> Emu.current() == Flow.canvas && Flow.canvas != null);
        assertTrue(MainMidlet.dispGLogo);
        Emu.waitFor("the game's logos", 2000, () -> Flow.currentState == 1);
        assertSame(Flow.canvas, Emu.current());
        // The pause delivered during the splash must not leave the game loop paused.
        assertFalse("the splash answered the interruption", Flow.paused);
    }
}
