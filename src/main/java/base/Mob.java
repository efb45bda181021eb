package base;

/**
 * An enemy in a fight.
 */
public final class Mob extends Entity {
    public Stats stats;
    public int slot;
    public int state;
}
