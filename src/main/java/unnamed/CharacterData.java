/*
 * Holds one fighter's stats, skills and equipment. The constructor copies base attributes from
 * DisplayLock's character table, equip moves the equipment part of attack or defence, and save and
 * load write and read the same fixed layout for a save record. Every change made through
 * setAttribute with recompute keeps the effective part equal to base plus equipment.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A party member or an enemy, built from its entry in the character table.
 */
public final class CharacterData {
    public int id;
    public String name;
    public boolean enemy;
    /**
     * [attribute][part]: attributes 0 level, 1 exp (for an enemy, what it gives), 2 max HP, 3 HP,
     * 4 max MP, 5 MP, 6 attack, 7 defence; parts 0 base, 1 from equipment, 3 effective (0 + 1).
     */
    public int[][] attributes = new int[8][4];
    public short[] skills = new short[8];
    /**
     * Equipped item ids by slot (0 weapon, 1 armour), -1 for none.
     */
    public int[] equipment = {-1, -1};
    public int fightState;
    public boolean dead;

    public CharacterData(int id, boolean enemy) {
        this.id = id;
        this.enemy = enemy;
        this.name = DisplayLock.names[id];
        for (int i = 0; i < 8; i++) {
            // Each base value also sets the effective part, so part 3 starts equal to the table
            // value.
            this.setAttribute(i, 0, DisplayLock.properties[id][i], true);
        }
    }

    public int getAttribute(int index, int part) {
        return this.attributes[index][part];
    }

    public void setAttribute(int index, int part, int value, boolean recompute) {
        this.attributes[index][part] = value;
        if (recompute) {
            this.attributes[index][3] = this.attributes[index][0] + this.attributes[index][1];
        }
    }

    /**
     * Puts a weapon or armour into its slot, adding its value to attack or defence; the item it
     * replaces goes back to the owned ones. take takes one from the owned count.
     */
    public void equip(ItemData item, boolean take) {
        // Types 0 and 1 are not equipment. Type 2 fills slot 0 and raises attribute 6; type 3
        // fills slot 1 and raises attribute 7.
        if (item == null || item.type < 2) {
            return;
        }

        int slot = item.type - 2;
        int attribute = 6 + slot;
        if (this.equipment[slot] >= 0) {
            // The old item's value is taken off before the new one is added. Swapping a 10-attack
            // weapon for a 15 one leaves the equipment part at 15, not 25.
            this.setAttribute(attribute, 1, this.getAttribute(attribute, 1) - DisplayLock.getItem(this.equipment[slot]).value, true);
            DisplayLock.addItem(this.equipment[slot], 1);
        }

        this.equipment[slot] = item.id;
        this.setAttribute(attribute, 1, this.getAttribute(attribute, 1) + item.value, true);
        if (take) {
            DisplayLock.addItem(item.id, -1);
        }
    }

    public void save(DataOutputStream out) throws IOException {
        // Writes 32 ints (all four parts of each attribute), then 8 shorts, two ints and a
        // boolean; load must read them in exactly this order.
        for (int i = 0; i < 8; i++) {
            for (int part = 0; part < 4; part++) {
                out.writeInt(this.attributes[i][part]);
            }
        }

        for (int i = 0; i < this.skills.length; i++) {
            out.writeShort(this.skills[i]);
        }

        out.writeInt(this.equipment[0]);
        out.writeInt(this.equipment[1]);
        out.writeBoolean(this.dead);
    }

    public void load(DataInputStream in) throws IOException {
        // Name, id and enemy are not stored and come only from the constructor, so the object must
        // be built for the right id before loading.
        for (int i = 0; i < 8; i++) {
            for (int part = 0; part < 4; part++) {
                this.attributes[i][part] = in.readInt();
            }
        }

        for (int i = 0; i < this.skills.length; i++) {
            this.skills[i] = in.readShort();
        }

        this.equipment[0] = in.readInt();
        this.equipment[1] = in.readInt();
        this.dead = in.readBoolean();
    }
}
