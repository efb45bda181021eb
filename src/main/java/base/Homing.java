package base;

import javax.microedition.lcdui.Graphics;

import unnamed.GraphicsUtil;

/**
 * Shown once its wait ends, it swings out along a half circle around its start point and then
 * flies at the player until it is within 8 pixels.
 */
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
		// Positions are in map coordinates, so the map scroll is subtracted to get screen
		// coordinates.
		int screenX = this.posX - GameScreen.map.originX;
		int screenY = this.posY - GameScreen.map.originY;
		// Nothing is drawn during the start delay, or once the cell has been set to null on
		// arrival.
		if (this.cell != null && !this.waiting) {
			this.cell.draw(g, screenX, screenY);
		}

	}

	protected final void update() {
		if (this.cell != null) {
			this.cell.clear();
			int value;
			if (!this.done) {
				// State picks the side of the swing: state 0 bows towards smaller x (or larger y),
				// state 1 towards the opposite side.
				value = this.state;
				Homing self = this;
				// Swing out along a half circle of radius 90 before homing in
				switch (value) {
				case 0:
					// The delay is timed from startTime, 500 ms in state 0 and 700 ms in state 1,
					// so two homers can start apart.
					if (System.currentTimeMillis()
							- self.startTime > 500L) {
						self.waiting = false;
					}

					if (self.waiting) {
						return;
					}

					switch (self.direction) {
					case 0:
						// Angle goes up by 4 per update, so the swing takes 45 updates and moves
						// 180 pixels along the main axis, the circle's diameter.
						if (self.angle >= 180) {
							self.done = true;
							return;
						}

						self.angle += 4;
						self.posY -= 4;
						// Skew is |angle - 90|, the distance from the middle of the swing.
						if (self.angle < 90) {
							self.skew = 90 - self.angle;
						} else {
							self.skew = self.angle - 90;
						}

						// 8100 is 90 squared, so the offset is the half chord of a circle of
						// radius 90. At angle 90 the offset is 90; at 0 or 180 it is 0.
						self.offset = (int) GraphicsUtil
								.sqrt((long) (8100 - self.skew * self.skew));
						self.posX = self.startX - self.offset;
						return;
					case 1:
						if (self.angle >= 180) {
							self.done = true;
							return;
						}

						self.angle += 4;
						self.posY += 4;
						if (self.angle < 90) {
							self.skew = 90 - self.angle;
						} else {
							self.skew = self.angle - 90;
						}

						self.offset = (int) GraphicsUtil
								.sqrt((long) (8100 - self.skew * self.skew));
						self.posX = self.startX - self.offset;
						return;
					case 2:
						if (self.angle >= 180) {
							self.done = true;
							return;
						}

						self.angle += 4;
						self.posX -= 4;
						if (self.angle < 90) {
							self.skew = 90 - self.angle;
						} else {
							self.skew = self.angle - 90;
						}

						self.offset = (int) GraphicsUtil
								.sqrt((long) (8100 - self.skew * self.skew));
						self.posY = self.startY + self.offset;
						return;
					case 3:
						if (self.angle >= 180) {
							self.done = true;
							return;
						}

						self.angle += 4;
						self.posX += 4;
						if (self.angle < 90) {
							self.skew = 90 - self.angle;
						} else {
							self.skew = self.angle - 90;
						}

						self.offset = (int) GraphicsUtil
								.sqrt((long) (8100 - self.skew * self.skew));
						self.posY = self.startY + self.offset;
						return;
					default:
						return;
					}
				case 1:
					if (System.currentTimeMillis()
							- self.startTime > 700L) {
						self.waiting = false;
					}

					if (self.waiting) {
						return;
					}

					switch (self.direction) {
					case 0:
						if (self.angle < 180) {
							self.angle += 4;
							self.posY -= 4;
							if (self.angle < 90) {
								self.skew = 90 - self.angle;
							} else {
								self.skew = self.angle - 90;
							}

							self.offset = (int) GraphicsUtil
									.sqrt((long) (8100 - self.skew * self.skew));
							self.posX = self.startX + self.offset;
							return;
						}

						self.done = true;
						return;
					case 1:
						if (self.angle < 180) {
							self.angle += 4;
							self.posY += 4;
							if (self.angle < 90) {
								self.skew = 90 - self.angle;
							} else {
								self.skew = self.angle - 90;
							}

							self.offset = (int) GraphicsUtil
									.sqrt((long) (8100 - self.skew * self.skew));
							self.posX = self.startX + self.offset;
							return;
						}

						self.done = true;
						return;
					case 2:
						if (self.angle < 180) {
							self.angle += 4;
							self.posX -= 4;
							if (self.angle < 90) {
								self.skew = 90 - self.angle;
							} else {
								self.skew = self.angle - 90;
							}

							self.offset = (int) GraphicsUtil
									.sqrt((long) (8100 - self.skew * self.skew));
							self.posY = self.startY - self.offset;
							return;
						}

						self.done = true;
						return;
					case 3:
						if (self.angle < 180) {
							self.angle += 4;
							self.posX += 4;
							if (self.angle < 90) {
								self.skew = 90 - self.angle;
							} else {
								self.skew = self.angle - 90;
							}

							self.offset = (int) GraphicsUtil
									.sqrt((long) (8100 - self.skew * self.skew));
							self.posY = self.startY - self.offset;
							return;
						}

						self.done = true;
						return;
					default:
						return;
					}
				default:
					return;
				}
			}

			// 8 is both the step length and the arrival distance.
			value = 8;
			Homing self = this;
			int dx = GameScreen.player.posX - self.posX;
			int dy = GameScreen.player.posY - self.posY;
			int distance;
			boolean arrived;
			if ((distance = (int) GraphicsUtil
					.sqrt((long) (dx * dx + dy * dy))) <= value) {
				arrived = true;
			} else {
				// Move 8 pixels towards the player
				int moveX = (dx << 3) / distance;
				int moveY = (dy << 3) / distance;
				self.posX += moveX;
				self.posY += moveY;
				// Distance is checked again after the step, so it arrives on the update that
				// brings it within range.
				dx = GameScreen.player.posX - self.posX;
				dy = GameScreen.player.posY - self.posY;
				if ((distance = (int) GraphicsUtil
						.sqrt((long) (dx * dx + dy * dy))) <= value) {
					arrived = true;
				} else {
					arrived = false;
				}
			}

			// With the cell set to null, later updates and draws do nothing.
			if (arrived) {
				this.remove();
				this.cell = null;
			}

		}
	}

	protected final void clear() {
		this.cell = null;
	}

	/**
	 * The player's target is cleared once its last sprite is gone.
	 */
	protected final void remove() {
		GameScreen.player.activeObjects.removeElement(this);
		if (GameScreen.player.target != null
				&& GameScreen.player.activeObjects.size() <= 0) {
			GameScreen.player.target = null;
		}

	}
}
