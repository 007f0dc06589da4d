// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/**
 * The state of a block of type 61 and 62, holding an inventory of 3 slots.
 */
public interface Furnace extends BlockState, InventoryHolder {
}
