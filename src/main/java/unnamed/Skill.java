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
}
