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

/**
 * Screen panel read from a binary layout stream. The static tables are shared by every panel.
 */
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

	private static int[] scrollOffsets;

	static {

		Panel.imageCache = new Hashtable();
		Panel.frameCache = new Hashtable();
		Panel.textCache = new Hashtable();

		Panel.optionImage = GraphicsUtil.loadImage("/other/opt.png");

		Panel.scrollOffsets = new int[2];
	}

	/**
	 * The field order is the stream format: five shorts, a part count, then one record per part.
	 * Only types 2 and 3 carry an extra trailing int, so any other type must add no bytes.
	 */
	public Panel(final DataInputStream in) {
		try {
			this.alignment = in.readShort();
			this.x = in.readShort();
			this.y = in.readShort();
			this.width = in.readShort();
			this.height = in.readShort();
			// The count is unsigned, so a panel holds 0 to 255 parts.
			final int numParts = in.readUnsignedByte();
			this.parts = new Widget[numParts];
			for (int i = 0; i < numParts; ++i) {
				(this.parts[i] = new Widget()).x = in.readShort();
				this.parts[i].y = in.readShort();
				this.parts[i].width = in.readShort();
				this.parts[i].height = in.readShort();
				this.parts[i].type = in.readByte();
				this.parts[i].style = in.readByte();
				this.parts[i].resourceId = in.readInt();
				switch (this.parts[i].type) {
				case 1: {
					this.parts[i].init();
					break;
				}
				case 2: {
					this.parts[i].value = in.readInt();
					final Widget c = this.parts[i];
					(c.sprite = GameData.load((short) c.resourceId, 0)).x = this.parts[i].x;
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
			// Runs only after every part has been read, and overrides x and y from the stream for
			// most alignments.
			this.layout();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Positions assume a 320x240 screen. Shift binds looser than minus, so 320 - width >> 1
	 * centres: a width of 200 gives x = 60.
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
			// Keeps the position read from the stream.
			break;
		}
		}
	}

	/**
	 * Returns the width of the first type 2 part with resource 46, or 0 if there is none. The
	 * argument is not read.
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

	/**
	 * Only the first type 2 part with resource 25 places the cursor. Pitch is cellMetrics[0] +
	 * cellMetrics[2] across and cellMetrics[1] + cellMetrics[3] down. Slot 9 lands in column 2,
	 * row 1.
	 */
	public final void updatePlayerPosition(final int i) {
		boolean b = false;
		for (int j = 0; j < this.parts.length; ++j) {
			if (this.parts[j].type == 2 && this.parts[j].resourceId == 25) {
				final int n = this.parts[j].sprite.cellMetrics[0];
				final int n2 = this.parts[j].sprite.cellMetrics[1];
				final int n3 = this.parts[j].sprite.cellMetrics[2];
				final int n4 = this.parts[j].sprite.cellMetrics[3];
				// slots are laid out in rows of 7 cells
				GameScreen.gridCursorX = this.x + this.parts[j].x + GameScreen.menuCursor[GameScreen.selectedTab] % 7 * (n + n3);
				GameScreen.gridCursorY = this.y + this.parts[j].y + GameScreen.menuCursor[GameScreen.selectedTab] / 7 * (n2 + n4);
				b = true;
			}
			if (b) {
				break;
			}
		}
	}

	/**
	 * Lays the panel out again as alignment mode.
	 */
	public final void setMode(final int mode) {
		this.alignment = mode;
		this.layout();
	}

	public final void paint(final Graphics graphics) {
		if (this.hidden) {
			return;
		}
		// b decides whether parts are drawn. n is the vertical slide applied to them.
		boolean b = true;
		int n = 0;
		switch (this.alignment) {
		case 31: {
			b = false;
			break;
		}
		case 1: {
			if (Flow.screen.isPanelOpen(0)) {
				// Slides 2 px per paint until the offset reaches the height: a height of 40 takes
				// 20 paints. Alignment 1 slides up, alignment 3 down.
				if (Panel.scrollOffsets[0] < this.height) {
					final int[] scrollOffsets = Panel.scrollOffsets;
					final int n2 = 0;
					scrollOffsets[n2] += 2;
				}
			} else if (Panel.scrollOffsets[0] > 0) {
				final int[] scrollOffsets2 = Panel.scrollOffsets;
				final int n3 = 0;
				scrollOffsets2[n3] -= 2;
			}
			n = 0 - Panel.scrollOffsets[0];
			break;
		}
		case 2: {
			if (GameScreen.player.target == null) {
				b = false;
				break;
			}
			if (GameScreen.player.target instanceof Mob) {
				final Mob target = (Mob) GameScreen.player.target;
				if (target.state == 0 && !target.dead) {
					break;
				}
				b = false;
				break;
			}
			// Any selection that is not a Mob must be an Npc, or this cast throws.
			final Npc trigger = (Npc) GameScreen.player.target;
			if (trigger.active && !trigger.dead) {
				break;
			}
			b = false;
			break;
		}
		case 3: {
			if (Flow.screen.isPanelOpen(1)) {
				if (Panel.scrollOffsets[1] < this.height) {
					final int[] scrollOffsets3 = Panel.scrollOffsets;
					final int n4 = 1;
					scrollOffsets3[n4] += 2;
				}
			} else if (Panel.scrollOffsets[1] > 0) {
				final int[] scrollOffsets4 = Panel.scrollOffsets;
				final int n5 = 1;
				scrollOffsets4[n5] -= 2;
			}
			n = 0 + Panel.scrollOffsets[1];
			GameData.icons[GameData.iconIndex].draw(graphics, this.width >> 1, n + 225);
			break;
		}
		case 26: {
			if (GameScreen.rewards.size() <= 0) {
				b = false;
				break;
			}
			break;
		}
		case 5: {
			if (GameScreen.messages.size() <= 0) {
				b = false;
				break;
			}
			break;
		}
		case 7: {
			final String text = Flow.screen.bannerText;
			final int stringWidth = FontMetrics.font.stringWidth(Flow.screen.bannerText);
			if (Flow.screen.maxWidth < stringWidth && !Flow.screen.widthFixed) {
				Flow.screen.maxWidth = stringWidth;
				if (Flow.screen.maxWidth >= stringWidth) {
					Flow.screen.widthFixed = true;
				}
			}
			// Recentred on every paint to fit the current notice text, with the clip one line high
			// so offsetY scrolls it.
			this.x = 320 - stringWidth >> 1;
			this.y = 240 - FontMetrics.fontHeight >> 1;
			graphics.setClip(this.x, this.y, stringWidth, FontMetrics.fontHeight);
			GraphicsUtil.drawString(graphics, text, this.x, this.y + Flow.screen.tickCounter, 0);
			break;
		}
		}
		if (b) {
			// The clip stays at the resting bounds while parts shift by n, so a sliding panel
			// shows only the part still inside them.
			graphics.setClip(this.x, this.y, this.width, this.height);
			for (int i = 0; i < this.parts.length; ++i) {
				this.parts[i].paint(graphics, this.x, this.y + n);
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
			// Drawn centred, 2 px below the top edge and again 5 px above the bottom edge.
			final int x = this.x + (this.width - width >> 1);
			final int n6 = this.y + 2;
			GraphicsUtil.drawRegion(graphics, Panel.optionImage, x, n6, 0, 0, width, height, 6);
			final int n7 = this.y + this.height - height - 5;
			GraphicsUtil.drawRegion(graphics, Panel.optionImage, x, n7, 0, 0, width, height, 4);
			break;
		}
		}
		// What is drawn after a panel is not cut to it.
		graphics.setClip(0, 0, 320, 240);
	}
}
