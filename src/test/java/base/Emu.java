package base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import static org.junit.Assert.fail;

/**
 * Brings MicroEmulator up in this JVM (once: each test class runs in its own fork) and plays the
 * game through its keys.
 */
public final class Emu {
    private static boolean started;

    /**
     * Starts the emulator with the MIDlet, or only the device when midletClass is null.
     */
    public static synchronized void start(String midletClass) {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "320", "240", "--quiet"));
        if (midletClass != null) {
            args.addAll(Arrays.asList(midletClass, "--propertiesjad", "src/main/jad/game.jad"));
        }
        org.microemu.app.Headless.main(args.toArray(new String[0]));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /**
     * A tap: pressed, then released a little later, as the emulator does. The release goes to the
     * display that had the press, since a press that ends the MIDlet takes its display away.
     */
    public static void key(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        pause(40);
        display.keyReleased(code);
        taken();
        pause(200);
    }

    /**
     * Waits until a tick has taken the press out of the game's current keys, so that a slow tick
     * does not join two taps into one.
     */
    private static void taken() {
        long end = System.currentTimeMillis() + 1000;
        while ((Integer) get(GameCanvas.class, null, "pressedKeys") != 0 && System.currentTimeMillis() < end) {
            pause(1);
        }
    }

    /**
     * Holds a key down for millis; the press-key screen wants a key held over a tick.
     */
    public static void hold(int code, long millis) {
        display().keyPressed(code);
        pause(millis);
        display().keyReleased(code);
        pause(200);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                pause(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Answers the splash's sound question with "off" and plays on to the main menu, sound off.
     */
    public static void toMenu() {
        start("base.MainMidlet");
        waitFor("the splash's sound question", 10000, () -> MainMidlet.splash != null && splashState() == 1);
        key(-7);
        waitFor("the game's sound question", 15000, () -> Flow.currentState == 1);
        key(-7);
        waitFor("the press-key screen", 3000, () -> Flow.currentState == 2);
        hold(53, 200);
        waitFor("the main menu", 3000, () -> Flow.currentState == 3);
    }

    /**
     * A new game, its intro skipped, to the open field of map 1.
     */
    public static void toField() {
        toMenu();
        key(-6);
        key(-7);
        waitFor("the field", 20000, () -> Flow.currentState == 20 && GameCanvas.enabled);
    }

    /**
     * What the emulator logs from now on, such as the URLs the MIDlet hands to the host.
     */
    public static Vector<String> log() {
        final Vector<String> log = new Vector<String>();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.addElement(event.getMessage());
            }
        });
        return log;
    }

    static int splashState() throws Exception {
        java.lang.reflect.Field f = SplashCanvas.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getByte(MainMidlet.splash);
    }

    /**
     * Reads a private field.
     */
    static Object get(Class<?> type, Object owner, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Paints the current screen, as the host does, and returns its pixels (RGB, row by row).
     */
    public static int[] screen() {
        Image image = Image.createImage(320, 240);
        Graphics g = image.getGraphics();
        display().paint(g);
        int[] pixels = new int[320 * 240];
        image.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /**
     * How many pixels of the rectangle have the colour.
     */
    public static int count(int[] pixels, int x, int y, int w, int h, int colour) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (pixels[j * 320 + i] == colour) {
                    n++;
                }
            }
        }
        return n;
    }
}
