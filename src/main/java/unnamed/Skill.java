package unnamed;

/**
 * A skill item, and a skill with its cooldown.
 */
public final class Skill {
    public short id;
    public int kind;
    public int price;
    public int sellPrice;
    public int cooldown;
    public int cooldownMax;
    /**
     * What using it raises: amount on stat (an attribute id) of the attributes (table 0) or the
     * ratings (table 1).
     */
    public int table;
    public int stat;
    public int amount;
}
