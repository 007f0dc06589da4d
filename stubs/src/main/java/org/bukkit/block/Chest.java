// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/**
 * The state of a block of type 54, holding an inventory of 27 slots.
 */
public interface Chest extends BlockState, InventoryHolder {
}
