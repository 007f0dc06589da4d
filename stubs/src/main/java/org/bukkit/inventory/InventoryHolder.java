// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.inventory;

/**
 * Something that holds an inventory (a container block's state).
 */
public interface InventoryHolder {
    public Inventory getInventory();
}
