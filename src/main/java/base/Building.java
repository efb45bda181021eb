package base;

/**
 * A building on the map; info.id names its type.
 */
public final class Building extends Entity {
    public Stats info;
}
