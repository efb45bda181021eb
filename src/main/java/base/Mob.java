package base;

/**
 * An enemy in a fight.
 */
public final class Mob extends Entity {
    public Stats stats;
    public int slot;
    public int state;

    protected void onCollide(int x, int y, int value, Player2 other, boolean first, boolean second) {
    }

    protected void onKey(int keyCode, boolean pressed) {
    }

    protected void onPointer(int x, int y, int width, int height) {
    }
}
