/*
 * Holds one item's catalogue values, fixed at construction, and two mutable fields, the owned
 * count and the shop mode, which start at zero and are changed elsewhere.
 */
package unnamed;

/**
 * One entry of item.bin; count is how many the party owns.
 */
public final class ItemData {
    public int id;
    public String name;
    /**
     * 0 magic, 1 potion, 2 weapon, 3 armour.
     */
    public byte type;
    public int price;
    /**
     * What it adds: attack for a weapon, defence for armour, HP for a potion.
     */
    public int value;
    public int count;
    /**
     * 2 while it is listed in the shop.
     */
    public int mode;

    public ItemData(int id, String name, byte type, int price, int value) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.price = price;
        this.value = value;
    }
}
