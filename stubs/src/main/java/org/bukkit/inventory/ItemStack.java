// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * An amount of one item type with its durability (damage or data value).
 */
public class ItemStack implements Cloneable {
    private int type = 0;
    private int amount = 0;
    private short durability = 0;

    public ItemStack(int type) {
        this(type, 1);
    }

    public ItemStack(int type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(int type, int amount, short damage) {
        this.type = type;
        this.amount = amount;
        this.durability = damage;
    }

    public ItemStack(Material type) {
        this(type.getId(), 1);
    }

    public Material getType() {
        return Material.getMaterial(type);
    }

    public int getTypeId() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public short getDurability() {
        return durability;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount, durability);
    }
}
