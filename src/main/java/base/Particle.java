/*
 * Rising particle with its own animated sheet: it drifts right and up by random steps and respawns
 * at the bottom when it passes the right edge or rises beyond y -10.
 */
package base;

import unnamed.GameData;
import unnamed.GraphicsUtil;
import unnamed.Sheet;

public final class Particle {
	public Sheet image = GameData.load((short) 387, 1);

	public int posX;
	public int posY;
	private int stepX;
	private int stepY;
	private long delayMs;
	private long lastTime;

	public Particle() {
		this.image.select(-1);
		this.posX = GraphicsUtil.randomInt(-160, 160);
		this.posY = GraphicsUtil.randomInt(80, 240);
		this.stepX = GraphicsUtil.randomInt(1, 3);
		this.stepY = GraphicsUtil.randomInt(2, 6);
		this.delayMs = GraphicsUtil.randomInt(10, 50);
		this.lastTime = System.currentTimeMillis();
	}

	private void reset() {
		this.posX = GraphicsUtil.randomInt(-160, 160);
		this.posY = 240;
		this.stepX = GraphicsUtil.randomInt(1, 5);
		this.stepY = GraphicsUtil.randomInt(2, 6);
		this.delayMs = GraphicsUtil.randomInt(10, 50);
		this.lastTime = System.currentTimeMillis();
	}

	public final void update() {
		if (this.image != null) {
			this.image.update();
		}

		if (this.posX < 320) {
			// lastTime is set only in the constructor and in reset, so once the first delay has
			// passed x advances on every call until the next respawn.
			if (System.currentTimeMillis()
					- this.lastTime >= this.delayMs) {
				this.posX += this.stepX;
			}
		} else {
			this.reset();
		}

		if (this.posY > -10) {
			this.posY -= this.stepY;
			this.stepX = GraphicsUtil.randomInt(1, 5);
			this.delayMs = GraphicsUtil.randomInt(10, 50);
		} else {
			this.reset();
		}

	}
}
