/*
 * Entity that swings out along a half circle of radius 90 and then flies straight at
 * GameScreen.player, dropping itself from the player's activeObjects when it arrives. update runs
 * the arc, one 4-degree step per call, while done is false, and homes in by about 8 pixels per
 * call afterwards; the two never happen in the same call. waiting holds it still and undrawn until
 * a delay after startTime has passed.
 */
package base;

import javax.microedition.lcdui.Graphics;

import unnamed.GraphicsUtil;

public final class Homing extends Entity {
	public long startTime;
	private boolean done;
	public int state;
	public boolean waiting;
	private int offset;
	private int skew;
	private int angle;

	protected final void onCollide(int x, int y, int value, Player2 other,
			boolean first, boolean second) {
	}

	protected final void onKey(int keyCode, boolean pressed) {
	}

	protected final void onPointer(int x, int y, int width, int height) {
	}

	protected final void draw(Graphics g) {
		int screenX = this.posX - GameScreen.map.originX;
		int screenY = this.posY - GameScreen.map.originY;
		// Nothing is drawn while waiting or after arrival, when cell is null.
		if (this.cell != null && !this.waiting) {
			this.cell.draw(g, screenX, screenY);
		}

	}

	protected final void update() {
		if (this.cell != null) {
			this.cell.clear();
			if (!this.done) {
				// State picks the side of the swing: state 0 bows towards smaller x (or larger y),
				// state 1 towards the opposite side.
				// Swing out along a half circle of radius 90 before homing in
				switch (this.state) {
				// State 0 waits 500 ms from startTime and state 1 waits 700 ms; any other state
				// returns at once on every call, so such an entity neither swings nor homes.
				case 0:
					if (System.currentTimeMillis()
							- this.startTime > 500L) {
						this.waiting = false;
					}

					if (this.waiting) {
						return;
					}

					// Directions 0 and 1 travel along y and bow in x, while directions 2 and 3
					// travel along x and bow in y.
					switch (this.direction) {
					case 0:
						if (this.angle >= 180) {
							this.done = true;
							return;
						}

						// angle rises by 4 per call, so the arc takes 45 calls and moves 180
						// pixels along the travel axis. skew is |angle - 90| and offset =
						// sqrt(90^2 - skew^2): angle 4 gives skew 86 and sqrt(704), about 26;
						// angle 90 gives 90; angle 180 gives 0, back on the start line.
						this.angle += 4;
						this.posY -= 4;
						if (this.angle < 90) {
							this.skew = 90 - this.angle;
						} else {
							this.skew = this.angle - 90;
						}

						this.offset = (int) GraphicsUtil
								.sqrt(8100 - this.skew * this.skew);
						this.posX = this.startX - this.offset;
						return;
					case 1:
						if (this.angle >= 180) {
							this.done = true;
							return;
						}

						this.angle += 4;
						this.posY += 4;
						if (this.angle < 90) {
							this.skew = 90 - this.angle;
						} else {
							this.skew = this.angle - 90;
						}

						this.offset = (int) GraphicsUtil
								.sqrt(8100 - this.skew * this.skew);
						this.posX = this.startX - this.offset;
						return;
					case 2:
						if (this.angle >= 180) {
							this.done = true;
							return;
						}

						this.angle += 4;
						this.posX -= 4;
						if (this.angle < 90) {
							this.skew = 90 - this.angle;
						} else {
							this.skew = this.angle - 90;
						}

						this.offset = (int) GraphicsUtil
								.sqrt(8100 - this.skew * this.skew);
						this.posY = this.startY + this.offset;
						return;
					case 3:
						if (this.angle >= 180) {
							this.done = true;
							return;
						}

						this.angle += 4;
						this.posX += 4;
						if (this.angle < 90) {
							this.skew = 90 - this.angle;
						} else {
							this.skew = this.angle - 90;
						}

						this.offset = (int) GraphicsUtil
								.sqrt(8100 - this.skew * this.skew);
						this.posY = this.startY + this.offset;
						return;
					default:
						return;
					}
				case 1:
					if (System.currentTimeMillis()
							- this.startTime > 700L) {
						this.waiting = false;
					}

					if (this.waiting) {
						return;
					}

					// The same arc as in state 0, with the offset added to the start coordinate
					// instead of subtracted.
					switch (this.direction) {
					case 0:
						if (this.angle < 180) {
							this.angle += 4;
							this.posY -= 4;
							if (this.angle < 90) {
								this.skew = 90 - this.angle;
							} else {
								this.skew = this.angle - 90;
							}

							this.offset = (int) GraphicsUtil
									.sqrt(8100 - this.skew * this.skew);
							this.posX = this.startX + this.offset;
							return;
						}

						this.done = true;
						return;
					case 1:
						if (this.angle < 180) {
							this.angle += 4;
							this.posY += 4;
							if (this.angle < 90) {
								this.skew = 90 - this.angle;
							} else {
								this.skew = this.angle - 90;
							}

							this.offset = (int) GraphicsUtil
									.sqrt(8100 - this.skew * this.skew);
							this.posX = this.startX + this.offset;
							return;
						}

						this.done = true;
						return;
					case 2:
						if (this.angle < 180) {
							this.angle += 4;
							this.posX -= 4;
							if (this.angle < 90) {
								this.skew = 90 - this.angle;
							} else {
								this.skew = this.angle - 90;
							}

							this.offset = (int) GraphicsUtil
									.sqrt(8100 - this.skew * this.skew);
							this.posY = this.startY - this.offset;
							return;
						}

						this.done = true;
						return;
					case 3:
						if (this.angle < 180) {
							this.angle += 4;
							this.posX += 4;
							if (this.angle < 90) {
								this.skew = 90 - this.angle;
							} else {
								this.skew = this.angle - 90;
							}

							this.offset = (int) GraphicsUtil
									.sqrt(8100 - this.skew * this.skew);
							this.posY = this.startY - this.offset;
							return;
						}

						this.done = true;
						return;
					default:
						return;
					}
				default:
					return;
				}
			}

			// Reached only once done is set, because every arc branch above returns.
			int dx = GameScreen.player.posX - this.posX;
			int dy = GameScreen.player.posY - this.posY;
			int distance;
			boolean arrived;
			// Being within 8 pixels already counts as arrived, with no move.
			if ((distance = (int) GraphicsUtil
					.sqrt(dx * dx + dy * dy)) <= 8) {
				arrived = true;
			} else {
				// Move 8 pixels towards the player
				int moveX = (dx << 3) / distance;
				// Integer division truncates, so the step is a little under 8: dx 30 and dy 40
				// give distance 50 and moves of 4 and 6.
				int moveY = (dy << 3) / distance;
				this.posX += moveX;
				this.posY += moveY;
				// Distance is checked again after the step, so arrival can happen in the same
				// call.
				dx = GameScreen.player.posX - this.posX;
				dy = GameScreen.player.posY - this.posY;
				if ((distance = (int) GraphicsUtil
						.sqrt(dx * dx + dy * dy)) <= 8) {
					arrived = true;
				} else {
					arrived = false;
				}
			}

			if (arrived) {
				this.remove();
				// With cell null, later update and draw calls do nothing.
				this.cell = null;
			}

		}
	}

	protected final void clear() {
		this.cell = null;
	}

	/**
	 * When the last active object is removed, the player's target is cleared as well.
	 */
	protected final void remove() {
		GameScreen.player.activeObjects.removeElement(this);
		if (GameScreen.player.target != null
				&& GameScreen.player.activeObjects.size() <= 0) {
			GameScreen.player.target = null;
		}

	}
}
