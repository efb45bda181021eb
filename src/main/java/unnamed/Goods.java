package unnamed;

/**
 * Goods: equipment and other things the shops sell.
 */
public final class Goods {
    public short id;
    public String name;
    public int kind;
    public int category;
    public int price;
    public int value;
    public int locked;
}
