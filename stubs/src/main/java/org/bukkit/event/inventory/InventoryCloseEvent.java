// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * A player closes an inventory.
 */
public class InventoryCloseEvent extends Event {
    private final HumanEntity player;
    private final Inventory inventory;

    /**
     * Stand-in constructor (the real one takes the player's inventory view).
     */
    public InventoryCloseEvent(HumanEntity player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public final HumanEntity getPlayer() {
        return player;
    }
}
