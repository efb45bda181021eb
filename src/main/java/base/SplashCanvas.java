/*
 * Plays the opening splash on its own thread before the game starts: a title screen, a sound on or
 * off question and a logo animation. When it ends it frees its images and calls startApp again
 * with dispGLogo set, so the MIDlet launches the game. run advances the states every 85 ms and
 * repaints, while paint draws the state and advances frame, so the thresholds in run count painted
 * frames. hideNotify and showNotify save the state and divert to a resume screen that waits for a
 * key.
 */
package base;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.FontMetrics;
import unnamed.GraphicsUtil;

public final class SplashCanvas extends Canvas implements Runnable
{
	/**
	 * logos[1] is the main logo on the title screens; all three are drawn side by side in the last
	 * animation stage.
	 */
	private Image[] logos;
	
	/**
	 * Images that the animation table picks by index 0 to 2.
	 */
	private Image[] mobileLogos;

	private Image soundPrompt;
	
	private Image textImage;
	
	private Image title;

	private Image background;
	
	private boolean running;
	
	// Volatile: run spins on it while the canvas is hidden, and showNotify sets it on another thread.
	private volatile boolean paused = false;
	
	/**
	 * 0 title, 1 sound question, 2 animation, 3 finished, 4 resume screen.
	 */
	private byte state;
	/**
	 * State to return to from the resume screen; -1 means none is pending.
	 */
	private byte savedState = -1;

    private int frame;
    /**
     * Animation step within state 2, from 0 to 3; each step resets frame when it ends.
     */
    private int stage;
    
    /**
     * Static, so the sound answer outlives this canvas; it decides whether the splash tune plays.
     */
    private static boolean musicAllowed = false;

    private boolean logoFirst;
    
    /**
     * x centres of the three logos, plus the left edge of the text image at index 3, all before
     * the 72-pixel shift in paint.
     */
    private int[] xPositions = {35, 88, 140, 62};

    /**
     * One row per frame of animation stage 2 and one column per logo. A value of 0 or more draws
     * that mobileLogos image, -2 draws the logo 6 pixels low, -3 on the centre line, -4 2 pixels
     * high, and -1 draws nothing. Its 15 rows set the length of stage 2.
     */
    private int[][] sequence = {
            {-1, -1, -1},
            {-1, 0, -1},
            {-1, -1, -1},
            {-1, 0, 1},
            {1, -1, 2},
            {2, 0, 1},
            {1, -1, 2},
            {-1, -2, 0},
            {0, -4,-1},
            {-1, -3, 0},
            {-2, -3, -1},
            {-4, -3, 0},
            {-3, -3, -1},
            {-3, -3, -2},
            {-3, -3, -3}
    };

    /**
     * Pixels per frame of the slide in stage 1, and half the drop used by the -2 entries.
     */
    private int spacing = 3;
    private int screenWidth;
    private int screenHeight;
    private int lastKey;
    private Player midiPlayer;
    private MainMidlet midlet;
    private Thread loopThread;
	
	/**
	 * A failed image load is swallowed, leaving that field null; the loop thread starts only after
	 * the canvas is made current.
	 */
	public final void start(final boolean firstLogo, final Display display, final MainMidlet midlet) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
        logoFirst = true;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        running = true;
        try {
            logos = new Image[3];
            logos[0] = Image.createImage("/g+/cplogo.png");
            logos[1] = Image.createImage("/g+/logo.png");
            logos[2] = Image.createImage("/g+/splogo.png");
            
            mobileLogos = new Image[3];
            mobileLogos[0] = Image.createImage("/g+/logoM.png");
            mobileLogos[1] = Image.createImage("/g+/logoM0.png");
            mobileLogos[2] = Image.createImage("/g+/logoM1.png");
            
            textImage = Image.createImage("/g+/str.png");
            soundPrompt = Image.createImage("/g+/soundAsk.png");
            title = Image.createImage("/g+/title.png");
            background = Image.createImage("/g+/bg.png");
        }
        catch (Exception ex) {}
        display.setCurrent(this);
        loopThread = new Thread(this);
        loopThread.start();
	}
	
    //黑色背景
	private void clearScreen(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth,screenHeight);
	}
	
	protected final void paint(final Graphics graphics) {
        // The size is read on each paint, so the layout follows the current canvas size.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        switch (state) {
        case 0:
            clearScreen(graphics);
            graphics.drawImage(title, screenWidth/2, 15, 17);
            // Anchor 17 is HCENTER|TOP: the logo is centred, with its bottom 5 pixels above the
            // band the prompt takes at the bottom.
            graphics.drawImage(logos[1], screenWidth/2, (screenHeight-soundPrompt.getHeight() - 5 - logos[1].getHeight()), 17);
            break;
        case 1:
            clearScreen(graphics);
            graphics.drawImage(title, screenWidth/2, 15, 17);
            graphics.drawImage(logos[1], screenWidth/2, (screenHeight-soundPrompt.getHeight() -5-logos[1].getHeight()), 17);
            // Anchor 36 is LEFT|BOTTOM, which pins the prompt to the bottom-left corner.
            graphics.drawImage(soundPrompt, 0, screenHeight, 36);
            break;
        case 2:
            clearScreen(graphics);
            graphics.drawImage(background, screenWidth/2, screenHeight/2, 3);
            // The whole animation is shifted 72 pixels right and shifted back afterwards, so
            // drawing outside it is not moved.
            graphics.translate(72, 0);
            switch (stage) {
            
            case 0:
                graphics.drawImage(logos[1],xPositions[0], (screenHeight)/2, 3);
                graphics.drawImage(textImage, xPositions[3], (screenHeight)/2, 6);
                break;
                 
            case 1:
                // The logo and text slide down by spacing each frame: frames 0, 1 and 2 give 0, 3
                // and 6 pixels.
                graphics.drawImage(logos[1],xPositions[0], (screenHeight)/2 + spacing*frame, 3);
                graphics.drawImage(textImage, xPositions[3], (screenHeight)/2 + spacing*frame, 6);
                break;
                
            case 2:
                // The bound on frame stops a paint that comes before run has left stage 2 from
                // reading past the table.
                for (int i = 0; i < 3 && frame < sequence.length; i++)
                {
                    if (sequence[frame][i] >= 0)
                        graphics.drawImage(mobileLogos[sequence[frame][i]], xPositions[i], (screenHeight)/2, 3);
                    else if (sequence[frame][i] == -2)
                    graphics.drawImage(logos[i], xPositions[i], (screenHeight)/2 + (spacing<<1), 3);
                    else if (sequence[frame][i] == -3)
                    graphics.drawImage(logos[i], xPositions[i], (screenHeight)/2, 3);
                    else if (sequence[frame][i] == -4)
                    graphics.drawImage(logos[i], xPositions[i], (screenHeight)/2 - 2, 3);
                }
                break;
            case 3:
                for (int i = 0; i < 3; i++)
                    graphics.drawImage(logos[i], xPositions[i], (screenHeight)/2, 3);

                break;
                
            }

            graphics.translate(-72, 0);
            break;
        	
        case 4:
            // The resume screen returns before frame++, so frame does not advance while it is
            // shown.
            GraphicsUtil.fillScreen(graphics, 0);
            GraphicsUtil.drawString(graphics, "\u63095\u952e\u7ee7\u7eed", 160, (240 - FontMetrics.fontHeight) / 2, 17);
            return;
        }
        frame++;
    }

	public final void keyPressed(final int lastKey) {
		this.lastKey = lastKey;
	}

	/**
	 * The state is saved only outside state 4, so hiding the resume screen again keeps the first
	 * saved state.
	 */
	protected final void hideNotify() {
		this.paused = true;
        if (state != 4) {
            this.savedState = this.state;
            if (musicAllowed) {
                this.stopMusic();
            }
        }
	}
	protected final void showNotify() {
		this.paused = false;
        // Any saved state sends the canvas to the resume screen instead of continuing where it
        // was.
        if (savedState != -1) {
            this.state = 4;
        }
	}
	
	public final void run() {
        while (running) {
            if (paused)
                continue;
            final long tickStart = System.currentTimeMillis();
			
        	switch (this.state) {
            case 0: {
            	// The title stays for 20 frames, then goes to the sound question, because start
            	// sets logoFirst.
            	if (this.frame >= 20) {
                    if (this.logoFirst) {
                        this.state = 1;
                    }
                    else {
                        this.state = 2;
                    }
                    
                    this.frame = 0;
                    this.lastKey = 0;
                }
                break;
            }
            case 1: {
                // 左软键开启声音，右软键关闭声音
                boolean answered;
                // Each answer matches three key codes and any other key leaves the question open;
                // lastKey is cleared afterwards so the answering key is not seen again.
                if (this.lastKey != -6 && this.lastKey != -21 && this.lastKey != 21) {
                    if (this.lastKey == -7 || this.lastKey == -22 || this.lastKey == 22) {
                        musicAllowed = (SoundPlayer.enabled = false);
                        answered = true;
                    } else {
                        answered = false;
                    }
                } else {
                    musicAllowed = (SoundPlayer.enabled = true);
                    answered = true;
                }
                if (answered) {
                    this.frame = 0;
                    this.state = 2;
                    this.lastKey = 0;
                }
                break;
            }
            case 2: {
                if (this.midiPlayer == null && musicAllowed) {
                    this.playMusic();
                }
                switch (this.stage) {
                    case 0: {
                        // The stages last 8, 3, 15 and 20 frames; the last one moves to state 3,
                        // which ends the loop.
                        if (this.frame >= 8) {
                        	this.frame = 0;
                        	this.stage = 1;
                        }
                        break;
                    }
                    case 1: {
                        if (this.frame >= 3) {
                        	this.frame = 0;
                        	this.stage = 2;
                        }
                        break;
                    }
                    case 2: {
                        if (this.frame >= this.sequence.length) {
                        	this.frame = 0;
                        	this.stage = 3;
                        }
                        break;
                    }
                    case 3: {
                        if (this.frame >= 20) {
                        	this.frame = 0;
                        	this.state = 3;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
            	this.running = false;
            	break;
            }
            case 4: {
                // Resuming restarts the tune first if hiding stopped it, then restores the saved
                // state and clears savedState.
                if (this.lastKey == KEY_NUM5 || this.lastKey == -5 || this.lastKey == -20 || this.lastKey == 20 || this.lastKey == 103) {
                    if (this.midiPlayer == null && musicAllowed) {
                        this.playMusic();
                    }
                    this.state = this.savedState;
                    this.savedState = -1;
                }
                break;
            }
        }
        this.repaint();
        final long spent = System.currentTimeMillis() - tickStart;
        // Each tick is paced to 85 ms: 20 ms of work leaves a 65 ms sleep, and longer work skips
        // the sleep.
        if (spent < 85L) {
            try {
                Thread.sleep(85L - spent);
            }
            catch (Exception ex) {}
        }
    }
        
        // After the loop, the images are released and the tune is stopped, so the game starts
        // without them.
        for (int i = 0; i < 3; i++) {
            logos[i] = null;
            mobileLogos[i] = null;
        }
        logos = null;
        mobileLogos = null;
        soundPrompt = null;
        textImage = null;
        title = null;
        background = null;
        if (midiPlayer != null) {
            this.stopMusic();
        }
        try {
            MainMidlet.dispGLogo = true;
            this.midlet.startApp();
        }
        catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }
	
	private void playMusic() {
        final InputStream stream = "".getClass().getResourceAsStream("/g+/sound.mid");
        try {
            this.midiPlayer = Manager.createPlayer(stream, "audio/midi");
            this.midiPlayer.realize();
            this.midiPlayer.prefetch();
            // A loop count of 1 plays the tune once.
            this.midiPlayer.setLoopCount(1);
            this.midiPlayer.start();
        }
        catch (Exception ex) {}
    }
	private void stopMusic() {
        try {
            // Only a STARTED player is stopped before it is released.
            if (this.midiPlayer.getState() == Player.STARTED) {
                this.midiPlayer.stop();
            }
            // Nulling the player after release lets run start a new tune later.
            this.midiPlayer.deallocate();
            this.midiPlayer.close();
            midiPlayer = null;
        }
        catch (Exception ex) {}
    
}

}
