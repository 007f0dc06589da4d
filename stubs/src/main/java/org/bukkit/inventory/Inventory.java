// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.inventory;

/**
 * Numbered slots of item stacks; an empty slot holds null.
 */
public interface Inventory {
    public int getSize();

    public ItemStack getItem(int index);

    public void setItem(int index, ItemStack item);

    public ItemStack[] getContents();

    public void setContents(ItemStack[] items);

    public void clear();

    public InventoryHolder getHolder();
}
