package base;

import javax.microedition.lcdui.Graphics;

import unnamed.Sheet;

/**
 * A sprite on the map that moves or acts: the player, Npcs, Mobs, buildings and homing orbs.
 * posX and posY are its foot point in map coordinates.
 */
public abstract class Entity extends Sprite {
    /**
     * What it looks like; a Homing sets it to null when done.
     */
    public Sheet cell;
    /**
     * The sheet whose frame size places speech bubbles above the speaker.
     */
    public Sheet anchor;
    /**
     * 0 up, 1 down, 2 left, 3 right.
     */
    public int direction;
    public int startX;
    public int startY;
    /**
     * Set when a camera pan reaches it.
     */
    public boolean arrived;
    public boolean dead;

    // What each kind does when run into, on a key and on a pointer.
    protected abstract void onCollide(int x, int y, int value, Player2 other, boolean first, boolean second);

    protected abstract void onKey(int keyCode, boolean pressed);

    protected abstract void onPointer(int x, int y, int width, int height);

    protected void draw(Graphics g) {
        if (cell != null) {
            cell.draw(g, posX - GameScreen.map.originX,
                    posY - GameScreen.map.originY + GameCanvas.frames - (cell.cellMetrics[1] >> 1));
        }
    }

    protected void update() {
    }

    protected void remove() {
    }

    protected void clear() {
        cell = null;
    }

    /**
     * Ends what it is doing at once.
     */
    public void finish() {
        cell = null;
    }

    /**
     * Whether other stands within reach (40 px ahead, 24 px aside) in the direction faced.
     */
    final boolean faces(Entity other) {
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        int ahead = direction < 2 ? dy : dx;
        if (direction % 2 == 0) {
            ahead = -ahead;
        }
        return ahead >= 0 && ahead <= 40 && Math.abs(direction < 2 ? dx : dy) <= 24;
    }

    /**
     * Whether the frames of the two overlap.
     */
    final boolean touches(Entity other) {
        int w = anchor.getOffset(0) + other.anchor.getOffset(0);
        return Math.abs(posX - other.posX) < w && posY > other.posY - other.anchor.getOffset(2)
                && other.posY > posY - anchor.getOffset(2);
    }
}
