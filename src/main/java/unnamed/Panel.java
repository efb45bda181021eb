/*
 * Builds a screen panel from a binary record and draws it each frame on a 320 by 240 screen. The
 * constructor reads the header and the part records, then calls layout to place the panel by its
 * alignment code. paint uses the same code to decide whether parts show and how far they slide,
 * draws them clipped to the panel, adds decoration and restores the full-screen clip. Panels share
 * static slide offsets and read, and in places write, GameScreen and Flow.screen state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import base.Flow;
import base.GameCanvas;
import base.GameScreen;
import base.Mob;
import base.Npc;

public final class Panel {

	public static Hashtable imageCache;

	public static Hashtable frameCache;

	public static Hashtable textCache;

	public int alignment;

	private int x;

	public int y;

	private int width;

	public int height;

	private Widget[] parts;

	public boolean hidden;

	private static Image optionImage;

	/**
	 * Slot 0 is the slide of alignment-1 panels and slot 1 that of alignment-3 panels; being
	 * static, every panel with that alignment advances the same counter on each paint.
	 */
	private static int[] scrollOffsets;

	static {

		Panel.imageCache = new Hashtable();
		Panel.frameCache = new Hashtable();
		Panel.textCache = new Hashtable();

		Panel.optionImage = GraphicsUtil.loadImage("/other/opt.png");

		Panel.scrollOffsets = new int[2];
	}

	/**
	 * Field order must match the stream: five shorts of header, an unsigned part count, then per
	 * part four shorts, two bytes, an int and any type-specific extra. On IOException the trace is
	 * printed and layout is skipped, so fields keep whatever was read.
	 */
	public Panel(final DataInputStream in) {
		try {
			this.alignment = in.readShort();
			this.x = in.readShort();
			this.y = in.readShort();
			this.width = in.readShort();
			this.height = in.readShort();
			final int numParts = in.readUnsignedByte();
			this.parts = new Widget[numParts];
			for (int i = 0; i < numParts; ++i) {
				this.parts[i] = new Widget();
				this.parts[i].x = in.readShort();
				this.parts[i].y = in.readShort();
				this.parts[i].width = in.readShort();
				this.parts[i].height = in.readShort();
				this.parts[i].type = in.readByte();
				this.parts[i].style = in.readByte();
				this.parts[i].resourceId = in.readInt();
				// Only types 2 and 3 consume an extra int; any other type reads nothing more
				// before the next part record.
				switch (this.parts[i].type) {
				case 1: {
					this.parts[i].init();
					break;
				}
				case 2: {
					this.parts[i].value = in.readInt();
					// The sprite takes the part's rectangle so it draws inside the part's box.
					this.parts[i].sprite = GameData.load((short) this.parts[i].resourceId, 0);
					this.parts[i].sprite.x = this.parts[i].x;
					this.parts[i].sprite.y = this.parts[i].y;
					this.parts[i].sprite.width = this.parts[i].width;
					this.parts[i].sprite.height = this.parts[i].height;
					break;
				}
				case 3: {
					this.parts[i].value = in.readInt();
					break;
				}
				}
			}
			this.layout();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Centering uses 320 - width >> 1, which is (320 - width) / 2 because subtraction binds
	 * tighter than the shift: width 200 gives x 60. Codes that set only one coordinate, and 31 or
	 * unlisted codes, keep the values read from the stream.
	 */
	protected final void layout() {
		switch (this.alignment) {
		case 1: {
			this.y = GameCanvas.frames;
			break;
		}
		case 2: {
			this.x = 320 - this.width;
			this.y = GameCanvas.frames;
			break;
		}
		case 3: {
			// With height 40 and frames 10, y becomes 240 - 10 - 40 = 190.
			this.x = 320 - this.width >> 1;
			// Bottom edge sits GameCanvas.frames above the screen's lower edge.
			this.y = 240 - GameCanvas.frames - this.height;
			break;
		}
		case 29: {
			this.x = 320 - this.width >> 1;
			break;
		}
		case 4:
		case 17:
		case 18:
		case 19:
		case 24:
		case 27:
		case 32:
		case 101:
		case 103: {
			this.x = 320 - this.width >> 1;
			this.y = 240 - this.height >> 1;
			break;
		}
		case 5: {
			this.x = 320 - this.width >> 1;
			break;
		}
		case 15:
		case 20:
		case 25: {
			this.x = 320 - this.width >> 1;
			this.y = 240 - this.height >> 1;
			break;
		}
		case 6: {
			this.x = 320 - this.width >> 1;
			this.y = 240 - this.height >> 1;
			break;
		}
		case 7: {
			this.x = 320 - this.width >> 1;
			this.y = 240 - this.height >> 1;
			break;
		}
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 21:
		case 22:
		case 23:
		case 28: {
			this.x = 320 - this.width >> 1;
			this.y = 240 - this.height >> 1;
			break;
		}
		case 31: {
			break;
		}
		}
	}

	/**
	 * Width of the first type-2 part with resource 46, or 0 when there is none.
	 */
	public final int getOffsetX(final int i) {
		int n = 0;
		for (int j = 0; j < this.parts.length; ++j) {
			if (this.parts[j].type == 2 && this.parts[j].resourceId == 46) {
				n = this.parts[j].width;
				break;
			}
		}
		return n;
	}

	/**
	 * Height of that same part, or 0 when there is none.
	 */
	public final int getOffsetY(final int i) {
		int n = 0;
		for (int j = 0; j < this.parts.length; ++j) {
			if (this.parts[j].type == 2 && this.parts[j].resourceId == 46) {
				n = this.parts[j].height;
				break;
			}
		}
		return n;
	}

	public final void updateGridCursor(final int i) {
		for (int j = 0; j < this.parts.length; ++j) {
			if (this.parts[j].type == 2 && this.parts[j].resourceId == 25) {
				// Reads cell size from metrics 0 and 1 and gaps from 2 and 3 of the first type-2
				// part with resource 25.
				final int cellWidth = this.parts[j].sprite.cellMetrics[0];
				final int cellHeight = this.parts[j].sprite.cellMetrics[1];
				final int gapX = this.parts[j].sprite.cellMetrics[2];
				final int gapY = this.parts[j].sprite.cellMetrics[3];
				// slots are laid out in rows of 7 cells
				GameScreen.gridCursorX = this.x + this.parts[j].x + GameScreen.menuCursor[GameScreen.selectedTab] % 7 * (cellWidth + gapX);
				// Cursor 9 with cell width 20 and gap 2 gives column 2, row 1, so x is panel x +
				// part x + 44.
				GameScreen.gridCursorY = this.y + this.parts[j].y + GameScreen.menuCursor[GameScreen.selectedTab] / 7 * (cellHeight + gapY);
				break;
			}
		}
	}

	/**
	 * Lays the panel out again as alignment mode.
	 */
	public final void setMode(final int mode) {
		this.alignment = mode;
		// layout overwrites only the coordinates the new mode sets, so a mode that leaves x or y
		// alone keeps the position from the previous mode.
		this.layout();
	}

	public final void paint(final Graphics graphics) {
		// A hidden panel returns before the clip reset at the end.
		if (this.hidden) {
			return;
		}
		// drawParts decides whether parts are drawn. slide is the vertical slide applied to them.
		boolean drawParts = true;
		int slide = 0;
		switch (this.alignment) {
		case 31: {
			drawParts = false;
			break;
		}
		case 1: {
			// While panel 0 is open the offset grows by 2 per paint toward height, moving parts up
			// out of the clip; once closed it shrinks back to 0.
			if (Flow.screen.isPanelOpen(0)) {
				if (Panel.scrollOffsets[0] < this.height) {
					Panel.scrollOffsets[0] += 2;
				}
			} else if (Panel.scrollOffsets[0] > 0) {
				Panel.scrollOffsets[0] -= 2;
			}
			slide = -Panel.scrollOffsets[0];
			break;
		}
		case 2: {
			// Parts show only while the target is a live Mob in state 0 or an active live Npc.
			if (GameScreen.player.target == null) {
				drawParts = false;
				break;
			}
			if (GameScreen.player.target instanceof Mob) {
				final Mob target = (Mob) GameScreen.player.target;
				if (target.state == 0 && !target.dead) {
					break;
				}
				drawParts = false;
				break;
			}
			// Any selection that is not a Mob must be an Npc, or this cast throws.
			final Npc npc = (Npc) GameScreen.player.target;
			if (npc.active && !npc.dead) {
				break;
			}
			drawParts = false;
			break;
		}
		case 3: {
			// Same slide as case 1 but downward, driven by panel 1.
			if (Flow.screen.isPanelOpen(1)) {
				if (Panel.scrollOffsets[1] < this.height) {
					Panel.scrollOffsets[1] += 2;
				}
			} else if (Panel.scrollOffsets[1] > 0) {
				Panel.scrollOffsets[1] -= 2;
			}
			slide = Panel.scrollOffsets[1];
			// The icon is drawn before the panel clip is set and moves down with the slide.
			GameData.icons[GameData.iconIndex].draw(graphics, this.width >> 1, slide + 225);
			break;
		}
		case 26: {
			if (GameScreen.rewards.size() <= 0) {
				drawParts = false;
				break;
			}
			break;
		}
		case 5: {
			if (GameScreen.messages.size() <= 0) {
				drawParts = false;
				break;
			}
			break;
		}
		case 7: {
			final String text = Flow.screen.bannerText;
			final int stringWidth = FontMetrics.font.stringWidth(Flow.screen.bannerText);
			// After the assignment the inner check always holds, so the first wider banner sets
			// widthFixed and maxWidth then stops growing.
			if (Flow.screen.maxWidth < stringWidth && !Flow.screen.widthFixed) {
				Flow.screen.maxWidth = stringWidth;
				if (Flow.screen.maxWidth >= stringWidth) {
					Flow.screen.widthFixed = true;
				}
			}
			// Overwrites the laid-out x and y, so the parts below are drawn and clipped at the
			// banner position.
			this.x = 320 - stringWidth >> 1;
			this.y = 240 - FontMetrics.fontHeight >> 1;
			graphics.setClip(this.x, this.y, stringWidth, FontMetrics.fontHeight);
			// The text is clipped to one line and shifted down by tickCounter, so it slides out of
			// view as the counter grows.
			GraphicsUtil.drawString(graphics, text, this.x, this.y + Flow.screen.tickCounter, 0);
			break;
		}
		}
		if (drawParts) {
			// The clip stays at the resting bounds while parts shift by slide, so a sliding panel
			// shows only the part still inside them.
			graphics.setClip(this.x, this.y, this.width, this.height);
			for (int i = 0; i < this.parts.length; ++i) {
				this.parts[i].paint(graphics, this.x, this.y + slide);
			}
		}
		switch (this.alignment) {
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 21: {
			break;
		}
		case 22: {
			break;
		}
		case 23: {
			final int width = Panel.optionImage.getWidth();
			final int height = Panel.optionImage.getHeight();
			// The option image is centered horizontally and drawn twice, once 2 pixels below the
			// top edge and once 5 pixels above the bottom edge, over the parts.
			final int x = this.x + (this.width - width >> 1);
			final int top = this.y + 2;
			GraphicsUtil.drawRegion(graphics, Panel.optionImage, x, top, 0, 0, width, height, 6);
			final int bottom = this.y + this.height - height - 5;
			GraphicsUtil.drawRegion(graphics, Panel.optionImage, x, bottom, 0, 0, width, height, 4);
			break;
		}
		}
		// What is drawn after a panel is not cut to it.
		graphics.setClip(0, 0, 320, 240);
	}
}
