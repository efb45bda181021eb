package base;

import javax.microedition.lcdui.Graphics;

import unnamed.Sheet;

/**
 * An animation on the map, drawn at the depth its layer names.
 */
public final class Effect extends Sprite {
    public int layer;
    public Sheet sprite;

    protected void draw(Graphics g) {
        sprite.draw(g, posX - GameScreen.map.originX, posY - GameScreen.map.originY + GameCanvas.frames);
    }

    protected void update() {
        sprite.update();
    }

    protected void remove() {
        GameScreen.overlays.removeElement(this);
        GameScreen.sortedObjects.removeElement(this);
    }

    protected void clear() {
        sprite = null;
    }
}
