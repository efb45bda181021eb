/*
 * Base for drawable world objects, giving position, depth and four lifecycle hooks; tileX and
 * tileY divide the position by GameScreen.map.tileSize.
 */
package base;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
	protected abstract void draw(Graphics g);

	protected abstract void update();

	protected abstract void remove();

	protected abstract void clear();

	public int posX;
	public int posY;
	public int depth;

	protected final int tileX() {
		return this.posX / GameScreen.map.tileSize;
	}

	protected final int tileY() {
		return this.posY / GameScreen.map.tileSize;
	}
}
