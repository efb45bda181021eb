/*
 * Full-screen MIDP canvas that turns key events into bit masks, converts a per-frame snapshot of
 * those masks into one logical key code, draws whichever screen the shared Flow state selects, and
 * owns the MIDI player. keyPressed and keyReleased collect bits in the live fields, and shiftKeys
 * copies them into the snapshot that pollKey reads, so a frame's input reaches pollKey only after
 * shiftKeys runs. paint checks overlays in a fixed priority (help, quit, save warning, hidden,
 * paused) before it dispatches on Flow.currentState, and it sets Flow.painted on every way out.
 * Hiding the canvas pauses the game, stops music and drops all key state.
 */
package base;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.FontMetrics;
import unnamed.GraphicsUtil;

public final class GameCanvas extends Canvas {
	/**
	 * Bits of keys that are down now: set on press and cleared only on release or by clearKeys, so
	 * they survive shiftKeys.
	 */
	private static int heldKeys = 0;
	/**
	 * Bits pressed since the last shiftKeys, which empties them so that each press is reported for
	 * one frame.
	 */
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	/**
	 * Snapshots taken by shiftKeys; isPressed, wasHeld and so pollKey read only these, never the
	 * live fields.
	 */
	private static int prevHeldKeys = 0;
	private static int prevPressedKeys = 0;
	public static boolean enabled;
	public static boolean keyEnabled = true;
	public static int transitionStyle = 0;
	/**
	 * pollKey returns this once, then resets it to -1, when its flag is true and enabled is false.
	 */
	public static int pendingKey = -1;
	/**
	 * When not -1, pollKey reports only this code and turns every other result into -1.
	 */
	public static int lockedKey = -1;
	/**
	 * While this equals 30, pollKey ignores mask 262144, so code 30 cannot be produced.
	 */
	public static int stage;
	public static SoundPlayer midiPlayer;
	public static int sound = 0;
	public static int frames = 0;

	public GameCanvas() {
		this.setFullScreenMode(true);
		enabled = true;
	}

	public static final boolean isPressed(int mask) {
		return (prevPressedKeys & mask) != 0;
	}

	private static boolean wasHeld(int mask) {
		return (prevHeldKeys & mask) != 0;
	}

	/**
	 * Unlike isPressed, this reads the live held bits rather than the snapshot.
	 */
	public static final boolean isHeld() {
		return heldKeys != 0;
	}

	public static final int getKey() {
		return pollKey(true);
	}

	/**
	 * Returns -1 when keys are disabled. Otherwise it takes the first match in a fixed chain: new
	 * presses of four mask pairs give 0 to 3 and of 64|32768 give 4, the same four pairs held give
	 * 5 to 8, and then come the single keys, with 999 for any key still down that matched nothing.
	 * Each pair joins two sources from mapKeyCode; for example 2048|8 is raw code 1 plus digit 2.
	 */
	public static final int pollKey(boolean stopAudio) {
		int key = -1;
		if (!keyEnabled) {
			key = -1;
		} else if (stopAudio && !enabled) {
			if (pendingKey >= 0) {
				int pending = pendingKey;
				pendingKey = -1;
				return pending;
			} else {
				return -1;
			}
		} else {
			// New presses of the directions win over held ones
			if (isPressed(2048 | 8)) {
				key = 0;
			} else if (isPressed(4096 | 512)) {
				key = 1;
			} else if (isPressed(8192 | 32)) {
				key = 2;
			} else if (isPressed(16384 | 128)) {
				key = 3;
			} else if (isPressed(64 | 32768)) {
				key = 4;
			} else if (wasHeld(2048 | 8)) {
				key = 5;
			} else if (wasHeld(4096 | 512)) {
				key = 6;
			} else if (wasHeld(8192 | 32)) {
				key = 7;
			} else if (wasHeld(16384 | 128)) {
				key = 8;
			} else if (isPressed(4)) {
				key = 10;
			} else if (wasHeld(64 | 32768)) {
				key = 9;
			} else if (isPressed(16)) {
				key = 11;
			} else if (wasHeld(16)) {
				key = 14;
			} else if (isPressed(256)) {
				key = 12;
			} else if (isPressed(1024)) {
				key = 13;
			} else if (isPressed(65536)) {
				key = 20;
			} else if (isPressed(131072)) {
				key = 21;
			} else if (isPressed(262144) && stage != 30) {
				key = 30;
			} else if (isPressed(524288)) {
				key = 31;
			} else if (isPressed(2)) {
				key = 99;
			} else if (isHeld()) {
				key = 999;
			}

			// Example: with lockedKey 11, a frame whose result is 0 gives -1, while a result of 11
			// passes through.
			if (lockedKey != -1 && lockedKey != key) {
				key = -1;
			}

			return key;
		}
		return key;
	}

	public static final void clearKeys() {
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		prevHeldKeys = 0;
		prevPressedKeys = 0;
	}

	/**
	 * Call once per frame before pollKey; heldKeys is left intact so the held-key codes carry on
	 * across frames.
	 */
	public static final void shiftKeys() {
		prevPressedKeys = pressedKeys;
		prevHeldKeys = heldKeys;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	// Maps a raw key code (soft keys come in negative) to its bit mask
	private static final int mapKeyCode(int keyCode) {
		// Negating first gives a negative code and its positive value the same mask.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		int mask = 0;
		if (keyCode == KEY_POUND) {
			mask = 131072;
		} else if (keyCode == KEY_STAR) {
			mask = 65536;
		} else if (keyCode == KEY_NUM5) {
			mask = 32768;
		} else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Digits become single bits 1 << (code - 47): KEY_NUM0 (48) gives 2 and KEY_NUM9 (57)
			// gives 1024, while KEY_NUM5 is caught earlier and never reaches this branch.
			mask = 1 << keyCode - 47;
		} else if (keyCode == 5) {
			mask = 32768;
		} else if (keyCode == 6) {
			mask = 262144;
		} else if (keyCode == 7) {
			mask = 524288;
		} else if (keyCode == 1) {
			mask = 2048;
		} else if (keyCode == 2) {
			mask = 4096;
		} else if (keyCode == 3) {
			mask = 8192;
		} else if (keyCode == 4) {
			mask = 16384;
		} else if (keyCode == 114) {
			mask = 4;
		} else if (keyCode == 109) {
			mask = 2;
		} else if (keyCode == 116) {
			mask = 8;
		} else if (keyCode == 121) {
			mask = 16;
		} else if (keyCode == 102) {
			mask = 32;
		} else if (keyCode == 103) {
			mask = 64;
		} else if (keyCode == 104) {
			mask = 128;
		} else if (keyCode == 118) {
			mask = 256;
		} else if (keyCode == 98) {
			mask = 512;
		} else if (keyCode == 110) {
			mask = 1024;
		} else if (keyCode == 117) {
			mask = 65536;
		} else if (keyCode == 106) {
			mask = 131072;
		}

		// Unmapped codes give 0, which changes no bits in keyPressed or keyReleased.
		return mask;
	}

	public static void playMusic(String path) {
		// stopMusic always leaves midiPlayer null, so every call builds a fresh player.
		stopMusic();
		if (midiPlayer == null) {
			midiPlayer = new SoundPlayer();
			midiPlayer.play(path, "audio/midi", -1);
		}

	}

	public static void stopMusic() {
		if (midiPlayer != null) {
			midiPlayer.stop();
			midiPlayer.close();
			midiPlayer = null;
		}

	}

	protected final void keyPressed(int keyCode) {
		int mask = mapKeyCode(keyCode);
		pressedKeys |= mask;
		heldKeys |= mask;
	}

	protected final void keyReleased(int keyCode) {
		int mask = mapKeyCode(keyCode);
		releasedKeys |= mask;
		// Only the held bit is cleared and pressedKeys stays set, so a press and release inside
		// one frame is still reported after the next shiftKeys.
		heldKeys &= ~mask;
	}

	private static void drawQuitDialog(Graphics g) {
		GraphicsUtil.drawDialog(g, "是否退出游戏", "确认", "取消", true, 10, 5, 320,
				240, FontMetrics.font, 0, 0, 16777215);
	}

	protected final void paint(Graphics g) {
		// Cleared first and set again on every return path, including after a caught exception, so
		// Flow can tell whether a paint finished.
		Flow.painted = false;

		g.setFont(FontMetrics.font);
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);

		if (Flow.helpOpen) {
			drawSplash(g);
			Flow.painted = true;
			return;
		}

		if (Flow.showQuit) {
			drawQuitDialog(g);
			Flow.painted = true;
			return;
		}

		if (Flow.showSaveWarning) {
			// The wrap width leaves one glyph of margin on each side; lines start one font height
			// down and are spaced fontHeight + 2 apart.
			String[] lines = GraphicsUtil.wrap(
					FontMetrics.font, "请及时保存游戏，以免因此操作导致游戏进度丢失，确定返回主菜单，取消返回游戏",
					320 - 2 * FontMetrics.glyphWidth);
			GraphicsUtil.clearArea(g, 0, 0, 320, 240);
			g.setColor(16777215);

			for (int i = 0; i < lines.length; ++i) {
				g.drawString(lines[i], FontMetrics.glyphWidth,
						FontMetrics.fontHeight
								+ i * (FontMetrics.fontHeight + 2),
						0);
			}

			GraphicsUtil.drawDialog(g, null, "确认", "取消", true, 10, 5, 320, 240,
					FontMetrics.font, 0, 0, 16777215);
			Flow.painted = true;
			return;
		}

		// While hidden, nothing but the black fill is drawn.
		if (Flow.hidden) {
			Flow.painted = true;
			return;
		}
		
		if (Flow.paused) {
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			
			final String pause = "游戏暂停";
			// Centres the text; for example, four characters at a glyphWidth of 12 give (320 - 48)
			// >> 1 = 136.
			int pauseLeft = (320 - pause.length() * FontMetrics.glyphWidth) >> 1;
			int pauseTop = (240 - FontMetrics.fontHeight) >> 1;
			g.setColor(0xFFFFFF);
			
			if (!Flow.resuming) {
				g.drawString(pause, pauseLeft, pauseTop, 0);
				
				final String resume = "恢复游戏";
				GraphicsUtil.drawText(g, resume, 320 
						- resume.length() * FontMetrics.glyphWidth,
						240 - FontMetrics.fontHeight, 0);
			} else {
				// dotIndex advances on each repaint and wraps after the last entry, so starting
				// from 0 the first frame shows "..", and the animation speed follows the repaint
				// rate.
				if (dotIndex < dots.length - 1) {
					++dotIndex;
				} else {
					dotIndex = 0;
				}
				g.drawString("恢复中" + dots[dotIndex], pauseLeft, pauseTop, 0);
			}

			Flow.painted = true;
			return;
		}

		// Exceptions from menu or screen rendering are printed and swallowed, so painted is still
		// set below.
		try {
			switch (Flow.currentState) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (Flow.menu != null) {
					Flow.menu.render(g);
				}
				break;
			case 9:
				drawQuitDialog(g);
				break;
			case 15:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 27:
			case 31:
			case 32:
			case 36:
				if (Flow.screen != null) {
					Flow.screen.paint(g);
				}
				break;	
			case 38:
				drawSplash(g);
				Flow.painted = true;
				return;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Flow.painted = true;
	}

	protected final void hideNotify() {
		Flow.hidden = true;
		// paused stays set after showNotify, so the pause screen appears when the canvas returns.
		Flow.paused = true;
		stopMusic();
		// Clearing keys keeps keys that were down at hide time from being reported as held
		// afterwards.
		clearKeys();
	}

	protected final void showNotify() {
		Flow.hidden = false;
	}

	private static void drawSplash(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);

		if (Flow.background != null) {
			// Centres the image; a picture larger than the screen gets a negative offset and is
			// cut off by the clip that paint sets.
			int x = ((320 - Flow.background.getWidth()) >> 1);
			int y = ((240 - Flow.background.getHeight()) >> 1);

			g.drawImage(Flow.background, x, y, 0);
		}

		g.setColor(0);
		// Every title line uses the left edge computed from the first line's length, starting at y
		// 140 and one font height apart.
		int left = (320 - titleLines[0].length() * FontMetrics.glyphWidth) >> 1;
		int top = 140;
		for (int i = 0; i < titleLines.length; i++) {
			GraphicsUtil.drawText(g, titleLines[i], left, top + i * FontMetrics.fontHeight, 0);
		}

		GraphicsUtil.drawText(g, "确认", 5, 240 - FontMetrics.fontHeight, 0);
		// The right label is placed as two glyphs wide with a 5-pixel margin, mirroring the left
		// label at x 5.
		GraphicsUtil.drawText(g, "退出", 320 - 2 * FontMetrics.glyphWidth - 5,
				240 - FontMetrics.fontHeight, 0);
	}

	/**
	 * Instance state for the resume animation drawn in paint.
	 */
	private String[] dots = { ".", "..", "..." };
	private int dotIndex;

	private static final String[] titleLines = { "更多精彩游戏", "尽在游戏频道",
			"wap.games.example" };
}
