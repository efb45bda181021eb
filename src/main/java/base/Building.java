package base;

/**
 * A building on the map; info.id names its type.
 */
public final class Building extends Entity {
    public Stats info;

    protected void onCollide(int x, int y, int value, Player2 other, boolean first, boolean second) {
    }

    protected void onKey(int keyCode, boolean pressed) {
    }

    protected void onPointer(int x, int y, int width, int height) {
    }
}
