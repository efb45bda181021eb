package base;

import javax.microedition.lcdui.Image;

import unnamed.FontMetrics;
import unnamed.GameData;
import unnamed.GraphicsUtil;
import unnamed.Panel;
import unnamed.Sheet;

/**
 * The game loop, on its own thread, and the state all screens share. currentState picks the
 * screen: 0 logos, 1 sound question, 2 press-key screen, 3 main menu (ScreenController), 9 quit
 * question, then 15 intro, 20 field, 21 field paused, 22 loading, 23 menu, 31 game over and 36
 * ending (GameScreen).
 */
public final class Flow implements Runnable {
    public static GameCanvas canvas;
    public static ScreenController menu;
    /**
     * The one GameScreen, made when a game starts.
     */
    public static GameScreen screen;
    public static int currentState;

    // Set by pauseApp and hideNotify; paint then shows the pause screen instead of the game.
    public static boolean paused;
    // Set by pauseApp alone, so the pause screen stays after startApp until the right soft key.
    public static boolean interrupted;
    public static boolean painted;
    public static boolean hidden;
    public static boolean resuming;
    private static int resumeTicks;

    // Overlays that GameCanvas draws over every state.
    public static boolean helpOpen;
    public static boolean showQuit;
    public static boolean showSaveWarning;
    public static Image background;

    // Main menu
    public static int menuIndex;
    /**
     * The state the quit question returns to.
     */
    private static int returnState;

    // Panels opened from the menus; each handler closes its own.
    public static Panel overwritePanel;   // 21 save slots
    public static Panel choicePanel;      // 22 sound
    public static Panel listPanel;        // 23 help, 28 about
    /**
     * The sound setting panel 22 edits, a copy of GameCanvas.sound.
     */
    public static int soundSetting;
    public static boolean overwrite;
    public static int slot;

    /**
     * What state 22 loads: 1 a new game's first map, 2 another map, 3 a fight, 4 the saved slot, 5
     * the map the fight began on.
     */
    public static int loadMode;
    public static int tipsOn;
    public static int tipsReady;

    public Flow() {
        // The splash has answered any interruption before now.
        interrupted = false;
        canvas = new GameCanvas();
        menu = new ScreenController();
        // The more-games page is drawn on this image.
        background = GraphicsUtil.loadImage("/other/more");
        goTo(0);
    }

    /**
     * About one tick each 80 ms: shift the keys, run the state, then wait until the frame is
     * painted. The loop ends when the quit question is confirmed.
     */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            GameCanvas.shiftKeys();
            if (interrupted && !paused) {
                interrupted = false;
                paused = true;
            }
            if (paused && !hidden && currentState == 20) {
                // The field pauses in its own state, drawn over the field.
                paused = false;
                interrupted = false;
                goTo(21);
            }
            if (paused) {
                if (resuming) {
                    if (++resumeTicks > 10) {
                        resuming = false;
                        paused = false;
                        resumeTicks = 0;
                        resumeMusic();
                    }
                } else if (!hidden && GameCanvas.isPressed(524288)) {
                    resuming = true;
                }
            } else if (!update()) {
                return;
            }
            painted = false;
            canvas.repaint();
            while (!painted && System.currentTimeMillis() - start < 500L) {
                sleep(5L);
            }
            long rest = 80L - (System.currentTimeMillis() - start);
            if (rest > 0L) {
                sleep(rest);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns false once the MIDlet has been destroyed.
     */
    private static boolean update() {
        if (helpOpen) {
            // The more-games page: confirm hands the ExitUrl to the phone, exit closes the page.
            if (GameCanvas.isPressed(262144)) {
                try {
                    if (MainMidlet.instance.platformRequest(MainMidlet.instance.getAppProperty("ExitUrl"))) {
                        // The phone handles the link only once the MIDlet exits.
                        MainMidlet.instance.destroyApp(true);
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            helpOpen = !GameCanvas.isPressed(524288);
            return true;
        }
        if (showSaveWarning) {
            // Confirm leaves the game for the main menu, cancel goes back to it.
            if (GameCanvas.isPressed(262144)) {
                goTo(3);
            }
            showSaveWarning = !GameCanvas.isPressed(262144 | 524288);
            return true;
        }
        switch (currentState) {
        case 0:
        case 1:
        case 2:
        case 3:
            menu.update();
            break;
        case 9:
            if (GameCanvas.isPressed(262144)) {
                MainMidlet.instance.destroyApp(true);
                return false;
            }
            if (GameCanvas.isPressed(524288)) {
                goTo(returnState);
            }
            break;
        default:
            screen.tick();
            // The scene started by talking, then the map's own script.
            if (currentState == 20) {
                Script.step(screen.callback);
                Script.step(GameScreen.map.npc);
            }
            break;
        }
        return true;
    }

    private static void resumeMusic() {
        if (GameCanvas.sound > 0 && GameCanvas.midiPlayer == null) {
            GameCanvas.playMusic("bgm1.mid");
            GameCanvas.midiPlayer.restart();
        }
    }

    /**
     * Enters a state, doing first the work that state expects to find done.
     */
    public static void goTo(int state) {
        switch (state) {
        case 0:
            menu.loadLogos();
            break;
        case 3:
            if (currentState >= 15) {
                ScreenController.loadOverlays();
                // Leaving a game drops it, so the next one starts from nothing.
                if (GameScreen.map != null) {
                    screen.releaseResources();
                }
            }
            menu.prepareMenu();
            break;
        case 9:
            returnState = currentState;
            break;
        case 15:
            startIntro();
            break;
        case 20:
            if (currentState == 21) {
                resumeMusic();
            }
            break;
        case 22:
            screen.pickRandomTip();
            break;
        case 23:
            screen.loadMenuPanels();
            break;
        }
        currentState = state;
    }

    /**
     * A new game: the screen and everything the intro draws.
     */
    private static void startIntro() {
        screen = new GameScreen();
        GameData.skyImage = GraphicsUtil.loadImage("/dia/sky");
        GameData.backgroundImage = GraphicsUtil.loadImage("/dia/bg");
        GameData.cloudImage = GraphicsUtil.loadImage("/dia/cloud");
        GameScreen.spriteSheet = GraphicsUtil.loadImage("/dia/tiles");
        GameScreen.sprites = new Sheet[2];
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            GameScreen.sprites[i] = GameData.load((short) (360 + i), 0);
        }
        GameScreen.effectSprites = new Sheet[4];
        for (int i = 0; i < GameScreen.effectSprites.length; i++) {
            GameScreen.effectSprites[i] = GameData.load((short) (370 + i), 0);
        }
        GameScreen.revealRows = GameScreen.reserved;
        GameScreen.revealCounts = new int[GameScreen.revealRows.length];
        GameScreen.lastTick = System.currentTimeMillis();
        screen.skippable = true;
    }

    /**
     * Up and down move the slot. Confirming a slot returns true to ask before saving over it, or
     * with overwrite off loads it, when it holds a save, through the loading screen.
     */
    public static boolean handleOverwriteKey(int key) {
        switch (key) {
        case 0:
            slot = Math.max(1, slot - 1);
            break;
        case 1:
            slot = Math.min(3, slot + 1);
            break;
        case 4:
        case 30:
            if (overwrite) {
                return true;
            }
            if (GameData.saveTimes[slot - 1] > 0L) {
                overwritePanel = null;
                if (currentState == 3) {
                    menu.unload();
                }
                screen = new GameScreen();
                loadMode = 4;
                goTo(22);
            }
            break;
        case 31:
            overwritePanel = null;
            break;
        }
        return false;
    }

    /**
     * Up and down scroll the text of panel 23 or 28; the panel clamps the scroll to its text.
     */
    public static void handleListKey(int key) {
        switch (key) {
        case 0:
            if (FontMetrics.scrollOffset > 0) {
                FontMetrics.scrollOffset--;
            }
            break;
        case 1:
            FontMetrics.scrollOffset++;
            break;
        case 31:
            listPanel = null;
            FontMetrics.scrollOffset = 0;
            break;
        }
    }

    /**
     * Any direction toggles the setting shown; confirming applies it, backing out drops it.
     */
    public static void handleChoiceKey(int key) {
        switch (key) {
        case 0:
        case 1:
        case 2:
        case 3:
            soundSetting = soundSetting > 0 ? 0 : 1;
            break;
        case 4:
        case 30:
            GameCanvas.sound = soundSetting;
            if (soundSetting > 0) {
                GameCanvas.playMusic("bgm1.mid");
                GameCanvas.midiPlayer.restart();
            } else {
                GameCanvas.stopMusic();
            }
            choicePanel = null;
            break;
        case 31:
            choicePanel = null;
            break;
        }
    }
}
