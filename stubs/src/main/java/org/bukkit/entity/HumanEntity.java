// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/**
 * A human (a player).
 */
public interface HumanEntity extends LivingEntity {
    public String getName();

    /**
     * The stack in hand; an empty hand is a stack of type 0.
     */
    public ItemStack getItemInHand();
}
