/*
 * Drives the front-end screens for Flow states 0 to 3: two startup logos, the sound question, the
 * press-any-key title and the seven-entry main menu. update reads keys and moves Flow between
 * states, and render draws the screen for the same Flow.currentState. Images are loaded on demand
 * by loadLogos, prepareMenu and loadOverlays, and dropped by releaseImages and unload. In the
 * menu, an open overwrite, list or choice panel takes the key before menu navigation does.
 */
package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.FontMetrics;
import unnamed.GameData;
import unnamed.GraphicsUtil;

public final class ScreenController
{
    /**
     * Two logos drawn in state 0, indexed by logoIndex; index 0 is shown first.
     */
    private Image[] logos;
    /**
     * Menu art: [0] a strip tiled across the screen, [1] a side ornament drawn on both sides, [2]
     * a sheet of seven stacked menu frames, one per entry.
     */
    private Image[] dialogImages;
    private Image background;
    /**
     * Counts render calls in state 2 to blink the prompt; prepareMenu and unload reset it to 0.
     */
    private int blinkTicks;
    private int logoIndex;
    
    public final void releaseImages() {
        logos = null;
        dialogImages = null;
        System.gc();
    }
    
    public final void loadLogos() {
        logos = new Image[2];
        logos[1] = GraphicsUtil.loadImage("/other/logo");
        logos[0] = GraphicsUtil.loadImage("/other/logo_mobile");
        logoIndex = 0;
    }
    /**
     * Loads all three GameData parts, and loads the two title images only when they are missing,
     * so repeated calls keep the existing images.
     */
    public static void loadOverlays() {
        GameData.load(0);
        GameData.load(1);
        GameData.load(2);
        if (GameData.menuBackground == null) {
            GameData.menuBackground = GraphicsUtil.loadImage("/other/fm.png");
        }
        if (GameData.pressKeyImage == null) {
            GameData.pressKeyImage = GraphicsUtil.loadImage("/other/fm1.png");
        }
    }
    
    /**
     * Restarts bgm1 only when sound is on and the tune is not already playing, and loads the menu
     * images only when absent. Resetting blinkTicks makes the title prompt start hidden.
     */
    public final void prepareMenu() {
        // GameCanvas.sound > 0 means sound is on; the tune is only restarted when it is not
        // already playing.
        if (GameCanvas.sound > 0 && GameCanvas.midiPlayer != null && GameCanvas.midiPlayer.player.getState() != Player.STARTED) {
            GameCanvas.playMusic("bgm1.mid");
            GameCanvas.midiPlayer.restart();
        }
        if (GameData.menuBackground == null) {
            GameData.menuBackground = GraphicsUtil.loadImage("/other/fm.png");
        }
        if (dialogImages == null) {
            dialogImages = new Image[3];
            dialogImages[0] = GraphicsUtil.loadImage("/dia/r0");
            dialogImages[1] = GraphicsUtil.loadImage("/dia/r2");
            dialogImages[2] = GraphicsUtil.loadImage("/other/fmenu");
        }
        blinkTicks = 0;
    }
    
    /**
     * Releases the menu images and the shared menu background and stops the tune when sound is on;
     * entry 0 calls this before switching to state 15.
     */
    public final void unload() {
        dialogImages = null;
        background = null;
        GameData.menuBackground = null;
        blinkTicks = 0;
        if (GameCanvas.sound > 0 && GameCanvas.midiPlayer != null) {
            GameCanvas.midiPlayer.stop();
        }
        System.gc();
    }
    
    public final void update() {
        switch (Flow.currentState) {
            case 0: {
                // GameData is loaded one part per update. Part 0 on the first tick switches to the
                // second logo; part 1 on the next tick drops the logos and goes to state 1, so
                // each logo stays up for one tick plus its load time.
                switch (logoIndex) {
                    case 0: {
                        GameData.load(0);
                        logoIndex = 1;
                        return;
                    }
                    case 1: {
                        GameData.load(1);
                        logos = null;
                        Flow.goTo(1);
                        return;
                    }
                }
                return;
            }
            case 1: {
                // One key leaves sound off (sound 0); the other turns it on (sound 1) and
                // starts bgm1. Both load GameData part 2 first.
                if (GameCanvas.isPressed(524288)) {
                    GameData.load(2);
                    GameCanvas.sound = 0;
                    Flow.goTo(2);
                    GameCanvas.clearKeys();
                    return;
                }
                if (GameCanvas.isPressed(262144)) {
                    GameData.load(2);
                    GameCanvas.sound = 1;
                    GameCanvas.playMusic("bgm1.mid");
                    GameCanvas.midiPlayer.restart();
                    Flow.goTo(2);
                    GameCanvas.clearKeys();
                }
                return;
            }
            case 2: {
                // When sound was enabled on the splash screen and the splash has finished, sound
                // is switched on here and bgm1 restarts, so that answer carries into the game's
                // sound setting.
                if (GameCanvas.isHeld()) {
                    if (SoundPlayer.enabled && MainMidlet.dispGLogo) {
                        GameCanvas.sound = 1;
                        GameCanvas.playMusic("bgm1.mid");
                        GameCanvas.midiPlayer.restart();
                    }
                    Flow.goTo(3);
                    GameData.pressKeyImage = null;
                    GameCanvas.clearKeys();
                }
                return;
            }
            case 3: {
                final int key = GameCanvas.getKey();
                // Panels are checked in a fixed order and only the first open one gets the key;
                // menu movement is ignored while any panel is open.
                if (Flow.overwritePanel != null) {
                    Flow.handleOverwriteKey(key);
                    return;
                }
                if (Flow.listPanel != null) {
                    Flow.handleListKey(key);
                    return;
                }
                if (Flow.choicePanel != null) {
                    Flow.handleChoiceKey(key);
                    return;
                }
                // Keys 0 and 2 move up and keys 1 and 3 move down through entries 0 to 6, wrapping
                // at both ends: up from 0 gives 6 and down from 6 gives 0. Keys 4 and 30 choose
                // the highlighted entry.
                switch (key) {
                    case 0:
                    case 2: {
                        if (--Flow.menuIndex < 0) {
                            Flow.menuIndex = 6;
                            break;
                        }
                        break;
                    }
                    case 1:
                    case 3: {
                        if (++Flow.menuIndex == 7) {
                            Flow.menuIndex = 0;
                            break;
                        }
                        break;
                    }
                    case 4:
                    case 30: {
                        switch (Flow.menuIndex) {
                            case 0: {
                                unload();
                                Flow.goTo(15);
                                return;
                            }
                            case 1: {
                                // Entry 1 clears overwrite, selects slot 1 and opens panel 21
                                // after GameData has prepared it.
                                Flow.overwrite = false;
                                Flow.slot = 1;
                                GameData.prepareOverwrite();
                                Flow.overwritePanel = GameData.getPanel(21);
                                return;
                            }
                            case 2: {
                                // Entry 2 asks the platform to open the ExitUrl application
                                // property; any exception is printed and the menu stays up.
                                try {
                                    if (MainMidlet.instance.platformRequest(MainMidlet.instance.getAppProperty("ExitUrl"))) {
                                        // The phone handles the link only once the MIDlet exits.
                                        MainMidlet.instance.destroyApp(true);
                                    }
                                }catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return;
                            }
                            case 3: {
                                // Entry 3 stores the current sound level in Flow.soundSetting
                                // before it opens panel 22.
                                Flow.soundSetting = GameCanvas.sound;
                                Flow.choicePanel = GameData.getPanel(22);
                                return;
                            }
                            case 4: {
                                // Entries 4 and 5 open list panels 23 and 28, and GameData fills
                                // each one after it is set.
                                Flow.listPanel = GameData.getPanel(23);
                                GameData.prepareLoad();
                                return;
                            }
                            case 5: {
                                Flow.listPanel = GameData.getPanel(28);
                                GameData.loadAbout();
                                return;
                            }
                            case 6: {
                                Flow.goTo(9);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            default: {}
        }
    }
    
    public final void render(final Graphics graphics) {
        switch (Flow.currentState) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                if (logos != null && logos[logoIndex] != null) {
                    // Subtraction binds tighter than the shift, so a 200 by 100 logo is centred at
                    // (60, 70).
                    graphics.drawImage(logos[logoIndex], 320 - logos[logoIndex].getWidth() >> 1, 240 - logos[logoIndex].getHeight() >> 1, 0);
                    return;
                }
                break;
            }
            case 1: {
                GraphicsUtil.clearArea(graphics, 0, 0, 320, 240);
                GraphicsUtil.drawDialog(graphics, "\u5f00\u542f\u6e38\u620f\u58f0\u97f3\uff1f", "\u662f", "\u5426", true, 10, 5, 320, 240, FontMetrics.font, 0, 0, 16777215);
                return;
            }
            case 2: {
                if (GameData.menuBackground != null) {
                    graphics.drawImage(GameData.menuBackground, 0, 0, 0);
                }
                if (GameData.pressKeyImage != null) {
                    // The image bottom sits one font height above the screen bottom, which is the
                    // top of the blinking text below it.
                    final int imageX = 320 - GameData.pressKeyImage.getWidth() >> 1;
                    final int imageY = 240 - GameData.pressKeyImage.getHeight() - FontMetrics.fontHeight;
                    graphics.drawImage(GameData.pressKeyImage, imageX, imageY, 0);
                }
                // Centres the six-character prompt. With glyphWidth 12: (320 - 72) >> 1 = 124.
                final int textX = 320 - 6 * FontMetrics.glyphWidth >> 1;
                final int textY = 240 - FontMetrics.fontHeight;
                // 提示文字闪烁：前 10 帧隐藏，后 10 帧显示
                if (blinkTicks < 10) {
                    ++blinkTicks;
                    return;
                }
                if (blinkTicks < 20) {
                    ++blinkTicks;
                    graphics.setColor(16777215);
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", textX, textY, 0);
                    return;
                }
                // At 20 the counter resets and that frame draws no text, so one blink cycle spans
                // 21 render calls; the pace follows repaints, not a timer.
                blinkTicks = 0;
                return;
            }
            case 3: {
                GraphicsUtil.clearArea(graphics, 0, 0, 320, 240);
                if (GameData.menuBackground != null) {
                    graphics.drawImage(GameData.menuBackground, 0, 0, 0);
                }
                if (dialogImages != null) {
                    // The sheet holds seven equal frames. With a 280-pixel sheet each frame is 40
                    // high, so menuY is 240 - 40 - 22 = 178 and entry 2 is cut from y 80.
                    final int menuX = 320 - dialogImages[2].getWidth() >> 1;
                    final int menuY = 240 - dialogImages[2].getHeight() / 7 - 22;
                    // One tile more than fits is drawn so the strip reaches the right edge: a
                    // 48-wide tile gives 320 / 48 + 1 = 7 tiles, 336 pixels.
                    for (int tiles = 320 / dialogImages[0].getWidth() + 1, i = 0; i < tiles; ++i) {
                        graphics.drawImage(dialogImages[0], i * dialogImages[0].getWidth(), menuY - 2, 0);
                    }
                    // The ornament goes left of the menu, then again to its right with transform 2
                    // instead of 0.
                    GraphicsUtil.drawRegion(graphics, dialogImages[1], menuX - 14 - dialogImages[1].getWidth(), menuY + 6, 0, 0, dialogImages[1].getWidth(), dialogImages[1].getHeight(), 0);
                    GraphicsUtil.drawRegion(graphics, dialogImages[1], menuX - 19 + 148 + 5, menuY + 6, 0, 0, dialogImages[1].getWidth(), dialogImages[1].getHeight(), 2);
                    // Only the frame for Flow.menuIndex is drawn; an index outside 0 to 6 draws no
                    // frame.
                    for (int j = 0; j < 7; ++j) {
                        if (j == Flow.menuIndex) {
                            final int frameY = dialogImages[2].getHeight() / 7 * j;
                            GraphicsUtil.drawRegion(graphics, dialogImages[2], menuX, menuY, 0, frameY, dialogImages[2].getWidth(), dialogImages[2].getHeight() / 7, 0);
                            break;
                        }
                    }
                }
                // Panels paint after the menu so they cover it, in the same order in which update
                // gives them keys.
                if (Flow.overwritePanel != null) {
                    Flow.overwritePanel.paint(graphics);
                }
                if (Flow.listPanel != null) {
                    Flow.listPanel.paint(graphics);
                }
                if (Flow.choicePanel != null) {
                    Flow.choicePanel.paint(graphics);
                }
                break;
            }
            default: {}
        }
    }
    
}
